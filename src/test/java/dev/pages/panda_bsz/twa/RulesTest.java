/*
 * Checks the rules several helpers keep, mostly by calling their static methods directly and,
 * where a rule lives in a plugin, through the page bridge. The groups cover site URL checks and
 * canonical forms, the OTA bundle lifecycle kept in the panda_ota preferences and static fields,
 * strict bundle URLs and signatures, and share capture limits with a racing copy. They also cover
 * contact search and paging over Providers.Contacts, referrer parsing, billing codes, the shared
 * transfer notification, buzz suppression and ring timeouts.
 */
package dev.pages.panda_bsz.twa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.os.VibratorManager;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.getcapacitor.JSObject;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

/** The rules the jobs rest on, each group through the code that holds it. */
public class RulesTest extends PhoneTest {
    /**
     * Two ten-digit version strings, V2 numerically greater than V1; a short one such as "12" is
     * refused as bad_version.
     */
    static final String V1 = "2026121800", V2 = "2026121900";

    @Test
    public void siteUrlsAreCheckedAndCanonical() {
        assertTrue(PandaNotify.isSiteUrl("https://WWW.brand.example/x"));
        assertFalse(PandaNotify.isSiteUrl("https://webapp.example.evil.example/x"));
        assertFalse(PandaNotify.isSiteUrl("https://webapp.example\\@evil/x"));
        assertFalse(PandaNotify.isSiteUrl("http://webapp.example/x"));
        // canonical moves brand.example paths to the webapp host, turns a bare page name into
        // name.html keeping query and fragment, maps the root to voice.html, only rehosts nested
        // paths and leaves other hosts alone.
        assertEquals("https://webapp.example/chat.html?x=1#y", PandaNotify.canonical("https://brand.example/chat?x=1#y"));
        assertEquals("https://webapp.example/voice.html", PandaNotify.canonical("https://webapp.example/"));
        assertEquals("https://webapp.example/a/b", PandaNotify.canonical("https://brand.example/a/b"));
        assertEquals("https://other.example/chat", PandaNotify.canonical("https://other.example/chat"));
        // A single page name keeps its query; a nested path carrying an access_token falls back to
        // login.html.
        assertEquals("https://webapp.example/sign-up.html?a=1",
                PandaNotify.authReturnUrl(Uri.parse("panda://auth/sign-up.html?a=1")));
        assertEquals("https://webapp.example/login.html",
                PandaNotify.authReturnUrl(Uri.parse("panda://auth/x/y.html?a=1&access_token=t")));
        // siteUrl falls back to voice.html for a protocol-relative path or one with a space, and
        // keeps a plain path with its query.
        assertEquals("https://webapp.example/voice.html", PandaNotify.siteUrl("//evil.example"));
        assertEquals("https://webapp.example/voice.html", PandaNotify.siteUrl("/a b"));
        assertEquals("https://webapp.example/chat.html?a=1", PandaNotify.siteUrl("/chat.html?a=1"));
        // clip collapses whitespace, trims and cuts, with the ellipsis counted in the limit:
        // "hello   world" becomes "hello world", and the 5-char limit leaves "hell" plus "…";
        // all-blank text gives the fallback.
        assertEquals("hell…", PandaNotify.clip("hello   world", 5, "x"));
        assertEquals("a b", PandaNotify.clip(" a\n b ", 5, "x"));
        assertEquals("x", PandaNotify.clip(" \t", 5, "x"));
    }

    SharedPreferences ota() { return app.getSharedPreferences("panda_ota", Context.MODE_PRIVATE); }

    /**
     * A version counts as downloaded here when its dir exists and holds an index.html.
     */
    void bundle(String v) throws Exception {
        File dir = PandaOta.dir(app, v);
        dir.mkdirs();
        new File(dir, "index.html").createNewFile();
    }

    @Test
    public void otaPushCheckRefusesWhatItMustNotFetch() throws Exception {
        // The checks run in order: a malformed version first, then the third argument (2 is
        // refused as needs_new_apk, 0 and 1 pass), then not_started until beforeBridge has run.
        assertEquals("bad_version", PandaOta.pushCheck(app, "12", 0));
        assertEquals("needs_new_apk", PandaOta.pushCheck(app, V1, 2));
        assertEquals("not_started", PandaOta.pushCheck(app, V1, 0));
        PandaOta.beforeBridge(app, null);
        // null means the fetch may go ahead.
        assertNull(PandaOta.pushCheck(app, V1, 1));
        // A version below V1 is up_to_date even though no bundle has been downloaded.
        assertEquals("up_to_date", PandaOta.pushCheck(app, "2026121700", 0));
        bundle(V1);
        ota().edit().putString("pending", V1).commit();
        // A downloaded V1 waiting as pending counts as up to date, so it is not fetched again.
        assertEquals("up_to_date", PandaOta.pushCheck(app, V1, 0));
        ota().edit().putString("failed", V2).putInt("failed_n", 1).commit();
        // One recorded failure of V2 still allows a fetch; a count of two refuses it as
        // failed_before.
        assertNull(PandaOta.pushCheck(app, V2, 0));
        ota().edit().putInt("failed_n", 2).commit();
        assertEquals("failed_before", PandaOta.pushCheck(app, V2, 0));
    }

    @Test
    public void otaStartupPromotesKeepsAndFailsBundles() throws Exception {
        bundle(V1);
        PandaOta.beforeBridge(app, null); // a new APK wipes what was downloaded
        assertFalse(PandaOta.dir(app, V1).exists());
        bundle(V1);
        ota().edit().putString("pending", V1).commit();
        // serving stays empty here: the pending bundle is not served during a call launch.
        PandaOta.beforeBridge(app, new Intent().putExtra("panda_call_id", CallTest.CALL));
        assertEquals(V1, PandaOta.pending(app)); // a call launch keeps it pending
        assertEquals("", PandaOta.serving);
        // The next plain start promotes the pending bundle into a trial and serves it.
        PandaOta.beforeBridge(app, null);
        assertTrue(PandaOta.trialActive);
        assertEquals(V1, PandaOta.serving);
        PandaOta.beforeBridge(app, null); // the trial never confirmed
        assertEquals(V1, PandaOta.failedVersion(app));
        assertEquals("", PandaOta.serving);
        assertFalse(PandaOta.trialActive);

        bundle(V1); // the failed trial's files were cleaned up: downloaded again
        ota().edit().putString("pending", V1).commit();
        // activatePending starts a trial directly and returns the version it activated.
        assertEquals(V1, PandaOta.activatePending(app));
        assertNull(PandaOta.activatePending(app)); // not during a trial
        // Confirming records the trial as good and resets the failure count to zero.
        PandaOta.confirm(app);
        assertEquals(V1, ota().getString("good", null));
        assertEquals(0, PandaOta.failedCount(app));
        bundle(V2);
        ota().edit().putString("pending", V2).commit();
        assertEquals(V2, PandaOta.activatePending(app));
        // Rolling back a V2 trial returns to the good V1, serves it and records V2 as failed.
        assertEquals(V1, PandaOta.rollback(app));
        assertEquals(V2, PandaOta.failedVersion(app));
        assertEquals(V1, PandaOta.serving);
    }

    @Test
    public void otaBundleUrlsAndSignaturesAreStrict() throws Exception {
        // A bundle URL must be https on a site host with the default port and no user info, with
        // bundle-<name>.zip directly under /ota/, e.g. bundle-1 or bundle-a_b.
        assertTrue(PandaOta.isBundleUrl("https://webapp.example/ota/bundle-1.zip"));
        assertTrue(PandaOta.isBundleUrl("https://brand.example/ota/bundle-a_b.zip"));
        assertFalse(PandaOta.isBundleUrl("https://webapp.example:8443/ota/bundle-1.zip"));
        assertFalse(PandaOta.isBundleUrl("https://u@webapp.example/ota/bundle-1.zip"));
        assertFalse(PandaOta.isBundleUrl("https://webapp.example/ota/x/../bundle-1.zip"));
        assertFalse(PandaOta.isBundleUrl("https://webapp.example/ota/sub/bundle-1.zip"));
        assertFalse(PandaOta.isBundleUrl("http://webapp.example/ota/bundle-1.zip"));
        String sha = OtaTest.SHA;
        // A signature made with another key, null, a short version, an upper-cased digest,
        // non-base64 text and an over-long signature are each refused.
        String other = OtaTest.signedByAnotherKey(V1, sha);
        assertFalse(PandaOta.sigOk(V1, sha, other));
        assertFalse(PandaOta.sigOk(V1, sha, null));
        assertFalse(PandaOta.sigOk("1", sha, other));
        assertFalse(PandaOta.sigOk(V1, sha.toUpperCase(), other));
        assertFalse(PandaOta.sigOk(V1, sha, "not base64!"));
        assertFalse(PandaOta.sigOk(V1, sha, other + other + other + other));
    }

    @Test
    public void aNewShareReplacesAnOlderOneAndItsLimitsHold() {
        PandaShare.capture(app, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "first"));
        // The text is MAX_TEXT + 10 chars long, so the cut to MAX_TEXT is visible in the answer.
        String big = new String(new char[PandaShare.MAX_TEXT + 10]).replace('\0', 'a');
        Uri[] uris = new Uri[PandaShare.MAX_FILES + 2];
        java.util.ArrayList<Uri> list = new java.util.ArrayList<>();
        for (int i = 0; i < uris.length; i++) {
            uris[i] = Uri.parse("content://media.example/f/" + i);
            shadowOf(app.getContentResolver()).registerInputStream(uris[i], new java.io.ByteArrayInputStream(new byte[]{1}));
            list.add(uris[i]);
        }
        list.add(Uri.parse("file:///etc/passwd"));
        Intent second = new Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_TEXT, big)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
        PandaShare.capture(app, second);
        // capture rewrites the share intent's action to ACTION_MAIN.
        assertEquals(Intent.ACTION_MAIN, second.getAction());
        launch();
        String[] info = new String[1];
        // info is polled until the copy has finished and the answer reports ready.
        until(() -> (info[0] = call("PandaShare", "info", "{}")).contains("\"ready\":true"));
        assertTrue(info[0].contains("\"text\":\"" + big.substring(0, PandaShare.MAX_TEXT) + "\""));
        // The error names 10 files, and the kept items run from i 0 to 9, so index 10 is absent
        // and reading it fails.
        assertTrue(info[0].contains("\"error\":\"Not added: more than 10 files\""));
        assertTrue(info[0].contains("\"i\":9,") && !info[0].contains("\"i\":10,"));
        assertTrue(call("PandaShare", "read", "{\"i\":10}").contains("\"success\":false"));
    }

    @Test
    public void aStaleCopyLeavesTheNewerShareItsFile() throws Exception {
        // reading opens once the slow copy has begun reading; go holds that copy until the newer
        // share is ready.
        java.util.concurrent.CountDownLatch reading = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.CountDownLatch go = new java.util.concurrent.CountDownLatch(1);
        Uri slow = Uri.parse("content://media.example/slow"), quick = Uri.parse("content://media.example/quick");
        shadowOf(app.getContentResolver()).registerInputStream(slow,
                new java.io.FilterInputStream(new java.io.ByteArrayInputStream(new byte[]{9})) {
            @Override public int read(byte[] b, int off, int len) throws java.io.IOException {
                reading.countDown();
                try { go.await(); } catch (InterruptedException e) { throw new java.io.InterruptedIOException(); }
                return super.read(b, off, len);
            }
        });
        shadowOf(app.getContentResolver()).registerInputStream(quick, new java.io.ByteArrayInputStream(new byte[]{1, 2, 3}));
        PandaShare.capture(app, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, slow));
        reading.await();
        // The second share is captured while the first copy is still blocked inside read.
        PandaShare.capture(app, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, quick));
        launch();
        until(() -> call("PandaShare", "info", "{}").contains("\"ready\":true"));
        go.countDown();
        // Joining every copy thread by name makes sure the stale copy has finished before item 0
        // is read, which must still hold the quick stream's three bytes.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("panda-share-copy")) t.join();
        assertTrue(call("PandaShare", "read", "{\"i\":0}").contains("\"data\":\"AQID\""));
    }

    @Test
    public void contactsMatchByNameOrDigitsAndPageToTheEnd() {
        Providers.Contacts.rows.clear();
        // Five contacts Name0 to Name4 with numbers ending 0 to 4, plus Zed with a different
        // number.
        for (int i = 0; i < 5; i++) Providers.Contacts.rows.add(new Object[]{(long) i, "Name" + i, "+49 151 000 00" + i});
        Providers.Contacts.rows.add(new Object[]{9L, "Zed", "+44 20 7946 0958"});
        // Registered under the contacts authority, so the plugin's contact queries reach
        // Providers.Contacts.
        org.robolectric.Robolectric.setupContentProvider(Providers.Contacts.class, android.provider.ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        launch();
        // The digit query 7946 matches Zed through the digits of the number, ignoring spaces and
        // the plus sign.
        assertTrue(call("PandaNative", "listContacts", "{\"query\":\"7946\"}").contains("\"name\":\"Zed\""));
        assertTrue(call("PandaNative", "listContacts", "{\"query\":\"NAME\",\"offset\":4,\"limit\":2}")
                .contains("\"total\":5,\"offset\":4,\"next\":-1"));
        // An offset past all six rows gives an empty page while total still counts six.
        assertTrue(call("PandaNative", "listContacts", "{\"offset\":9}").contains("\"contacts\":[],\"total\":6"));
        // The two-digit query 79 matches nothing, even though Zed's number contains 79.
        assertTrue(call("PandaNative", "listContacts", "{\"query\":\"79\"}").contains("\"total\":0"));
    }

    @Test
    public void referrersYieldOnlyWellShapedFields() {
        // The whole referrer arrives percent-encoded and is decoded before ref and utm_source are
        // read.
        JSObject r = PandaReferrer.result("ref%3Dab12cd%26utm_source%3Dinsta");
        assertEquals("ab12cd", r.getString("ref"));
        assertEquals("insta", r.getString("utmSource"));
        // With ref given twice, a plus in a value and a broken escape, each of these fields comes
        // back empty.
        r = PandaReferrer.result("ref=ab&ref=abcdef12&utm_medium=a+b&utm_source=%zz");
        assertEquals("", r.getString("ref"));
        assertEquals("", r.getString("utmMedium"));
        assertEquals("", r.getString("utmSource"));
        assertEquals("", PandaReferrer.result(null).getString("referrer"));
    }

    @Test
    public void billingNamesItsCodesAndExplainsThem() {
        // Known codes get names, and an unknown one falls back to error_ plus its number, e.g. 99
        // gives error_99.
        assertEquals("canceled", PandaBilling.codeName(BillingResponseCode.USER_CANCELED));
        assertEquals("disconnected", PandaBilling.codeName(BillingResponseCode.SERVICE_DISCONNECTED));
        assertEquals("error_99", PandaBilling.codeName(99));
        // The second argument changes the text: ERROR with 1 mentions money, and service
        // unavailable and disconnected share one message.
        assertTrue(PandaBilling.errorText(BillingResponseCode.ERROR, 1).contains("not enough money"));
        assertEquals(PandaBilling.errorText(BillingResponseCode.SERVICE_UNAVAILABLE, 0),
                PandaBilling.errorText(BillingResponseCode.SERVICE_DISCONNECTED, 2));
        assertEquals("Google Play had a problem. Please try again.", PandaBilling.errorText(99, 0));
        launch(); // the site build refuses ids before it refuses Play
        // An account with a space is refused as bad_request; a well-formed one gets as far as
        // Play, which is unsupported here.
        assertTrue(call("PandaBilling", "billingBuy", "{\"id\":\"coins\",\"account\":\"a b\"}").contains("\"code\":\"bad_request\""));
        assertTrue(call("PandaBilling", "billingBuy", "{\"id\":\"coins\",\"account\":\"u1\"}").contains("\"code\":\"unsupported\""));
    }

    @Test
    public void severalTransfersShareOneNotification() {
        TransferService.start(app, "a", "a.jpg", true, 100);
        TransferService.start(app, "b", "b.jpg", false, 300);
        // The service is built from the intent the two starts sent, so both transfers reach one
        // running instance.
        org.robolectric.android.controller.ServiceController<TransferService> svc = org.robolectric.Robolectric
                .buildService(TransferService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        TransferService.progress("a", 500, -1);
        TransferService.progress("b", 100, 0);
        // Idling two seconds of main-looper time lets any delayed notification update run before
        // it is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(TransferService.NOTIFICATION_ID);
        assertEquals("2 files on their way · 100%", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Ending both transfers stops the service, so isRunning turns false once the looper is
        // idle.
        TransferService.end(app, "a");
        TransferService.end(app, "b");
        idle();
        assertFalse(TransferService.isRunning());
        svc.destroy();
    }

    @Test
    public void aBuzzIsNotRepeatedAndStaysStillInACallOrWhenQuiet() {
        Vibrator vib = ((VibratorManager) app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
        assertTrue(PandaNotify.buzzVibrate(app));
        vib.cancel();
        // The second call still returns true, and vibration stays off after the cancel.
        assertTrue(PandaNotify.buzzVibrate(app)); // a redelivery is confirmed, not replayed
        assertFalse(shadowOf(vib).isVibrating());
        PandaNotify.buzzStop(app, false);
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_IN_CALL);
        // During a call the buzz stays still and returns false.
        assertFalse(PandaNotify.buzzVibrate(app));
        am.setMode(AudioManager.MODE_NORMAL);
        PandaNotify.setBuzzSilent(app, false);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        // A priority-only interruption filter also keeps the buzz still.
        assertFalse(PandaNotify.buzzVibrate(app));
    }

    @Test
    public void aRingLastsWhatIsLeftOfItsWindow() {
        ShadowPhoneNotificationManager.fullScreenAllowed = false; // the classic ring, with its own actions
        Map<String, String> d = new HashMap<>();
        d.put("call_id", CallTest.CALL);
        d.put("caller", "Mia");
        long now = System.currentTimeMillis();
        // Sent 30 s ago, it rings for 15 s, so the window is 45 s; sent 44 s ago, only 1 s is
        // left, yet it rings about 5 s, so the remaining time has a floor near five seconds.
        CallAlerts.ring(app, d, now - 30_000);
        assertRingsFor(15_000);
        Notification classic = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(PandaNotify.callNotificationId(CallTest.CALL));
        assertNull(classic.fullScreenIntent);
        assertEquals("Decline", classic.actions[0].title.toString());
        assertEquals("Answer", classic.actions[1].title.toString());
        CallAlerts.ring(app, d, now - 44_000);
        assertRingsFor(5_000);
        CallAlerts.ring(app, d, now + 60_000); // a clock ahead counts as a fresh ring
        assertRingsFor(CallAlerts.RING_MS);
        d.put("sent_at", "" + (now - 60_000)); // past the window too
        // Even with a passed time of 0 and a sent_at past the window, the ring lasts the full
        // RING_MS.
        CallAlerts.ring(app, d, 0);
        assertRingsFor(CallAlerts.RING_MS);
    }

    void assertRingsFor(long ms) {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(PandaNotify.callNotificationId(CallTest.CALL));
        // Compared within one second, since time passes between the ring and this check.
        assertEquals(ms, n.getTimeoutAfter(), 1000);
    }
}
