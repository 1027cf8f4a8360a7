package ua.a5.voice.remover.soundprocessor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's choices (keys in Constants.Prefs), kept in the app's default SharedPreferences so that
 * they last across runs. The context is only touched when a value is read or written, so an
 * Activity may create one in a field initializer.
 */
public class UserPreferences {

    private Context context;

    public UserPreferences(Context context) {
        this.context = context;
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getBooleanPreference(String key) {
        return getPreferences().getBoolean(key, false);
    }

    public String getStringPreference(String key) {
        return getPreferences().getString(key, null);
    }

    /**
     * -1 when nothing is stored, as RadioGroup uses for no selection.
     */
    public int getIntPreference(String key) {
        return getPreferences().getInt(key, -1);
    }

    public void setBooleanPreferences(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).commit();
    }

    public void setStringPreferences(String key, String value) {
        getPreferences().edit().putString(key, value).commit();
    }

    public void setIntPreferences(String key, int value) {
        getPreferences().edit().putInt(key, value).commit();
    }
}
