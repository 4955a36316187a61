/*
 * Robolectric tests that drive the two web-shell activities through a full setup and then call the
 * WebView and chrome clients those activities registered, reaching the view through the static
 * mainWebView field and the shadows returned by TestSupport. Most tests grant permissions before
 * building the activity; the permission test builds without them so that it can watch the request
 * flow. Results are read from started intents, dialogs, toasts, wake and Wi-Fi locks, started and
 * stopped services, and rows of the litepal database.
 */
package com.velvefen.customer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.activities.MainX5Activity;
import com.velvefen.customer.activities.StartActivity;
import com.velvefen.customer.app.MyApplication;
import com.velvefen.customer.model.LogEvent;
import com.velvefen.customer.services.Notifiservice;
import com.velvefen.customer.util.AppConstants;
import com.yanzhenjie.permission.bridge.BridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The Robolectric application, used for system services, for broadcasts, and for shadow
     * lookups of services the activity starts or stops.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Grants permissions before setup(), unlike asksForCameraStorageLocationThenPhonePermissions,
     * which builds without them to observe each request; setup() runs the activity's whole startup
     * lifecycle.
     */
    private MainNoX5Activity startMain() {
        TestSupport.grantPermissions();
        return Robolectric.buildActivity(MainNoX5Activity.class).setup().get();
    }

    @Test
    public void webShellLoadsIndexWithAppUserAgentAndAdUrl() {
        startMain();
        WebView web = MainNoX5Activity.mainWebView;
        ShadowWebView shadow = TestSupport.noX5Web();
        assertEquals("http://127.0.0.1:18089/index.html", shadow.getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" /APPBT_ANDROID /SupportViewPort"));
        // While the page loads, the latest dialog is showing; the onPageFinished call below must
        // dismiss it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadow.getWebViewClient().onPageFinished(web, "http://127.0.0.1:18089/index.html");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A second activity built with adUrl and adUrlType extras must load the ad page as its
        // last URL instead of the index page.
        Intent fromAd = new Intent(app, MainNoX5Activity.class)
                .putExtra("adUrl", "http://127.0.0.1:18089/ad.html").putExtra("adUrlType", 1);
        Robolectric.buildActivity(MainNoX5Activity.class, fromAd).setup();
        assertEquals("http://127.0.0.1:18089/ad.html", TestSupport.noX5Web().getLastLoadedUrl());
    }

    @Test
    public void linksGoToDialerSmsAndOtherApps() {
        MainNoX5Activity main = startMain();
        WebView web = MainNoX5Activity.mainWebView;
        android.webkit.WebViewClient client = TestSupport.noX5Web().getWebViewClient();
        // Drops activities started during setup, so each getNextStartedActivity below returns only
        // what one link started.
        shadowOf(main).clearNextStartedActivities();

        // A tel: link is consumed (true) and becomes ACTION_DIAL with the same URI as data.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        // The sms: number becomes smsto: data and the body query parameter moves into the sms_body
        // extra; the next case shows that without a query only the data is set.
        assertTrue(client.shouldOverrideUrlLoading(web, "sms:10086?body=hello"));
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("hello", sms.getStringExtra("sms_body"));
        assertTrue(client.shouldOverrideUrlLoading(web, "sms:10010"));
        assertEquals("smsto:10010", shadowOf(main).getNextStartedActivity().getDataString());

        // A scheme with no special handling is consumed and passed to ACTION_VIEW unchanged.
        assertTrue(client.shouldOverrideUrlLoading(web, "alipays://platformapi/startapp"));
        Intent other = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("alipays://platformapi/startapp", other.getDataString());

        assertFalse(client.shouldOverrideUrlLoading(web, "https://127.0.0.1:18089/next.html"));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Another site opens in the browser, away from the bridge, and gets no location.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://example.com/offer"));
        assertEquals("http://example.com/offer", shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals(Arrays.asList(true, false), locationAnswers(TestSupport.noX5Web()));
    }

    /** Whether the page's chrome client lets the app's server, then another site, have the location. */
    static List<Boolean> locationAnswers(ShadowWebView shadow) {
        List<Boolean> allowed = new ArrayList<>();
        for (String origin : new String[] {"http://127.0.0.1:18089/", "http://example.com/"}) {
            // Collects the allow flag of every callback the chrome client makes for this origin.
            List<Boolean> answers = new ArrayList<>();
            shadow.getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answers.add(allow));
            // An origin counts as allowed only if some callback passed true; no callback, or only
            // false, counts as denied, so the expected result is [true, false].
            allowed.add(answers.contains(true));
        }
        return allowed;
    }

    @Test
    public void firstPageErrorReloadsHttpIndexSecondRestartsStartScreen() {
        MainNoX5Activity main = startMain();
        WebView web = MainNoX5Activity.mainWebView;
        android.webkit.WebViewClient client = TestSupport.noX5Web().getWebViewClient();

        // The first load error on the index page is handled by posted work, so the looper is idled
        // before checking that the index is reloaded and the history cleared.
        client.onReceivedError(web, -2, "offline", "http://127.0.0.1:18089/index.html");
        ShadowLooper.idleMainLooper();
        assertEquals("http://127.0.0.1:18089/index.html", TestSupport.noX5Web().getLastLoadedUrl());
        assertTrue(TestSupport.noX5Web().wasClearHistoryCalled());
        // Clears the queue so that the next check sees only the activity started by the second
        // error.
        shadowOf(main).clearNextStartedActivities();

        // A second error no longer reloads: it starts StartActivity with ismainreset set to true
        // and finishes this activity.
        client.onReceivedError(web, -2, "offline", "http://127.0.0.1:18089/index.html");
        ShadowLooper.idleMainLooper();
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("ismainreset", false));
        assertTrue(main.isFinishing());
    }

    @Test
    public void networkLossToastsAtMostEveryThreeSeconds() {
        startMain();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the connectivity receiver sees the connection as lost; the toast
        // history is reset so that toasts from setup are not counted.
        shadowOf(cm).setActiveNetworkInfo(null);
        ShadowToast.reset();

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(AppConstants.networkHint, ShadowToast.getTextOfLatestToast());
        // No time passes between the two broadcasts, so the second loss must not show another
        // toast and the count stays at one.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void jsAlertConfirmAndFileChooserUseNativeUi() {
        MainNoX5Activity main = startMain();
        WebView web = MainNoX5Activity.mainWebView;
        android.webkit.WebChromeClient chrome = TestSupport.noX5Web().getWebChromeClient();
        List<String> results = new ArrayList<>();
        // Both JsResults share this receiver, which records getResult as text each time a result
        // is confirmed.
        JsResult.ResultReceiver receiver = new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {
                results.add(String.valueOf(r.getResult()));
            }
        };
        JsResult result = new JsResult(receiver);

        // The alert is handled natively (true), titled with the app name and showing the page's
        // message; its positive button confirms the result.
        assertTrue(chrome.onJsAlert(web, "", "下单成功", result));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.app_name), shadowOf(alert).getTitle());
        assertEquals("下单成功", shadowOf(alert).getMessage());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        JsResult confirm = new JsResult(receiver);
        assertTrue(chrome.onJsConfirm(web, "", "确定删除？", confirm));
        // Pressing the neutral button of the confirm dialog cancels that result, so the receiver
        // holds only the alert's "true" and the confirm reports cancelled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("true"), results);
        assertTrue(shadowOf(confirm).wasCancelled());

        // Holds the Uri array that the file-chooser callback delivers; the chooser parameters are
        // passed as null.
        Uri[][] picked = new Uri[1][];
        assertTrue(chrome.onShowFileChooser(web, value -> picked[0] = value, null));
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent data = new Intent().setData(Uri.parse("content://media/external/images/1"));
        // Feeding RESULT_OK with a content URI back to the activity must reach the callback as a
        // one-element array.
        shadowOf(main).receiveResult(chooser, android.app.Activity.RESULT_OK, data);
        assertEquals("content://media/external/images/1", picked[0][0].toString());
    }

    @Test
    public void startUpPromptsLocksAndLogRowsWithBattery() throws Exception {
        // Seeds a log row with an old date; after startup it must be gone from the table.
        LogEvent old = new LogEvent();
        old.setEvent("old day");
        old.setDate("2000-01-01");
        old.save();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // OP_POST_NOTIFICATION is read by reflection because it is not a public SDK constant;
        // setting it to MODE_IGNORED makes notifications appear turned off.
        int opPostNotification = android.app.AppOpsManager.class.getDeclaredField("OP_POST_NOTIFICATION").getInt(null);
        shadowOf((android.app.AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(opPostNotification, app.getApplicationInfo().uid, app.getPackageName(), android.app.AppOpsManager.MODE_IGNORED);

        TestSupport.grantPermissions();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Wi-Fi network is marked connected before setup; the test then expects exactly one
        // active Wi-Fi lock.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ActivityController<MainNoX5Activity> controller = Robolectric.buildActivity(MainNoX5Activity.class).setup();
        // The first activity started on startup asks the system to ignore battery optimizations
        // for this app's own package.
        Intent whitelist = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, whitelist.getAction());
        assertEquals("package:com.velvefen.customer", whitelist.getDataString());
        // The prompts come from delayed steps: after 500 ms the location-off dialog, after another
        // 500 ms the notification-off dialog.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("定位未打开", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("通知栏未打开", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // After startup a wake lock is held, one Wi-Fi lock is active, Notifiservice has been
        // started and the old-dated row has been removed.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        assertEquals(Notifiservice.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(logRows().contains("old day|null"));

        // A sticky battery broadcast with level 57 and scale 100 must leave the text "57%" in
        // MyApplication.phoneBattery.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowLooper.idleMainLooper();
        assertEquals("57%", MyApplication.phoneBattery);

        // Destroying the activity releases both locks, stops Notifiservice and writes an onDestroy
        // log row that carries the battery text.
        controller.destroy();
        assertFalse(wakeLock.isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        assertEquals(Notifiservice.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(logRows().contains("MainNoX5Activity onDestroy|57%"));
    }

    /**
     * Reads the logevent table of litepal.db with raw SQL, one "event|phoneBattery" string per
     * row; a NULL battery column comes back as a null string and concatenates to "null", which is
     * why the old row would show as "old day|null".
     */
    private List<String> logRows() {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = app.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
        try (Cursor cursor = db.rawQuery("SELECT event, phoneBattery FROM logevent", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + "|" + cursor.getString(1));
            }
        }
        return rows;
    }

    @Test
    public void asksForCameraStorageLocationThenPhonePermissions() {
        // Built without granting permissions, so the activity must ask for them through
        // BridgeActivity.
        MainNoX5Activity main = Robolectric.buildActivity(MainNoX5Activity.class).setup().get();
        List<String> asked = new ArrayList<>();
        // Two request rounds; in each, the bridge intent is awaited, its activity built, the
        // requested permissions recorded and granted, and a result array of zeros
        // (PERMISSION_GRANTED) returned to let the next round begin.
        for (int round = 0; round < 2; round++) {
            Intent[] bridge = new Intent[1];
            TestSupport.waitFor(() -> {
                // Polls the started-activity queue, skipping any start that is not BridgeActivity,
                // until the bridge intent appears.
                Intent started = shadowOf(main).getNextStartedActivity();
                if (started != null && started.getComponent() != null
                        && started.getComponent().getClassName().equals(BridgeActivity.class.getName())) {
                    bridge[0] = started;
                }
                return bridge[0] != null;
            });
            BridgeActivity ask = Robolectric.buildActivity(BridgeActivity.class, bridge[0]).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
            asked.addAll(Arrays.asList(request.requestedPermissions));
            shadowOf(app).grantPermissions(request.requestedPermissions);
            ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }
        // Across both rounds the combined order must be camera, then storage, then location, then
        // phone state.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE), asked);
    }

    @Test
    public void x5ShellLoadsIndexHandlesLinksAndPageErrors() {
        TestSupport.grantPermissions();
        MainX5Activity main = Robolectric.buildActivity(MainX5Activity.class).setup().get();
        ShadowWebView shadow = TestSupport.x5Web();
        // The X5 shell wraps the view, so getView() is cast to a plain WebView to drive its
        // shadowed clients.
        WebView web = (WebView) MainX5Activity.mainWebView.getView();
        assertEquals("http://127.0.0.1:18089/index.html", shadow.getLastLoadedUrl());
        assertTrue(MainX5Activity.mainWebView.getSettings().getUserAgentString().endsWith(" /APPBT_ANDROID /SupportViewPort"));
        // The page bridge must be registered as a JavaScript interface named "lingdian".
        assertNotNull(shadow.getJavascriptInterface("lingdian"));

        shadowOf(main).clearNextStartedActivities();
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/offer"));
        assertEquals("http://example.com/offer", shadowOf(main).getNextStartedActivity().getDataString());
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:18089/next.html"));
        assertEquals(Arrays.asList(true, false), locationAnswers(shadow));

        // The same two-step error handling as the plain shell: the first error clears history, the
        // second restarts with ismainreset.
        shadow.getWebViewClient().onReceivedError(web, -2, "offline", "http://127.0.0.1:18089/index.html");
        ShadowLooper.idleMainLooper();
        assertTrue(shadow.wasClearHistoryCalled());
        shadow.getWebViewClient().onReceivedError(web, -2, "offline", "http://127.0.0.1:18089/index.html");
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("ismainreset", false));

        // A lost network must also toast the network hint in the X5 shell.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(AppConstants.networkHint, ShadowToast.getTextOfLatestToast());
    }
}
