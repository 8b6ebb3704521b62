/*
 * Drives the PandaNative plugin through the page bridge that PhoneTest sets up, and checks what
 * each call does to the system services Robolectric shadows: notifications, started and stopped
 * services, window flags, audio routing, wake locks, vibration, settings screens and permission
 * reports. Each test launches MainActivity, sends JSON options with call or post, and reads the
 * JSON answer the page would receive. Services the app starts are taken from the shadow
 * application and run by hand through runStarted. Some tests change shadow statics such as
 * ShadowPhoneNotificationManager.fullScreenAllowed, which PhoneTest sets back to true before each
 * test.
 */
package dev.pages.panda_bsz.twa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;

public class NativeTest extends PhoneTest {
    NotificationManager nm() { return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE); }

    AudioManager audio() { return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE); }

    /** Runs the service the app last started, as Android would. */
    <T extends android.app.Service> ServiceController<T> runStarted(Class<T> type) {
        // Removes the next queued service intent, so each call consumes one start; a test that
        // starts two services must run them in the order they were started.
        Intent started = shadowOf(app).getNextStartedService();
        // Fails early if the app started some other service than the one the caller means to run.
        assertEquals(type.getName(), started.getComponent().getClassName());
        // Creating the service and then sending startCommand with startId 1 delivers the start
        // intent once; a later command to the same service uses a higher startId, as the transfer
        // test does with 2.
        return Robolectric.buildService(type, started).create().startCommand(0, 1);
    }

    /**
     * Pops the next activity intent the app asked to start, so repeated calls check successive
     * settings screens in the order they were opened.
     */
    Intent nextStarted() { return shadowOf(app).getNextStartedActivity(); }

    @Test
    public void callServiceKeepsTheCallAndHoldsRingsAndBundleSwitchesMeanwhile() {
        launch();
        // Kind call is what makes CallService.isCall() report true below; OtaTest starts the same
        // service with kind room.
        call("PandaNative", "startCallService", "{\"title\":\"Call with Mia\",\"body\":\"00:12\",\"kind\":\"call\"}");
        ServiceController<CallService> svc = runStarted(CallService.class);
        // The service posts its notification under its fixed id on the ongoing channel, with the
        // title taken from the options.
        Notification n = shadowOf(nm()).getNotification(CallService.NOTIFICATION_ID);
        assertEquals("Call with Mia", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(PandaNotify.CH_ONGOING, n.getChannelId());
        assertTrue(CallService.isCall() && CallService.isRunning());
        // Stopping the activity rules out the app being in front as the reason no ring appears, so
        // the null check below shows the running call holds the ring back.
        controller.pause().stop(); // in the background a ring would show
        push("type", "call", "call_id", CallTest.CALL, "caller", "Bo");
        assertNull(shadowOf(nm()).getNotification(PandaNotify.callNotificationId(CallTest.CALL)));

        controller.start().resume();
        // Communication mode is set here so the last assertion can show that ending the service
        // brings the mode back to normal.
        audio().setMode(AudioManager.MODE_IN_COMMUNICATION);
        call("PandaNative", "stopCallService", "{}");
        // stopCallService only asks the system to stop the service, which the shadow records;
        // destroy must then be driven by hand before isRunning and the audio mode are checked.
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        svc.destroy();
        assertFalse(CallService.isRunning());
        assertEquals(AudioManager.MODE_NORMAL, audio().getMode());
    }

    @Test
    public void transfersShowProgressAndTheirCancelReachesThePage() {
        launch();
        String cancelled = listen("PandaNative", "transferCancel");
        // The answer reports started true only for the first start of this id; the service itself
        // runs from the intent the call queued.
        assertTrue(call("PandaNative", "transferStart", "{\"id\":\"t1\",\"name\":\"clip.mp4\",\"size\":200}")
                .contains("\"started\":true"));
        ServiceController<TransferService> svc = runStarted(TransferService.class);
        // Known true means the service tracks a transfer with this id; 50 done out of the size 200
        // is what the title later shows.
        assertTrue(call("PandaNative", "transferProgress", "{\"id\":\"t1\",\"done\":50}").contains("\"known\":true"));
        // The notification is only checked after two seconds of virtual time have passed, which
        // lets the progress update reach it; 50 of 200 then gives the 25% in the title.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        Notification n = shadowOf(nm()).getNotification(TransferService.NOTIFICATION_ID);
        assertEquals("Sending clip.mp4 · 25%", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The first action is the cancel; getSavedIntent recovers the intent its PendingIntent
        // wraps, so the test can deliver it as a tap would.
        Intent cancel = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        // The cancel arrives as start command 2 on the service that is already running.
        svc.withIntent(cancel).startCommand(0, 2);
        // The page listener added above receives the cancel event carrying the transfer id, and
        // the service then stops.
        assertTrue(await(cancelled).contains("\"id\":\"t1\""));
        assertFalse(TransferService.isRunning());
        // After the cancel the service no longer knows the id, so a late progress call reports
        // known false.
        assertTrue(call("PandaNative", "transferProgress", "{\"id\":\"t1\",\"done\":60}").contains("\"known\":false"));
    }

    @Test
    public void theWindowFollowsThePage() {
        launch();
        call("PandaNative", "setSecure", "{\"on\":true}");
        call("PandaNative", "keepScreenAwake", "{\"on\":true}");
        // The flags are set on the main thread, so the looper is idled before they are read.
        idle();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        int before = activity.getRequestedOrientation();
        call("PandaNative", "setOrientation", "{\"mode\":\"landscape\"}");
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // Moving to another page drops the landscape request and gives back the orientation the
        // activity had before.
        call("PandaNative", "setPage", "{\"url\":\"https://localhost/feed.html\"}");
        idle();
        assertEquals(before, activity.getRequestedOrientation());
        call("PandaNative", "setSystemBars", "{\"color\":\"#112233\"}");
        idle();
        View parent = (View) activity.getBridge().getWebView().getParent();
        // The color #112233 comes back with full alpha as 0xFF112233 and is painted on the
        // WebView's parent view.
        assertEquals(0xFF112233, ((android.graphics.drawable.ColorDrawable) parent.getBackground()).getColor());
    }

    @Test
    public void audioRoutesAreListedAndChosen() {
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();
        // The system offers speaker, earpiece and then Bluetooth, but the answer lists earpiece
        // first, so the plugin builds its own order with its own display names.
        shadowOf(audio()).setAvailableCommunicationDevices(Arrays.asList(speaker, earpiece, headset));
        launch();
        String routes = call("PandaNative", "audioRoutes", "{}");
        assertTrue(routes, routes.contains("[{\"type\":\"earpiece\",\"name\":\"Phone\"},{\"type\":\"speaker\",\"name\":\"Speaker\"},"
                + "{\"type\":\"bluetooth\",\"name\":\"Bluetooth\"}]"));
        call("PandaNative", "setSpeakerphone", "{\"on\":true}");
        // Turning the speaker on also switches the audio to communication mode and selects the
        // device whose type is the built-in speaker.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio().getMode());
        assertSame(speaker, audio().getCommunicationDevice());
        call("PandaNative", "setAudioRoute", "{\"to\":\"bluetooth\"}");
        assertSame(headset, audio().getCommunicationDevice());
        // The shadow is told the proximity level is supported before setProximity asks for it; the
        // plugin then holds the latest wake lock.
        shadowOf(app.getSystemService(PowerManager.class)).setIsWakeLockLevelSupported(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        call("PandaNative", "setProximity", "{\"on\":true}");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void notificationAccessIsReportedAndItsSettingsOpen() {
        launch();
        // Launch created the app's channels; blocking one with IMPORTANCE_NONE lists it in
        // channelsBlocked while the app-level grant stays true.
        nm().getNotificationChannel("messages").setImportance(NotificationManager.IMPORTANCE_NONE);
        String status = call("PandaNative", "notificationsStatus", "{}");
        assertTrue(status, status.contains("\"granted\":true") && status.contains("\"channelsBlocked\":[\"messages\"]"));
        call("PandaNative", "openNotificationSettings", "{\"channel\":\"calls\"}");
        Intent open = nextStarted();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, open.getAction());
        assertEquals("calls", open.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        // Shadow flag read by fullScreenIntentStatus; PhoneTest resets it to true before each
        // test.
        ShadowPhoneNotificationManager.fullScreenAllowed = false;
        assertTrue(call("PandaNative", "fullScreenIntentStatus", "{}").contains("\"granted\":false"));
        call("PandaNative", "openFullScreenIntentSettings", "{}");
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, nextStarted().getAction());
        shadowOf(nm()).setNotificationPolicyAccessGranted(true);
        assertTrue(call("PandaNative", "dndAccess", "{}").contains("\"granted\":true"));
        call("PandaNative", "openDndSettings", "{}");
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, nextStarted().getAction());
        call("PandaNative", "openAppSettings", "{}");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void buzzControlsFollowTheSilentChoice() {
        launch();
        android.os.Vibrator vib = ((android.os.VibratorManager) app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE))
                .getDefaultVibrator();
        // Before any choice is made the report says silent true with silentChosen false.
        assertTrue(call("PandaNative", "buzzInfo", "{}").contains("\"silent\":true,\"silentChosen\":false"));
        audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Once false is chosen, silentChosen turns true; with the ringer silent, buzzVibrate then
        // leaves the vibrator idle.
        call("PandaNative", "setBuzzSilent", "{\"on\":false}");
        call("PandaNative", "buzzVibrate", "{}");
        assertFalse(shadowOf(vib).isVibrating());
        assertTrue(call("PandaNative", "buzzInfo", "{}").contains("\"silent\":false,\"silentChosen\":true"));
        // With the choice set to true, buzzVibrate does vibrate, and buzzStop ends it.
        call("PandaNative", "setBuzzSilent", "{\"on\":true}");
        call("PandaNative", "buzzVibrate", "{}");
        assertTrue(shadowOf(vib).isVibrating());
        call("PandaNative", "buzzStop", "{}");
        assertFalse(shadowOf(vib).isVibrating());
    }

    @Test
    public void backgroundRunIsAskedForAndTheMakersAutostartOpens() {
        launch();
        // Nothing is exempt yet, so the battery report says restricted and the request can be
        // offered.
        assertTrue(call("PandaNative", "batteryStatus", "{}").contains("\"restricted\":true"));
        assertTrue(call("PandaNative", "canRequestBackgroundRun", "{}").contains("\"can\":true"));
        // post picks an id of its own, so the answer is found by its method name instead.
        String id = "\"methodName\":\"requestBackgroundRun\"";
        post("PandaNative", "requestBackgroundRun", "{}");
        // The request opens a system screen for a result; the test waits until that request
        // reaches the activity.
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent ask = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
        // The package is marked exempt before RESULT_OK arrives, so the answer can report both
        // shown and granted.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
        assertTrue(await(id).contains("\"shown\":true,\"granted\":true"));
        call("PandaNative", "openBatterySettings", "{}");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextStarted().getAction());

        ShadowBuild.setManufacturer("Xiaomi");
        // The maker name is reported in lower case.
        assertTrue(call("PandaNative", "oemInfo", "{}").contains("\"maker\":\"xiaomi\""));
        assertTrue(call("PandaNative", "openAutostart", "{}").contains("\"opened\":\"autostart\""));
        // Opening autostart starts an explicit component in the maker's security app package.
        assertEquals("com.miui.securitycenter", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void micAndCameraReportTheirGrants() {
        // Only the microphone permission is granted before launch, so the camera report stays
        // false.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch();
        assertTrue(call("PandaNative", "micStatus", "{}").contains("\"granted\":true"));
        assertTrue(call("PandaNative", "cameraStatus", "{}").contains("\"granted\":false"));
    }

    @Test
    public void theSiteBuildReportsItsChannel() {
        launch();
        // The site build allows APK and OTA updates and has no Play in-app update support.
        assertTrue(call("PandaNative", "channel", "{}").contains("\"store\":\"site\",\"apkUpdates\":true,\"ota\":true"));
        assertTrue(call("PandaNative", "playUpdateInfo", "{}").contains("\"supported\":false"));
    }
}
