/*
 * Robolectric tests for the main activity's life cycle, crash handling, picture-in-picture,
 * incoming links and shared content. Each test launches the activity through the PhoneTest
 * helpers, calls plugin methods by name with JSON arguments, and checks three things: the JSON
 * answers, the scripts recorded in ShadowPageWebView.scripts, and the last URL the bridge's
 * WebView loaded.
 */
package dev.pages.panda_bsz.twa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import org.junit.Test;

public class AppTest extends PhoneTest {
    /**
     * Reuses the conversation id from PushTest so both test classes build the same chat URLs.
     */
    static final String CONV = PushTest.CONV;

    String loaded() { return shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl(); }

    @Test
    public void thePageHearsPauseAndResume() {
        launch();
        // Pausing and stopping the activity must clear the foreground flag and send app-pause to
        // the page.
        controller.pause().stop();
        assertFalse(PandaNativePlugin.isForeground());
        assertTrue(ShadowPageWebView.scripts.stream().anyMatch(s -> s.contains("App.emit('app-pause')")));
        // The recorded scripts are cleared first so the resume check cannot match a script sent
        // before the pause.
        ShadowPageWebView.scripts.clear();
        controller.restart().resume();
        assertTrue(ShadowPageWebView.scripts.stream().anyMatch(s -> s.contains("App.emit('app-active')")));
    }

    @Test
    public void aDeadRendererIsRecordedRecreatedThenGivenUpOnASecondDeath() {
        launch();
        WebView old = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(old).getWebViewClient();
        // Returning true tells the WebView the app handled the dead renderer; the idle that
        // follows lets the activity be recreated, so the controller then holds a new instance.
        assertTrue(client.onRenderProcessGone(old, null));
        idle();
        MainActivity fresh = controller.get();
        assertNotSame(activity, fresh);
        activity = fresh;
        String crash = call("PandaNative", "lastCrash", "{}");
        // After the first death the crash record shows one renderer loss with didCrash false.
        assertTrue(crash, crash.contains("\"didCrash\":false") && crash.contains("\"count\":1"));

        WebView again = fresh.getBridge().getWebView();
        // A second renderer death finishes the activity instead of recreating it again.
        shadowOf(again).getWebViewClient().onRenderProcessGone(again, null);
        idle();
        assertTrue(fresh.isFinishing());
    }

    @Test
    public void pictureInPictureWhenThePageAsksForIt() {
        // The feature is set before launch so the activity sees it from the start.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        launch();
        assertTrue(call("PandaNative", "setCallPip", "{\"on\":true}").contains("\"supported\":true"));
        // Leaving the app with the call picture-in-picture switched on must enter that mode; the
        // mode callback is then invoked directly to check that the page gets pip-on.
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertTrue(ShadowPageWebView.scripts.stream().anyMatch(s -> s.contains("App.emit('pip-on')")));
    }

    @Test
    public void anUncaughtExceptionLeavesABreadcrumbUntilCleared() throws Exception {
        freshProcess();
        launch();
        // The default handler is called directly with a thread named "worker", standing in for a
        // crash off the main thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), new IllegalStateException("boom"));
        String crash = call("PandaNative", "lastCrash", "{}");
        assertTrue(crash, crash.contains("\"type\":\"java.lang.IllegalStateException\"") && crash.contains("\"message\":\"boom\""));
        call("PandaNative", "clearCrash", "{}");
        // After clearCrash the record reports java as null.
        assertTrue(call("PandaNative", "lastCrash", "{}").contains("\"java\":null"));
    }

    @Test
    public void aNotificationTapOpensItsPageAndTakeLaunchUrlGivesThePathOnce() {
        launch(PandaNotify.openAppIntent(app, "https://webapp.example/chat.html?c=" + CONV, null));
        idle();
        assertEquals("https://localhost/chat.html?c=" + CONV, loaded());
        assertTrue(call("PandaNative", "takeLaunchUrl", "{}").contains("\"url\":\"/chat.html?c=" + CONV + "\""));
        assertTrue(call("PandaNative", "takeLaunchUrl", "{}").contains("\"url\":\"\""));
    }

    @Test
    public void siteLinksAndSignInReturnsNavigateThePage() {
        launch();
        // A site link opens voice.html without its query, while the custom-scheme sign-in link
        // below keeps "?next=1". The launch URL is taken in between so the second check sees only
        // the second link.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://brand.example/voice?accept=1&room=5")));
        idle();
        assertEquals("https://localhost/voice.html", loaded());
        call("PandaNative", "takeLaunchUrl", "{}");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("panda://auth/sign-up.html?next=1")));
        idle();
        assertEquals("https://localhost/sign-up.html?next=1", loaded());
        assertTrue(call("PandaNative", "takeLaunchUrl", "{}").contains("\"url\":\"\""));
    }

    @Test
    public void aShareOpensTheSharePageAndThePageReadsAndClearsIt() {
        Uri stream = Uri.parse("content://media.example/photo/1");
        // 800000 bytes following the pattern i % 251, so a read at the wrong offset returns
        // different data.
        byte[] picture = new byte[800_000];
        for (int i = 0; i < picture.length; i++) picture[i] = (byte) (i % 251);
        shadowOf(app.getContentResolver()).registerInputStream(stream, new ByteArrayInputStream(picture));
        ArrayList<Uri> streams = new ArrayList<>();
        streams.add(stream);
        launch(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putExtra(Intent.EXTRA_TEXT, " look ")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
        idle();
        assertEquals("https://localhost/share.html", loaded());
        String[] info = new String[1];
        until(() -> (info[0] = call("PandaShare", "info", "{}")).contains("\"ready\":true"));
        // The shared text " look " comes back trimmed, and the size is the full byte count.
        assertTrue(info[0], info[0].contains("\"text\":\"look\"") && info[0].contains("\"size\":800000"));
        // A read from offset 0 is not at eof, so one read returns less than the whole file.
        assertTrue(call("PandaShare", "read", "{\"i\":0}").contains("\"eof\":false"));
        // The tail starts at 786432, which is 768 KiB, and runs for 13568 bytes. Reading there
        // returns exactly those bytes, with eof true.
        String tail = Base64.getEncoder().encodeToString(Arrays.copyOfRange(picture, 786_432, 800_000));
        assertTrue(call("PandaShare", "read", "{\"i\":0,\"offset\":786432}").contains("\"data\":\"" + tail + "\",\"eof\":true"));
        call("PandaShare", "clear", "{}");
        assertTrue(call("PandaShare", "info", "{}").contains("\"pending\":false"));
    }
}
