/*
 * Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase Remote Config),
 * which no registry serves here: only the members the app calls. Nothing is fetched; values come
 * from the in-app defaults set with setDefaults.
 */
package com.google.firebase.remoteconfig;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {

    private static final String TAG = FirebaseRemoteConfig.class.getSimpleName();

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, Object> defaults = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    /** The process-wide instance. */
    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Replaces the in-app defaults with the given map. */
    public synchronized void setDefaults(Map<String, Object> defaults) {
        this.defaults.clear();
        if (defaults != null) {
            this.defaults.putAll(defaults);
        }
    }

    /** The default for key as a double (Number or numeric String); 0 when there is none. */
    public synchronized double getDouble(String key) {
        Object value = defaults.get(key);
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            Log.w(TAG, "No double value for key " + key + ": " + value);
            return 0;
        }
    }
}
