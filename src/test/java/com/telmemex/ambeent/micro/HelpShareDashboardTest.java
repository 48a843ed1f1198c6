/*
 * Drives MainActivity through its help, share and dashboard buttons in one run, reading each
 * started activity in order from the shadow activity's queue, so every click's intent must be
 * taken before the next click. Help opens HelpActivity, whose list pairs the help_questions and
 * help_answers arrays row by row under a 1-based number. Share starts a chooser around a
 * plain-text send. The dashboard opens its URL only once the router is recognised, and that
 * happens only after the Wi-Fi broadcast has started the UPnP search that finds the loopback
 * router.
 */
package com.telmemex.ambeent.micro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standins.UpnpRouter;

@RunWith(RobolectricTestRunner.class)
public class HelpShareDashboardTest {

    @Test
    public void helpListsNumberedItemsShareSendsTextDashboardNeedsARecognisedRouter() throws Exception {
        // Clears the app's singletons so that no router recognised by an earlier test carries over
        // into this one.
        Host.newProcess();
        UpnpRouter router = UpnpRouter.start("TP-Link Technologies", "Archer C6", "Archer C6");
        // The router must already be answering on loopback before the Wi-Fi broadcast below starts
        // the search.
        router.useFromThisJvm();
        Host.connect("\"Home\"", "50:c7:bf:00:00:01", 2437, Host.scan("Home", "50:c7:bf:00:00:01", -50, 2437));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(home);
        // Taking the permission request off the queue here means the next read returns the help
        // click's intent.
        shadow.getNextStartedActivity(); // the location permission request

        home.findViewById(R.id.help_button).performClick();
        // Builds HelpActivity from the queued intent, so it gets whatever extras MainActivity put
        // on it.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadow.getNextStartedActivity()).setup().get();
        ListView list = help.findViewById(R.id.help_list);
        String[] questions = home.getResources().getStringArray(R.array.help_questions);
        String[] answers = home.getResources().getStringArray(R.array.help_answers);
        assertEquals(questions.length, list.getCount());
        for (int i = 0; i < questions.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Row 0 shows "1": the number is the position plus one, turned into a string.
            assertEquals(i + 1 + "", text(row, R.id.help_number));
            assertEquals(questions[i], text(row, R.id.help_question));
            assertEquals(answers[i], text(row, R.id.help_answer));
        }
        // Back must finish only the help screen and leave the home screen running.
        help.onBackPressed();
        assertTrue(help.isFinishing());
        assertFalse(home.isFinishing());

        home.findViewById(R.id.share_button).performClick();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(home.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));

        // No router recognised yet and no mobile data.
        home.findViewById(R.id.wifi_dashboard).performClick();
        Host.idle();
        // Null means the tap started no activity, because no router has been recognised yet.
        assertNull(shadow.getNextStartedActivity());
        assertEquals(home.getString(R.string.router_not_recognized), text(home.findViewById(android.R.id.content), R.id.snackbar_text));

        Host.broadcastWifi(true);
        // The brand and model text fills in only after UPnP finds the router on a background
        // thread, so the test polls for it.
        Host.waitFor("the router", () -> text(home.getWindow().getDecorView(), R.id.brand_model_text).length() > 0);
        home.findViewById(R.id.wifi_dashboard).performClick();
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(home.getString(R.string.dashboard_url), view.getDataString());
        // Stops the router so that the next test gets a clean loopback.
        router.stop();
    }

    /**
     * Throws if the view has no TextView with this id.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
