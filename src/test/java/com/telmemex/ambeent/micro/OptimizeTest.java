package com.telmemex.ambeent.micro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.marcinmoskala.arcseekbar.ArcSeekBar;
import com.telmemex.ambeent.micro.database.AppDatabase;
import com.telmemex.ambeent.micro.database.AppRepository;
import com.telmemex.ambeent.micro.database.RouterEntity;
import com.telmemex.ambeent.micro.hosts.AccessPointFactory;
import com.telmemex.ambeent.micro.utils.SystemHelper;
import com.telmemex.ambeent.micro.utils.TextUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import standins.UpnpRouter;

@RunWith(RobolectricTestRunner.class)
public class OptimizeTest {

    /**
     * Upper case, the form in which the backend and Room store the router's MAC.
     */
    static final String MAC = "50:C7:BF:00:00:01";
    /**
     * Set by start() and closed again in tearDown.
     */
    ActivityController<MainActivity> controller;
    FragmentActivity home;
    UpnpRouter router;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
    }

    @After
    public void tearDown() throws Exception {
        // Ends a run a failed test left open, so its local server frees port 8081.
        controller.pause().stop().destroy();
        // Stops the UPnP router so the next test can bind its own.
        router.stop();
    }

    @Test
    public void optimizeAsksForCredentialsThenMovesTheRouterToTheBestChannel() throws Exception {
        start("Archer C6", 2437);
        // The gauge's middle value, formatted the way the percent text is; after a successful
        // move, the percent must equal it.
        String target = TextUtils.getFormattedFidelity(((ArcSeekBar) home.findViewById(R.id.fidelity_progress_bar)).getMiddle());
        WebView page = tap();
        assertEquals("http://127.0.0.1/", shadowOf(page).getLastLoadedUrl());
        String script = script(page);
        // The router is on channel 6 and the neighbours on 6 and 11, so the script targets channel
        // 1, and it has no credentials yet.
        assertTrue(script, script.contains("CHANNEL = '1'") && script.contains("HAS_CREDENTIALS = false")
                && script.contains("'http://127.0.0.1:8081'"));

        // /ask makes the app show its credentials dialog on the main thread.
        call("/ask");
        Host.waitFor("the credentials dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.credentials_username)).setText("admin");
        ((EditText) dialog.findViewById(R.id.credentials_password)).setText("s3cret");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Reads the saved credentials straight from SQL, which confirms the dialog's values
        // reached the routers table.
        Host.waitFor("the credentials in Room", () -> stored().equals("admin s3cret"));
        Fragment screen = home.getSupportFragmentManager().getFragments().get(0);
        // The fragment keeps its own RouterEntity copy, which updates later than Room.
        Host.waitFor("the credentials on screen", () -> "admin".equals(((RouterEntity) field(screen, "mConnectedRouter")).getUsername()));

        script = script(tap());
        assertTrue(script, script.contains("USERNAME = 'admin'") && script.contains("PASSWORD = 's3cret'") && script.contains("CHANNEL = '1'"));
        // Reports a finished move to channel 1.
        call("/optSuccess/1");
        Host.idle();
        // The router restarts its radio on channel 1, where a neighbour has moved too.
        Host.connect("\"Home\"", MAC, 2412, Host.scan("Home", MAC, -48, 2412), Host.scan("N", "11:22:33:00:00:02", -50, 2412));
        // Lets the 2 s refresh run once so that the gauge is recomputed from the new scans.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(home.getString(R.string.optimization_succeeded), snack());
        assertEquals(target, text(R.id.fidelity_percent));
        // The result is uploaded off the main thread, so the test waits for the PATCH to reach the
        // backend.
        Host.waitFor("the patch", () -> !Host.backend().received("PATCH Optimization").isEmpty());
        String patch = Host.backend().received("PATCH Optimization").get(0);
        assertTrue(patch, patch.contains("\"channel\":1") && patch.contains(MAC));

        // A better channel exists again, but the last run was less than 180 s ago.
        home.findViewById(R.id.optimize_button).performClick();
        assertEquals(home.getString(R.string.already_optimized), snack());
    }

    @Test
    public void unsupportedModelOrBestChannelEndsTheRunWithASnackbar() throws Exception {
        // The factory returns an access point for a supported brand and model and null for other
        // brands.
        RouterEntity entity = new RouterEntity(MAC);
        entity.setBrand("TP-Link");
        entity.setModel("Archer C6");
        assertNotNull(AccessPointFactory.getAccessPoint(entity, "192.168.0.1", 8081));
        entity.setBrand("Asus");
        assertNull(AccessPointFactory.getAccessPoint(entity, "192.168.0.1", 8081));
        entity.setBrand("Netis");
        assertNull(AccessPointFactory.getAccessPoint(entity, "192.168.0.1", 8081));

        // The model is not supported, so the snackbar asks the user to change the router to
        // channel 1 by hand.
        start("Archer AX55", 2437);
        home.findViewById(R.id.optimize_button).performClick();
        assertEquals(home.getString(R.string.manually_change, "TP-Link", "Archer AX55", 1), snack());
        // Now on channel 1 with the neighbour on 6, the router is already on its best channel.
        Host.connect("\"Home\"", MAC, 2412, Host.scan("Home", MAC, -48, 2412), Host.scan("N", "11:22:33:00:00:02", -50, 2437));
        home.findViewById(R.id.optimize_button).performClick();
        assertEquals(home.getString(R.string.already_optimized), snack());
    }

    @Test
    public void on5GhzTheServersChannelIsSetAndThePageOutcomesEndTheRun() throws Exception {
        // At 5180 MHz the neighbours move to 5180 and 5200, so the local scans cannot give channel
        // 44.
        start("Archer C6", 5180);
        AppRepository repository = AppRepository.getInstance(home);
        // A country and a location start the scan upload, which creates the router's record on the
        // backend.
        Host.geocode(repository, "US");
        Host.locate(40.7, -74);
        Host.waitFor("the upload", () -> Host.backend().router(MAC) != null);
        // The app then fetches the router's record, which /loggedIn binds to the device.
        Host.waitFor("the router's record", () -> field(repository, "mRouter") != null);

        WebView page = tap();
        // The channel comes from the backend's record, as the test's name says.
        assertTrue(script(page).contains("CHANNEL = '44'"));
        call("/loggedIn");
        // /loggedIn posts the device's upper-case MAC under Device/.
        Host.waitFor("the binding", () -> !Host.backend().received("POST Device/" + SystemHelper.getDeviceMac().toUpperCase()).isEmpty());
        assertEquals(home.getString(R.string.step3), text(R.id.action_info));
        // Each outcome path is paired with the snackbar text it must show; the captcha text is
        // compared literally.
        String[][] outcomes = {{"/restart", home.getString(R.string.restart_modem)},
                {"/captcha", "Please turn off Captha in your router. "}, {"/reoptimize", home.getString(R.string.re_optimize)}};
        for (String[] outcome : outcomes) {
            // Each outcome closes the page, so every round after the first taps again.
            if (page == null) page = tap();
            call(outcome[0]);
            assertEquals(outcome[1], snack());
            // Each outcome destroys the WebView along with ending the run.
            assertTrue(shadowOf(page).wasDestroyCalled());
            page = null;
        }
    }

    /**
     * Starts the router and app on the given frequency and waits until the model and the fidelity
     * are both shown.
     */
    private void start(String model, int frequency) throws Exception {
        router = UpnpRouter.start("TP-Link Technologies", model, model);
        router.useFromThisJvm();
        // Any frequency above 5000 MHz counts as 5 GHz.
        boolean five = frequency > 5000;
        Host.connect("\"Home\"", MAC, frequency, Host.scan("Home", MAC, -48, frequency),
                Host.scan("N", "11:22:33:00:00:02", -50, five ? 5180 : 2437), Host.scan("M", "11:22:33:00:00:03", -55, five ? 5200 : 2462));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        home = controller.get();
        Host.broadcastWifi(true);
        Host.waitFor("the router", () -> text(R.id.brand_model_text).endsWith(model) && text(R.id.fidelity_percent).length() > 0);
    }

    /** Taps optimize and returns the WebView showing the router's admin page. */
    private WebView tap() throws Exception {
        home.findViewById(R.id.optimize_button).performClick();
        Fragment fragment = home.getSupportFragmentManager().getFragments().get(0);
        // The WebView is created after the optimize click is handled, so the test polls the field.
        Host.waitFor("the admin page", () -> field(fragment, "mWebView") != null);
        return (WebView) field(fragment, "mWebView");
    }

    /**
     * Reads only fields declared on the object's own class, and turns reflection errors into test
     * failures.
     */
    private static Object field(Object of, String name) {
        try {
            Field field = of.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(of);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The page finishes loading; returns the script the app then runs on it. */
    private static String script(WebView page) {
        // The shadow WebView loads nothing, so the test fires the page-finished callback itself.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    /** The admin page's call to the app's local server. */
    private static void call(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8081" + path).openConnection();
        assertEquals(200, c.getResponseCode());
        // Reads the body to the end so the server finishes the exchange before the next step.
        while (c.getInputStream().read() >= 0) {
        }
        c.disconnect();
    }

    private static String stored() {
        try (Cursor c = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).getOpenHelper().getReadableDatabase()
                .query("SELECT username || ' ' || password FROM routers WHERE macAddress = ?", new Object[]{MAC})) {
            // SQL concatenation with a null column gives NULL, and String.valueOf makes that
            // "null"; with no row the result is "".
            return c.moveToFirst() ? String.valueOf(c.getString(0)) : "";
        }
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** The text of the latest snackbar. */
    private String snack() {
        // Lets a snackbar that is still pending attach before the tree is searched.
        Host.idle();
        return last(home.findViewById(android.R.id.content));
    }

    /**
     * Searches depth first and lets later children win, so it returns the snackbar text that comes
     * last in tree order, or null if there is none.
     */
    private static String last(View view) {
        String found = view.getId() == R.id.snackbar_text ? ((TextView) view).getText().toString() : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String s = last(((ViewGroup) view).getChildAt(i));
            found = s != null ? s : found;
        }
        return found;
    }
}
