package com.telmemex.ambeent.micro;

import android.app.Application;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

public class MicroApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Fidelity bands: start = min_coef * level + min_add, end = max_coef * level + max_add,
        // so a router level of -90 dBm scores 0..40 and -30 dBm scores 60..100.
        final Map<String, Object> defaults = new HashMap<>();
        defaults.put("min_coef", 0.01);
        defaults.put("min_add", 0.9);
        defaults.put("max_coef", 0.01);
        defaults.put("max_add", 1.3);
        // History length sent with the 5 GHz optimization check.
        defaults.put("measurement_history", 7);
        FirebaseRemoteConfig.getInstance().setDefaults(defaults);
    }
}
