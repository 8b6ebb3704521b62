package dev.pages.panda_bsz.twa;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * FCM entry point. Dispatches incoming messages on their data payload:
 *
 *   * call / call_end: handed to CallAlerts.
 *
 *   * ota_update: handed to PandaOtaPush.
 *
 *   * buzz (data.kind): forwarded to the PWA when it is in the foreground,
 *     otherwise shown as a native buzz notification.
 *
 *   * rich chat message (data.rn === "1", no notification block): rebuilt
 *     natively by PandaRichNotify; if that succeeds, the stock handling is
 *     skipped.
 *
 *   * "message" for the conversation currently on screen: dropped.
 *
 *   * anything else: left to Capacitor's stock handling.
 */
public class PandaMessagingService extends MessagingService {
    private static final long BUZZ_MAX_AGE_MS = 60L * 60L * 1000L;
    // Generation token for the buzz pulses: every new buzz bumps it and
    // pending pulses only re-alert while still their own generation.
    private static volatile int pulseGen = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        PandaNotify.ensureChannels(this);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Cache the token natively so delivery acks work without the WebView.
        PandaDeliveryAck.rememberToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String type = data.get("type");
        if ("call".equals(type)) {
            CallAlerts.ring(this, data, message.getSentTime());
            return;
        }
        if ("call_end".equals(type)) {
            CallAlerts.end(this, data);
            return;
        }
        if ("ota_update".equals(type)) {
            PandaOtaPush.handle(this, data);
            return;
        }
        if ("buzz".equals(data.get("kind"))) {
            if (PandaNativePlugin.isForeground()) {
                // The PWA shows the buzz; the native layer only vibrates
                // when the buzz is not quiet.
                boolean strong = !"1".equals(data.get("quiet"))
                        && PandaNotify.buzzVibrate(this);
                // The ack is sent either way, and strong reports whether vibration actually
                // started.
                PandaDeliveryAck.buzz(this, data.get("nid"), strong);
                if (strong) PandaNotify.buzzStarted(data.get("nid"));
                PandaNativePlugin.emitBuzz(data);
                return;
            }
            showBuzz(this, data);
            return;
        }

        // Data-only rich chat message: rebuild it natively.
        if (message.getNotification() == null && "1".equals(data.get("rn"))) {
            // The chat ack is sent even when the native rebuild fails and the message falls
            // through to stock handling.
            PandaDeliveryAck.chatPush(this, data);
            if (PandaRichNotify.handle(this, data)) return;
        }

        // While that conversation is on screen, drop the system notification.
        if ("message".equals(type) && PandaNativePlugin.isShowingConversation(data.get("conv"))) {
            return;
        }
        super.onMessageReceived(message);
    }

    private static void showBuzz(Context ctx, Map<String, String> data) {
        long now = System.currentTimeMillis();
        // A missing or unparseable ts falls back to now, giving an age of 0, so the buzz is still
        // shown. A ts in the future gives a negative age and also passes.
        long ts = parseLong(data.get("ts"), now);
        // Drop buzzes that arrive too late.
        long age = now - ts;
        // The limit is 60 * 60 * 1000 = 3,600,000 ms, which is one hour.
        if (age > BUZZ_MAX_AGE_MS) return;
        if (!PandaNotify.canNotify(ctx)) return;
        PandaNotify.ensureChannels(ctx);
        String title = PandaNotify.clip(data.get("title"), 90, "💓 A friend is missing you");
        String note = PandaNotify.clip(data.get("note"), 40, "");
        String body = note.isEmpty() ? "Tap to send one back 💓" : "“" + note + "”";
        String actor = data.get("actor");
        boolean hasActor = PandaNotify.isUuid(actor);
        // One notification per sender when known, otherwise per tag.
        String nidKey = hasActor ? actor : data.get("tag");
        int nid = PandaNotify.buzzNotificationId(nidKey);
        String rawUrl = data.get("url");
        // A supplied url is used only if it points at /chat.html. Otherwise the link is built from
        // the actor.
        String base = rawUrl != null && rawUrl.startsWith("/chat.html")
                ? rawUrl : (hasActor ? ("/chat.html?to=" + actor) : "/chat.html");
        // The separator depends on whether base already has a query. "/chat.html?to=X" gets
        // "&buzz=ts" and plain "/chat.html" gets "?buzz=ts". Since buzzQuery then always opens a
        // query, the "&bz=" suffixes below are valid.
        String buzzQuery = hasActor ? ((base.indexOf('?') >= 0 ? "&" : "?") + "buzz=" + ts) : "";
        String deepLink = PandaNotify.siteUrl(base + buzzQuery);
        String chatUrl = PandaNotify.siteUrl(base + buzzQuery +
                (hasActor ? "&bz=chat" : ""));
        String backUrl = hasActor
                ? PandaNotify.siteUrl(base + buzzQuery + "&bz=back") : null;

        PendingIntent open = buzzOpen(ctx, nid, deepLink, 0);
        PendingIntent chat = buzzOpen(ctx, nid, chatUrl, 1);
        PendingIntent back = backUrl == null ? null : buzzOpen(ctx, nid, backUrl, 2);
        // A quiet delivery (flagged quiet, or during a call) posts silently with no Stop action,
        // no pulses and no vibration.
        boolean quietDelivery = "1".equals(data.get("quiet"))
                || PandaNotify.inCall(ctx);
        // The lock screen shows only the title and "Tap to open", so the note stays private.
        Notification lockPublic = new NotificationCompat.Builder(ctx, PandaNotify.CH_BUZZ)
                .setSmallIcon(R.drawable.ic_stat_panda).setColor(PandaNotify.BUZZ_PINK)
                .setLargeIcon(heartBitmap(ctx)).setContentTitle(title)
                .setContentText("Tap to open").build();
        NotificationCompat.Builder n = new NotificationCompat.Builder(ctx, PandaNotify.CH_BUZZ)
                .setSilent(quietDelivery)
                .setDeleteIntent(PandaNotify.buzzStopIntent(ctx, nid))
                .setSmallIcon(R.drawable.ic_stat_panda).setColor(PandaNotify.BUZZ_PINK)
                .setContentTitle(title).setContentText(body)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(buzzViews(ctx, R.layout.notif_buzz_small, title, body, false))
                .setCustomHeadsUpContentView(buzzViews(ctx, R.layout.notif_buzz_small, title, body, false))
                .setCustomBigContentView(buzzViews(ctx, R.layout.notif_buzz_big, title, body, false))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(lockPublic)
                .setOnlyAlertOnce(false).setAutoCancel(true).setShowWhen(true)
                .setContentIntent(open);
        if (!quietDelivery) {
            n.addAction(R.drawable.ic_stat_panda, "🔕 Stop",
                    PandaNotify.buzzStopIntent(ctx, nid));
        }
        if (back != null) {
            n.addAction(R.drawable.ic_stat_panda, "💓 Send back", back);
        }
        n.addAction(R.drawable.ic_stat_panda, "Open chat", chat);
        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // If posting fails, no delivery ack is sent. The same holds when nm is null.
            try { nm.notify(nid, n.build()); }
            catch (RuntimeException e) { return; }
            // For a non-quiet buzz, re-notify twice more to pulse the card.
            if (!quietDelivery) {
                // The application context is used because the delayed pulses can outlive this
                // service instance.
                pulse(ctx.getApplicationContext(), nm, n, nid, title, body);
            }
            boolean strong = !quietDelivery && PandaNotify.buzzVibrate(ctx);
            PandaDeliveryAck.buzz(ctx, data.get("nid"), strong);
            if (strong) PandaNotify.buzzStarted(data.get("nid"));
        }
    }

    // Opens the app at the given URL, tagged with the buzz notification id.
    private static PendingIntent buzzOpen(Context ctx, int nid, String url,
                                          int slot) {
        Intent open = PandaNotify.openAppIntent(ctx, url, null);
        open.putExtra(PandaNotify.EXTRA_BUZZ_NID, nid);
        // Each buzz card carries up to three PendingIntents, and they need distinct request codes.
        // Otherwise FLAG_UPDATE_CURRENT would merge them into one and overwrite its URL. For nid 7
        // the codes are 217, 218 and 219 for open, chat and back.
        return PendingIntent.getActivity(ctx, nid * 31 + slot, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // Fills a buzz card; when shrunk, the heart gets extra padding.
    private static RemoteViews buzzViews(Context ctx, int layout,
            String title, String body, boolean shrunk) {
        RemoteViews views = new RemoteViews(ctx.getPackageName(), layout);
        views.setTextViewText(R.id.buzz_title, title);
        views.setTextViewText(R.id.buzz_text, body);
        int inset = shrunk ? Math.round(ctx.getResources().getDisplayMetrics().density *
                (layout == R.layout.notif_buzz_big ? 12 : 5)) : 0;
        views.setViewPadding(R.id.buzz_heart, inset, inset, inset, inset);
        return views;
    }

    private static Bitmap heartBitmap(Context ctx) {
        try {
            Drawable heart = ContextCompat.getDrawable(
                    ctx, R.drawable.ic_buzz_heart);
            // A null large icon leaves the public card without one rather than failing.
            if (heart == null) return null;
            // The icon is 48dp square, so at density 3.0 it is 144 px.
            int size = Math.round(48 * ctx.getResources().getDisplayMetrics().density);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            heart.setBounds(0, 0, size, size);
            heart.draw(canvas);
            return bitmap;
        } catch (RuntimeException ignored) { return null; }
    }

    // Two extra silent re-notifications after the first: one at ~5s, one at
    // ~10s. Each re-checks that this buzz is still the latest, still running
    // and still shown before updating.
    private static void pulse(Context app, NotificationManager nm,
                              NotificationCompat.Builder b, int nid,
                              String title, String body) {
        Handler h = new Handler(Looper.getMainLooper());
        // The generation is captured per buzz. A newer buzz bumps pulseGen, so this buzz's pending
        // runnables then exit without touching the card.
        final int gen = ++pulseGen;
        for (int k = 1; k <= 2; k++) {
            // The first pulse at 5s pads the heart so it looks shrunk, and the second at 10s
            // restores full size. That shrink and regrow is the visible pulse.
            final boolean shrunk = k == 1;
            h.postDelayed(new Runnable() {
                @Override public void run() {
                    try {
                        // The pulse is skipped if the user dismissed the card or the buzz was
                        // stopped, so a cleared notification is never brought back.
                        if (gen != pulseGen || !PandaNotify.buzzRunning()
                                || !isActive(nm, nid)) return;
                        // The same builder is reused, so the delayed updates keep the actions,
                        // intents and silence of the first post. Alert-once stops the re-notify
                        // from sounding or vibrating again.
                        b.setOnlyAlertOnce(true)
                                .setCustomContentView(buzzViews(app,
                                        R.layout.notif_buzz_small, title, body, shrunk))
                                .setCustomHeadsUpContentView(buzzViews(app,
                                        R.layout.notif_buzz_small, title, body, shrunk))
                                .setCustomBigContentView(buzzViews(app,
                                        R.layout.notif_buzz_big, title, body, shrunk));
                        nm.notify(nid, b.build());
                    } catch (RuntimeException ignored) {
                        // best effort
                    }
                }
            }, k * 5000L);
        }
    }

    // Whether the untagged notification with this id is still shown.
    private static boolean isActive(NotificationManager nm, int nid) {
        for (StatusBarNotification s : nm.getActiveNotifications()) {
            // The tag must be null because showBuzz posts with notify(nid, ...) and no tag.
            if (s.getId() == nid && s.getTag() == null) return true;
        }
        return false;
    }

    private static long parseLong(String value, long fallback) {
        if (value == null) return fallback;
        try { return Long.parseLong(value.trim()); }
        catch (NumberFormatException e) { return fallback; }
    }
}
