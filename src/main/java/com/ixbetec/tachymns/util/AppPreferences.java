/*
 * Gives the app one access point to three preference stores. The private "mySettings" file serves
 * most getters and setters, the default preferences serve the auto-download setting, and an
 * encrypted "mySecureSettings" file holds secure strings. init must run before any getter or
 * setter, because each reads a field that stays null until then. init may be called again, and
 * doing so simply reopens the stores. Writes use apply, so they return before the data reaches
 * disk.
 */
package com.ixbetec.tachymns.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class AppPreferences {
    private SharedPreferences preferences;
    private SharedPreferences securePreferences;
    private SharedPreferences defaultPreferences;

    /**
     * The instance is created when the class loads, so getInstance never returns null, but the
     * instance cannot be used before init.
     */
    private static AppPreferences instance = new AppPreferences();

    public static AppPreferences getInstance() {
        return instance;
    }

    private AppPreferences() {
    }

    public void init(Context context) {
        preferences = context.getSharedPreferences("mySettings", Context.MODE_PRIVATE);
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String fileName = "mySecureSettings";
        // The builder takes the file name as the master key's alias, and the AES256_GCM key scheme
        // is set before build.
        MasterKey.Builder keysBuilder = new MasterKey.Builder(context, fileName);

        keysBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
        // If creating the encrypted store fails, the error is only printed and securePreferences
        // keeps its previous value. On a first call that value is null, so the secure getter and
        // setter then throw a NullPointerException.
        try {
            securePreferences = EncryptedSharedPreferences.create(context, fileName,
                    keysBuilder.build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException e1) {
            e1.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void putSecureString(String key, String value) {
        SharedPreferences.Editor editor = securePreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public String getFavourite() {
        String result = "";
        try {
            // Any exception while reading, such as a value of another type stored under this key,
            // yields the empty string.
            result = preferences.getString("favouriteString", "");
        } catch (Exception ex) {

        }
        return result;
    }

    public String getHistory() {
        // Unlike getFavourite, this getter lets a read error propagate.
        return preferences.getString("historyString", "");
    }

    public String getSecureString(String key, String def) {
        return securePreferences.getString(key, def);
    }

    public boolean isSearchMode() {
        return preferences.getBoolean("searchMode", false);
    }

    public int getTab() {
        return preferences.getInt("Tab", 0);
    }

    public int getLastShareDay() {
        return preferences.getInt("LastShareDay", 0);
    }

    public int getShareCount() {
        return preferences.getInt("ShareCount", 0);
    }

    public int getViewMenuId() {
        // Defaults to 102, the first-line display mode in HymnListAdapter's codes.
        return preferences.getInt("viewMenuID", 102);
    }

    public boolean isAutoDownloadTune() {
        // This setting is read from the default preferences rather than "mySettings", so
        // putBoolean in this class does not change it.
        return defaultPreferences.getBoolean("auto_download_tune", false);
    }

    public boolean isDatabaseDownloaded() {
        return preferences.getBoolean("databaseDownloaded", false);
    }

    public boolean isUserLearnedDrawer() {
        return preferences.getBoolean("user_learned_drawer", false);
    }

    public boolean isUserLearnedHymnDrawer() {
        return preferences.getBoolean("user_learned_hymn_drawer", false);
    }
}
