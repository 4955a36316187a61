// Stand-in for LitePal (not served by Maven Central): helper shared by LitePal and
// LitePalSupport. Opens the single database "litepal.db" and creates one table per model class
// (lower-case simple class name) with an autoincrement id plus a column per declared field.
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class LitePalDatabase {

    private static final String DB_NAME = "litepal.db";
    private static final int DB_VERSION = 1;

    private static SQLiteOpenHelper sHelper;
    private static Context sHelperContext;

    private LitePalDatabase() {
    }

    public static synchronized SQLiteDatabase getDatabase() {
        Context context = LitePalApplication.getContext();
        if (sHelper == null || sHelperContext != context) {
            if (context == null) {
                throw new IllegalStateException("LitePalApplication has not been created yet");
            }
            sHelperContext = context;
            sHelper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // tables are created on first use of each model class
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return sHelper.getWritableDatabase();
    }

    public static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase(Locale.ROOT);
    }

    /** Declared fields that become columns: non-static, non-transient, of a supported type. */
    public static List<Field> columnFields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Field field : modelClass.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                continue;
            }
            if ("id".equalsIgnoreCase(field.getName()) || columnType(field.getType()) == null) {
                continue;
            }
            fields.add(field);
        }
        return fields;
    }

    public static String columnType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        return null;
    }

    /** Creates the model's table if it is missing and returns its name. */
    public static String ensureTable(SQLiteDatabase db, Class<?> modelClass) {
        String table = tableName(modelClass);
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS \"").append(table).append("\" (")
                .append("\"id\" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columnFields(modelClass)) {
            sql.append(", \"").append(field.getName()).append("\" ")
                    .append(columnType(field.getType()));
        }
        sql.append(")");
        db.execSQL(sql.toString());
        return table;
    }
}
