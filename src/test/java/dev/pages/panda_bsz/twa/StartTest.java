/*
 * Launches MainActivity with the backend stub running and checks the start-up state. Every listed
 * plugin is registered on the bridge, the calls notification channel exists and the WebView's
 * parent view has the expected backdrop colour. A notifInfo call answers through
 * window.Capacitor.fromNative.
 */
package dev.pages.panda_bsz.twa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import org.junit.Test;

/** The start: MainActivity from its launcher intent, with the backend stand-in beside it. */
public class StartTest extends PhoneTest {
    @Test
    public void startsWithEveryPluginAndAnswersThePage() throws Exception {
        backend();
        launch();
        StringBuilder plugins = new StringBuilder();
        for (String p : new String[]{"PandaNative", "PandaOta", "PandaBilling", "PandaReferrer", "PandaShare",
                "PandaLocation", "PushNotifications"}) {
            // The plugin name is the failure message, so a missing plugin is named in the report.
            assertNotNull(p, activity.getBridge().getPlugin(p));
            plugins.append(' ').append(p);
        }
        // Prints the started activity, the last URL the WebView loaded and the plugin names to the
        // test log.
        System.out.println("Started " + activity.getComponentName().getClassName() + ", WebView loaded "
                + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl() + ", plugins:" + plugins);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(PandaNotify.CH_CALLS));
        View backdrop = (View) activity.getBridge().getWebView().getParent();
        // The colour is read through a ColorDrawable cast, so the backdrop must be a plain colour
        // drawable.
        assertEquals(0xFF14833F, ((ColorDrawable) backdrop.getBackground()).getColor());
        String r = call("PandaNative", "notifInfo", "{}");
        // The whole answer is the failure message, so a wrong reply shows the full script.
        assertTrue(r, r.startsWith("window.Capacitor.fromNative(") && r.contains("\"data\":{\"v\":1}"));
    }
}
