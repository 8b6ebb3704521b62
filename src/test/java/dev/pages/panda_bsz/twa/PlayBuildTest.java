/*
 * Runs under the Play distribution profile on a phone without Play services, and checks that the
 * billing and in-app update calls still answer, with errors, and that site-only features report as
 * off. Billing arguments are validated before any connection is tried, so malformed ids and tokens
 * give bad_request even while Play is unreachable.
 */
package dev.pages.panda_bsz.twa;

import static org.junit.Assert.*;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import org.junit.Test;

/** The Google Play distribution (mvn -Pplay): Play services are not on this phone. */
public class PlayBuildTest extends PhoneTest {
    @Test
    public void billingReportsPlayUnavailableAndChecksItsArguments() {
        launch();
        // Billing is supported in this build but not ready, since no connection was made.
        assertTrue(call("PandaBilling", "billingInfo", "{}").contains("\"v\":1,\"supported\":true,\"ready\":false"));
        String unreachable = "\"error\":{\"message\":\"Google Play is not reachable right now. Check your internet and try again.\","
                + "\"code\":\"disconnected\"}";
        assertTrue(call("PandaBilling", "billingProducts", "{\"ids\":[\"coins_100\"]}").contains(unreachable));
        assertTrue(call("PandaBilling", "billingPending", "{}").contains(unreachable));
        // coins_100 passes validation and Bad does not, so a single bad id makes the whole request
        // fail.
        assertTrue(call("PandaBilling", "billingProducts", "{\"ids\":[\"coins_100\",\"Bad\"]}").contains("\"code\":\"bad_request\""));
        assertTrue(call("PandaBilling", "billingBuy", "{\"id\":\"Coins\",\"account\":\"u1\"}").contains("\"code\":\"bad_request\""));
        assertTrue(call("PandaBilling", "billingConsume", "{\"token\":\"short\"}").contains("\"code\":\"bad_request\""));
        String updated = listen("PandaBilling", "purchasesUpdated");
        PandaBilling billing = (PandaBilling) activity.getBridge().getPlugin("PandaBilling").getInstance();
        // The plugin's purchase callback is called directly, as the billing library would call it,
        // with a user cancel and no purchases.
        billing.onPurchasesUpdated(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null);
        assertTrue(await(updated).contains("\"code\":\"canceled\",\"message\":\"Purchase canceled. No money was taken.\""));
    }

    @Test
    public void playInAppUpdatesAnswerWithoutPlay() {
        launch();
        String info = call("PandaNative", "playUpdateInfo", "{}");
        // Without Play the update check reports supported but not available, and carries the
        // install error the library returned.
        assertTrue(info, info.contains("\"supported\":true,\"available\":false,\"status\":\"none\",\"error\":\"-9: Install Error(-9)"));
        assertTrue(call("PandaNative", "playUpdateStart", "{\"mode\":\"immediate\"}").contains("\"code\":\"PLAY\""));
        assertTrue(call("PandaNative", "playUpdateComplete", "{}").contains("\"code\":\"PLAY\""));
        // The failed immediate update start leaves no immediate flag saved in the preferences.
        assertFalse(app.getSharedPreferences("panda_play_update", 0).getBoolean("immediate", false));
    }

    @Test
    public void thePlayBuildLeavesSiteOnlyFeaturesOff() {
        launch();
        // The Play build turns APK updates off but keeps OTA, and it refuses background-run
        // requests, contacts access and APK installs.
        assertTrue(call("PandaNative", "channel", "{}").contains("\"store\":\"play\",\"apkUpdates\":false,\"ota\":true"));
        assertTrue(call("PandaNative", "canRequestBackgroundRun", "{}").contains("\"can\":false"));
        assertTrue(call("PandaNative", "requestBackgroundRun", "{}").contains("\"shown\":false"));
        assertTrue(call("PandaNative", "contactsPermission", "{}").contains("\"state\":\"denied\""));
        assertTrue(call("PandaNative", "installUpdate", "{\"url\":\"https://webapp.example/download/a.apk\"}")
                .contains("\"code\":\"store\""));
    }
}
