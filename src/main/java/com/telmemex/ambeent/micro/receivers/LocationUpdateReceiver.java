/*
 * Republishes locations from fused-location broadcasts as LiveData that observers can watch
 * through getLocation.
 */
package com.telmemex.ambeent.micro.receivers;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;

public class LocationUpdateReceiver extends BroadcastReceiver {

    private static final String TAG = LocationUpdateReceiver.class.getSimpleName();

    private
    final MutableLiveData<Location> mLocation = new MutableLiveData<>();

    public
    LiveData<Location> getLocation() {
        return mLocation;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction() == null) {
            return;
        }

        String action = intent.getAction();
        // Only the LOCATION_UPDATE action is handled. Intents without a LocationResult are
        // ignored, and of a batch only the most recent location is posted. postValue delivers the
        // value to observers on the main thread, whichever thread runs this method.
        switch (action) {
            case "com.telmemex.ambeent.micro.LOCATION_UPDATE":
                LocationResult result = LocationResult.extractResult(intent);

                if (result == null) {
                    return;
                }
                mLocation.postValue(result.getLastLocation());

                break;
        }
    }
}
