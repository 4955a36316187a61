package com.velvefen.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app the way the phone does, with Robolectric as the host: the application is
 * created, the launcher activity gets the launcher intent, the main looper runs, and each screen
 * of the app that a screen opens before it closes is followed. For each screen it prints the
 * activity, the texts it shows and, where there is one, the URL its web view loaded.
 * Run it with: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            Class<? extends Activity> screenClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
            System.out.println("screen: " + screenClass.getName());
            print(screen.getWindow().getDecorView());
            intent = null;
            // the screen's own timers and threads run until it closes and opens the next one
            for (int waited = 0; waited < 300 && !screen.isFinishing(); waited++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
            for (Intent started; screen.isFinishing() && (started = shadowOf(screen).getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null
                        && started.getComponent().getClassName().startsWith(app.getPackageName() + ".activities.")) {
                    intent = started;
                }
            }
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("  web view loaded: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
