/*
 * Holds one event row as ten string fields that are only written, through setters, with no
 * getters. Extending LitePalSupport lets LitePal store each instance as a row of the logevent
 * table, with one column per field.
 */
package com.velvefen.customer.model;

import org.litepal.crud.LitePalSupport;

/**
 * 日志记录：应用启动、主界面退出等事件，每条一行，存于本地数据库
 */
public class LogEvent extends LitePalSupport {
    /**
     * Field names double as column names. AppStartTest queries appFlag, appInfo, time, date and
     * event by name, so renaming a field breaks those reads.
     */
    private String deviceId;
    private String phoneVersion;
    private String phoneBattery;
    private String appFlag;
    private String appInfo;
    private String userTel;
    private String topics;
    private String event;
    private String time;
    private String date;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPhoneVersion(String phoneVersion) {
        this.phoneVersion = phoneVersion;
    }

    public void setPhoneBattery(String phoneBattery) {
        this.phoneBattery = phoneBattery;
    }

    public void setAppFlag(String appFlag) {
        this.appFlag = appFlag;
    }

    public void setAppInfo(String appInfo) {
        this.appInfo = appInfo;
    }

    public void setUserTel(String userTel) {
        this.userTel = userTel;
    }

    public void setTopics(String topics) {
        this.topics = topics;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
