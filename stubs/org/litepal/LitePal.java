// Stand-in for LitePal (not served by Maven Central): deleteAll on the model's table in the
// stand-in's "litepal.db". conditions[0] is a where clause with ? placeholders and the rest
// are its arguments, passed to SQLite as selection arguments.
package org.litepal;

import android.database.sqlite.SQLiteDatabase;

public class LitePal {

    private LitePal() {
    }

    /** Deletes the matching rows (all rows when no conditions are given); returns the count. */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        SQLiteDatabase db = LitePalDatabase.getDatabase();
        String table = LitePalDatabase.ensureTable(db, modelClass);
        if (conditions == null || conditions.length == 0 || conditions[0] == null) {
            // "1" makes SQLite report the number of deleted rows
            return db.delete(table, "1", null);
        }
        String[] args = new String[conditions.length - 1];
        System.arraycopy(conditions, 1, args, 0, args.length);
        return db.delete(table, conditions[0], args);
    }
}
