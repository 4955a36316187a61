/*
 * Covers application start and the start screen: the start log row, the offline retry path, the
 * version check against a local HTTP server, the upgrade download with its fallbacks to the
 * browser, the restart path from the main screen and the double back press to leave. Helpers build
 * the screen, wait for the activity it starts in the background, and answer the version request
 * with a version newer than the installed 1.0.0. Each test that opens a server stops it in a
 * finally block so the next test can serve again.
 */
package com.velvefen.customer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.velvefen.customer.activities.AdActivity;
import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.activities.StartActivity;
import com.velvefen.customer.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePalDatabase;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Version 1.0.1 is one step above the 1.0.0 that startLogRows expects in the app info, so this
     * reply counts as newer. Tests derive older and equal replies from it with replace.
     */
    private static final String NEWER =
            "{\"data\":{\"versionName\":\"1.0.1\",\"downUrl\":\"http://127.0.0.1:18089/app.apk\",\"description\":\"修复\"}}";
    private static final String MAIN = MainNoX5Activity.class.getName();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grant() {
        TestSupport.grantPermissions();
    }

    /**
     * A null intent gives a plain launch, and the 300 ms idle runs the screen's delayed startup
     * work before the test looks at it.
     */
    private static StartActivity start(Intent intent) {
        StartActivity a = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        return a;
    }

    private static Intent started(Activity a) {
        // The next activity is started from background work, so this polls with peek, which leaves
        // the intent queued, and then takes it with get, which removes it.
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static String target(Intent i) {
        // Explicit intents report their class name; implicit ones, such as the install or browser
        // intent, report their action.
        return i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
    }

    private static HttpServer newerServer() throws Exception {
        HttpServer server = TestSupport.server();
        TestSupport.respond(server, "/app/version", 200, NEWER.getBytes(UTF_8));
        return server;
    }

    /** Starts the start screen against a newer version; returns it once the update dialog shows. */
    private static StartActivity updateDialog() {
        // Clearing the last alert dialog first means the wait below only succeeds on a dialog from
        // this run.
        ShadowAlertDialog.reset();
        StartActivity a = start(null);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return a;
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Draining the looper lets work posted by the button click run before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the start screen is made to see no connection.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static int startLogRows() {
        try (Cursor c = LitePalDatabase.getDatabase().rawQuery(
                "SELECT appFlag, appInfo, time, date FROM logevent WHERE event = 'Application onCreate'", null)) {
            // Fails when no start row exists. The asserts below check the latest row, whose time
            // must begin with its date.
            assertTrue(c.moveToLast());
            assertEquals("velvefen.customer", c.getString(0));
            assertTrue(c.getString(1), c.getString(1).startsWith("顾客端\t1.0.0"));
            assertTrue(c.getString(2).startsWith(c.getString(3)));
            return c.getCount();
        }
    }

    @Test
    public void appStartLogsAndKeepsSavedColour() {
        // The first count comes from the start the test runner already performed. Running onCreate
        // again must add exactly one row and keep a saved colour instead of resetting it to the
        // default checked here.
        int rows = startLogRows();
        assertEquals("#1493FF", Preferences.getString("status_bar_color"));
        Preferences.putString("status_bar_color", "#00AA00");
        app.onCreate();
        assertEquals("#00AA00", Preferences.getString("status_bar_color"));
        assertEquals(rows + 1, startLogRows());
    }

    @Test
    public void withoutNetworkRetryShowsAndChecksAgain() {
        setOnline(false);
        StartActivity a = start(null);
        View retry = a.findViewById(R.id.flush_btn);
        View error = a.findViewById(R.id.error_textview);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(View.VISIBLE, error.getVisibility());
        retry.performClick();
        // Retrying while still offline keeps the retry state and starts nothing.
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
        setOnline(true);
        retry.performClick(); // nothing listens: an empty reply leads on to the main screen
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(MAIN, target(started(a)));
    }

    @Test
    public void updateDialogOnlyForNewerVersion() throws Exception {
        HttpServer server = newerServer();
        try {
            updateDialog();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("检测到新版本", shadowOf(dialog).getTitle().toString());
            assertEquals("更新内容如下：\n修复", shadowOf(dialog).getMessage().toString());
            // Older, equal, empty and non-JSON replies each send the start screen straight to the
            // main screen with no dialog. The body doubles as the assertion message so a failure
            // names its case.
            for (String body : new String[] {NEWER.replace("1.0.1", "0.9.9"), NEWER.replace("1.0.1", "1.0.0"), "", "<html>"}) {
                TestSupport.respond(server, "/app/version", 200, body.getBytes(UTF_8));
                ShadowAlertDialog.reset();
                StartActivity a = start(null);
                assertEquals(body, MAIN, target(started(a)));
                assertTrue(a.isFinishing());
                assertNull(body, ShadowAlertDialog.getLatestAlertDialog());
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void upgradeDownloadsWithProgressAndInstalls() throws Exception {
        // Only the last byte is non-zero, so the byte comparison below fails if the download stops
        // early.
        byte[] apk = new byte[6000];
        apk[5999] = 7;
        HttpServer server = newerServer();
        try {
            TestSupport.respond(server, "/app.apk", 200, apk);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            File ext = Environment.getExternalStorageDirectory();
            // Registering 100 free blocks for external storage lets the room check before the
            // download pass.
            ShadowStatFs.registerStats(ext, 100, 100, 100);
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            Activity a = updateDialog();
            click(AlertDialog.BUTTON_POSITIVE);
            Intent install = started(a);
            Dialog progress = ShadowDialog.getLatestDialog(); // shown by the click, gone at 100 %
            assertTrue(progress instanceof ProgressDialog);
            assertEquals("app升级下载", shadowOf((AlertDialog) progress).getTitle().toString());
            assertFalse(progress.isShowing());
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The file goes to tfhelper/app.apk on external storage, and the install intent points
            // at that same path.
            assertTrue(install.getData().toString(), install.getData().getPath().endsWith("/tfhelper/app.apk"));
            assertArrayEquals(apk, Files.readAllBytes(new File(ext, "tfhelper/app.apk").toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void upgradeWithoutRoomOrFailedDownloadOpensBrowser() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HttpServer server = newerServer();
        try {
            TestSupport.respond(server, "/app.apk", 200, new byte[6000]); // no free blocks registered: no room
            // Round one has no free blocks registered, so there is no room; round two registers
            // room but answers 404. Both rounds end by opening the download link in the browser
            // and finishing the start screen.
            for (int round = 0; round < 2; round++) {
                Activity a = updateDialog();
                click(AlertDialog.BUTTON_POSITIVE);
                Intent browser = started(a);
                assertEquals(Intent.ACTION_VIEW, browser.getAction());
                assertEquals(Uri.parse("http://127.0.0.1:18089/app.apk"), browser.getData());
                assertTrue(a.isFinishing());
                TestSupport.respond(server, "/app.apk", 404, new byte[0]);
                ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancelOrBackOnUpdateDialogOpensMain() throws Exception {
        HttpServer server = newerServer();
        try {
            // false presses the negative button and true presses back; both must lead to the main
            // screen.
            for (boolean back : new boolean[] {false, true}) {
                Activity a = updateDialog();
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                if (back) {
                    dialog.onBackPressed();
                } else {
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                }
                ShadowLooper.idleMainLooper();
                assertEquals(MAIN, target(started(a)));
                assertTrue(a.isFinishing());
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void restartFromMainShowsRetryThenAdOrMain() {
        // The ismainreset extra marks a restart from the main screen: the retry button and error
        // show, yet the screen still moves on by itself.
        Intent reset = new Intent(app, StartActivity.class).putExtra("ismainreset", true);
        StartActivity a = start(reset);
        assertEquals(View.VISIBLE, a.findViewById(R.id.flush_btn).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.error_textview).getVisibility());
        assertEquals(MAIN, target(started(a)));
        // Once an ad image link is saved, the same restart opens the ad screen instead of the main
        // screen.
        Preferences.putString("adImgUrl", "http://127.0.0.1:18089/ad.jpg");
        a = start(reset);
        assertEquals(AdActivity.class.getName(), target(started(a)));
        assertTrue(a.isFinishing());
    }

    @Test
    public void backTwiceLeavesStartScreen() {
        // Being offline keeps the start screen open so the back presses reach it. The first press
        // shows a toast and stays; the second finishes the screen.
        setOnline(false);
        StartActivity a = start(null);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        a.dispatchKeyEvent(back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.dispatchKeyEvent(back);
        assertTrue(a.isFinishing());
    }
}
