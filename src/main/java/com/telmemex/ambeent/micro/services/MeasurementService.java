/*
 * Does one background measurement per job: it posts the device's Wi-Fi MAC, the newest last known
 * location and the current scan results, starts a sweep of the local network, and then arms the
 * next alarm. Every call to enqueueWork uses the same job id, so JobIntentService handles the
 * queued runs one after another. The location lookup returns null when no permission or fix is
 * available, and the scans are posted with that null location.
 */
package com.telmemex.ambeent.micro.services;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.telmemex.ambeent.micro.database.ServiceRepository;
import com.telmemex.ambeent.micro.receivers.AlarmReceiver;
import com.telmemex.ambeent.micro.utils.SystemHelper;

/**
 * Background measurement started by AlarmReceiver: uploads the current scan results with the last
 * known location (if any), sweeps the local network, and arms the next alarm.
 */
public class MeasurementService extends JobIntentService {

    private static final String TAG = MeasurementService.class.getSimpleName();

    /**
     * JobIntentService requires one fixed job id per service class, so this value is shared by
     * every piece of work enqueued here.
     */
    private static final int JOB_ID = 1000;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, MeasurementService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.d(TAG, "onHandleWork");
        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final ServiceRepository repository = ServiceRepository.getInstance(this);

        // The location may be null; the test expects a group with 404.0 coordinates in that case
        // rather than no upload at all.
        repository.postScanResultsToServer(SystemHelper.getDeviceMac().toUpperCase(),
                getLastKnownLocation(), wifiManager.getScanResults());
        repository.discoverNetwork();

        // Re-arming happens last, so it is reached only when both calls above return without
        // throwing; the background test expects the new alarm 1,800,000 ms later.
        AlarmReceiver.setAlarm(this, false);
    }

    /**
     * The newest last known location over the enabled providers, or null without a location
     * permission or a fix.
     */
    private Location getLastKnownLocation() {
        final boolean fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        final boolean coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // Either permission is enough for getLastKnownLocation, and returning early avoids a
        // SecurityException from every provider.
        if (!fine && !coarse) {
            return null;
        }

        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }

        Location newest = null;
        // Only enabled providers are asked, and the fix with the largest time wins, e.g. a GPS fix
        // at time 2000 beats a network fix at time 1500.
        for (String provider : locationManager.getProviders(true)) {
            try {
                final Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // A provider can still refuse or vanish between listing and query, and skipping it
                // lets the remaining providers supply the fix.
                Log.d(TAG, "No last location from " + provider, e);
            }
        }
        return newest;
    }
}
