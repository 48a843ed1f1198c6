package com.telmemex.ambeent.micro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.telmemex.ambeent.micro.database.AppRepository;
import com.telmemex.ambeent.micro.utils.SystemHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import standins.UpnpRouter;

/** The speed button's download, upload and last-speed display, and its refusals. */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestJobTest {

    /**
     * Upper case on purpose: setUp connects with the lower-case form, and the first test expects
     * the posted modemMac to equal this string.
     */
    private static final String MAC = "50:C7:BF:00:00:05";
    private UpnpRouter router;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        router = UpnpRouter.start("TP-Link Technologies", "Archer C6", "Archer C6");
        router.useFromThisJvm();
        Host.connect("\"Home\"", MAC.toLowerCase(), 2437, Host.scan("Home", MAC.toLowerCase(), -50, 2437));
        location(true);
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.broadcastWifi(true);
        // Recognition must finish before any click, so each test starts with the router's name
        // already on screen.
        Host.waitFor("the router", () -> text(R.id.brand_model_text).length() > 0);
    }

    @After
    public void tearDown() {
        // setUp starts a new router for every test, so each one is stopped here.
        router.stop();
    }

    @Test
    public void speedButtonDownloadsPostsAndShowsTheLastSpeed() throws Exception {
        // received returns a copy, so posts.size() is the count before this click and later serves
        // as the index of the body this click posts.
        List<String> posts = Host.backend().received("POST SpeedTest");
        // Timing starts before the click, so seconds is an upper bound on the download time and
        // the speed check below cannot fail from a slow test.
        long start = System.nanoTime();
        home.findViewById(R.id.speed_test).performClick();
        // Matches five characters starting with a digit, such as "12.34": the live Mbps shown
        // while the download runs.
        Host.waitFor("live Mbps", () -> text(R.id.fidelity_percent).matches("\\d[\\d.]{4}"));
        Host.waitFor("the upload", () -> Host.backend().received("POST SpeedTest").size() > posts.size());
        double seconds = (System.nanoTime() - start) / 1e9;
        JsonObject sent = new Gson().fromJson(Host.backend().received("POST SpeedTest").get(posts.size()), JsonObject.class);
        assertEquals(MAC, sent.get("modemMac").getAsString());
        assertEquals(SystemHelper.getDeviceMac().toUpperCase(), sent.get("staMac").getAsString());
        String s = sent.get("speed").getAsString();
        // 10 MB in bits over at most the time the test waited
        assertTrue(s, Long.parseLong(s) * seconds >= 8 * 10 * 1024 * 1024);
        // Builds the expected text from the digit count, as lastSpeedIsFormattedByItsLength checks
        // it: "1234567" gives "1.23 Mbps", "123456" gives "0.12 Mbps", "1234" gives "0.00" and
        // "98765432" gives "98.76 Mbps".
        String shown = s.length() == 7 ? s.charAt(0) + "." + s.substring(1, 3) + " Mbps"
                : s.length() == 6 ? "0." + s.substring(0, 2) + " Mbps"
                : s.length() < 5 ? "0.00" : s.substring(0, 2) + "." + s.substring(2, 4) + " Mbps";
        Host.waitFor(shown, () -> text(R.id.speed_test).equals(shown));
        // After 5 s of main-looper time, the fidelity view must show a percentage rather than the
        // live speed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(text(R.id.fidelity_percent), text(R.id.fidelity_percent).endsWith("%"));
    }

    @Test
    public void lastSpeedIsFormattedByItsLength() throws Exception {
        AppRepository repository = AppRepository.getInstance(home);
        // One case for each digit count the formatting tells apart: 7, 6, 4 and 8.
        String[][] cases = {{"1234567", "1.23 Mbps"}, {"123456", "0.12 Mbps"}, {"1234", "0.00"}, {"98765432", "98.76 Mbps"}};
        for (String[] c : cases) {
            // Each speed is posted for the same modem MAC, so the button must follow the latest
            // value and not keep the first one.
            repository.postSpeedResultsToServer("02:00:00:00:00:00", MAC, Long.valueOf(c[0]));
            Host.waitFor(c[1], () -> text(R.id.speed_test).equals(c[1]));
        }
    }

    @Test
    public void speedButtonAsksForLocationThenInternetThenANetwork() throws Exception {
        // Location is checked first: with it off, the click must give the location snackbar before
        // any network check runs.
        location(false);
        home.findViewById(R.id.speed_test).performClick();
        Host.idle();
        assertEquals(home.getString(R.string.enable_location_service), snackbar());
        location(true);
        String proxyPort = System.getProperty("http.proxyPort");
        // Points proxied plain-HTTP requests at port 9 so that the app's internet check fails
        // while a network is still active.
        System.setProperty("http.proxyPort", "9");
        try {
            home.findViewById(R.id.speed_test).performClick();
            String noInternet = home.getString(R.string.check_connection);
            Host.waitFor(noInternet, () -> snackbar().equals(noInternet));
        } finally {
            // Runs in finally, so later tests keep the original proxy port even if the wait fails.
            System.setProperty("http.proxyPort", proxyPort);
        }
        // With no active network, a different message is expected than for a failed internet
        // check.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        home.findViewById(R.id.speed_test).performClick();
        Host.idle();
        assertEquals(home.getString(R.string.no_internet_error), snackbar());
    }

    private void location(boolean on) {
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
    }

    private String snackbar() {
        // The snackbar text is searched for under the activity's content view.
        return ((TextView) home.findViewById(android.R.id.content).findViewById(R.id.snackbar_text)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
