package dev.pages.panda_bsz.twa;

import android.app.NotificationManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/** The phone's full-screen intent grant, which Robolectric's NotificationManager does not keep. */
@Implements(NotificationManager.class)
public class ShadowPhoneNotificationManager extends ShadowNotificationManager {
    static boolean fullScreenAllowed = true;

    @Implementation
    protected boolean canUseFullScreenIntent() { return fullScreenAllowed; }
}
