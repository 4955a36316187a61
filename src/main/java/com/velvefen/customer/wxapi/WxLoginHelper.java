/*
 * Sends WeChat authorisation requests for one activity, and records that activity's class so
 * WXEntryActivity knows which screen gets the code.
 */
package com.velvefen.customer.wxapi;

import android.app.Activity;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.velvefen.customer.R;
import com.velvefen.customer.app.MyApplication;

/**
 * 微信登录：向微信请求授权码，微信的回复由 WXEntryActivity 接收
 */
public class WxLoginHelper {
    /**
     * Read once when the class loads, so the application context must already exist by then.
     */
    public static final String APP_ID = MyApplication.getContext().getString(R.string.wx_app_id);

    /**
     * 发起登录的主界面，WXEntryActivity 把授权码交给它
     */
    static Class<? extends Activity> loginActivity;

    private final Activity activity;
    private final IWXAPI api;

    public WxLoginHelper(Activity activity) {
        this.activity = activity;
        this.api = WXAPIFactory.createWXAPI(activity, APP_ID, true);
        this.api.registerApp(APP_ID);
    }

    public void login() {
        // Set before sending and overwritten by each login, so the most recent caller receives the
        // reply.
        loginActivity = activity.getClass();
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wx_login";
        api.sendReq(req);
    }

    public boolean isWxAppInstalled() {
        return api.isWXAppInstalled();
    }
}
