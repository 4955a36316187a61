/*
 * Runs as a started service that does no work and refuses binding; returning START_STICKY asks the
 * system to recreate it after killing it.
 */
package com.velvefen.customer.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 守护服务：主界面存活期间保持运行，被系统回收后重新启动
 */
public class Notifiservice extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
