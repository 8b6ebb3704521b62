package dev.pages.panda_bsz.twa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets a hardware key end a ringing call or a buzz. An app sees the power key as the screen going
 * off (or on) and the volume keys as a volume change, so one receiver listens for those while any
 * stop is armed.
 */
final class PandaKeyStop {
    private PandaKeyStop() {}

    private static final String VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";

    private static final class Stop {
        Runnable action;
        boolean screenOn;
        Runnable lapse;
    }

    private static final Map<String, Stop> armed = new HashMap<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static Context app;
    private static BroadcastReceiver receiver;

    /** Arms the stop for key, replacing an earlier one; it lapses after timeoutMs. */
    static synchronized void arm(Context ctx, String key, Runnable action, long timeoutMs, boolean screenOn) {
        // Replaced in place, so the receiver stays registered across a re-arm.
        Stop old = armed.remove(key);
        if (old != null) main.removeCallbacks(old.lapse);
        final Stop s = new Stop();
        s.action = action;
        s.screenOn = screenOn;
        s.lapse = new Runnable() {
            @Override public void run() {
                synchronized (PandaKeyStop.class) { if (armed.get(key) == s) drop(key); }
            }
        };
        armed.put(key, s);
        main.postDelayed(s.lapse, timeoutMs);
        if (receiver == null) {
            app = ctx.getApplicationContext();
            receiver = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent it) { pressed(it.getAction()); }
            };
            IntentFilter f = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            f.addAction(Intent.ACTION_SCREEN_ON);
            f.addAction(VOLUME_CHANGED);
            ContextCompat.registerReceiver(app, receiver, f, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /** Drops key's stop without running it. */
    static synchronized void disarm(String key) { drop(key); }

    private static void pressed(String action) {
        List<Runnable> run = new ArrayList<>();
        synchronized (PandaKeyStop.class) {
            for (String key : new ArrayList<>(armed.keySet())) {
                Stop s = armed.get(key);
                // The screen turning on counts only for the stops that asked for it.
                if (Intent.ACTION_SCREEN_ON.equals(action) && !s.screenOn) continue;
                run.add(s.action);
                drop(key);
            }
        }
        // Run outside the lock: a stop may arm or disarm again.
        for (Runnable r : run) {
            try { r.run(); } catch (RuntimeException ignored) {}
        }
    }

    private static void drop(String key) {
        Stop s = armed.remove(key);
        if (s != null) main.removeCallbacks(s.lapse);
        if (armed.isEmpty() && receiver != null) {
            try { app.unregisterReceiver(receiver); } catch (RuntimeException ignored) {}
            receiver = null;
        }
    }
}
