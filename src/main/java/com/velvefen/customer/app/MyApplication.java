/*
 * Sets up process-wide state when the app starts. It configures the X5 web kernel, hands this
 * context to AppUtil and Preferences, initializes the verification SDK in debug mode and the SLS
 * local log database, then restores the saved topics and user phone from Preferences. With those
 * values it saves a LitePal LogEvent recording this startup, and it stores a default status-bar
 * color when none is saved. getContext returns null until onCreate has assigned appContext.
 */
package com.velvefen.customer.app;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.verifysdk.api.JVerificationInterface;

import com.aliyun.sls.android.sdk.SLSDatabaseManager;
import com.velvefen.customer.model.LogEvent;
import com.velvefen.customer.util.AppUtil;
import com.velvefen.customer.util.Preferences;
import com.tencent.smtt.sdk.QbSdk;

import java.util.HashMap;

import org.litepal.LitePalApplication;

public class MyApplication extends LitePalApplication {
    public static String topics = "";
    public static String userTel = "";
    public static String phoneBattery = "";

    private static Context appContext;

    public static Context getContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 初始化 X5 内核
        HashMap<String, Object> map = new HashMap<>();
        map.put("use_speedy_classloader", true);
        QbSdk.initTbsSettings(map);
        QbSdk.initX5Environment(this, null);


        // Preferences has to be initialized here, before the Preferences reads further down in
        // onCreate.
        AppUtil.setContext(this);
        Preferences.init(this);

        // 初始化 JVerificationInterface
        JVerificationInterface.init(this);
        // 设置调试模式
        JVerificationInterface.setDebugMode(true);

        // 初始化阿里云日志服务的本地数据库
        SLSDatabaseManager.getInstance().setupDB(getApplicationContext());

        // A stored value replaces the empty-string default only when it is non-empty, so a missing
        // key leaves topics as "" and never null.
        if (!TextUtils.isEmpty(Preferences.getString("topics"))) {
            topics = Preferences.getString("topics");
        }
        if (!TextUtils.isEmpty(Preferences.getString("userTel"))) {
            userTel = Preferences.getString("userTel");
        }


        appContext = this;

        // 添加记录 Application onCreate
        LogEvent event = new LogEvent();
        event.setDeviceId(AppUtil.getDeviceId());
        event.setPhoneVersion(AppUtil.getDeviceInfo());
        event.setPhoneBattery(phoneBattery);
        event.setAppFlag(AppUtil.getLogTag());
        event.setAppInfo(AppUtil.getAppInfo());
        event.setUserTel(userTel);
        event.setTopics(topics);
        event.setEvent("Application onCreate");
        event.setTime(AppUtil.getCurrentTime());
        event.setDate(AppUtil.getCurrentDate());
        event.save();


        // 如果用户选择了颜色，则不进行默认颜色配置
        String statusBarColor = Preferences.getString("status_bar_color");
        // A saved user choice is kept, and only an empty or missing value gets the default.
        if (TextUtils.isEmpty(statusBarColor)) {
            // 默认蓝色
            Preferences.putString("status_bar_color","#1493FF");
        }
    }
}
