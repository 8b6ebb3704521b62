/*
 * Exercises the PandaOta plugin's web bundle updates: reporting versions, refusing a download
 * signed by a key other than the app's, rolling back a trial bundle nobody confirmed, waiting for
 * a call to end before applying, and handling bundles announced by push. The plugin keeps its
 * state in the panda_ota preferences and under files/ota/<version>. downloaded() writes both to
 * mimic a bundle an earlier run already verified, while backend() and serve() supply the files a
 * download fetches. Timed behaviour is driven by idling the main looper for 61 seconds of virtual
 * time.
 */
package dev.pages.panda_bsz.twa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.Base64;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class OtaTest extends PhoneTest {
    /**
     * A bundle version newer than the built-in one that current reports.
     */
    static final String NEXT = "2026121800";
    /**
     * Sixty-four hex digits, the length of a SHA-256 digest written in hex.
     */
    static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    SharedPreferences ota() { return app.getSharedPreferences("panda_ota", Context.MODE_PRIVATE); }

    /** A bundle an earlier run downloaded and verified, waiting for activation. */
    void downloaded(String version) throws Exception {
        // Each bundle lives in its own folder named after its version, with index.html at the top.
        File dir = new File(app.getFilesDir(), "ota/" + version);
        dir.mkdirs();
        Files.write(new File(dir, "index.html").toPath(), "<p>new</p>".getBytes(StandardCharsets.UTF_8));
        // commit writes at once, so the plugin finds the pending version when the activity
        // launches.
        ota().edit().putLong("apk", 1L).putString("pending", version).commit();
    }

    static String signedByAnotherKey(String version, String sha) throws Exception {
        // A key pair generated here rather than the app's key, so the signature does not match
        // what the plugin checks against.
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(g.generateKeyPair().getPrivate());
        // The signed text is a fixed prefix, the version and the hash, separated by newlines.
        s.update(("panda-ota-v1\n" + version + "\n" + sha).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(s.sign());
    }

    @Test
    public void theBuiltInBundleIsReportedAndADownloadSignedWithAnotherKeyIsRefused() throws Exception {
        backend();
        serve("bundles.example", "/app-bundle.json", ("{\"version\":\"" + NEXT + "\",\"sha256\":\"" + SHA
                + "\",\"sig\":\"" + signedByAnotherKey(NEXT, SHA) + "\"}").getBytes(StandardCharsets.UTF_8));
        launch();
        String current = call("PandaOta", "current", "{}");
        // Nothing has been downloaded yet, so the current version is the built-in one and pending
        // is empty.
        assertTrue(current, current.contains("\"version\":\"2026121700\",\"builtinVersion\":\"2026121700\",\"pending\":\"\""));
        String r = call("PandaOta", "download", "{\"url\":\"https://webapp.example/ota/bundle-" + NEXT + ".zip\",\"version\":\""
                + NEXT + "\",\"sha256\":\"" + SHA + "\"}");
        // The download is refused with bad_signature, which leaves nothing pending for
        // applyPending to start.
        assertTrue(r, r.contains("\"code\":\"bad_signature\""));
        assertTrue(call("PandaOta", "applyPending", "{}").contains("\"started\":false"));
    }

    @Test
    public void anUnconfirmedTrialIsRolledBackByTheWatchdog() throws Exception {
        // Written before launch, so the launch itself starts the pending bundle as a trial.
        downloaded(NEXT);
        launch();
        assertTrue(call("PandaOta", "current", "{}").contains("\"version\":\"" + NEXT + "\""));
        // Sixty-one seconds without notifyAppReady lets the watchdog fire, which brings back the
        // built-in version and records the failed one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        String current = call("PandaOta", "current", "{}");
        assertTrue(current, current.contains("\"version\":\"2026121700\"") && current.contains("\"failedVersion\":\"" + NEXT + "\"")
                && current.contains("\"trial\":false"));
        // The web view's saved base path is read with public as its default, and after the
        // rollback it still reads public.
        assertEquals("public", app.getSharedPreferences("CapWebViewSettings", 0).getString("serverBasePath", "public"));
    }

    @Test
    public void aPendingBundleWaitsForTheCallThenAppliesAndConfirms() throws Exception {
        launch();
        downloaded(NEXT);
        call("PandaNative", "startCallService", "{\"kind\":\"room\"}");
        Intent started = shadowOf(app).getNextStartedService();
        org.robolectric.android.controller.ServiceController<CallService> svc =
                Robolectric.buildService(CallService.class, started).create().startCommand(0, 1);
        // While the call service runs, applyPending refuses to start.
        assertTrue(call("PandaOta", "applyPending", "{}").contains("\"started\":false"));
        svc.destroy();
        // Once the service is destroyed, the pending bundle starts.
        assertTrue(call("PandaOta", "applyPending", "{}").contains("\"started\":true,\"version\":\"" + NEXT + "\""));
        // Confirming before the watchdog time passes keeps the bundle, ends the trial and stores
        // its version under good.
        call("PandaOta", "notifyAppReady", "{}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        String current = call("PandaOta", "current", "{}");
        assertTrue(current, current.contains("\"version\":\"" + NEXT + "\"") && current.contains("\"trial\":false"));
        assertEquals(NEXT, ota().getString("good", null));
    }

    @Test
    public void anOtaPushIsCheckedThenFetchedInTheBackground() throws Exception {
        backend();
        launch();
        ShadowLog.clear();
        // The zip path sits under /ota/ and the version is newer, so the push is accepted; the
        // files are served without a signature, so the background download fails.
        push("type", "ota_update", "version", NEXT, "zip", "/ota/bundle-" + NEXT + ".zip", "sha256", SHA);
        until(() -> ShadowLog.getLogsForTag("PandaOta").stream().anyMatch(l -> l.msg.equals("push: download failed (unsigned)")));
        // An older version is skipped as up_to_date, and a zip outside /ota/ is rejected as
        // bad_fields; both are logged without any waiting.
        push("type", "ota_update", "version", "2026121600", "zip", "/ota/bundle-old.zip", "sha256", SHA);
        push("type", "ota_update", "version", NEXT, "zip", "/elsewhere.zip", "sha256", SHA);
        assertTrue(ShadowLog.getLogsForTag("PandaOta").stream().anyMatch(l -> l.msg.equals("push: skipped (up_to_date)")));
        assertTrue(ShadowLog.getLogsForTag("PandaOta").stream().anyMatch(l -> l.msg.equals("push: ignored (bad_fields)")));
    }
}
