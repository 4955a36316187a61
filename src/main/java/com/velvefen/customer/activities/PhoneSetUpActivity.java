/*
 * Shows a phone-settings guide page matched to the device maker. Build.MANUFACTURER is compared
 * case-insensitively to choose the layout and header title. Samsung is matched under three
 * spellings, and any unmatched maker falls back to the OPPO layout with a generic title. After the
 * layout is set, the back button finishes the activity, and both the header and the status bar are
 * tinted with the color stored under "status_bar_color".
 */
package com.velvefen.customer.activities;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaeger.library.StatusBarUtil;
import com.velvefen.customer.R;
import com.velvefen.customer.util.Preferences;

public class PhoneSetUpActivity extends AppCompatActivity {
    private String manufacturer = "";
    private RelativeLayout headerLayout;

    private Button backButton;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, so this call comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        this.manufacturer = Build.MANUFACTURER;
        if (this.manufacturer.equalsIgnoreCase("HUAWEI")) {
            setContentView(R.layout.activity_phonesetup_huawei);
            titleView = findViewById(R.id.head_titleView);
            titleView.setText("华为手机设置");
        } else if (this.manufacturer.equalsIgnoreCase("OPPO")) {
            setContentView(R.layout.activity_phontsetup_oppo);
            titleView = findViewById(R.id.head_titleView);
            titleView.setText("OPPO手机设置");
        } else if (this.manufacturer.equalsIgnoreCase("VIVO")) {
            setContentView(R.layout.activity_phonesetup_vivo);
            titleView = findViewById(R.id.head_titleView);
            titleView.setText("VIVO手机设置");
        } else if (this.manufacturer.equalsIgnoreCase("Xiaomi")) {
            setContentView(R.layout.activity_phonesetup_xiaomi);
            titleView = findViewById(R.id.head_titleView);
            titleView.setText("小米手机设置");
        } else if (this.manufacturer.equalsIgnoreCase("Meizu")) {
            setContentView(R.layout.activity_phonesetup_meizu);
            titleView = findViewById(R.id.head_titleView);
            titleView.setText("魅族手机设置");
        } else if ((this.manufacturer.equalsIgnoreCase("三星"))
                || (this.manufacturer.equalsIgnoreCase("SANSUNG"))
                || (this.manufacturer.equalsIgnoreCase("samsung"))) {
            setContentView(R.layout.activity_phonesetup_sansung);
            titleView = findViewById(R.id.head_titleView);
            titleView.setText("三星手机设置");
        } else {
            // Unmatched makers reuse the OPPO layout but get the generic title.
            setContentView(R.layout.activity_phontsetup_oppo);
            titleView = findViewById(R.id.head_titleView);
            titleView.setText("通用手机设置");
        }

        // Every layout chosen above must contain head_back_button and rl_header, or these lookups
        // return null.
        backButton = findViewById(R.id.head_back_button);
        backButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PhoneSetUpActivity.this.finish();
                    }
                });

        headerLayout = findViewById(R.id.rl_header);
        // If the stored color is missing or cannot be parsed, Color.parseColor throws. The catch
        // then leaves the default colors in place.
        try {
            headerLayout.setBackgroundColor(Color.parseColor(Preferences.getString("status_bar_color")));
            StatusBarUtil.setColor(this, Color.parseColor(Preferences.getString("status_bar_color")), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
