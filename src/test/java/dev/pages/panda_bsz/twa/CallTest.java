package dev.pages.panda_bsz.twa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import org.junit.Test;

public class CallTest extends PhoneTest {
    static final String CALL = "6f1c2a7e-1b2c-4d3e-8f90-0a1b2c3d4e5f";
    static final String SIG = "ab12ab12ab12ab12ab12ab12ab12ab12ab12ab12ab12ab12ab12ab12ab12ab12";

    NotificationManager nm() { return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE); }

    Notification ringing() { return shadowOf(nm()).getNotification(PandaNotify.callNotificationId(CALL)); }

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
        assertEquals("{\"ringing\":{\"id\":\"" + CALL + "\",\"sig\":\"" + SIG + "\"}}",
                posted("/call/decline"));

        backend.BackendStub.posts().clear();
        PendingIntent decline = null;
        for (Notification.Action a : n.actions) if ("Decline".contentEquals(a.title)) decline = a.actionIntent;
        decline.send();
        idle();
        assertNull(ringing());
        assertEquals("{\"decline\":{\"id\":\"" + CALL + "\",\"sig\":\"" + SIG + "\"}}", posted("/call/decline"));
    }
}
