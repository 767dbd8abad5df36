// Stand-in for Auth0's SharedPreferencesStorage (Auth0's secure storage needs the AndroidKeyStore
// and can't run here): plain strings in the SharedPreferences "com.auth0.authentication.storage".
package com.auth0.android.authentication.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesStorage implements Storage {
    private final SharedPreferences preferences;

    public SharedPreferencesStorage(Context context) {
        preferences = context.getSharedPreferences("com.auth0.authentication.storage", Context.MODE_PRIVATE);
    }

    @Override
    public void store(String name, String value) {
        if (value == null) {
            remove(name);
        } else {
            preferences.edit().putString(name, value).apply();
        }
    }

    @Override
    public String retrieveString(String name) {
        return preferences.getString(name, null);
    }

    @Override
    public void remove(String name) {
        preferences.edit().remove(name).apply();
    }
}
