package dev.pages.panda_bsz.twa;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * Incoming voice/video call ringing.
 *
 * Rings as a full-screen notification (CATEGORY_CALL, CallStyle on API 31+,
 * fullScreenIntent) when the app is not in the foreground and no call is
 * already active.
 */
final class CallAlerts {
    private CallAlerts() {}

    // How long an incoming call rings.
    static final long RING_MS = 45_000L;

    // CallStyle is used from Android 12 (API 31) on.
    private static final int CALL_STYLE_API = 31;

    /** Extras of the ring's intents, read by CallActionReceiver and IncomingCallActivity. */
    static final String EXTRA_CALL_ID = "call_id", EXTRA_CALLER = "caller",
            EXTRA_VIDEO = "video", EXTRA_ACCEPT_URL = "accept_url",
            EXTRA_DECLINE_URL = "decline_url", EXTRA_DECLINE_SIG = "decline_sig",
            EXTRA_EXPIRES = "expires_at", EXTRA_PHOTO = "photo",
            EXTRA_CHAT_URL = "chat_url";

    static void ring(Context ctx, Map<String, String> d, long sentAt) {
        String cid = d.get("call_id");
        if (!PandaNotify.isUuid(cid)) return;
        // An ongoing buzz stops before the checks below, so it ends even when this call does not
        // ring.
        PandaNotify.buzzStop(ctx, false, "call");

        // Age of the ring since the push was sent; without sent_at the device
        // clock is used, and an age outside the ring window counts as zero.
        long now = System.currentTimeMillis();
        // Example: no sentAt, sent_at "1000" and now 11000 give age 10000 and a 35000 ms ring. A
        // negative age or one over 45000 becomes 0, so the call rings for the full window.
        long age = now - (sentAt > 0 ? sentAt : parseLong(d.get("sent_at"), now));
        if (age < 0 || age > RING_MS) age = 0;

        // Stay quiet while the app is in the foreground.
        if (PandaNativePlugin.isForeground()) return;
        // A call is already active.
        if (CallService.isCall()) return;
        if (!PandaNotify.canNotify(ctx)) return;

        PandaNotify.ensureChannels(ctx);
        // Only the exact string "1" means video; anything else or a missing value rings as voice.
        boolean video = "1".equals(d.get("video"));
        String caller = PandaNotify.clip(d.get("caller"), 60, "A friend");
        String accept = withAccept(PandaNotify.siteUrl(d.get("url")));

        // Ring for what is left of the window, but at least 5 seconds.
        long fullTimeout = Math.max(5_000L, RING_MS - age);

        // The three PendingIntents use request codes notifId, +1 and +2. With FLAG_UPDATE_CURRENT,
        // a shared code would let one intent's extras overwrite another's.
        int notifId = PandaNotify.callNotificationId(cid);

        // The content tap and the full-screen intent open IncomingCallActivity.
        Intent full = new Intent(ctx, IncomingCallActivity.class)
                .putExtra(EXTRA_CALL_ID, cid)
                .putExtra(EXTRA_CALLER, caller)
                .putExtra(EXTRA_VIDEO, video)
                .putExtra(EXTRA_ACCEPT_URL, accept)
                .putExtra(EXTRA_DECLINE_URL, d.get("decline_url"))
                .putExtra(EXTRA_DECLINE_SIG, d.get("decline_sig"))
                .putExtra(EXTRA_EXPIRES, now + fullTimeout)
                .putExtra(EXTRA_PHOTO, photoUrl(d.get("photo")))
                // Chat of the call, when the push names a valid conversation.
                .putExtra(EXTRA_CHAT_URL, d.get("conv_id") != null && PandaNotify.isUuid(d.get("conv_id"))
                        ? PandaNotify.siteUrl("/chat.html?c=" + d.get("conv_id")) : null)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        PendingIntent fullPi = PendingIntent.getActivity(ctx, notifId, full,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent answerPi = PendingIntent.getActivity(ctx, notifId + 1,
                PandaNotify.openAppIntent(ctx, accept, cid),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent decline = new Intent(ctx, CallActionReceiver.class)
                .setAction(CallActionReceiver.ACTION_DECLINE)
                .putExtra(EXTRA_CALL_ID, cid)
                .putExtra(EXTRA_DECLINE_URL, d.get("decline_url"))
                .putExtra(EXTRA_DECLINE_SIG, d.get("decline_sig"));
        PendingIntent declinePi = PendingIntent.getBroadcast(ctx, notifId + 2, decline,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String title = video ? "Incoming video call" : "Incoming voice call";
        // This flag picks both the CallStyle attempt and whether the screen is woken by hand.
        boolean fullScreen = PandaNotify.canFullScreen(ctx);

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Preferred on API 31+: a CallStyle notification. Any failure falls back
        // to the classic notification below.
        boolean rang = false;
        // CallStyle is only tried when full-screen intents are allowed. If it is not tried, or
        // anything in it throws, the classic notification posts under the same id.
        if (fullScreen && Build.VERSION.SDK_INT >= CALL_STYLE_API) {
            try {
                Person p = new Person.Builder()
                        .setName(caller).setImportant(true).build();
                Notification rich = base(ctx, caller, title, fullPi, fullTimeout)
                        .setFullScreenIntent(fullPi, true)
                        .setStyle(NotificationCompat.CallStyle
                                .forIncomingCall(p, declinePi, answerPi)
                                .setIsVideo(video))
                        .build();
                // FLAG_INSISTENT repeats the sound until the notification is cancelled or silence
                // clears the flag.
                rich.flags |= Notification.FLAG_INSISTENT;
                nm.notify(notifId, rich);
                rang = true;
            } catch (RuntimeException ex) {
                // Fall through to the classic notification.
            }
        }

        if (!rang) {
            // Classic call notification with Decline and Answer actions.
            NotificationCompat.Builder b = base(ctx, caller, title, fullPi, fullTimeout)
                    .addAction(R.drawable.ic_call_end_white, "Decline", declinePi)
                    .addAction(video ? R.drawable.ic_videocam_white : R.drawable.ic_call_white,
                            "Answer", answerPi);
            if (fullScreen) b.setFullScreenIntent(fullPi, true);

            Notification n = b.build();
            n.flags |= Notification.FLAG_INSISTENT;
            try {
                nm.notify(notifId, n);
            } catch (RuntimeException ex) {
                // If posting fails, the screen is not woken, no key stop is armed and no ringing
                // ack is sent.
                return;
            }
        }
        // Without a full-screen intent, at least wake the screen.
        if (!fullScreen) wakeScreen(ctx);
        // Let PandaKeyStop silence this call's notification.
        final Context appCtx = ctx.getApplicationContext();
        // The "call" key is what cancel disarms. The stop lapses with the ring timeout.
        PandaKeyStop.arm(appCtx, "call", new Runnable() {
            @Override public void run() { silence(appCtx, cid); }
        }, fullTimeout, false);
        // Tell the server that the phone is ringing.
        String ringSig = d.get("ring_sig");
        String ackUrl = d.get("decline_url");
        // The ringing ack goes to decline_url under key "ringing". It is sent only when both
        // values are present, and on a worker thread because it does network I/O.
        if (ringSig != null && ackUrl != null) {
            new Thread(new Runnable() { @Override public void run() {
                postSigned(ackUrl, "ringing", cid, ringSig); } },
                "panda-ring-ack").start();
        }
    }

    /** The builder both ring paths start from. */
    private static NotificationCompat.Builder base(Context ctx, String caller, String title,
                                                   PendingIntent pi, long timeoutMs) {
        Uri ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // From Android 8 on, sound and vibration come from the "calls" channel, not this builder.
        return new NotificationCompat.Builder(ctx, PandaNotify.CH_CALLS)
                .setSmallIcon(R.drawable.ic_stat_panda)
                .setColor(PandaNotify.GREEN)
                .setContentTitle(caller)
                .setContentText(title)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(false)
                .setShowWhen(true)
                .setContentIntent(pi)
                .setTimeoutAfter(timeoutMs)
                // Used before Android 8; later the channel's sound applies.
                .setSound(ring, AudioManager.STREAM_RING)
                .setVibrate(PandaNotify.RING_VIBRATION);
    }

    /**
     * Turn the screen on for up to 10 seconds if it is off. Best-effort.
     */
    @SuppressWarnings("deprecation") // SCREEN_BRIGHT_WAKE_LOCK is deprecated
    private static void wakeScreen(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // An already interactive screen is left alone.
            if (pm == null || pm.isInteractive()) return;
            PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE, "panda:ring");
            // Not reference counted, so the single timed acquire ends on its own after 10 seconds.
            wl.setReferenceCounted(false);
            wl.acquire(10_000L);
        } catch (RuntimeException ignored) {}
    }

    static void end(Context ctx, Map<String, String> d) {
        String cid = d.get("call_id");
        if (!PandaNotify.isUuid(cid)) return;
        cancel(ctx, cid);
        // A missed or cancelled call leaves a "Missed call" notification.
        String reason = d.get("reason");
        // Only "missed" or "cancelled" add a notification; any other reason just cancels the ring.
        if (!("missed".equals(reason) || "cancelled".equals(reason)) || !PandaNotify.canNotify(ctx)) return;
        PandaNotify.ensureChannels(ctx);
        String caller = PandaNotify.clip(d.get("caller"), 60, "a friend");
        String url = PandaNotify.siteUrl(d.get("url"));
        // This id differs from the ring's id, so cancel never removes the missed-call entry.
        int notifId = PandaNotify.missedNotificationId(cid);
        PendingIntent pi = PendingIntent.getActivity(ctx, notifId,
                PandaNotify.openAppIntent(ctx, url, null),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Posted on the "messages" channel, not "calls", so it alerts like a message rather than
        // ringing.
        Notification n = new NotificationCompat.Builder(ctx, PandaNotify.CH_MESSAGES)
                .setSmallIcon(R.drawable.ic_stat_panda)
                .setColor(PandaNotify.GREEN)
                .setContentTitle("Missed call")
                .setContentText(("1".equals(d.get("video")) ? "Missed video call from " : "Missed voice call from ")
                        + caller)
                .setCategory("missed_call")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        try {
            nm.notify(notifId, n);
        } catch (SecurityException ignored) {}
    }

    /**
     * Keep the call notification on screen but stop its sound and vibration.
     */
    static void silence(Context ctx, String cid) {
        if (cid == null) return;
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            int id = PandaNotify.callNotificationId(cid);
            for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                // Only the untagged entry with the call's id is touched, matching how ring posts
                // it.
                if (sbn.getId() != id || sbn.getTag() != null) continue;
                Notification.Builder builder = Notification.Builder.recoverBuilder(ctx, sbn.getNotification());
                // Re-post without alerting again.
                builder.setOnlyAlertOnce(true);
                builder.setSound(null);
                builder.setVibrate(null);
                Notification n = builder.build();
                // The recovered builder keeps the insistent flag, so clearing it stops the
                // repeating sound.
                n.flags &= ~Notification.FLAG_INSISTENT;
                nm.notify(id, n);
                // One call has one notification, so the loop stops at the first match.
                return;
            }
        } catch (RuntimeException ignored) {}
    }

    static void cancel(Context ctx, String cid) {
        if (cid == null) return;
        // Disarm first so the key stop can no longer act on a call that has been closed.
        PandaKeyStop.disarm("call");
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(PandaNotify.callNotificationId(cid));
        // Tell this app's own components that the call was closed.
        ctx.sendBroadcast(new Intent(PandaNotify.actionCallClosed(ctx))
                .setPackage(ctx.getPackageName()).putExtra(EXTRA_CALL_ID, cid));
    }

    /** Decline the call from the notification. */
    static void declineNow(String cid, String url, String sig) { postSigned(url, "decline", cid, sig); }

    /** POST {key: {id, sig}} as JSON to an allowed https host ("decline" or "ringing"). */
    static void postSigned(String url, String key, String cid, String sig) {
        // sig must be exactly 64 lowercase hex characters. A bad id, sig or url skips the request
        // without error.
        if (!PandaNotify.isUuid(cid) || sig == null || !sig.matches("^[0-9a-f]{64}$") || url == null) return;
        try {
            URL u = new URL(url);
            String host = u.getHost();
            // Anything other than https to the listed hosts is dropped without sending.
            if (!"https".equals(u.getProtocol())
                    || !(host.endsWith(".supabase.co") || host.equals("relay.backend.example"))) return;
            JSONObject o = new JSONObject();
            o.put("id", cid); o.put("sig", sig);
            JSONObject body = new JSONObject();
            body.put(key, o);
            // Example body for a decline: {"decline":{"id":"<call uuid>","sig":"<64 hex>"}}.
            postJson(u, body);
        } catch (Exception ignored) {
            // best-effort
        }
    }

    /** POST body as JSON and wait for the answer; best-effort. */
    static void postJson(URL u, JSONObject body) {
        HttpURLConnection c = null;
        try {
            byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
            c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(10000); c.setReadTimeout(10000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // A fixed length sends a Content-Length header instead of chunked encoding.
            c.setFixedLengthStreamingMode(b.length);
            try (OutputStream out = c.getOutputStream()) { out.write(b); }
            // The response code is read only to wait for the server's answer; its value is not
            // used.
            c.getResponseCode(); // wait for the server's response
        } catch (Exception ignored) {
            // best-effort
        } finally {
            if (c != null) c.disconnect();
        }
    }

    // Accepts only https photo URLs of at most 400 characters from the two allowed hosts.
    static String photoUrl(String raw) {
        // Returns null when the URL is missing, too long, malformed, not https, or on another
        // host.
        if (raw == null || raw.length() > 400) return null;
        try {
            URL u = new URL(raw);
            String h = u.getHost();
            if (!"https".equals(u.getProtocol())) return null;
            if (h.equals("relay.backend.example") || h.equals("img.cdn.example")) return raw;
        } catch (Exception ignored) {}
        return null;
    }

    // Appends accept=1 to the URL's query.
    private static String withAccept(String url) {
        // Example: "/a" becomes "/a?accept=1", and "/a?b=2" becomes "/a?b=2&accept=1".
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + "accept=1";
    }

    private static long parseLong(String s, long fallback) {
        if (s == null) return fallback;
        // Surrounding spaces are allowed; a non-number yields the fallback.
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return fallback; }
    }
}
