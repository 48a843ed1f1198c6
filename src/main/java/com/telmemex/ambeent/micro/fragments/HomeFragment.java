/*
 * Drives a home screen that shows the Wi-Fi fidelity score of the current link, runs a download
 * speed test and walks the user through an automatic router channel change. Lifecycle callbacks
 * connect broadcast receivers to MainViewModel LiveData sources, and observers set up in
 * initViewModel repaint the arc gauge and labels as scan results, fidelity values, router identity
 * and connectivity change. An optimization asks the view model for an optimal channel, then loads
 * the router's admin page in a hidden WebView while an embedded loopback HTTP server on port 8081
 * receives outcome calls and passes them back to the UI thread. Two flags, mIsOptimizing and
 * mSpeedVisible, gate clicks and gauge updates so the speed test, the optimization and the
 * periodic refresh don't repaint over each other. A timestamp in shared preferences holds the
 * gauge and blocks re-optimizing for 180 seconds after a channel target is stored.
 */
package com.telmemex.ambeent.micro.fragments;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.internet_speed_testing.InternetSpeedBuilder;
import com.example.internet_speed_testing.ProgressionModel;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.marcinmoskala.arcseekbar.ArcSeekBar;
import com.telmemex.ambeent.micro.R;
import com.telmemex.ambeent.micro.database.RouterEntity;
import com.telmemex.ambeent.micro.dialogs.BaseDialogFragment;
import com.telmemex.ambeent.micro.dialogs.CredentialsDialogFragment;
import com.telmemex.ambeent.micro.dialogs.ModelPickerDialogFragment;
import com.telmemex.ambeent.micro.hosts.AccessPoint;
import com.telmemex.ambeent.micro.hosts.AccessPointFactory;
import com.telmemex.ambeent.micro.hosts.MyWebViewClient;
import com.telmemex.ambeent.micro.receivers.LocationUpdateReceiver;
import com.telmemex.ambeent.micro.receivers.WifiEventReceiver;
import com.telmemex.ambeent.micro.utils.NetworkHelper;
import com.telmemex.ambeent.micro.utils.SystemHelper;
import com.telmemex.ambeent.micro.utils.TextUtils;
import com.telmemex.ambeent.micro.utils.UIHelper;
import com.telmemex.ambeent.micro.viewmodel.MainViewModel;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

public class HomeFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = HomeFragment.class.getSimpleName();
    /**
     * When the optimal-channel lookup returns this value, requestOptimization shows
     * optimize_error. handleChannelChange also treats a reading of -1 as no channel, so it isn't
     * mistaken for a move to another router.
     */
    private static final int DEFAULT_CHANNEL = -1;
    private static final boolean IS_WEB_VIEW_VISIBLE = false;
    /**
     * Every dialog is shown under this tag in the child fragment manager, so dismissDialogs can
     * find and close whichever one is open when Wi-Fi drops.
     */
    private static final String DIALOG_FRAGMENT_TAG = "dialog";

    Context context;
    /**
     * The host activity is cast to this type in onAttach. Only SecurityException is caught there,
     * so a host that doesn't implement Callbacks makes onAttach throw ClassCastException.
     */
    private Callbacks mCallback;
    private MainViewModel mViewModel;
    private TextView mStateInfo;
    private LinearLayout mInfoLayout;
    private TextView mSSID;
    private TextView mRouterInfo;
    private ArcSeekBar mFidelityProgressBar;
    private ProgressBar mOptimizationProgressBar;
    private TextView mFidelity;
    private Button mOptimizeButton;
    private WifiManager mWifiManager;
    private ConnectivityManager mConnectivityManager;

    private ImageButton mDashboard;
    /**
     * True between onStart and onStop. The outcome handlers called from the local server check it
     * before they open dialogs or success snackbars.
     */
    private boolean mScreenVisible;
    /**
     * Holds the last router entity whose MAC matched the current BSSID. Nothing shown clears it
     * when Wi-Fi drops, so a non-null value means a router has been recognized, not that it is
     * connected now.
     */
    private RouterEntity mConnectedRouter;
    /**
     * Bound to the main looper and kept as a field so onDestroyView can cancel the repeating
     * handleProgressBars refresh by removing all of its callbacks.
     */
    private final Handler mProgressBarsHandler = new Handler(Looper.getMainLooper());

    private WifiEventReceiver mWifiEventReceiver;
    private LocationUpdateReceiver mLocationUpdateReceiver;
    /**
     * Both LiveData fields are replaced on each speedTest run. The first carries the in-progress
     * speed text, and the second fires once when the download reaches 100.
     */
    private MutableLiveData<String> mutProgress;
    private MutableLiveData<Boolean> mutProgressCompleted;
    private LocalServer mLocalServer;
    /**
     * Set by requestOptimization and cleared by finishOptimization or by an error result. While it
     * is true, clicks are ignored and the gauge refresh leaves the display alone.
     */
    private boolean mIsOptimizing;

    private WebView mWebView;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Country code from reverse-geocoding the last known location. It is passed to every
     * NetworkHelper fidelity and channel calculation and to fetchOptimalChannel.
     */
    private String countryCode = "";
    private Geocoder geocoder;
    private FusedLocationProviderClient mFusedLocationClient;

    private WebView mYouTubeWebView;
    /**
     * Returns true if either the GPS or the network location provider is on. A provider query that
     * throws counts as disabled, so if both throw the result is false.
     */
    public boolean isLocationServiceEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        try {
            gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {

        }
        try {
            networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {

        }
        if (gpsEnabled || networkEnabled)
            return true;
        return false;
    }
    /**
     * Shows an indefinite snackbar whose OK action dismisses it and opens the system
     * location-source settings screen.
     */
    private void locationControl() {
        Snackbar mySnackbar = Snackbar.make(requireActivity().findViewById(android.R.id.content), R.string.enable_location_service, Snackbar.LENGTH_INDEFINITE);
        mySnackbar.setAction(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mySnackbar.dismiss();
                Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(myIntent);
            }

        });
        showSnackBar(mySnackbar);
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    /**
     * System services are looked up here, before onCreate runs, because onCreate passes
     * mWifiManager to the WifiEventReceiver. The last known location is reverse-geocoded once to
     * fill countryCode; a null location, an empty address list or an IOException leaves it
     * unchanged.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!isLocationServiceEnabled(context)) {
            locationControl();
        }
        try {
            mCallback = (Callbacks) context;
            mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                double latitude = location.getLatitude();
                                double longitude = location.getLongitude();
                                try {
                                    geocoder = new Geocoder(context);
                                    // Asks for at most one address, and only its country code is
                                    // kept.
                                    List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                                    if (addresses != null && !addresses.isEmpty()) {
                                        countryCode = addresses.get(0).getCountryCode();
                                    }
                                    Log.d(TAG, "Country Code : " + countryCode);
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                    Log.e(TAG, ex.toString());
                                }
                                Log.d(TAG, location.toString());
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.e(TAG, "Last location could not be retrieved", e);
                        }
                    });
        } catch (SecurityException ex) {
            ex.printStackTrace();
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * mSpeedVisible starts out true, so clicks and gauge updates are allowed until a speed test
     * begins.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWifiEventReceiver = new WifiEventReceiver(mWifiManager);
        mLocationUpdateReceiver = new LocationUpdateReceiver();
        mSpeedVisible = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);

    }

    /**
     * Binds the views and sends every button to onClick. initViewModel must run last because its
     * observers and the periodic refresh use the views bound here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFidelityProgressBar = view.findViewById(R.id.fidelity_progress_bar);
        mOptimizationProgressBar = view.findViewById(R.id.action_progress_bar);
        mFidelity = view.findViewById(R.id.fidelity_percent);
        mOptimizeButton = view.findViewById(R.id.optimize_button);
        mStateInfo = view.findViewById(R.id.action_info);
        mSSID = view.findViewById(R.id.ssid_text);
        mRouterInfo = view.findViewById(R.id.brand_model_text);

        mFrame=view.findViewById(R.id.frame_layout);
        mSpeedTest=view.findViewById(R.id.speed_test);
        mProgressBar=view.findViewById(R.id.progress_bar);

        mInfoLayout=view.findViewById(R.id.lineer_info);

        mDashboard = view.findViewById(R.id.wifi_dashboard);

        final View helpButton = view.findViewById(R.id.help_button);
        helpButton.setOnClickListener(this);

        final View shareButton = view.findViewById(R.id.share_button);
        shareButton.setOnClickListener(this);

        mSpeedTest.setOnClickListener(this);

        mOptimizeButton.setOnClickListener(this);
        mDashboard.setOnClickListener(this);

        initViewModel();
    }

    /**
     * Each source added to the view model here is removed in onStop, and each receiver registered
     * here is unregistered there. Showing the action progress bar first hides the number until an
     * observer calls showFidelity.
     */
    @Override
    public void onStart() {
        super.onStart();
        mScreenVisible = true;

        showActionProgressBar();


        mViewModel.addWifiConnectedDataSource(mWifiEventReceiver.isWifiConnected());
        mViewModel.addScanResultDataSource(mWifiEventReceiver.getScanResults());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        requireContext().registerReceiver(mWifiEventReceiver, intentFilter);

        mViewModel.addLocationDataSource(mLocationUpdateReceiver.getLocation());
        // The same action string is used to build the pending intent in updateLocation and in
        // onStop, which ties location broadcasts to this receiver.
        requireContext().registerReceiver(mLocationUpdateReceiver, new IntentFilter("com.telmemex.ambeent.micro.LOCATION_UPDATE"));


        // If a speed test is still marked as running (mSpeedVisible false), the layout is put back
        // into its speed-test state instead of the normal fidelity view.
        if(!mSpeedVisible){
            speedTestOnStart();
        }

        // The router label listener is set again on every start. For a router verified earlier, a
        // tap shows the defined message. Otherwise the tap opens the model picker only for a
        // supported brand whose model is still "unknown", and does nothing for other routers.
        mRouterInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsOptimizing && mSpeedVisible) {
                    if (mConnectedRouter != null) {
                        mFirebaseAnalytics.logEvent("model_clicked", null);
                        if(!getSharedVerify()) {
                            if (AccessPointFactory.supportedRouters.containsKey(mConnectedRouter.getBrand()) &&
                                    mConnectedRouter.getModel().equals("unknown")) {
                                askRouterModel();
                            }
                        } else {
                            showSnackBar(Snackbar.make(requireActivity().findViewById(android.R.id.content), "Your model is defined.", Snackbar.LENGTH_SHORT));
                        }
                    } else {
                        showSnackBar(Snackbar.make(requireActivity().findViewById(android.R.id.content), R.string.router_not_recognized, Snackbar.LENGTH_SHORT));
                    }
                }
            }
        });

    }

    /**
     * Location updates are cancelled with a pending intent built from the same action string that
     * updateLocation used, which is how the fused client matches the request to remove.
     */
    @Override
    public void onStop() {
        super.onStop();
        mScreenVisible = false;
        mViewModel.removeWifiConnectedDataSource(mWifiEventReceiver.isWifiConnected());
        mViewModel.removeScanResultDataSource(mWifiEventReceiver.getScanResults());
        SystemHelper.unregisterReceiver(requireContext(), mWifiEventReceiver);

        mFusedLocationClient.removeLocationUpdates(
                SystemHelper.getPendingIntent(requireContext(), "com.telmemex.ambeent.micro.LOCATION_UPDATE"));
        mViewModel.removeLocationDataSource(mLocationUpdateReceiver.getLocation());
        SystemHelper.unregisterReceiver(requireContext(), mLocationUpdateReceiver);
    }


    /**
     * Stops the repeating gauge refresh started by handleProgressBars, which would otherwise keep
     * touching views after they are destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mProgressBarsHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Tears down any optimization WebView and local server still running when the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        finishOptimization();
    }

    /**
     * True when no speed test is running. speedTest clears it, the completion handler sets it
     * again after the result delay, and the Wi-Fi-connected observer also sets it.
     */
    private boolean mSpeedVisible;
    private FrameLayout mFrame;
    private TextView mSpeedTest;
    private ArcSeekBar mProgressBar;

    /**
     * Every click is ignored while an optimization or a speed test is running. The params bundle
     * is filled only when a router was recognized, so analytics events for unknown routers carry
     * an empty bundle.
     */
    @Override
    public void onClick(View v) {
        if (!mIsOptimizing && mSpeedVisible) {
            final Bundle params = new Bundle();
            if (mConnectedRouter != null) {
                params.putString("brand_model_mac_param", mConnectedRouter.getBrand() + " - " + mConnectedRouter.getModel() + " - " +
                        mConnectedRouter.getMacAddress());
                params.putString("brand", mConnectedRouter.getBrand());
                params.putString("model", mConnectedRouter.getModel());
                params.putString("router_mac_address", mConnectedRouter.getMacAddress());
            }
            switch (v.getId()) {
                case R.id.optimize_button:
                    Log.d("follow","is wifi connect: "+(mViewModel.getWifiConnectivityObservable().getValue()));
                    if (mConnectedRouter != null) {
                        Log.d("FOLLOW","mConnect: "+mConnectedRouter.getBrand()+" - "+mConnectedRouter.getModel()+" - "+mConnectedRouter.getMacAddress());
                        mFirebaseAnalytics.logEvent("optimize_clicked", params);
                        // A supported brand whose model is still "unknown" must be identified
                        // first, so the model picker is shown instead of starting an optimization.
                        if (AccessPointFactory.supportedRouters.containsKey(mConnectedRouter.getBrand()) &&
                                mConnectedRouter.getModel().equals("unknown")) {
                            askRouterModel();
                        } else {
                            if(NetworkHelper.hasNotRoamingNetwork(mConnectivityManager)) {

                                SharedPreferences prefs = getActivity().getSharedPreferences("com.telmemex.ambeent.ambeentmini.preferences", Context.MODE_PRIVATE);
                                long timestamp = prefs.getLong("target_fidelity_time", 0);
                                // The stored time is in seconds. With target_fidelity_time at 1000
                                // and now at 1100, the difference is 100, which is under 180, so
                                // the already-optimized message shows. The default of 0 never
                                // blocks.
                                if (System.currentTimeMillis() / 1000 - timestamp < 180) {
                                    Log.d(TAG, "Optimized recently");
                                    showSnackBar(Snackbar.make(requireActivity().findViewById(android.R.id.content), R.string.already_optimized, Snackbar.LENGTH_SHORT));
                                }
                                else {
                                    requestOptimization();
                                }
                            } else {
                                showSnackBar(Snackbar.make(requireActivity().findViewById(android.R.id.content), R.string.no_internet_error, Snackbar.LENGTH_SHORT));
                            }
                        }
                    } else {
                        showSnackBar(Snackbar.make(requireActivity().findViewById(android.R.id.content), R.string.router_not_recognized, Snackbar.LENGTH_SHORT));
                    }
                    break;
                case R.id.wifi_dashboard:
                    // The dashboard opens only when checkWifiConnection passes, and that method
                    // shows its own error snackbar when it fails.
                    if (checkWifiConnection()) {
                        mCallback.dashboardClicked();
                        mFirebaseAnalytics.logEvent("dashboard_clicked", params);
                    }
                    break;
                case R.id.help_button:
                    mFirebaseAnalytics.logEvent("help_clicked", params);
                    if(mSpeedVisible){
                        mCallback.helpClicked();
                    }

                    break;
                case R.id.share_button:
                    mFirebaseAnalytics.logEvent("share", params);
                    mCallback.shareClicked();
                    break;

                case R.id.speed_test:
                    controlConnectToSpeed();
                    break;
                default:
                    break;
            }
        }
    }

    private boolean mIsConnectInternet;

    /**
     * With a recognized router, a non-roaming network is required; without one, a mobile
     * connection is enough. The result is stored in mIsConnectInternet and returned, and each
     * failing branch shows its own snackbar.
     */
    private boolean checkWifiConnection() {
        if (mConnectedRouter != null) {
            if (NetworkHelper.hasNotRoamingNetwork(mConnectivityManager)) {
                mIsConnectInternet= true;
            } else {
                mIsConnectInternet= false;
                showSnackBar(Snackbar.make(requireActivity().findViewById(android.R.id.content), R.string.no_internet_error, Snackbar.LENGTH_SHORT));

            }
        } else {

            if (NetworkHelper.hasMobileConnect(mConnectivityManager)) {
                mIsConnectInternet=true;
            } else {
                mIsConnectInternet=false;
                showSnackBar(Snackbar.make(requireActivity().findViewById(android.R.id.content), R.string.router_not_recognized, Snackbar.LENGTH_SHORT));

            }
        }
        return mIsConnectInternet;
    }

    /**
     * Requires location services first, then a non-roaming network. The check-connection snackbar
     * is only prepared here and is shown later if the background reachability probe fails. Without
     * a network, the speed-test frame is hidden.
     */
    private void controlConnectToSpeed() {
        if(!isLocationServiceEnabled(getActivity())){
            locationControl();
        } else {
            if (NetworkHelper.hasNotRoamingNetwork(mConnectivityManager)) {
                snack[0] = Snackbar.make(requireActivity().findViewById(android.R.id.content), R.string.check_connection, Snackbar.LENGTH_SHORT);

                isInternetAvailable();
            } else {
                showSnackBar(Snackbar.make(requireActivity().findViewById(android.R.id.content), R.string.no_internet_error, Snackbar.LENGTH_SHORT));
                mFrame.setVisibility(View.GONE);
            }
        }
    }
    /**
     * A one-element holder that lets the inner task class reach the snackbar made in
     * controlConnectToSpeed. Its slot stays null until controlConnectToSpeed has run once.
     */
    final Snackbar[] snack = new Snackbar[1];

    /**
     * Runs a reachability probe off the main thread and picks the outcome back on the main thread.
     * If the network is reachable over Wi-Fi, the test starts at once. If it is reachable another
     * way, a snackbar's OK action starts the test. If it is unreachable, the prepared snackbar
     * shows. Every branch restores the fidelity view.
     */
    private void isInternetAvailable() {
        class InternetAvailableTask extends AsyncTask < Void, Void, Void >{

            /**
             * Starts as false, so an exception thrown by the probe is treated the same as having
             * no connection.
             */
            final Boolean[] connectControl = {false};
            @Override
            protected void onPreExecute(){
                super.onPreExecute();
                Log.d(TAG,"is connect");
                showActionProgressBar();
                showSnackBar(Snackbar.make(requireActivity().findViewById(android.R.id.content), R.string.internet_available, Snackbar.LENGTH_INDEFINITE));

            }
            @Override
            protected void onPostExecute(Void aVoid){
                super.onPostExecute(aVoid);
                Log.d(TAG,"Connect control: "+connectControl[0]);
                if (connectControl[0]) {
                    if (NetworkHelper.hasWifiConnect(mConnectivityManager)) {
                        // mSpeedVisible is checked again because it may have changed while the
                        // probe ran, and a running test must not be started twice.
                        if(mSpeedVisible){
                            speedTest();
                        }
                        showFidelity();
                    }  else {
                        showFidelity();
                        showSnackBar(Snackbar.make(requireActivity().findViewById(android.R.id.content), R.string.mobile_speed_test, Snackbar.LENGTH_LONG)
                                .setAction(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(mSpeedVisible){
                                    speedTest();
                                }
                                showFidelity();
                            }
                        })
                        );
                    }
                } else {
                    showSnackBar(snack[0]);
                    Log.d(TAG,"Snackbar show");
                    showFidelity();
                }
            }

            @Override
            protected Void doInBackground(Void... voids){
                try {
                    connectControl[0] = NetworkHelper.hasActiveInternetConnection();
                } catch (Exception e){
                    Log.d(TAG,"Internet connection error: "+e);
                }
                return null;
            }
        }
        new InternetAvailableTask().execute();
    }

    /**
     * Puts the gauge into speed mode, observes two new LiveData objects tied to the view's
     * lifecycle, then starts the download. Each progress tick posts text through mutProgress. The
     * 100 percent tick uploads the result once and fires mutProgressCompleted, whose observer
     * restores the fidelity display after speedResultDelayMillis.
     */
    private void speedTest() {
        showSnackBar(Snackbar.make(requireActivity().findViewById(android.R.id.content), R.string.prepare_speed_test, Snackbar.LENGTH_SHORT));
        mSpeedVisible=false;
        mutProgress =new MutableLiveData<>();
        mutProgressCompleted=new MutableLiveData<>();
        // A one-element array so the anonymous listener can record that the final tick was
        // handled: 0 means not yet, and 1 means the result was uploaded and completion was posted.
        final int[] finish = {0};

        mFidelityProgressBar.setProgress(0);
        mFidelityProgressBar.setMiddle(0);
        mInfoLayout.setVisibility(View.INVISIBLE);
        mOptimizationProgressBar.setVisibility(View.GONE);
        mFidelity.setVisibility(View.VISIBLE);
        mOptimizeButton.setVisibility(View.INVISIBLE);

        // Each progress value applies the whole speed-mode look again, so the layout stays
        // consistent even if another path changed visibility between ticks.
        mutProgress.observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
                mSpeedVisible=false;
                mOptimizeButton.setVisibility(View.INVISIBLE);
                mInfoLayout.setVisibility(View.INVISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
                mFrame.setVisibility(View.VISIBLE);
                mFidelityProgressBar.setProgressColor(Color.rgb(250,110,96));
                mFidelityProgressBar.setMiddle(0);
                mFidelity.setTextColor(Color.rgb(250,110,96));
                mFidelity.setTypeface(null, Typeface.ITALIC);
                mFidelity.setText(s);

                Log.d(TAG,"Change speed");
            }
        });

        mutProgressCompleted.observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                // The result stays on screen for speedResultDelayMillis (5000 ms) before the
                // fidelity view is restored and mSpeedVisible is set back to true.
                final Handler handler = new Handler();
                Log.d(TAG,"Completed speed test ");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG,"Completed speed test wait");
                        mProgressBar.setVisibility(View.INVISIBLE);
                        mOptimizeButton.setVisibility(View.VISIBLE);
                        mInfoLayout.setVisibility(View.VISIBLE);
                        mFrame.setVisibility(View.GONE);


                        mFidelity.setVisibility(View.VISIBLE);

                        // Uses the view model's latest fidelity, and calculates it directly only
                        // when none has been published yet.
                        Integer fidelity = mViewModel.getFidelityObservable().getValue();
                        if (fidelity == null) {
                            fidelity = NetworkHelper.calculateCurrentFidelity(mWifiManager, countryCode);
                        }

                        final String fidelityText = String.valueOf(TextUtils.getFormattedFidelity(fidelity));
                        mFidelityProgressBar.setProgressColor(-13388315);
                        // Without a Wi-Fi connection the gauge is cleared rather than showing a
                        // fidelity for a link that is gone.
                        if (NetworkHelper.hasWifiConnect(mConnectivityManager)) {
                            mFidelity.setText(fidelityText);
                            mFidelityProgressBar.setProgress(fidelity);
                        } else {
                            mFidelity.setText("");
                            mFidelityProgressBar.setProgress(0);
                        }
                        mFidelity.setTextColor(ContextCompat.getColor(requireContext(), UIHelper.getFidelityColor(fidelity)));
                        mFidelity.setTypeface(null, Typeface.NORMAL);
                        mSpeedVisible = true;
                    }
                }, speedResultDelayMillis);
            }
        });

        InternetSpeedBuilder testSpeedInternet = new InternetSpeedBuilder(getActivity());

        testSpeedInternet.setOnEventInternetSpeedListener(new InternetSpeedBuilder.OnEventInternetSpeedListener() {
            @Override
            public void onDownloadProgress(int time, ProgressionModel progressionModel) {
                Log.d(TAG, "Get download speed values: " + progressionModel.getDownloadSpeed().toEngineeringString());

                // The library's speed is divided by 1,000,000 for display, so 12345678 becomes
                // 12.345678 and prints as "12.345678".
                Float val = Float.valueOf(progressionModel.getDownloadSpeed().toEngineeringString())/1000000;
                String p = String.valueOf(val);
                // Values that print shorter than five characters, such as "3.5", are skipped for
                // that tick, unless it is the final one.
                if(p.length()<5 && progressionModel.getProgressDownload() != 100){
                    Log.w(TAG,"String size smaller than 5");
                    return;
                }
                // Keeps at most five characters, so "12.345678" shows as "12.34" and "123.45678"
                // as "123.4".
                String result = p.substring(0, Math.min(5, p.length()));

                if(progressionModel.getProgressDownload() == 100){
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mFidelity.setTypeface(null, Typeface.BOLD_ITALIC);
                    // The final tick may arrive more than once, and this flag lets only the first
                    // one upload the result and post completion.
                    if (finish[0] == 0) {
                        // With no BSSID nothing is uploaded or logged, but completion is still
                        // posted so the screen returns to normal.
                        if (mWifiManager.getConnectionInfo() != null &&
                                mWifiManager.getConnectionInfo().getBSSID() != null) {
                            final String routerMac = mWifiManager.getConnectionInfo().getBSSID().toUpperCase();
                            final String deviceMac = SystemHelper.getDeviceMac().toUpperCase();
                            final Long speed =  progressionModel.getDownloadSpeed().longValue();
                            Log.d(TAG,"Speed long value: "+speed);
                            mViewModel.postSpeedResultsToServer(deviceMac,routerMac,speed);
                            final Bundle params = new Bundle();
                            // A null router is reported under the "Mobile" label instead of brand,
                            // model and MAC.
                            if(mConnectedRouter ==  null){
                                params.putString("MAC", "Mobile");
                            } else {
                                params.putString("brand", mConnectedRouter.getBrand());
                                params.putString("model", mConnectedRouter.getModel());
                                params.putString("router_mac_address", mConnectedRouter.getMacAddress());
                            }
                            mFirebaseAnalytics.logEvent("SPEED_TEST_RESULT",params);
                        }
                        mutProgressCompleted.postValue(true);
                        finish[0]=1;
                    }


                } else {
                    // The arc shows twice the value, so 12.34 sets a progress of 24. The ring bar
                    // counts down, so 40 percent downloaded sets it to 60.
                    mFidelityProgressBar.setProgress((int) (val * 2.0F));
                    mProgressBar.setProgress((int) (100.0F - progressionModel.getProgressDownload()));

                    mutProgress.postValue(result);
                }

            }

            @Override
            public void onUploadProgress(int time, ProgressionModel progressionModel) {
                Log.d(TAG, "Get upload speed values: " + progressionModel.getUploadSpeed().toEngineeringString());
            }

            @Override
            public void onTotalProgress(int time, ProgressionModel progressionModel) {

                    Log.d(TAG, " Upload progress values: " + progressionModel.getProgressUpload());


            }
        });

        testSpeedInternet.start("http://files.vendor.example/10MB.zip", 1);
    }

    /**
     * The completion observer in speedTest reads this when it schedules the restore of the
     * fidelity view.
     */
    private int speedResultDelayMillis = 5000;


    /**
     * Tick counter for optimizationTimeout. Each tick is 2000 ms, so reaching 30 ends an
     * optimization about a minute after it started.
     */
    private int timeout = 0;

    /**
     * Applies the speed-test layout again when a test is still marked as running, hiding the info
     * block and the optimize button.
     */
    private void speedTestOnStart() {
        mInfoLayout.setVisibility(View.INVISIBLE);
        mOptimizationProgressBar.setVisibility(View.GONE);
        mFidelity.setVisibility(View.VISIBLE);
        mOptimizeButton.setVisibility(View.INVISIBLE);
    }




    /**
     * The fidelity the gauge marks as reachable. It is stored with a timestamp when an
     * optimization targets a channel up to 13, and it is shown as the result after a verified
     * channel change.
     */
    private int targetFidelity;

    /**
     * Repaints the gauge with the current fidelity as progress and the target as the middle
     * marker. It returns early during a speed test, without a BSSID, or while an optimization
     * runs.
     */
    private void updateProgressBars2GHz() {

        if (!mSpeedVisible) {
            return;
        }

        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        if (wifiInfo.getBSSID() == null) {
            return;
        }

        int currentFidelity = NetworkHelper.calculateCurrentFidelity(mWifiManager, countryCode);
        int bestAvailableChannel = NetworkHelper.calculateBestAvailableChannel(mWifiManager, countryCode);
        int maxAvailableFidelity = NetworkHelper.calculateBestAvailableFidelity(mWifiManager, countryCode);

        // Readings above 100 are shown as 95: 130 becomes 95, while 100 is kept as is.
        if (currentFidelity > 100) {
            currentFidelity = 95;
        }

        if (maxAvailableFidelity > 100) {
            maxAvailableFidelity = 95;
        }

        if (!mIsOptimizing) {
            final FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            SharedPreferences sharedPreferences = activity.getSharedPreferences("com.telmemex.ambeent.ambeentmini.preferences", Context.MODE_PRIVATE);
            long timestamp = sharedPreferences.getLong("target_fidelity_time", 0);
            Log.d("UPDATE_UI", "Reading fidelity time from shared prefs : " + timestamp);
            // Within 180 seconds of storing a target, the stored target replaces both the current
            // and the target value, so the gauge holds that number instead of the live reading.
            if (System.currentTimeMillis() / 1000 - timestamp < 180) {
                currentFidelity = sharedPreferences.getInt("target_fidelity", 0);
                targetFidelity = currentFidelity;
                Log.w("UPDATE_UI", "Less than 180 seconds before setting target, fidelity will not be updated.");
            } else if(bestAvailableChannel == 0){
                targetFidelity = currentFidelity;
                Log.d("UPDATE_UI", "No need to change channel");
            } else {
                Log.d("UPDATE_UI","UPDATING UI : "+currentFidelity+" : "+targetFidelity);
                targetFidelity = maxAvailableFidelity;
            }

            mFidelityProgressBar.setMiddle(targetFidelity);
            mFidelityProgressBar.setProgress(currentFidelity);
            final String fidelityText = String.valueOf(TextUtils.getFormattedFidelity(currentFidelity));
            mFidelity.setTypeface(null, Typeface.NORMAL);
            mFidelity.setText(fidelityText);
            mFidelityProgressBar.setProgressColor(-13388315);
            mFidelity.setTextColor(ContextCompat.getColor(requireContext(), UIHelper.getFidelityColor(currentFidelity)));
            showFidelity();
            // A change of 5 or more from the last uploaded fidelity requests a high-accuracy
            // location update. Last 60 and now 66 differ by 6, so it fires; 63 would not.
            if (Math.abs(mViewModel.getLastUploadedFidelity() - currentFidelity) >= 5) {
                updateLocation();
            }
        }
    }

    /**
     * Gets the fragment-scoped MainViewModel and wires observers to the view lifecycle. The
     * router, fidelity and scan observers are attached and detached by the Wi-Fi connectivity
     * observer as the link comes and goes. The last step starts the periodic gauge refresh.
     */
    private void initViewModel() {
        mViewModel = ViewModelProviders.of(this).get(MainViewModel.class);

        // Handler for list of scan results

        final Observer<List<ScanResult>> scanResultObserver = new Observer<List<ScanResult>>() {
            @Override
            public void onChanged(List<ScanResult> scanResultList) {
                // Scan updates are ignored during a speed test and within 180 seconds of an
                // optimization. On 5 GHz the fidelity observer draws the gauge instead.
                if (!mSpeedVisible) {
                    return;
                }
                SharedPreferences prefs = getActivity().getSharedPreferences("com.telmemex.ambeent.ambeentmini.preferences", Context.MODE_PRIVATE);
                long timestamp = prefs.getLong("target_fidelity_time", 0);
                if(System.currentTimeMillis() / 1000 - timestamp < 180){
                    Log.d(TAG,"SCANRESULT-GELDI - Optimized recently, not updating target fidelity");
                } else {
                    if (!NetworkHelper.is5Ghz(mWifiManager)) {
                        updateProgressBars2GHz();
                    }
                }
            }
        };
        mViewModel.getScanResultListObservable().observe(getViewLifecycleOwner(), scanResultObserver);

        // Handler for Location updates

        final Observer<Location> locationObserver = new Observer<Location>() {
            @Override
            public void onChanged(Location location) {
            }
        };
        mViewModel.getLocationObservable().observe(getViewLifecycleOwner(), locationObserver);


        final Observer<Integer> fidelityObserver = new Observer<Integer>() {
            @Override
            public void onChanged(Integer fid) {
                if (!mSpeedVisible) {
                    return;
                }
                if(fid == null){
                    return;
                }
                int fidelity;
                // The capped value drives the bar and the text, while the color lookup and the
                // upload check use the raw fid. So 130 shows as 95 but is compared as 130.
                if(fid > 100){
                    fidelity = 95;
                } else {
                    fidelity = fid;
                }
                if (!NetworkHelper.is5Ghz(mWifiManager)) {
                    updateProgressBars2GHz();
                } else {
                    if (!mIsOptimizing) {
                        mOptimizeButton.setVisibility(View.VISIBLE);
                        mFidelityProgressBar.setProgress(fidelity);
                        // On 5 GHz the middle marker is the best available fidelity from a fresh
                        // calculation, not targetFidelity.
                        int maxAvailableFidelity = NetworkHelper.calculateBestAvailableFidelity(mWifiManager, countryCode);
                        mFidelityProgressBar.setMiddle(maxAvailableFidelity);
                        mFidelity.setTypeface(null, Typeface.NORMAL);
                        final String fidelityText = String.valueOf(TextUtils.getFormattedFidelity(fidelity));
                        mFidelity.setText(fidelityText);
                        mFidelityProgressBar.setProgressColor(-13388315);
                        mFidelity.setTextColor(ContextCompat.getColor(requireContext(), UIHelper.getFidelityColor(fid)));
                        showFidelity();

                        if (Math.abs(mViewModel.getLastUploadedFidelity() - fid) >= 5) {
                            updateLocation();
                        }
                    }
                }
            }
        };
        final Observer<RouterEntity> connectedRouterObserver = new Observer<RouterEntity>() {
            @Override
            public void onChanged(RouterEntity routerEntity) {
                if (routerEntity == null) {
                    return;
                }

                Log.d("follow","router values"+routerEntity.getMacAddress()+" - "+routerEntity.getModel()+" - "+routerEntity.getBrand());

                // Switching to a router with a different MAC resets the last uploaded fidelity, so
                // the next comparison for the new router starts from a reset value.
                if (mConnectedRouter != null && !mConnectedRouter.getMacAddress().equals(routerEntity.getMacAddress())) {
                    mViewModel.resetLastUploadedFidelity();
                }

                // An entity for a MAC other than the current BSSID, such as a late result for a
                // previous network, is dropped without touching mConnectedRouter.
                if (!routerEntity.getMacAddress().equals(NetworkHelper.getConnectedRouterMac(mWifiManager))) {
                    return;
                }
                mConnectedRouter = routerEntity;
                Log.d(TAG, "Router Brand and Model: " + routerEntity.getBrand() + " " + routerEntity.getModel());

                mRouterInfo.setText(String.format("%s %s", routerEntity.getBrand(), routerEntity.getModel()));
            }
        };

        mViewModel.getWifiConnectivityObservable().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean connectivity) {
                // Every connectivity change clears the router label and the speed text first, and
                // the connected branch refills them as new data arrives.
                mRouterInfo.setText("");
                mSpeedTest.setText("**.** Mbps");
                if (connectivity != null && connectivity) {
                    String connectedRouterMac = NetworkHelper.getConnectedRouterMac(mWifiManager);
                    if (!mIsOptimizing) {
                        mStateInfo.setText(R.string.action_info);
                    }
                    mSSID.setText(NetworkHelper.getCurrentSSID(mWifiManager));
                    mSSID.setTextColor(ContextCompat.getColor(requireActivity(), R.color.ssid));
                    // An observer is added only when the LiveData has none, so repeated connect
                    // events don't stack duplicate callbacks.
                    if (!mViewModel.getConnectedRouterObservable().hasObservers()) {
                        mViewModel.getConnectedRouterObservable().observe(getViewLifecycleOwner(), connectedRouterObserver);
                    }
                    if (!mViewModel.getScanResultListObservable().hasObservers()) {
                        mViewModel.getScanResultListObservable().observe(getViewLifecycleOwner(), scanResultObserver);
                    }
                    if (!mViewModel.getFidelityObservable().hasObservers()) {
                        mViewModel.getFidelityObservable().observe(getViewLifecycleOwner(), fidelityObserver);
                    }
                    // Asks the view model to look up the router for the current BSSID, and the
                    // result arrives through connectedRouterObserver.
                    mViewModel.refreshConnectedRouter(connectedRouterMac);
                    mSpeedVisible=true;
                } else {
                    // On disconnect, any open model or credentials dialog is closed, the data
                    // observers are detached and the gauge is zeroed. During an optimization the
                    // message says the channel change dropped the link.
                    dismissDialogs();
                    if (mViewModel.getConnectedRouterObservable().hasObservers()) {
                        mViewModel.getConnectedRouterObservable().removeObserver(connectedRouterObserver);
                    }
                    if (mViewModel.getFidelityObservable().hasObservers()) {
                        mViewModel.getFidelityObservable().removeObserver(fidelityObserver);
                    }
                    if (mViewModel.getScanResultListObservable().hasObservers()) {
                        mViewModel.getScanResultListObservable().removeObserver(scanResultObserver);
                    }
                    mFidelity.setTypeface(null, Typeface.NORMAL);
                    mFidelity.setText("");
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mFidelityProgressBar.setProgressColor(-13388315);
                    mFidelityProgressBar.setProgress(0);
                    mFidelityProgressBar.setMiddle(0);
                    mOptimizeButton.setVisibility(View.INVISIBLE);
                    mSSID.setText(getString(R.string.no_wifi));
                    mSSID.setTextColor(ContextCompat.getColor(requireActivity(), R.color.notOptimized));
                    mRouterInfo.setText("");
                    if (mIsOptimizing) {
                        mStateInfo.setText(R.string.channel_change_lost_connection);
                    } else {
                        mStateInfo.setText(R.string.no_wifi_info);
                        showFidelity();
                    }
                }
            }
        });

        final Observer<Boolean> modelVerifyObserver = new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                // A verified model marks the current BSSID in preferences, so a later tap on the
                // router label shows the defined message instead of the picker.
                if (aBoolean) {
                    setSharedVerify();
                }
            }
        };
        mViewModel.getModelVerifyObservable().observe(getViewLifecycleOwner(), modelVerifyObserver);

        // Formats the last speed string by its length. "1234567" shows "1.23 Mbps" and "123456"
        // shows "0.12 Mbps". Five characters, or more than seven, show the first four digits, so
        // "12345" gives "12.34 Mbps". Fewer than five characters show "0.00".
        final Observer<String> lastSpeedObserver = new Observer<String>() {
            @Override
            public void onChanged(String s) {
                Log.d(TAG, "last speed: "+s);
                if(s.length()==7){
                    mSpeedTest.setText(s.substring(0, 1) +
                            "." + s.substring(1, 3) +" Mbps" );
                } else if (s.length() == 6) {
                    mSpeedTest.setText("0." + s.substring(0, 2) +" Mbps" );
                } else if (s.length() < 5) {
                    mSpeedTest.setText("0.00");
                } else {
                    mSpeedTest.setText(s.substring(0, 2) +
                            "." + s.substring(2, 4) +" Mbps" );
                }
            }
        };
        mViewModel.getLastSpeed().observe(getViewLifecycleOwner(),lastSpeedObserver);

        handleProgressBars();
    }

    /**
     * The flag is stored under the uppercased BSSID of the current link. getSharedVerify reads the
     * same key from the recognized router's MAC, so the verified state applies per router.
     */
    private void setSharedVerify() {

        String routerMac = mWifiManager.getConnectionInfo().getBSSID().toUpperCase();
        final SharedPreferences prefs = getContext().getSharedPreferences("com.telmemex.ambeent.ambeentmini.preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(routerMac, true);
        // commit writes synchronously, so the flag is stored before this method returns, unlike
        // the apply calls used elsewhere.
        editor.commit();
    }

    /**
     * Reads the flag under the recognized router's MAC and returns false for a router never
     * verified. mConnectedRouter must be non-null, which the router label listener checks first.
     */
    private boolean getSharedVerify(){

        String routerMac = mConnectedRouter.getMacAddress();
        final SharedPreferences prefs = getContext().getSharedPreferences("com.telmemex.ambeent.ambeentmini.preferences", Context.MODE_PRIVATE);
        return prefs.getBoolean(routerMac,false);

    }

    /**
     * Every snackbar on this screen goes through here, so its text is set to 15 dip and can wrap
     * to three lines before show is called.
     */
    private void showSnackBar(Snackbar snackbar) {

        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
        textView.setMaxLines(3);
        snackbar.show();

    }

    /**
     * Requests high-accuracy updates, delivered as broadcasts with the LOCATION_UPDATE action that
     * LocationUpdateReceiver listens for while the fragment is started. A missing permission is
     * caught and its stack trace printed.
     */
    private void updateLocation() {
        try {
            final LocationRequest request = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mFusedLocationClient.requestLocationUpdates(
                    request, SystemHelper.getPendingIntent(requireContext(), "com.telmemex.ambeent.micro.LOCATION_UPDATE"));
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Marks an optimization as active, shows step 1 and the spinner, then observes the
     * optimal-channel LiveData and starts the fetch for the router MAC and country code.
     * mConnectedRouter must be non-null, as onClick checks. The observer handles one non-null
     * value and then removes itself.
     */
    public void requestOptimization() {
        final Observer<Integer> optimalChannelObserver = new Observer<Integer>() {
            @Override
            public void onChanged(Integer optimalChannel) {
                if (optimalChannel == null) {
                    return;
                }
                // -1 means the lookup failed and 0 means the current channel is already best. Both
                // restore the idle UI with different messages.
                switch (optimalChannel) {
                    case DEFAULT_CHANNEL:
                        mIsOptimizing = false;
                        mOptimizeButton.setVisibility(View.VISIBLE);
                        mStateInfo.setText(R.string.action_info);
                        showFidelity();
                        showSnackBar(Snackbar.make(requireActivity().findViewById(android.R.id.content), R.string.optimize_error, Snackbar.LENGTH_SHORT));
                        break;
                    case 0:
                        mIsOptimizing = false;
                        mOptimizeButton.setVisibility(View.VISIBLE);
                        mStateInfo.setText(R.string.action_info);
                        showFidelity();
                        showSnackBar(Snackbar.make(requireActivity().findViewById(android.R.id.content), R.string.already_optimized, Snackbar.LENGTH_SHORT));
                        break;
                    default:
                        // The access point is built for the gateway with port 8081, the same port
                        // LocalServer binds on loopback. A null result ends the optimization with
                        // a message naming the channel to set by hand.
                        final AccessPoint accessPoint = AccessPointFactory.getAccessPoint(mConnectedRouter,
                                NetworkHelper.getGatewayAddress(mWifiManager), 8081);
                        if (accessPoint == null) {
                            mIsOptimizing = false;
                            mOptimizeButton.setVisibility(View.VISIBLE);
                            mStateInfo.setText(R.string.action_info);
                            showFidelity();
                            showNotSupportedSnackBar(optimalChannel);
                        } else {
                            accessPoint.setOptimalChannel(optimalChannel);

                            // Set target fidelity value and time to shared preferences to be used in scanResultObserver
                            if (optimalChannel <= 13) {
                                SharedPreferences.Editor editor = getActivity().getSharedPreferences("com.telmemex.ambeent.ambeentmini.preferences",
                                        Context.MODE_PRIVATE).edit();

                                editor.putLong("target_fidelity_time", System.currentTimeMillis() / 1000);
                                editor.putInt("target_fidelity", targetFidelity);
                                Log.d(TAG, "Setting target fidelity : " + targetFidelity);
                                editor.apply();
                                Log.d(TAG, "targetFidelity : "+ targetFidelity);
                            }

                            startOptimization(accessPoint);
                        }
                        break;

                }
                // Removing the observer and resetting the value means a later requestOptimization
                // won't react to this result again.
                mViewModel.getOptimalChannelObservable().removeObserver(this);
                mViewModel.resetOptimalChannel();
            }

        };

        mIsOptimizing = true;
        mStateInfo.setText(R.string.step1);
        showActionProgressBar();
        mOptimizeButton.setVisibility(View.INVISIBLE);
        mViewModel.getOptimalChannelObservable().observe(getViewLifecycleOwner(), optimalChannelObserver);
        mViewModel.fetchOptimalChannel(mConnectedRouter.getMacAddress(), countryCode);
    }

    /**
     * Builds a hidden WebView on the application context and enables JavaScript, DOM storage and
     * form data for the router page. Stored cookies are removed and flushed first, so the page
     * starts without a previous session. The local server must be running before the page loads.
     * If binding fails, the optimization is torn down and an indefinite snackbar offers to close
     * the app. Otherwise the timeout starts, this access point's client is attached and the
     * gateway URL is loaded.
     */
    private void startOptimization(AccessPoint accessPoint) {
        mWebView = new WebView(requireContext().getApplicationContext());
        mWebView.setVisibility(View.INVISIBLE);
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);

        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSaveFormData(true);
        try {

            mLocalServer = new LocalServer();
        } catch (IOException ex) {
            Log.e(TAG, "Local server could not be started", ex);
            showFidelity();
            mStateInfo.setText(R.string.action_info);
            finishOptimization();
            showSnackBar(Snackbar.make(requireActivity().findViewById(android.R.id.content), R.string.local_server_error, Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requireActivity().finishAndRemoveTask();
                    System.exit(0);
                }
            }));
            return;
        }
        optimizationTimeout();
        mWebView.setWebViewClient(new MyWebViewClient(accessPoint));
        mWebView.loadUrl(accessPoint.getFormattedGateway());
        mStateInfo.setText(R.string.step2);
    }

    /**
     * Starts a loop on the main looper that counts a tick every 2000 ms. At tick 30, about 60
     * seconds in, an optimization that is still active is finished and the idle UI is restored.
     * Each call resets the counter to 0.
     */
    private void optimizationTimeout() {
        final Handler handler = new Handler(Looper.getMainLooper());
        timeout = 0;
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (timeout == 30) {
                            if (mIsOptimizing) {
                                finishOptimization();
                                mOptimizeButton.setVisibility(View.VISIBLE);
                                showFidelity();
                            }
                            timeout = 0;
                        } else {
                            timeout++;
                            handler.postDelayed(this, 2000L);
                        }
                    }
                });
            }
        });
    }

    /**
     * Closes only a child fragment under the dialog tag that is a BaseDialogFragment. Anything
     * else, or nothing found, is left alone.
     */
    private void dismissDialogs() {
        final Fragment fragment = getChildFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG);
        if (fragment instanceof BaseDialogFragment) {
            ((BaseDialogFragment) fragment).dismiss();
        }
    }

    /**
     * Switches the center to the fidelity view: the info block and number are visible, the speed
     * frame and spinner are gone, and the optimize button is visible.
     */
    private void showFidelity() {
        mInfoLayout.setVisibility(View.VISIBLE);
        mFrame.setVisibility(View.GONE);
        mOptimizationProgressBar.setVisibility(View.GONE);
        mFidelity.setVisibility(View.VISIBLE);
        mOptimizeButton.setVisibility(View.VISIBLE);
    }

    /**
     * The spinner replaces the number and the info block. The optimize button's visibility isn't
     * changed here.
     */
    private void showActionProgressBar() {
        mInfoLayout.setVisibility(View.INVISIBLE);
        mOptimizationProgressBar.setVisibility(View.VISIBLE);
        mFidelity.setVisibility(View.GONE);
    }

    /**
     * Shows an indefinite, multi-line message naming the brand, model and channel to set by hand.
     * The empty OK action still closes it, because a Snackbar dismisses itself when its action is
     * clicked.
     */
    private void showNotSupportedSnackBar(int channel) {
        Snackbar snackbar = Snackbar.make(requireActivity().findViewById(android.R.id.content),
                getString(R.string.manually_change, mConnectedRouter.getBrand(), mConnectedRouter.getModel(), channel),
                Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });
        final TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setSingleLine(false);
        showSnackBar(snackbar);
    }

    /**
     * Clears the stored target time so the 180-second hold ends, then opens the model picker under
     * the dialog tag and logs the event. mConnectedRouter must be non-null, as both callers check.
     */
    private void askRouterModel() {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("com.telmemex.ambeent.ambeentmini.preferences",Context.MODE_PRIVATE).edit();
        editor.putLong("target_fidelity_time",0);
        editor.apply();
        ModelPickerDialogFragment.newInstance(mConnectedRouter.getMacAddress(), mConnectedRouter.getBrand())
                .show(getChildFragmentManager(), DIALOG_FRAGMENT_TAG);
        final Bundle params = new Bundle();
        if (mConnectedRouter != null) {
            params.putString("brand", mConnectedRouter.getBrand());
            params.putString("model", mConnectedRouter.getModel());
            params.putString("router_mac_address", mConnectedRouter.getMacAddress());
            params.putString("youtube_param", mConnectedRouter.getBrand() + " - " + mConnectedRouter.getModel() + " - " +
                    mConnectedRouter.getMacAddress());
        }
        mFirebaseAnalytics.logEvent("model_picker_shown", params);
    }


    /**
     * Called from the local server's thread, so UI work is posted to the UI thread. The
     * optimization ends and, while the screen is visible, a snackbar with an INFO action explains
     * what to turn off.
     */
    private void askCaptchaTurnOff() {
        Log.d(TAG,"asking Captcha Turn Off");
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishOptimization();
                mStateInfo.setText(R.string.action_info);
                mOptimizeButton.setVisibility(View.VISIBLE);
                showFidelity();
                if (mScreenVisible) {
                    Snackbar snackbar = Snackbar.make(requireActivity().findViewById(android.R.id.content), "Please turn off Captha in your router. ",
                            Snackbar.LENGTH_LONG);
                    snackbar.setAction("INFO",new CaptchaInfoListener());
                    showSnackBar(snackbar);

                }
            }
        });
    }



    /**
     * Moves to the UI thread like the other outcome handlers, ends the optimization and, while the
     * screen is visible, suggests running it again.
     */
    private void askReOptimize() {
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishOptimization();
                mStateInfo.setText(R.string.action_info);
                mOptimizeButton.setVisibility(View.VISIBLE);
                showFidelity();
                if (mScreenVisible) {
                    Snackbar snackbar = Snackbar.make(requireActivity().findViewById(android.R.id.content), R.string.re_optimize, Snackbar.LENGTH_LONG);
                    showSnackBar(snackbar);

                }
            }
        });
   }

   /**
    * Opens a fixed help page in whichever app handles ACTION_VIEW for that address.
    */
   public class CaptchaInfoListener implements View.OnClickListener{
        @Override
            public void onClick(View v) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("http://www.vendor.example/iptime-router.html"));
            startActivity(i);
        }
    }

    /**
     * Clears the stored target time first. Then, on the UI thread, it ends the optimization and,
     * while the screen is visible, opens the credentials dialog for the router's MAC and model
     * under the dialog tag.
     */
    private void askCredentials() {

        SharedPreferences.Editor editor = getActivity().getSharedPreferences("com.telmemex.ambeent.ambeentmini.preferences",Context.MODE_PRIVATE).edit();
        editor.putLong("target_fidelity_time",0);
        editor.apply();
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishOptimization();
                mStateInfo.setText(R.string.action_info);
                mOptimizeButton.setVisibility(View.VISIBLE);
                showFidelity();
                if (mScreenVisible) {
                    CredentialsDialogFragment.newInstance(mConnectedRouter.getMacAddress(),mConnectedRouter.getModel()).show(
                            getChildFragmentManager(), DIALOG_FRAGMENT_TAG
                    );
                    final Bundle params = new Bundle();
                    if (mConnectedRouter != null) {
                        params.putString("brand", mConnectedRouter.getBrand());
                        params.putString("model", mConnectedRouter.getModel());
                        params.putString("router_mac_address", mConnectedRouter.getMacAddress());
                        params.putString("youtube_param", mConnectedRouter.getBrand() + " - " + mConnectedRouter.getModel() + " - " +
                                mConnectedRouter.getMacAddress());
                    }
                    mFirebaseAnalytics.logEvent("credentials_dialog_shown", params);
                }
            }
        });
    }

    /**
     * Ends the optimization and suggests restarting the modem. Unlike the other handlers, it shows
     * the snackbar even when the screen isn't visible.
     */
    private void askRestart() {
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishOptimization();
                mStateInfo.setText(R.string.action_info);
                mOptimizeButton.setVisibility(View.VISIBLE);
                showFidelity();
                showSnackBar(Snackbar.make(requireActivity().findViewById(android.R.id.content), R.string.restart_modem, Snackbar.LENGTH_LONG));
            }
        });
    }

    /**
     * The router is bound to this device through the view model, called from the server thread.
     * Only the step label is updated on the UI thread.
     */
    private void routerHosted() {
        mViewModel.bindRouterWithDevice(mConnectedRouter.getMacAddress());
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStateInfo.setText(R.string.step3);
            }
        });
    }

    /**
     * A loopback-only HTTP server on port 8081 whose request paths map to optimization outcomes.
     * The constructor starts it at once with a 5000 ms socket read timeout and non-daemon threads,
     * and throws IOException if the port can't be bound.
     */
    private class LocalServer extends NanoHTTPD {
        private LocalServer() throws IOException {
            super(InetAddress.getLoopbackAddress().getHostAddress(), 8081);
            start(5000, false);
        }

        @Override
        public Response serve(IHTTPSession session) {
            // Each known path triggers one handler and unknown paths trigger nothing. Every
            // request gets a 200 reply with the plain text "true".
            final String uri = session.getUri();
            if (uri.equals("/ask")) {
                askCredentials();
            } else if (uri.equals("/loggedIn")) {
                routerHosted();
            } else if (uri.startsWith("/optSuccess")) {
                // "/optSuccess/6" splits into "", "optSuccess" and "6", so index 2 holds the new
                // channel, 6.
                final String[] split = uri.split("/");
                final int newChannel = Integer.parseInt(split[2]);
                handleChannelChange(newChannel);
            } else if (uri.equals("/restart")) {
                askRestart();
            } else if (uri.equals("/captcha")) {
                Log.d(TAG,"CAPTCHA");
                askCaptchaTurnOff();
            } else if (uri.equals("/reoptimize")) {
                askReOptimize();
            }
            return newFixedLengthResponse(Response.Status.OK, "text/plain", Boolean.TRUE.toString());
        }


    }

    /**
     * Records the channel before the switch, then polls the link every 2000 ms on the main looper.
     * Reaching the new channel ends the optimization and shows and reports the target fidelity.
     * Landing on another valid channel is reported as joining a different router. After 30
     * retries, about 60 seconds, the change is reported as not verified. All three outcomes patch
     * the optimization with the new channel.
     */
    private void handleChannelChange(final int newChannel) {
        // Read on the server thread when the success call arrives, before the link has moved to
        // the new channel.
        int previousChannel = NetworkHelper.convertFrequencyToChannel(mWifiManager.getConnectionInfo().getFrequency());
        final Bundle params = new Bundle();
        params.putString("brand", mConnectedRouter.getBrand());
        params.putString("model", mConnectedRouter.getModel());
        params.putInt("old_channel", previousChannel);
        params.putInt("new_channel", newChannel);
        params.putString("youtube_param", mConnectedRouter.getBrand() + " - " + mConnectedRouter.getModel() + " - " +
                mConnectedRouter.getMacAddress() + " - " + previousChannel + " - " + newChannel);
        final Handler handler = new Handler(Looper.getMainLooper());
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    // A field of the Runnable, so the count carries over each time the same
                    // instance is posted again.
                    private int count = 0;
                    @Override
                    public void run() {
                        int currentChannel = NetworkHelper.convertFrequencyToChannel(mWifiManager.getConnectionInfo().getFrequency());
                        Log.d(TAG, "Attempt #" + count + ", Current channel: " + currentChannel + ", New channel: " + newChannel);
                        if (currentChannel == newChannel) {
                            finishOptimization();
                            if (mScreenVisible) {
                                showSnackBar(Snackbar.make(requireActivity().findViewById(android.R.id.content), R.string.optimization_succeeded,
                                        Snackbar.LENGTH_LONG));
                            }
                            Log.d(TAG, "setting target fidelity : "+targetFidelity);
                            // The target becomes the shown reading, and the middle marker is
                            // dropped because the target has now been reached.
                            mFidelityProgressBar.setProgress(targetFidelity);
                            mFidelityProgressBar.setMiddle(0);
                            mFidelity.setTypeface(null, Typeface.NORMAL);
                            mFidelity.setText(TextUtils.getFormattedFidelity(targetFidelity));
                            mFidelityProgressBar.setProgressColor(-13388315);
                            mFidelity.setTextColor(ContextCompat.getColor(requireContext(), UIHelper.getFidelityColor(targetFidelity)));
                            showFidelity();
                            mStateInfo.setText(R.string.action_info);
                            mViewModel.patchOptimization(mConnectedRouter.getMacAddress(), newChannel);
                            mFirebaseAnalytics.logEvent("optimization_succeeded", params);
                        } else if (currentChannel != previousChannel && currentChannel != DEFAULT_CHANNEL) {
                            mViewModel.patchOptimization(mConnectedRouter.getMacAddress(), newChannel);
                            finishOptimization();
                            if (mScreenVisible) {
                                showSnackBar(Snackbar.make(requireActivity().findViewById(android.R.id.content), R.string.auto_connect_error,
                                        Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                }));
                            }
                            mStateInfo.setText(R.string.action_info);
                            params.putInt("current_channel", currentChannel);
                            mFirebaseAnalytics.logEvent("auto_connect_to_different_router", params);
                        } else if (count < 30){
                            Log.d(TAG,"Counting : "+count);
                            count++;
                            handler.postDelayed(this, 2000L);
                        } else {
                            Log.d(TAG, "Maximum count has been reached!");
                            finishOptimization();
                            mViewModel.patchOptimization(mConnectedRouter.getMacAddress(), newChannel);
                            showSnackBar(Snackbar.make(requireActivity().findViewById(android.R.id.content), R.string.optimize_not_verified,
                                    Snackbar.LENGTH_SHORT));
                            mStateInfo.setText(R.string.action_info);
                            params.putInt("current_channel", currentChannel);
                            mFirebaseAnalytics.logEvent("max_retry_after_channel_change", params);
                        }
                    }
                });
            }
        });
    }

    /**
     * Refreshes the 2.4 GHz gauges every 2000 ms on the main looper until the view is destroyed.
     * A networkId of -1 means no network is associated, so that tick is skipped.
     * updateProgressBars2GHz applies its own mSpeedVisible and mIsOptimizing gates.
     */
    private void handleProgressBars() {
        final Handler handler = mProgressBarsHandler;
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    private int count = 0;

                    @Override
                    public void run() {
                        if (!NetworkHelper.is5Ghz(mWifiManager)) {
                            Log.d(TAG, "NETWORK helper is 5gh "+ NetworkHelper.is5Ghz(mWifiManager));
                            if (mWifiManager.getConnectionInfo().getNetworkId() != -1) {
                                int currentFidelity = NetworkHelper.calculateCurrentFidelity(mWifiManager, countryCode);
                                int bestAvailableChannel = NetworkHelper.calculateBestAvailableChannel(mWifiManager, countryCode);
                                int maxAvailableFidelity = NetworkHelper.calculateBestAvailableFidelity(mWifiManager, countryCode);
                                Log.d(TAG, "currentFidelity : " + currentFidelity + " bestAvailableChannel : " + bestAvailableChannel + " maxAvailableFidelity : " + maxAvailableFidelity);
                                updateProgressBars2GHz();
                            }
                        }
                        // Posted again whatever the band or connection, so the loop runs until
                        // onDestroyView clears the handler.
                        handler.postDelayed(this,2000);

                    }
                });

            }
        });
    }


    /**
     * Clears the flag, destroys the hidden WebView and stops the local server if it is alive. On
     * repeated calls the WebView teardown is skipped, because the field has been set to null.
     */
    private void finishOptimization() {
        mIsOptimizing = false;
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.setVisibility(View.GONE);
            mWebView.clearHistory();
            mWebView.clearCache(true);
            mWebView.removeAllViews();
            mWebView.destroyDrawingCache();
            mWebView.destroy();
            mWebView = null;
        }
        if (mLocalServer != null && mLocalServer.isAlive()) {
            mLocalServer.stop();
        }
    }

    /**
     * Implemented by the host activity. onClick forwards dashboard, help and share taps to it.
     */
    public interface Callbacks {
        void dashboardClicked();
        void helpClicked();
        void shareClicked();
    }

}
