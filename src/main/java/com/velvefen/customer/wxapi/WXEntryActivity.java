/*
 * Receives WeChat's reply intent, lets the SDK dispatch it to onResp, and finishes at once without
 * showing anything. The code from a successful login reply is routed by the static
 * WxLoginHelper.loginActivity, which WxLoginHelper.login sets before the request goes out.
 */
package com.velvefen.customer.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.velvefen.customer.activities.MainX5Activity;
import com.velvefen.customer.activities.MainNoX5Activity;

/**
 * 微信回调入口：微信登录成功后把授权码交给发起登录的主界面
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, WxLoginHelper.APP_ID, false);
        api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest reply when this instance is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only successful authorisation replies pass; cancelled or denied logins and other reply
        // types are dropped without notice.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            String code = ((SendAuth.Resp) resp).code;
            // Any other value, including null when no login was started, sends the code to
            // MainNoX5Activity.
            if (WxLoginHelper.loginActivity == MainX5Activity.class) {
                MainX5Activity.sendWxBack(code);
            } else {
                MainNoX5Activity.callbackWxLogin(code);
            }
        }
    }
}
