package com.telmemex.ambeent.micro.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

public class SystemHelper {

    private static final String TAG = SystemHelper.class.getSimpleName();

    private static final String WIFI_INTERFACE = "wlan0";

    /**
     * What Android reports when the real MAC is not available.
     */
    private static final String DEFAULT_MAC = "02:00:00:00:00:00";

    /**
     * The hardware address of the Wi-Fi interface as "AA:BB:CC:DD:EE:FF", or "02:00:00:00:00:00"
     * when there is no such interface or it has no address.
     */
    public static String getDeviceMac() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                if (!WIFI_INTERFACE.equalsIgnoreCase(networkInterface.getName())) {
                    continue;
                }
                byte[] address = networkInterface.getHardwareAddress();
                if (address == null || address.length == 0) {
                    return DEFAULT_MAC;
                }
                StringBuilder builder = new StringBuilder();
                for (byte b : address) {
                    if (builder.length() > 0) {
                        builder.append(':');
                    }
                    builder.append(String.format("%02X", b & 0xFF));
                }
                return builder.toString();
            }
        } catch (SocketException | NullPointerException e) {
            Log.d(TAG, "Network interfaces could not be read", e);
        }
        return DEFAULT_MAC;
    }

    public static long getCurrentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Seconds since the fix was taken, measured on the elapsed-realtime clock; never negative.
     */
    public static long getLocationAgeSeconds(Location location) {
        long ageNanos = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
        return Math.max(0L, ageNanos / 1_000_000_000L);
    }

    /**
     * Unregisters the receiver, ignoring a receiver that is not registered.
     */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Receiver was not registered: " + receiver);
        }
    }

    /**
     * A broadcast PendingIntent for the action, limited to this app. Request code and flags are
     * fixed, so equal calls give equal PendingIntents (removeLocationUpdates relies on it). It is
     * mutable because the location provider adds its result to the intent.
     */
    public static PendingIntent getPendingIntent(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }
}
