/*
 * Gives the UI one place to reach the app-wide repository: observable LiveData streams for the
 * connected router, scan results, Wi-Fi connectivity, fidelity, optimal channel, location, last
 * speed and model verification, plus actions that start work on that data. The constructor reads
 * every stream from the singleton repository once and caches it, and the getters hand back those
 * cached references. Every other public method passes its arguments straight to the repository
 * method of the same name, so any state, threading or network behaviour lives there. The
 * add/remove data-source pairs let a screen attach its own LiveData for scan results, connectivity
 * or location and detach it again.
 */
package com.telmemex.ambeent.micro.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.location.Location;
import android.net.wifi.ScanResult;

import com.telmemex.ambeent.micro.database.AppRepository;
import com.telmemex.ambeent.micro.database.RouterEntity;

import java.util.List;

public class MainViewModel extends AndroidViewModel {
    private static final String TAG = MainViewModel.class.getSimpleName();
    /**
     * Obtained with the application context rather than the Application itself, so the repository
     * shares one context with other users of the singleton.
     */
    private AppRepository mRepository;

    private LiveData<RouterEntity> mConnectedRouterObservable;
    private LiveData<List<ScanResult>> mScanResultListObservable;
    private LiveData<Boolean> mWifiConnectedObservable;
    private LiveData<Integer> mFidelityPercentageObservable;
    private LiveData<Integer> mOptimalChannelObservable;
    private LiveData<Location> mLocationObservable;
    private LiveData<String> mLastSpeed;
    private LiveData<Boolean> mModelVerifyObservable;

    public MainViewModel(Application application) {
        super(application);
        // All exclusive objects regarding the main observable object are centralised at the app
        // repository object.
        mRepository = AppRepository.getInstance(application.getApplicationContext());
        // Streams are read once here, so a getter keeps returning the object obtained at
        // construction even if the repository later hands out a different one.
        mConnectedRouterObservable = mRepository.getConnectedRouterObservable();
        mScanResultListObservable = mRepository.getScanResultListObservable();
        mWifiConnectedObservable = mRepository.getWifiConnectivityObservable();
        mFidelityPercentageObservable = mRepository.getFidelityObservable();
        mOptimalChannelObservable = mRepository.getOptimalChannelObservable();
        mLocationObservable = mRepository.getLocationObservable();
        mLastSpeed = mRepository.getLastSpeed();
        mModelVerifyObservable = mRepository.getModelVerifyObservable();
    }


    public LiveData<RouterEntity> getConnectedRouterObservable() {
        return mConnectedRouterObservable;
    }

    public LiveData<Boolean> getWifiConnectivityObservable() {
        return mWifiConnectedObservable;
    }

    public LiveData<Integer> getFidelityObservable() {
        return mFidelityPercentageObservable;
    }

    public LiveData<List<ScanResult>> getScanResultListObservable() {
        return mScanResultListObservable;
    }

    public LiveData<Location> getLocationObservable() {
        return mLocationObservable;
    }

    public LiveData<Integer> getOptimalChannelObservable() {
        return mOptimalChannelObservable;
    }

    public LiveData<String> getLastSpeed() {
        return mLastSpeed;
    }

    public LiveData<Boolean> getModelVerifyObservable() {
        return mModelVerifyObservable;
    }

    /**
     * Fire-and-forget: results reach the UI only through getConnectedRouterObservable, not through
     * a return value.
     */
    public void refreshConnectedRouter(String bssid) {
        mRepository.refreshConnectedRouter(bssid);
    }

    /**
     * The caller keeps the LiveData it adds because the matching remove method needs that instance
     * to detach it, for example when a screen stops observing.
     */
    public void addScanResultDataSource(LiveData<List<ScanResult>> listLiveData) {
        mRepository.addScanResultDataSource(listLiveData);
    }

    public void removeScanResultDataSource(LiveData<List<ScanResult>> listLiveData) {
        mRepository.removeScanResultDataSource(listLiveData);
    }

    public void addWifiConnectedDataSource(LiveData<Boolean> wifiConnectedLiveData) {
        mRepository.addWifiConnectedDataSource(wifiConnectedLiveData);
    }

    public void removeWifiConnectedDataSource(LiveData<Boolean> wifiConnectedLiveData) {
        mRepository.removeWifiConnectedDataSource(wifiConnectedLiveData);
    }

    public void addLocationDataSource(LiveData<Location> locationLiveData) {
        mRepository.addLocationDataSource(locationLiveData);
    }

    public void removeLocationDataSource(LiveData<Location> locationLiveData) {
        mRepository.removeLocationDataSource(locationLiveData);
    }

    /**
     * Only starts the repository call; getOptimalChannelObservable is the channel output this
     * class exposes.
     */
    public void fetchOptimalChannel(String bssid, String countryCode) {
        mRepository.fetchOptimalChannel(bssid, countryCode);
    }

    /**
     * Clears the channel state held by the repository, which the UI then sees through
     * getOptimalChannelObservable.
     */
    public void resetOptimalChannel() {
        mRepository.resetOptimalChannel();
    }

    public void patchOptimization(String bssid, int channel) {
        mRepository.patchOptimization(bssid, channel);
    }

    public void updateRouterCredentials(final String bssid, final String username, final String password) {
        mRepository.updateRouterCredentials(bssid, username, password);
    }

    public void updateRouterModel(final String bssid, final String model) {
        mRepository.updateRouterModel(bssid, model);
    }

    /**
     * Unlike the other outputs this is read synchronously as a plain int, so callers poll it
     * rather than observe it.
     */
    public int getLastUploadedFidelity() {
        return mRepository.getLastUploadedFidelity();
    }

    public void resetLastUploadedFidelity() {
        mRepository.resetLastUploadedFidelity();
    }

    public void bindRouterWithDevice(String bssid) {
        mRepository.bindRouterWithDevice(bssid);
    }

    /**
     * The speed is a boxed Long and is forwarded unchanged, so a null reaches the repository as
     * is.
     */
    public void postSpeedResultsToServer(String staMac, String connectedMacAddress, Long speed) {
        mRepository.postSpeedResultsToServer(staMac, connectedMacAddress, speed);
    }

    /**
     * The MAC arguments come in the opposite order from postSpeedResultsToServer, with the station
     * MAC last, so check the order at call sites.
     */
    public void postRequestEmailModel(String email, String noteOfUser, String connectedMacAddress, String staMac) {
        mRepository.postRequestEmailModel(email, noteOfUser, connectedMacAddress, staMac);
    }
}
