/*
 * Makes an activity draw edge to edge under a transparent status bar, then sizes a view tagged
 * notch_container so the content below it clears the bar and any cutout. fullScreenUseStatus
 * changes the window first and sets the container height from the status bar resource. On Android
 * P and later it sets the height again on every insets pass, using the cutout's safe inset. Each
 * sizing reports the height through the optional callback, and the shared instance keeps no state
 * between calls.
 */
package com.velvefen.customer.notch;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * 刘海屏适配：全屏显示并保留状态栏，标记为 "notch_container" 的视图占住状态栏和刘海的高度，
 * 使内容不被遮挡
 */
public class NotchTools {
    private static final NotchTools fullScreenTools = new NotchTools();

    public interface OnNotchCallBack {
        /**
         * May fire more than once per setup: once right away, then again on each insets pass on
         * Android P and later.
         */
        void onNotchReady(int notchHeight);
    }

    public static NotchTools getFullScreenTools() {
        return fullScreenTools;
    }

    public void fullScreenUseStatus(Activity activity, OnNotchCallBack callBack) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        View notchContainer = decorView.findViewWithTag("notch_container");
        // This first pass runs on every API level and even when no tagged view exists, so a
        // non-null callback gets at least the status bar height.
        setContainerHeight(notchContainer, getStatusBarHeight(activity), callBack);
        if (notchContainer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // 刘海比状态栏高时，按刘海的安全高度留出空间
            notchContainer.setOnApplyWindowInsetsListener((View v, WindowInsets insets) -> {
                DisplayCutout cutout = insets.getDisplayCutout();
                // Example: a system inset of 72 px and a cutout safe inset of 96 px give 96. The
                // next line then keeps 96 unless the status bar resource is taller.
                int top = Math.max(insets.getSystemWindowInsetTop(), cutout == null ? 0 : cutout.getSafeInsetTop());
                setContainerHeight(v, Math.max(top, getStatusBarHeight(activity)), callBack);
                return insets;
            });
            notchContainer.requestApplyInsets();
        }
    }

    private void setContainerHeight(View notchContainer, int height, OnNotchCallBack callBack) {
        if (notchContainer != null) {
            ViewGroup.LayoutParams params = notchContainer.getLayoutParams();
            params.height = height;
            notchContainer.setLayoutParams(params);
        }
        if (callBack != null) {
            callBack.onNotchReady(height);
        }
    }

    private int getStatusBarHeight(Activity activity) {
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is absent, which yields a height of 0.
        return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
