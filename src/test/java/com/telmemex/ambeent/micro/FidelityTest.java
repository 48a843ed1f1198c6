package com.telmemex.ambeent.micro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.telmemex.ambeent.micro.utils.NetworkHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** NetworkHelper's scoring with the remote-config defaults that the app sets at start. */
@RunWith(RobolectricTestRunner.class)
public class FidelityTest {

    private static final String ROUTER = "AA:BB:CC:00:00:01";

    private static int fidelity(ScanResult... scans) {
        return NetworkHelper.calculateFidelity(ROUTER, Arrays.asList(scans));
    }

    @Test
    public void convertsFrequenciesToChannels() {
        assertEquals(1, NetworkHelper.convertFrequencyToChannel(2412));
        assertEquals(13, NetworkHelper.convertFrequencyToChannel(2472));
        assertEquals(36, NetworkHelper.convertFrequencyToChannel(5180));
        assertEquals(165, NetworkHelper.convertFrequencyToChannel(5825));
        assertEquals(-1, NetworkHelper.convertFrequencyToChannel(2400));
        assertEquals(-1, NetworkHelper.convertFrequencyToChannel(6000));
    }

    @Test
    public void scores24GhzByOverlappingInterferers() {
        ScanResult router = Host.scan("Home", "aa:bb:cc:00:00:01", -50, 2437);
        // Alone, a -50 dBm router scores the top of its band: (0.01 * -50 + 1.3) * 100.
        assertEquals(80, fidelity(router));
        // Five channels away, printers, Wi-Fi Direct and 5 GHz networks don't interfere.
        assertEquals(80, fidelity(router, Host.scan("Far", "11:00:00:00:00:01", -40, 2462),
                Host.scan("HP-Print-1", "11:00:00:00:00:02", -40, 2437),
                Host.scan("DIRECT-tv", "11:00:00:00:00:03", -40, 2437),
                Host.scan("Fast", "11:00:00:00:00:04", -40, 5180)));
        // With a clean channel elsewhere, sharing the channel with an equal neighbour scores the
        // bottom of the band: (0.01 * -50 + 0.9) * 100.
        assertEquals(40, fidelity(router, Host.scan("Next door", "11:00:00:00:00:05", -50, 2437)));
    }

    @Test
    public void scores5GhzBySameChannelInterferersOnly() {
        ScanResult router = Host.scan("Home", "aa:bb:cc:00:00:01", -50, 5180);
        assertEquals(80, fidelity(router, Host.scan("Other", "11:00:00:00:00:01", -50, 5200),
                Host.scan("Old", "11:00:00:00:00:02", -40, 2412)));
        // An equal neighbour on the same channel halves the share above the band's bottom.
        assertEquals(60, fidelity(router, Host.scan("Other", "11:00:00:00:00:01", -50, 5180)));
    }

    @Test
    public void scoresZeroForARouterMissingFromTheScanOrOnNoKnownChannel() {
        ScanResult other = Host.scan("Other", "11:00:00:00:00:01", -50, 2437);
        assertEquals(0, fidelity(other));
        assertEquals(0, fidelity(other, Host.scan("Home", "aa:bb:cc:00:00:01", -50, 5955)));
    }

    @Test
    public void findsTheBestChannelOfTheConnectedRouter() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        Host.connect("Home", "aa:bb:cc:00:00:01", 2437, Host.scan("Home", "aa:bb:cc:00:00:01", -50, 2437),
                Host.scan("A", "11:00:00:00:00:01", -45, 2412), Host.scan("B", "11:00:00:00:00:02", -45, 2437),
                Host.scan("C", "11:00:00:00:00:03", -45, 2457));
        assertEquals(13, NetworkHelper.calculateBestAvailableChannel(wifi, "TR"));
        // US routers may only use channels 1 to 11.
        assertEquals(11, NetworkHelper.calculateBestAvailableChannel(wifi, "US"));
        assertTrue(NetworkHelper.calculateCurrentFidelity(wifi, "TR") < NetworkHelper.calculateBestAvailableFidelity(wifi, "TR"));

        // Already on the best channel, and on 5 GHz, there is nothing to move to.
        Host.connect("Home", "aa:bb:cc:00:00:01", 2472, Host.scan("Home", "aa:bb:cc:00:00:01", -50, 2472),
                Host.scan("A", "11:00:00:00:00:01", -45, 2412));
        assertEquals(0, NetworkHelper.calculateBestAvailableChannel(wifi, "TR"));
        Host.connect("Home", "aa:bb:cc:00:00:01", 5180, Host.scan("Home", "aa:bb:cc:00:00:01", -50, 5180));
        assertTrue(NetworkHelper.is5Ghz(wifi));
        assertEquals(0, NetworkHelper.calculateBestAvailableChannel(wifi, "TR"));
    }
}
