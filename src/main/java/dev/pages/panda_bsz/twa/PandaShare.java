package dev.pages.panda_bsz.twa;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Files / text shared into the app from another app's share sheet. The intent
// is captured, its streams are copied to cache, and the WebView pulls the result
// through info() / read() and drops it with clear(). Each new share replaces the
// previous one. Bounded: at most MAX_FILES files, each at most MAX_FILE bytes.
@CapacitorPlugin(name = "PandaShare")
public class PandaShare extends Plugin {

  /**
   * 200 MiB (209,715,200 bytes) per copied file.
   */
  static final long MAX_FILE = 200L * 1024 * 1024;
  /**
   * 786,432 bytes per read() call, which is 1,048,576 chars once Base64-encoded.
   */
  static final int MAX_READ = 768 * 1024;
  static final int MAX_FILES = 10;
  static final int MAX_TEXT = 4000;

  static final class Item {
    String name;
    String mime;
    long size;
    File file;
  }

  private static final Object LOCK = new Object();
  private static final List<Item> items = new ArrayList<>();
  /**
   * All static state below is read and written only under LOCK.
   */
  private static boolean pending;
  private static boolean ready;
  private static String text;
  private static String subject;
  private static String error;
  // bumped for every new share (and whenever the pending one is voided) so a
  // copy in flight can tell it is stale and must not write into newer state
  private static int generation;

  // Parses the intent now (sync, cheap, before it can be consumed), then copies
  // any streams to cache on a background thread (streams are slow).
  static void capture(Context context, Intent intent) {
    if (intent == null) return;
    String action = intent.getAction();
    if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;
    final Context app = context.getApplicationContext();
    final List<Uri> uris = new ArrayList<>();
    try {
      if (Intent.ACTION_SEND.equals(action)) {
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri != null) uris.add(uri);
      } else {
        ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (many != null) uris.addAll(many);
      }
    } catch (RuntimeException ignored) {}
    CharSequence rawText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
    CharSequence rawSubject = intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT);
    // Captured under LOCK; copyAll compares it with generation before publishing anything.
    final int gen;
    synchronized (LOCK) {
      // Also removes files an older in-flight copy is still writing. That copy then sees a stale
      // gen and deletes its own leftovers.
      deleteCopies(app);             // drop the previous share's copies
      gen = ++generation;
      pending = true;
      // A text-only share is ready at once; otherwise ready waits for copyAll.
      ready = uris.isEmpty();
      text = clip(rawText);
      subject = clip(rawSubject);
      error = null;
    }
    // turn the share intent into a normal launch that opens the share page
    intent.putExtra(PandaNotify.EXTRA_URL, PandaNotify.siteUrl("/share.html"));
    intent.setAction(Intent.ACTION_MAIN);
    if (uris.isEmpty()) return;
    new Thread(new Runnable() { @Override public void run() { copyAll(app, uris, gen); } }, "panda-share-copy").start();
  }

  private static String clip(CharSequence value) {
    if (value == null) return null;
    String s = value.toString().trim();
    if (s.isEmpty()) return null;
    return s.length() > MAX_TEXT ? s.substring(0, MAX_TEXT) : s;
  }

  private static void copyAll(Context context, List<Uri> uris, int gen) {
    List<Item> staged = new ArrayList<>();
    StringBuilder skipped = new StringBuilder();
    File dir = new File(context.getCacheDir(), "share");
    dir.mkdirs();
    ContentResolver resolver = context.getContentResolver();
    int index = 0;
    for (Uri uri : uris) {
      // Counts staged files, not attempted ones. Once ten are staged the rest get a single note.
      if (staged.size() >= MAX_FILES) {
        skipped.append(skipped.length() > 0 ? ", " : "").append("more than ").append(MAX_FILES).append(" files");
        break;
      }
      // Non-content URIs are dropped without a note in the error text.
      if (uri == null || !"content".equals(uri.getScheme())) continue;   // only content:// streams are supported
      Item item = new Item();
      item.name = "file";
      item.size = -1;
      try (Cursor cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null)) {
        if (cursor != null && cursor.moveToFirst()) {
          int name = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
          int size = cursor.getColumnIndex(OpenableColumns.SIZE);
          if (name >= 0 && !cursor.isNull(name)) item.name = cursor.getString(name);
          if (size >= 0 && !cursor.isNull(size)) item.size = cursor.getLong(size);
        }
      } catch (RuntimeException ignored) {}
      item.name = safeName(item.name);
      try { item.mime = resolver.getType(uri); } catch (RuntimeException ignored) { item.mime = null; }
      if (item.mime == null) item.mime = "application/octet-stream";
      // Only the declared size is checked here; an unknown size (-1) passes and is capped while
      // copying.
      if (item.size > MAX_FILE) { skipped.append(skipped.length() > 0 ? ", " : "").append(item.name); continue; }
      // number every attempted slot so a skipped file can't collide a cache name, and prefix the
      // share's gen so a stale copy still in flight never writes or deletes a newer share's file
      File file = new File(dir, gen + "_" + (index++) + "_" + item.name);
      long written = 0;
      boolean ok = false;
      try (InputStream in = resolver.openInputStream(uri);
           OutputStream out = new FileOutputStream(file)) {
        if (in != null) {
          byte[] buffer = new byte[64 * 1024];
          int read;
          while ((read = in.read(buffer)) > 0) {
            written += read;
            // Breaks before writing the chunk that crosses the cap, so ok is false and the file is
            // deleted.
            if (written > MAX_FILE) break;      // stop once the actual bytes pass the cap
            out.write(buffer, 0, read);
          }
          // A null stream or a zero-byte file also counts as a failure.
          ok = written <= MAX_FILE && written > 0;
        }
      } catch (Exception e) { ok = false; }
      if (!ok) {
        file.delete();
        skipped.append(skipped.length() > 0 ? ", " : "").append(item.name);
        continue;
      }
      // Replaces the declared size with the bytes actually written.
      item.size = written;
      item.file = file;
      staged.add(item);
    }
    synchronized (LOCK) {
      // a newer share replaced this one while we were copying: it owns `items`;
      // just discard what we made
      if (gen != generation) {
        for (Item made : staged) made.file.delete();
        return;
      }
      items.clear();
      items.addAll(staged);
      // For example "Not added: big.mp4, more than 10 files".
      error = skipped.length() > 0 ? "Not added: " + skipped : null;
      ready = true;
    }
  }

  private static String safeName(String name) {
    if (name == null) return "file";
    // Separators and reserved or control characters become '_', and "." or ".." become "file", so
    // the name stays one entry inside share/.
    String value = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    if (value.isEmpty() || value.equals(".") || value.equals("..")) value = "file";
    // Keeps the last 120 chars so the extension survives.
    if (value.length() > 120) value = value.substring(value.length() - 120);
    return value;
  }

  /**
   * Touches items without locking; callers must hold LOCK.
   */
  private static void deleteCopies(Context context) {
    items.clear();
    try {
      File[] files = new File(context.getCacheDir(), "share").listFiles();
      if (files == null) return;
      for (File file : files) file.delete();
    } catch (RuntimeException ignored) {}
  }

  @PluginMethod
  public void info(PluginCall call) {
    JSObject out = new JSObject();
    synchronized (LOCK) {
      out.put("pending", pending);
      out.put("ready", ready);
      out.put("text", text);
      out.put("subject", subject);
      out.put("error", error);
      JSArray meta = new JSArray();
      for (int i = 0; i < items.size(); i++) {
        Item item = items.get(i);
        JSObject entry = new JSObject();
        entry.put("i", i);
        entry.put("name", item.name);
        entry.put("mime", item.mime);
        entry.put("size", item.size);
        meta.put(entry);
      }
      out.put("files", meta);
    }
    call.resolve(out);
  }

  @PluginMethod
  public void read(PluginCall call) {
    // i is the position in the files array returned by info().
    int index = call.getInt("i", -1);
    long offset = Math.max(0L, call.getData().optLong("offset", 0L));
    // Negative offsets read from 0, and length is clamped to 1..MAX_READ.
    int length = Math.min(MAX_READ, Math.max(1, call.getInt("length", MAX_READ)));
    File file = null;
    synchronized (LOCK) {
      // Only the reference is taken under LOCK. A later clear() or new share can delete the file;
      // the exists check and the catch turn that into a rejection.
      if (index >= 0 && index < items.size()) file = items.get(index).file;
    }
    if (file == null || !file.exists()) { call.reject("This shared file is gone. Share it again."); return; }
    try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
      long total = raf.length();
      if (offset > total) offset = total;
      // For example total 1,000,000 and offset 786,432 give read 213,568 and eof true. An offset
      // past the end gives empty data with eof true.
      int read = (int) Math.min(length, total - offset);
      byte[] data = new byte[Math.max(0, read)];
      raf.seek(offset);
      raf.readFully(data);
      JSObject out = new JSObject();
      out.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
      out.put("eof", offset + read >= total);
      call.resolve(out);
    } catch (Exception e) {
      call.reject("Could not read the shared file.");
    }
  }

  @PluginMethod
  public void clear(PluginCall call) {
    synchronized (LOCK) {
      generation++;            // void any in-flight copy
      pending = false;
      ready = false;
      text = null;
      subject = null;
      error = null;
      // Runs under LOCK, as deleteCopies requires.
      deleteCopies(getContext().getApplicationContext());
    }
    call.resolve();
  }
}
