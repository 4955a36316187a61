/*
 * Runs the app's web front end in a WebView and ties it to device features such as printing,
 * sound, notifications, scanning, WeChat and phone-number login. onCreate sets up the handler,
 * both WebViews, the receivers and the power and Wi-Fi locks, in that order, because the WebView
 * clients and the network receiver post to messageHandler. Page script calls JsBridge on a
 * background thread; calls that touch views are moved to the UI thread with runOnUiThread or
 * through the static messageHandler, whose switch plays sounds, shows notifications, toasts about
 * lost network or restarts StartActivity. Results from other activities and SDKs go back into the
 * page as javascript: URLs that call functions on appback. A second WebView loads WeChat payment
 * pages, and onDestroy saves a LogEvent and releases everything onCreate acquired.
 */
package com.velvefen.customer.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.jiguang.verifysdk.api.AuthPageEventListener;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.LoginSettings;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.jaeger.library.StatusBarUtil;
import com.velvefen.customer.R;
import com.velvefen.customer.util.AppConstants;
import com.velvefen.customer.util.AppUtil;
import com.velvefen.customer.util.ImageSaver;
import com.velvefen.customer.util.NetworkUtil;
import com.velvefen.customer.util.Preferences;
import com.velvefen.customer.util.PrinterMessages;
import com.velvefen.customer.util.PromptHelper;
import com.velvefen.customer.app.MyApplication;
import com.velvefen.customer.btprint.BtPrintManager;
import com.velvefen.customer.btprint.BtPrinter;
import com.velvefen.customer.model.LogEvent;
import com.velvefen.customer.receivers.BatteryReceiver;
import com.velvefen.customer.services.Notifiservice;
import com.velvefen.customer.wxapi.WxLoginHelper;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;
import com.zbar.lib.CaptureActivity;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.litepal.LitePal;

public class MainNoX5Activity extends AppCompatActivity{
    /**
     * Static so that the static callbackWxLogin can reach the page; onCreate assigns it and
     * onDestroy destroys it, so it only points at a live view between those two calls.
     */
    public static WebView mainWebView;
    /**
     * Regular expressions checked in onPageFinished; when non-null, a finished URL whose
     * lowercased form fully matches one entry (String.matches needs the whole string to match)
     * wipes the back history, so Back cannot return past that page.
     */
    private String[] clearHistoryUrls;
    private Context appContext;

    private ClipboardManager clipboard;

    /**
     * Created in initViews, driven by the bridge's print and scan calls on the UI thread, and
     * released in onDestroy.
     */
    private static BtPrintManager btPrintManager;

    private BatteryReceiver batteryReceiver;
    /**
     * A partial wake lock keeps the CPU running while the screen is off; it is held from onCreate
     * until onDestroy.
     */
    private PowerManager.WakeLock wakeLock = null;//电源管理对象
    private WifiManager.WifiLock wifiLock = null;

    private NetworkChangeReceiver networkReceiver = null;
    /**
     * Written by NetworkChangeReceiver on each connectivity broadcast and read by
     * shouldInterceptRequest; it starts true, so requests made before the first broadcast raise no
     * warning.
     */
    private boolean networkConnected = true;//网络状态
    /**
     * Request code for CaptureActivity; onActivityResult reads the scan_result extra only when the
     * code matches and the result is RESULT_OK.
     */
    private final static int REQUEST_CODE_SHAKE = 200;//二维码扫描请求码
    /**
     * Request code for the page's file chooser, shared by both callback styles below.
     */
    private final static int FILECHOOSER_RESULTCODE = 5173;// 表单的结果回调
    /**
     * Static so that bridge methods, which run off the UI thread, can post work to the main
     * looper; onDestroy sets it to null.
     */
    private static Handler messageHandler;//处理handler
    /**
     * Time of the last network-loss check; checkAppStateAndToast ignores calls within 3 s of it.
     */
    private long lastNotifyCheckTime = 0;//最后一次检测网络时间
    /**
     * Time of the last forced prompt; while the app is in the background, a warning needs at least
     * 10 minutes since this value.
     */
    private long lastPromptTime = 0;//最后一次提示时间
    private final PromptHelper promptHelper = new PromptHelper();//提示音与通知
    private long lastBackPressTime = 0;//上次点击返回时的时间
    private Dialog loadingDialog;//等待进度
    /**
     * Only one of this and filePathCallbacks is set at a time; onActivityResult prefers the array
     * form and clears whichever callback it answers.
     */
    private ValueCallback<Uri> uploadMessage;// 表单的数据信息
    private ValueCallback<Uri[]> filePathCallbacks;// Android 5.0的回调

    public WebView payWebView;

    /**
     * Paper type from the last printText call, stored in a static field just before the print
     * starts.
     */
    public static String printFooter;

    /**
     * Set by the first main-frame load error; while it is set, a later error restarts to
     * StartActivity instead of retrying.
     */
    private boolean pageLoadFailed = false;

    //微信登录
    private WxLoginHelper wxLoginHelper;
    /**
     * Static WeChat API handle created in onCreate and used by the share and mini-program bridge
     * calls.
     */
    private static IWXAPI api;

    /**
     * adUrl and adUrlType come from the launching intent: type 1 loads adUrl in the main WebView
     * instead of the index page, type 2 opens it through an external ACTION_VIEW handler, and any
     * other value leaves it unused.
     */
    private String adUrl = "";
    private int adUrlType = 0;

    /**
     * Allows one HTML redirect per payment on Android 4.4.3 and 4.4.4; weixinPay sets it back to
     * true before each new payment page loads.
     */
    boolean payPageLoadPending = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_no_x5);
        // May be null when the extra is absent; it is only read when adUrlType is 1 or 2.
        adUrl = getIntent().getStringExtra("adUrl");
        adUrlType = getIntent().getIntExtra("adUrlType", 0);
        requestPermissions();
        // Clears earlier days' log rows before anything else logs, so the row that onDestroy
        // writes today survives the next start.
        deleteOldLogs();
        appContext = this;
        // Must run before the two setup methods and the handler's dialog use, because it finds
        // both WebViews and creates loadingDialog.
        initViews();
        wxLoginHelper = new WxLoginHelper(this);
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(getApplicationContext(), WxLoginHelper.APP_ID, false);

        // Created before the WebViews are set up, because their clients post messages to it as
        // soon as loading starts.
        initMessageHandler();//初始化handler
        setupMainWebView();//初始化加载webview
        setupPayWebView();//初始化微信支付webview
        registerNetworkReceiver();//注册网络监听
        registerBatteryReceiver();//监听电量高低
        // 同步cookie
        CookieSyncManager.createInstance(this);
        acquireWakeLock();//获取电源管理对象
        acquireWifiLock();//获取WIFI管理对象

        // 检查通知是否开启
        if (getSdkVersion() >= 19) {
            // AppOpsManager first appears at API 19, so the reflective check runs only from there
            // on; the one-second delay lets the activity finish starting before a dialog can
            // appear.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                if (!isNotificationEnabled(getApplicationContext())) {
                    showNotificationSettingsDialog();
                }
            }, 1000);
        }

        //添加白名单
        requestIgnoreBatteryOptimization();

        // Type 2 sends the user straight to an external viewer while this activity keeps loading
        // its own index page behind it.
        if(adUrlType==2){
            Uri uri = Uri.parse(adUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            this.startActivity(intent);
        }

        // 检查GPS是否开启
        new Handler().postDelayed(()-> checkGpsEnabled(), 500);
    }

    /**
     * 添加白名单
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestIgnoreBatteryOptimization() {
        // The runtime guard keeps devices below API 23 from calling
        // isIgnoringBatteryOptimizations, which they lack; the annotation alone does not stop the
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = getApplicationContext().getPackageName();
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The system dialog asking for exemption is only requested when the app is not already
            // exempt, so it shows up once per start at most.
            if(!powerManager.isIgnoringBatteryOptimizations(packageName)){
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                // Some devices have no activity for this action; the failure is printed and
                // startup goes on.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Deletes every LogEvent whose stored date string differs from today's; any database error is
     * swallowed, so startup never fails here.
     */
    private void deleteOldLogs() {
        try{
            LitePal.deleteAll(LogEvent.class, "date != ?", AppUtil.getCurrentDate());
        }catch (Exception e){}
    }

    /**
     * Runs 500 ms after onCreate and shows showGpsDialog only when the GPS provider is off;
     * network location alone does not count.
     */
    private void checkGpsEnabled(){
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        assert locationManager != null;
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled){
            showGpsDialog();
        }
    }

    /**
     * Neither request registers a result callback, so the activity carries on whether or not the
     * user grants the permissions.
     */
    private void requestPermissions() {
        AndPermission.with(this).runtime().permission(Permission.Group.CAMERA, Permission.Group.STORAGE, Permission.Group.LOCATION).start();
        AndPermission.with(this).runtime().permission("android.permission.READ_PHONE_STATE").start();
    }

    /**
     * Parses the string form Build.VERSION.SDK; a non-numeric value gives 0, which fails the >= 19
     * test in onCreate and skips the notification check.
     */
    private int getSdkVersion() {
        int sdkVersion;
        try {
            sdkVersion = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            sdkVersion = 0;
        }
        return sdkVersion;
    }

    /**
     * Asks AppOpsManager, through reflection, whether the post-notification operation is allowed
     * for this app's uid and package, because checkOpNoThrow and OP_POST_NOTIFICATION are not
     * public API.
     */
    @SuppressLint("NewApi")
    private boolean isNotificationEnabled(Context context) {

        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;

        Class appOpsClass;
        try {
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE,
                    Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

            // The field is static, so the argument given to get is ignored; the value is the
            // operation number passed to checkOpNoThrow.
            int value = (int) opPostNotificationValue.get(Integer.class);
            // Only MODE_ALLOWED counts as enabled; ignored, errored or default modes all return
            // false.
            return ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Any of the reflection failures above ends here and reports notifications as disabled, so
        // onCreate then shows the settings dialog.
        return false;
    }

    private void showNotificationSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("通知栏未打开");
        builder.setMessage("您需要在系统设置-本应用-通知-勾选允许通知");
        // The positive button opens this app's system details page, where notifications can be
        // turned on; the negative button does nothing.
        builder.setPositiveButton("设置", (dialog, which) -> openAppSettings());
        builder.setNegativeButton("取消", (dialog, which) -> {
        });
        builder.create().show();

    }

    private void openAppSettings() {
        Intent intent = new Intent();
        // NEW_TASK is added even though an activity context starts it; the intent targets this
        // package's details screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * 电源管理
     */
    @SuppressLint("InvalidWakeLockTag")
    private void acquireWakeLock() {
        // The null check makes repeat calls harmless; because the lock is not reference-counted,
        // one release in releaseWakeLock frees it however many acquires came before, and without a
        // timeout it stays held until then.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());

            if (wakeLock != null) {
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILECHOOSER_RESULTCODE) {
            // Nothing is waiting when neither callback is set, for example after the activity was
            // recreated, so the result is dropped.
            if (null == uploadMessage && null == filePathCallbacks) {
                return;
            }
            // A cancelled chooser or a missing intent gives null, which still has to be delivered
            // so the page's file input can be used again.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            // The array callback goes through handleFileChooserResult, which also handles
            // multi-select; the single-Uri callback gets only data.getData().
            if (null != filePathCallbacks) {
                handleFileChooserResult(requestCode, resultCode, data);
            } else if (null != uploadMessage) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
        // The page's scan request stored scanCallbackId earlier; the decoded text and that id go
        // back to the page together.
        if (requestCode == REQUEST_CODE_SHAKE && resultCode == RESULT_OK) {
            String codeValue = data.getStringExtra("scan_result");
            callbackScanResult(codeValue);
        }
    }

    /**
     * 为了兼容 Android 5.0
     * 代码从ActivityResult剪切过来
     */
    @TargetApi(16)
    private void handleFileChooserResult(int requestCode, int resultCode, Intent data) {
        // Guard repeated here so the method stays correct if it is called from somewhere other
        // than onActivityResult.
        if (requestCode != FILECHOOSER_RESULTCODE || filePathCallbacks == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == RESULT_OK && data != null) {
            String dataString = data.getDataString();
            ClipData clipData = data.getClipData();
            // With multiple selection, every picked item's Uri is collected, e.g. three files give
            // an array of length three.
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    results[i] = clipData.getItemAt(i).getUri();
                }
            }

            // A non-null data string replaces the collected array with a single Uri, so the
            // single-pick form takes precedence when both are present.
            if (dataString != null){
                results = new Uri[]{Uri.parse(dataString)};
            }
        }

        // The callback is answered exactly once, with null on cancel, and then cleared, so the
        // next onShowFileChooser starts fresh.
        filePathCallbacks.onReceiveValue(results);
        filePathCallbacks = null;
    }

    /**
     * 初始化handler
     */
    private void initMessageHandler() {
        // Runs on the main looper, so each case may touch views and toasts; senders are the
        // WebView clients, the network receiver and JsBridge.
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 400:
                        break;
                    // Sent by the second main-frame load error; it hands control back to
                    // StartActivity and closes this activity.
                    case 404:
                        restartToStart();
                        break;
                    // Dismisses the startup loading dialog; the WebView clients also dismiss it
                    // directly.
                    case 20:
                        loadingDialog.dismiss();
                        break;
                    // Sent after the first load error: if the network is back and the page had
                    // failed, history is cleared and the plain index URL is loaded again,
                    // otherwise the user gets the throttled network warning.
                    case 101:
                        if (NetworkUtil.isNetworkAvailable(MainNoX5Activity.this)) {
                            if (pageLoadFailed) {
                                mainWebView.clearHistory();
                                mainWebView.loadUrl(getString(R.string.url_index_http));
                            }
                        } else {
                            checkAppStateAndToast();
                        }

                        break;
                    case 2015://网络连接断开
                        checkAppStateAndToast();
                        break;
                    // arg1 comes from JsBridge.playSound, already converted to the repeat count
                    // that PromptHelper expects.
                    case 2007://播放自带提示音，arg1 为循环次数（-1 一直循环）
                        promptHelper.playSound(MainNoX5Activity.this, msg.arg1);
                        break;
                    case 2018://停止播放声音
                        promptHelper.stopSound();
                        break;
                    // arg1 is the notification id and the Bundle carries the title and content
                    // strings put there by sendNotify.
                    case 2004://发出通知
                        PromptHelper.showNotification(MainNoX5Activity.this, msg.arg1, msg.getData().getString("title"), msg.getData().getString("content"));
                        break;
                    case 2017://取消通知
                        PromptHelper.cancelNotifications(MainNoX5Activity.this);
                        break;
                    case 200336://注册监听电话状态失败，请重启app
                        Toast.makeText(MainNoX5Activity.this, "注册监听电话状态失败,请重启应用", Toast.LENGTH_LONG).show();
                        break;
                    case 200341:
                        Toast.makeText(MainNoX5Activity.this, PrinterMessages.stopCatchSuccessMsg, Toast.LENGTH_LONG).show();
                        break;
                }
                // Returning false lets the Handler's own handleMessage run too; with a plain
                // Handler that does nothing further.
                return false;
            }
        });

    }

    /**
     * 跳回首页
     */
    private void restartToStart() {
        // The extra tells StartActivity that the main screen asked for the reset; finish follows
        // so only one main activity remains.
        Intent activityIntent = new Intent(MainNoX5Activity.this, StartActivity.class);
        activityIntent.putExtra("ismainreset", true);
        startActivity(activityIntent);
        finish();
    }

    /**
     * 网络断开检测
     */
    private void checkAppStateAndToast() {
        // Throttles network warnings: calls within 3 s of the last one are ignored; otherwise a
        // toast shows when the app is in the foreground, or when 10 minutes have passed since the
        // last forced prompt even in the background.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastNotifyCheckTime > 2999) {//短时间多次操作不提示
            boolean needCheck = !isAppInBackground();

            // Example: lastPromptTime starts at 0, so the first check always toasts; a background
            // check 5 s later is skipped, while one 10 min 1 s later toasts again.
            if (currentTime - lastPromptTime > 10 * 60 * 1000) {
                lastPromptTime = currentTime;
                needCheck = true;
            }

            lastNotifyCheckTime = currentTime;
            if (needCheck) {
                Toast.makeText(this, AppConstants.networkHint, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 界面初始化逻辑
     */
    private void initViews() {
        // Starts the notification service here; onDestroy stops it.
        startService(new Intent(this, Notifiservice.class));
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        //蓝牙
        btPrintManager = new BtPrintManager(this);
        // Tries to reconnect the printer saved from an earlier session so printing works without a
        // new scan.
        btPrintManager.reconnectSavedPrinter();

        // The dialog is shown at once and cannot be dismissed by touch; it stays up until page
        // progress, page finish, a load error or message 20 closes it.
        loadingDialog = new Dialog(this, R.style.loading_dialog);
        loadingDialog.setContentView(R.layout.mydialog);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();

        mainWebView = findViewById(R.id.web_view);
        payWebView = findViewById(R.id.wv_pay);

        try {
            // Restores the color saved by setStatusBarColor; a missing or unparsable value throws,
            // and the default bar stays.
            StatusBarUtil.setColor(this, Color.parseColor(Preferences.getString("status_bar_color")), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The payment WebView only forwards payment redirects: WeChat links go to the WeChat app and
     * payment-host URLs are reloaded with a Referer header and redirect_url.
     */
    private void setupPayWebView() {
        WebSettings settings = payWebView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setSupportZoom(true);
        // The suffix lets the server recognize requests coming from this app's WebView.
        settings.setUserAgentString(settings.getUserAgentString() + " /APPBT_ANDROID");
        // 设置内置的缩放控件。若为false，则该WebView不可缩放
        settings.setBuiltInZoomControls(true);
        // 是否显示原生的缩放控件
        settings.setDisplayZoomControls(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // Below API 19 the WebView exposes these built-in script interfaces, so they are removed
        // from the payment view; the check itself tests mainWebView.
        if (Build.VERSION.SDK_INT < 19 && mainWebView != null) {
            payWebView.removeJavascriptInterface("searchBoxJavaBridge_");
            payWebView.removeJavascriptInterface("accessibility");
            payWebView.removeJavascriptInterface("accessibilityTraversal");
        }

        payWebView.setWebViewClient(new WebViewClient() {
            //检测跳转页面

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("weixin://")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        Toast.makeText(MainNoX5Activity.this, "该手机没有安装微信", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                } else {
                    // Payment pages need the app's pay URL as Referer and redirect_url, e.g. a URL
                    // ending in ?a=1 is loaded as ?a=1&redirect_url=<pay url> with a Referer
                    // header.
                    if (url.contains("wx.tenpay.com")) {
                        String referer = getString(R.string.pay_url);
                        // On Android 4.4.3 and 4.4.4 the redirect goes through a small HTML page
                        // whose base URL is the referer, so the request carries that page as its
                        // origin.
                        if ("4.4.3".equals(Build.VERSION.RELEASE) || "4.4.4".equals(Build.VERSION.RELEASE)) {
                            // Only the first payment URL after weixinPay goes through the HTML
                            // redirect; later redirects in the same payment fall through.
                            if(payPageLoadPending){
                                String html = "<script>window.location.href=\"" + url + "&redirect_url=" + referer + "\";</script>";
                                view.loadDataWithBaseURL(referer, html, "text/html", "utf-8", null);
                                payPageLoadPending = false;
                            }
                        } else {
                            // Other versions load the rewritten URL with an explicit Referer
                            // header and consume the original navigation.
                            Map<String, String> extraHeaders = new HashMap<>(1);
                            extraHeaders.put("Referer", referer);
                            view.loadUrl(url + "&redirect_url=" + referer, extraHeaders);
                            return true;
                        }
                    }
                }
                // Returning false lets the WebView load the URL itself, which happens for every
                // URL not handled above.
                return false;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Newer WebViews call this overload; it delegates so both API levels share one
                // rule set.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Switches the view to a hardware layer once each page has finished loading.
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return;
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                request.isForMainFrame();
            }


            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error stops the load; there is no prompt to continue.
                handler.cancel();//证书错误时不继续加载
            }
        });
    }

    /**
     * 初始化设置WebView
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    private void setupMainWebView() {
        // Sets up the main WebView: settings, the JsBridge interface named lingdian, the first
        // URL, and the chrome and view clients that handle dialogs, file picking, geolocation,
        // external schemes, errors and history clearing.
        mainWebView.setFadingEdgeLength(0);
        // 设置参数
        WebSettings settings = mainWebView.getSettings();
        settings.setJavaScriptEnabled(true);//支持js
        settings.setSavePassword(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // 设置算法为NORMAL
        settings.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.NORMAL);
        settings.setDatabaseEnabled(true);
        settings.setTextSize(WebSettings.TextSize.NORMAL);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // 用于开启定位，这需要将Geolocation的数据库的路径设置进去，并且setGeolocationEnabled为true才行
        settings.setGeolocationDatabasePath(getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());

        settings.setAppCacheEnabled(true);
        // LOAD_NO_CACHE means every page comes from the network, so pages need connectivity; the
        // network warning path exists for that reason.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);//设置webview的缓存模式
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);

        // 默认编码
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setSaveFormData(false);
        // 修改ua
        settings.setUserAgentString(settings.getUserAgentString() + " /APPBT_ANDROID /SupportViewPort");
        settings.setSupportZoom(false);
        // 设置内置的缩放控件。若为false，则该WebView不可缩放
        settings.setBuiltInZoomControls(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        if (Build.VERSION.SDK_INT < 19 && mainWebView != null) {
            mainWebView.removeJavascriptInterface("searchBoxJavaBridge_");
            mainWebView.removeJavascriptInterface("accessibility");
            mainWebView.removeJavascriptInterface("accessibilityTraversal");
        }

        // 设置是否开启远程调试
        if (Build.VERSION.SDK_INT >= 19) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        mainWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mainWebView.setVerticalFadingEdgeEnabled(true);
        //滚到底部的时候不出bar
        mainWebView.setVerticalScrollBarEnabled(false);
        //滚到底部的时候不出bar
        mainWebView.setHorizontalScrollBarEnabled(false);
        // The bridge object is visible to page script under the name lingdian; its annotated
        // methods run on a WebView background thread.
        mainWebView.addJavascriptInterface(new JsBridge(this), "lingdian");

        // Type 1 replaces the index page with the ad link as the first page; onCreate handles type
        // 2 separately.
        if (adUrlType==1) {
            mainWebView.loadUrl(adUrl);
        }else{
            mainWebView.loadUrl(getString(R.string.url_index));
        }


        // The chrome client turns page dialogs, file inputs, progress and geolocation requests
        // into native behavior.
        mainWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            // 加载进度
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress jumps can skip 40 and 50, so onPageFinished and onReceivedError also
                // dismiss the dialog; dismissing twice is harmless.
                if (newProgress == 40) {
                    loadingDialog.dismiss();
                }
                if (newProgress == 50) {
                    loadingDialog.dismiss();
                }

                super.onProgressChanged(view, newProgress);
            }

            // For Android >= 5.0
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                //保存返回数据
                filePathCallbacks = filePathCallback;

                // A generic openable-content picker for any MIME type; the result comes back in
                // onActivityResult under FILECHOOSER_RESULTCODE.
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);

                return true;
            }

            // js alert使用弹框
            @SuppressLint("NewApi")
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Shows page alerts as native dialogs; returning true tells the WebView the result
                // will be reported through result, so every path must confirm or cancel it.
                AlertDialog.Builder b = new AlertDialog.Builder(view.getContext(), AlertDialog.THEME_HOLO_LIGHT);
                b.setTitle(AppConstants.appName).setMessage(message).setPositiveButton("确定",
                        (dialog, which) -> {
                            result.confirm();
                            dialog.dismiss();
                        });
                // Back or outside-cancel counts as cancel, so the page's alert call never waits
                // forever.
                b.setOnCancelListener(dialog -> {
                    result.cancel();
                    dialog.dismiss();
                });
                b.setIcon(R.mipmap.ic_launcher);
                b.create().show();

                return true;
            }

            // js confirm的使用弹框
            @SuppressLint("NewApi")
            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                                       final JsResult result) {
                // Confirm maps to true in the page and both Cancel and dismissal map to false.
                AlertDialog.Builder b = new AlertDialog.Builder(view.getContext(), AlertDialog.THEME_HOLO_LIGHT);
                b.setTitle(AppConstants.appName).setMessage(message).setPositiveButton("确定",
                        (dialog, which) -> {
                            result.confirm();
                            dialog.dismiss();
                        }).setNeutralButton("取消",
                        (dialog, which) -> {
                            result.cancel();
                            dialog.dismiss();
                        });
                b.setOnCancelListener(dialog -> {
                    result.cancel();
                    dialog.dismiss();
                });
                b.setIcon(R.mipmap.ic_launcher);
                b.create().show();
                return true;
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Location is granted only to origins AppUtil.isAppPage accepts, and the false
                // last argument means the answer is not remembered, so each request asks again.
                callback.invoke(origin, AppUtil.isAppPage(MainNoX5Activity.this, origin), false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);

            }

        });
        // The view client warns about lost network, keeps only app pages inside the bridged
        // WebView, sends other schemes and sites to external apps, and retries or restarts after
        // load errors.
        mainWebView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // This is called on a WebView background thread, so the warning goes through
                // messageHandler to reach the UI thread; returning null lets the request load
                // normally.
                if (!networkConnected) {
                    messageHandler.sendEmptyMessage(2015);//网络连接断开
                }
                return null;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                messageHandler.sendEmptyMessage(99);//消息处理
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppUtil.logChunked("shouldOverrideUrlLoading", url);

                // tel: links open the dialer with the number filled in; with no dialer the link is
                // still consumed.
                if (url.startsWith("tel:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {

                    }
                    return true;
                }

                if (url.startsWith("sms:")) {
                    try {
                        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                        // Example: sms:123?body=hi gives tel 123 and message hi; without a body
                        // part everything after the colon is the number. A failure here falls
                        // through to the checks below.
                        if (url.contains("body")) {
                            String tel = url.substring(url.indexOf(":") + 1, url.indexOf("?"));
                            String msg = url.substring(url.indexOf("=") + 1);
                            sendIntent.setData(Uri.parse("smsto:" + tel));
                            sendIntent.putExtra("sms_body", msg);
                        } else {
                            String tel = url.substring(url.indexOf(":") + 1);
                            sendIntent.setData(Uri.parse("smsto:" + tel));
                        }
                        startActivity(sendIntent);
                        return true;
                    } catch (Exception e) {

                    }
                }

                // 其他站点的页面交给浏览器打开，不在带桥接的WebView中加载
                if ((url.startsWith("http") || url.startsWith("https")) && AppUtil.isAppPage(MainNoX5Activity.this, url)) {
                    // Only http(s) URLs that AppUtil.isAppPage accepts stay in this WebView; super
                    // returns false so the WebView loads them.
                    return super.shouldOverrideUrlLoading(view, url);
                }

                // Everything else, including other websites and custom schemes, goes to an
                // external app; if none can open it, the WebView tries to load it itself.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Dismisses the dialog and flushes cookies to storage after each page so the
                // session survives a restart.
                loadingDialog.dismiss();
                CookieSyncManager.getInstance().sync();
                super.onPageFinished(view, url);
                if (clearHistoryUrls != null) {
                    for (String urlRes : clearHistoryUrls) {
                        // Lowercased so that pattern entries can be written in lower case and
                        // still match mixed-case URLs.
                        if (url.toLowerCase().matches(urlRes)) {
                            mainWebView.clearHistory();
                            break;
                        }
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The first failure clears the view and schedules a retry check (message 101); any
                // later failure while the flag is set restarts the app flow (message 404).
                if(!pageLoadFailed) {
                    pageLoadFailed = true;
                    view.stopLoading();  // 停止加载,防止重复加载
                    view.clearView();// 清空当前页面
                    Message msgNetWork = Message.obtain();
                    msgNetWork.what = 101;
                    messageHandler.sendMessage(msgNetWork);
                }else{
                    view.stopLoading();  // 停止加载,防止重复加载
                    view.clearView();// 清空当前页面
                    Message msgNetWork = Message.obtain();
                    msgNetWork.what = 404;
                    messageHandler.sendMessage(msgNetWork);
                }

                super.onReceivedError(view, errorCode, description, failingUrl);
                // Dismisses the loading dialog so an error never leaves it on screen.
                loadingDialog.dismiss();
            }
        });
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back navigates the WebView history first; only at the start of history does it count
        // toward exiting.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mainWebView.canGoBack()) {
                mainWebView.goBack(); // goBack()表示返回WebView的上一页面
                return true;
            } else {
                // Example: a press at 0 ms shows the toast and stores the time; a second press at
                // 1500 ms finishes, while one at 2500 ms shows the toast again.
                if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
                    Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    lastBackPressTime = System.currentTimeMillis();
                    return true;
                } else {
                    finish();
                }
            }

        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 网络监听
     */
    private void registerNetworkReceiver() {
        // Registered once; the null check keeps a second call from adding another receiver, and
        // unregister resets it to null for the next register.
        if (networkReceiver == null) {
            networkReceiver = new NetworkChangeReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkReceiver, intentFilter);
        }
    }

    private void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }


    /**
     * 电池广播
     **/
    private void registerBatteryReceiver() {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level as
        // soon as it registers.
        batteryReceiver = new BatteryReceiver();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, intentFilter);
    }

    /**
     * Called from onDestroy to match the registration done in onCreate.
     */
    private void unregisterBatteryReceiver() {
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
    }

    /**
     * 判断程序是否在后台运行
     */
    public boolean isAppInBackground() {
        // Reports background when this package's process is listed with any importance other than
        // foreground; if the process is not listed at all, the result is false.
        try {

            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            boolean isBackground = false;
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(getPackageName())) {
                    if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        isBackground = true;
                    }
                }
            }

            return isBackground;
        } catch (Exception ex) {
            // Any failure, including a null process list, counts as background, so network
            // warnings are then held to the 10-minute rule.
            return true;
        }


    }

    /**
     * 释放电源管理资源
     */
    private void releaseWakeLock() {
        // The lock is cleared only when it was held; otherwise the existing object is kept for the
        // next acquire.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * 获取Wifi资源
     */
    @SuppressLint("InvalidWakeLockTag")
    private void acquireWifiLock() {
        // The lock is created once and not reference-counted, so a single release frees it.
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(this.getClass().getCanonicalName() + "wifiLock");
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
            }
        }
        //检查wifi是否连上
        if (isWifiConnected()) {
            // Only acquired while Wi-Fi is available at startup; a later switch to Wi-Fi does not
            // acquire it, since this runs only from onCreate.
            if (wifiLock != null && !wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        }
    }

    /**
     * 判断Wifi是否连接
     */
    private boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null) {
            // Availability, not connection, is tested, so Wi-Fi that is available but not
            // connected still counts.
            return networkInfo.isAvailable();
        }
        return false;
    }

    /**
     * Reports "1" to the page only when the verification SDK has finished initialising and says
     * one-tap verification works on this device, otherwise "0".
     */
    private void checkAndReportVerifyEnable() {
         boolean initSuccess = JVerificationInterface.isInitSuccess();
         boolean verifyEnable = JVerificationInterface.checkVerifyEnable(this);
        AppUtil.logChunkedDefault("checkVerifyEnable\t"+initSuccess + "\t" + verifyEnable);
        callbackVerifyEnable((initSuccess && verifyEnable) ? "1" : "0");
    }

    /**
     * Starts the phone-number one-tap login with a 15 s timeout and an auth page that closes
     * itself; whatever the SDK returns is packed as code, loginToken and operator and passed to
     * the page.
     */
    private void localNumberLogin() {
        LoginSettings settings = new LoginSettings();
        settings.setAutoFinish(true);
        settings.setTimeout(15 * 1000);//设置超时时间 ms
        settings.setAuthPageEventListener(new AuthPageEventListener() {
            @Override
            public void onEvent(int cmd, String msg) {

            }
        });

        // The callback hands every outcome to the page, success or failure, and leaves reading the
        // code to the page.
        JVerificationInterface.loginAuth(this, settings, (code, content, operator) -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", code);
            jsonObject.put("loginToken", content);
            jsonObject.put("operator", operator);
            callbackLoginResult(jsonObject);
        });
    }

    /**
     * 释放Wifi资源
     */
    private void releaseWifiLock() {
        // Same rule as releaseWakeLock: a lock that is not held stays assigned.
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Writes one LogEvent dated today, which deleteOldLogs keeps until the date changes, then
        // tears down what onCreate set up.
        super.onDestroy();

        //应用退出时记录日志
        LogEvent logEvent = new LogEvent();
        logEvent.setDeviceId(AppUtil.getDeviceId());
        logEvent.setPhoneVersion(AppUtil.getDeviceInfo());
        logEvent.setPhoneBattery(MyApplication.phoneBattery);
        logEvent.setAppFlag(AppUtil.getLogTag());
        logEvent.setAppInfo(AppUtil.getAppInfo());
        logEvent.setUserTel(MyApplication.userTel);
        logEvent.setTopics(MyApplication.topics);
        logEvent.setEvent("MainNoX5Activity onDestroy");
        logEvent.setTime(AppUtil.getCurrentTime());
        logEvent.setDate(AppUtil.getCurrentDate());
        // LitePal save is synchronous, so the row is stored before the teardown below.
        logEvent.save();

        // Child views are removed before destroy, and the static field still points at the
        // destroyed view until the next onCreate replaces it.
        mainWebView.removeAllViews();
        mainWebView.destroy();
        stopService(new Intent(this, Notifiservice.class));
        // 注销网络监听
        unregisterNetworkReceiver();
        // 断开battery监听
        unregisterBatteryReceiver();
        // Clearing the static handler makes the network receiver skip posting;
        // unregisterNetworkReceiver has already run, so no more broadcasts arrive here.
        messageHandler=null;
        promptHelper.release();
        btPrintManager.release();
        releaseWakeLock();//释放电源管理资源
        releaseWifiLock();//释放Wifi连接管理资源
    }

    /**
     * 回调扫码结果
     * @param scanResult
     */
    private void callbackScanResult(String scanResult) {
        // URL-encodes the scan text so quotes and other characters cannot break the single-quoted
        // JavaScript literal below; UTF-8 is always supported, so the catch does not run in
        // practice.
        try {
            scanResult = URLEncoder.encode(scanResult, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Returns the scan as setCodeScanValue(value, callbackId), so the page can match it to the
        // request that opened the scanner.
        String scriptTemplate = "javascript:appback.setCodeScanValue('%s','%s')";
        String script = String.format(scriptTemplate, scanResult, scanCallbackId);
        AppUtil.logChunked("setScanner", script);
        mainWebView.loadUrl(script);
        Log.d("MainNoX5Activity", scanResult + "/" + scanCallbackId);
    }

    /**
     * Set by TwodimensionalCodeScan before the scanner starts and read when the result returns; it
     * stays empty if the page never supplied one.
     */
    private String scanCallbackId = "";

    /**
     * Static entry point that passes a WeChat login code to the page through appback.wxback; like
     * any WebView call it has to run on the UI thread while mainWebView is live.
     */
    @SuppressLint("LongLogTag")
    public static void callbackWxLogin(String code) {
        AppUtil.logChunked("wxback", "wxback");
        AppUtil.logChunked("wxback", code);
        String scriptTemplate = "javascript:appback.wxback('%s')";
        String script = String.format(scriptTemplate, code);
        mainWebView.loadUrl(script);
    }

    /**
     * Passes "1" or "0" from checkAndReportVerifyEnable to appback.appBackCheckVerifyEnable.
     */
    public void callbackVerifyEnable(String result) {
        String scriptTemplate = "javascript:appback.appBackCheckVerifyEnable('%s')";
        String script = String.format(scriptTemplate, result);
        mainWebView.loadUrl(script);
    }

    /**
     * The JSON text is put inside single quotes, so the page receives a string that it has to
     * parse itself.
     */
    private void callbackLoginResult(JSONObject result) {
        String scriptTemplate = "javascript:appback.appBackLocalNumberLoginResult('%s')";
        String script = String.format(scriptTemplate, result.toJSONString());
        mainWebView.loadUrl(script);
    }

    /**
     * webview和app交互
     */
    public class JsBridge {
        /**
         * The context is this activity, used for toasts and the image download.
         */
        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        /**
         * 微信支付
         *
         * @param str
         */
        @JavascriptInterface
        public void weixinPay(String str) {
            // Re-arms the one-time redirect for the 4.4.3 and 4.4.4 payment path before the new
            // payment page loads.
            payPageLoadPending = true;
            AppUtil.logChunked("weixinPay", str);
            // Bridge calls arrive on a background thread, but WebView methods must run on the UI
            // thread.
            MainNoX5Activity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    payWebView.loadUrl(str);
                }
            });
        }

        /**
         * Starts WeChat login through WxLoginHelper; the method that hands a login code to the
         * page is callbackWxLogin.
         */
        @JavascriptInterface
        public void weiXinLogin() {
            AppUtil.logChunked("weiXinLogin", "weiXinLogin");
            wxLoginHelper.login();
        }

        @JavascriptInterface
        public boolean isWeiXinAppInstalled() {
            AppUtil.logChunked("isWeiXinAppInstalled", "isWeiXinAppInstalled");
            return wxLoginHelper.isWxAppInstalled();
        }



        /**
         * Returns the connected printer's device name, or an empty string when no printer is
         * connected or no instance exists.
         */
        @JavascriptInterface
        public String currentConnectedBTPrinter() {
            String printerName = "";
            if (BtPrinter.isConnected()) {
                BtPrinter printer = BtPrinter.getInstance();
                if (printer != null) {
                    printerName = printer.getDeviceName();
                }
            }

            return printerName;
        }

        /**
         * 显示通知框
         *
         * @param str
         */
        @JavascriptInterface
        public void showToast(String str) {
            Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
        }

        /**
         * 播放声音
         */
        @JavascriptInterface
        public void playSound() {
            // With no arguments the sound repeats until stopSound is called, because a loop of -1
            // maps to endless repeating.
            playSound(null, -1);
        }

        /**
         * 播放声音
         *
         * @param url
         * @param loop
         */
        @JavascriptInterface
        public void playSound(String url, int loop) {

            // The loop count from the page is converted to the repeat count of the play: loop 3
            // gives arg1 2 (play plus two repeats), and loop 0 or less gives -1, meaning repeat
            // forever.
            Message msg = Message.obtain();
            msg.what = 2007;
            if (loop <= 0) {
                msg.arg1 = -1;
            } else {
                msg.arg1 = loop - 1;
            }
            msg.arg2 = 5;
            MainNoX5Activity.messageHandler.sendMessage(msg);

        }

        /**
         * 停止播放声音
         */
        @JavascriptInterface
        public void stopSound() {
            MainNoX5Activity.messageHandler.sendEmptyMessage(2018);
        }

        /**
         * 发出手机通知
         *
         * @param title
         * @param txt
         * @param id
         */
        @JavascriptInterface
        public void sendNotify(String title, String txt, String id, long notificationId, boolean rest) {
            // The title and content travel in the message's Bundle; case 2004 reads them back by
            // these same keys.
            Message msg = Message.obtain();
            msg.what = 2004;
            // Only the low 32 bits of the long id are kept, so ids beyond the int range wrap.
            msg.arg1 = (int) notificationId;
            msg.getData().putString("title", title);
            msg.getData().putString("content", txt);
            messageHandler.sendMessage(msg);
        }

        /**
         * 取消手机提醒通知
         */
        @JavascriptInterface
        public void cancelNotify() {
            MainNoX5Activity.messageHandler.sendEmptyMessage(2017);
        }

        /**
         * Lets the page ask whether the app is in the background, using the same rule as the
         * network warnings.
         */
        @JavascriptInterface
        public boolean isBGRun() {
            return isAppInBackground();
        }

        /**
         * app打印文字内容
         *
         * @param content 打印内容
         */
        @JavascriptInterface
        public void printText(final String content, final String paperType) {
            Log.e("dayincontent", String.valueOf(content));
            // A null content is ignored; otherwise printing runs on the UI thread with the paper
            // type stored first, so it is in place when printText runs.
            if (content != null) {
                MainNoX5Activity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        printFooter = paperType;
                        btPrintManager.printText(content, 0);
                    }
                });

            }
        }

        /**
         * 启动蓝牙扫描程序
         */
        @JavascriptInterface
        public void startBa() {
            // Opens the printer manager UI, which must be started from the UI thread.
            MainNoX5Activity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btPrintManager.openPrinterManager();
                }
            });
        }

        /**
         * Returns a build-time string resource, so every page on this build gets the same value.
         */
        @JavascriptInterface
        public String oemCode() {
            return MyApplication.getContext().getString(R.string.oem);
        }

        @JavascriptInterface
        public void cutText(String msg) {
            // Copies text to the system clipboard; the toast confirms only when the clipboard
            // reports that it holds text afterwards.
            clipboard.setText(msg);
            if (clipboard.hasText()) {
                Toast.makeText(context, "复制成功", Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void TwodimensionalCodeScan(String callbackId) {
            // Stored before launching so callbackScanResult can return it with the result; a
            // second scan request before the first returns overwrites it.
            scanCallbackId = callbackId;
            Intent openCameraIntent = new Intent(MainNoX5Activity.this, CaptureActivity.class);
            openCameraIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivityForResult(openCameraIntent, REQUEST_CODE_SHAKE);
        }

        /**
         * 调系统浏览器
         *
         * @param url 地址
         */
        @JavascriptInterface
        public void tuneUpBrowser(String url) {
            // A null URL is ignored; a URL with no handling app throws ActivityNotFoundException
            // out of the bridge call.
            if (url != null) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }

        /**
         * 图片下载
         */
        @JavascriptInterface
        public void imageDownload(String imageUrl) {
            Log.d("MainNoX5Activity", String.valueOf(imageUrl));
            // ImageSaver does the download and saving; this method only logs the URL and starts
            // it.
            new ImageSaver(context, imageUrl).startDownload();
        }

        /**
         * 设置状态栏颜色
         *
         * @param color
         */
        @JavascriptInterface
        public void setStatusBarColor(String color) {
            // The color is saved before it is parsed, so initViews reapplies it on the next start;
            // an unparsable color throws and is caught, leaving the bar unchanged.
            MainNoX5Activity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Preferences.putString("status_bar_color", color);
                        StatusBarUtil.setColor(MainNoX5Activity.this, Color.parseColor(color), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Loads the icon with Glide, shrinks it to a JPEG thumbnail no larger than 32 KB, then
         * shares params as a web page with the given title and description; type is used as the
         * share scene.
         */
        @JavascriptInterface
        public void shareToWX(String params, String title, String description, String iconUrl, int type) {
            Log.d("shareToWX", params + "\t" + title + "\t" + description + "\t" + iconUrl + "\t" + type);
            MainNoX5Activity.this.runOnUiThread(() -> Glide.with(MainNoX5Activity.this).load(iconUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                    // The first pass is at quality 100; if that already fits 32 KB, no further
                    // compression happens.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    resource.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    // Each later pass lowers quality by 10, from 80 down to 0, so at most nine
                    // passes run per image size.
                    int options = 80;
                    // 循环判断如果压缩后图片是否大于32kb,大于继续压缩
                    while (baos.toByteArray().length / 1024 > 32) {
                        // 清空baos
                        baos.reset();
                        // 质量降到0仍大于32kb时，把图片缩小一半，再从80开始压缩
                        if (options < 0) {
                            // After the pass at quality 0, options becomes -10; the next loop
                            // halves the bitmap, never below 1 pixel per side, and starts again at
                            // 80, so the loop ends once the size is small enough.
                            resource = Bitmap.createScaledBitmap(resource, Math.max(1, resource.getWidth() / 2), Math.max(1, resource.getHeight() / 2), true);
                            options = 80;
                        }
                        // 这里压缩options%，把压缩后的数据存放到baos中
                        resource.compress(Bitmap.CompressFormat.JPEG, options, baos);
                        // 每次都减少10
                        options -= 10;
                    }

                    // The result is sent even when Glide fails to load the icon? No:
                    // onResourceReady only runs on success, so a failed icon load sends nothing.
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = params;
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = title;
                    msg.description = description;
                    // 缩略图用压缩后的数据，不超过32kb
                    msg.thumbData = baos.toByteArray();
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = "wxShare";
                    req.message = msg;
                    // The scene value comes straight from the page and decides where WeChat shares
                    // the item.
                    req.scene = type;
                    api.sendReq(req);
                }
            }));
        }

        /**
         * Opens a WeChat mini program through the static api handle; the three values from the
         * page are passed through unchanged.
         */
        @JavascriptInterface
        public void goToMiniProgram(String userName, String path, int miniprogramType) {
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = userName; // 填小程序原始id
            req.path = path;                  //拉起小程序页面的可带参路径，不填默认拉起小程序首页
            req.miniprogramType = miniprogramType;// 可选打开 开发版，体验版和正式版
            api.sendReq(req);
        }

        /**
         * 设置广告参数
         *
         * @param imgUrl   图片url
         * @param time     显示时间 s
         * @param type     点击广告跳转类型  原生/h5/外部浏览器
         * @param linkPath 跳转路径
         */
        @JavascriptInterface
        public void setAdParam(String imgUrl, int time, int type, String linkPath) {
            // Stores the ad link, display time and link type for the next app start; these appear
            // to be the values that reach this activity again as the adUrl and adUrlType extras.
            AppUtil.logChunked("setAdParam", imgUrl + "\n" + time + "\n" + type + "\n" + linkPath);
            Preferences.putString("adUrl", linkPath);
            Preferences.putInt("adTime", time);
            Preferences.putInt("adUrlType", type);
            // An empty image URL clears the stored image URL, which turns the ad off for later
            // starts.
            if(TextUtils.isEmpty(imgUrl)){
                Preferences.putString("adImgUrl", "");
            }else{
                // Downloads the image into files/ad.jpg, replacing any earlier one; the image URL
                // is saved only in onResponse, so a failed download leaves the previous value in
                // place.
                MainNoX5Activity.this.runOnUiThread(() -> OkHttpUtils.get()
                        .url(imgUrl)
                        .build()
                        .execute(new FileCallBack(MainNoX5Activity.this.getFilesDir().toString(), "ad.jpg"){

                            @Override
                            public void onError(Call call, Exception e, int id) {
                                AppUtil.logChunked("onError", e.toString());
                            }

                            @Override
                            public void onResponse(File response, int id) {

                                Preferences.putString("adImgUrl", imgUrl);
                                AppUtil.logChunked("onResponse", response.getPath());
                            }
                        }));
            }

        }

        /**
         * Opens the system location settings; the request code 0 result is not handled in
         * onActivityResult.
         */
        @JavascriptInterface
        public void setGps() {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 0);
        }

        /**
         * Reads and writes the same Preferences store the activity uses, so the page can see and
         * change keys such as status_bar_color.
         */
        @JavascriptInterface
        public String getFromStorage(String key) {
            return Preferences.getString(key);
        }

        @JavascriptInterface
        public void putInStorage(String key, String value) {
            Preferences.putString(key, value);
        }

        /**
         * Posts to the UI thread so the SDK calls and the resulting loadUrl run there.
         */
        @JavascriptInterface
        public void checkVerifyEnable() {
            runOnUiThread(() -> checkAndReportVerifyEnable());
        }

        /**
         * Login is started on the UI thread, since the SDK opens its own authorization page.
         */
        @JavascriptInterface
        public void localMobilePhoneNumberLogin() {
            runOnUiThread(() -> localNumberLogin());
        }
    }

    /**
     * 网络变化监听广播
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {
        /**
         * Updates networkConnected on each connectivity broadcast and asks the handler to warn
         * when the network is unavailable.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sticky connectivity state is delivered at registration as well, so networkConnected
            // reflects the real state soon after onCreate.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (!NetworkUtil.isNetworkAvailable(MainNoX5Activity.this)) {
                    networkConnected = false;
                    // After onDestroy the handler is null, so a late broadcast does not post a
                    // warning.
                    if (messageHandler != null) {
                        messageHandler.sendEmptyMessage(2015);//网络连接断开
                    }
                } else {
                    networkConnected = true;
                }
            }
        }
    }

    /**
     * Offers the system location settings; cancelling just closes the dialog, and onCreate does
     * not check the setting again.
     */
    private void showGpsDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("定位未打开");
        builder.setMessage("您需要在系统中打开GPS定位");
        builder.setPositiveButton("设置", (dialog, which) -> {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 0);
        });
        builder.setNegativeButton("取消", (dialog, which) -> {

        });
        builder.create().show();

    }
}
