/*
 * Centralizes the app's notification behavior. ensureChannels registers every channel on Android O
 * and later. The buzz helpers play a heartbeat of about 15 seconds outside the channel system,
 * gated by call state, ringer or DND state and a stored preference. Buzz state lives in two
 * volatile statics: buzzVibrate sets them, buzzStarted fills in the id, and buzzStop reads and
 * clears them, so buzzStarted only takes effect after a successful buzzVibrate. The other helpers
 * hash prefixed keys into notification ids, check and canonicalize site URLs against a fixed host
 * list, and build the explicit intents that taps use.
 */
package dev.pages.panda_bsz.twa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.service.notification.StatusBarNotification;

/**
 * Shared notification plumbing: channel setup, the "Miss you" buzz vibration,
 * notification ids, site URL checks and the intents every entry point shares.
 */
final class PandaNotify {
    /**
     * Has no trailing slash, so siteUrl, authReturnUrl and canonical append paths that begin with
     * "/".
     */
    static final String SITE = "https://webapp.example";

    /** Hosts the app treats as its own site. */
    static final String[] SITE_HOSTS = {"webapp.example", "brand.example", "www.brand.example"};

    /**
     * Once a channel id exists on a device, recreating it cannot change its sound or vibration.
     * That is why the buzz channel moved to new ids instead of being edited in place.
     */
    static final String CH_CALLS = "calls";
    /** Older Miss-you channel ids, kept only so ensureChannels can delete them. */
    static final String CH_BUZZ_OLD = "panda_buzz";
    /**
     * Retired as well; ensureChannels deletes it, and buzzStop still matches it so notifications
     * posted on it are cleared.
     */
    static final String CH_BUZZ_V2 = "panda_buzz2";
    /** Current Miss-you channel: muted, the heartbeat itself comes from buzzVibrate(). */
    static final String CH_BUZZ = "panda_buzz3";
    /**
     * Plain channels with only importance and description set; the notifications decide everything
     * else.
     */
    static final String CH_MESSAGES = "messages";
    static final String CH_SOCIAL = "social";
    static final String CH_GENERAL = "general";
    /** Ongoing in-progress notification for an active call or voice room. LOW importance = silent, no popup. */
    static final String CH_ONGOING = "ongoing";

    /** Deep-link target for a notification tap. */
    static final String EXTRA_URL = "panda_url";
    /** Call the notification was for — lets a tap open THAT call instead of the inbox. */
    static final String EXTRA_CALL_ID = "panda_call_id";
    /** Notification id of the Miss-you buzz. */
    static final String EXTRA_BUZZ_NID = "panda_buzz_nid";

    /**
     * Action of the broadcast that buzzStopIntent sends to CallActionReceiver.
     */
    static final String ACTION_BUZZ_STOP = "dev.pages.panda_bsz.twa.BUZZ_STOP";
    static final int BUZZ_BEATS = 15;
    private static final String BUZZ_PREFS = "panda_buzz";
    /** true = a buzz may vibrate even while the phone is silent or on DND; false = it stays still then. */
    private static final String BUZZ_PREF_SILENT = "silent";

    /** In-process safety net: a fast re-delivery must not stack a second heartbeat. */
    private static final long BUZZ_DEDUPE_MS = 5000;
    /** How long one buzz runs. */
    static final long BUZZ_TOTAL_MS = 15_000;
    /**
     * The heartbeat waveform: a 0 ms start, then 150 on, 100 off, 200 on, 550 off
     * repeated (one beat per second), 60 entries, about 15 seconds in total.
     */
    static final long[] BUZZ_VIBRATION = buildBuzz();
    /** Pink (#E8457A) for the light blink. */
    static final int BUZZ_PINK = 0xFFE8457A;

    // Brand green (ARGB): notification accent, backdrop and LED blink color.
    static final int GREEN = 0xFF14833F;

    /** Vibration pattern for the incoming-call channel. */
    static final long[] RING_VIBRATION = {0, 900, 700, 900, 700, 900, 700};

    static final int BUZZ_VERSION = 3;

    /**
     * Builds a waveform in Vibrator format, alternating off and on durations that start with a
     * delay. Index 0 is a zero delay, every odd index is vibration and every even index is a
     * pause. The 59 entries after the delay are 14 full 1000 ms beats plus 150, 100 and 200. That
     * totals 14450 ms and ends on vibration.
     */
    private static final long[] buildBuzz() {
        long[] p = new long[60];
        long[] beat = {150, 100, 200, 550};
        p[0] = 0;
        // The (i - 1) offset puts beat[0] at index 1, so on-times always sit at odd indices;
        // buzzVibrate's amplitude array relies on that.
        for (int i = 1; i < p.length; i++) p[i] = beat[(i - 1) % beat.length];
        return p;
    }

    /** When the current buzz started (0 = none). */
    private static volatile long lastBuzzAt;
    /** Notification id of the running buzz, if known. */
    private static volatile String lastBuzzNid;

    private PandaNotify() {}

    /**
     * Prefixing the package name makes the action string unique to this app; it is built from the
     * context on each call.
     */
    static String actionCallClosed(Context ctx) {
        return ctx.getPackageName() + ".CALL_CLOSED";
    }

    /** Creates (or updates) all notification channels and removes the old buzz channels. */
    static void ensureChannels(Context ctx) {
        // NotificationChannel exists only from API 26; below that, nothing is registered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;

        // Incoming call: HIGH importance, system ringtone + vibration pattern.
        NotificationChannel calls = new NotificationChannel(CH_CALLS, "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
        calls.setDescription("Rings when a friend calls you on Panda");
        // Ringtone usage makes the channel's sound play as a ringtone rather than an ordinary
        // notification tone.
        calls.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        calls.enableVibration(true);
        calls.setVibrationPattern(RING_VIBRATION);
        calls.enableLights(true);
        calls.setLightColor(GREEN);
        calls.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(calls);

        NotificationChannel messages = new NotificationChannel(CH_MESSAGES, "Messages", NotificationManager.IMPORTANCE_HIGH);
        messages.setDescription("Chat messages and missed calls");
        messages.enableVibration(true);
        nm.createNotificationChannel(messages);

        NotificationChannel social = new NotificationChannel(CH_SOCIAL, "Likes, matches & friends", NotificationManager.IMPORTANCE_DEFAULT);
        social.setDescription("Likes, matches, friend requests, comments, voice rooms and games");
        nm.createNotificationChannel(social);

        NotificationChannel general = new NotificationChannel(CH_GENERAL, "General", NotificationManager.IMPORTANCE_DEFAULT);
        general.setDescription("Daily question, reminders and news from the Panda team");
        nm.createNotificationChannel(general);

        // Ongoing in-progress state (active call / room). LOW = no sound, no heads-up, just a quiet shade entry.
        NotificationChannel ongoing = new NotificationChannel(CH_ONGOING, "Ongoing call or voice room", NotificationManager.IMPORTANCE_LOW);
        ongoing.setDescription("Shown while a call or voice room keeps running in the background");
        // An explicit null sound keeps the channel silent in addition to its LOW importance.
        ongoing.setSound(null, null);
        ongoing.enableVibration(false);
        nm.createNotificationChannel(ongoing);

        // "Miss you" buzz: the channel itself has no sound and no vibration; the
        // heartbeat is played by buzzVibrate(). It only blinks the light.
        NotificationChannel buzz = new NotificationChannel(CH_BUZZ, "Miss you buzz", NotificationManager.IMPORTANCE_HIGH);
        buzz.setDescription("A friend is missing you: Panda vibrates a heartbeat for about 15 seconds (a tap stops it)");
        buzz.setSound(null, null);
        buzz.enableVibration(false);
        // Vibration is disabled and the pattern cleared, so the channel never vibrates by itself
        // on top of buzzVibrate's waveform.
        buzz.setVibrationPattern(null);
        buzz.enableLights(true);
        buzz.setLightColor(BUZZ_PINK);
        // PRIVATE hides the content on a secure lock screen, unlike the calls channel, which is
        // PUBLIC.
        buzz.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        // The channel can only bypass Do Not Disturb when the app holds notification-policy access.
        buzz.setBypassDnd(hasDndAccess(nm));
        // Re-creating an existing id only updates fields such as name and description, which is
        // why the muted buzz settings needed a fresh id.
        nm.createNotificationChannel(buzz);
        // Remove the older buzz channel ids.
        for (String stale : new String[]{CH_BUZZ_OLD, CH_BUZZ_V2}) {
            try {
                // Deletes only a channel that exists, and swallows failures so one bad deletion
                // neither stops the other nor reaches the caller.
                if (nm.getNotificationChannel(stale) != null) nm.deleteNotificationChannel(stale);
            } catch (RuntimeException ignored) {}
        }
    }

    /** Whether a buzz may vibrate while the phone is quiet; true when the user hasn't chosen yet. */
    static boolean buzzSilentAllowed(Context ctx) {
        // An unset key means true, and so does any failure, so a user who has never chosen still
        // gets buzzes while the phone is quiet. The getBoolean default is never used because
        // contains was checked first.
        try {
            SharedPreferences p = ctx.getSharedPreferences(BUZZ_PREFS, Context.MODE_PRIVATE);
            if (!p.contains(BUZZ_PREF_SILENT)) return true;
            return p.getBoolean(BUZZ_PREF_SILENT, false);
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    /** True once the user has made a choice about buzzing while the phone is quiet. */
    static boolean buzzSilentChosen(Context ctx) {
        // Tells "never asked" apart from "chose true", which buzzSilentAllowed cannot, because
        // both return true there; on failure it reports that no choice was made.
        try {
            return ctx.getSharedPreferences(BUZZ_PREFS, Context.MODE_PRIVATE).contains(BUZZ_PREF_SILENT);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so
     * buzzSilentAllowed sees the new value right away.
     */
    static void setBuzzSilent(Context ctx, boolean silent) {
        try {
            ctx.getSharedPreferences(BUZZ_PREFS, Context.MODE_PRIVATE).edit()
                    .putBoolean(BUZZ_PREF_SILENT, silent).apply();
        } catch (RuntimeException ignored) {}
    }

    /**
     * True when the phone is Silent or on DND: SILENT ringer mode or an
     * interruption filter stricter than ALL.
     */
    static boolean phoneQuiet(Context ctx) {
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            // Only SILENT counts; VIBRATE ringer mode is not treated as quiet.
            if (am != null && am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) return true;
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // The filter constants order ALL below PRIORITY, NONE and ALARMS, so any of those
            // three counts as quiet. UNKNOWN is below ALL and does not count.
            if (nm != null && nm.getCurrentInterruptionFilter() > NotificationManager.INTERRUPTION_FILTER_ALL) return true;
        } catch (RuntimeException ignored) {}
        // Also reached when a system-service call throws, so a failure reads as "not quiet".
        return false;
    }

    /** Whether the app holds notification-policy (DND) access — the grant the bypass-DND channel flag needs. */
    static boolean hasDndAccess(NotificationManager nm) {
        if (nm != null) {
            try {
                // False on a null manager and when the check throws.
                if (nm.isNotificationPolicyAccessGranted()) return true;
            } catch (RuntimeException ignored) {}
        }
        return false;
    }

    /** Context overload for callers that don't already hold the NotificationManager. */
    static boolean hasDndAccess(Context ctx) {
        return hasDndAccess((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Stable notification id per buzz event. */
    static int buzzNotificationId(String nid) {
        // A null nid hashes the same as an empty one, so the two share a single id.
        // String.hashCode is deterministic, so the same nid always maps to the same id and a
        // re-post replaces the earlier notification.
        return ("buzz:" + (nid == null ? "" : nid)).hashCode();
    }

    /**
     * Plays the heartbeat vibration for a friend's buzz. Skipped during a call,
     * and while the phone is quiet unless the user allowed it. A repeat within
     * BUZZ_DEDUPE_MS just reports success without restarting the pattern.
     */
    static boolean buzzVibrate(Context ctx) {
        try {
            long now = System.currentTimeMillis();
            // With lastBuzzAt at 10000 and now at 12000, the gap is 2000, which is under 5000, so
            // it returns true without vibrating. The now >= lastBuzzAt test stops a clock that
            // moved backwards from looking like a recent buzz. After buzzStop resets lastBuzzAt to
            // 0, a new buzz is never deduped.
            if (now - lastBuzzAt < BUZZ_DEDUPE_MS && now >= lastBuzzAt) return true; // redelivery: just confirm, don't restart the pulse
            // Skipped buzzes leave lastBuzzAt untouched, so the next delivery runs all the checks
            // again.
            if (inCall(ctx)) return false; // don't buzz during a call
            // When the preference allows it, phoneQuiet is not consulted at all.
            if (!buzzSilentAllowed(ctx) && phoneQuiet(ctx)) return false;
            Vibrator vib = vibrator(ctx);
            if (vib == null || !vib.hasVibrator()) return false;   // no motor → stay visual-only
            vib.cancel(); // a redelivery must never stack a second pattern on the first
            // The timestamp is set only after every gate passed; buzzRunning, buzzStarted and
            // buzzStop all depend on it. Clearing the id means buzzStarted must be called again
            // before this buzz can be reported.
            lastBuzzAt = now;
            lastBuzzNid = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int[] amps = new int[BUZZ_VIBRATION.length];
                // Matches buildBuzz: index 1 (150 ms) gets 255, index 2 (100 ms) gets 0, and so
                // on. Full amplitude lands only on the on-times.
                for (int i = 0; i < amps.length; i++) amps[i] = (i % 2 == 1) ? 255 : 0;
                // A repeat index of -1 plays the waveform once.
                VibrationEffect fx = VibrationEffect.createWaveform(
                        BUZZ_VIBRATION, amps, -1);
                // API 33 and later take VibrationAttributes; older O+ devices get the same ALARM
                // usage through AudioAttributes.
                if (Build.VERSION.SDK_INT >= 33) {
                    vib.vibrate(fx, new VibrationAttributes.Builder()
                            .setUsage(VibrationAttributes.USAGE_ALARM).build());
                } else {
                    vib.vibrate(fx, alarmAudio());
                }
            } else {
                // Before O there is no amplitude control; the plain pattern overload plays the
                // same on/off timing.
                vib.vibrate(BUZZ_VIBRATION, -1, alarmAudio());
            }
            // Let PandaKeyStop end the pulse early.
            Context app = ctx.getApplicationContext();
            // The runnable captures the application context, not the caller's. Its reason "key"
            // makes the stop reportable if buzzStarted recorded an id.
            PandaKeyStop.arm(app, "buzz", new Runnable() { @Override public void run() { buzzStop(app, false, "key"); } },
                    BUZZ_TOTAL_MS, true);
            return true;
        } catch (RuntimeException ignored) {
            // Any runtime failure, including from vibrate, yields false; lastBuzzAt may already be
            // set if the throw came after it was assigned.
            return false;
        }
    }

    /** True while a buzz started within the last BUZZ_TOTAL_MS. */
    static boolean buzzRunning() {
        // A single read of the volatile keeps the zero check and the age check consistent; after
        // buzzStop resets it to 0, this is false.
        long t = lastBuzzAt;
        return t > 0 && System.currentTimeMillis() - t < BUZZ_TOTAL_MS;
    }

    /** ALARM usage so the pulse is not gated by ringer-mode (that is already decided by phoneQuiet()). */
    private static AudioAttributes alarmAudio() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }

    private static Vibrator vibrator(Context ctx) {
        // From API 31, VibratorManager supplies the default vibrator; older versions use the
        // single vibrator service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vm = (VibratorManager) ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return vm == null ? null : vm.getDefaultVibrator();
        }
        return (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /** Remembers the notification id of the running buzz so a later stop can report it. */
    static void buzzStarted(String nid) {
        // Only a UUID-shaped id is kept, and only after buzzVibrate has recorded a start;
        // otherwise the call changes nothing.
        if (isUuid(nid) && lastBuzzAt > 0) lastBuzzNid = nid;
    }

    static void buzzStop(Context ctx, boolean clearNotifications) {
        // Passing no reason means the stop is never reported.
        buzzStop(ctx, clearNotifications, null);
    }

    /** Stops the buzz vibration, reports the stop if a reason is given, and optionally clears recent buzz notifications. */
    static void buzzStop(Context ctx, boolean clearNotifications, String reason) {
        try {
            long now = System.currentTimeMillis();
            // The report window is BUZZ_TOTAL_MS, while the cancel window is one second longer. A
            // stop at 15500 ms after the start still cancels the motor but reports nothing.
            boolean hadBuzz = lastBuzzAt > 0 && now - lastBuzzAt < BUZZ_TOTAL_MS;
            if (lastBuzzAt > 0 && now - lastBuzzAt < BUZZ_TOTAL_MS + 1000) {
                Vibrator vib = vibrator(ctx);
                if (vib != null) vib.cancel();
            }
            // snapshot before clearing; only a stop with a reason is reported
            String openNid = lastBuzzNid;
            lastBuzzNid = null;
            if (hadBuzz && reason != null && openNid != null)
                PandaDeliveryAck.buzzStopped(ctx, openNid, reason);
            // Resetting the timestamp makes buzzRunning false and lets the next buzzVibrate start
            // at once.
            lastBuzzAt = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && clearNotifications) {
                NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                        Notification n = sbn.getNotification();
                        String c = n == null ? null : n.getChannelId();
                        // Matches the current and both retired buzz channels, but only posts from
                        // the last 16 s, so older buzz notifications stay. Cancelling by tag and
                        // id targets that exact entry.
                        if ((CH_BUZZ.equals(c) || CH_BUZZ_V2.equals(c) || CH_BUZZ_OLD.equals(c))
                                && now - sbn.getPostTime() < BUZZ_TOTAL_MS + 1000) nm.cancel(sbn.getTag(), sbn.getId());
                    }
                }
            }
        } catch (RuntimeException ignored) {}
    }

    /** Tap the notification to stop the heartbeat early. */
    static PendingIntent buzzStopIntent(Context ctx, int nid) {
        // The notification id doubles as the request code, so each buzz gets its own
        // PendingIntent. FLAG_IMMUTABLE is required from API 31, and FLAG_UPDATE_CURRENT refreshes
        // an existing one.
        return PendingIntent.getBroadcast(ctx, nid,
                new Intent(ctx, CallActionReceiver.class).setAction(ACTION_BUZZ_STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** True while a call is in progress (call service holds it, or a call/ringtone audio mode is engaged). */
    static boolean inCall(Context ctx) {
        try {
            if (CallService.isCall()) return true;
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return false;
            // MODE_RINGTONE counts too, so a buzz is also skipped while the phone is ringing.
            int m = am.getMode();
            return m == AudioManager.MODE_IN_CALL
                    || m == AudioManager.MODE_IN_COMMUNICATION
                    || m == AudioManager.MODE_RINGTONE;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Stable notification id per incoming call (so a re-ping replaces, and Answer/Decline can cancel exactly this one). */
    static int callNotificationId(String nid) { return ("call:" + nid).hashCode(); }

    /** Distinct id for the MISSED summary, so it does not collide with the incoming-ring notification. */
    static int missedNotificationId(String nid) { return ("missed:" + nid).hashCode(); }

    /** Strict UUID shape check. */
    static boolean isUuid(String s) {
        // The full string must be 8-4-4-4-12 hex groups in either case; braces, whitespace and
        // other shapes fail.
        return s != null && s.matches("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
    }

    /** Accept only a relative PATH (e.g. "/voice.html") — rejects "//", backslashes, spaces and absolute URLs. */
    static String siteUrl(String path) {
        // Any rejected path falls back to /voice.html. For example, "//x" or a 500-character path
        // gets the fallback, while "/chat.html?a=1" is appended unchanged.
        if (path == null || path.length() >= 500 || !path.startsWith("/") || path.startsWith("//")
                || path.indexOf('\\') >= 0 || path.indexOf(' ') >= 0) return SITE + "/voice.html";
        return SITE + path;
    }

    /** True for one of the site's own hosts. */
    static boolean isSiteHost(String host) {
        if (host == null) return false;
        // Exact host comparison, ignoring case; subdomains not in the list are rejected.
        for (String h : SITE_HOSTS) if (h.equalsIgnoreCase(host)) return true;
        return false;
    }

    private static String siteOrigin(String url) {
        if (url == null) return null;
        for (String h : SITE_HOSTS) {
            String o = "https://" + h;
            // Compares o.length() + 1 characters, ignoring case, so the slash after the host is
            // part of the match.
            if (url.regionMatches(true, 0, o + "/", 0, o.length() + 1)) return url.substring(0, o.length());
        }
        return null;
    }

    /** True for an https URL on one of the site's hosts that contains no backslash. */
    static boolean isSiteUrl(String url) {
        // When siteOrigin is non-null, url is non-null, so indexOf is safe.
        return siteOrigin(url) != null && url.indexOf('\\') < 0;
    }

    static boolean isSiteUrlUnder(String url, String prefix) {
        String origin = siteOrigin(url);
        // The prefix is matched case-sensitively, right after the origin. A site URL ending in
        // "/room/5" with prefix "/room" is true.
        return origin != null && url.indexOf('\\') < 0 && url.startsWith(prefix, origin.length());
    }

    /** Moves a site URL onto the main origin, mapping "/" to /voice.html and extensionless page paths to their .html file. */
    static String canonical(String url) {
        // Non-site URLs come back unchanged. The site origin plus "/chat?x=1#y" becomes the main
        // origin plus "/chat.html?x=1#y". "/a/b" and paths with uppercase letters keep their path
        // and only change origin.
        String o = siteOrigin(url);
        if (o == null) return url;
        String rest = url.substring(o.length());
        int end = rest.length();
        int q = rest.indexOf('?');
        int h = rest.indexOf('#');
        if (q >= 0) end = q;
        // A '#' that comes before any '?' ends the path there.
        if (h >= 0 && h < end) end = h;
        String p = rest.substring(0, end);
        if (p.equals("/")) p = "/voice.html";
        else if (p.matches("^/[a-z0-9-]{1,40}$")) p += ".html";
        // Always rewrites onto the single main origin, even for URLs that arrived on another
        // listed host.
        return SITE + p + rest.substring(end);
    }

    /**
     * The return URL after sign-in: keeps a plain .html path (else /login.html) and
     * the query, unless the query carries token parameters.
     */
    static String authReturnUrl(Uri url) {
        String path = url.getEncodedPath();
        // Only a single lowercase-and-hyphen segment ending in .html survives, such as
        // "/sign-up.html"; anything else becomes /login.html.
        if (path == null || !path.matches("^/[a-z-]+\\.html$")) path = "/login.html";
        StringBuilder out = new StringBuilder(SITE.length() + path.length() + 32).append(SITE).append(path);
        String q = url.getEncodedQuery();
        // The query is kept only if it is at most 2000 characters and has no '#'. If any token
        // parameter appears at the start or after '&' or ';', in any case, the whole query is
        // dropped, not just that parameter; for example, "a=1&access_token=x" leaves no query at
        // all.
        if (q != null && !q.isEmpty() && q.length() <= 2000 && q.indexOf('#') < 0
                && !q.matches("(?i)(^|.*[&;])(access_token|refresh_token|provider_token|provider_refresh_token)=.*"))
            out.append('?').append(q);
        return out.toString();
    }

    /** Explicit component + own action = never a chooser. */
    static Intent openAppIntent(Context ctx, String url, String nid) {
        Intent i = new Intent(ctx, MainActivity.class);
        i.setAction(ctx.getPackageName() + ".OPEN");
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, which then gets the intent
        // through onNewIntent instead of a fresh instance.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Null values leave the extra out entirely, so readers must treat a missing extra as
        // "none".
        if (url != null) i.putExtra(EXTRA_URL, url);
        if (nid != null) i.putExtra(EXTRA_CALL_ID, nid);
        return i;
    }

    /** Whether the app may use full-screen intents (always true below Android 14). */
    static boolean canFullScreen(Context ctx) {
        // canUseFullScreenIntent exists only from API 34.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        return nm != null && nm.canUseFullScreenIntent();
    }

    /** True when the OS will actually display our notifications (permission + app toggle). */
    static boolean canNotify(Context ctx) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older devices check only
        // the app-level toggle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.areNotificationsEnabled();
    }

    /** Collapses whitespace and bounds text to max chars; returns fallback for null or blank text. */
    static String clip(String s, int max, String fallback) {
        if (s == null) return fallback;
        // Runs of any whitespace, newlines included, become single spaces before trimming.
        String t = s.replaceAll("\\s+", " ").trim();
        if (t.isEmpty()) return fallback;
        // A clipped result is exactly max characters: max - 1 kept plus the ellipsis. With max 5,
        // "hello world" becomes "hell…". max must be at least 1.
        return t.length() > max ? t.substring(0, max - 1) + "…" : t;
    }
}
