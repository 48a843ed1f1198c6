/*
 * Adds HomeFragment to the container on first creation, and on every creation requests fine
 * location when it is missing and arms the AlarmReceiver alarm. Each of the three HomeFragment
 * callbacks starts another activity: help, a share chooser, or a viewer for the dashboard address.
 */
package com.telmemex.ambeent.micro;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.telmemex.ambeent.micro.fragments.HomeFragment;
import com.telmemex.ambeent.micro.receivers.AlarmReceiver;

/**
 * The start: hosts HomeFragment, asks for the location permission the Wi-Fi scans need, and arms
 * the background measurement alarm.
 */
public class MainActivity extends AppCompatActivity implements HomeFragment.Callbacks {

    private static final int LOCATION_PERMISSION_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A saved state means the fragment manager restores HomeFragment itself; adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, HomeFragment.newInstance())
                    .commit();
        }

        // The permission is checked on each creation, rotations included, so after a denial it is
        // asked for again the next time the activity is created.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        }

        AlarmReceiver.setAlarm(this, false);
    }

    @Override
    public void helpClicked() {
        startActivity(new Intent(this, HelpActivity.class));
    }

    @Override
    public void shareClicked() {
        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
        // The chooser makes the system list the share targets every time instead of using a
        // remembered default.
        startActivity(Intent.createChooser(share, getString(R.string.share_title)));
    }

    @Override
    public void dashboardClicked() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.dashboard_url))));
    }
}
