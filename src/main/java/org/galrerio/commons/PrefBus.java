package org.galrerio.commons;

import android.content.Context;

import bd.quantum.meditation.db.PrefDb;

/**
 * Static front over PrefDb. init must run before getValue and updateValue.
 */
public class PrefBus {
    private static PrefDb prefDb;

    public static void init(Context context) {
        prefDb = PrefDb.getInstance(context);
    }

    /**
     * Null for a key that was never set.
     */
    public static String getValue(String key) {
        return prefDb.get(key);
    }

    public static void updateValue(String key, String value) {
        prefDb.update(key, value);
    }
}
