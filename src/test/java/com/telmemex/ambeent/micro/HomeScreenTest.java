/*
 * Checks what the home screen shows as Wi-Fi comes and goes. While the device is connected to a
 * router with one neighbour on its channel, the screen shows the SSID without quotes and a
 * fidelity percent from 0 to 100, coloured by UIHelper's mapping. After a disconnect broadcast,
 * the screen shows the no-Wi-Fi texts and an empty percent. Destroying the activity must also
 * cancel its periodic gauge refresh.
 */
package com.telmemex.ambeent.micro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.telmemex.ambeent.micro.utils.UIHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test so that the activity sees no repository state left by earlier
        // tests.
        Host.newProcess();
    }

    @Test
    public void showsTheConnectedNetworkAndItsFidelityThenTheNoWifiTexts() throws Exception {
        // The router and one neighbour share 2437 MHz (channel 6), and one weaker network sits on
        // 2412 MHz, so the score is below the router's clean-channel value.
        Host.connect("\"Home\"", "aa:bb:cc:00:00:01", 2437,
                Host.scan("Home", "aa:bb:cc:00:00:01", -50, 2437),
                Host.scan("Neighbour", "11:22:33:00:00:02", -60, 2437),
                Host.scan("Far", "11:22:33:00:00:03", -75, 2412));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Host.broadcastWifi(true);

        TextView ssid = activity.findViewById(R.id.ssid_text);
        TextView fidelity = activity.findViewById(R.id.fidelity_percent);
        // Fidelity is computed off the main thread, so the test polls until the text is set.
        Host.waitFor("a fidelity", () -> fidelity.getText().length() > 0);
        assertEquals("Home", ssid.getText().toString());
        int value = Integer.parseInt(fidelity.getText().toString().replace("%", ""));
        assertTrue("fidelity " + value, value >= 0 && value <= 100);
        // Compares the colour against UIHelper's mapping, so the test keeps passing if the
        // thresholds change.
        assertEquals(ContextCompat.getColor(activity, UIHelper.getFidelityColor(value)), fidelity.getCurrentTextColor());

        Host.broadcastWifi(false);
        assertEquals(activity.getString(R.string.no_wifi), ssid.getText().toString());
        assertEquals(activity.getString(R.string.no_wifi_info), ((TextView) activity.findViewById(R.id.action_info)).getText().toString());
        assertEquals("", fidelity.getText().toString());

        // Closing the screen ends its 2 s gauge refresh: nothing stays scheduled ahead of the clock.
        controller.pause().stop().destroy();
        // Runs every task due within 10 s; a refresh that kept posting itself would leave a task
        // due in the future.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis());
    }
}
