// Stand-in for LitePal (not served by Maven Central): the Application base class that keeps
// the context the stand-in's SQLite database ("litepal.db") is opened with.
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
