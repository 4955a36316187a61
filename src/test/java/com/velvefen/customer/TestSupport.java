package com.velvefen.customer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.sun.net.httpserver.HttpServer;
import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.activities.MainX5Activity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

/** What several tests share: granted permissions, the web views' shadows, a local server, waiting. */
public final class TestSupport {
    /** The port of the server settings in strings.xml. */
    public static final int PORT = 18089;

    private TestSupport() {
    }

    /** Grants what the app asks for at start, so AndPermission does not open its bridge screen. */
    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
    }

    public static ShadowWebView noX5Web() {
        return shadowOf(MainNoX5Activity.mainWebView);
    }

    /** Without an X5 core the X5 view runs a system WebView inside. */
    public static ShadowWebView x5Web() {
        return shadowOf((android.webkit.WebView) MainX5Activity.mainWebView.getView());
    }

    /** A server at the address the settings name; each test adds its contexts and stops it. */
    public static HttpServer server() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
                server.start();
                return server;
            } catch (java.net.BindException busy) {
                // another test run on this machine holds the port for a moment
                if (attempt == 600) {
                    throw busy;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Makes the server answer the path with the status and body, in place of any earlier answer. */
    public static void respond(HttpServer server, String path, int status, byte[] body) {
        try {
            server.removeContext(path);
        } catch (IllegalArgumentException none) {
            // first answer on this path
        }
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** Runs the main looper until the condition holds (background threads post to it), or fails. */
    public static void waitFor(BooleanSupplier condition) {
        long start = System.currentTimeMillis();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() - start > 10000) {
                throw new AssertionError("condition not reached in 10 s");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
