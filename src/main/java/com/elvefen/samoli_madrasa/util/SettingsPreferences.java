/*
 * Wraps one private SharedPreferences file holding the intro-shown flag and the last played list
 * index. Reads fall back to false and 0. Writes use apply, so they return before the value reaches
 * disk.
 */
package com.elvefen.samoli_madrasa.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsPreferences {
    private static final String PREFERENCES_NAME = "settings";
    private static final String KEY_INTRO = "intro";
    private static final String KEY_LAST_RINGTONE = "last_ringtone";
    private SharedPreferences preferences;

    public SettingsPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True once the intro has been shown.
     */
    public boolean getIntro() {
        return preferences.getBoolean(KEY_INTRO, false);
    }

    public void updateIntro(boolean intro) {
        preferences.edit().putBoolean(KEY_INTRO, intro).apply();
    }

    /**
     * The list index of the ringtone played last.
     */
    public int getLastRingtone() {
        // The default of 0 is the same value as a stored first index, so callers cannot tell
        // "never stored" from "row 0".
        return preferences.getInt(KEY_LAST_RINGTONE, 0);
    }

    public void updateLastRingtone(int position) {
        preferences.edit().putInt(KEY_LAST_RINGTONE, position).apply();
    }
}
