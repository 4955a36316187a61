/*
 * Counts down on the handler thread. start records an elapsedRealtime deadline and posts one
 * message, and each message calls onTick with the time left and reposts itself. When the deadline
 * has passed, onFinish runs once and nothing is reposted. The handler, start and cancel all lock
 * the timer, and the cancelled flag stops a message that is already queued or running.
 */
package com.velvefen.customer.util;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class CountDownTimer {

    private final long millisInFuture;

    private final long countDownInterval;

    /**
     * Based on elapsedRealtime, so wall-clock changes do not move the deadline.
     */
    private long endTimeMillis;

    private boolean cancelled = false;
    
    /**
     * The no-argument Handler is bound to the looper of the thread that creates the timer, so
     * ticks and onFinish run there.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            
        	synchronized (CountDownTimer.this) {
                if (cancelled) {
                    return;
                }

                final long millisLeft = endTimeMillis - SystemClock.elapsedRealtime();

                if (millisLeft <= 0) {
                    onFinish();
                } else {
                	long t = SystemClock.elapsedRealtime();

                	onTick(millisLeft);

                    // How long onTick itself took, taken off the next delay so ticks do not drift.
                    long tickDuration = SystemClock.elapsedRealtime() - t;
                    long delay = 0;

                    if (millisLeft < countDownInterval) {
                        // less than one interval left: wait until the end, minus the time onTick took
                        long remaining = millisLeft - tickDuration;
                        // If onTick used up the rest of the time, delay stays 0 and the next
                        // message calls onFinish.
                        if (remaining >= 0) delay = remaining;
                    } else {
                        // With a 1000 ms interval and a 2500 ms onTick, delay is -1500, then -500,
                        // then 500.
                        delay = countDownInterval - tickDuration;

                        // if onTick took longer than an interval, skip to the next one
                        while (delay < 0) delay += countDownInterval;
                    }

                    sendMessageDelayed(obtainMessage(MSG), delay);
                }
            }
        }
    };

    public CountDownTimer(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }
    
    public final synchronized void cancel() {
        cancelled = true;
        handler.removeMessages(MSG);
    }

    public final synchronized CountDownTimer start() {
        cancelled = false;
        // A zero or negative duration calls onFinish at once, synchronously, with no tick.
        if (millisInFuture <= 0) {
            onFinish();
            return this;
        }
        endTimeMillis = SystemClock.elapsedRealtime() + millisInFuture;
        // Drops a pending message from an earlier start, so a restart does not run two tick
        // chains.
        handler.removeMessages(MSG);
        // The first tick is sent without delay.
        handler.sendMessage(handler.obtainMessage(MSG));
        return this;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();
    
    private static final int MSG = 1;
}
