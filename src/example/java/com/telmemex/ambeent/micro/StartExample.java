package com.telmemex.ambeent.micro;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standins.UpnpRouter;

/**
 * The README's start: the host's part only. It starts the stand-ins, connects the device to a
 * 2.4 GHz network with a few neighbours, launches MainActivity and prints the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Host.newProcess();
        UpnpRouter router = UpnpRouter.start("TP-Link Technologies", "Archer C6", "Archer C6");
        router.useFromThisJvm();
        // The connected network's BSSID and frequency match the first scan result. 2437 MHz is
        // channel 6, which it shares with Neighbour, while Cafe is on channel 1 (2412) and Office
        // on channel 11 (2462). The SSID is given in quotes, the form in which Android reports a
        // connected SSID.
        Host.connect("\"Home\"", "50:c7:bf:00:00:01", 2437,
                Host.scan("Home", "50:c7:bf:00:00:01", -48, 2437),
                Host.scan("Neighbour", "11:22:33:00:00:02", -62, 2437),
                Host.scan("Cafe", "11:22:33:00:00:03", -70, 2412),
                Host.scan("Office", "11:22:33:00:00:04", -77, 2462));
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.broadcastWifi(true);
        // Both the brand/model text and the fidelity text must be non-empty; waiting for only one
        // of them could print the other blank.
        Host.waitFor("the router", () -> text(home, R.id.brand_model_text).length() > 0
                && text(home, R.id.fidelity_percent).length() > 0);

        System.out.println("SSID:     " + text(home, R.id.ssid_text));
        System.out.println("Router:   " + text(home, R.id.brand_model_text));
        System.out.println("Fidelity: " + text(home, R.id.fidelity_percent));
        System.out.println("Speed:    " + text(home, R.id.speed_test));
        router.stop();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
