package dev.pages.panda_bsz.twa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Dispatches on the intent's action; a null intent or an unknown action does nothing.
 */
public class CallActionReceiver extends BroadcastReceiver {
    static final String ACTION_DECLINE = "dev.pages.panda_bsz.twa.DECLINE_CALL";
    @Override
    public void onReceive(Context ctx, Intent it) {
        if (it != null && PandaNotify.ACTION_BUZZ_STOP.equals(it.getAction())) {
            PandaNotify.buzzStop(ctx, false, "tap");
            return;
        }
        if (it != null && PandaRichNotify.ACTION_DISMISS.equals(it.getAction())) {
            PandaRichNotify.dismissed(ctx, it);
            return;
        }
        if (it != null && ACTION_DECLINE.equals(it.getAction())) {
            final String callId = it.getStringExtra(CallAlerts.EXTRA_CALL_ID);
            final String url = it.getStringExtra(CallAlerts.EXTRA_DECLINE_URL);
            final String sig = it.getStringExtra(CallAlerts.EXTRA_DECLINE_SIG);
            // Synchronously silence the exact call even if the POST takes time.
            CallAlerts.cancel(ctx, callId);
            // goAsync keeps this broadcast alive after onReceive returns, so the decline POST can
            // run on its own thread. The finally block releases it even when declineNow throws.
            final BroadcastReceiver.PendingResult pending = goAsync();
            new Thread(new Runnable() {
                @Override public void run() {
                    try { CallAlerts.declineNow(callId, url, sig); }
                    finally { pending.finish(); }
                }
            }, "panda-decline").start();
        }
    }
}
