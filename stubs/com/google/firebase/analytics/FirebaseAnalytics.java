/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics), which no
 * registry serves here: only the members the app calls. Events are written to the log instead of
 * being sent to Firebase.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = FirebaseAnalytics.class.getSimpleName();

    private static FirebaseAnalytics sInstance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    /** Logs the event name and its parameters (params may be null). */
    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder("Event ").append(name).append(" {");
        if (params != null) {
            boolean first = true;
            for (String key : params.keySet()) {
                if (!first) {
                    text.append(", ");
                }
                text.append(key).append('=').append(params.get(key));
                first = false;
            }
        }
        text.append('}');
        Log.i(TAG, text.toString());
    }
}
