/*
 * Launch screen that checks for an app update and then routes either to the ad screen or to the
 * main screen. onCreate reads the "ismainreset" extra, builds the views and the main-thread
 * handler, and posts checkUpdate 300 ms later. checkUpdate either goes straight to "no update"
 * (code 2012), shows a retry button when offline, or starts an UpdateChecker with the handler. The
 * handler reacts to message codes: 2011 offers the update, 2014 reports progress, 2008 installs
 * the file, 2009 and 2010 fall back to the browser, and 2012 opens the next screen. downloadUrl is
 * shared state: it is set on 2011 and read later by the download and by the browser fallback.
 */
package com.velvefen.customer.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velvefen.customer.R;
import com.velvefen.customer.util.UpdateChecker;
import com.velvefen.customer.util.NetworkUtil;
import com.velvefen.customer.util.Logger;
import com.velvefen.customer.util.Preferences;
import com.velvefen.customer.util.Downloader;
import com.velvefen.customer.notch.NotchTools;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import java.io.File;

public class StartActivity extends BaseActivity {
    private Handler handler;

    /**
     * Time of the last back press in milliseconds. Starting at 0 makes the first press always show
     * the toast.
     */
    private long lastBackTime = 0;	
    private Button flushButton;
    private TextView errorText;
    private TextView serviceText;
    /**
     * Stays null until a download starts, so the handler checks it before using it.
     */
    private ProgressDialog progressDialog = null;
    private String downloadUrl = null;
    private boolean fromMainReset = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);

        //适配刘海屏
        NotchTools fullScreenTools = NotchTools.getFullScreenTools();
        fullScreenTools.fullScreenUseStatus(this, null);

        Intent intent = getIntent();
        this.fromMainReset =  intent.getBooleanExtra("ismainreset", false);

        this.initViews();
        this.initHandler();

        // Posting through the handler lets onDestroy drop this delayed check if the activity goes
        // away first.
        this.handler
                .postDelayed(
                        () -> {
                            this.checkUpdate();
                        },
                        300);
    }

    @Override
    protected void onDestroy() {
        // Removes the pending check and any queued download or update messages so none run after
        // the activity is destroyed.
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.onKeyDown(keyCode, event);
        }

        // Back must be pressed twice within 2000 ms to exit. For example, a press at 10000 shows
        // the toast, and a second press at 11500 finishes the activity. A press at 12500 instead
        // would show the toast again.
        if (System.currentTimeMillis() - this.lastBackTime > 2000) {
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            this.lastBackTime = System.currentTimeMillis();
            return true;
        }
        finish();
        return super.onKeyDown(keyCode, event);
    }

    private void showDownloadProgress() {
        this.progressDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        this.progressDialog.setMax(100);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setTitle("app升级下载");
        this.progressDialog.setProgress(-this.progressDialog.getProgress());
        // The dialog cannot be dismissed by the user. It closes only when progress reaches 100 or
        // the download fails.
        this.progressDialog.setCancelable(false);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setIcon(R.mipmap.ic_launcher);
        this.progressDialog.setMessage("下载中，请稍后...");
        this.progressDialog.show();
    }

    private void initViews() {
        this.flushButton = findViewById(R.id.flush_btn);
        this.errorText = findViewById(R.id.error_textview);
        this.serviceText = findViewById(R.id.servison_tv);
        this.flushButton.setOnClickListener(
                (View v) -> {
                    this.checkUpdate();
                });
        this.getVersionName();
    }

    private void checkUpdate() {
        // A reset coming from the main screen skips both the network check and the update check,
        // and goes on through message 2012.
        if (this.fromMainReset) { // 来自主界面的重置
            this.flushButton.setVisibility(View.VISIBLE);
            this.errorText.setVisibility(View.VISIBLE);

            handler.sendEmptyMessage(2012);
        } else {
            // 检测下载网络
            if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                // 网络问题
                this.flushButton.setVisibility(View.VISIBLE);
                // When offline, the retry button and error text stay visible, and no message is
                // sent. The flow waits for the user to tap retry.
                this.errorText.setVisibility(View.VISIBLE);
            } else {
                // 网络通畅
                this.flushButton.setVisibility(View.GONE);
                this.errorText.setVisibility(View.GONE);

                // getVersionName returns null if the package lookup fails. That case is treated as
                // "no update".
                String versionName = getVersionName();

                if (versionName != null) {
                    // Passes the handler so that results arrive on the main thread as the message
                    // codes handled in initHandler.
                    new UpdateChecker(
                            handler,
                            versionName,
                            getResources().getString(R.string.url_updata))
                            .start();
                } else {
                    handler.sendEmptyMessage(2012);
                }
            }
        }
    }

    private void initHandler() {
        this.handler =
                new Handler(Looper.getMainLooper()) {
                    @Override
                    @SuppressLint("HandlerLeak")
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 2012: // 无更新
                                {
                                    openMain();
                                    break;
                                }
                            // Too little storage (2010) and a failed download (2009) are handled
                            // the same way: close the progress dialog and open downloadUrl in the
                            // browser.
                            case 2010: // 存储空间不足
                            case 2009: // 下载失败
                                {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    openDownloadPage();
                                    break;
                                }
                            case 2008: // 下载成功
                                {									
                                    // obj holds the saved file path that Downloader attaches to
                                    // message 2008.
                                    String localPath = (String) msg.obj;
                                    if (localPath != null)
                                    {
                                        try
                                        {
                                            File apkfile = new File(localPath);
                                            // Asks the system to install the downloaded file. If
                                            // this throws, the error is logged and the app
                                            // continues to the next screen.
                                            AndPermission.with(StartActivity.this).install().file(apkfile).start();
                                        }
                                        catch (Exception e)
                                        {
                                            Logger.logError(e.toString());
                                            openMain();
                                        }
                                    }
                                    else
                                    {
                                        openMain();
                                    }
                                    break;
                                }
                            case 2014: // 更新进行中
                                {
                                    if (progressDialog != null)
                                    {
                                        // arg1 is the percent downloaded. On success, Downloader
                                        // sends 100 just before 2008, which closes the dialog
                                        // here.
                                        progressDialog.setProgress(msg.arg1);

                                        if (progressDialog.getProgress() >= 100)
                                        {
                                            progressDialog.dismiss();
                                        }
                                    }
                                    break;
                                }
                            case 2011: // 检测到新版本
                                {
                                    Bundle data = msg.getData();
                                    // The message carries the download URL in obj and the change
                                    // description under "des" in its data bundle.
                                    downloadUrl = (String)msg.obj;
                                    showUpdateDialog(data.getString("des"));
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                };
    }

    private void openMain() {
        Class mainActivityClass;

        // A non-empty "adImgUrl" sends the user to AdActivity, which opens the main screen itself.
        // A missing key reads as empty and skips the ad.
        if (!TextUtils.isEmpty(Preferences.getString("adImgUrl"))) {
            mainActivityClass = AdActivity.class;
            startActivity(new Intent(this, mainActivityClass));

            finish();
            overridePendingTransition(0, 0);
        } else {
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                mainActivityClass = MainNoX5Activity.class;
            }
            else
            {
                mainActivityClass = MainX5Activity.class;
            }
            startActivity(new Intent(this, mainActivityClass));
            finish();
            overridePendingTransition(0, 0);
        }

    }

    /**
     * When external storage is not mounted, or any exception occurs, the user is sent to the
     * browser download instead.
     */
    private void startDownload() {
        try {
            boolean sdCardMounted = isSdCardMounted();

            if (!sdCardMounted) {
                openDownloadPage();
            } else {
                downloadApk();
            }
        } catch (Exception e) {
            openDownloadPage();
        }
    }

    private void downloadApk()
    {
        String newApkLocalDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tfhelper";
        Downloader downloader =
                new Downloader(
                        this.handler,
                        this.downloadUrl,
                        newApkLocalDir);
        // Downloader runs on its own thread. Its messages are queued to this same main thread, so
        // they are handled only after showDownloadProgress has set progressDialog.
        downloader.start();

        this.showDownloadProgress();
    }

    @SuppressLint("NewApi")
    private void showUpdateDialog(String des) {
        String updateInfo = "检测到新版本";
        // An empty description shows only the generic "new version" text.
        if (des.equals("")) {
            updateInfo = "检测到新版本";
        } else {
            updateInfo = "更新内容如下：\n" + des;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle("检测到新版本");
        builder.setMessage(updateInfo);
        builder.setPositiveButton("升级", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startDownload();
                dialog.dismiss();
            }
        });
        // Declining the update goes straight to the main screen, bypassing openMain, so no ad is
        // shown.
        builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;

                Class mainActivityClass;
                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    mainActivityClass = MainNoX5Activity.class;
                } else {
                    mainActivityClass = MainX5Activity.class;
                }

                intent = new Intent(StartActivity.this, mainActivityClass);
                StartActivity.this.startActivity(intent);

                dialog.dismiss();

                StartActivity.this.finish();
                StartActivity.this.overridePendingTransition(0, 0);
            }
        });
        // Cancelling the dialog, for example with back, behaves the same as declining.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.cancel();
                Intent intent;

                Class mainActivityClass; 
                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    mainActivityClass = MainNoX5Activity.class;
                } else {
                    mainActivityClass = MainX5Activity.class;
                }

                intent = new Intent(StartActivity.this, mainActivityClass);
                StartActivity.this.startActivity(intent);

                dialog.dismiss();

                StartActivity.this.finish();
                StartActivity.this.overridePendingTransition(0, 0);
            }
        });
        builder.create().show();
		// Requests the storage permission group, which downloadApk needs to write into external
		// storage.
		AndPermission.with(this)
            .runtime()
            .permission(Permission.Group.STORAGE)
            .start();
    }

    /**
     * Opens downloadUrl in the system browser and closes this screen.
     */
    private void openDownloadPage() {
        String apkUrl = this.downloadUrl;

        Uri uri = Uri.parse(apkUrl);
        // 调到系统浏览器
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);

        finish();
    }

    private boolean isSdCardMounted() {
        return Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
    }

    private String getVersionName() {
        String versionName = null;
        PackageManager pm = this.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception exception) {
        }

        return versionName;
    }
}
