/*
 * Keeps one user name and password pair in a private SharedPreferences file, reached through a
 * singleton created on first use. setAuth ignores an empty or null name, and it keeps the stored
 * password when the new one is empty. The getters return an empty string when nothing is stored,
 * and clean removes both keys.
 */
package com.quatadex.android.auth;

import android.content.Context;
import android.content.SharedPreferences;

public class AuthStorage {

    static final String STORAGE_NAME = "auth_storage";
    static final String USERNAME = "username";
    static final String PASSWORD = "password";

    private static AuthStorage mInstance;
    private final SharedPreferences storagePrefs;

    /**
     * Only the first caller's context is used to open the preferences; contexts passed later are
     * ignored.
     */
    public static AuthStorage getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AuthStorage(context);
        }
        return mInstance;
    }

    private AuthStorage(Context context) {
        storagePrefs = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
    }

    public void setAuth(CharSequence userName, CharSequence password) {
        if (userName == null || userName.length() == 0) {
            // don't save an empty user name
            return;
        }
        SharedPreferences.Editor editor = storagePrefs.edit();
        editor.putString(USERNAME, userName.toString());
        if (password != null && password.length() > 0) {
            editor.putString(PASSWORD, password.toString());
        }
        // commit writes synchronously, so both keys are stored before setAuth returns.
        editor.commit();
    }

    public String getUsername() {
        return storagePrefs.getString(USERNAME, "");
    }

    public String getPassword() {
        return storagePrefs.getString(PASSWORD, "");
    }

    public void clean() {
        SharedPreferences.Editor editor = storagePrefs.edit();
        editor.remove(USERNAME);
        editor.remove(PASSWORD);
        editor.commit();
    }
}
