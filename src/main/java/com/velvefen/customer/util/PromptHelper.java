/*
 * Keeps one lazily built SoundPool for the bundled prompt sound, and offers static helpers that
 * post and clear notifications on a single channel. The first playSound creates the pool and
 * starts playback only when loading completes. Later calls stop the current stream and replay the
 * loaded sample.
 */
package com.velvefen.customer.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.velvefen.customer.R;

/**
 * 主界面的提示：自带提示音的播放与停止，通知的发出与取消
 */
public class PromptHelper {
    private SoundPool soundPool = null;
    private int soundStreamId = 0;//播放声音标识
    private int soundLoadedId = 0;//加载声音标识

    /**
     * 播放自带提示音，loop 为循环次数（-1 一直循环）
     */
    public void playSound(Context context, int loop) {
        if (soundPool == null) {
            soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
            // The listener keeps the loop value from this first call, and playback begins
            // asynchronously, after playSound has returned.
            soundPool.setOnLoadCompleteListener((pool, sampleId, status) ->
                    soundStreamId = pool.play(sampleId, 1, 1, 1, loop, 1));
            soundLoadedId = soundPool.load(context, R.raw.prompt_sound, 1);
        } else {
            soundPool.stop(soundStreamId);
            // Stopping first means repeated calls restart the sound instead of stacking streams.
            // Loop 0 plays once, n repeats n more times, and -1 repeats until stopped.
            soundStreamId = soundPool.play(soundLoadedId, 1, 1, 1, loop, 1);
        }
    }

    public void stopSound() {
        if (soundPool != null) {
            soundPool.stop(soundStreamId);
        }
    }

    public void release() {
        if (soundPool != null) {
            soundPool.release();
        }
    }

    public static void showNotification(Context context, int id, String title, String content) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id must match the builder's channel id below. Creating an existing channel again
            // on each call is allowed and just updates it.
            notificationManager.createNotificationChannel(new NotificationChannel("notify", AppConstants.appName, NotificationManager.IMPORTANCE_HIGH));
        }
        notificationManager.notify(id, new NotificationCompat.Builder(context, "notify")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .build());
    }

    public static void cancelNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
