/*
 * Robolectric tests for contact listing and picking, downloading and checking an update APK,
 * sharing files out, and saving media through stub content providers. Each test fills
 * Providers.Contacts or Providers.Media, launches the activity and calls PandaNative methods with
 * JSON arguments, then checks the JSON answers, the started intents and the stored rows. field()
 * pulls a string value such as a stream id out of an answer so that later calls can use it.
 */
package dev.pages.panda_bsz.twa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Contacts, the APK update, and files shared out or saved. */
public class FilesTest extends PhoneTest {
    /**
     * NO_WRAP keeps line breaks out of the encoded text, since it is pasted straight into a JSON
     * string.
     */
    static String b64(String s) { return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP); }

    @Test
    public void contactsArePickedAndListedWithoutRepeatedNumbers() {
        // Ana has two numbers that differ only by the "+1" prefix, and the listing keeps only "+1
        // 555 010 9999". The total counts 2 of the 3 contacts, so Cy with the three-digit number
        // is not listed.
        Providers.Contacts.rows.clear();
        Providers.Contacts.rows.add(new Object[]{1L, "Ana", "+1 555 010 9999"});
        Providers.Contacts.rows.add(new Object[]{1L, "Ana", "555 010 9999"});
        Providers.Contacts.rows.add(new Object[]{2L, "Bo", "0301234567"});
        Providers.Contacts.rows.add(new Object[]{3L, "Cy", "123"});
        Robolectric.setupContentProvider(Providers.Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        launch();
        assertTrue(call("PandaNative", "contactsPermission", "{}").contains("\"state\":\"granted\""));
        // With limit 1 only Ana is returned, and next is 1 for the following page.
        String list = call("PandaNative", "listContacts", "{\"limit\":1}");
        assertTrue(list, list.contains("{\"contacts\":[{\"id\":\"1\",\"name\":\"Ana\",\"phones\":[\"+1 555 010 9999\"]}],"
                + "\"total\":2,\"offset\":0,\"next\":1}"));

        // Posted rather than called, because the answer only comes after the picker returns a
        // result.
        post("PandaNative", "pickContactPhone", "{}");
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result points at phone row 2, which resolves to Bo's name and number.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "2")));
        assertTrue(await("\"methodName\":\"pickContactPhone\"").contains("{\"name\":\"Bo\",\"phone\":\"0301234567\"}"));
    }

    @Test
    public void anApkFromTheSiteIsDownloadedAndCheckedBeforeInstalling() throws Exception {
        backend();
        // The served body is the 17-byte text "not an apk at all", so the download succeeds and
        // verification fails.
        serve("webapp.example", "/download/panda-9.apk", "not an apk at all".getBytes(StandardCharsets.UTF_8));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        launch();
        assertTrue(call("PandaNative", "canInstallUpdates", "{}").contains("\"granted\":true"));
        String progress = listen("PandaNative", "updateProgress");
        String r = call("PandaNative", "installUpdate", "{\"url\":\"https://webapp.example/download/panda-9.apk\",\"versionCode\":9}");
        assertTrue(r, r.contains("\"success\":false") && r.contains("\"code\":\"damaged\""));
        assertTrue(await(progress).contains("\"state\":\"downloading\""));
        // The verifying progress event reports all 17 bytes received; the install then ends with
        // code damaged and the progress state becomes error.
        assertTrue(await("\"state\":\"verifying\"").contains("\"received\":17"));
        assertTrue(call("PandaNative", "getUpdateProgress", "{}").contains("\"state\":\"error\""));
        call("PandaNative", "openInstallPermission", "{}");
        // openInstallPermission opens the system settings page for installing unknown apps.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void filesAreSharedToWhatsAppAndThroughTheChooser() {
        launch();
        // The text and phone number end up in the query of the share link that is opened.
        assertTrue(call("PandaNative", "shareToWhatsApp", "{\"text\":\"hi\",\"phone\":\"4915112345678\"}")
                .contains("\"package\":\"com.whatsapp\""));
        Intent wa = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://api.whatsapp.com/send?phone=4915112345678&text=hi", wa.getDataString());

        call("PandaNative", "shareFile", "{\"mime\":\"image/png\",\"name\":\"my card.png\",\"data\":\"" + b64("png") + "\"}");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The space in "my card.png" becomes an underscore in the file provider URI under share/.
        assertEquals("content://dev.pages.panda_bsz.twa.fileprovider/share/my_card.png", uri.toString());
    }

    @Test
    public void mediaIsSavedWholeOrNotAtAll() throws Exception {
        Providers.Media.items.clear();
        Providers.Media.dir = Files.createTempDirectory("media").toFile();
        Robolectric.setupContentProvider(Providers.Media.class, MediaStore.AUTHORITY);
        launch();
        String saved = call("PandaNative", "saveMedia", "{\"mime\":\"image/png\",\"name\":\"a.png\",\"data\":\"" + b64("png") + "\"}");
        // An image goes to Pictures/Panda and a notification is posted; the stored row ends with
        // IS_PENDING at 0, meaning the write was completed.
        assertTrue(saved, saved.contains("\"saved\":true,\"folder\":\"Pictures/Panda\",\"notified\":true"));
        ContentValues row = Providers.Media.items.values().iterator().next();
        assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Picture saved to Gallery", nm.getActiveNotifications()[0].getNotification()
                .extras.getCharSequence("android.title").toString());

        // The stream declares 6 bytes but only 3 are written, so close answers INCOMPLETE and no
        // second row remains.
        String id = field(call("PandaNative", "saveStreamOpen", "{\"mime\":\"video/mp4\",\"name\":\"v.mp4\",\"size\":6}"), "id");
        assertTrue(call("PandaNative", "saveStreamWrite", "{\"id\":\"" + id + "\",\"data\":\"" + b64("abc") + "\"}")
                .contains("\"written\":3"));
        assertTrue(call("PandaNative", "saveStreamClose", "{\"id\":\"" + id + "\"}").contains("\"code\":\"INCOMPLETE\""));
        assertEquals(1, Providers.Media.items.size());

        id = field(call("PandaNative", "saveStreamOpen", "{\"mime\":\"application/pdf\",\"name\":\"doc.pdf\",\"size\":3}"), "id");
        // Writing 4 bytes into a stream declared as 3 is refused with TOO_BIG.
        assertTrue(call("PandaNative", "saveStreamWrite", "{\"id\":\"" + id + "\",\"data\":\"" + b64("abcd") + "\"}")
                .contains("\"code\":\"TOO_BIG\""));
        // With no declared size, close saves the file to Download/Panda as kind file.
        id = field(call("PandaNative", "saveStreamOpen", "{\"mime\":\"application/pdf\",\"name\":\"doc.pdf\"}"), "id");
        call("PandaNative", "saveStreamWrite", "{\"id\":\"" + id + "\",\"data\":\"" + b64("pdf!") + "\"}");
        String closed = call("PandaNative", "saveStreamClose", "{\"id\":\"" + id + "\"}");
        assertTrue(closed, closed.contains("\"saved\":true,\"folder\":\"Download/Panda\",\"kind\":\"file\""));
        // Takes the last key in the map's iteration order and reads that row's file back.
        Uri file = Providers.Media.items.keySet().stream().reduce((a, b) -> b).get();
        assertEquals("pdf!", new String(Files.readAllBytes(Providers.Media.file(file).toPath()), StandardCharsets.UTF_8));
        id = field(call("PandaNative", "saveStreamOpen", "{\"mime\":\"image/jpeg\"}"), "id");
        call("PandaNative", "saveStreamCancel", "{\"id\":\"" + id + "\"}");
        // Only a.png and doc.pdf remain as rows; neither the oversized stream nor the cancelled
        // one left a row behind.
        assertEquals(2, Providers.Media.items.size());
    }

    static String field(String js, String name) {
        // Skips the name plus four characters (two quotes, the colon and the opening quote). For
        // {"id":"x1"} with name "id", the match is at 1, so 1 + 2 + 4 = 7, and the value read up
        // to the next quote is "x1".
        int i = js.indexOf("\"" + name + "\":\"") + name.length() + 4;
        return js.substring(i, js.indexOf('"', i));
    }
}
