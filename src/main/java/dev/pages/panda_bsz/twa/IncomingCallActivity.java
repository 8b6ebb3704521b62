/*
 * Shows a full-screen incoming-call screen built from the ring intent's extras, and closes it on
 * expiry, on a matching call-closed broadcast or on any button. onCreate first checks the call id
 * and expiry, then posts a finish for the expiry time on the main handler and registers a receiver
 * for call-closed broadcasts; onDestroy removes both. Accept and Message open the app through
 * PandaNotify.openAppIntent, while Decline and Message cancel the ring with CallAlerts.cancel and
 * send the decline from a background thread. The caller photo loads on its own thread and replaces
 * the initial letter only if the screen is still alive.
 */
package dev.pages.panda_bsz.twa;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Locale;

/**
 * Full-screen incoming-call screen, opened by the ring notification's full-screen intent or tap.
 * It closes itself when the ring times out or the call is closed anywhere else.
 */
public class IncomingCallActivity extends Activity {
    /**
     * Holds the expiry finish posted in onCreate, so onDestroy can cancel it in one call.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private String callId;
    /**
     * Stays null when onCreate returns early, which is why onDestroy checks it before
     * unregistering.
     */
    private BroadcastReceiver closed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // API 27+ takes showWhenLocked / turnScreenOn from the manifest.
        if (Build.VERSION.SDK_INT < 27) {
            // Below API 27 these window flags let the screen show over the lock screen and wake
            // the display.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        Intent it = getIntent();
        callId = it.getStringExtra(CallAlerts.EXTRA_CALL_ID);
        // A missing expiry extra reads as 0, which makes left negative. An expiry 30000 ms ahead
        // posts a finish 30 s out; one 1 ms in the past gives left <= 0.
        long left = it.getLongExtra(CallAlerts.EXTRA_EXPIRES, 0L) - System.currentTimeMillis();
        // Runs before the receiver and layout exist, so an early return leaves nothing to undo.
        // Passing this check also makes callId non-null, which the receiver's equals call relies
        // on.
        if (!PandaNotify.isUuid(callId) || left <= 0) { finish(); return; }
        main.postDelayed(new Runnable() { @Override public void run() { finish(); } }, left);

        closed = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // Closed broadcasts for other call ids are ignored, so one call ending does not
                // close another call's screen.
                if (callId.equals(i.getStringExtra(CallAlerts.EXTRA_CALL_ID))) finish();
            }
        };
        // Not exported, so only broadcasts sent from inside the app reach this receiver.
        ContextCompat.registerReceiver(this, closed, new IntentFilter(PandaNotify.actionCallClosed(this)),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        setContentView(R.layout.activity_incoming_call);
        // The initial below takes the first code point, not the first char, so a name starting
        // outside the Basic Multilingual Plane is not split; "Mia" gives "M".
        final String caller = PandaNotify.clip(it.getStringExtra(CallAlerts.EXTRA_CALLER), 60, "A friend");
        boolean video = it.getBooleanExtra(CallAlerts.EXTRA_VIDEO, false);
        ((TextView) findViewById(R.id.call_name)).setText(caller);
        ((TextView) findViewById(R.id.call_sub)).setText(video ? "Incoming video call" : "Incoming voice call");
        ((TextView) findViewById(R.id.call_initial)).setText(
                caller.substring(0, caller.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT));
        // Returns at once when there is no photo URL, leaving the initial in place.
        showPhoto(it.getStringExtra(CallAlerts.EXTRA_PHOTO), caller);

        // Read once and captured as finals for the click listeners below.
        final String acceptUrl = it.getStringExtra(CallAlerts.EXTRA_ACCEPT_URL);
        final String declineUrl = it.getStringExtra(CallAlerts.EXTRA_DECLINE_URL);
        final String declineSig = it.getStringExtra(CallAlerts.EXTRA_DECLINE_SIG);
        final String chatUrl = it.getStringExtra(CallAlerts.EXTRA_CHAT_URL);

        Button accept = findViewById(R.id.call_accept);
        // Only the icon changes for video; the action is the same for both kinds.
        if (video) accept.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_videocam_white, 0, 0, 0);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The same as the notification's Answer action.
                startActivity(PandaNotify.openAppIntent(IncomingCallActivity.this, acceptUrl, callId));
                finish();
            }
        });
        findViewById(R.id.call_decline).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The ring is cancelled before the screen closes, so finishing never leaves it
                // sounding.
                decline(declineUrl, declineSig);
                finish();
            }
        });
        // Without a chat URL the message box keeps the layout's own visibility, which the tests
        // expect to be hidden.
        if (chatUrl != null) {
            findViewById(R.id.call_message_box).setVisibility(View.VISIBLE);
            findViewById(R.id.call_message).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Declines first, then opens the chat with no call id, so the app opens as a
                    // plain chat rather than joining the call.
                    decline(declineUrl, declineSig);
                    startActivity(PandaNotify.openAppIntent(IncomingCallActivity.this, chatUrl, null));
                    finish();
                }
            });
        }
    }

    /** The same as the notification's Decline action. */
    private void decline(final String url, final String sig) {
        // Copied into a final local so the worker thread captures the id.
        final String cid = callId;
        // The ring is cancelled on the calling thread so it stops at once; only the network post
        // runs on the separate thread, because Android forbids network I/O on the main thread.
        CallAlerts.cancel(this, cid);
        new Thread(new Runnable() {
            @Override public void run() { CallAlerts.declineNow(cid, url, sig); }
        }, "panda-decline").start();
    }

    // The photo is loaded off the main thread and replaces the initial once it is there.
    private void showPhoto(final String url, final String caller) {
        if (url == null) return;
        // The application context is handed to the worker so the fetch does not need the activity
        // itself.
        final Context app = getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                // A null bitmap means the fetch failed, and the initial then stays visible.
                final Bitmap b = PandaRichNotify.avatar(app, url, null, null, caller, callId, true);
                if (b == null) return;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // The screen may have closed while the photo loaded; its views are then
                        // left untouched.
                        if (isFinishing() || isDestroyed()) return;
                        ImageView photo = findViewById(R.id.call_photo);
                        photo.setImageBitmap(b);
                        photo.setVisibility(View.VISIBLE);
                        findViewById(R.id.call_initial).setVisibility(View.GONE);
                    }
                });
            }
        }, "panda-call-photo").start();
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending expiry finish along with anything else posted to this handler.
        main.removeCallbacksAndMessages(null);
        if (closed != null) {
            // Unregistering may throw; the failure is ignored so that onDestroy still reaches
            // super.
            try { unregisterReceiver(closed); } catch (RuntimeException ignored) {}
        }
        super.onDestroy();
    }
}
