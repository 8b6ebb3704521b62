/*
 * Drives two plugins through the page bridge that PhoneTest sets up, where post and call send a
 * plugin call from the page and await waits for a page-bound script containing the given text. The
 * location test switches location off and lets the plugin open the system location settings for a
 * result. It switches location back on before handing that result back, then checks both the
 * delivered answer and a fresh call. The referrer test checks the empty answer and the flag stored
 * once it is settled.
 */
package dev.pages.panda_bsz.twa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import org.junit.Test;

/** PandaLocation and PandaReferrer. */
public class PluginsTest extends PhoneTest {
    LocationManager location() { return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE); }

    @Test
    public void locationSettingsOpenAndTheirResultAnswersThePage() {
        shadowOf(location()).setLocationEnabled(false);
        launch();
        post("PandaLocation", "enableLocation", "{}");
        // The settings screen is started only after the posted call is handled, so wait for it
        // before taking it.
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        shadowOf(location()).setLocationEnabled(true);
        // RESULT_CANCELED still yields enabled:true, so the answer follows the location state read
        // after the return, not the result code.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(await("\"methodName\":\"enableLocation\"").contains("\"data\":{\"enabled\":true}"));
        assertTrue(call("PandaLocation", "enableLocation", "{}").contains("\"data\":{\"enabled\":true}"));
    }

    @Test
    public void theInstallReferrerAnswersWithoutPlayAndKeepsTheAnswer() {
        launch();
        // Without the Play Store the client reports the feature unsupported: an empty, final answer.
        String empty = "\"data\":{\"ok\":true,\"referrer\":\"\",\"ref\":\"\",\"utmSource\":\"\",\"utmMedium\":\"\"}";
        assertTrue(call("PandaReferrer", "installReferrer", "{}").contains(empty));
        // The stored done flag records the answer as final, so a later call need not ask the
        // client again.
        assertTrue(app.getSharedPreferences("panda_install_referrer", 0).getBoolean("done", false));
    }
}
