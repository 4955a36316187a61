/*
 * Drives the JavaScript bridge that both main screens register under the name lingdian, calling
 * its methods directly and checking what reaches Android and what is loaded back into the web
 * view. WeChat calls are captured by swapping each screen's IWXAPI field, by reflection, for a
 * dynamic proxy that records sendReq arguments. WeChat's replies are replayed through the SDK's
 * own message channel into WXEntryActivity. Downloads come from a local HTTP server that each test
 * stops in a finally block, and background work is awaited with TestSupport.waitFor.
 */
package com.velvefen.customer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.activities.MainX5Activity;
import com.velvefen.customer.util.Preferences;
import com.velvefen.customer.wxapi.WXEntryActivity;
import com.zbar.lib.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Set by noX5 so tests can inspect the screen behind the bridge.
     */
    private MainNoX5Activity main;

    private MainNoX5Activity.JsBridge noX5() {
        TestSupport.grantPermissions();
        main = Robolectric.buildActivity(MainNoX5Activity.class).setup().get();
        // Each call builds a fresh main screen, so a test that calls noX5 twice works against a
        // new screen the second time.
        return (MainNoX5Activity.JsBridge) TestSupport.noX5Web().getJavascriptInterface("lingdian");
    }

    /**
     * The one-element array hands the built X5 screen back to the caller alongside the bridge.
     */
    private MainX5Activity.JsBridge x5(MainX5Activity[] activity) {
        TestSupport.grantPermissions();
        activity[0] = Robolectric.buildActivity(MainX5Activity.class).setup().get();
        return (MainX5Activity.JsBridge) TestSupport.x5Web().getJavascriptInterface("lingdian");
    }

    /** Stands in for the WeChat app's end of the SDK: records what the app sends. */
    private static List<Object> recordWeChat(Class<?> owner, Object instance, String field) throws Exception {
        List<Object> sent = new ArrayList<>();
        IWXAPI api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.add(args[0]);
                    }
                    // Every other IWXAPI method answers true for boolean results, 0 for int
                    // results and null otherwise, so the screen carries on as if WeChat accepted
                    // each call.
                    return method.getReturnType() == boolean.class ? Boolean.TRUE
                            : method.getReturnType() == int.class ? 0 : null;
                });
        // getDeclaredField finds only fields declared on owner itself, and a null instance sets a
        // static field.
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(instance, api);
        return sent;
    }

    private static Object field(Object instance, String name) throws Exception {
        // Looks up the field on the instance's exact class, so inherited fields are not found.
        Field f = instance.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(instance);
    }

    /** Plays WeChat answering a login request with the given code. */
    private void weChatAnswers(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        // errCode is left at its default so WXEntryActivity.onResp treats the reply as a success.
        resp.code = code;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.token = "com.tencent.mm.openapi.token";
        args.content = "weixin://sendresp?appid=test";
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        // The SDK delivers the reply by starting an activity. The test takes that intent, adds the
        // token under wx_token_key and runs WXEntryActivity with it, which must finish at once.
        Intent answer = shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
    }

    /** Noise that stays over 32 KB as a JPEG even at quality 0. */
    private static byte[] noisyPng() {
        Bitmap bitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        // A fixed seed gives the same image on every run, and full alpha with random colour
        // channels leaves almost nothing for compression to remove.
        Random random = new Random(1);
        for (int y = 0; y < 1000; y++) {
            for (int x = 0; x < 1000; x++) {
                bitmap.setPixel(x, y, 0xFF000000 | random.nextInt(0xFFFFFF));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void weixinPayLoadsPayPageWithRefererAndOpensWeChat() {
        MainNoX5Activity.JsBridge js = noX5();
        js.weixinPay("http://127.0.0.1:18089/pay?order=1");
        WebView pay = main.payWebView;
        assertEquals("http://127.0.0.1:18089/pay?order=1", shadowOf(pay).getLastLoadedUrl());

        android.webkit.WebViewClient client = shadowOf(pay).getWebViewClient();
        // Intercepting the pay page reloads it with the page's origin as redirect_url and as the
        // Referer header.
        assertTrue(client.shouldOverrideUrlLoading(pay, "https://wx.tenpay.com/cgi-bin/mmpayweb?prepay_id=7"));
        assertEquals("https://wx.tenpay.com/cgi-bin/mmpayweb?prepay_id=7&redirect_url=http://127.0.0.1:18089",
                shadowOf(pay).getLastLoadedUrl());
        assertEquals("http://127.0.0.1:18089", shadowOf(pay).getLastAdditionalHttpHeaders().get("Referer"));

        shadowOf(main).clearNextStartedActivities();
        // A weixin link is handed to the system as an activity intent carrying the same link.
        assertTrue(client.shouldOverrideUrlLoading(pay, "weixin://wap/pay?prepayid=7"));
        assertEquals("weixin://wap/pay?prepayid=7", shadowOf(main).getNextStartedActivity().getDataString());
        // With activity checks on, a start that no installed app can handle fails, and the screen
        // answers with the no-WeChat toast.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(pay, "weixin://wap/pay?prepayid=8"));
        assertEquals("该手机没有安装微信", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weChatLoginCodeGoesBackToTheScreenThatAsked() throws Exception {
        MainNoX5Activity.JsBridge js = noX5();
        // With the real SDK object still in place, WeChat counts as not installed here, before the
        // proxy is swapped in.
        assertFalse(js.isWeiXinAppInstalled());
        // Replaces the api field inside the screen's WxLoginHelper, so only the login request is
        // recorded.
        List<Object> sent = recordWeChat(field(main, "wxLoginHelper").getClass(), field(main, "wxLoginHelper"), "api");
        js.weiXinLogin();
        assertEquals("snsapi_userinfo", ((SendAuth.Req) sent.get(0)).scope);
        weChatAnswers("CODE-NOX5");
        // The code comes back to the web view as a call to appback.wxback.
        assertEquals("javascript:appback.wxback('CODE-NOX5')", TestSupport.noX5Web().getLastLoadedUrl());

        MainX5Activity[] x5 = new MainX5Activity[1];
        MainX5Activity.JsBridge x5js = x5(x5);
        assertFalse(x5js.isWeiXinAppInstalled());
        recordWeChat(field(x5[0], "wxLoginHelper").getClass(), field(x5[0], "wxLoginHelper"), "api");
        x5js.weiXinLogin();
        // This reply goes to the X5 screen because its login ran last and so set
        // WxLoginHelper.loginActivity.
        weChatAnswers("CODE-X5");
        assertEquals("javascript:appback.wxback('CODE-X5')", TestSupport.x5Web().getLastLoadedUrl());
    }

    @Test
    public void shareToWeChatWithSmallThumbAndOpenMiniProgram() throws Exception {
        HttpServer server = TestSupport.server();
        try {
            TestSupport.respond(server, "/icon.png", 200, noisyPng());
            MainNoX5Activity.JsBridge js = noX5();
            // A null instance means the share api is a static field of MainNoX5Activity named api;
            // the X5 screen's field is named wxApi.
            List<Object> sent = recordWeChat(MainNoX5Activity.class, null, "api");
            js.shareToWX("http://127.0.0.1:18089/goods/1", "好物", "限时优惠", "http://127.0.0.1:18089/icon.png", 1);
            // The thumbnail is downloaded in the background, so the share request is only sent
            // after that finishes.
            TestSupport.waitFor(() -> !sent.isEmpty());
            SendMessageToWX.Req share = (SendMessageToWX.Req) sent.get(0);
            assertEquals(1, share.scene);
            assertEquals("好物", share.message.title);
            assertEquals("限时优惠", share.message.description);
            assertEquals("http://127.0.0.1:18089/goods/1", ((WXWebpageObject) share.message.mediaObject).webpageUrl);
            // The noisy icon compresses to over 32 KB, so this bound shows the thumbnail was
            // shrunk to at most 32 * 1024 = 32768 bytes.
            assertTrue(share.message.thumbData.length > 0 && share.message.thumbData.length <= 32 * 1024);

            js.goToMiniProgram("gh_123", "pages/index", 2);
            // The mini program request is sent at once, without a download, so it is already the
            // second recorded request.
            WXLaunchMiniProgram.Req mini = (WXLaunchMiniProgram.Req) sent.get(1);
            assertEquals("gh_123", mini.userName);
            assertEquals("pages/index", mini.path);
            assertEquals(2, mini.miniprogramType);

            MainX5Activity[] x5 = new MainX5Activity[1];
            MainX5Activity.JsBridge x5js = x5(x5);
            List<Object> x5sent = recordWeChat(MainX5Activity.class, null, "wxApi");
            // The X5 share uses an empty description and scene 0, and must keep the same thumbnail
            // bound.
            x5js.shareToWX("http://127.0.0.1:18089/goods/2", "好物", "", "http://127.0.0.1:18089/icon.png", 0);
            TestSupport.waitFor(() -> !x5sent.isEmpty());
            assertTrue(((SendMessageToWX.Req) x5sent.get(0)).message.thumbData.length <= 32 * 1024);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void smallBridgeJobs() {
        MainNoX5Activity.JsBridge js = noX5();
        // These calls are asserted straight after each one, with no looper idling or waiting.
        js.showToast("已接单");
        assertEquals("已接单", ShadowToast.getTextOfLatestToast());
        js.cutText("ORDER-42");
        assertEquals("ORDER-42", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        assertEquals("velvefen", js.oemCode());
        js.putInStorage("shopId", "17");
        // putInStorage and getFromStorage round-trip a value under the same key.
        assertEquals("17", js.getFromStorage("shopId"));
        assertFalse(js.isBGRun());

        shadowOf(main).clearNextStartedActivities();
        js.tuneUpBrowser("https://127.0.0.1:18089/help");
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://127.0.0.1:18089/help", browser.getDataString());
        js.setGps();
        // The location settings screen is opened for a result, not with a plain start.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        MainX5Activity[] x5 = new MainX5Activity[1];
        assertEquals("velvefen", x5(x5).oemCode());
    }

    @Test
    public void promptSoundPlaysLoopsAndStops() throws Exception {
        MainNoX5Activity.JsBridge js = noX5();
        // Asking for 3 plays is expected to become SoundPool loop 2, one play plus two repeats.
        // The later call with no arguments is expected to loop forever with -1.
        js.playSound("", 3);
        ShadowLooper.idleMainLooper();
        SoundPool pool = (SoundPool) field(field(main, "promptHelper"), "soundPool");
        // Reporting the load as complete fires the pool's listener, which starts the first
        // playback. The next call then takes the replay path of the existing pool.
        shadowOf(pool).notifyResourceLoaded(R.raw.prompt_sound, true);
        js.playSound();
        ShadowLooper.idleMainLooper();
        List<org.robolectric.shadows.ShadowSoundPool.Playback> plays = shadowOf(pool).getResourcePlaybacks(R.raw.prompt_sound);
        assertEquals(2, plays.get(0).loop);
        assertEquals(-1, plays.get(1).loop);
        // Stopping is only checked to complete; no playback state is asserted afterwards.
        js.stopSound();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void notificationShownAndCancelled() {
        MainNoX5Activity.JsBridge js = noX5();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        js.sendNotify("新订单", "您有一笔新订单", "http://127.0.0.1:18089/order/9", 9, false);
        ShadowLooper.idleMainLooper();
        Notification shown = shadowOf(manager).getNotification(9);
        assertEquals("新订单", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("您有一笔新订单", shown.extras.getString(Notification.EXTRA_TEXT));
        // The notification uses the notify channel, which must also be registered with the
        // manager.
        assertEquals("notify", shown.getChannelId());
        assertNotNull(manager.getNotificationChannel("notify"));
        js.cancelNotify();
        ShadowLooper.idleMainLooper();
        // cancelNotify clears every notification, leaving the manager empty.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void statusBarColourIsSavedAndApplied() {
        MainNoX5Activity.JsBridge js = noX5();
        js.setStatusBarColor("#FF5500");
        assertEquals("#FF5500", Preferences.getString("status_bar_color"));
        assertEquals(Color.parseColor("#FF5500"), main.getWindow().getStatusBarColor());
        // An unparseable colour leaves the window's status bar colour as it was.
        js.setStatusBarColor("not a colour");
        assertEquals(Color.parseColor("#FF5500"), main.getWindow().getStatusBarColor());
    }

    @Test
    public void imageDownloadSavesJpegForTheGalleryOrToastsWhy() throws Exception {
        MainNoX5Activity.JsBridge js = noX5();
        File folder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name));
        HttpServer server = TestSupport.server();
        try {
            TestSupport.respond(server, "/qr.png", 200, noisyPng());
            TestSupport.respond(server, "/gone.png", 404, new byte[0]);
            js.imageDownload("http://127.0.0.1:18089/qr.png");
            // The saved file is reported to the media scanner, whose recorded path shows where the
            // image went.
            TestSupport.waitFor(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
            String saved = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
            assertEquals(folder.getPath(), new File(saved).getParent());
            assertTrue(saved.endsWith(".jpg"));
            byte[] jpeg = Files.readAllBytes(new File(saved).toPath());
            // 0xFF 0xD8 is the JPEG start-of-image marker, so the PNG was re-encoded rather than
            // copied.
            assertEquals((byte) 0xFF, jpeg[0]);
            assertEquals((byte) 0xD8, jpeg[1]);

            js.imageDownload("http://127.0.0.1:18089/gone.png");
            TestSupport.waitFor(() -> "图片保存失败！请退出重试".equals(ShadowToast.getTextOfLatestToast()));
            // On failure the progress dialog must be dismissed as well as the toast shown.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            server.stop(0);
        }
        // With the server stopped, the same link cannot connect, which gives the network toast
        // instead of the save-failure toast.
        js.imageDownload("http://127.0.0.1:18089/qr.png");
        TestSupport.waitFor(() -> "无法链接网络！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void adSettingsSavedAndImageDownloaded() throws Exception {
        HttpServer server = TestSupport.server();
        try {
            TestSupport.respond(server, "/ad.jpg", 200, noisyPng());
            MainX5Activity[] x5 = new MainX5Activity[1];
            MainX5Activity.JsBridge js = x5(x5);
            js.setAdParam("http://127.0.0.1:18089/ad.jpg", 5, 1, "http://127.0.0.1:18089/promo");
            assertEquals("http://127.0.0.1:18089/promo", Preferences.getString("adUrl"));
            assertEquals(5, Preferences.getInt("adTime"));
            assertEquals(1, Preferences.getInt("adUrlType"));
            // The link, time and type are saved at once, but adImgUrl is saved only after the
            // image is written to ad.jpg in the files folder, hence the wait.
            TestSupport.waitFor(() -> !Preferences.getString("adImgUrl").isEmpty());
            assertEquals("http://127.0.0.1:18089/ad.jpg", Preferences.getString("adImgUrl"));
            assertTrue(new File(x5[0].getFilesDir(), "ad.jpg").length() > 0);

            // Builds a new non-X5 screen, and an empty image link clears adImgUrl right away.
            noX5().setAdParam("", 0, 0, "");
            assertEquals("", Preferences.getString("adImgUrl"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void scannedCodeGoesBackEncodedWithItsTag() {
        MainNoX5Activity.JsBridge js = noX5();
        js.TwodimensionalCodeScan("pickup");
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // Worked example: A B&C is form-encoded to A+B%26C, space to plus and ampersand to %26,
        // then passed back with the pickup tag.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("scan_result", "A B&C"));
        assertEquals("javascript:appback.setCodeScanValue('A+B%26C','pickup')", TestSupport.noX5Web().getLastLoadedUrl());
    }

    @Test
    public void oneTapLoginAnswersThePage() {
        MainNoX5Activity.JsBridge js = noX5();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        js.checkVerifyEnable();
        // With no SIM the page is told one-tap login is unavailable with 0; a ready SIM with an
        // operator name gives 1.
        assertEquals("javascript:appback.appBackCheckVerifyEnable('0')", TestSupport.noX5Web().getLastLoadedUrl());
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimOperatorName("中国移动");
        js.checkVerifyEnable();
        assertEquals("javascript:appback.appBackCheckVerifyEnable('1')", TestSupport.noX5Web().getLastLoadedUrl());

        js.localMobilePhoneNumberLogin();
        ShadowLooper.idleMainLooper();
        String url = TestSupport.noX5Web().getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:appback.appBackLocalNumberLoginResult('{"));
        // The result object is cut from the first { to the last } of the script call. It must
        // carry a code, a loginToken key and the SIM's operator name.
        com.alibaba.fastjson.JSONObject answer = com.alibaba.fastjson.JSON.parseObject(
                url.substring(url.indexOf('{'), url.lastIndexOf('}') + 1));
        assertNotNull(answer.getInteger("code"));
        assertTrue(answer.containsKey("loginToken"));
        assertEquals("中国移动", answer.getString("operator"));
    }
}
