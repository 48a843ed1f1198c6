package com.telmemex.ambeent.micro;

import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModelProvider;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.google.android.gms.location.LocationResult;
import com.telmemex.ambeent.micro.database.AppDatabase;
import com.telmemex.ambeent.micro.database.AppRepository;
import com.telmemex.ambeent.micro.database.ServiceRepository;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import standins.BackendServer;

/**
 * The host's part in a run: the backend stand-in, the device's Wi-Fi state and the waits for the
 * app's background threads. Robolectric plays the device; nothing here is app code.
 */
public final class Host {

    /** 127.0.0.1 as WifiInfo and DhcpInfo hold it (first octet in the low byte). */
    public static final int LOOPBACK = 0x0100007F;

    private static BackendServer backend;

    private Host() {
    }

    /**
     * One backend stand-in per JVM: the app reads its base URLs once. UPnP searches go to a
     * loopback port where no router answers, unless a test starts a UpnpRouter.
     */
    public static synchronized BackendServer backend() {
        if (backend == null) {
            backend = BackendServer.start();
            backend.useFromThisJvm();
        }
        return backend;
    }

    /** Forgets the app's process-wide singletons, as a new app process would. */
    public static void newProcess() throws Exception {
        backend();
        System.setProperty("ambeent.ssdp.address", "127.0.0.1");
        System.setProperty("ambeent.ssdp.port", "9");
        set(AppRepository.class, "ourInstance", null);
        set(ServiceRepository.class, "ourInstance", null);
        set(AppDatabase.class, "sInstance", null);
        set(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        AppRepository.mModelVerify = new MutableLiveData<>();
        waitForSsdpPort();
    }

    /** An earlier run's UPnP search may still hold the app's fixed local port 1900 for its 10 s. */
    public static void waitForSsdpPort() throws InterruptedException {
        waitFor("port 1900 to be free", () -> {
            try (DatagramSocket socket = new DatagramSocket(1900)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static ScanResult scan(String ssid, String bssid, int level, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.level = level;
        result.frequency = frequency;
        return result;
    }

    /** Connects the device to a router on loopback (IP and gateway 127.0.0.1), with these scans. */
    public static void connect(String ssid, String bssid, int frequency, ScanResult... scans) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setFrequency(frequency);
        shadowOf(info).setLinkSpeed(72);
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setScanResults(Arrays.asList(scans));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = LOOPBACK;
        shadowOf(wifi).setDhcpInfo(dhcp);

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** The platform's broadcast of the Wi-Fi link state. */
    public static void broadcastWifi(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    /** The Geocoder's answer, on the Geocoder that owner (a repository) holds. */
    public static void geocode(Object owner, String country) throws Exception {
        Address address = new Address(Locale.ROOT);
        address.setCountryCode(country);
        Field field = owner.getClass().getDeclaredField("geocoder");
        field.setAccessible(true);
        shadowOf((Geocoder) field.get(owner)).setFromLocation(Collections.singletonList(address));
    }

    /** What Play services sends: the location broadcast carrying a LocationResult. */
    public static void locate(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.telmemex.ambeent.micro.LOCATION_UPDATE")
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                        LocationResult.create(Collections.singletonList(location))));
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while the app's threads work; fails after
     * 40 s, as the app's device search ends only after 20 s without an answer.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 40_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
