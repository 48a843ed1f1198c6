/*
 * Keeps the app's Wi-Fi state for the UI and syncs it with remote services. Callers hand in scan,
 * connectivity and location LiveData, which are merged into this class's observables. Each scan
 * list recomputes the connected access point's fidelity, and each new location uploads the latest
 * scan list once fidelity has moved by at least 5. The connected router is read from AppDatabase,
 * or found by SSDP/UPnP discovery or a brand lookup by MAC; every such result goes through
 * saveRouter. Database writes and UPnP discovery run on one single-thread executor, and work that
 * must add LiveData sources is posted back to the main looper first.
 */
package com.telmemex.ambeent.micro.database;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telmemex.ambeent.micro.httpclient.IRest;
import com.telmemex.ambeent.micro.httpclient.ServiceGenerator;
import com.telmemex.ambeent.micro.httpclient.SpeedTest;
import com.telmemex.ambeent.micro.httpclient.pojos.Measurement;
import com.telmemex.ambeent.micro.httpclient.pojos.MeasurementGroup;
import com.telmemex.ambeent.micro.httpclient.pojos.OptimizationPatchRequest;
import com.telmemex.ambeent.micro.httpclient.pojos.OptimizationPostRequest;
import com.telmemex.ambeent.micro.httpclient.pojos.Router;
import com.telmemex.ambeent.micro.httpclient.pojos.UnsupportedRouter;
import com.telmemex.ambeent.micro.parsers.UPnPResponseParser;
import com.telmemex.ambeent.micro.utils.HttpHelper;
import com.telmemex.ambeent.micro.utils.NetworkHelper;
import com.telmemex.ambeent.micro.utils.SystemHelper;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One shared instance. Its mutable fields (mRouter, mHostedRouters, mRetry, mLastMac) are read and
 * written from LiveData observers, Retrofit callbacks and the executor without any locking.
 */
public class AppRepository {

    /**
     * Sent as companyId with every measurement group and speed test, and added to the speed
     * analytics event text.
     */
    public static final String CompanyID = "YOUR_COMPANY_ID";

    private static final String TAG = AppRepository.class.getSimpleName();

    private static AppRepository ourInstance;

    /**
     * Creates the instance on the first call only. Later calls ignore their context, so the first
     * caller's context fixes the database, geocoder, analytics instance and the application
     * context that gives the WifiManager.
     */
    public static AppRepository getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new AppRepository(context);
        }
        return ourInstance;
    }

    private WifiManager wifiManager;
    private AppDatabase db;
    private Geocoder geocoder;
    private FirebaseAnalytics analytics;
    private FirebaseRemoteConfig remoteConfig;

    // api services
    private IRest azureApiService;
    private IRest service5050;
    private IRest service5000;

    // executor
    private Executor executor = Executors.newSingleThreadExecutor();

    // live datas
    private MediatorLiveData<RouterEntity> mConnectedRouter = new MediatorLiveData<>();
    /**
     * Holds the newest non-empty scan list. The location observer reads its current value to build
     * an upload.
     */
    private final MediatorLiveData<List<ScanResult>> mScanResultList = new MediatorLiveData<>();
    private final MediatorLiveData<Boolean> mWifiConnected = new MediatorLiveData<>();
    /**
     * Set on the main thread by the scan observer and read by the location observer when deciding
     * whether to upload. It stays null until the connected BSSID has appeared in a scan.
     */
    private final MutableLiveData<Integer> mFidelity = new MutableLiveData<>();
    private final MediatorLiveData<Location> mLocation = new MediatorLiveData<>();
    /**
     * Posted values: -1 means optimization is unavailable, 0 means the current channel is already
     * optimal, any other number is the suggested channel, and null (after resetOptimalChannel)
     * clears the suggestion.
     */
    private final MutableLiveData<Integer> mOptimalChannel = new MutableLiveData<>();
    /**
     * Raw "speed" string from the server's last-speed response. It is null when that key is
     * missing.
     */
    private final MutableLiveData<String> mLastSpeed = new MutableLiveData<>();

    /**
     * Static and public, so it is shared beyond this instance. fetchRouter posts true to it when
     * UPnP discovery returns a router.
     */
    public static MutableLiveData<Boolean> mModelVerify = new MutableLiveData<>();


    // Hosted Routers
    private List<Router> mHostedRouters = new ArrayList<>();
    /**
     * Set only after a successful, non-empty hosted-router response. Until then each call to
     * fetchHostedRouters sends the request again.
     */
    private boolean mHostedRoutersFetched;
    /**
     * Last router record fetched from the server. bindRouterWithDevice needs it, and
     * updateRouterInfo edits and sends it back.
     */
    private Router mRouter;

    /**
     * Reset to 0 by every refresh. The post-increment test in the observer lets only the first
     * "unknown" emission trigger a new lookup.
     */
    private int mRetry;

    private String usersIpAddress;
    private String deviceMac;
    /**
     * Address of the latest refresh. saveRouter compares each incoming router against it before
     * publishing.
     */
    private String mLastMac;
    /**
     * Fidelity value of the last location-triggered upload. It starts at 0, so the first upload
     * needs a fidelity at least 5 away from 0.
     */
    private int mLastUploadedFidelity;

    public static final Map<String, Pair<String, Long>> macIP = new HashMap<>();
    public static final Map<String, List<String>> ipDeviceDescriptions = new HashMap<>();

    public int getLastUploadedFidelity() {
        return mLastUploadedFidelity;
    }

    /**
     * After a reset, the next location update uploads as soon as the current fidelity is 5 or more
     * away from 0.
     */
    public void resetLastUploadedFidelity() {
        mLastUploadedFidelity = 0;
    }

    public LiveData<RouterEntity> getConnectedRouterObservable() {
        return mConnectedRouter;
    }

    public LiveData<List<ScanResult>> getScanResultListObservable() {
        return mScanResultList;
    }

    public LiveData<Boolean> getWifiConnectivityObservable() {
        return mWifiConnected;
    }

    public LiveData<Integer> getFidelityObservable() {
        return mFidelity;
    }

    public LiveData<Integer> getOptimalChannelObservable() {
        return mOptimalChannel;
    }

    public LiveData<Location> getLocationObservable() {
        return mLocation;
    }

    public LiveData<String> getLastSpeed() {
        return mLastSpeed;
    }

    public LiveData<Boolean> getModelVerifyObservable() {
        return mModelVerify;
    }

    /**
     * Registers another scan-list source. Each non-empty emission replaces the merged list and may
     * recompute fidelity; setValue means emissions are expected on the main thread.
     */
    public void addScanResultDataSource(LiveData<List<ScanResult>> newScanResultListLiveData) {
        mScanResultList.addSource(newScanResultListLiveData, newScanResultList -> {
            // Null or empty scans are ignored, so observers keep the previous list and fidelity
            // stays as it was.
            if (newScanResultList == null || newScanResultList.isEmpty()) {
                return;
            }

            // post the value to the live data
            mScanResultList.setValue(newScanResultList);

            // If the device reports no connection info, the list is still published but fidelity
            // is not touched.
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                return;
            }

            // The connected BSSID is null when no access point is associated, and in that case
            // fidelity is left unchanged.
            String connectedBssid = wifiInfo.getBSSID();
            if (connectedBssid == null) {
                return;
            }

            // BSSIDs are compared in upper case so the connected BSSID and scan entries match
            // regardless of letter case.
            connectedBssid = connectedBssid.toUpperCase();

            // recalculate fidelity for the connected access point on a valid channel
            for (ScanResult scanResult : newScanResultList) {
                String bssid = scanResult.BSSID;
                // Only an entry for the connected BSSID whose frequency maps to a non-zero channel
                // triggers the calculation. A frequency that convertFrequencyToChannel maps to 0
                // is skipped.
                if (bssid.toUpperCase().equals(connectedBssid)
                        && NetworkHelper.convertFrequencyToChannel(scanResult.frequency) != 0) {
                    // Fidelity is computed from the whole scan list for the connected BSSID. If
                    // the BSSID appears twice, the value is simply set again.
                    int fidelity = NetworkHelper.calculateFidelity(connectedBssid, newScanResultList);
                    mFidelity.setValue(fidelity);
                }
            }
        });
    }

    public void removeScanResultDataSource(LiveData<List<ScanResult>> newScanResultListLiveData) {
        mScanResultList.removeSource(newScanResultListLiveData);
    }

    /**
     * Forwards every non-null connectivity value from the given source into the merged observable.
     */
    public void addWifiConnectedDataSource(LiveData<Boolean> newWifiConnectedLiveData) {
        mWifiConnected.addSource(newWifiConnectedLiveData, connected -> {
            if (connected == null) {
                return;
            }

            // post the value
            mWifiConnected.setValue(connected);
        });
    }

    public void removeWifiConnectedDataSource(LiveData<Boolean> newWifiConnectedLiveData) {
        mWifiConnected.removeSource(newWifiConnectedLiveData);
    }

    /**
     * Each new location is republished. It can also trigger a measurement upload built from the
     * current scan list and fidelity.
     */
    public void addLocationDataSource(LiveData<Location> newLocationLiveData){
        mLocation.addSource(newLocationLiveData, newLocation->{
            if (newLocation == null){
                return;
            }

            // post the value
            mLocation.postValue(newLocation);

            // These are snapshots of the other observables at this moment. No upload happens until
            // at least one non-empty scan and one fidelity value exist.
            List<ScanResult> scanResults = mScanResultList.getValue();
            Integer fidelity = mFidelity.getValue();

            if (fidelity != null && scanResults != null && !scanResults.isEmpty()) {
                // Example: last uploaded 40 and current 43 gives a difference of 3, so nothing is
                // sent. A current value of 46 gives 6, so 46 is recorded and an upload starts. The
                // recorded value is updated before the upload, even if the upload later fails.
                if (Math.abs(mLastUploadedFidelity-fidelity) >= 5) {
                    mLastUploadedFidelity = fidelity;
                    // The station MAC is read again here, upper-cased, rather than taken from
                    // deviceMac.
                    postScanResultsToServer(SystemHelper.getDeviceMac().toUpperCase(), newLocation, scanResults, fidelity);
                }
            }
        });
    }

    public void removeLocationDataSource(LiveData<Location> newLocationLiveData){
        mLocation.removeSource(newLocationLiveData);
    }

    /**
     * Starts resolving the router for this MAC. Because it adds a LiveData source, callers must be
     * on the main thread, which is why background work posts back to the main looper before
     * calling it.
     */
    public void refreshConnectedRouter(String macAddress){
        mLastMac = macAddress;
        mRetry = 0;
        Log.d("FOLLOW", "mRetry = 0");
        // Each emission of this query runs the observer below again, so a later insert by
        // saveRouter can be picked up by the same source.
        LiveData<RouterEntity> connectedRouter = db.routerDao().getRouterByMacAddress(macAddress);
        // This source is removed only after a router has been posted from the third branch. Until
        // then, every new emission from the query runs this callback again. A stored router whose
        // brand is "unknown" is fetched again once per refresh, counted by mRetry.
        mConnectedRouter.addSource(connectedRouter, routerEntity -> {
            // No stored row yet: discovery starts, and the source stays attached so the row
            // written by saveRouter is emitted back here.
            if (routerEntity == null) {
                // fetch from the UPnP device if possible
                fetchRouter(macAddress);
            } else if (routerEntity.getBrand().equals("unknown") && mRetry++ == 0) {
                // A stored router with brand "unknown" is refreshed once per refresh call: last
                // speed is fetched and discovery runs again. A second "unknown" emission fails the
                // mRetry test and is posted as it is.
                getLastSpeed(macAddress);
                fetchRouter(macAddress);
            } else {
                // stop observing the existing source
                mConnectedRouter.removeSource(connectedRouter);

                // post the value
                mConnectedRouter.postValue(routerEntity);

                // Get Last Speed
                getLastSpeed(macAddress);
            }
        });
    }

    /**
     * Central sink for every discovered router. Because it only uses postValue and executor work,
     * it can be called from the executor thread as well as from Retrofit callbacks.
     */
    private void saveRouter(RouterEntity connectedRouter){
        // The router is published, stored and reported only when its MAC passes the == check
        // against mLastMac. Results whose MAC fails that check are dropped without any effect.
        if(connectedRouter.getMacAddress() == mLastMac){
            mConnectedRouter.postValue(connectedRouter);

            // save it to the DB
            executor.execute(() -> db.routerDao().insertRouter(connectedRouter));

            // send model info to the server
            updateRouterInfo(connectedRouter.getMacAddress(), connectedRouter.getBrand(), connectedRouter.getModel());
        }
    }

    /**
     * Writes the credentials on the executor, then refreshes on the main looper. The refresh
     * therefore reads the row after the update.
     */
    public void updateRouterCredentials(String macAddress, String username, String password) {
        executor.execute(() -> {
            db.routerDao().updateRouterCredentials(macAddress, username, password);
            // Posted to the main looper because refreshConnectedRouter adds a MediatorLiveData
            // source, which LiveData allows only on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> refreshConnectedRouter(macAddress));
        });
    }

    /**
     * Same write-then-refresh order as updateRouterCredentials, but for the model column.
     */
    public void updateRouterModel(String macAddress, String model){
        executor.execute(() -> {
            db.routerDao().updateRouterModel(macAddress, model);
            new Handler(Looper.getMainLooper()).post(() -> refreshConnectedRouter(macAddress));
        });

        // The server update runs right away, not after the database write. Passing "unknown" as
        // the brand makes updateRouterInfo keep the brand the server already has.
        updateRouterInfo(macAddress, "unknown", model);   // update router info to server with model and "unknown" brand
    }

    /**
     * Runs on the executor because UPnP discovery blocks on a socket for up to the receive
     * timeout.
     */
    private void fetchRouter(String macAddress){
        executor.execute(() -> {
            RouterEntity routerEntity = fetchRouterInfoViaUPnP(macAddress);

            if (routerEntity != null) {
                // Posted whenever discovery produced a router, even one whose brand is still
                // "unknown".
                mModelVerify.postValue(true);
                saveRouter(routerEntity);
                // If UPnP gave a router without a brand, it is saved first and the MAC-based brand
                // lookup then runs as a second attempt. That lookup saves again through saveRouter
                // if it succeeds.
                if(routerEntity.getBrand().equalsIgnoreCase("unknown")){    // model and brand are not fetched
                    fetchRouterBrandFromAPI(macAddress);
                }
            } else {
                fetchRouterBrandFromAPI(macAddress);
            }
        });
    }

    /**
     * Sends one SSDP M-SEARCH for an Internet gateway device, reads the first reply, downloads the
     * description URL it names and builds a RouterEntity from the parsed fields. It returns null
     * when any step yields nothing or throws an IOException.
     */
    private RouterEntity fetchRouterInfoViaUPnP(String macAddress) {
        RouterEntity returnValue = null;

        // a lock is needed since upnp protocol requires multicasting
        WifiManager.MulticastLock lock = wifiManager.createMulticastLock("The Lock");
        // Android drops incoming multicast packets unless a WifiManager multicast lock is held.
        // The lock is released after the try block, whatever the result.
        lock.acquire();

        // The socket binds local port 1900 and try-with-resources closes it on every path.
        try (DatagramSocket s = new DatagramSocket(1900)) {
            // The target address can be overridden by the system property "ambeent.ssdp.address";
            // otherwise the SSDP multicast group is used.
            InetAddress internetAddress = InetAddress.getByName(System.getProperty("ambeent.ssdp.address", "239.255.255.250"));
            s.setReuseAddress(true);

            // The MX of 1 second allows devices to delay their reply up to one second. ST limits
            // replies to Internet gateway devices.
            String msg = "M-SEARCH * HTTP/1.1\r\n" +
                    "HOST: 239.255.255.250:1900\r\n" +
                    "MAN: \"ssdp:discover\"\r\n" +
                    "MX: 1\r\n" +
                    "ST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n\r\n";

            byte[] message = msg.getBytes();
            // The target port can be overridden by the system integer property
            // "ambeent.ssdp.port"; it defaults to 1900.
            DatagramPacket packet = new DatagramPacket(message, message.length, internetAddress, Integer.getInteger("ambeent.ssdp.port", 1900));
            // With no reply within 10 seconds, receive throws SocketTimeoutException, an
            // IOException, so the method returns null.
            s.setSoTimeout(10_000);
            s.send(packet);

            packet = new DatagramPacket(new byte[1024], 1024);
            // Only the first datagram is read, into a 1024-byte buffer, so a longer reply is cut
            // to 1024 bytes.
            s.receive(packet);

            String url = UPnPResponseParser.parseUPnPResponse(new String(packet.getData(), 0, packet.getLength()));

            if (url != null) {
                String payload = HttpHelper.downloadUrl(url);
                if (payload != null) {
                    // The array is read as three fields. The analytics code below labels them
                    // manufacturer, model name and model number.
                    String[] result = UPnPResponseParser.parseUPnPXMLData(payload);
                    if (result != null) {
                        returnValue = UPnPResponseParser.createRouter(macAddress, result);

                        sendUPnPResultsToAnalytics(result);
                    }
                }
            }
        } catch (IOException e) {
            // Network, timeout and download I/O errors all end here, and returnValue stays null.
            e.printStackTrace();
        }

        lock.release();

        return returnValue;
    }

    /**
     * Looks up the brand for a MAC on service5050 and saves a router with model fields set to
     * "unknown". Nothing is saved if the call fails.
     */
    private void fetchRouterBrandFromAPI(String macAddress){
        // http request for routerBrand with retrofit:
        while(! NetworkHelper.hasActiveInternetConnection()){
            Log.d("INTERNET","NO INTERNET");
        }

        service5050.getRouterBrand(macAddress).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if(response.isSuccessful() && response.body() != null){
                    String routerBrand;
                    try {
                        // The body is expected to be a quoted string. If it cannot be read, a
                        // quoted "unknown" is used instead, so parsing continues the same way.
                        routerBrand = response.body().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        routerBrand =  "\"unknown\"";
                    }
                    String[] payload = new String[3];
                    // Takes the text between the first two double quotes. For example, the body
                    // "\"Foo\"" splits into "" and "Foo", so the brand is Foo.
                    payload[0] = routerBrand.split("\"")[1];
                    payload[1] = "unknown";
                    payload[2] = "unknown";
                    RouterEntity routerEntity = UPnPResponseParser.createRouter(macAddress, payload);
                    saveRouter(routerEntity);
                } else Log.d(TAG,"Brand check failed");
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(TAG,"Brand check failed #2");
            }
        });
    }

    /**
     * Loads the routers already bound to this device, keyed by the device MAC. An empty list
     * counts as not fetched, so the next call tries again.
     */
    private void fetchHostedRouters() {
        if (mHostedRoutersFetched) {
            return;
        }

        azureApiService.getHostedRouters(SystemHelper.getDeviceMac().toUpperCase()).enqueue(new Callback<List<Router>>() {
            @Override
            public void onResponse(Call<List<Router>> call, Response<List<Router>> response) {
                if (!response.isSuccessful() || response.body() == null || response.body().isEmpty()) {
                    Log.d(TAG, "Hosted routers are not fetched successfully");
                } else {
                    Log.d(TAG, "Hosted routers are fetched successfully");
                    // insert to list
                    mHostedRouters.clear();
                    // The list is cleared and refilled instead of appended, so repeated fetches do
                    // not create duplicates.
                    mHostedRouters.addAll(response.body());
                    mHostedRoutersFetched = true;
                }
            }

            @Override
            public void onFailure(Call<List<Router>> call, Throwable t) {
                Log.d(TAG, "Hosted routers are not fetched successfully #2");
            }
        });
    }

    /**
     * Only refreshes the cached mRouter; the caller gets no result.
     */
    private void getRouterInfo(String macAddress) {
        azureApiService.getRouterInfo(macAddress).enqueue(new Callback<Router>() {
            @Override
            public void onResponse(Call<Router> call, Response<Router> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    Log.d(TAG, "Router info is not fetched successfully");
                } else {
                    Log.d(TAG, "Router info is fetched successfully");
                    mRouter = response.body();
                }
            }

            @Override
            public void onFailure(Call<Router> call, Throwable t) {
                Log.d(TAG, "Router info is not fetched successfully #2");
            }
        });
    }

    /**
     * Public and asynchronous: the result arrives later through the mLastSpeed observable.
     */
    public void getLastSpeed(String macAddress) {

        azureApiService.getLastSpeed(macAddress).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d(TAG, "Last Speed response " + response);
                if (response.isSuccessful() && response.body() != null) {
                    Log.d(TAG, "Last Speed is fetched successfully");

                    String speed;
                    try {
                        speed = response.body().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // An unread body holds no JSON object, so no last speed is posted.
                        return;
                    }

                    Gson gson = new Gson();
                    // The body must be a JSON object with string values. For example,
                    // {"speed":"54"} posts "54", and an object without "speed" posts null.
                    Map<String, String> map = gson.fromJson(speed, new TypeToken<HashMap<String, String>>() {
                    }.getType());

                    mLastSpeed.postValue(map.get("speed"));
                    Log.d(TAG, "Last Speed is " + map.get("speed"));

                } else {
                    Log.d(TAG, "Last Speed is not fetched successfully");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(TAG, "Last Speed is not fetched successfully #2");
            }
        });

    }

    /**
     * Read-modify-write against the server: the current record is fetched, the brand and model are
     * changed, and the whole record is sent back. The cached mRouter is replaced on the way.
     */
    private void updateRouterInfo(String macAddress, String brand, String model) {
        azureApiService.getRouterInfo(macAddress).enqueue(new Callback<Router>() {
            @Override
            public void onResponse(Call<Router> call, Response<Router> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    Log.d(TAG, "Router info is not fetched successfully");
                } else {
                    Log.d(TAG, "Router info is fetched successfully");
                    mRouter = response.body();
                    // Brand "unknown" leaves the server's brand unchanged, so a known brand is
                    // never overwritten with "unknown".
                    if(!brand.equals("unknown")) {
                        mRouter.brand = brand;
                    }
                    // The model is always overwritten, including with "unknown", when the caller
                    // has no model.
                    mRouter.model = model;

                    // update router
                    azureApiService.updateRouterInfo(mRouter).enqueue(new Callback<Router>() {
                        @Override
                        public void onResponse(Call<Router> call, Response<Router> response) {
                            Log.d(TAG, "Router info is updated successfully");
                        }

                        @Override
                        public void onFailure(Call<Router> call, Throwable t) {
                            Log.d(TAG, "Router info is not updated successfully");
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<Router> call, Throwable t) {
                Log.d(TAG, "Router info is not fetched successfully #2");
            }
        });
    }

    // bind current router with a device in  database
    public void bindRouterWithDevice(String macAddress) {
        // if device is already binded, return
        for (Router r : mHostedRouters) {
            // Already bound when any hosted router has an exactly equal MAC string; the comparison
            // is case-sensitive.
            if (r.macAddress.equals(macAddress)) {
                Log.d(TAG, "Device is already binded");
                return;
            }
        }

        // if !, do a request and insert to database
        if (mRouter != null) {
            // Binding needs a fetched mRouter. Without one the call does nothing, and nothing is
            // retried later.
            azureApiService.insertDeviceHost(SystemHelper.getDeviceMac().toUpperCase(), mRouter).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        Log.d(TAG, "Device binded successfully");
                        // Adding the bound router locally makes a later call for the same MAC
                        // return early without a request.
                        mHostedRouters.add(mRouter);
                    } else {
                        Log.d(TAG, "Device is not binded successfully");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.d(TAG, "Device is not binded successfully #2");
                }
            });
        }
    }

    /**
     * Posts the channel suggestion to mOptimalChannel. On 2.4 GHz it is computed on the device; on
     * other bands service5000 is asked using a history length from remote config.
     */
    public void fetchOptimalChannel(String macAddress, String countryCode) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // The channel comes from the current connection's frequency, so it reflects the band the
        // device is on right now.
        int connectedChannel = NetworkHelper.convertFrequencyToChannel(wifiInfo.getFrequency());
        // Channel numbers below 14 are treated as 2.4 GHz, as the comment below says, and handled
        // entirely on the device.
        if (connectedChannel < 14) {
            // 2.4 GHz: find the best channel locally
            int localOptimalChannel = NetworkHelper.calculateBestAvailableChannel(wifiManager, countryCode);
            Log.d(TAG, "Calculated best channel locally: " + localOptimalChannel);
            // Example: connected on 6 and best is 6 posts 0 (already optimal). Connected on 1 and
            // best is 11 posts 11.
            if (localOptimalChannel == connectedChannel) {
                mOptimalChannel.postValue(0);
            } else {
                mOptimalChannel.postValue(localOptimalChannel);
            }

            return;
        }

        List<String> macAddressList = new ArrayList<>();
        macAddressList.add(macAddress);

        OptimizationPostRequest request = new OptimizationPostRequest();
        // Remote config returns a double, and the cast truncates it. For example, 7.9 becomes a
        // history of 7.
        request.history = (int) remoteConfig.getDouble("measurement_history");
        // if connected to 2.4 GHz network
        if (connectedChannel < 14) {
            request.twoDotFourGHz = macAddressList;
        } else {
            request.fiveGHz = macAddressList;
        }

        // The server reply is a JSON map from MAC address to channel. Any failure posts -1 so the
        // UI can hide the suggestion.
        service5000.checkOptimization(request).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    // optimization not available
                    Log.d(TAG, "Optimal channel could not be fetched");
                    mOptimalChannel.postValue(-1);
                } else {
                    String data;
                    try {
                        data = response.body().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // An unreadable body becomes an empty JSON object. The lookup below then
                        // finds no entry and posts -1.
                        data = "{}";
                    }

                    // response maps mac addresses to channels
                    Gson gson = new Gson();
                    Type type = new TypeToken<HashMap<String, Integer>>() {
                    }.getType();
                    Map<String, Integer> map = gson.fromJson(data, type);
                    // The lookup uses the MAC exactly as the caller passed it, so its case must
                    // match the server's keys.
                    Integer optimalChannel = map.get(macAddress);
                    Log.d(TAG, "Optimal channel : " + optimalChannel);
                    // Example: connected on 40 with {"<mac>":36} posts 36, {"<mac>":40} posts 0,
                    // and a map without the MAC posts -1.
                    if (optimalChannel == null) {
                        // hide optimization
                        mOptimalChannel.postValue(-1);
                    } else if (optimalChannel == connectedChannel) {
                        // connected channel is already the optimal channel
                        mOptimalChannel.postValue(0);
                    } else {
                        // give best channel to user
                        mOptimalChannel.postValue(optimalChannel);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // optimization not available
                Log.d(TAG, "Optimal channel could not be fetched #2");
                mOptimalChannel.postValue(-1);
            }
        });
    }

    /**
     * Uses setValue, so it must be called on the main thread. It clears any suggestion the UI is
     * showing.
     */
    public void resetOptimalChannel() {
        mOptimalChannel.setValue(null);
    }

    /**
     * Asks the server to record a channel change for the router, tagged with this device's MAC.
     * The result is only logged.
     */
    public void patchOptimization(String macAddress, int channelToChange) {
        OptimizationPatchRequest request = new OptimizationPatchRequest();
        request.staMac = SystemHelper.getDeviceMac().toUpperCase();
        request.macAddress = macAddress;
        request.channel = channelToChange;

        azureApiService.patchOptimization(request).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    Log.d(TAG, "New channel could not be patched!");
                } else {
                    Log.d(TAG, "New channel patched successfully!");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(TAG, "New channel could not be patched! #2");
            }
        });
    }

    /**
     * Everything runs inside one catch-all, so any exception drops this upload without a retry,
     * such as a geocoder I/O error. An empty geocoder result gives country "00", and with no
     * connected BSSID no measurement is marked connected.
     */
    private void postScanResultsToServer(String staMac, Location location, List<ScanResult> scanResults, int fidelity) {
        try {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            // A blocking reverse-geocode for one address. Its result only supplies the country
            // code.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            String country = addresses.isEmpty() ? "00" : addresses.get(0).getCountryCode();

            long timestamp = SystemHelper.getCurrentTimeSeconds();

            MeasurementGroup measurementGroup = new MeasurementGroup();
            measurementGroup.staMac = staMac;
            measurementGroup.latitude = latitude;
            measurementGroup.longitude = longitude;
            measurementGroup.timestamp = timestamp;
            measurementGroup.country = country;
            // Marked as a true location with age 0, because the value comes straight from a new
            // location update.
            measurementGroup.trueLocation = true;
            measurementGroup.locationAge = 0L;
            measurementGroup.fidelity = fidelity;
            // The link speed is read at upload time, not at scan time.
            measurementGroup.linkSpeed = wifiManager.getConnectionInfo().getLinkSpeed();
            measurementGroup.companyId = CompanyID;

            Measurement measurement;
            String macAddress;
            String ssid;
            int channel;
            int rssi;
            for (ScanResult scanResult : scanResults) {
                // Example: -92 and 0 are skipped, while -80 and -65 are kept. If every entry is
                // skipped, an empty group is still uploaded.
                if (scanResult.level < -80 || scanResult.level == 0) {
                    // omit lower rssi values like -92
                    // omit zero rssi values
                    continue;
                }
                macAddress = scanResult.BSSID.toUpperCase();
                ssid = scanResult.SSID;
                rssi = scanResult.level;
                // The channel comes from convertFrequencyToChannel, so frequencies it does not map
                // get whatever value it returns, such as 0.
                channel = NetworkHelper.convertFrequencyToChannel(scanResult.frequency);

                measurement = new Measurement();
                measurement.macAddress = macAddress;
                measurement.ssid = ssid;
                measurement.channel = channel;
                measurement.rssi = rssi;
                measurement.timestamp = timestamp;
                // ScanResult.channelWidth exists only from Android M; older versions send 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    measurement.channelWidth = scanResult.channelWidth;
                } else {
                    measurement.channelWidth = 0;
                }

                // mark as connected device
                String connectedMacAddress = NetworkHelper.getConnectedRouterMac(wifiManager);
                if (measurement.macAddress.equals(connectedMacAddress)) {
                    measurement.connected = true;
                }

                measurementGroup.measurements.add(measurement);
                // customerId is set inside the loop, so it is only set when at least one
                // measurement passes the filter.
                measurementGroup.customerId = "-";
            }

            Bundle params = new Bundle();
            // The event packs MAC, coordinates, timestamp, country and fidelity into one
            // dash-separated string.
            params.putString("youtube_param", staMac + " - " + latitude + " - " + longitude + " - " + timestamp + " - " + country + " - " + fidelity);
            analytics.logEvent("post_scan_result_param", params);

            azureApiService.postMeasurement(measurementGroup).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        Log.d(TAG, String.format("New scan results with location uploaded successfully to cloud. Uploaded scan result size is %d", measurementGroup.measurements.size()));
                        Log.d(TAG, String.format("Location: (%f, %f)", latitude, longitude));

                        // After a successful upload, hosted routers are reloaded if not yet
                        // fetched, and router info is fetched only when a connected router is
                        // known and the cached mRouter has a different MAC.
                        fetchHostedRouters();
                        if (mConnectedRouter.getValue() == null) {
                            return;
                        }

                        if (mRouter != null) {
                            if (mRouter.macAddress.equals(mConnectedRouter.getValue().getMacAddress())) {
                                return;
                            }
                        }

                        // update router
                        getRouterInfo(mConnectedRouter.getValue().getMacAddress());
                    } else {
                        Log.d(TAG, String.format("New scan results with location are not uploaded to cloud. Scan result size is %d", measurementGroup.measurements.size()));
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.d(TAG, String.format("New scan results with location are not uploaded to cloud. Scan result size is %d", measurementGroup.measurements.size()));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects at least three fields from the UPnP XML parse and logs them both separately and as
     * one joined string.
     */
    private void sendUPnPResultsToAnalytics(String[] params) {
        Bundle firebaseParams = new Bundle();
        firebaseParams.putString("manufacturer", params[0]);
        firebaseParams.putString("model_name", params[1]);
        firebaseParams.putString("model_number", params[2]);
        firebaseParams.putString("post_youtube_event", params[0] + " - " + params[1] + " - " + params[2]);
        analytics.logEvent("upnp_discovery", firebaseParams);
    }

    /**
     * Logs an analytics event, then uploads the speed test. On success the last speed is fetched
     * again for the connected router, so mLastSpeed can reflect the new result.
     */
    public void postSpeedResultsToServer(String staMac, String connectedMacAddress, Long speed) {
        SpeedTest speedTest = new SpeedTest();
        speedTest.staMac = staMac;
        speedTest.modemMac = connectedMacAddress;
        speedTest.speed = speed;
        speedTest.companyId = CompanyID;

        Bundle firebaseParams = new Bundle();
        firebaseParams.putString("speed", staMac + " - " + connectedMacAddress + " - " + speed + " - " + CompanyID);
        analytics.logEvent("post_youtube_event", firebaseParams);

        // post speedTest
        azureApiService.postSpeedTest(speedTest).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // The refresh is skipped when no connected router, or no MAC for it, has been
                // published.
                if (response.isSuccessful()) {
                    // refresh last speed
                    if(mConnectedRouter.getValue() != null && mConnectedRouter.getValue().getMacAddress() != null)
                        getLastSpeed(mConnectedRouter.getValue().getMacAddress());
                    Log.d(TAG, "New speed test uploaded successfully to cloud.");
                } else {
                    Log.d(TAG, "New speed test are not uploaded to cloud.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(TAG, "New speed test results are not uploaded to cloud.");
            }
        });
    }

    /**
     * Reports a router the app cannot handle, with the user's email and note. The analytics event
     * gets the email and note before the request is sent, and the upload result is only logged.
     */
    public void postRequestEmailModel(String email, String noteOfUser, String connectedMacAddress, String staMac) {
        UnsupportedRouter unsupportedRouter = new UnsupportedRouter();
        unsupportedRouter.email = email;
        unsupportedRouter.noteOfUser = noteOfUser;
        unsupportedRouter.modemMac = connectedMacAddress;
        unsupportedRouter.staMac = staMac;

        Bundle firebaseParams = new Bundle();
        firebaseParams.putString("request_param", email + " - " + noteOfUser);
        analytics.logEvent("post_request_email_model_param", firebaseParams);

        azureApiService.postUnsupportedRouter(unsupportedRouter).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    Log.d(TAG, "New email and model not uploaded!");
                } else {
                    Log.d(TAG, "New email and model uploaded successfully!");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(TAG, "New email and model not uploaded!");
            }
        });
    }

    /**
     * Reached only through getInstance. It builds the three REST clients and starts the
     * hosted-router fetch immediately.
     */
    private AppRepository(Context context) {
        db = AppDatabase.getInstance(context);
        // Taken from the application context so the WifiManager does not hold on to the caller's
        // context.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        deviceMac = SystemHelper.getDeviceMac().toUpperCase();
        geocoder = new Geocoder(context);
        analytics = FirebaseAnalytics.getInstance(context);
        remoteConfig = FirebaseRemoteConfig.getInstance();

        azureApiService = ServiceGenerator.createAzureApiService(IRest.class);
        service5050 = ServiceGenerator.createService5050(IRest.class);
        service5000 = ServiceGenerator.createService5000(IRest.class);
        // This first fetch may fail or return empty. After that, each successful measurement
        // upload calls fetchHostedRouters again.
        fetchHostedRouters();
    }

}
