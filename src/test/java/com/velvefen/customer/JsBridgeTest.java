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
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MainNoX5Activity main;

    private MainNoX5Activity.JsBridge noX5() {
        TestSupport.grantPermissions();
        main = Robolectric.buildActivity(MainNoX5Activity.class).setup().get();
        return (MainNoX5Activity.JsBridge) TestSupport.noX5Web().getJavascriptInterface("lingdian");
    }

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
                    return method.getReturnType() == boolean.class ? Boolean.TRUE
                            : method.getReturnType() == int.class ? 0 : null;
                });
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(instance, api);
        return sent;
    }

    private static Object field(Object instance, String name) throws Exception {
        Field f = instance.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(instance);
    }

    /** Plays WeChat answering a login request with the given code. */
    private void weChatAnswers(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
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
        Intent answer = shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
    }

    private static byte[] noisyPng() {
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                bitmap.setPixel(x, y, 0xFF000000 | random.nextInt(0xFFFFFF));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void serve(HttpServer server, String path, int status, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Test
    public void weixinPayLoadsPayPageWithRefererAndOpensWeChat() {
        MainNoX5Activity.JsBridge js = noX5();
        js.weixinPay("http://127.0.0.1:18089/pay?order=1");
        WebView pay = main.payWebView;
        assertEquals("http://127.0.0.1:18089/pay?order=1", shadowOf(pay).getLastLoadedUrl());

        android.webkit.WebViewClient client = shadowOf(pay).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(pay, "https://wx.tenpay.com/cgi-bin/mmpayweb?prepay_id=7"));
        assertEquals("https://wx.tenpay.com/cgi-bin/mmpayweb?prepay_id=7&redirect_url=http://127.0.0.1:18089",
                shadowOf(pay).getLastLoadedUrl());
        assertEquals("http://127.0.0.1:18089", shadowOf(pay).getLastAdditionalHttpHeaders().get("Referer"));

        shadowOf(main).clearNextStartedActivities();
        assertTrue(client.shouldOverrideUrlLoading(pay, "weixin://wap/pay?prepayid=7"));
        assertEquals("weixin://wap/pay?prepayid=7", shadowOf(main).getNextStartedActivity().getDataString());
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(pay, "weixin://wap/pay?prepayid=8"));
        assertEquals("该手机没有安装微信", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weChatLoginCodeGoesBackToTheScreenThatAsked() throws Exception {
        MainNoX5Activity.JsBridge js = noX5();
        assertFalse(js.isWeiXinAppInstalled());
        List<Object> sent = recordWeChat(field(main, "wxLoginHelper").getClass(), field(main, "wxLoginHelper"), "api");
        js.weiXinLogin();
        assertEquals("snsapi_userinfo", ((SendAuth.Req) sent.get(0)).scope);
        weChatAnswers("CODE-NOX5");
        assertEquals("javascript:appback.wxback('CODE-NOX5')", TestSupport.noX5Web().getLastLoadedUrl());

        MainX5Activity[] x5 = new MainX5Activity[1];
        MainX5Activity.JsBridge x5js = x5(x5);
        assertFalse(x5js.isWeiXinAppInstalled());
        recordWeChat(field(x5[0], "wxLoginHelper").getClass(), field(x5[0], "wxLoginHelper"), "api");
        x5js.weiXinLogin();
        weChatAnswers("CODE-X5");
        assertEquals("javascript:appback.wxback('CODE-X5')", TestSupport.x5Web().getLastLoadedUrl());
    }

    @Test
    public void shareToWeChatWithSmallThumbAndOpenMiniProgram() throws Exception {
        HttpServer server = TestSupport.server();
        try {
            serve(server, "/icon.png", 200, noisyPng());
            MainNoX5Activity.JsBridge js = noX5();
            List<Object> sent = recordWeChat(MainNoX5Activity.class, null, "api");
            js.shareToWX("http://127.0.0.1:18089/goods/1", "好物", "限时优惠", "http://127.0.0.1:18089/icon.png", 1);
            TestSupport.waitFor(() -> !sent.isEmpty());
            SendMessageToWX.Req share = (SendMessageToWX.Req) sent.get(0);
            assertEquals(1, share.scene);
            assertEquals("好物", share.message.title);
            assertEquals("限时优惠", share.message.description);
            assertEquals("http://127.0.0.1:18089/goods/1", ((WXWebpageObject) share.message.mediaObject).webpageUrl);
            assertTrue(share.message.thumbData.length > 0 && share.message.thumbData.length <= 32 * 1024);

            js.goToMiniProgram("gh_123", "pages/index", 2);
            WXLaunchMiniProgram.Req mini = (WXLaunchMiniProgram.Req) sent.get(1);
            assertEquals("gh_123", mini.userName);
            assertEquals("pages/index", mini.path);
            assertEquals(2, mini.miniprogramType);

            MainX5Activity[] x5 = new MainX5Activity[1];
            MainX5Activity.JsBridge x5js = x5(x5);
            List<Object> x5sent = recordWeChat(MainX5Activity.class, null, "wxApi");
            x5js.shareToWX("http://127.0.0.1:18089/goods/2", "好物", "", "http://127.0.0.1:18089/icon.png", 0);
            TestSupport.waitFor(() -> !x5sent.isEmpty());
            assertTrue(((SendMessageToWX.Req) x5sent.get(0)).message.thumbData.length <= 32 * 1024);
        } finally {
            server.stop(0);
        }
    }
}
