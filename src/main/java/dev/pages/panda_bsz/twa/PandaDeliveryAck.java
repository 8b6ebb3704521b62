package dev.pages.panda_bsz.twa;

import android.content.Context;

import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delivery acks for buzzes and chat pushes, sent natively with the remembered push token so they
 * work without the WebView. Best-effort: nothing here throws to the caller.
 */
final class PandaDeliveryAck {
    private PandaDeliveryAck() {}

    private static final String PREFS = "panda_delivery_ack";
    private static final String K_TOKEN = "token";
    private static final String ACK_URL = "https://relay.backend.example/ack";

    static void rememberToken(Context ctx, String token) {
        if (token == null || token.isEmpty()) return;
        try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(K_TOKEN, token).apply();
        } catch (RuntimeException ignored) {}
    }

    /** The buzz arrived; strong reports whether the vibration started. */
    static void buzz(Context ctx, String nid, boolean strong) {
        send(ctx, "buzz", nid, "strong", strong);
    }

    /** The buzz was stopped early: "tap", "key", "opened" or "call". */
    static void buzzStopped(Context ctx, String nid, String reason) {
        send(ctx, "buzz_stop", nid, "reason", reason);
    }

    static void chatPush(Context ctx, Map<String, String> data) {
        send(ctx, "chat", data.get("mid"), "conv", data.get("conv"));
    }

    private static void send(Context ctx, String kind, String id, String extraKey, Object extra) {
        if (!PandaNotify.isUuid(id)) return;
        final JSONObject body;
        final URL url;
        try {
            String token = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(K_TOKEN, null);
            if (token == null) return;
            JSONObject ack = new JSONObject();
            ack.put("kind", kind);
            ack.put("id", id);
            ack.put(extraKey, extra);
            ack.put("token", token);
            body = new JSONObject().put("ack", ack);
            url = new URL(ACK_URL);
        } catch (JSONException | java.net.MalformedURLException | RuntimeException e) {
            return;
        }
        new Thread(new Runnable() { @Override public void run() { CallAlerts.postJson(url, body); } }, "panda-ack").start();
    }
}
