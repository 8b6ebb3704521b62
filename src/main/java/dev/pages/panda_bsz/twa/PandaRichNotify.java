/*
 * Turns push data maps into notifications: chat pushes become MessagingStyle conversations whose
 * recent history is kept as JSON in SharedPreferences per conversation key, and activity pushes
 * become single BigText notifications. Each notification is posted under a tag made of a kind
 * prefix plus its key, with one fixed id per kind, so a conversation or activity tag occupies one
 * slot that reposts replace. After each post the shade is scanned for siblings, and an InboxStyle
 * group summary is posted once two or more exist. Page loads, opens and dismissals route to clear,
 * which drops stored history and cancels the notification and, when none remain, the summary.
 * Avatars are resolved through a memory LRU, a disk PNG cache, a bounded download, or a drawn
 * emoji or initial circle.
 */
package dev.pages.panda_bsz.twa;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.DisplayMetrics;
import android.util.LruCache;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rich notifications built from push data messages: chat threads with sender
 * avatars, activity notifications, and group summaries. Notifications are
 * tagged so opening or dismissing them clears the stored state and the shade.
 */
final class PandaRichNotify {

    /**
     * SharedPreferences file holding one JSON entry per conversation key such as "c:<cid>" or
     * "g:<cid>".
     */
    private static final String PREFS = "panda_rich_notifs";
    static final int VERSION = 1;

    /**
     * Full tags are prefix plus key, for example "pchat:g:<cid>"; activeTags, summary and clear
     * all split or rebuild tags with these prefixes.
     */
    private static final String TAG_CHAT = "pchat:";
    private static final String TAG_ACT = "pact:";

    /**
     * Every chat child shares NID_CHAT and every activity child shares NID_ACT, so the tag alone
     * tells children apart. Summaries are posted under their id with no tag, and the same ids
     * serve as request codes for the summary open intents.
     */
    private static final int NID_CHAT_SUMMARY = 20640;
    private static final int NID_CHAT = 20641;     // id for pchat:* notifications
    private static final int NID_ACT_SUMMARY = 20656;
    private static final int NID_ACT = 20657;      // id for pact:* notifications
    /**
     * Group keys link each child to the summary posted with the same group.
     */
    private static final String GROUP_CHATS = "dev.pages.panda_bsz.twa.CHATS";
    private static final String GROUP_ACT = "dev.pages.panda_bsz.twa.ACTIVITY";

    /**
     * EXTRA_KEY carries the state key (for example "c:<cid>") on both open and dismiss intents, so
     * opened and dismissed know what to clear.
     */
    static final String ACTION_DISMISS = "dev.pages.panda_bsz.twa.NOTIF_DISMISS";
    static final String EXTRA_KEY = "panda_notif_key";

    /** Messages kept per chat notification (MessagingStyle history). */
    private static final int MAX_MSGS = 6;
    /** Keep a chat's history this long after its last message (3 days). */
    private static final long KEEP_MS = 3L * 24 * 3600_000;
    /** Persistent avatar disk cache cap. */
    private static final int DISK_MAX_FILES = 60;

    /**
     * Finds a "c=" or "g=" query parameter with a 36-character hex-and-dash id; group 1 becomes
     * the key prefix, so the result lines up with the keys built in chat.
     */
    private static final Pattern CHAT_IN_URL =
            Pattern.compile("[?&]([cg])=([0-9a-fA-F-]{36})");
    /**
     * Only #RRGGBB passes, which keeps the strings given to Color.parseColor in drawn to a form it
     * accepts.
     */
    private static final Pattern HEX_COLOR =
            Pattern.compile("^#[0-9a-fA-F]{6}$");

    /**
     * Serializes every read-modify-write of the prefs entries across chat, summary and clear.
     */
    private static final Object LOCK = new Object();
    /**
     * No sizeOf override, so the limit of 24 counts bitmaps, not bytes. Keys are "u:<url>" for
     * photos and "d:<inputs>" for drawn avatars.
     */
    private static final LruCache<String, Bitmap> AVATARS =
            new LruCache<>(24);

    private PandaRichNotify() {}

    /** @return true if this push was a rich notification type Panda handled. */
    static boolean handle(Context ctx, Map<String, String> data) {
        // Chat pushes are recognised by "type" and activity pushes by "kind". A RuntimeException
        // inside either path is swallowed and the push is still reported as handled.
        try {
            String type = data.get("type");
            if ("message".equals(type) || "group_message".equals(type)) {
                // A push counts as a group chat when its type says so or when is_group is "1".
                chat(ctx, data, "group_message".equals(type) || "1".equals(data.get("is_group")));
                return true;
            }
            if ("activity".equals(data.get("kind"))) {
                activity(ctx, data);
                return true;
            }
        } catch (RuntimeException ignored) {
            return true;
        }
        return false;
    }

    // ── messages ───────────────────────────────────────────────────────────

    private static void chat(Context ctx, Map<String, String> data, boolean group) {
        String cid = data.get("conv");
        if (!PandaNotify.isUuid(cid)) return;           // cid is the dedupe axis; can't key without it
        // Lowercasing keeps the key equal to the one pageShown builds, which also lowercases the
        // id from the URL.
        cid = cid.toLowerCase(Locale.ROOT);
        // Skip the conversation that is currently on screen.
        if (PandaNativePlugin.isShowingConversation(cid)) return;
        if (!PandaNotify.canNotify(ctx)) return;
        PandaNotify.ensureChannels(ctx);

        // The key is the prefs key, the EXTRA_KEY value and the tag suffix at once; a DM with cid
        // X becomes "c:X" and tag "pchat:c:X".
        String key = (group ? "g:" : "c:") + cid;
        long now = System.currentTimeMillis();
        long ts = parseLong(data.get("ts"), now);
        // A ts 15 minutes old, one in the future, or a missing or unparsable ts (parseLong falls
        // back to now) all become now, so the stored order follows arrival.
        if (ts > now || now - ts > 10 * 60_000L) ts = now; // clamp silly clocks

        String who = PandaNotify.clip(data.get("sender_name"), 60, "Someone");
        String body = PandaNotify.clip(data.get("text"), 300,
                group ? "sent a message" : "New message");
        // A non-UUID sender id becomes "", and later code then keys the sender by name
        // ("n:<name>") instead.
        String senderId = PandaNotify.isUuid(data.get("sender_id"))
                ? data.get("sender_id") : "";
        String avatar = CallAlerts.photoUrl(data.get("sender_avatar"));
        String emoji = PandaNotify.clip(data.get("av_emoji"), 8, "");
        String avBg = validColor(data.get("av_bg"));
        // An invalid id becomes "", and the dedupe loop never matches an empty id, so such
        // messages are always appended.
        String mid = PandaNotify.isUuid(data.get("mid")) ? data.get("mid") : "";
        String groupName = PandaNotify.clip(data.get("group_name"), 60, "Group");

        JSONArray msgs;
        // Without the lock, two pushes for one chat could both load the same history and the later
        // save would drop the other's message.
        synchronized (LOCK) {
            SharedPreferences sp = prefs(ctx);
            JSONObject entry = load(sp, key);
            msgs = entry.optJSONArray("m");
            if (msgs == null) msgs = new JSONArray();
            // Exact resend = same message id.
            for (int i = 0; i < msgs.length(); i++) {
                JSONObject o = msgs.optJSONObject(i);
                // A resent message id ends the method before anything is stored or reposted.
                if (o != null && !mid.isEmpty() && mid.equals(o.optString("id"))) return;
            }
            try {
                // Short field names follow the schema documented on prefs(); summary reads n and
                // t, and the rebuild loop below reads all of them.
                JSONObject msg = new JSONObject()
                        .put("id", mid).put("n", who).put("t", body)
                        .put("ts", ts).put("s", senderId)
                        .put("p", avatar == null ? "" : avatar)
                        .put("e", emoji).put("b", avBg == null ? "" : avBg);
                msgs.put(msg);
                while (msgs.length() > MAX_MSGS) msgs = dropFirst(msgs);
                // "title" feeds the summary lines, and "at" is the last-activity time that save
                // compares against KEEP_MS.
                entry.put("m", msgs).put("title", group ? groupName : who)
                        .put("at", now);
            } catch (JSONException e) {
                return;
            }
            // Saving inside the lock also prunes other stale chat entries in the same commit.
            save(sp, key, entry, now);
        }

        // Avatar of the latest sender; also seeds the per-sender icon map below.
        Bitmap dmBitmap = avatar(ctx, avatar, emoji, avBg, who,
                senderId.isEmpty() ? who : senderId, true);
        // The device user is the MessagingStyle owner, keyed "me"; every stored message is
        // rendered as coming from another person.
        Person you = new Person.Builder().setName("You").setKey("me").build();
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(you);
        if (group) style.setConversationTitle(groupName).setGroupConversation(true);
        // Reuse each sender's bitmap across their messages.
        HashMap<String, Bitmap> bitmaps = new HashMap<>();
        // fallbackId uses the same rule as pkey in the loop, so the latest sender's avatar, the
        // only one fetched with download allowed, is reused for that sender's messages.
        String fallbackId = senderId.isEmpty() ? "n:" + who : senderId;
        if (dmBitmap != null) bitmaps.put(fallbackId, dmBitmap);
        for (int i = 0; i < msgs.length(); i++) {
            JSONObject o = msgs.optJSONObject(i);
            if (o == null) continue;
            String name = PandaNotify.clip(o.optString("n"), 60, "Someone");
            String sender = o.optString("s");
            String pkey = sender.isEmpty() ? "n:" + name : sender;
            Person.Builder pb = new Person.Builder().setName(name).setKey(pkey);
            Bitmap av = bitmaps.get(pkey);
            // containsKey separates "already tried and got null" from "not tried yet", so each
            // sender is resolved at most once per post. History senders pass allowDownload false,
            // so they get cached or drawn avatars and no network request.
            if (av == null && !bitmaps.containsKey(pkey)) {
                av = avatar(ctx, CallAlerts.photoUrl(o.optString("p")),
                        o.optString("e"), validColor(o.optString("b")),
                        name, sender.isEmpty() ? name : sender, false);
                bitmaps.put(pkey, av);
            }
            if (av != null) pb.setIcon(IconCompat.createWithBitmap(av));
            style.addMessage(new NotificationCompat.MessagingStyle.Message(
                    PandaNotify.clip(o.optString("t"), 300, "…"),
                    o.optLong("ts", now), pb.build()));
        }

        String url = data.get("url");
        String suffix = group ? "/chat.html?g=" + cid : "/chat.html?c=" + cid;
        // For group cid X the suffix is "/chat.html?g=X"; a pushed "/chat.html?g=X&m=1" is kept,
        // and any other URL is replaced. Either way the URL already has a query, which is why
        // "&reply=1" can be appended below.
        if (url == null || !url.startsWith(suffix)) url = suffix;

        // Distinct request codes per purpose and key keep the open and reply intents of one chat
        // from overwriting each other under FLAG_UPDATE_CURRENT, while a repost for the same chat
        // updates them in place.
        PendingIntent open = openIntent(ctx, url, key, ("open:" + key).hashCode());

        // "Reply" opens the chat with reply=1 added to the URL.
        PendingIntent replyAct = openIntent(ctx, url + "&reply=1", key,
                ("reply:" + key).hashCode());

        // total is the stored history length, so it is capped at MAX_MSGS rather than counting
        // every unread message.
        int total = msgs.length();
        // Lock-screen public version without message content.
        Notification pub = new NotificationCompat.Builder(ctx, PandaNotify.CH_MESSAGES)
                .setSmallIcon(R.drawable.ic_stat_panda)
                .setColor(PandaNotify.GREEN)
                .setContentTitle("Panda")
                .setContentText(total > 1 ? total + " new messages" : "New message")
                .build();

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, PandaNotify.CH_MESSAGES)
                .setSmallIcon(R.drawable.ic_stat_panda)
                .setColor(PandaNotify.GREEN)
                .setStyle(style)
                .setContentTitle(group ? groupName : who)
                .setContentText(group ? who + ": " + body : body)
                .setWhen(ts).setShowWhen(true)
                .setNumber(total)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(pub)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false) // a fresh post alerts like a fresh push
                .setGroup(GROUP_CHATS)
                .setContentIntent(open)
                .setDeleteIntent(dismissIntent(ctx, key))
                .addAction(R.drawable.ic_message_white, "Reply", replyAct);

        if (!group && dmBitmap != null && Build.VERSION.SDK_INT < 28) {
            // Plain DMs before API 28 also show the sender avatar as large icon.
            b.setLargeIcon(dmBitmap);
        }

        // A missing NotificationManager or a failed notify ends here without a summary; the
        // history was already saved.
        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        try {
            // Reposting under the same tag and id replaces the chat's previous notification with
            // the rebuilt history.
            nm.notify(TAG_CHAT + key, NID_CHAT, b.build());
        } catch (RuntimeException ignored) {
            return;
        }

        // The just-posted tag is passed because getActiveNotifications may not list it yet.
        summary(ctx, nm, true, TAG_CHAT + key);
    }

    // ── activity ───────────────────────────────────────────────────────────

    private static void activity(Context ctx, Map<String, String> data) {
        // Activity notifications keep no stored history; each tag is a single self-contained
        // notification.
        if (!PandaNotify.canNotify(ctx)) return;
        PandaNotify.ensureChannels(ctx);

        String tag = data.get("tag");
        // Characters outside letters, digits and ":_.-" are stripped, so "like post/42" becomes
        // "likepost42". Pushes with the same cleaned tag replace each other, and a tag stripped to
        // nothing falls back to "activity".
        String core = PandaNotify.clip(tag, 80, "activity")
                .replaceAll("[^A-Za-z0-9:_.-]", "");
        if (core.isEmpty()) core = "activity";
        String key = "a:" + core;

        String title = PandaNotify.clip(data.get("title"), 90, "Panda");
        String text = PandaNotify.clip(data.get("body"), 300, "");
        String ch = data.get("ch");
        // Any channel other than the three known ones, including a missing one, falls back to the
        // social channel.
        if (!PandaNotify.CH_SOCIAL.equals(ch) && !PandaNotify.CH_GENERAL.equals(ch)
                && !PandaNotify.CH_MESSAGES.equals(ch)) ch = PandaNotify.CH_SOCIAL;
        long now = System.currentTimeMillis();
        long ts = parseLong(data.get("ts"), now);
        // Activity tolerates timestamps up to 6 hours old, against 10 minutes for chat.
        if (ts > now || now - ts > 6 * 3600_000L) ts = now;
        String actor = PandaNotify.isUuid(data.get("actor")) ? data.get("actor") : "";
        String name = PandaNotify.clip(data.get("actor_name"), 60, "");
        String emoji = PandaNotify.clip(data.get("av_emoji"), 8, "");
        // With neither an emoji nor an actor a fixed emoji card is drawn; the seed falls back to
        // the cleaned tag so a letter avatar keeps its colour per tag.
        Bitmap av = avatar(ctx, CallAlerts.photoUrl(data.get("sender_avatar")),
                emoji.isEmpty() && actor.isEmpty() ? "🐼" : emoji,
                validColor(data.get("av_bg")),
                name.isEmpty() ? title : name,
                actor.isEmpty() ? core : actor, true);

        PendingIntent open = openIntent(ctx, data.get("url"), key, ("open:" + key).hashCode());

        // No delete intent is set, because clear would only cancel for an activity key and
        // dismissal already removes it.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, ch)
                .setSmallIcon(R.drawable.ic_stat_panda)
                .setColor(PandaNotify.GREEN)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(text))
                .setWhen(ts).setShowWhen(true)
                .setCategory(NotificationCompat.CATEGORY_SOCIAL)
                .setPriority("high".equals(data.get("pri"))
                        ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setGroup(GROUP_ACT)
                .setContentIntent(open);
        if (av != null) b.setLargeIcon(av);

        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        try {
            nm.notify(TAG_ACT + key, NID_ACT, b.build());
        } catch (RuntimeException ignored) {
            return;
        }

        // Same ordering as in chat: post the child first, then rebuild the summary around it.
        summary(ctx, nm, false, TAG_ACT + key);
    }

    // ── group summaries (shade scanned via getActiveNotifications) ──

    private static void summary(Context ctx, NotificationManager nm, boolean chats, String justPostedTag) {
        // The shade is the source of truth for which children exist, so notifications the user
        // already removed are not counted.
        List<String> tags = activeTags(nm, chats ? NID_CHAT : NID_ACT, chats ? TAG_CHAT : TAG_ACT);
        // Adding the tag covers the gap before getActiveNotifications reflects the notify call
        // just made.
        if (justPostedTag != null && !tags.contains(justPostedTag)) tags.add(justPostedTag);
        if (tags.size() < 2) return; // a lone notification is its own summary

        String group = chats ? GROUP_CHATS : GROUP_ACT;
        NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
        // For activity the count is simply the number of live notifications.
        int msgs = tags.size();
        if (chats) {
            // Each chat adds its stored history length but at least 1, so chats with 3 messages
            // and with cleared state give 4.
            msgs = 0;
            synchronized (LOCK) {
                SharedPreferences sp = prefs(ctx);
                for (String t : tags) {
                    // Stripping "pchat:" turns the tag back into the prefs key, for example "c:X".
                    JSONObject e = load(sp, t.substring(TAG_CHAT.length()));
                    JSONArray a = e.optJSONArray("m");
                    int n = a == null ? 0 : a.length();
                    msgs += Math.max(n, 1);
                    JSONObject last = n > 0 ? a.optJSONObject(n - 1) : null;
                    if (last != null) {
                        String ttl = e.optString("title", "");
                        String who = last.optString("n", "");
                        // A DM whose title equals the sender shows "S: text"; a group shows "G ·
                        // S: text".
                        String line = ttl.equals(who) || ttl.isEmpty()
                                ? who + ": " + last.optString("t")
                                : ttl + " · " + who + ": " + last.optString("t");
                        inbox.addLine(PandaNotify.clip(line, 100, ""));
                    }
                }
            }
        }
        // For example "4 new messages from 2 chats" for chats, or "3 new notifications" for
        // activity.
        String summary = chats
                ? msgs + " new messages from " + tags.size() + " chats"
                : msgs + " new notifications";
        inbox.setSummaryText(summary);

        // A null key means opening the summary carries no EXTRA_KEY and clears no chat state.
        PendingIntent open = openIntent(ctx,
                chats ? "/chat.html" : "/notifications.html", null,
                chats ? NID_CHAT_SUMMARY : NID_ACT_SUMMARY);
        Notification n = new NotificationCompat.Builder(ctx,
                chats ? PandaNotify.CH_MESSAGES : PandaNotify.CH_SOCIAL)
                .setSmallIcon(R.drawable.ic_stat_panda)
                .setColor(PandaNotify.GREEN)
                .setContentTitle("Panda")
                .setContentText(summary)
                .setStyle(inbox)
                .setNumber(msgs)
                .setGroup(group).setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setCategory(chats ? NotificationCompat.CATEGORY_MESSAGE : NotificationCompat.CATEGORY_SOCIAL)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setContentIntent(open)
                .build();
        try {
            nm.notify(chats ? NID_CHAT_SUMMARY : NID_ACT_SUMMARY, n);
        } catch (RuntimeException ignored) {}
    }

    /** Tags of this app's active notifications with the given id and tag prefix. */
    private static List<String> activeTags(NotificationManager nm, int id, String prefix) {
        // Any RuntimeException ends the scan and returns whatever tags were gathered, possibly
        // none.
        List<String> tags = new ArrayList<>();
        try {
            StatusBarNotification[] sbns = nm.getActiveNotifications();
            for (StatusBarNotification s : sbns) {
                String t = s.getTag();
                if (s.getId() == id && t != null && t.startsWith(prefix)) tags.add(t);
            }
        } catch (RuntimeException ignored) {}
        return tags;
    }

    // ── clearing (page loads + delete/open intents)

    /**
     * A page load happened. If it's opening (or rendering) a chat, the unread
     * is effectively seen — clear that chat's notification. Idempotent.
     */
    static void pageShown(Context ctx, String url) {
        // "/chat.html?c=<36-char id>" yields key "c:<id in lowercase>"; URLs without "/chat" or
        // without a matching parameter are ignored.
        if (url == null || !url.contains("/chat")) return;
        Matcher m = CHAT_IN_URL.matcher(url);
        if (!m.find()) return;
        clear(ctx, m.group(1) + ":" + m.group(2).toLowerCase(Locale.ROOT), true);
    }

    static void opened(Context ctx, Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_KEY)) return;
        String key = intent.getStringExtra(EXTRA_KEY);
        intent.removeExtra(EXTRA_KEY); // handle each open only once
        // Opening counts as seen, so the state is dropped and the notification cancelled.
        if (key != null) clear(ctx, key, true);
    }

    /**
     * The system already removed the dismissed notification, so only stored state is cleared and
     * nothing is cancelled.
     */
    static void dismissed(Context ctx, Intent intent) {
        String key = intent == null ? null : intent.getStringExtra(EXTRA_KEY);
        if (key != null) clear(ctx, key, false);
    }

    static void clear(Context ctx, String key, boolean cancelIt) {
        // Keys longer than 120 characters are ignored; a normal chat key is 38 characters.
        if (key == null || key.length() > 120) return;
        // Only chat keys have prefs state; any other key is treated as an activity key and is only
        // cancelled.
        boolean chat = key.startsWith("c:") || key.startsWith("g:");
        if (chat) {
            synchronized (LOCK) { // DM → "c:", group → "g:"
                SharedPreferences sp = prefs(ctx);
                if (sp.contains(key)) sp.edit().remove(key).apply();
            }
        }
        if (!cancelIt) return;
        try {
            NotificationManager nm =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            String tag = (chat ? TAG_CHAT : TAG_ACT) + key;
            int id = chat ? NID_CHAT : NID_ACT;
            nm.cancel(tag, id);
            // The cancelled tag is removed by hand because the shade may still list it; once no
            // child of that kind remains, its summary is cancelled too.
            List<String> left = activeTags(nm, id, chat ? TAG_CHAT : TAG_ACT);
            left.remove(tag); // ignore the one just cancelled
            if (left.isEmpty()) nm.cancel(chat ? NID_CHAT_SUMMARY : NID_ACT_SUMMARY);
        } catch (RuntimeException ignored) {}
    }

    // ── PendingIntents ─────────────────────────────────────────────────────

    private static PendingIntent openIntent(Context ctx, String url, String key, int rc) {
        // The key extra lets opened() clear this chat or activity when the app is launched from
        // the notification.
        Intent launch = PandaNotify.openAppIntent(ctx, PandaNotify.siteUrl(url), null);
        if (key != null) launch.putExtra(EXTRA_KEY, key);
        // FLAG_UPDATE_CURRENT swaps in the new URL and extras when the request code repeats;
        // FLAG_IMMUTABLE stops the holder from altering the intent.
        return PendingIntent.getActivity(ctx, rc, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent dismissIntent(Context ctx, String key) {
        // An explicit component plus ACTION_DISMISS targets the broadcast; the request code is per
        // key so each dismissal carries its own key.
        Intent i = new Intent(ctx, CallActionReceiver.class)
                .setAction(ACTION_DISMISS).putExtra(EXTRA_KEY, key);
        return PendingIntent.getBroadcast(ctx, ("dismiss:" + key).hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // ── persisted per-chat notification state ───────────────

    /** {m:[{id,n,t,ts,s,p,e,b}], title, at} keyed by "c:<dmCid>"/"g:<groupCid>". */
    private static SharedPreferences prefs(Context ctx) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A missing, unparsable or non-string entry all yield an empty object, which callers treat as
     * a chat with no history.
     */
    private static JSONObject load(SharedPreferences sp, String key) {
        try {
            String raw = sp.getString(key, null);
            if (raw != null) return new JSONObject(raw);
        } catch (JSONException | ClassCastException ignored) {}
        return new JSONObject();
    }

    /**
     * The current entry is written first, then every other string entry whose "at" is more than
     * KEEP_MS old is removed: an entry last touched 4 days ago goes, one from 2 days ago stays.
     * Entries with no "at" read as 0 and are removed.
     */
    private static void save(SharedPreferences sp, String key, JSONObject entry, long now) {
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(key, entry.toString());
        // Prune chats older than KEEP_MS.
        for (Map.Entry<String, ?> it : sp.getAll().entrySet()) {
            if (it.getKey().equals(key) || !(it.getValue() instanceof String)) continue;
            try {
                if (now - new JSONObject((String) it.getValue()).optLong("at", 0) > KEEP_MS)
                    ed.remove(it.getKey());
            } catch (JSONException e) {
                ed.remove(it.getKey()); // corrupt entry — drop it
            }
        }
        ed.commit(); // synchronous write
    }

    /**
     * Copies every element but index 0 into a new array, leaving the input unchanged.
     */
    private static JSONArray dropFirst(JSONArray a) {
        JSONArray out = new JSONArray();
        for (int i = 1; i < a.length(); i++) out.put(a.opt(i));
        return out;
    }

    // ── avatars: 2-tier cache (memory LRU + disk PNG) → network ───────

    static Bitmap avatar(Context ctx, String url, String emoji, String bg,
                         String name, String seed, boolean allowDownload) {
        // Order: memory entry for the URL, disk PNG, then download when allowed; with no URL, or
        // when all of these fail, a drawn avatar is returned. A null result comes only from a
        // failed drawing.
        int px = avatarPx(ctx);
        if (url != null) {
            String mk = "u:" + url;
            Bitmap hit = AVATARS.get(mk);
            if (hit != null) return hit;
            File f = diskFile(ctx, url);
            // Only circle() output is written to disk, so a disk hit is already cropped and sized.
            if (f != null && f.isFile()) {
                Bitmap b = null;
                try { b = BitmapFactory.decodeFile(f.getPath()); }
                catch (RuntimeException | OutOfMemoryError ignored) {}
                if (b != null) {
                    AVATARS.put(mk, b);
                    return b;
                }
            }
            if (allowDownload) {
                // Twice the target size is requested so the crop in circle() still has detail
                // after downscaling.
                Bitmap raw = download(url, px * 2);
                if (raw != null) {
                    Bitmap c = circle(raw, px);
                    if (c != null) {
                        AVATARS.put(mk, c);
                        // A null file from diskFile skips the disk write, leaving the avatar in
                        // memory only.
                        saveDisk(ctx, f, c);
                        return c;
                    }
                }
            }
        }
        // Emoji card or generated initial, cached by its inputs.
        String e = emoji == null ? "" : emoji.trim();
        // Drawn avatars are keyed by everything that changes the picture; the colour slot is 0
        // when an emoji or bg is given, because drawn uses letterColor only when both are absent.
        String dmk = "d:" + e + "|" + (bg == null ? "" : bg) + "|" + initial(name)
                + "|" + (e.isEmpty() && bg == null ? letterColor(seed) : 0);
        Bitmap d = AVATARS.get(dmk);
        if (d != null) return d;
        d = drawn(px, e, bg, name, seed);
        if (d != null) AVATARS.put(dmk, d);
        return d;
    }

    private static int avatarPx(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // 44 dp clamped to 72–132 px: density 2.0 gives 88, density 1.0 gives 44 and is raised to
        // 72, density 3.5 gives 154 and is lowered to 132.
        return Math.max(72, Math.min(132, Math.round(dm.density * 44f)));
    }

    private static Bitmap download(String url, int cropPx) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            // Short connect and read timeouts keep push handling from waiting long on a slow host.
            c.setConnectTimeout(1500);
            c.setReadTimeout(1500);
            // Redirects are not followed; a 3xx answer fails the 200 check and yields null.
            c.setInstanceFollowRedirects(false);
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            // An unknown length reports -1 and passes, so the read loop enforces the same
            // 2,000,000-byte cap.
            if (c.getContentLength() > 2_000_000) return null;
            byte[] bytes;
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int total = 0, n;
                long until = System.currentTimeMillis() + 3000; // total time cap
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    // Crossing the byte cap or the 3-second deadline abandons the download with
                    // null.
                    if (total > 2_000_000 || System.currentTimeMillis() > until) return null;
                    bo.write(buf, 0, n);
                }
                bytes = bo.toByteArray();
            }
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first decode reads only dimensions, so an unusable payload is rejected without
            // allocating pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
            if (o.outWidth <= 0 || o.outHeight <= 0) return null;
            int sample = 1;
            while (Math.min(o.outWidth, o.outHeight) / (sample * 2) >= cropPx) sample *= 2;
            o = new BitmapFactory.Options();
            o.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
        } catch (Exception | OutOfMemoryError ignored) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Center-cropped circle, biased toward the top of tall images. */
    private static Bitmap circle(Bitmap src, int px) {
        try {
            int w = src.getWidth(), h = src.getHeight(), side = Math.min(w, h);
            if (side <= 0) return null;
            Bitmap out = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Scales so the short side exactly fills px.
            float s = px / (float) side;
            Matrix m = new Matrix();
            m.setScale(s, s);
            // Horizontal excess is split evenly, vertical excess is cut 30% from the top: for
            // 100x200 into 88 px, s is 0.88 and the visible rows are 30–130.
            m.postTranslate(-((w - side) / 2f) * s, -((h - side) * 0.3f) * s);
            shader.setLocalMatrix(m);
            paint.setShader(shader);
            // The shader paints only inside the circle, leaving the corners transparent.
            canvas.drawCircle(px / 2f, px / 2f, px / 2f, paint);
            return out;
        } catch (RuntimeException | OutOfMemoryError e) {
            return null;
        }
    }

    private static Bitmap drawn(int px, String emoji, String bg, String name, String seed) {
        try {
            Bitmap out = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            int color;
            // An explicit bg wins, then a pale fixed colour behind an emoji, then a seed-derived
            // letter colour.
            if (bg != null) color = Color.parseColor(bg);
            else if (!emoji.isEmpty()) color = 0xFFD3F5D6;
            else color = letterColor(seed);
            p.setColor(color);
            c.drawCircle(px / 2f, px / 2f, px / 2f, p);
            Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
            t.setTextAlign(Paint.Align.CENTER);
            if (!emoji.isEmpty()) {
                t.setTextSize(px * 0.58f); // full-art card: large emoji, no letters
            } else {
                emoji = initial(name);
                t.setColor(0xFFFFFFFF);
                t.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                t.setTextSize(px * 0.46f);
            }
            Paint.FontMetrics fm = t.getFontMetrics();
            // ascent is negative, so subtracting half of ascent plus descent centres the glyph
            // vertically on the circle.
            c.drawText(emoji, px / 2f, px / 2f - (fm.ascent + fm.descent) / 2f, t);
            return out;
        } catch (RuntimeException | OutOfMemoryError e) {
            return null;
        }
    }

    private static String initial(String name) {
        String s = name == null ? "" : name.trim();
        while (s.startsWith("@")) s = s.substring(1);
        if (s.isEmpty()) return "P";
        int cp = s.codePointAt(0);
        if (!Character.isLetterOrDigit(cp)) return "P";
        return new String(Character.toChars(cp)).toUpperCase(Locale.ROOT);
    }

    private static int letterColor(String seed) {
        // Stable palette color picked from the seed's hash.
        final int[] PALETTE = {0xFF14833F, 0xFF0E7C86, 0xFF6C4AB6, 0xFFD9480F,
                0xFFC2255C, 0xFF1C7ED6, 0xFF5C940D, 0xFFAE3EC9};
        // Masking the sign bit keeps the index non-negative, so the same seed always maps to one
        // of the 8 colours.
        int h = (seed == null ? 0 : seed.hashCode()) & 0x7FFFFFFF;
        return PALETTE[h % PALETTE.length];
    }

    /** Accepts only #RRGGBB colors. */
    private static String validColor(String s) {
        // Anything else, null included, returns null so callers fall back to default colours.
        return s != null && HEX_COLOR.matcher(s).matches() ? s : null;
    }

    // ── persistent avatar disk cache (tiny + bounded) ──

    private static File diskFile(Context ctx, String url) {
        try {
            // The directory is created on first use; if creation fails, null disables the disk
            // tier.
            File dir = new File(ctx.getCacheDir(), "notif_avatars");
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            // The file name combines the URL's hash in hex with its length, so the same URL always
            // maps to the same file.
            return new File(dir, Integer.toHexString(url.hashCode()) + "_" + url.length() + ".png");
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void saveDisk(Context ctx, File f, Bitmap b) {
        if (f == null) return;
        // PNG keeps the transparent corners of the circle; quality 100 is ignored for PNG.
        try (FileOutputStream fo = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, fo);
        } catch (Exception e) {
            return;
        }
        try {
            File[] all = f.getParentFile() == null ? null : f.getParentFile().listFiles();
            // Over 60 files, the oldest by modification time are deleted down to about 50: with 61
            // files, the first 11 are deleted, skipping the file just written.
            if (all != null && all.length > DISK_MAX_FILES) {
                Arrays.sort(all, new Comparator<File>() {
                    @Override
                    public int compare(File a, File b) {
                        return Long.compare(a.lastModified(), b.lastModified());
                    }
                });
                for (int i = 0; i < all.length - DISK_MAX_FILES + 10; i++)
                    if (!all[i].equals(f)) all[i].delete();
            }
        } catch (RuntimeException ignored) {}
    }

    /**
     * A null or unparsable string returns the fallback; surrounding spaces are trimmed first.
     */
    private static long parseLong(String s, long fallback) {
        try {
            return s == null ? fallback : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
