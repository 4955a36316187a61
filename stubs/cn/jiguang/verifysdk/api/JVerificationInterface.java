// Stand-in for the JiGuang one-tap login SDK, which is a sign-in service and not rebuilt.
// init/isInitSuccess/checkVerifyEnable answer from the device; loginAuth always reports a
// failure to the listener on the main thread, with the SIM operator name read from the device.
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

public class JVerificationInterface {

    /** SIM ready, but the stand-in has no carrier login service to reach. */
    public static final int CODE_NO_CARRIER_NETWORK = 2016;
    /** No SIM card, or the SIM card is not ready. */
    public static final int CODE_SIM_NOT_READY = 2017;

    private static final String TAG = "JVerification";

    private static volatile boolean sInitSuccess;
    private static volatile boolean sDebugMode;

    private JVerificationInterface() {
    }

    public static void init(Context context) {
        if (context != null) {
            sInitSuccess = true;
        }
        if (sDebugMode) {
            Log.d(TAG, "init: " + sInitSuccess);
        }
    }

    public static void setDebugMode(boolean enable) {
        sDebugMode = enable;
    }

    public static boolean isInitSuccess() {
        return sInitSuccess;
    }

    /** True only when the device reports a ready SIM card. */
    public static boolean checkVerifyEnable(Context context) {
        TelephonyManager telephony = telephony(context);
        return telephony != null && telephony.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public static void loginAuth(Context context, LoginSettings settings, final VerifyListener listener) {
        final int code;
        final String content;
        if (checkVerifyEnable(context)) {
            code = CODE_NO_CARRIER_NETWORK;
            content = "no carrier network reachable";
        } else {
            code = CODE_SIM_NOT_READY;
            content = "SIM card not ready";
        }
        TelephonyManager telephony = telephony(context);
        String name = telephony != null ? telephony.getSimOperatorName() : null;
        final String operator = name != null ? name : "";
        if (sDebugMode) {
            Log.d(TAG, "loginAuth: " + code + " " + content + " " + operator);
        }
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(code, content, operator);
            }
        });
    }

    private static TelephonyManager telephony(Context context) {
        if (context == null) {
            return null;
        }
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
