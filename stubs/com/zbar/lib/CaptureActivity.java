// Stand-in for the ZBar QR-code scanner activity (not served by Maven Central). The camera
// scanner is a device and is not rebuilt: the code is typed into a text field instead, and
// "确定" returns it as the "scan_result" extra with RESULT_OK. Back returns RESULT_CANCELED.
package com.zbar.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CaptureActivity extends Activity {

    public static final String EXTRA_SCAN_RESULT = "scan_result";

    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView prompt = new TextView(this);
        prompt.setText("请输入要扫描的码");
        layout.addView(prompt);

        input = new EditText(this);
        input.setSingleLine(true);
        layout.addView(input, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button ok = new Button(this);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra(EXTRA_SCAN_RESULT, input.getText().toString());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        layout.addView(ok);

        setContentView(layout);
    }
}
