/*
 * Runs the app's main web page in an X5 WebView and loads WeChat payment URLs in a second one,
 * exposing native features to page script through a JsBridge object registered as "lingdian".
 * Bridge calls either post work with runOnUiThread or send numbered messages to the static handler
 * built in initJsHandler, which plays sounds, shows notifications, warns about network loss and
 * restarts the app. Native results return to the page by loading "javascript:appback.…" URLs into
 * mainWebView. onCreate must run initViews before initJsHandler and the WebView setup, since those
 * read the found views, printer and loadingDialog; onDestroy tears down the receivers, service,
 * printer and locks.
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
import android.content.Context;
import android.content.DialogInterface;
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
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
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
import com.velvefen.customer.util.PrinterMessages;
import com.velvefen.customer.util.PromptHelper;
import com.velvefen.customer.util.Preferences;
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
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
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

public class MainX5Activity extends AppCompatActivity {

    /**
     * Static, so it is shared across instances; printText sets it from the page's printinfo
     * argument on the UI thread just before each print job is handed to the printer.
     */
    public static String printInfo;
    /**
     * Created in initJsHandler on the main thread and set to null in onDestroy;
     * NetworkChangeReceiver checks it for null before sending, the bridge methods send without
     * checking.
     */
    private static Handler handler;
    public WebView payWebView;
    /**
     * Created once per onCreate with WxLoginHelper.APP_ID and shared by shareToWX and
     * goToMiniProgram; a newer instance replaces it.
     */
    private static IWXAPI wxApi;
    /**
     * Built in initViews, which also reconnects the saved printer, and released in onDestroy;
     * printText and startBa use it on the UI thread.
     */
    private static BtPrintManager printer;
    /**
     * 网络连接
     */
    private WifiManager.WifiLock wifiLock = null;
    /**
     * Non-null only while registered, which lets register and unregister be called more than once
     * without double registration.
     */
    private NetworkChangeReceiver networkReceiver = null;
    /**
     * Starts true so loads made before the first connectivity broadcast do not warn; written by
     * NetworkChangeReceiver and read in shouldInterceptRequest.
     */
    private boolean networkConnected = true;
    private Context context;
    public static WebView mainWebView;
    /**
     * 加载提示
     */
    private Dialog loadingDialog;
    /**
     * Both timestamps throttle showNetworkErrorToast: lastToastTime limits any toast to one per
     * three seconds, lastNotifyTime lets a background toast through once per ten minutes.
     */
    private long lastToastTime = 0;
    private long lastNotifyTime = 0;
    private final PromptHelper promptHelper = new PromptHelper();//提示音与通知
    /**
     * Regular expressions matched against the whole lower-cased URL in onPageFinished; a match
     * clears mainWebView's back history, and a null array skips the check.
     */
    private String[] urlsToClear;
    /**
     * 剪切板
     */
    private ClipboardManager clipboardManager;
    /**
     * Pending callback for the single-URI file chooser (openFileChooser); set to null once
     * answered so the page can open another chooser.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending callback for the multi-URI file chooser (onShowFileChooser); when both are set,
     * onActivityResult answers this one.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    private static final int REQUEST_SELECT_FILE = 5173;
    /**
     * 网络连接
     */
    private boolean pageErrorOccurred = false;
    private BatteryReceiver batteryReceiver;
    /**
     * Filled from the launching Intent in onCreate; getStringExtra returns null when the extra is
     * absent, replacing this empty default.
     */
    private String adUrl = "";
    /**
     * 1 loads adUrl in mainWebView, 2 opens it in the system browser while the index page loads,
     * and any other value, including the default 0, only loads the index.
     */
    private int adUrlType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // 先获取传递数据 然后再初始化 view
        adUrl = getIntent().getStringExtra("adUrl");
        adUrlType = getIntent().getIntExtra("adUrlType", 0);
        // Permission requests run before any view setup; the page loads whether or not they are
        // granted.
        requestPermissions();
        deleteOldLogs();
        // 初始化 view
        context = this;
        // Must precede setupMainWebView and setupPayWebView, which use mainWebView, payWebView and
        // loadingDialog found or created here.
        initViews();
        wxLoginHelper = new WxLoginHelper(this);
        // 通过WXAPIFactory工厂获取IWXApI的示例
        wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), WxLoginHelper.APP_ID, false);
        // The handler has to exist before setupMainWebView starts the first load, because the
        // WebView callbacks send messages to it.
        initJsHandler();
        setupMainWebView();
        setupPayWebView();
        //创建网络连接状态广播监听
        registerNetworkReceiver();
        //注册电量信息
        registerBatteryReceiver();
        CookieSyncManager.createInstance(this);//必须调用，防止丢弃cookie
        acquireWakeLock();
        acquireWifiLock();
        // getSdkVersion yields 0 when the SDK string doesn't parse, which skips the check;
        // otherwise the reflective notification check runs one second after creation and shows the
        // dialog when it returns false.
        if (getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
            new Handler().postDelayed(() -> {
                if (!isNotificationEnabled(getApplicationContext()))
                    showNotificationDialog();
            }, 1000);
        }
        requestIgnoreBatteryOptimization();
        if (adUrlType == 2) {
            //调用系统浏览器
            Uri uri = Uri.parse(adUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
        // GPS is checked only here, half a second after creation; turning GPS on from the dialog
        // is not rechecked until the activity is created again.
        new Handler().postDelayed(this::checkGpsEnabled, 500);
    }

    /**
     * 针对Android6.0及以上，请求加入电池优化（白名单），以免应用后台被回收
     */
    private void requestIgnoreBatteryOptimization() {
        // The battery-optimization exemption screen exists from API 23; when the app is already
        // exempt nothing is shown, and a device without that screen only prints the caught
        // exception.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            String packageName = getApplicationContext().getPackageName();
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 内部方法
     * 删除非当日日志
     */
    private void deleteOldLogs() {
        try {
            // Removes every LogEvent row whose date differs from today's AppUtil.getCurrentDate
            // string, so only today's events, including the exit event saved in onDestroy, are
            // kept; any database failure is ignored so startup continues.
            LitePal.deleteAll(LogEvent.class, "date != ?", AppUtil.getCurrentDate());
        } catch (Exception e) {
        }
    }

    /**
     * 检查GPS是否已启用
     */
    private void checkGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        assert locationManager != null;
        // Only the GPS provider is tested, so network-based location being on still shows the
        // dialog.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            showGpsDialog();
    }

    /**
     * Two separate AndPermission requests: first the camera, storage and location groups, then
     * READ_PHONE_STATE on its own.
     */
    private void requestPermissions() {
        //授权
        AndPermission.with(this)
                .runtime()
                .permission(Permission.Group.CAMERA, Permission.Group.STORAGE, Permission.Group.LOCATION)
                .start();
        AndPermission.with(this)
                .runtime()
                .permission("android.permission.READ_PHONE_STATE")
                .start();
    }

    /**
     * Registered on mainWebView only, under the name "lingdian"; its methods are called from page
     * script off the main thread, which is why view, dialog and printer work is posted with
     * runOnUiThread or sent to the handler.
     */
    public class JsBridge {
        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        /**
         * 发起微信支付
         */
        @JavascriptInterface
        public void weixinPay(String param) {
            // Arms the one-time script redirect that payWebView's client performs for
            // wx.tenpay.com URLs on Android 4.4.3 and 4.4.4.
            payPending = true;
            AppUtil.logChunked("weixinPay", param);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The URL from the page is loaded unchanged; any rewriting happens in
                    // payWebView's shouldOverrideUrlLoading.
                    payWebView.loadUrl(param);
                }
            });
        }

        /**
         * 微信登录
         */
        @JavascriptInterface
        public void weiXinLogin() {
            AppUtil.logChunked("weiXinLogin", "weiXinLogin");
            wxLoginHelper.login();
        }

        /**
         * 是否安装有微信客户端
         */
        @JavascriptInterface
        public boolean isWeiXinAppInstalled() {
            AppUtil.logChunked("isWeiXinAppInstalled", "isWeiXinAppInstalled");
            return wxLoginHelper.isWxAppInstalled();
        }

        /**
         * 当前连接的蓝牙设备
         */
        @JavascriptInterface
        public String currentConnectedBTPrinter() {
            // Returns the empty string when no printer is connected or getInstance returns null,
            // so the page can test for "" rather than null.
            String address = "";
            if (BtPrinter.isConnected()) {
                BtPrinter btPrinter = BtPrinter.getInstance();
                if (btPrinter != null) {
                    address = btPrinter.getAddress();
                }
            }
            return address;
        }

        /**
         * 显示TOAST
         */
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }

        // 播放自带提示音
        @JavascriptInterface
        public void playSound() {
            // Delegates with type -1, which playSound maps to arg1 -1, the handler's value for
            // looping without end.
            playSound(null, -1);
        }

        /**
         * 播放声音
         *
         * @param url  声音url
         * @param type 提示音类型
         */
        @JavascriptInterface
        public void playSound(String url, int type) {
            // Maps the page's type to arg1 for the handler's 2007 case: any type of 0 or below
            // becomes -1, otherwise one is subtracted, so type 3 arrives as arg1 2.
            Message msg = Message.obtain();
            msg.what = 2007;
            if (type <= 0)
                msg.arg1 = -1;
            else
                msg.arg1 = type - 1;
            msg.arg2 = 5;
            MainX5Activity.handler.sendMessage(msg);
        }

        /**
         * 停止播放声音
         */
        @JavascriptInterface
        public void stopSound() {
            handler.sendEmptyMessage(2018);
        }

        /**
         * 发送通知
         */
        @JavascriptInterface
        public void sendNotify(String title, String content, String url, long notificationId, boolean contentOnly) {
            // Only title and content are put in the message data; the cast keeps the low 32 bits
            // of the id, so 4294967297 arrives as 1.
            Message msg = Message.obtain();
            msg.what = 2004;
            msg.arg1 = (int) notificationId;
            msg.getData().putString("title", title);
            msg.getData().putString("content", content);
            MainX5Activity.handler.sendMessage(msg);
        }

        /**
         * 取消通知
         */
        @JavascriptInterface
        public void cancelNotify() {
            handler.sendEmptyMessage(2017);
        }

        @JavascriptInterface
        public boolean isBGRun() {
            return isAppInBackground();
        }

        /**
         * 发送打印内容
         *
         * @param content   打印内容
         * @param printinfo 打印信息
         */
        @JavascriptInterface
        public void printText(final String content, final String printinfo) {
            // A null content is logged and otherwise ignored; printInfo is assigned inside the
            // posted Runnable so it is set right before the matching printText call.
            Log.e("dayincontent", String.valueOf(content));
            if (content != null)
                MainX5Activity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        printInfo = printinfo;
                        printer.printText(content, 0);
                    }
                });
        }

        /**
         * 蓝牙打印
         */
        @JavascriptInterface
        public void startBa() {
            MainX5Activity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    printer.openPrinterManager();
                }
            });

        }

        @JavascriptInterface
        public String oemCode() {
            return MyApplication.getContext().getString(R.string.oem);
        }

        /**
         * 复制文本到剪切板
         */
        @JavascriptInterface
        public void cutText(String txt) {
            // Uses the android.text ClipboardManager obtained in initViews; the toast appears only
            // when the clipboard reports text after the copy.
            clipboardManager.setText(txt);
            if (clipboardManager.hasText())
                Toast.makeText(context, "复制成功", Toast.LENGTH_LONG).show();
        }

        /**
         * 打开二维码扫描器
         */
        @JavascriptInterface
        public void TwodimensionalCodeScan(String tag) {
            // The tag is kept in scanParam so handleScanResult can return it with the scanned
            // value; a second scan started before the first returns replaces the tag, and request
            // code 200 is matched in onActivityResult.
            scanParam = tag;
            Intent i = new Intent(MainX5Activity.this, CaptureActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivityForResult(i, 200);
        }

        /**
         * 调起系统浏览器
         */
        @JavascriptInterface
        public void tuneUpBrowser(String txt) {
            // A null URL is ignored; any other string is parsed and opened with ACTION_VIEW.
            if (txt != null) {
                Uri uri = Uri.parse(txt);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }

        /**
         * 保存图片到相册
         */
        @JavascriptInterface
        public void imageDownload(String url) {
            Log.d("MainX5Activity", String.valueOf(url));
            new ImageSaver(context, url).startDownload();
        }

        /**
         * 设置状态栏颜色
         */
        @JavascriptInterface
        public void setStatusBarColor(String color) {
            MainX5Activity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The color is stored before it is parsed, and initViews reapplies the stored
                    // value on the next start; Color.parseColor throws for strings it cannot
                    // parse, which the catch prints.
                    try {
                        Preferences.putString("status_bar_color", color);
                        StatusBarUtil.setColor(MainX5Activity.this, Color.parseColor(color), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * 分享到微信
         * @param shareUrl 分享内容的Url
         * @param title 分享内容的标题
         * @param content 分享内容的描述
         * @param imgUrl 分享内容的缩略图地址
         * @param scene 分享的场景
         */
        @JavascriptInterface
        public void shareToWX(final String shareUrl, final String title, final String content, final String imgUrl, final int scene) {
            Log.d("shareToWX", shareUrl+"\t"+title+"\t"+content+"\t"+imgUrl+"\t"+String.valueOf(scene));
            // Glide is started on the UI thread; onResourceReady runs once the image has been
            // decoded to a Bitmap, and only then is the share request built and sent.
            MainX5Activity.this.runOnUiThread(() -> {
                //使用Glide框架获取到图片的bitmap
                Glide.with(MainX5Activity.this)
                        .load(imgUrl)
                        .asBitmap()
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                //这里获取到bitmap
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                resource.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                int options = 80;
                                // Integer division ends the loop at any size below 33 × 1024
                                // bytes: 33,791 bytes gives 32 and stops, 33,792 gives 33 and
                                // compresses again. After the first pass at quality 100 the loop
                                // tries 80, 70 and so on down to 0; the pass at 0 leaves options
                                // at -10, so the next pass halves both sides and restarts at 80.
                                while (baos.toByteArray().length / 1024 > 32) {    //循环判断如果压缩后图片是否大于32kb,大于继续压缩
                                    baos.reset();//重置baos即清空baos
                                    if (options < 0) {//质量降到0仍大于32kb时，把图片缩小一半，再从80开始压缩
                                        // Math.max keeps each side at least one pixel, so a
                                        // 1-pixel-wide image stays 1 wide instead of becoming 0,
                                        // which createScaledBitmap rejects.
                                        resource = Bitmap.createScaledBitmap(resource, Math.max(1, resource.getWidth() / 2), Math.max(1, resource.getHeight() / 2), true);
                                        options = 80;
                                    }
                                    //第一个参数 ：图片格式 ，第二个参数： 图片质量，100为最高，0为最差  ，第三个参数：保存压缩后的数据的流
                                    resource.compress(Bitmap.CompressFormat.JPEG, options, baos);
                                    options -= 10;//每次都减少10
                                }
                                //创建URL对象
                                WXWebpageObject webpage = new WXWebpageObject();
                                //分享的地址
                                webpage.webpageUrl = shareUrl;
                                //创建WXMediaMessage对象
                                WXMediaMessage msg = new WXMediaMessage(webpage);
                                //分享的标题
                                msg.title = title;
                                //分享的内容
                                msg.description = content;
                                //封装压缩后的图片，不超过32kb
                                msg.thumbData = baos.toByteArray();
                                //创建分享请求对象
                                SendMessageToWX.Req req = new SendMessageToWX.Req();
                                //唯一表示
                                req.transaction = "wxShare";
                                //分享内容传进去
                                req.message = msg;
                                //分享的场景
                                req.scene = scene;
                                //将该请求发送到微信
                                wxApi.sendReq(req);
                            }
                        });
            });
        }

        @JavascriptInterface
        public void goToMiniProgram(String userName,String path,int type){
            // Sent straight from the bridge thread; userName, path and type come from the page as
            // given.
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            //原始 ID
            req.userName = userName;
            //拉起的小程序的 path
            req.path = path;
            //拉起小程序的类型
            req.miniprogramType = type;
            //发送
            wxApi.sendReq(req);
        }

        /**
         * 存储广告页的相关信息
         * @param adImgUrl 广告图片网址
         * @param adTime 广告显示时间
         * @param adUrlType 广告网址类型 1 在应用内打开，2 用系统浏览器打开
         * @param adUrl 广告网址
         */
        @JavascriptInterface
        public void setAdParam(String adImgUrl,int adTime,int adUrlType,String adUrl){
            // adUrl, adTime and adUrlType are stored at once; an empty image URL clears adImgUrl
            // and skips the download.
            AppUtil.logChunked("setAdParam", adImgUrl+"\n"+adTime+"\n" + adUrlType+"\n" + adUrl);
            Preferences.putString("adUrl",adUrl);
            Preferences.putInt("adTime",adTime);
            Preferences.putInt("adUrlType",adUrlType);
            if(TextUtils.isEmpty(adImgUrl)){
                Preferences.putString("adImgUrl","");
                return;
            }
            runOnUiThread(() -> {
                OkHttpUtils.get().url(adImgUrl)
                        .build().execute(new FileCallBack(getFilesDir().toString(), "ad.jpg") {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(File response, int id) {
                        onSaved(response, id);
                    }
                    // adImgUrl is written only after ad.jpg has been saved, so a stored image URL
                    // follows a completed download.
                    public void onSaved(File file,int id){
                        Preferences.putString("adImgUrl",adImgUrl);
                    }
                });
            });
        }

        /**
         * 设置GPS
         */
        @JavascriptInterface
        public void setGps(){
            // Request code 0 has no branch in onActivityResult, so returning from the settings
            // screen triggers nothing here.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 0);
        }

        @JavascriptInterface
        public String getFromStorage(String key){
            // Reads the same Preferences store the native code uses, so keys such as
            // "status_bar_color" and "adUrl" are readable from the page.
            return Preferences.getString(key);
        }

        @JavascriptInterface
        public void putInStorage(String key, String value){
            // Writes into that shared store; a page can replace values the native code reads at
            // start, such as "status_bar_color".
            Preferences.putString(key, value);
        }

        @JavascriptInterface
        public void checkVerifyEnable(){
            // The result goes back through callVerifyEnableResult, which loads a javascript: URL
            // and therefore needs the UI thread.
            runOnUiThread(() -> checkAndReportVerifyEnable());
        }

        @JavascriptInterface
        public void localMobilePhoneNumberLogin(){
            // Runs on the UI thread because loginAuth opens the authorization screen from this
            // activity.
            runOnUiThread(() -> localNumberLogin());
        }
    }

    /**
     * Build.VERSION.SDK is the API level as a string; a parse failure leaves 0, which fails every
     * version check that uses this method.
     */
    private int getSdkVersion() {
        int sdkVersion = 0;
        try {
            sdkVersion = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
        }

        return sdkVersion;
    }

    /**
     * 检查通知是否打开
     */
    @SuppressLint("NewApi")
    private boolean isNotificationEnabled(Context context) {
        // Reads the hidden OP_POST_NOTIFICATION constant and calls the hidden checkOpNoThrow
        // method through reflection; any reflection failure is printed and returns false, which
        // onCreate treats as notifications being off.
        String CHECK_OP_NO_THROW = "checkOpNoThrow";
        String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;

        Class appOpsClass = null;
        try {
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

            // The field is static, so the object passed to get is ignored and the constant's value
            // is returned.
            int value = (Integer)opPostNotificationValue.get(Integer.class);
            // Only MODE_ALLOWED counts as enabled; every other mode returned for this uid and
            // package yields false.
            return ((Integer)checkOpNoThrowMethod.invoke(mAppOps,value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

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

        return false;
    }

    /**
     * 弹出窗，提示未打开通知
     */
    private void showNotificationDialog() {
        // The cancel button only closes the dialog; the notification check is not repeated until
        // the next onCreate.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("通知栏未打开");
        builder.setMessage("您需要在系统设置-本应用-通知-勾选允许通知");
        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAppSettings();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    /**
     * 打开设置页面
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        // NEW_TASK opens the app-details settings screen as its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    private PowerManager.WakeLock wakeLock = null;

    /**
     * 保持CPU运行不被休眠
     */
    private void acquireWakeLock() {
        // Created only once; not reference-counted, so a single release frees it however many
        // times it was acquired, and acquire has no timeout, so the CPU stays awake until
        // releaseWakeLock in onDestroy.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());
            if (wakeLock != null) {
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_SELECT_FILE) {
            // With no pending chooser callback the result is dropped; when both are pending, the
            // multi-URI one is answered and the single-URI one stays set.
            if (uploadMessage == null && uploadMessageAboveL == null) return;
            // A cancelled chooser or missing Intent gives null, which still has to be delivered so
            // the page's chooser completes.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            if (uploadMessageAboveL != null) {
                handleFileChooserResult(requestCode, resultCode, intent);
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
        // The scanner is assumed to return an Intent with a "scan_result" extra whenever it
        // reports RESULT_OK.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            handleScanResult(intent.getStringExtra("scan_result"));
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void handleFileChooserResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_SELECT_FILE && uploadMessageAboveL != null) {
            Uri[] results = null;
            // Check that the response is a good one
            if (resultCode == RESULT_OK) {
                String dataString;
                if (intent != null) {
                    dataString = intent.getDataString();
                    ClipData clipData = intent.getClipData();
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }
                    if (dataString != null)
                        results = new Uri[]{Uri.parse(dataString)};
                }
            }
            // The callback is answered even with null and then cleared; the WebView waits for an
            // answer before it allows another chooser.
            uploadMessageAboveL.onReceiveValue(results);
            uploadMessageAboveL = null;
        }
    }

    private void initJsHandler() {
        // Messages arrive from the bridge, the WebView callbacks and NetworkChangeReceiver; codes
        // without a case fall through unhandled, and returning false lets the Handler's own
        // handleMessage, which does nothing here, run as well.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 404://重启app
                        restartApp();
                        break;
                    case 2015:// 网络断开
                        MainX5Activity.this.showNetworkErrorToast();
                        break;
                    case 2007://播放自带提示音，arg1 为循环次数（-1 一直循环）
                        promptHelper.playSound(MainX5Activity.this, msg.arg1);
                        break;
                    case 2018://停止播放声音
                        promptHelper.stopSound();
                        break;
                    case 2004://发出通知
                        PromptHelper.showNotification(MainX5Activity.this, msg.arg1, msg.getData().getString("title"), msg.getData().getString("content"));
                        break;
                    case 2017://取消通知
                        PromptHelper.cancelNotifications(MainX5Activity.this);
                        break;
                    case 101:// 页面连接失败
                        // The 101 path reloads only after a recorded page error and a working
                        // network, clearing history first so Back cannot return to the failed
                        // page; offline it just shows the throttled toast.
                        if (NetworkUtil.isNetworkAvailable(MainX5Activity.this)) {
                            if (pageErrorOccurred) {
                                mainWebView.clearHistory();
                                mainWebView.loadUrl(getString(R.string.url_index_http));
                            }
                        } else {
                            showNetworkErrorToast();
                        }
                        break;
                    case 20: // 关闭加载提示
                        // Dismissing a dialog that is no longer showing does nothing, so this and
                        // the other dismiss calls may overlap.
                        loadingDialog.dismiss();
                        break;
                    case 200341:
                        Toast.makeText(MainX5Activity.this, PrinterMessages.stopCatchSuccessMsg, Toast.LENGTH_LONG).show();
                        break;
                    case 200336:
                        Toast.makeText(MainX5Activity.this, "注册监听电话状态失败,请重启应用", Toast.LENGTH_LONG).show();
                        break;
                }
                return false;
            }
        });
    }
    private void restartApp() {
        // The "ismainreset" extra is set to true for StartActivity, and this activity finishes so
        // its onDestroy releases everything.
        Intent i = new Intent(this, StartActivity.class);
        i.putExtra("ismainreset", true);// 重置程序
        startActivity(i);
        finish();
    }

    /**
     * 显示网络错误
     */
    private void showNetworkErrorToast() {
        // Over 2999 ms must pass between toasts. In the foreground a toast shows each time; in the
        // background one shows only when over 600,000 ms have passed since the last
        // background-forced one. Since lastNotifyTime starts at 0, the first call forces a toast:
        // calls at t, t+2 s, t+4 s give shown, skipped, shown.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastToastTime > 2999) {
            boolean isShowToast = !isAppInBackground();
            if ((currentTime - lastNotifyTime) > 600000) {
                lastNotifyTime = currentTime;
                isShowToast = true;
            }
            lastToastTime = currentTime;
            if (isShowToast)
                Toast.makeText(this, AppConstants.networkHint, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 初始化
     */
    private void initViews() {
        //开启守护服务
        Intent service = new Intent(this, Notifiservice.class);
        // The service is stopped again in onDestroy.
        startService(service);
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        printer = new BtPrintManager(this);
        // Reconnects whatever printer BtPrintManager has saved before the page can ask for
        // currentConnectedBTPrinter.
        printer.reconnectSavedPrinter();
        loadingDialog = new Dialog(MainX5Activity.this,R.style.loading_dialog);//创建自定义样式dialog
        loadingDialog.setContentView(R.layout.mydialog);//设置布局
        loadingDialog.setCanceledOnTouchOutside(false);//设置点击屏幕不消失
        // Shown before any page load; dismissed at progress 40 or 50, on page finish, on a load
        // error, or by message 20.
        loadingDialog.show();

        mainWebView = findViewById(R.id.web_view);
        payWebView = findViewById(R.id.wv_pay);
        try {
            // When no color has been saved or it does not parse, the exception is printed and the
            // status bar keeps its theme color.
            StatusBarUtil.setColor(this, Color.parseColor(Preferences.getString("status_bar_color")), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppUtil.logChunked("X5", ""+mainWebView.getX5WebViewExtension());

    }

    private void setupPayWebView() {
        WebSettings webSettings = payWebView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setSupportZoom(true);
        // Pages loaded here see the default user agent followed by " /APPBT_ANDROID".
        webSettings.setUserAgentString(webSettings.getUserAgentString()+" /APPBT_ANDROID");
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        if (Build.VERSION.SDK_INT < 19) {//19以下移除系统注入的JS接口
            if (mainWebView != null) {
                this.payWebView.removeJavascriptInterface("searchBoxJavaBridge_");
                this.payWebView.removeJavascriptInterface("accessibility");
                this.payWebView.removeJavascriptInterface("accessibilityTraversal");
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        payWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("Url", url);
                if (url.startsWith("weixin://")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(MainX5Activity.this,"该手机没有安装微信", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                // The tenpay URL is assumed to have a query string already, since "&redirect_url="
                // plus the pay_url string is appended: "…?a=1" becomes "…?a=1&redirect_url="
                // followed by that referer.
                if (url.contains("wx.tenpay.com")) {
                    String referer = getString(R.string.pay_url);
                    String version = Build.VERSION.RELEASE;
                    //--------------android 4.4.3和4.4.4通过脚本跳转加载
                    if ("4.4.3".equals(version) || "4.4.4".equals(version)) {
                        // On 4.4.3 and 4.4.4 a tiny script page with the referer as base URL
                        // navigates to the tenpay URL once; that navigation re-enters here with
                        // payPending false and returns false, so the WebView loads it directly.
                        if (payPending) {
                            view.loadDataWithBaseURL(referer, "<script>window.location.href=\"" + url + "&redirect_url=" + referer + "\";</script>", "text/html", "utf-8", null);
                            payPending = false;
                        }
                        return false;
                    }
                    //----------其余版本带Referer头加载
                    else {
                        Map<String, String> extraHeaders = new HashMap<>(1);
                        extraHeaders.put("Referer", referer);
                        // Other versions load the URL themselves with an explicit Referer header
                        // and return true so the original navigation is dropped.
                        view.loadUrl(url + "&redirect_url=" + referer, extraHeaders);
                        return true;
                    }
                }
                return false;
            }

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request-based callback from API 21 reuses the string version so both paths
                // share the weixin and tenpay rules.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Switches the finished page's view to a hardware layer.
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (Build.VERSION.SDK_INT >= 23) {
                    return;
                }

            }

            @TargetApi(23)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                request.isForMainFrame();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels that load instead of proceeding.
                handler.cancel();
            }
        });
    }

    /**
     * Package-private and starts true, so the first tenpay redirect on 4.4.3 or 4.4.4 works even
     * before weixinPay runs; weixinPay re-arms it for each payment.
     */
    boolean payPending = true;

    /**
     * 加载页面
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    private void setupMainWebView() {
        mainWebView.setFadingEdgeLength(0);
        WebSettings webSettings = mainWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setDatabaseEnabled(true);
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Geolocation permission data goes into the app's private "database" directory.
        String databasePath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        //------------------开启地理定位
        webSettings.setGeolocationDatabasePath(databasePath);
        webSettings.setAppCacheEnabled(true);
        // LOAD_NO_CACHE makes every page request go to the network even though the app cache is
        // enabled.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);// 必须保留，数据库无法读取和存储
        //------------------开启网页地理定位
        webSettings.setGeolocationEnabled(true);
        //------------------设置支持中文
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setSaveFormData(false);
        //------------------设置缩放
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " /APPBT_ANDROID /SupportViewPort");
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (Build.VERSION.SDK_INT < 19) {//19以下移除系统注入的JS接口
            if (mainWebView != null) {
                this.mainWebView.removeJavascriptInterface("searchBoxJavaBridge_");
                this.mainWebView.removeJavascriptInterface("accessibility");
                this.mainWebView.removeJavascriptInterface("accessibilityTraversal");
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//19及以上允许调试
            android.webkit.WebView.setWebContentsDebuggingEnabled(true);
        }
        mainWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mainWebView.setVerticalFadingEdgeEnabled(true);
        mainWebView.setVerticalScrollBarEnabled(false);
        mainWebView.setHorizontalScrollBarEnabled(false);

        // 添加一个对象, 给js可以调用.写好参数
        mainWebView.addJavascriptInterface(new JsBridge(this), "lingdian");
        if (adUrlType == 1) {
            //由广告页传入url
            mainWebView.loadUrl(adUrl);
        } else {
            //不由广告页传入url，默认加载APK内部url
            mainWebView.loadUrl(getString(R.string.url_index));
        }
        mainWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress values can skip 40 and 50, in which case onPageFinished or
                // onReceivedError dismisses the dialog instead.
                if (newProgress == 40) {
                    loadingDialog.dismiss();
                }
                if (newProgress == 50) {
                    loadingDialog.dismiss();
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                // Older-style chooser: the callback expects one Uri and is answered in
                // onActivityResult by REQUEST_SELECT_FILE; any file type is offered.
                uploadMessage = valueCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                MainX5Activity.this.startActivityForResult(Intent.createChooser(i, "File Browser"), REQUEST_SELECT_FILE);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true promises the WebView that the callback will be answered, which
                // handleFileChooserResult does even on cancel.
                uploadMessageAboveL = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                MainX5Activity.this.startActivityForResult(Intent.createChooser(intent, "File Browser"), REQUEST_SELECT_FILE);
                return true;
            }

            @Override
            @SuppressLint("NewApi")
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Replaces the browser alert with a native dialog titled with the app name; the
                // page's script stays blocked until result gets confirm, from OK, or cancel, from
                // the back key.
                AlertDialog.Builder b = new AlertDialog.Builder(view.getContext(), AlertDialog.THEME_HOLO_LIGHT);
                b.setTitle(AppConstants.appName)
                        .setMessage(message)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                                dialog.dismiss();
                            }
                        });
                b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                        dialog.dismiss();
                    }
                });
                b.setIcon(R.mipmap.ic_launcher);
                b.create().show();
                return true;
            }

            @Override
            @SuppressLint("NewApi")
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // OK confirms, so the page's confirm() returns true; the 取消 button and the back
                // key cancel, so it returns false.
                AlertDialog.Builder b = new AlertDialog.Builder(view.getContext(), AlertDialog.THEME_HOLO_LIGHT);
                b.setTitle(AppConstants.appName)
                        .setMessage(message)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                                dialog.dismiss();
                            }
                        })
                        .setNeutralButton("取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                        dialog.dismiss();
                                    }
                                });
                b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                        dialog.dismiss();
                    }
                });
                b.setIcon(R.mipmap.ic_launcher);
                b.create().show();
                return true;
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
            }

            //Android WebView开启地理定位 否则地图无法显示
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback callback) {
                // Location is granted only to origins AppUtil.isAppPage accepts, and never
                // remembered by this call; other origins are denied at once.
                boolean appPage = AppUtil.isAppPage(MainX5Activity.this, origin);
                callback.invoke(origin, appPage, false);
                if (appPage) {//默认实现会允许并记住，只用于应用自己的页面
                    super.onGeolocationPermissionsShowPrompt(origin, callback);
                }
            }
        });
        mainWebView.setWebViewClient(new WebViewClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Called for every resource on a background thread while offline, so one page can
                // send many 2015 messages; showNetworkErrorToast throttles them. Returning null
                // lets the WebView fetch the resource normally.
                if (!networkConnected) {//网络断开时发送提示消息
                    handler.sendEmptyMessage(2015);
                }
                return null;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                handler.sendEmptyMessage(99);
            }

            // 拦截URL 比如 sms：这样的超链接请求. 然后自己处理
            // 比如我激活了.电话,短信等功能
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppUtil.logChunked("shouldOverrideUrlLoading", url);
                // tel: links open the dialer prefilled; a missing dialer is ignored, and true
                // stops the WebView from loading the link.
                if (url.startsWith("tel:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {

                    }
                    return true;
                }
                if (url.startsWith("sms:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // With "body" in the URL, the number is the text between the first ':' and
                        // '?', and the body is everything after the first '=', not decoded:
                        // "sms:123?body=a%20b" gives number 123 and body "a%20b". A missing '?'
                        // throws, and the catch falls through to the generic handling below.
                        if (url.contains("body")) {
                            String smsto = url.substring(url.indexOf(":") + 1, url.indexOf("?"));
                            String smsbody = url.substring(url.indexOf("=") + 1);
                            intent.setData(Uri.parse("smsto:" + smsto));
                            intent.putExtra("sms_body", smsbody);
                        } else {
                            String smsto = url.substring(url.indexOf(":") + 1);
                            intent.setData(Uri.parse("smsto:" + smsto));
                        }
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                    }
                }
                // 非http链接及其他站点的页面交给系统处理
                String httpStr = "http";
                String httpsStr = "https";
                // Because "https" also starts with "http", this reduces to: any non-http scheme,
                // or an http page that AppUtil.isAppPage rejects, is opened by the system with
                // ACTION_VIEW; when no app can take it the WebView handles it, and app pages
                // always stay in the WebView.
                if (!url.startsWith(httpStr) && !url.startsWith(httpsStr) || !AppUtil.isAppPage(MainX5Activity.this, url)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        return super.shouldOverrideUrlLoading(view, url);
                    }

                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingDialog.dismiss();
                // Uses the CookieSyncManager instance created in onCreate to write cookies to
                // storage after each page.
                CookieSyncManager.getInstance().sync();
                super.onPageFinished(view, url);
                if (urlsToClear == null) {
                    return;
                }
                for (String urlToClear : urlsToClear) {
                    // matches needs the whole lower-cased URL to fit the pattern; the first match
                    // clears history and stops the search.
                    if (url.toLowerCase().matches(urlToClear)) {
                        mainWebView.clearHistory();
                        return;
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The first error sends 101, which reloads the HTTP index when online; every later
                // error sends 404, which restarts the app.
                if (!pageErrorOccurred) {
                    pageErrorOccurred = true;
                    view.stopLoading();  // 如果出错了, 需要停止网页的加载
                    view.clearView();
                    handler.sendEmptyMessage(101);
                } else {
                    view.stopLoading();  // 如果出错了, 需要停止网页的加载
                    view.clearView();
                    handler.sendEmptyMessage(404);
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
                loadingDialog.dismiss();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private long lastBackPressTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back steps through web history first; only on the first page does the double-press
            // exit apply.
            if (mainWebView.canGoBack()) {
                mainWebView.goBack();
                return true;
            } else {
                //可以退出时先显示按钮 然后 监听是否第二次后退
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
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
     * 注册网络状态变化广播
     */
   private void registerNetworkReceiver() {
        if (networkReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            networkReceiver = new NetworkChangeReceiver();
            registerReceiver(networkReceiver, filter);
        }
    }

    private void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    private void registerBatteryReceiver() {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state right after registering.
        batteryReceiver = new BatteryReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, filter);
    }

    private void unregisterBatteryReceiver() {
        if (batteryReceiver != null)
            unregisterReceiver(batteryReceiver);
    }

    /**
     * 检查是否在后台
     */
    public boolean isAppInBackground() {
        // Finds this package's process in the running list; any importance other than foreground
        // counts as background, a process missing from the list counts as foreground, and any
        // exception, including a null list, counts as background.
        try {
            ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);

            List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
            boolean isInBackground = false;
            for (ActivityManager.RunningAppProcessInfo processInfo : appProcesses) {
                if (processInfo.processName.equals(this.getPackageName())) {
                    if (processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        isInBackground = true;
                    }
                }
            }
            return isInBackground;
        } catch (Exception e) {
            //异常抛出的情况下 默认为在后台运行
            return true;
        }
    }

    /**
     * 释放CPU锁
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * 增加wifi锁
     */
    private void acquireWifiLock() {
        // Created once and not reference-counted; it is acquired only when isWifiConnected reports
        // Wi-Fi available, and since this runs only from onCreate, Wi-Fi enabled later does not
        // acquire it.
        if (wifiLock == null) {
            WifiManager wm = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(this.getClass().getCanonicalName() + "wifiLock");
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
            }
        }
        if (isWifiConnected() && wifiLock != null && !wifiLock.isHeld())
            wifiLock.acquire();
    }

    private boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        // Devices without Wi-Fi return null here, which gives false; otherwise the result is
        // isAvailable, not whether Wi-Fi is connected.
        NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi != null)
            return mWifi.isAvailable();
        else
            return false;
    }

    private void checkAndReportVerifyEnable() {
        boolean initSuccess = JVerificationInterface.isInitSuccess();
        boolean verifyEnable = JVerificationInterface.checkVerifyEnable(this);
        // Reports "1" only when the verification SDK has initialized and also says verification is
        // possible now; either failing gives "0".
        callVerifyEnableResult(initSuccess && verifyEnable ? "1" : "0");
    }

    private void localNumberLogin(){
        LoginSettings settings = new LoginSettings();
        // The authorization screen closes itself when done, and the attempt times out after 15 ×
        // 1000 = 15,000 ms.
        settings.setAutoFinish(true);
        settings.setTimeout(15 * 1000);
        settings.setAuthPageEventListener(new AuthPageEventListener() {
            @Override
            public void onEvent(int eventCode, String message) {
            }
        });
        // Whatever the outcome, the callback sends the page a JSON object holding the code, the
        // token under "loginToken", and the operator.
        JVerificationInterface.loginAuth(this, settings, (code, message, operator) -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", code);
            jsonObject.put("loginToken", message);
            jsonObject.put("operator", operator);
            sendLocalLoginResult(jsonObject);
        });
    }

    /**
     * 释放WiFiLock
     */
    private void releaseWifiLock() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //用户退出应用事件
        LogEvent e = new LogEvent();
        e.setDeviceId(AppUtil.getDeviceId());
        e.setPhoneVersion(AppUtil.getDeviceInfo());
        e.setPhoneBattery(MyApplication.phoneBattery);
        e.setAppFlag(AppUtil.getLogTag());
        e.setAppInfo(AppUtil.getAppInfo());
        e.setUserTel(MyApplication.userTel);
        e.setTopics(MyApplication.topics);
        e.setEvent("MainX5Activity onDestroy");
        e.setTime(AppUtil.getCurrentTime());
        e.setDate(AppUtil.getCurrentDate());
        e.save();
        // The static mainWebView still points at the destroyed view after this, and sendWxBack has
        // no check for that.
        mainWebView.removeAllViews();
        mainWebView.destroy();
        Intent service = new Intent(this, Notifiservice.class);
        stopService(service);
        unregisterNetworkReceiver();
        unregisterBatteryReceiver();
        // Clearing the handler makes NetworkChangeReceiver skip its message; the receiver itself
        // is unregistered just above.
        handler = null;
        promptHelper.release();
        printer.release();
        releaseWakeLock();
        releaseWifiLock();
    }

    private void handleScanResult(String scanResult) {
        try {
            // Form-style URL encoding turns spaces into '+' and quotes into escapes, so "a b'c"
            // becomes "a+b%27c" inside the single-quoted script argument; UTF-8 is always
            // supported, so the catch does not run in practice.
            scanResult = URLEncoder.encode(scanResult, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String url = "javascript:appback.setCodeScanValue('%s','%s')";
        // scanParam is inserted as the page supplied it, after the encoded value:
        // "javascript:appback.setCodeScanValue('a+b%27c','tag')".
        url = String.format(url,scanResult,scanParam);
        AppUtil.logChunked("setScanner",url);
        mainWebView.loadUrl(url);
        Log.d("MainX5Activity", scanResult + "/" + scanParam);
    }

    /**
     * Holds the tag from the most recent TwodimensionalCodeScan call until the scanner returns.
     */
    private String scanParam = "";

    /**
     * Static so it can be called without an activity reference; param is placed between single
     * quotes as given and loaded into whichever mainWebView was set last.
     */
    public static void sendWxBack(String param) {
        AppUtil.logChunked("wxback", "wxback");
        AppUtil.logChunked("wxback", param);
        String postUrl = "javascript:appback.wxback('%s')";
        postUrl = String.format(postUrl, param);
        mainWebView.loadUrl(postUrl);
    }

    /**
     * Created in onCreate after initViews and before the bridge is registered, so weiXinLogin and
     * isWeiXinAppInstalled find it set.
     */
    private WxLoginHelper wxLoginHelper;

    /**
     * Sends "1" or "0" from checkAndReportVerifyEnable, giving for example
     * "javascript:appback.appBackCheckVerifyEnable('1')".
     */
    public void callVerifyEnableResult(String param) {
        String postUrl = "javascript:appback.appBackCheckVerifyEnable('%s')";
        postUrl = String.format(postUrl, param);
        mainWebView.loadUrl(postUrl);
    }

    private void sendLocalLoginResult(JSONObject param) {
        String postUrl = "javascript:appback.appBackLocalNumberLoginResult('%s')";
        // toJSONString quotes keys and strings with double quotes, which fit inside the
        // single-quoted script argument.
        postUrl = String.format(postUrl, param.toJSONString());
        mainWebView.loadUrl(postUrl);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Logs the X5 extension object again each time the activity comes to the front.
        AppUtil.logChunked("X5", String.valueOf(mainWebView.getX5WebViewExtension()));
    }

    /**
     * 网络状态变化广播处理
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered at run time from the activity, so it runs on the main thread and writes
            // networkConnected there.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Losing the network clears the flag and sends 2015 for a throttled toast;
                // regaining it only sets the flag, and reloading is left to the 101 error path.
                if (!NetworkUtil.isNetworkAvailable(MainX5Activity.this)) {
                    networkConnected = false;
                    if (handler != null)
                        handler.sendEmptyMessage(2015);
                } else {
                    networkConnected = true;
                }
            }
        }
    }

    /**
     * 显示GPS设置弹窗
     */
    private void showGpsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("定位未打开");
        builder.setMessage("您需要在系统中打开GPS定位");
        // Request code 0 is not handled in onActivityResult, so coming back from settings does not
        // recheck GPS.
        builder.setPositiveButton("设置", (dialog, which) -> {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 0);
        });
        builder.setNegativeButton("取消", (dialog, which) -> {

        });
        builder.create().show();
    }
}
