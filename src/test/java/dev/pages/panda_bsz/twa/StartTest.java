package dev.pages.panda_bsz.twa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class StartTest extends PhoneTest {
    @Test
    public void startsWithEveryPluginAndAnswersThePage() {
        launch();
        for (String p : new String[]{"PandaNative", "PandaOta", "PandaBilling", "PandaReferrer", "PandaShare",
                "PandaLocation", "PushNotifications"}) {
            assertNotNull(p, activity.getBridge().getPlugin(p));
        }
        System.out.println("loaded: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        String r = call("PandaNative", "notifInfo", "{}");
        assertTrue(r, r.startsWith("window.Capacitor.fromNative(") && r.contains("\"v\":1"));
    }
}
