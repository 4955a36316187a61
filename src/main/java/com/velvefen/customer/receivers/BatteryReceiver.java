/*
 * Turns each battery-changed broadcast into a percentage string kept in the static
 * MyApplication.phoneBattery.
 */
package com.velvefen.customer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.velvefen.customer.app.MyApplication;

/**
 * 电量监听：把当前电量百分比存入 MyApplication.phoneBattery，供日志记录使用
 */
public class BatteryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (level >= 0 && scale > 0) {
                // Integer math truncates: level 37 of scale 50 gives 3700 / 50 = 74, stored as
                // 74%. A missing level (-1) or a zero scale leaves the old value in place.
                MyApplication.phoneBattery = (level * 100 / scale) + "%";
            }
        }
    }
}
