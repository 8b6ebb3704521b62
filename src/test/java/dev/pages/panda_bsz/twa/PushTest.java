/*
 * Exercises incoming pushes on a simulated phone. token hands the messaging service a token, push
 * from PhoneTest delivers a data message, and the tests check notifications, vibration, page
 * events and the acks that BackendStub records. A buzz in the background shows a card with three
 * actions and vibrates; in the foreground it reaches the page instead. It stops on the Stop action
 * or on screen-on, and each stop is reported with its reason. Chat pushes stack in one
 * conversation notification that clears once the page shows that conversation, and acks go out
 * only with a known token and a well-formed id.
 */
package dev.pages.panda_bsz.twa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;
import android.os.VibratorManager;
import androidx.core.app.NotificationCompat;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends PhoneTest {
    /**
     * All four ids are well-formed UUID strings, since acks are only sent for well-formed ids.
     */
    static final String NID = "11111111-2222-4333-8444-555555555555";
    static final String ACTOR = "aaaaaaaa-bbbb-4ccc-8ddd-eeeeeeeeeeee";
    static final String CONV = "cccccccc-1111-4222-8333-444444444444";
    static final String MID = "dddddddd-1111-4222-8333-444444444444";

    NotificationManager nm() { return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE); }

    Vibrator vibrator() { return ((VibratorManager) app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator(); }

    void token(String t) {
        // A fresh service is created for each call; onNewToken stores the token that later acks
        // carry.
        Robolectric.buildService(PandaMessagingService.class).create().get().onNewToken(t);
    }

    @Test
    public void backgroundBuzzShowsTheCardVibratesAcksAndStopsOnTap() throws Exception {
        backend();
        token("tok-1");
        push("kind", "buzz", "nid", NID, "actor", ACTOR, "note", "miss you", "ts", "" + System.currentTimeMillis());
        Notification n = shadowOf(nm()).getNotification(PandaNotify.buzzNotificationId(ACTOR));
        assertEquals("“miss you”", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, n.actions.length);
        assertEquals("🔕 Stop", n.actions[0].title.toString());
        assertEquals("💓 Send back", n.actions[1].title.toString());
        assertEquals("Open chat", n.actions[2].title.toString());
        assertTrue(shadowOf(vibrator()).isVibrating());
        // posted returns the body of the POST to /ack; the buzz ack carries the nid as id and the
        // current token.
        assertEquals("{\"ack\":{\"kind\":\"buzz\",\"id\":\"" + NID + "\",\"strong\":true,\"token\":\"tok-1\"}}",
                posted("/ack"));

        // Sending the first action's intent is the user's tap on Stop; idle lets the main looper
        // run the stop before vibration is checked.
        n.actions[0].actionIntent.send();
        idle();
        assertFalse(shadowOf(vibrator()).isVibrating());
        waitFor("{\"ack\":{\"kind\":\"buzz_stop\",\"id\":\"" + NID + "\",\"reason\":\"tap\",\"token\":\"tok-1\"}}");
    }

    @Test
    public void aKeyEndsTheBuzzAndReportsIt() throws Exception {
        backend();
        token("tok-4");
        push("kind", "buzz", "nid", NID, "actor", ACTOR);
        assertTrue(shadowOf(vibrator()).isVibrating());
        // Screen-on is the key press here, and the stop is reported with reason key.
        app.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_SCREEN_ON));
        idle();
        assertFalse(shadowOf(vibrator()).isVibrating());
        waitFor("{\"ack\":{\"kind\":\"buzz_stop\",\"id\":\"" + NID + "\",\"reason\":\"key\",\"token\":\"tok-4\"}}");
    }

    @Test
    public void acksNeedATokenAndAWellFormedId() throws Exception {
        backend();
        // With no token yet, this buzz must not be acked.
        push("kind", "buzz", "nid", NID, "actor", ACTOR); // no token yet
        PandaNotify.buzzStop(app, false);
        token("tok-5");
        // A token is known now, but the id is malformed, so again no ack.
        push("kind", "buzz", "nid", "not-a-uuid", "actor", ACTOR);
        PandaNotify.buzzStop(app, false);
        push("type", "message", "rn", "1", "conv", CONV, "mid", MID, "text", "hi");
        posted("/ack");
        // The pause gives any late ack from the two buzzes time to arrive, so the count of exactly
        // one, the chat ack, is meaningful.
        Thread.sleep(300);
        assertEquals(1, backend.BackendStub.posts().size());
        assertTrue(backend.BackendStub.posts().get(0).body.contains("\"kind\":\"chat\""));
    }

    /**
     * Polls until any recorded POST body contains the text, since acks are posted off the test
     * thread.
     */
    static void waitFor(String body) {
        until(() -> backend.BackendStub.posts().stream().anyMatch(p -> p.body.contains(body)));
    }

    @Test
    public void foregroundBuzzVibratesAndReachesThePage() throws Exception {
        backend();
        token("tok-2");
        launch();
        String buzz = listen("PandaNative", "buzz");
        push("kind", "buzz", "nid", NID, "actor", ACTOR, "note", "hey");
        assertTrue(await(buzz).contains("\"actor\":\"" + ACTOR + "\""));
        assertTrue(shadowOf(vibrator()).isVibrating());
        // With the page in the foreground the buzz goes to the page listener and no card is
        // posted.
        assertNull(shadowOf(nm()).getNotification(PandaNotify.buzzNotificationId(ACTOR)));
        waitFor("\"strong\":true,\"token\":\"tok-2\"");
    }

    @Test
    public void richChatPushKeepsHistoryAcksAndClearsWhenThePageShowsIt() throws Exception {
        backend();
        token("tok-3");
        push("type", "message", "rn", "1", "conv", CONV, "mid", MID, "sender_name", "Ana", "text", "hi");
        // The second message has no mid but lands in the same conversation notification, which
        // then holds both messages.
        push("type", "message", "rn", "1", "conv", CONV, "sender_name", "Ana", "text", "there?");
        Notification n = chat();
        NotificationCompat.MessagingStyle style =
                NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n);
        assertEquals(2, style.getMessages().size());
        assertEquals("{\"ack\":{\"kind\":\"chat\",\"id\":\"" + MID + "\",\"conv\":\"" + CONV + "\",\"token\":\"tok-3\"}}",
                posted("/ack"));

        launch();
        // Telling the native side the chat page for CONV is on screen removes that conversation's
        // notification.
        call("PandaNative", "setPage", "{\"url\":\"https://localhost/chat.html?c=" + CONV + "\"}");
        assertNull(chat());
    }

    Notification chat() {
        for (android.service.notification.StatusBarNotification s : nm().getActiveNotifications())
            if (("pchat:c:" + CONV).equals(s.getTag())) return s.getNotification();
        return null;
    }

    @Test
    public void messageForTheConversationOnScreenIsDroppedOthersGoToThePushPlugin() {
        launch();
        // The page for CONV is on screen, so a message for CONV is dropped while one for another
        // conversation is passed on.
        call("PandaNative", "setPage", "{\"url\":\"https://localhost/chat.html?c=" + CONV + "\"}");
        String received = listen("PushNotifications", "pushNotificationReceived");
        push("type", "message", "conv", CONV, "body", "on screen");
        push("type", "message", "conv", MID, "body", "elsewhere");
        String js = await(received);
        assertTrue(js, js.contains("elsewhere"));
        // Every script the WebView ran is searched, so the dropped message must never have reached
        // the page in any form.
        for (String s : ShadowPageWebView.scripts) assertFalse(s.contains("on screen"));
    }
}
