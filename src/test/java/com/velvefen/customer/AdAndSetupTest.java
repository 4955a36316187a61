/*
 * Checks the ad screen's countdown and tap paths into the main screen, and the phone setup guide's
 * text and header colour for several device makers. setUp writes a 40 by 30 ad image into the
 * app's files folder and saves a 3-second ad time, an ad link and link type 2, which the ad screen
 * reads on start. Time is advanced by idling the main looper rather than by waiting.
 */
package com.velvefen.customer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvefen.customer.activities.AdActivity;
import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.activities.PhoneSetUpActivity;
import com.velvefen.customer.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdAndSetupTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.grantPermissions();
        Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "ad.jpg"))) {
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Preferences.putInt("adTime", 3);
        Preferences.putString("adUrl", "http://127.0.0.1:18089/promo");
        Preferences.putInt("adUrlType", 2);
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void adCountsDownThenOpensMain() {
        // A shown bitmap width of 40 proves the screen loaded the image written in setUp.
        AdActivity ad = Robolectric.buildActivity(AdActivity.class).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) ad.findViewById(R.id.iv_ad)).getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        TextView skip = ad.findViewById(R.id.tv_enter);
        assertEquals("3 跳过", skip.getText().toString());
        // Each second of looper time lowers the number in the skip label by one, starting from the
        // saved 3.
        idle(1000);
        assertEquals("2 跳过", skip.getText().toString());
        idle(1000);
        assertEquals("1 跳过", skip.getText().toString());
        // Two seconds in, nothing has started yet. Another 1.5 s passes the 3-second mark, and the
        // main screen opens while the ad screen finishes.
        assertNull(shadowOf(ad).getNextStartedActivity());
        idle(1500);
        Intent main = shadowOf(ad).getNextStartedActivity();
        assertEquals(MainNoX5Activity.class.getName(), main.getComponent().getClassName());
        assertTrue(ad.isFinishing());
    }

    @Test
    public void tapOnTextOrImageOpensMainOnce() {
        // Each pass builds a fresh ad screen so the two tap targets are checked independently.
        for (int id : new int[] {R.id.tv_enter, R.id.iv_ad}) {
            AdActivity ad = Robolectric.buildActivity(AdActivity.class).setup().get();
            ad.findViewById(id).performClick();
            Intent main = shadowOf(ad).getNextStartedActivity();
            assertEquals(MainNoX5Activity.class.getName(), main.getComponent().getClassName());
            assertTrue(ad.isFinishing());
            // Only an image tap is required to carry the saved ad link and link type into the main
            // screen.
            if (id == R.id.iv_ad) {
                assertEquals("http://127.0.0.1:18089/promo", main.getStringExtra("adUrl"));
                assertEquals(2, main.getIntExtra("adUrlType", 0));
            }
            idle(5000); // the countdown runs out after the tap
            // The tap already opened the main screen, so the expired countdown must start nothing
            // more.
            assertNull("a second main screen", shadowOf(ad).getNextStartedActivity());
        }
    }

    @Test
    public void setupGuideFollowsMakerAndSavedColour() {
        String maker = Build.MANUFACTURER;
        Preferences.putString("status_bar_color", "#123456");
        // Each row holds a maker string, the expected title and a phrase the guide text must
        // contain. The last row is an unknown maker and expects the general guide.
        String[][] cases = {{"HUAWEI", "华为手机设置", "应用启动管理"}, {"OPPO", "OPPO手机设置", "耗电保护"},
                {"vivo", "VIVO手机设置", "i管家"}, {"Xiaomi", "小米手机设置", "安全中心"}, {"Meizu", "魅族手机设置", "手机管家"},
                {"samsung", "三星手机设置", "设备维护"}, {"Acme", "通用手机设置", "耗电保护"}};
        try {
            for (String[] c : cases) {
                // Build.MANUFACTURER is a static final field, so it is replaced by reflection. The
                // finally block puts back the real value for later tests.
                ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", c[0]);
                PhoneSetUpActivity guide = Robolectric.buildActivity(PhoneSetUpActivity.class).setup().get();
                assertEquals(c[1], ((TextView) guide.findViewById(R.id.head_titleView)).getText().toString());
                View header = guide.findViewById(R.id.rl_header);
                // The guide text is read as the second child of the header's parent view, so
                // moving it in the layout breaks this lookup.
                String text = ((TextView) ((ViewGroup) header.getParent()).getChildAt(1)).getText().toString();
                assertTrue(c[0] + ": " + text, text.contains(c[2]));
                assertEquals(Color.parseColor("#123456"), ((ColorDrawable) header.getBackground()).getColor());
                guide.findViewById(R.id.head_back_button).performClick();
                assertTrue(guide.isFinishing());
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        }
    }
}
