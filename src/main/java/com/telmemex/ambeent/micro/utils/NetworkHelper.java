/*
 * Rates the Wi-Fi link and reports the device's network state from Android's connectivity and
 * Wi-Fi services. Scan results are split into the connected access point and same-band
 * interferers, and each signal level in dBm is turned into linear power. Either the actual channel
 * is scored, or, on 2.4 GHz, the access point is moved in turn to each allowed channel to build a
 * channel-to-score table. Callers read the current score, the best score or the best channel from
 * that table. Remote-config values set the score range, so they must be fetched before scores are
 * meaningful.
 */
package com.telmemex.ambeent.micro.utils;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.util.SparseIntArray;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.telmemex.ambeent.micro.httpclient.pojos.SimpleScanResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkHelper {

    private static final String TAG = NetworkHelper.class.getSimpleName();

    /**
     * Returns false when there is no active connected network; from API 28 the roaming state comes
     * from the NOT_ROAMING capability instead of NetworkInfo.
     */
    public static boolean hasNotRoamingNetwork(ConnectivityManager connectivityManager) {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (Build.VERSION.SDK_INT < 28)
                return !activeNetwork.isRoaming();
            else
                return connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork()).hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
        } else {
            return false;
        }
    }

    /**
     * Shared guard for the getters below, so they return null rather than read connection info
     * while Wi-Fi is off.
     */
    private static boolean isWifiAvailable(WifiManager wifiManager) {
        return wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo() != null;
    }

    /**
     * Upper-cased because every BSSID comparison in this class upper-cases the scan side and
     * compares it to the given value as is.
     */
    public static String getConnectedRouterMac(WifiManager wifiManager) {
        return isWifiAvailable(wifiManager) && wifiManager.getConnectionInfo().getBSSID() != null ? wifiManager.getConnectionInfo().getBSSID().toUpperCase() : null;

    }

    /**
     * Android wraps known SSIDs in double quotes and reports "<unknown ssid>" when the name is
     * hidden from the app; the quotes are stripped and the placeholder becomes null.
     */
    public static String getCurrentSSID(WifiManager wifiManager) {
        return isWifiAvailable(wifiManager) && wifiManager.getConnectionInfo().getSSID() != null && !wifiManager.getConnectionInfo().getSSID().equals("<unknown ssid>") ? wifiManager.getConnectionInfo().getSSID().replaceAll("\"", "") : null;
    }

    public static String getGatewayAddress(WifiManager wifiManager) {
        return NetworkHelper.formatIpAddress(wifiManager.getDhcpInfo().gateway);
    }

    public static String formatIpAddress(int ipAddress) {
        int p1 = ipAddress & 0xFF;
        int p2 = (ipAddress >>>= 8) & 0xFF;
        int p3 = (ipAddress >>>= 8) & 0xFF;
        int p4 = (ipAddress >>> 8) & 0xFF;
        return p1 + "." + p2 + "." + p3 + "." + p4;
    }

    /**
     * Maps a centre frequency in MHz to a channel number in 5 MHz steps, e.g. 2437 gives 6 and
     * 5180 gives 36; anything outside both ranges gives -1, and callers treat any channel above 13
     * as 5 GHz.
     */
    public static int convertFrequencyToChannel(int frequency) {
        if (frequency >= 2412 && frequency <= 2484) {
            return (frequency - 2412) / 5 + 1;
        } else if (frequency >= 5170 && frequency <= 5825) {
            return (frequency - 5170) / 5 + 34;
        } else {
            return -1;
        }
    }


    /**
     * Converts dBm to linear power, e.g. -50 gives 1e-5, so signals can be summed.
     */
    private static double rssi2watt(final int rssi) {
        return Math.pow(10, rssi / 10.0);
    }

    /**
     * Weight of a signal on one channel heard on another: 1.0 on the same channel, down by 0.2 per
     * channel apart, and 0 at five or more apart.
     */
    private static double penalty(int selectedChannel, int channel) {
        int diff = Math.abs(selectedChannel - channel);
        if (diff > 4)
            return 0;
        else return (5 - diff) * 0.2;
    }

    /**
     * For each channel index 0 to 12, sums the weighted power of every access point except the
     * given BSSID and returns the lowest sum, floored at 1e-10.
     */
    private static double calculateMaxSNR(final String bssid, List<ScanResult> scanResults) {
        List<Double> interferences = new ArrayList<>();
        for (int selectedChannel = 0; selectedChannel < 13; selectedChannel++) {
            double calcNoise = 0;
            for (ScanResult scanResult : scanResults) {
                if (!scanResult.BSSID.toUpperCase().equals(bssid)) {
                    int channel = convertFrequencyToChannel(scanResult.frequency);
                    calcNoise += rssi2watt(scanResult.level) * penalty(selectedChannel, channel);
                }
            }
            interferences.add(calcNoise);
        }
        double minInterference = Collections.min(interferences);
        if (minInterference < Math.pow(10, -10))
            minInterference = Math.pow(10, -10);
        return minInterference;
    }

    /**
     * Element i holds the ratio for channel i + 1; the noise starts at 1e-10 so the division never
     * hits zero even with no interferers.
     */
    private static ArrayList<Double> calculateMaxSNR2Ghz(double currentWatt, final List<SimpleScanResult> scanResults) {
        ArrayList<Double> fidelities = new ArrayList<>();
        for (int selectedChannel = 1; selectedChannel <= 13; selectedChannel++) {
            double calcNoise = Math.pow(10, -10);
            for (SimpleScanResult scanResult : scanResults) {
                calcNoise += rssi2watt(scanResult.level) * penalty(selectedChannel, scanResult.channel);
            }
            double fidelity = currentWatt / calcNoise;
            fidelities.add(fidelity);
        }
        return fidelities;
    }



    /**
     * Only access points on exactly the same channel count here. The result is the current share
     * of total power, in (0, 1], e.g. 0.5 when one interferer is as strong as the access point,
     * and 1 with none.
     */
    private static double calculateInterference5Ghz(SimpleScanResult currentAccPt, List<SimpleScanResult> scanResults) {
        double currentWatt = rssi2watt(currentAccPt.level);
        double calcInterference = 0;
        for (SimpleScanResult scanResult : scanResults) {
            if (scanResult.channel == currentAccPt.channel)
                calcInterference += rssi2watt(scanResult.level);
        }
        if (calcInterference > 0) {
            return currentWatt / (currentWatt + calcInterference);
        } else
            return 1;
    }

    /**
     * Score = start + ratio × (end − start), times 100 and truncated, where start and end are
     * linear in the access point's level. For 2.4 GHz the ratio is this channel's value over the
     * best channel's, so the best channel reaches end. For example, start 0.2, end 0.8 and ratio
     * 0.5 give 50. A 2.4 GHz channel must be 1 to 13, or the list lookup throws.
     */
    public static int calculateFidelity(SimpleScanResult currentAccPt, List<SimpleScanResult> scanResults) {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        ArrayList<Double> fidelities = new ArrayList<>();
        double start = remoteConfig.getDouble("min_coef") * currentAccPt.level + remoteConfig.getDouble("min_add");
        double end = remoteConfig.getDouble("max_coef") * currentAccPt.level + remoteConfig.getDouble("max_add");
        double fidelity = 0;
        if (currentAccPt.channel > 13) {
            fidelity = calculateInterference5Ghz(currentAccPt, scanResults) * (end - start);
        } else {
            double currentWatt = rssi2watt(currentAccPt.level);
            fidelities = calculateMaxSNR2Ghz(currentWatt, scanResults);
            fidelity = (end - start) * fidelities.get(currentAccPt.channel - 1) / Collections.max(fidelities);
        }
        return (int) ((start + fidelity) * 100);
    }

    /**
     * The bssid must be upper-case to match. The first loop finds the connected access point and
     * its band; the second keeps only other access points on that same band.
     */
    public static int calculateFidelity(String bssid, List<ScanResult> scanResults) {
        boolean is5Ghz = false;
        SimpleScanResult currentAccPt = new SimpleScanResult(0, 0);
        List<SimpleScanResult> interferers = new ArrayList<>();

        for (ScanResult scanResult : scanResults) {
            if (scanResult.BSSID.toUpperCase().equals(bssid)) {
                int channel = convertFrequencyToChannel(scanResult.frequency);
                is5Ghz = channel > 13;
                currentAccPt.level = scanResult.level;
                currentAccPt.channel = channel;
                Log.d(TAG, "router; channel - watt :\t" + scanResult.SSID + "\t" + channel + "\t" + scanResult.level);
                break;
            }
        }
        // A router missing from the scan, or on no known channel, can't be scored.
        if (currentAccPt.channel < 1) {
            // currentAccPt still has channel 0 when no scan result matched, and -1 when its
            // frequency is unknown.
            return 0;
        }
        for (ScanResult scanResult : scanResults) {
            if (!scanResult.BSSID.toUpperCase().equals(bssid)) {
                int channel = convertFrequencyToChannel(scanResult.frequency);
                boolean is5GhzInterferer = channel > 13;
                // Wi-Fi Direct and HP printer networks are not counted as interferers
                if (is5GhzInterferer == is5Ghz && !scanResult.SSID.startsWith("DIRECT") && !scanResult.SSID.startsWith("HP-Print")) {
                    interferers.add(new SimpleScanResult(scanResult.level, channel));
                }
            }
        }
        return calculateFidelity(currentAccPt, interferers);
    }

    /**
     * Returns null when there is no connection or the connected access point is on 5 GHz.
     * Otherwise the interferer list stays fixed while the access point's own channel is swept, so
     * keys are channels 1 to 13, or 1 to 11 for "US", and values are scores from
     * calculateFidelity.
     */
    static SparseIntArray calculateFidelityArray(WifiManager wifiManager, String countryCode) {
        if (wifiManager.getConnectionInfo().getBSSID() == null)
            return null;
        String bssid = wifiManager.getConnectionInfo().getBSSID().toUpperCase();
        List<ScanResult> scanResults = wifiManager.getScanResults();
        Log.d(TAG, scanResults.toString());
        boolean is5Ghz = false;
        SimpleScanResult currentAccPt = new SimpleScanResult(0, 0);
        List<SimpleScanResult> interferers = new ArrayList<>();
        // Kept only so the log line below can show each interferer's penalty against the real
        // channel.
        int channel = 0;

        for (ScanResult scanResult : scanResults) {
            if (scanResult.BSSID.toUpperCase().equals(bssid)) {
                channel = convertFrequencyToChannel(scanResult.frequency);
                is5Ghz = channel > 13;
                if (is5Ghz)
                    return null;
                currentAccPt.level = scanResult.level;
                currentAccPt.channel = channel;
                Log.d(TAG, "Best - router; channel - watt :\t" + scanResult.SSID + "\t" + channel + "\t" + scanResult.level + "frequency? " + scanResult.frequency);
                break;
            }
        }
        int minChannel = 1;
        for (ScanResult scanResult : scanResults) {
            if (!scanResult.BSSID.toUpperCase().equals(bssid)) {
                int newChannel = convertFrequencyToChannel(scanResult.frequency);
                boolean is5GhzInterferer = newChannel > 13;
                if (is5GhzInterferer == is5Ghz && !scanResult.SSID.startsWith("DIRECT") && !scanResult.SSID.startsWith("HP-Print")) {
                    SimpleScanResult newScanResult = new SimpleScanResult(scanResult.level, newChannel);
                    interferers.add(newScanResult);
                    Log.d(TAG, "Best - noise ; channel - watt : " + scanResult.SSID + "\t" + newChannel + "\t" + scanResult.level + "\t" + penalty(channel, newChannel));
                }
            }
        }
        int maxChannel = 13;
        if (countryCode.equals("US"))
            maxChannel = 11;
        SparseIntArray fidelities = new SparseIntArray();
        for (int i = minChannel; i <= maxChannel; i++) {
            // Overwrites the real channel on the shared object; it is not restored, so the object
            // is only valid inside this loop.
            currentAccPt.channel = i;
            int fidelity = calculateFidelity(currentAccPt, interferers);
            fidelities.put(i, fidelity);
        }
        return fidelities;
    }

    public static int calculateCurrentFidelity(WifiManager wifiManager, String countryCode) {
        if (wifiManager.getConnectionInfo().getBSSID() == null)
            return 0;
        SparseIntArray fidelities = calculateFidelityArray(wifiManager, countryCode);
        if (fidelities == null)
            return 0;
        // A frequency outside both bands gives -1, which has no key, so SparseIntArray.get falls
        // back to its default of 0.
        int currentChannel = convertFrequencyToChannel(wifiManager.getConnectionInfo().getFrequency());
        if (currentChannel == 0)
            return 0;
        return fidelities.get(currentChannel);
    }

    /**
     * Starting at 0 means a table whose scores are all zero or below reports 0.
     */
    public static int calculateBestAvailableFidelity(WifiManager wifiManager, String countryCode) {
        if (wifiManager.getConnectionInfo().getBSSID() == null)
            return 0;
        int bestFidelity = 0;
        SparseIntArray fidelities = calculateFidelityArray(wifiManager, countryCode);
        if (fidelities == null)
            return 0;
        Log.d(TAG, "fidelity array " + fidelities.toString());
        for (int i = 0; i < fidelities.size(); i++) {
            int key = fidelities.keyAt(i);
            int newFidelity = fidelities.get(key);
            if (newFidelity > bestFidelity)
                bestFidelity = newFidelity;
        }
        return bestFidelity;
    }

    /**
     * Returns 0 both when no table can be built and when the current channel already scores as
     * high as the best; strict comparison keeps the lowest channel among ties.
     */
    public static int calculateBestAvailableChannel(WifiManager wifiManager, String countryCode) {
        if (wifiManager.getConnectionInfo().getBSSID() == null)
            return 0;
        int bestFidelity = 0;
        int bestChannel = 0;
        SparseIntArray fidelities = calculateFidelityArray(wifiManager, countryCode);
        int currentChannel = convertFrequencyToChannel(wifiManager.getConnectionInfo().getFrequency());

        if (fidelities == null)
            return 0;

        Log.d(TAG, fidelities.toString());

        for (int i = 0; i < fidelities.size(); i++) {
            int key = fidelities.keyAt(i);
            int newFidelity = fidelities.get(key);
            if (newFidelity > bestFidelity) {
                bestFidelity = newFidelity;
                bestChannel = key;
            }
        }

        // The current channel is already the best one
        if (fidelities.get(currentChannel) == bestFidelity)
            bestChannel = 0;

        return bestChannel;
    }


    /**
     * Returns the first scan result whose upper-cased BSSID equals the given value, or null if
     * none does.
     */
    public static ScanResult extractConnectedRouterScanResult(String bssid, List<ScanResult> scanResults) {
        for (ScanResult scanResult : scanResults) {
            if (scanResult.BSSID.toUpperCase().equals(bssid))
                return scanResult;
        }
        return null;
    }

    public static boolean is5Ghz(WifiManager wifiManager) {
        // Uses the channel mapping's rule that any channel above 13 is 5 GHz.
        return convertFrequencyToChannel(wifiManager.getConnectionInfo().getFrequency()) > 13;
    }

    /**
     * Does blocking network I/O, so Android requires it to run off the main thread; it can wait up
     * to 1.5 s to connect and 1.5 s to read. Only a 204 reply counts, so a portal answering with a
     * page yields false, as does any IOException.
     */
    public static boolean hasActiveInternetConnection() {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL("http://clients3.google.com/generate_204");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("User-Agent", "Test");
            urlConnection.setRequestProperty("Connection", "close");
            urlConnection.setConnectTimeout(1500);
            urlConnection.setReadTimeout(1500);
            urlConnection.connect();
            Log.d(TAG,"Http response: "+ urlConnection.getResponseCode() + " "+urlConnection.getContentLength());
            if (urlConnection.getResponseCode() == 204) {
                return true;
            }
        } catch (IOException e) {
            Log.e(TAG, "Error checking internet connection", e);
        }
        return false;
    }

    /**
     * Below API 23 the legacy network type is checked, and above it the transport capability. Any
     * network that is neither Wi-Fi nor cellular, or none at all, also ends in false.
     */
    public static boolean hasWifiConnect(ConnectivityManager connectivityManager) {
        if ( connectivityManager != null ) {
            if ( Build.VERSION.SDK_INT < 23 ) {
                final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if ( activeNetwork != null ) {
                    if ( activeNetwork.getType() == ConnectivityManager.TYPE_WIFI )
                        return true;
                    else if ( activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE )
                        return false;
                }
            } else {
                final Network network = connectivityManager.getActiveNetwork();
                if ( network != null ) {
                    final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities( network );
                    if ( capabilities.hasTransport( NetworkCapabilities.TRANSPORT_WIFI ) )
                        return true;
                    else if ( capabilities.hasTransport( NetworkCapabilities.TRANSPORT_CELLULAR ) )
                        return false;
                }
            }
        }
        return false;

    }

    /**
     * Same version split as hasWifiConnect, true only for a cellular transport or mobile type.
     */
    public static boolean hasMobileConnect(ConnectivityManager connectivityManager) {
        if ( connectivityManager != null ) {
            if ( Build.VERSION.SDK_INT < 23 ) {
                final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if ( activeNetwork != null ) {
                    if ( activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE )
                        return true;
                }
            } else {
                final Network network = connectivityManager.getActiveNetwork();
                if ( network != null ) {
                    final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities( network );
                    if ( capabilities.hasTransport( NetworkCapabilities.TRANSPORT_CELLULAR ) )
                        return true;
                }
            }
        }
        return false;
    }



}
