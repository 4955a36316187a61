// Stand-in for the Aliyun Log Service (SLS) Android SDK (not served by Maven Central): sets up
// the local log cache database "sls_log_cache.db" with one table of cached log rows.
package com.aliyun.sls.android.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SLSDatabaseManager {

    private static final String TAG = "SLSDatabaseManager";
    private static final SLSDatabaseManager INSTANCE = new SLSDatabaseManager();

    private SQLiteOpenHelper helper;

    private SLSDatabaseManager() {
    }

    public static SLSDatabaseManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setupDB(Context context) {
        if (helper != null) {
            return;
        }
        helper = new CacheHelper(context.getApplicationContext());
        try {
            helper.getWritableDatabase();
        } catch (SQLiteException e) {
            Log.e(TAG, "cannot open the log cache database", e);
        }
    }

    private static class CacheHelper extends SQLiteOpenHelper {

        CacheHelper(Context context) {
            super(context, "sls_log_cache.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS sls_log_cache ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "endpoint TEXT, "
                    + "project TEXT, "
                    + "logstore TEXT, "
                    + "content TEXT, "
                    + "timestamp INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
