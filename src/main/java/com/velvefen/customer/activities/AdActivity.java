/*
 * Shows a full-screen ad image read from the app's files directory, then moves on to the main
 * screen when a countdown ends or the user taps skip. onCreate reads the ad duration, link and
 * link type from Preferences, wires both click listeners, and then starts the countdown. Both
 * listeners read the countdown field, which startCountdown sets before onCreate returns, so taps
 * handled later find it set. Tapping the image opens the main screen with the ad link and type as
 * extras. Devices on SDK 26 or later get MainNoX5Activity; older ones get MainX5Activity.
 */
package com.velvefen.customer.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvefen.customer.R;
import com.velvefen.customer.util.CountDownTimer;
import com.velvefen.customer.util.Preferences;
import com.velvefen.customer.notch.NotchTools;

public class AdActivity extends BaseActivity {
    private int adTime;
    private int adUrlType;
    private String adUrl;
    private ImageView adImage;
    private TextView skipText;
    private CountDownTimer countdown;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);
        //适配刘海屏
        NotchTools fullScreenTools = NotchTools.getFullScreenTools();
        fullScreenTools.fullScreenUseStatus(this, null);

        adImage = findViewById(R.id.iv_ad);
        skipText = findViewById(R.id.tv_enter);
        skipText.setOnClickListener((View v) -> {
            this.enterMain();
        });

        // Missing keys read as 0 for the ints and as an empty string for the link. With adTime 0
        // the timer below runs for only 500 ms.
        this.adTime = Preferences.getInt("adTime");
        this.adUrl = Preferences.getString("adUrl");
        this.adUrlType = Preferences.getInt("adUrlType");

        // BitmapFactory.decodeFile returns null when ad.jpg is absent or cannot be decoded, and
        // the image view then shows nothing.
        Bitmap bm = BitmapFactory.decodeFile(this.getFilesDir().toString() + "/ad.jpg");
        adImage.setImageBitmap(bm);

        adImage.setOnClickListener((View v) -> {
            // Cancels the countdown first so onFinish cannot start a second main screen after this
            // one.
            this.countdown.cancel();
            Class mainActivityClass; 
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                mainActivityClass = MainNoX5Activity.class;
            } else {
                mainActivityClass = MainX5Activity.class;
            }

            Intent intent = new Intent(this, mainActivityClass);
            intent.putExtra("adUrl", this.adUrl);
            intent.putExtra("adUrlType", this.adUrlType);
            this.startActivity(intent);
            finish();
        });

        this.startCountdown();
    }

    private void startCountdown() {
        this.skipText.setText(this.adTime + " 跳过");
        this.countdown =
                new CountDownTimer(this.adTime * 1000 + 500, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Rounds the time left down to whole seconds. For example, 4500 ms shows
                        // "4".
                        int value = (int) Math.floor(millisUntilFinished / 1000.0f);
                        AdActivity.this.skipText.setText(value + " 跳过");
                    }

                    @Override
                    public void onFinish() {
                        AdActivity.this.enterMain();
                    }
                };

        this.countdown.start();
    }

    private void enterMain() {
        this.countdown.cancel();
        Class mainActivityClass;
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            mainActivityClass = MainNoX5Activity.class;
        } else {
            mainActivityClass = MainX5Activity.class;
        }
        startActivity(new Intent(this, mainActivityClass));
        finish();

        // Passing 0 and 0 removes the transition animation between this screen and the main
        // screen.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending ticks so that onFinish does not open the main screen after this activity
        // is destroyed.
        if (this.countdown != null) {
            this.countdown.cancel();
        }
    }
}
