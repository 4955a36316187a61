/*
 * Gives every subclass screen a shared outer layout. setContentView loads activity_base, tags the
 * notch container so it can be found by tag, and inflates the subclass layout into the content
 * container.
 */
package com.velvefen.customer.activities;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.velvefen.customer.R;

public class BaseActivity extends AppCompatActivity {
    private FrameLayout notchContainer;
    private FrameLayout contentContainer;

    @Override
    public void setContentView(int layoutResID) {
        // 加载基础布局文件
        super.setContentView(R.layout.activity_base);

        // 布局中获取刘海屏容器
        notchContainer = findViewById(R.id.notch_container);
        // 设置识别用的tag
        notchContainer.setTag("notch_container");
        // 布局中获取内容容器
        contentContainer = findViewById(R.id.content_container);
        // 加载子类布局文件到内容容器中
        inflateContent(layoutResID);
    }

    private void inflateContent(int layoutResID) {
        // With attachToRoot set to true, the inflated views become children of contentContainer.
        LayoutInflater.from(this).inflate(layoutResID, contentContainer, true);
    }
}
