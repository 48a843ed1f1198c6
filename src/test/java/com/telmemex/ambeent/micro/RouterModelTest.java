/*
 * Tests how an unrecognised model gets settled. launch() connects to a router whose MAC prefix
 * gives the brand, and no UPnP router answers, so the brand check shows "TP-Link unknown". Tapping
 * that text opens a model picker: choosing a model shows it, stores it in Room's routers table and
 * sends it to the backend, while the last entry opens a request dialog that posts to
 * UnsupportedRouter. With a UPnP router answering, a tap before the Wi-Fi broadcast says the
 * router is not recognised, and a tap after says the model is defined.
 */
package com.telmemex.ambeent.micro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.telmemex.ambeent.micro.database.AppDatabase;
import com.telmemex.ambeent.micro.database.AppRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import standins.BackendServer;
import standins.UpnpRouter;

@RunWith(RobolectricTestRunner.class)
public class RouterModelTest {

    /**
     * Only one backend runs per JVM, so each test uses its own MAC and filters what the backend
     * received.
     */
    private final BackendServer backend = Host.backend();

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
    }

    /** Launches the app on a TP-Link router (by its OUI); UPnP answers only if a test starts a UpnpRouter. */
    private static MainActivity launch(String mac) throws Exception {
        // The BSSID uses lower case, as the platform reports it.
        String bssid = mac.toLowerCase(Locale.ROOT);
        Host.connect("\"Home\"", bssid, 2437, Host.scan("Home", bssid, -45, 2437), Host.scan("Cafe", "11:22:33:00:07:09", -70, 2412));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the router text once the brand check has shown "TP-Link unknown"; returns the picker. */
    private static AlertDialog tapUnknownModel(MainActivity activity) throws Exception {
        TextView router = activity.findViewById(R.id.brand_model_text);
        // The brand comes from a background check, so the test waits until the text reads as
        // unknown before tapping.
        Host.waitFor("the brand check", () -> router.getText().toString().equals("TP-Link unknown"));
        router.performClick();
        Host.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String snackbar(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Takes the content view's last child as the newest snackbar.
        return ((TextView) content.getChildAt(content.getChildCount() - 1).findViewById(R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void theChosenModelShowsIsStoredAndReachesTheServer() throws Exception {
        String mac = "EC:08:6B:00:07:01";
        MainActivity activity = launch(mac);
        Host.broadcastWifi(true);
        // The app's scan upload gives the server its Router record, as on a device.
        Host.geocode(AppRepository.getInstance(activity), "TR");
        Host.locate(41, 29);
        Host.waitFor("the scan upload", () -> backend.router(mac) != null);
        // The brand is sent in a separate update, so the test waits for it too.
        Host.waitFor("the brand sent", () -> backend.router(mac).contains("\"brand\":\"TP-Link\""));

        AlertDialog picker = tapUnknownModel(activity);
        ListAdapter items = picker.getListView().getAdapter();
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            shown.add(items.getItem(i));
        }
        // Four models for the brand, then the entry for models not listed.
        assertEquals(Arrays.asList("Archer C6", "Archer C7", "TL-WR840N", "TL-WR841N", "My model is not listed"), shown);
        // Position 1 is the second model.
        picker.getListView().performItemClick(null, 1, 1);

        TextView router = activity.findViewById(R.id.brand_model_text);
        Host.waitFor("the chosen model", () -> router.getText().toString().equals("TP-Link Archer C7")
                && backend.router(mac).contains("\"model\":\"Archer C7\""));
        assertTrue(backend.router(mac).contains("\"brand\":\"TP-Link\""));
        // The Room row is keyed by the upper-case MAC given to launch().
        try (Cursor row = AppDatabase.getInstance(activity).query("SELECT model FROM routers WHERE macAddress = ?", new Object[]{mac})) {
            assertTrue(row.moveToFirst());
            assertEquals("Archer C7", row.getString(0));
        }
    }

    @Test
    public void aModelNotListedIsRequestedWithEmailNoteAndBothMacs() throws Exception {
        MainActivity activity = launch("EC:08:6B:00:07:02");
        Host.broadcastWifi(true);
        // Position 4 is the "My model is not listed" entry.
        tapUnknownModel(activity).getListView().performItemClick(null, 4, 4);
        Host.idle();
        AlertDialog request = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) request.findViewById(R.id.request_email)).setText("i7@example.com");
        ((EditText) request.findViewById(R.id.request_note)).setText("Archer AX55");
        request.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Requests from other tests stay on the shared backend, so only the body with this test's
        // email is used.
        Host.waitFor("the request", () -> backend.received("POST UnsupportedRouter").stream().anyMatch(b -> b.contains("i7@")));
        String body = backend.received("POST UnsupportedRouter").stream().filter(b -> b.contains("i7@")).findFirst().get();
        // Compares the parsed JSON, so the order of the keys does not matter.
        assertEquals(new JsonParser().parse("{\"email\":\"i7@example.com\",\"noteOfUser\":\"Archer AX55\","
                + "\"modemMac\":\"EC:08:6B:00:07:02\",\"staMac\":\"02:00:00:00:00:00\"}"), new JsonParser().parse(body));
    }

    @Test
    public void aTapSaysNotRecognisedBeforeTheRouterAndModelDefinedOnceUpnpVerifiedIt() throws Exception {
        UpnpRouter upnp = UpnpRouter.start("TP-Link Technologies", "Archer C6", "Archer C6");
        upnp.useFromThisJvm();
        MainActivity activity = launch("EC:08:6B:00:07:03");
        TextView router = activity.findViewById(R.id.brand_model_text);
        // Before the Wi-Fi broadcast no UPnP search has run, so the tap can only report the router
        // as unknown.
        router.performClick();
        Host.idle();
        assertEquals(activity.getString(R.string.router_not_recognized), snackbar(activity));

        Host.broadcastWifi(true);
        Host.waitFor("UPnP", () -> router.getText().toString().equals("TP-Link Archer C6"));
        router.performClick();
        Host.idle();
        assertEquals("Your model is defined.", snackbar(activity));
        // Stops the router so that a later test can bind the same loopback router again.
        upnp.stop();
    }
}
