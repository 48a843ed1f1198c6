/*
 * Robolectric tests that drive the home screen and ServiceRepository and check the exact JSON body
 * each backend call sends. Each test starts a fresh process through Host and clears the recorded
 * requests. It counts the requests for a key such as "POST Measurement" before acting, so next
 * waits for the first new body after that count. connect sets up a Wi-Fi connection with four scan
 * results and a scan broadcast. quiet waits until OkHttp's dispatcher has no running calls, so a
 * count taken afterwards can show that no call was made.
 */
package com.telmemex.ambeent.micro;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Pair;
import android.widget.TextView;

import com.telmemex.ambeent.micro.database.AppRepository;
import com.telmemex.ambeent.micro.database.ServiceRepository;
import com.telmemex.ambeent.micro.httpclient.ServiceGenerator;
import com.telmemex.ambeent.micro.utils.SystemHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/** Scan upload (a location update from the home screen) and ServiceRepository's public calls. */
@RunWith(RobolectricTestRunner.class)
public class BackendCallsTest {

    private static final String MEASUREMENT = "POST Measurement";

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        // Clearing before each test keeps bodies from an earlier test from being read as new ones.
        Host.backend().reset();
    }

    @Test
    public void scanUploadPostsTheKeptScansThenFetchesHostedRoutersAndSkipsMovesUnder5() throws Exception {
        connect(-50);
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.broadcastWifi(true);
        TextView fidelity = home.findViewById(R.id.fidelity_percent);
        // The fidelity label is filled after the Wi-Fi broadcast, and the expected body uses its
        // value, so the test must not read the label while it is still empty.
        Host.waitFor("a fidelity", () -> fidelity.length() > 0);
        Host.geocode(AppRepository.getInstance(home), "TR");
        // Baseline counts: next(key, n) returns the first body recorded after the n bodies that
        // already exist.
        int posts = count(MEASUREMENT);
        String mac = SystemHelper.getDeviceMac(), hosted = "GET Device/" + mac + "/routers";
        // Waiting for calls in flight from startup to end keeps an early router fetch from being
        // counted as the one that follows the upload.
        quiet();
        int fetches = count(hosted);
        Host.locate(41, 29);
        // Only Home and Edge appear: Weak at -81 dBm and Zero at 0 dBm are absent, while Edge at
        // -80 stays. The timestamp changes on every run, so it is stripped before comparing.
        assertEquals("{\"staMac\":\"" + mac + "\",\"country\":\"TR\",\"linkSpeed\":72,\"fidelity\":"
                + fidelity.getText().toString().replace("%", "") + ",\"latitude\":41.0,\"longitude\":29.0,"
                + "\"trueLocation\":true,\"locationAge\":0,\"customerId\":\"-\",\"companyId\":\"YOUR_COMPANY_ID\","
                + "\"measurements\":[{\"rssi\":-50,\"macAddress\":\"AA:BB:CC:00:00:01\",\"ssid\":\"Home\",\"connected\":true,"
                + "\"channelWidth\":0,\"channel\":6},{\"rssi\":-80,\"macAddress\":\"11:22:33:00:00:02\",\"ssid\":\"Edge\","
                + "\"connected\":false,\"channelWidth\":0,\"channel\":1}]}",
                next(MEASUREMENT, posts++).replaceAll("\"timestamp\":\\d+,", ""));
        // Hosted routers are fetched again after the upload.
        next(hosted, fetches);

        connect(-54);   // fidelity 80 -> 76
        Host.locate(41, 29);
        quiet();
        // A move of 4 points, from 80 to 76, is under 5, so after quiet the measurement count is
        // unchanged.
        assertEquals(posts, count(MEASUREMENT));
        // A move of exactly 5 points, from 80 to 75, is enough for a new post, which carries
        // fidelity 75.
        connect(-55);   // 80 -> 75
        Host.locate(41, 29);
        assertEquals("75%", fidelity.getText().toString());
        assertEquals(true, next(MEASUREMENT, posts).contains("\"fidelity\":75,"));
    }

    @Test
    public void setDeviceDataRegistersAnUnknownDeviceUpdatesAnotherTokenAndLeavesTheSame() throws Exception {
        ServiceRepository repository = ServiceRepository.getInstance(RuntimeEnvironment.getApplication());
        String mac = "5E:00:00:00:03:01", model = "\"model\":\"" + Build.MODEL + "\"";
        int posts = count("POST Device"), patches = count("PATCH Device");
        // An unknown MAC is registered by POST, and its body has no id.
        repository.setDeviceData(mac, "t1");
        String device = next("POST Device", posts);
        assertEquals(true, device.startsWith("{\"macAddress\":\"" + mac + "\",\"firebaseToken\":\"t1\",")
                && device.contains(model) && !device.contains("\"id\""));

        repository.setDeviceData(mac, "t1");
        quiet();
        // posts + 1 is added as a number before the string join, so with posts 3 and patches 0 the
        // expected text is "4 0". This shows that a repeated MAC and token sends neither a POST
        // nor a PATCH.
        assertEquals(posts + 1 + " " + patches, count("POST Device") + " " + count("PATCH Device"));

        repository.setDeviceData(mac, "t2");
        // A new token for a known MAC goes by PATCH and carries an id of the form device- followed
        // by digits, which the first POST lacked.
        assertEquals(true, next("PATCH Device", patches).matches("\\{\"macAddress\":\"" + mac
                + "\",\"firebaseToken\":\"t2\",.*" + model + ",\"id\":\"device-\\d+\".*"));
    }

    @Test
    public void optimizationStreamingAndPingCallsPostTheBodiesTheyBuild() throws Exception {
        ServiceRepository repository = ServiceRepository.getInstance(RuntimeEnvironment.getApplication());
        String sta = "5E:00:00:00:03:03", modem = "\"modemMac\":\"AA:BB:CC:00:03:02\"";
        int patches = count("PATCH Optimization"), streams = count("POST Streaming"), pings = count("POST Ping");
        repository.patchOptimization("AA:BB:CC:00:03:02", 11);
        assertEquals("{\"macAddress\":\"AA:BB:CC:00:03:02\",\"staMac\":\"" + SystemHelper.getDeviceMac()
                + "\",\"channel\":11}", next("PATCH Optimization", patches));

        repository.postYoutubeLatencyQuality(sta, "AA:BB:CC:00:03:02", 42, "hd720");
        assertEquals("{\"companyId\":\"YOUR_COMPANY_ID\",\"customerId\":\"Background\",\"latency\":42,"
                + modem + ",\"staMac\":\"" + sta + "\",\"quality\":\"hd720\"}", next("POST Streaming", streams));

        // A LinkedHashMap keeps insertion order, so the two ping measurements come out in the
        // asserted order.
        Map<String, Pair<String, Long>> macIp = new LinkedHashMap<>();
        macIp.put("11:22:33:00:03:04", new Pair<>("10.0.0.4", 1500L));
        macIp.put("11:22:33:00:03:05", new Pair<>("10.0.0.5", 2500L));
        repository.postPingResultsToServer(sta, "AA:BB:CC:00:03:02", macIp,
                Collections.singletonMap("10.0.0.5", Arrays.asList("Acme", "Box", "7")));
        assertEquals("{" + modem + ",\"staMac\":\"" + sta + "\",\"customerId\":\"tt\",\"companyId\":\"YOUR_COMPANY_ID\","
                + "\"pingMeasurements\":[{\"pingTime\":1500,\"ip\":\"10.0.0.4\",\"macAddress\":\"11:22:33:00:03:04\","
                + "\"descriptionsDevice\":[]},{\"pingTime\":2500,\"ip\":\"10.0.0.5\",\"macAddress\":\"11:22:33:00:03:05\","
                + "\"descriptionsDevice\":[{\"manufacturer\":\"Acme\",\"modelNumber\":\"7\",\"modelName\":\"Box\"}]}]}",
                next("POST Ping", pings));
    }

    private static int count(String key) {
        return Host.backend().received(key).size();
    }

    private static String next(String key, int n) throws Exception {
        // Blocks until more than n bodies exist for the key, then returns the body at index n.
        Host.waitFor(key, () -> count(key) > n);
        return Host.backend().received(key).get(n);
    }

    /** The home network on channel 6 at this level, neighbours at -80, -81 and 0 dBm on channels 1 and 11. */
    private static void connect(int level) throws Exception {
        // The BSSID is lower case here, while the expected bodies hold it in upper case.
        String home = "aa:bb:cc:00:00:01";
        Host.connect("\"Home\"", home, 2437, Host.scan("Home", home, level, 2437),
                Host.scan("Edge", "11:22:33:00:00:02", -80, 2412),
                Host.scan("Weak", "11:22:33:00:00:03", -81, 2412),
                Host.scan("Zero", "11:22:33:00:00:04", 0, 2462));
        // The scan-results broadcast makes the app read the new scan list, and idle then runs the
        // main-looper work it queued.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.wifi.SCAN_RESULTS"));
        Host.idle();
    }

    /** Waits until no API call runs and the main looper has run their callbacks. */
    private static void quiet() throws Exception {
        // Reads ServiceGenerator's private static OkHttpClient.Builder; a client built from that
        // builder shares its dispatcher, so its count covers the app's running calls.
        Dispatcher d = ((OkHttpClient.Builder) field(ServiceGenerator.class, "httpClient", null)).build().dispatcher();
        Host.waitFor("the calls", () -> {
            // The count is checked before and after idling, because callbacks run on the looper
            // can start new calls; the wait ends only when both checks give zero.
            boolean done = d.runningCallsCount() == 0;
            Host.idle();
            return done && d.runningCallsCount() == 0;
        });
    }

    private static Object field(Class<?> type, String name, Object target) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target reads a static field.
        return field.get(target);
    }
}
