/*
 * Robolectric tests for incoming calls, from the call push through to the ring notification, the
 * full-screen screen and the decline posts to the relay stub. A test rings with ring(), opens the
 * screen from the notification's full-screen intent with screen(), then presses buttons or sends
 * further pushes and broadcasts. It checks the resulting notifications, started intents, posted
 * JSON bodies and receiver registrations.
 */
package dev.pages.panda_bsz.twa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CallTest extends PhoneTest {
    /**
     * A UUID-shaped id, so it passes PandaNotify.isUuid; the bad-id test uses "nope" for the
     * opposite case.
     */
    static final String CALL = "6f1c2a7e-1b2c-4d3e-8f90-0a1b2c3d4e5f";
    /**
     * The same value is sent as both decline_sig and ring_sig, so every posted body carries it.
     */
    static final String SIG = "ab12ab12ab12ab12ab12ab12ab12ab12ab12ab12ab12ab12ab12ab12ab12ab12";

    NotificationManager nm() { return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE); }

    /**
     * Reads the ring notification under its per-call id; it is null once the ring is cancelled.
     */
    Notification ringing() { return shadowOf(nm()).getNotification(PandaNotify.callNotificationId(CALL)); }

    /**
     * The base fields make a video call from Mia with decline data, and extra key-value pairs are
     * appended after them; for example, ring("photo", url) adds two entries.
     */
    void ring(String... more) {
        String[] base = {"type", "call", "call_id", CALL, "caller", "Mia", "video", "1",
                "decline_url", "https://relay.backend.example/call/decline", "decline_sig", SIG, "ring_sig", SIG};
        String[] all = new String[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        push(all);
    }

    @Test
    public void callPushRingsAcksAndDeclinesFromTheNotification() throws Exception {
        backend();
        ring();
        Notification n = ringing();
        assertNotNull(n);
        assertEquals("Mia", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Incoming video call", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
        // Ringing alone posts a "ringing" ack carrying the call id and signature to the decline
        // endpoint.
        assertEquals("{\"ringing\":{\"id\":\"" + CALL + "\",\"sig\":\"" + SIG + "\"}}",
                posted("/call/decline"));

        // The stub's posts are cleared so the next read sees only the decline.
        backend.BackendStub.posts().clear();
        PendingIntent decline = null;
        // The action is found by its title; decline stays null if no action is titled "Decline".
        for (Notification.Action a : n.actions) if ("Decline".contentEquals(a.title)) decline = a.actionIntent;
        decline.send();
        idle();
        assertNull(ringing());
        assertEquals("{\"decline\":{\"id\":\"" + CALL + "\",\"sig\":\"" + SIG + "\"}}", posted("/call/decline"));
    }

    IncomingCallActivity screen() {
        // Uses the intent saved in the full-screen PendingIntent, so the screen gets exactly the
        // extras the notification carries.
        Intent full = shadowOf(ringing().fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(IncomingCallActivity.class, full).setup().get();
    }

    static String text(android.app.Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test
    public void fullScreenIntentOpensTheCallScreenWithThePhotoAndAcceptOpensTheCall() throws Exception {
        backend();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 64×64 PNG is served from the photo host, so the avatar fetch succeeds.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", png);
        serve("img.cdn.example", "/face.png", png.toByteArray());
        ring("photo", "https://img.cdn.example/face.png");
        IncomingCallActivity s = screen();
        assertEquals("Mia", text(s, R.id.call_name));
        assertEquals("Incoming video call", text(s, R.id.call_sub));
        assertEquals("M", text(s, R.id.call_initial));
        // This ring has no conv_id, so no chat URL is passed and the message box stays hidden.
        assertEquals(View.GONE, s.findViewById(R.id.call_message_box).getVisibility());
        ImageView photo = s.findViewById(R.id.call_photo);
        // Polls until the background photo load has swapped the image in.
        until(() -> photo.getVisibility() == View.VISIBLE);
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);

        s.findViewById(R.id.call_accept).performClick();
        Intent open = shadowOf(s).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Accept passes the call id and a voice URL with accept=1, the same as the notification's
        // Answer action.
        assertEquals(CALL, open.getStringExtra("panda_call_id"));
        assertEquals("https://webapp.example/voice.html?accept=1", open.getStringExtra("panda_url"));
        assertTrue(s.isFinishing());
    }

    @Test
    public void declineOnTheScreenEndsTheRingAndTellsTheRelay() throws Exception {
        backend();
        ring();
        // Consumes the ringing ack so that only the decline remains to be checked.
        posted("/call/decline"); // the ringing ack
        backend.BackendStub.posts().clear();
        IncomingCallActivity s = screen();
        s.findViewById(R.id.call_decline).performClick();
        assertNull(ringing());
        assertTrue(s.isFinishing());
        assertEquals("{\"decline\":{\"id\":\"" + CALL + "\",\"sig\":\"" + SIG + "\"}}", posted("/call/decline"));
    }

    @Test
    public void messageDeclinesAndOpensTheChat() throws Exception {
        // A conv_id gives the screen a chat URL, which makes the message box visible.
        ring("conv_id", PushTest.CONV);
        IncomingCallActivity s = screen();
        assertEquals(View.VISIBLE, s.findViewById(R.id.call_message_box).getVisibility());
        s.findViewById(R.id.call_message).performClick();
        assertNull(ringing());
        Intent open = shadowOf(s).getNextStartedActivity();
        assertEquals("https://webapp.example/chat.html?c=" + PushTest.CONV, open.getStringExtra("panda_url"));
        // Message opens the chat without the call id, so the app does not join the call.
        assertNull(open.getStringExtra("panda_call_id"));
        assertTrue(s.isFinishing());
    }

    @Test
    public void callEndPushClosesTheScreenAndLeavesAMissedCall() {
        ring();
        IncomingCallActivity s = screen();
        // A call_end push with reason missed closes the screen through the call-closed broadcast,
        // removes the ring and posts a missed-call notification.
        push("type", "call_end", "call_id", CALL, "caller", "Mia", "video", "1", "reason", "missed");
        idle();
        assertTrue(s.isFinishing());
        assertNull(ringing());
        Notification missed = shadowOf(nm()).getNotification(PandaNotify.missedNotificationId(CALL));
        assertEquals("Missed video call from Mia", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void anExpiredRingOrABadCallIdNeverShows() {
        // The ring expired 1 ms ago, so onCreate finishes at once.
        Intent late = new Intent(app, IncomingCallActivity.class).putExtra("call_id", CALL)
                .putExtra("expires_at", System.currentTimeMillis() - 1);
        assertTrue(Robolectric.buildActivity(IncomingCallActivity.class, late).setup().get().isFinishing());
        // Still 30 s left, but "nope" fails the id check.
        Intent bad = new Intent(app, IncomingCallActivity.class).putExtra("call_id", "nope")
                .putExtra("expires_at", System.currentTimeMillis() + 30000);
        assertTrue(Robolectric.buildActivity(IncomingCallActivity.class, bad).setup().get().isFinishing());
    }

    @Test
    public void aKeySilencesTheRingingCallButNotTheScreenTurningOn() {
        ring();
        // The screen turning on must not stop a ringing call.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertTrue((ringing().flags & Notification.FLAG_INSISTENT) != 0);
        // A volume change does stop it: the insistent flag is cleared and, with no stop left
        // armed, the key receiver is unregistered.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        idle();
        assertEquals(0, ringing().flags & Notification.FLAG_INSISTENT);
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
    }

    @Test
    public void aCallClosedBeforeTheKeyIsLeftAlone() {
        ring();
        // Ringing arms a key stop, which registers the screen-off receiver; the call_end push
        // disarms it, and the receiver goes with the last armed stop.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        push("type", "call_end", "call_id", CALL, "reason", "answered_elsewhere");
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
    }
}
