package com.mivarex.toolbox;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps one preference file, storing and reading each value as its own type (an int or a
 * String, as ToolkitApp keeps them).
 */
public class SharedPreferencesHelper {
    private final SharedPreferences mSharedPreferences;

    public SharedPreferencesHelper(Context context, String name) {
        mSharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void put(String key, Object value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, value == null ? null : value.toString());
        }
        editor.apply();
    }

    public Object getSharedPreference(String key, Object defaultValue) {
        if (defaultValue instanceof Integer) {
            return mSharedPreferences.getInt(key, (Integer) defaultValue);
        }
        return mSharedPreferences.getString(key, (String) defaultValue);
    }
}
