/*
 * Sends device details, Wi-Fi scans, channel changes, video latency results and local-network
 * discovery results to a REST backend through one IRest client; every upload is queued
 * asynchronously and its outcome is only logged. A single shared instance holds the Wi-Fi manager,
 * a Geocoder and the device MAC. Discovery runs as a chain: discoverNetwork hands discover to a
 * single-thread executor, an AsyncTask pings every host of the current subnet and fills macIP from
 * the ARP table, then fetchAllUpnpDevices sends an SSDP search, fills ipDeviceDescriptions and
 * merges both maps into one ping upload. Each static map is cleared at the start of its step, so a
 * pass replaces the previous results.
 */
package com.telmemex.ambeent.micro.database;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.telmemex.ambeent.micro.httpclient.IRest;
import com.telmemex.ambeent.micro.httpclient.ServiceGenerator;
import com.telmemex.ambeent.micro.httpclient.pojos.Device;
import com.telmemex.ambeent.micro.httpclient.pojos.DeviceDescription;
import com.telmemex.ambeent.micro.httpclient.pojos.Measurement;
import com.telmemex.ambeent.micro.httpclient.pojos.MeasurementGroup;
import com.telmemex.ambeent.micro.httpclient.pojos.OptimizationPatchRequest;
import com.telmemex.ambeent.micro.httpclient.pojos.Ping;
import com.telmemex.ambeent.micro.httpclient.pojos.PingGroup;
import com.telmemex.ambeent.micro.httpclient.pojos.YoutubeMeasurement;
import com.telmemex.ambeent.micro.parsers.UPnPResponseParser;
import com.telmemex.ambeent.micro.utils.HttpHelper;
import com.telmemex.ambeent.micro.utils.NetworkHelper;
import com.telmemex.ambeent.micro.utils.SystemHelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

//User Service repository

public class ServiceRepository {
    private static final String TAG = ServiceRepository.class.getSimpleName();
    public static final String CompanyID = "YOUR_COMPANY_ID";

    /**
     * Maps each MAC address found in the ARP table to its IP address and a ping round-trip time in
     * nanoseconds. It is a concurrent map because up to 256 pool threads in the ping sweep write
     * to it at once.
     */
    public static final Map<String, Pair<String, Long>> macIP = new ConcurrentHashMap<>();
    /**
     * Maps a device IP address to three strings, read back in order as manufacturer, model name
     * and model number. Only fetchAllUpnpDevices writes it, on the executor thread.
     */
    public static final Map<String,List<String>> ipDeviceDescriptions = new HashMap<>();

    // Singleton instantiation
    private static ServiceRepository ourInstance;

    /**
     * Set by discover and then read by the ping sweep to build the subnet prefix, so discover must
     * assign it before the AsyncTask starts.
     */
    private String usersIpAddress;

    /**
     * One worker thread runs discover and fetchAllUpnpDevices one after another, so two discovery
     * steps never run at the same moment on this executor.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    private IRest azureApiService;
    private Geocoder geocoder;
    private String deviceMac;
    private WifiManager wifiManager;

    /**
     * The Context from the first call builds the instance, and contexts passed later are ignored.
     */
    public static ServiceRepository getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new ServiceRepository(context);
        }
        return ourInstance;
    }

    private ServiceRepository(Context context) {
        azureApiService = ServiceGenerator.createAzureApiService(IRest.class);
        geocoder = new Geocoder(context);
        // The MAC is upper-cased once here and later sent as staMac with the ping results.
        deviceMac = SystemHelper.getDeviceMac().toUpperCase();

        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    //##############################################################################################

    public void setDeviceData(final String deviceMacAddress, final String firebaseToken) {
        // Looks up the device by MAC and then takes one of three paths: register it, update it, or
        // do nothing when the stored token already equals firebaseToken.
        try {
            azureApiService.getDeviceInfo(deviceMacAddress).enqueue(new Callback<Device>() {
                @Override
                public void onResponse(Call<Device> call, Response<Device> response) {
                    // Any unsuccessful status or empty body leads to a new registration, not only
                    // a missing device. A stored record whose token is null or different is
                    // updated under the server's id.
                    if (!response.isSuccessful() || response.body() == null) {
                        registerDevice(deviceMacAddress, firebaseToken);
                    }
                    else if ((response.body().firebaseToken == null) || (!response.body().firebaseToken.equals(firebaseToken))) {
                        updateDevice(response.body().id, deviceMacAddress, firebaseToken);
                    }
                }

                @Override
                public void onFailure(Call<Device> call, Throwable t) {
                    Log.d(TAG, "Device get fail #2");
                }
            });
        }
        catch (Exception e) {
            // Catches only errors raised while building or queueing the call, because the
            // callbacks run later, outside this block.
            e.printStackTrace();
        }
    }

    /**
     * Sends the full set of Build properties with the MAC and token. updateDevice fills the same
     * fields, so a field added here should be added there too.
     */
    private void registerDevice(String deviceMacAddress, String firebaseToken) {
        Device device = new Device();
        device.macAddress = deviceMacAddress;
        device.firebaseToken = firebaseToken;
        device.manufacturer = Build.MANUFACTURER;
        device.brand = Build.BRAND;
        device.device = Build.DEVICE;
        device.display = Build.DISPLAY;
        device.model = Build.MODEL;
        device.board = Build.BOARD;
        device.hardware = Build.HARDWARE;
        device.bootloader = Build.BOOTLOADER;
        device.host = Build.HOST;
        device.release = Build.VERSION.RELEASE;
        device.sdkInt = Build.VERSION.SDK_INT;
        device.buildID = Build.ID;
        device.buildTime = Build.TIME;
        device.fingerprint = Build.FINGERPRINT;
        device.product = Build.PRODUCT;
        device.radio = Build.getRadioVersion();

        azureApiService.insertDevice(device).enqueue(new Callback<Device>() {
            @Override
            public void onResponse(Call<Device> call, Response<Device> response) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "Device registering success");
                }
                else {
                    Log.d(TAG, "Device registering fail");
                }
            }
            @Override
            public void onFailure(Call<Device> call, Throwable t) {
                Log.d(TAG, "Device registering fail #2");
            }
        });
    }

    /**
     * Same payload as registerDevice, plus the server-side id from the lookup, so the backend can
     * tell which record to replace.
     */
    private void updateDevice(String id, String deviceMacAddress, String firebaseToken) {
        Device device = new Device();
        device.id = id;
        device.macAddress = deviceMacAddress;
        device.firebaseToken = firebaseToken;
        device.manufacturer = Build.MANUFACTURER;
        device.brand = Build.BRAND;
        device.device = Build.DEVICE;
        device.display = Build.DISPLAY;
        device.model = Build.MODEL;
        device.board = Build.BOARD;
        device.hardware = Build.HARDWARE;
        device.bootloader = Build.BOOTLOADER;
        device.host = Build.HOST;
        device.release = Build.VERSION.RELEASE;
        device.sdkInt = Build.VERSION.SDK_INT;
        device.buildID = Build.ID;
        device.buildTime = Build.TIME;
        device.fingerprint = Build.FINGERPRINT;
        device.product = Build.PRODUCT;
        device.radio = Build.getRadioVersion();

        azureApiService.updateDevice(device).enqueue(new Callback<Device>() {
            @Override
            public void onResponse(Call<Device> call, Response<Device> response) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "Device updating success");
                }
                else {
                    Log.d(TAG, "Device updating fail");
                }
            }
            @Override
            public void onFailure(Call<Device> call, Throwable t) {
                Log.d(TAG, "Device updating fail #2");
            }
        });
    }

    //##############################################################################################

    public void postScanResultsToServer(final String staMac, Location location, List<ScanResult> scanResults) {
        // Builds one MeasurementGroup from the location and the usable scan results and queues it
        // for upload. Any exception, such as a failed Geocoder lookup, skips the upload entirely.
        try {
            // One timestamp is shared by the group and every measurement in it, so all entries
            // from one call carry the same time.
            long currentTime = SystemHelper.getCurrentTimeSeconds();

            final MeasurementGroup measurementGroup = new MeasurementGroup();
            measurementGroup.staMac = staMac;
            measurementGroup.timestamp = currentTime;

            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();

                long locationAgeSeconds = SystemHelper.getLocationAgeSeconds(location);
                // The Geocoder lookup blocks. An empty result list gives country "00", as no
                // location does.
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                String country = addresses.isEmpty() ? "00" : addresses.get(0).getCountryCode();

                measurementGroup.latitude = latitude;
                measurementGroup.longitude = longitude;
                measurementGroup.country = country;
                // trueLocation is false in both branches, whether or not a location was given.
                measurementGroup.trueLocation = false;
                measurementGroup.locationAge = locationAgeSeconds;
            }
            else {
                measurementGroup.latitude = 404.0;
                measurementGroup.longitude = 404.0;
                measurementGroup.country = "00";
                measurementGroup.trueLocation = false;
                measurementGroup.locationAge = 0;
            }

            // The connected access point's MAC is used twice: to compute fidelity over the whole
            // scan list and to mark the matching measurement as connected.
            String modemMac = NetworkHelper.getConnectedRouterMac(wifiManager);
            measurementGroup.fidelity = NetworkHelper.calculateFidelity(modemMac, scanResults);
            measurementGroup.linkSpeed = wifiManager.getConnectionInfo().getLinkSpeed();
            measurementGroup.companyId = CompanyID;

            for (ScanResult scanResult : scanResults) {
                // Drops entries weaker than -80 and entries reporting exactly 0. For example, -85
                // is skipped, while -80 and -79 are kept.
                if (scanResult.level < -80 || scanResult.level == 0) {
                    // Scan result is too weak for usage
                    continue;
                }

                Measurement measurement = new Measurement();

                // Upper-cased so that the exact, case-sensitive comparison with modemMac below can
                // match.
                String bssid = scanResult.BSSID.toUpperCase();
                String ssid = scanResult.SSID;
                int networkRSSI = scanResult.level;
                int frequency = scanResult.frequency;
                int networkChannel = NetworkHelper.convertFrequencyToChannel(frequency);

                measurement.macAddress = bssid;
                measurement.ssid = ssid;
                measurement.channel = networkChannel;
                measurement.rssi = networkRSSI;
                measurement.timestamp = currentTime;

                // channelWidth exists on ScanResult only from API level M; older devices report 0.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    measurement.channelWidth = scanResult.channelWidth;
                }
                else {
                    measurement.channelWidth = 0;
                }

                // modemMac is null when no access point is connected, and then none is marked.
                if (measurement.macAddress.equals(modemMac)) {
                    measurement.connected = true;
                }

                measurementGroup.measurements.add(measurement);
                // Set inside the loop, so it is assigned only when at least one scan result passes
                // the filter. The group is posted even when its measurement list is empty.
                measurementGroup.customerId = "Background";
            }

            // The log messages read the measurement count from the final group captured by the
            // callback.
            azureApiService.postMeasurement(measurementGroup).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        Log.d(TAG, String.format("New scan results with location uploaded successfully to cloud. Uploaded scan result size is %d", measurementGroup.measurements.size()));
                    } else {
                        Log.d(TAG, String.format("New scan results with location are not uploaded to cloud. Scan result size is %d", measurementGroup.measurements.size()));
                    }
                }
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.d(TAG, String.format("New scan results with location are not uploaded to cloud. Scan result size is %d", measurementGroup.measurements.size()));
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the backend to apply a new channel for the given access point. staMac is taken fresh
     * from SystemHelper and upper-cased, the same way the constructor derives deviceMac.
     */
    public void patchOptimization(String macAddress, int channel) {
        OptimizationPatchRequest optimizationPatchRequest = new OptimizationPatchRequest();

        optimizationPatchRequest.staMac = SystemHelper.getDeviceMac().toUpperCase();
        optimizationPatchRequest.macAddress = macAddress;
        optimizationPatchRequest.channel = channel;

        azureApiService.patchOptimization(optimizationPatchRequest).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "New channel patched successfully!");
                } else {
                    Log.d(TAG, "New channel could not be patched!");
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(TAG, "New channel could not be patched! #2");
            }
        });
    }

    /**
     * Uploads a single latency and quality sample, tagged with the same company id and customer id
     * as the scan uploads.
     */
    public void postYoutubeLatencyQuality(String staMac, String modemMac, int latency, String quality) {
        YoutubeMeasurement youtubeMeasurement = new YoutubeMeasurement();
        youtubeMeasurement.staMac = staMac;
        youtubeMeasurement.modemMac = modemMac;
        youtubeMeasurement.latency = latency;
        youtubeMeasurement.quality = quality;
        youtubeMeasurement.companyId = CompanyID;
        youtubeMeasurement.customerId = "Background";

        azureApiService.postYoutubeMeasurements(youtubeMeasurement).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "New youtube latency and quality results uploaded successfully!");
                } else {
                    Log.d(TAG, "New youtube latency and quality results not uploaded to cloud!");
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(TAG, "New youtube latency and quality results are not uploaded to cloud!");
            }
        });
    }

    //##############################################################################################

    public void discoverNetwork() {
        // Moves discover off the caller's thread. Because the executor has one thread, discovery
        // passes queue up instead of overlapping.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                discover();
            }
        });
    }

    private void discover() {
        usersIpAddress = NetworkHelper.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());

        class ScanOperation extends AsyncTask<Void, Void, Void> {
            @Override
            protected void onPreExecute() {
                // Clears the previous pass before any ping thread starts writing, so the map holds
                // only hosts seen in this sweep.
                macIP.clear();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                ExecutorService pool = Executors.newFixedThreadPool(256);
                String subnet = usersIpAddress.substring(0, usersIpAddress.lastIndexOf("."));
                for(int i = 0; i < 255; i++) {
                    String host = subnet + "." + i;
                    pool.execute(pingRunnable(host));
                }
                pool.shutdown();
                try {
                    // Waits at most 5 s and then returns even if some pings are still running.
                    // Those tasks are not interrupted and may still write to macIP after the UPnP
                    // step has started.
                    pool.awaitTermination(5000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // Nothing to do
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // AsyncTask runs onPostExecute on the main thread. The blocking socket work is
                // therefore handed back to the executor, and the router MAC is read here and
                // passed along.
                final String currentConnectedRouterMac = NetworkHelper.getConnectedRouterMac(wifiManager);

                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        fetchAllUpnpDevices(deviceMac, currentConnectedRouterMac, macIP);
                    }
                });
            }
        }

        new ScanOperation().execute();
    }

    /**
     * Pings one host with a 1 s reachability timeout. On success, it reads the whole ARP table and
     * records every valid entry with this host's round-trip time. A MAC's stored time therefore
     * comes from whichever successful ping last read the table.
     */
    Runnable pingRunnable(final String host) {
        return new Runnable() {
            public void run() {
                try {
                    InetAddress inetAddress = InetAddress.getByName(host);
                    long timeBefore = System.nanoTime();
                    if(inetAddress.isReachable(1000)) {
                        long rtt = System.nanoTime() - timeBefore;
                        // Each line of the kernel ARP table lists, in order, IP address, hardware
                        // type, flags, hardware address, mask and device, so field 0 is the IP and
                        // field 3 is the MAC.
                        BufferedReader arpFile = new BufferedReader(new FileReader("/proc/net/arp"));
                        String line;
                        while ((line = arpFile.readLine()) != null) {
                            // Splitting on runs of spaces turns the header line into words, so its
                            // field 3 is "type". That fails the MAC pattern below, which keeps the
                            // header out of the map.
                            String [] pingLineArr = line.split(" +");
                            if (pingLineArr!= null && pingLineArr.length >= 4) {
                                String mac = pingLineArr[3]; //MAC ADDRESS
                                //Checking if the mac address format is correct
                                if (mac.matches("..:..:..:..:..:..")) {
                                    // The pattern only checks the shape, six colon-separated pairs
                                    // of any characters. Entries whose hardware address is all
                                    // zeros are then left out.
                                    if(!mac.equals("00:00:00:00:00:00")) {
                                        macIP.put(mac, new Pair<>(pingLineArr[0], rtt));
                                    }
                                }
                            }
                        }
                        arpFile.close();
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * The parameters shadow the static maps of the same names; fetchAllUpnpDevices passes the
     * statics in. Each ARP entry becomes one Ping, and a description is attached when its IP is a
     * key in ipDeviceDescriptions.
     */
    public void postPingResultsToServer(final String staMac, String modemMac, Map<String, Pair<String, Long>> macIP, Map<String,List<String>> ipDeviceDescriptions) {
        final PingGroup pingGroup = new PingGroup();
        pingGroup.companyId = CompanyID;
        pingGroup.customerId = "tt";
        pingGroup.staMac = staMac;
        pingGroup.modemMac = modemMac;

        Log.d(TAG, macIP.toString());

        for (Map.Entry<String, Pair<String, Long>> entry : macIP.entrySet()) {
            Ping pingMeasurement = new Ping();

            pingMeasurement.macAddress = entry.getKey();
            pingMeasurement.ipAddress = entry.getValue().first; // IP Address
            // This is the nanosecond value measured in pingRunnable, not milliseconds.
            pingMeasurement.pingTime = entry.getValue().second; // Round trip time in ns

            // Map keys are unique, so this loop attaches at most one description per Ping. The
            // list positions 0, 1 and 2 must stay in the order fetchAllUpnpDevices stores them.
            for (Map.Entry<String,List<String>> entryDescription : ipDeviceDescriptions.entrySet()) {
                if (entryDescription.getKey().equals(pingMeasurement.ipAddress)) {
                    DeviceDescription deviceDescription = new DeviceDescription();

                    deviceDescription.manufacturer = entryDescription.getValue().get(0);
                    deviceDescription.modelName = entryDescription.getValue().get(1);
                    deviceDescription.modelNumber = entryDescription.getValue().get(2);

                    pingMeasurement.descriptionsDevice.add(deviceDescription);
                }
            }

            pingGroup.pingMeasurements.add(pingMeasurement);
        }

        // Sent even when both maps are empty, because this call always ends a discovery pass.
        azureApiService.postPing(pingGroup).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "New ping results uploaded successfully to cloud.");
                } else {
                    Log.w(TAG, "New ping results could not upload to cloud.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.w(TAG, "New ping results could not upload to cloud.");
            }
        });
    }

    /**
     * Sends one SSDP M-SEARCH, collects every reply until a 20 s silence, downloads and parses
     * each distinct device description, and then uploads the merged ping results.
     */
    private void fetchAllUpnpDevices(final String staMac, final String modemMac, final Map<String, Pair<String, Long>> macIP) {
        // Cleared first so that the descriptions stored here belong to this pass only.
        ipDeviceDescriptions.clear();

        // Android's Wi-Fi stack may filter incoming multicast traffic unless a multicast lock is
        // held, so the lock stays held for the whole receive loop.
        WifiManager.MulticastLock multicastLock = wifiManager.createMulticastLock("The Lock");

        multicastLock.acquire();

        DatagramSocket clientSocket = null;
        List<String> seenDescriptionUrls = new ArrayList<String>();

        try {
            // Binds local port 1900, the SSDP port, so that replies to this search arrive on this
            // socket.
            clientSocket = new DatagramSocket(1900);
            InetAddress ssdpAddress = InetAddress.getByName(System.getProperty("ambeent.ssdp.address", "239.255.255.250"));
            clientSocket.setReuseAddress(true);

            // The HOST header is fixed to the default SSDP group even when the property selects
            // another address.
            String message = "M-SEARCH * HTTP/1.1\r\n" +
                    "HOST: 239.255.255.250:1900\r\n" +
                    "MAN: \"ssdp:discover\"\r\n" + // Protocol ssdp:discover
                    "MX: 1\r\n" + // How many seconds to wait for response
                    "ST: ssdp:all\r\n" + // All devices and services
                    "\r\n";

            DatagramPacket sendPacket = new DatagramPacket(message.getBytes(), message.length(), ssdpAddress,
                    Integer.getInteger("ambeent.ssdp.port", 1900));
            // Each receive waits up to 20 s, so the loop below ends about 20 s after the last
            // reply.
            clientSocket.setSoTimeout(20000);
            clientSocket.send(sendPacket);

            // The loop ends when receive waits 20 s with no reply and throws
            // SocketTimeoutException, an IOException. The catch then falls through to releasing
            // the lock and posting the ping results. A reply that can't be read, or whose
            // description URL was already seen, is skipped.
            while (true) {
                // A reply longer than 10 KiB is truncated to the buffer, and getLength then
                // reports only the bytes kept.
                DatagramPacket datagramPacket = new DatagramPacket(new byte[10 * 1024], 10 * 1024);

                clientSocket.receive(datagramPacket);

                String response = new String(datagramPacket.getData(), 0, datagramPacket.getLength());

                // Extracts the description URL from the SSDP reply. A null result means the reply
                // is skipped.
                String descriptionUrl = UPnPResponseParser.parseUPnPResponse(response);

                if (descriptionUrl == null) {
                    continue;
                }
                else if (seenDescriptionUrls.contains(descriptionUrl)) {
                    continue;
                }
                else {
                    seenDescriptionUrls.add(descriptionUrl);
                }

                // Downloads the description XML synchronously on the executor thread. A null
                // result skips this device.
                String upnpXmlString = HttpHelper.downloadUrl(descriptionUrl);

                if (upnpXmlString == null) {
                    continue;
                }

                // The first three parsed values are stored in manufacturer, model name, model
                // number order, as postPingResultsToServer expects.
                String[] upnpXMLData = UPnPResponseParser.parseAllUPnPXMLData(upnpXmlString);

                if (upnpXMLData == null) {
                    continue;
                }

                InetAddress inetAddress = InetAddress.getByName(new URL(descriptionUrl).getHost());
                ipDeviceDescriptions.put(inetAddress.getHostAddress(), Arrays.asList(upnpXMLData[0], upnpXMLData[1], upnpXMLData[2]));
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (clientSocket != null) {
                clientSocket.close();
            }
        }

        // Reached after the receive timeout ends the loop, or after any other IOException. The
        // lock is released and the merged results are posted in either case.
        multicastLock.release();
        postPingResultsToServer(staMac, modemMac, macIP, ipDeviceDescriptions);
    }
}
