// Stand-in for LitePal (not served by Maven Central): base class of the models; save() inserts
// the object's declared fields as a new row of its table in the stand-in's "litepal.db".
package org.litepal.crud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePalDatabase;

import java.lang.reflect.Field;

public class LitePalSupport {

    /** Inserts this object as a new row; returns false if the row could not be written. */
    public boolean save() {
        SQLiteDatabase db = LitePalDatabase.getDatabase();
        String table = LitePalDatabase.ensureTable(db, getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : LitePalDatabase.columnFields(getClass())) {
                field.setAccessible(true);
                putValue(values, field.getName(), field.get(this));
            }
        } catch (IllegalAccessException e) {
            return false;
        }
        return db.insert(table, "id", values) != -1;
    }

    private static void putValue(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof String) {
            values.put(column, (String) value);
        } else if (value instanceof Boolean) {
            values.put(column, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof Long) {
            values.put(column, (Long) value);
        } else if (value instanceof Float || value instanceof Double) {
            values.put(column, ((Number) value).doubleValue());
        } else {
            // Integer, Short, Byte
            values.put(column, ((Number) value).intValue());
        }
    }
}
