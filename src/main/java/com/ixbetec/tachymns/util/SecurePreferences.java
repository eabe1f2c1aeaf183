package com.ixbetec.tachymns.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Token store used below API 23, where AppPreferences' encrypted store is not used: a private
 * (MODE_PRIVATE, not encrypted) SharedPreferences file of the given name.
 */
public class SecurePreferences {
    private final SharedPreferences preferences;

    private SecurePreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static class Companion {
        public static SecurePreferences getInstance(Context context, String fileName) {
            return new SecurePreferences(context.getSharedPreferences(fileName, Context.MODE_PRIVATE));
        }
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key, String def) {
        return preferences.getString(key, def);
    }
}
