/*
 * Checks UpdateChecker and Downloader against a local HTTP server whose every answer is the
 * current body field, 404 when it is empty. Both workers post Messages to recorder on the main
 * looper; last() starts a worker and pumps the looper until a message other than progress (2014)
 * arrives. body is volatile because the server's own thread reads it while the test changes it
 * between calls. The codes checked are 2011 or 2012 from the checker and 2008, 2009 or 2010 from
 * the downloader, and the tests pin down which inputs lead to each.
 */
package com.velvefen.customer.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;
import com.velvefen.customer.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
    /**
     * Port 18089 is the one TestSupport.server binds.
     */
    private static final String BASE = "http://127.0.0.1:18089/";
    /**
     * The folder the downloader is told to save into, under the app's cache directory.
     */
    private final File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "apk");
    private final List<Message> got = new ArrayList<>();
    private final Handler recorder = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Message copy = Message.obtain();
            // The looper recycles each Message once handleMessage returns, so a copy is what keeps
            // what, arg1, obj and the data bundle readable later.
            copy.copyFrom(msg);
            got.add(copy);
        }
    };
    /** What the local server answers to any path; empty: 404. */
    private volatile byte[] body = new byte[0];

    private HttpServer serve() throws Exception {
        HttpServer server = TestSupport.server();
        server.createContext("/", ex -> {
            byte[] b = body;
            // A length of -1 tells HttpServer that no body follows.
            ex.sendResponseHeaders(b.length == 0 ? 404 : 200, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        return server;
    }

    /** Runs the thread; returns the message it ends with (the last one that is not progress). */
    private Message last(Thread worker) {
        got.clear();
        worker.start();
        // Stops waiting at the first non-progress message; if none arrives, waitFor fails after 10
        // seconds.
        TestSupport.waitFor(() -> !got.isEmpty() && got.get(got.size() - 1).what != 2014);
        return got.get(got.size() - 1);
    }

    private Message check(String current, String reply) {
        body = reply.getBytes(UTF_8);
        return last(new UpdateChecker(recorder, current, BASE + "app/version"));
    }

    private static String data(String version, String fields) {
        // data("2.0", ",\"downUrl\":\"u\"") gives {"data":{"versionName":"2.0","downUrl":"u"}}.
        return "{\"data\":{\"versionName\":\"" + version + "\"" + fields + "}}";
    }

    private Message download(String name) {
        return last(new Downloader(recorder, BASE + name, dir.getPath()));
    }

    @Test
    public void versionsCompareNumericallyPartByPart() throws Exception {
        HttpServer server = serve();
        try { // current, remote, expected message
            // Numeric parts decide: 1.10 is newer than 1.9, which a string compare would reverse,
            // and 1.2.0 equals 1.2, so no update.
            String[][] cases = {{"1.2.10", "1.3.0", "2011"}, {"1.9", "1.10", "2011"}, {"1.2", "1.2.1", "2011"},
                    {"1.3.0", "1.2.10", "2012"}, {"1.0.0", "1.0.0", "2012"}, {"1.2.0", "1.2", "2012"}, {"2.0", "1.99.99", "2012"}};
            for (String[] c : cases) {
                Message m = check(c[0], data(c[1], ",\"downUrl\":\"http://h/a.apk\",\"description\":\"修复\""));
                assertEquals(c[0] + " -> " + c[1], Integer.parseInt(c[2]), m.what);
                if (m.what == 2011) {
                    // An update carries the download URL in obj and the description under "des".
                    assertEquals("http://h/a.apk", m.obj);
                    assertEquals("修复", m.getData().getString("des"));
                }
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void replyOutsideDataOrIncompleteMeansNoUpdate() throws Exception {
        HttpServer server = serve();
        try {
            // The same fields outside the "data" object must count as no update.
            assertEquals("no data (is_oem 0)", 2012, check("1.0.0", "{\"versionName\":\"2.0\",\"downUrl\":\"u\",\"description\":\"d\"}").what);
            assertEquals("no downUrl", 2012, check("1.0.0", data("2.0", ",\"description\":\"d\"")).what);
            assertEquals("no description", 2012, check("1.0.0", data("2.0", ",\"downUrl\":\"u\"")).what);
            // An empty body makes the server answer 404.
            assertEquals("error status", 2012, check("1.0.0", "").what);
        } finally {
            server.stop(0);
        }
        // The server is stopped here, so the connection is refused.
        assertEquals("nothing listening", 2012, check("1.0.0", data("2.0", ",\"downUrl\":\"u\",\"description\":\"d\"")).what);
    }

    @Test
    public void downloaderSavesFileAndReportsProgress() throws Exception {
        body = new byte[5000];
        // Marked bytes at both ends show a lost or shifted byte in the comparison.
        body[0] = 1;
        body[4999] = 9;
        // Registers 100 free blocks for external storage, enough for 5000 bytes; without it the
        // later test expects no room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        HttpServer server = serve();
        try {
            // The %20 in the URL becomes a space in the saved file's name.
            Message done = download("dl/new%20app.apk");
            assertEquals(2008, done.what);
            File saved = new File(dir, "new app.apk");
            assertEquals(saved.getPath(), done.obj);
            assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
            // The message before the final one is progress, at 100.
            assertEquals(2014, got.get(got.size() - 2).what);
            assertEquals(100, got.get(got.size() - 2).arg1);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloaderReportsFailureAndNoRoom() throws Exception {
        // Before the server starts nothing listens on the port.
        assertEquals("nothing listening", 2009, download("a.apk").what);
        HttpServer server = serve();
        try {
            assertEquals("404", 2009, download("a.apk").what);
            body = new byte[3000];
            // No stats are registered for external storage yet, and the download is expected to
            // report no room.
            assertEquals("no room", 2010, download("a.apk").what);
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
            // An encoded "../" in the name must not let the file land outside the folder, which
            // the next line checks.
            assertEquals("name leaving the folder", 2009, download("x/..%2Fevil.apk").what);
            assertFalse(new File(dir.getParentFile(), "evil.apk").exists());
        } finally {
            server.stop(0);
        }
    }
}
