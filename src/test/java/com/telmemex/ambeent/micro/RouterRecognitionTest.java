package com.telmemex.ambeent.micro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.location.Geocoder;
import android.widget.TextView;

import com.telmemex.ambeent.micro.database.AppDatabase;
import com.telmemex.ambeent.micro.database.AppRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

import standins.BackendServer;
import standins.UpnpRouter;

@RunWith(RobolectricTestRunner.class)
public class RouterRecognitionTest {

    private static final String HOME = "AA:BB:CC:44:00:01", ASUS = "2C:56:DC:44:00:02";

    @Test
    public void brandAndModelFromBrandCheckOrUpnpThenFromRoom() throws Exception {
        Host.newProcess();
        BackendServer backend = Host.backend();
        Host.connect("\"Asus\"", ASUS.toLowerCase(Locale.ROOT), 2437,
                Host.scan("Asus", ASUS, -50, 2437), Host.scan("Home", HOME, -60, 2412));
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        TextView info = first.get().findViewById(R.id.brand_model_text);
        Host.broadcastWifi(true);

        // (b) No UPnP answer: BrandCheck's brand for the OUI, model "unknown". The scan upload, during
        // the 10 s UPnP wait, gives the backend a Router record per scanned router for updateRouterInfo.
        uploadScans();
        Host.waitFor("the brand check", () -> info.getText().toString().equals("Asus unknown"));
        Host.waitFor("Asus on the server", () -> backend.router(ASUS).contains("\"brand\":\"Asus\""));

        // (a) The UPnP description: manufacturer's short name, listed model number over the model name.
        UpnpRouter router = UpnpRouter.start("TP-Link Technologies", "AC1200 Wireless Router", "Archer C6");
        router.useFromThisJvm();
        Host.broadcastWifi(false);
        Host.connect("\"Home\"", HOME, 2412, Host.scan("Home", HOME, -60, 2412));
        Host.waitForSsdpPort();
        Host.broadcastWifi(true);
        Host.waitFor("UPnP", () -> info.getText().toString().equals("TP-Link Archer C6"));
        Host.waitFor("Room", () -> "TP-Link Archer C6".equals(stored(HOME)));
        Host.waitFor("the server", () -> backend.router(HOME).contains("\"model\":\"Archer C6\""));
        assertTrue(backend.router(HOME), backend.router(HOME).matches(".*\"ssid\":\"Home\".*\"brand\":\"TP-Link\".*"));

        // A tap on the router's name once Wi-Fi has dropped (no BSSID) must not crash.
        Host.connect("\"Home\"", null, 2412);
        Host.broadcastWifi(false);
        info.performClick();

        // (c) A new process finds the router in Room and does not ask UPnP.
        first.pause().stop().destroy();
        Host.connect("\"Home\"", HOME, 2412, Host.scan("Home", HOME, -60, 2412));
        Host.newProcess();
        router.useFromThisJvm();
        int searches = router.searches();
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        TextView again = second.get().findViewById(R.id.brand_model_text);
        Host.broadcastWifi(true);
        Host.waitFor("Room", () -> again.getText().toString().equals("TP-Link Archer C6"));
        assertEquals(searches, router.searches());

        // (d) A router stored with brand "unknown" is looked up again.
        second.pause().stop().destroy();
        Host.newProcess();
        router.useFromThisJvm();
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).getOpenHelper().getWritableDatabase()
                .execSQL("UPDATE routers SET brand = 'unknown' WHERE macAddress = ?", new Object[]{HOME});
        TextView retried = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.brand_model_text);
        Host.broadcastWifi(true);
        Host.waitFor("UPnP again", () -> retried.getText().toString().equals("TP-Link Archer C6"));
        assertEquals(searches + 1, router.searches());
        router.stop();
    }

    /** A location update with the country the Geocoder gives for it, as the host would send. */
    private static void uploadScans() throws Exception {
        Host.geocode(AppRepository.getInstance(RuntimeEnvironment.getApplication()), "TR");
        Host.locate(41, 29);
        Host.waitFor("the scan upload", () -> Host.backend().router(HOME) != null);
    }

    private static String stored(String mac) {
        try (Cursor row = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).getOpenHelper()
                .getReadableDatabase().query("SELECT brand, model FROM routers WHERE macAddress = ?", new Object[]{mac})) {
            return row.moveToFirst() ? row.getString(0) + " " + row.getString(1) : null;
        }
    }
}
