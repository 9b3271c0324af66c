/*
 * Stores named strings in one private preferences file reached through the Mal context, so Mal
 * must have a context first.
 */
package eft.com.global.config;

import android.content.Context;
import android.content.SharedPreferences;

import eft.com.Mal;

/**
 * Named values of the service, kept in the app's shared preferences across restarts.
 */
public class EnvCfg {

    private static final String PREFS = "envCfg";

    private static EnvCfg instance;

    public static EnvCfg getInstance() {
        if (instance == null)
            instance = new EnvCfg();
        return instance;
    }

    private SharedPreferences prefs() {
        return Mal.getInstance().getMalContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void storeValue(String name, String value) {
        // commit writes synchronously, so the value is on disk when this returns.
        prefs().edit().putString(name, value).commit();
    }

    // "" when the value was never stored
    public String readValue(String name) {
        return prefs().getString(name, "");
    }
}
