/*
 * Robolectric tests of the background path. An alarm fires AlarmReceiver, which queues
 * MeasurementService, whose work uploads a measurement group and ping results and sets the next
 * alarm. The tests also cover the SSDP device search started by discoverNetwork. runAlarm runs one
 * such cycle by hand and checks the pings against the machine's ARP table and the time of the next
 * alarm, so the first test calls it three times while changing permission, connection and
 * geocoding in between. The second test answers the search from a datagram socket and a small HTTP
 * server that returns a device description.
 */
package com.telmemex.ambeent.micro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.JobIntentService;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telmemex.ambeent.micro.database.ServiceRepository;
import com.telmemex.ambeent.micro.receivers.AlarmReceiver;
import com.telmemex.ambeent.micro.services.MeasurementService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import fi.iki.elonen.NanoHTTPD;
import standins.BackendServer;
import standins.UpnpRouter;

@RunWith(RobolectricTestRunner.class)
public class BackgroundMeasurementTest {

    @Test
    public void alarmRunsTheWorkThatUploadsScansAndDevicesAndSetsTheNextAlarm() throws Exception {
        Host.newProcess();
        // The router answers as a TP-Link Archer C6 for the whole test and is stopped at its end.
        UpnpRouter router = UpnpRouter.start("TP-Link Technologies", "Archer C6", "Archer C6");
        router.useFromThisJvm();
        Application app = RuntimeEnvironment.getApplication();
        Host.connect("\"Home\"", "50:c7:bf:00:00:01", 2437, Host.scan("Home", "50:c7:bf:00:00:01", -50, 2437),
                Host.scan("Weak", "11:22:33:00:00:02", -81, 2412));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.5);
        fix.setLongitude(29.25);
        // A GPS fix exists, but no location permission is granted yet.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(fix.getProvider(), fix);
        Robolectric.buildActivity(MainActivity.class).setup();

        JsonObject group = runAlarm(app, "50:C7:BF:00:00:01"); // the app may not read the location yet
        // Without permission, both coordinates are 404.0 instead of the fix's values.
        assertEquals("404.0 404.0", group.get("latitude") + " " + group.get("longitude"));
        assertEquals("Background", group.get("customerId").getAsString());
        JsonArray measured = group.getAsJsonArray("measurements");
        // Only Home remains; Weak at -81 dBm is not uploaded.
        assertEquals(1, measured.size());
        JsonObject home = measured.get(0).getAsJsonObject();
        assertEquals("50:C7:BF:00:00:01", home.get("macAddress").getAsString());
        // 2437 MHz is channel 6.
        assertEquals(6, home.get("channel").getAsInt());
        assertTrue(home.get("connected").getAsBoolean());

        // With fine location granted, the next run reads the fix at 41.5, 29.25.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // No access point connected, and no address for the location: the scans still go up.
        Host.connect("\"Home\"", null, 2437, Host.scan("Home", "50:c7:bf:00:00:01", -50, 2437));
        group = runAlarm(app, null);
        // With no geocoded address, the country is "00".
        assertEquals("41.5 29.25 \"00\"", group.get("latitude") + " " + group.get("longitude") + " " + group.get("country"));
        assertFalse(group.getAsJsonArray("measurements").get(0).getAsJsonObject().get("connected").getAsBoolean());

        Host.connect("\"Home\"", "50:c7:bf:00:00:01", 2437, Host.scan("Home", "50:c7:bf:00:00:01", -50, 2437));
        // Geocoding to TR makes the third group carry that country.
        Host.geocode(ServiceRepository.getInstance(app), "TR");
        group = runAlarm(app, "50:C7:BF:00:00:01");
        assertEquals("41.5 29.25", group.get("latitude") + " " + group.get("longitude"));
        assertEquals("TR", group.get("country").getAsString());
        router.stop();
    }

    @Test
    public void deviceSearchSkipsUnreadableAndRepeatedRepliesUntilTheNetworkFallsSilent() throws Exception {
        Host.newProcess();
        Host.connect("\"Home\"", "50:c7:bf:00:00:01", 2437, Host.scan("Home", "50:c7:bf:00:00:01", -50, 2437));
        // Returns the same description XML for any path, so every LOCATION in a reply resolves to
        // a readable device.
        NanoHTTPD devices = new NanoHTTPD(0) {
            @Override
            public Response serve(IHTTPSession session) {
                return newFixedLengthResponse(Response.Status.OK, "text/xml",
                        "<root><device><manufacturer>Acme</manufacturer><modelName>X1</modelName><modelNumber>1</modelNumber></device></root>");
            }
        };
        devices.start();
        int pings = Host.backend().received("POST Ping").size();
        try (DatagramSocket network = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The search port property is set to this socket's port before the search starts, so
            // the search datagram arrives here.
            System.setProperty("ambeent.ssdp.port", String.valueOf(network.getLocalPort()));
            ServiceRepository.getInstance(RuntimeEnvironment.getApplication()).discoverNetwork();
            // The short timeout lets waitFor poll: each receive that times out returns false, and
            // the wait tries again.
            network.setSoTimeout(50);
            DatagramPacket search = new DatagramPacket(new byte[1024], 1024);
            Host.waitFor("the search", () -> {
                try {
                    // The packet keeps the searcher's address, which the replies below are sent
                    // back to.
                    network.receive(search);
                    return true;
                } catch (IOException e) {
                    return false;
                }
            });
            // A reply that is not 200 OK, a device's usual repeat, then a second device.
            for (String host : new String[]{null, "127.0.0.2", "127.0.0.2", "127.0.0.3"}) {
                // A null host gives the 404 reply; every other host gets a LOCATION on that
                // loopback address with the description server's port.
                String reply = host == null ? "HTTP/1.1 404 Not Found\r\n\r\n"
                        : "HTTP/1.1 200 OK\r\nLOCATION: http://" + host + ":" + devices.getListeningPort() + "/d.xml\r\n\r\n";
                // The replies are ASCII, so the string's length equals its byte count.
                network.send(new DatagramPacket(reply.getBytes(), reply.length(), search.getSocketAddress()));
            }
            // The new ping upload marks the end of the search, after the replies have stopped.
            Host.waitFor("the ping upload", () -> Host.backend().received("POST Ping").size() > pings);
        } finally {
            devices.stop();
        }
        assertEquals("[127.0.0.2, 127.0.0.3]", new TreeSet<>(ServiceRepository.ipDeviceDescriptions.keySet()).toString());
    }

    /** Fires the alarm, runs the work, checks pings and next alarm; returns the measurement group. */
    private static JsonObject runAlarm(Application app, String modemMac) throws Exception {
        BackendServer backend = Host.backend();
        int groups = backend.received("POST Measurement").size(), pings = backend.received("POST Ping").size();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Exactly one alarm is pending before each cycle, set either when the activity starts or
        // by the previous run.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The intent saved in the alarm's PendingIntent is passed to the work below.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
        alarms.fireAlarm(alarm);
        Host.idle();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertEquals(MeasurementService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        // The queued job is cancelled so the work runs once, synchronously, below.
        jobs.cancelAll();

        long before = System.currentTimeMillis();
        // onHandleWork is protected, so reflection calls it on a service created by Robolectric.
        Method work = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.setupService(MeasurementService.class), intent);
        // Both uploads must arrive: the measurement group and the ping results from the network
        // sweep.
        Host.waitFor("the uploads", () -> backend.received("POST Measurement").size() > groups
                && backend.received("POST Ping").size() > pings);
        long after = System.currentTimeMillis();

        // Valid ARP entries (a fresh network namespace has none).
        Map<String, String> arp = new HashMap<>(), pinged = new HashMap<>();
        // /proc/net/arp starts with a header line. Each later line, split on spaces, has the IP at
        // index 0 and the hardware address at index 3, and entries with an all-zero address are
        // skipped.
        List<String> lines = Files.readAllLines(Paths.get("/proc/net/arp"));
        for (String line : lines.subList(1, lines.size())) {
            String[] fields = line.split(" +");
            if (!fields[3].equals("00:00:00:00:00:00")) arp.put(fields[3], fields[0]);
        }
        JsonObject ping = last(backend.received("POST Ping"));
        // With no connected access point the ping body has no modemMac, so it is compared as null.
        assertEquals(modemMac, ping.has("modemMac") ? ping.get("modemMac").getAsString() : null);
        for (JsonElement entry : ping.getAsJsonArray("pingMeasurements")) {
            pinged.put(entry.getAsJsonObject().get("macAddress").getAsString(), entry.getAsJsonObject().get("ip").getAsString());
        }
        // The pinged devices must match the ARP entries exactly, MAC to IP.
        assertEquals(arp, pinged);

        assertEquals(1, alarms.getScheduledAlarms().size());
        long next = alarms.peekNextScheduledAlarm().triggerAtTime;
        // The next alarm must fall 1,800,000 ms, or 30 minutes, after the work, bounded by the
        // clock readings taken before and after it.
        assertTrue(next >= before + 1_800_000 && next <= after + 1_800_000);
        return last(backend.received("POST Measurement"));
    }

    private static JsonObject last(List<String> bodies) {
        // Parses the most recently recorded body.
        return new Gson().fromJson(bodies.get(bodies.size() - 1), JsonObject.class);
    }
}
