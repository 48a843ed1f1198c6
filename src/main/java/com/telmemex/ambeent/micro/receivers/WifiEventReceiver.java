/*
 * Turns Wi-Fi broadcasts into two LiveData streams: the latest scan results, read from the
 * WifiManager when a scan completes, and whether Wi-Fi is connected. The receiver must be
 * registered for the scan-results and network-state actions for either stream to change after
 * construction.
 */
package com.telmemex.ambeent.micro.receivers;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiEventReceiver extends BroadcastReceiver {

    private static final String TAG = WifiEventReceiver.class.getSimpleName();

    private WifiManager mWifiManager;

    private
    final MutableLiveData<List<ScanResult>> mScanResultList = new MutableLiveData<>();
    private
    final MutableLiveData<Boolean> mWifiConnected = new MutableLiveData<>();

    /**
     * Seeds the scan list with the manager's current results, so observers get a value before the
     * first broadcast. Because setValue is used here, the receiver must be constructed on the main
     * thread.
     */
    public WifiEventReceiver(WifiManager wifiManager) {
        mWifiManager = wifiManager;

        mScanResultList.setValue(mWifiManager.getScanResults());
    }

    public
    LiveData<List<ScanResult>> getScanResults() {
        return mScanResultList;
    }

    public
    LiveData<Boolean> isWifiConnected() {
        return mWifiConnected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {


        if (intent.getAction() == null) {
            return;
        }

        String action = intent.getAction();

        NetworkInfo info;

        switch (action) {
            case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:

                // A missing extra counts as updated. When the system reports false, the earlier
                // list is kept.
                boolean updated = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, true);

                if (updated) {
                    List<ScanResult> scanResults = mWifiManager.getScanResults();
                    mScanResultList.setValue(scanResults);
                }
                break;

            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                // A broadcast with no NetworkInfo is treated as disconnected.
                if (info == null) {
                    mWifiConnected.setValue(false);
                } else {
                    Boolean oldWifiState = mWifiConnected.getValue();
                    boolean newWifiState = info.isConnected();

                    // A value is set the first time and afterwards only on a change, so two
                    // connected broadcasts in a row notify observers once.
                    if (oldWifiState == null) {
                        mWifiConnected.setValue(newWifiState);
                    } else if (oldWifiState != newWifiState) {
                        mWifiConnected.setValue(newWifiState);
                    }
                }

                break;
        }
    }
}
