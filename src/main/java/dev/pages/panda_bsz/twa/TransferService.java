/*
 * A foreground service that shows one ongoing progress notification for file transfers, and keeps
 * the CPU and Wi-Fi awake while any transfer remains. Callers on any thread use the static start,
 * progress and end methods, which share the items map with the service under the class lock. The
 * service reads that map on the main thread to build the notification, and it stops itself once
 * the map empties. An id must be registered by start before progress accepts it. Ids cancelled
 * from the notification are reported through PandaNativePlugin.emitTransferCancel.
 */
package dev.pages.panda_bsz.twa;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class TransferService extends Service {
  static final String ACTION_SYNC = "dev.pages.panda_bsz.twa.TRANSFER_SYNC";
  static final String ACTION_CANCEL = "dev.pages.panda_bsz.twa.TRANSFER_CANCEL";
  static final String EXTRA_ID = "id";
  static final int NOTIFICATION_ID = 4243;
  /** One notification repaint per second, at most. */
  private static final long PAINT_MS = 1000L;
  private static final long CHECK_MS = 60_000L;
  /**
   * Thirty minutes. The check runnable drops a transfer whose last report is older than this, so a
   * transfer last seen 31 minutes ago is removed.
   */
  private static final long STALE_MS = 30L * 60L * 1000L;
  /**
   * Becomes true only after startForeground succeeds. A service that was created but never entered
   * the foreground counts as not running.
   */
  private static volatile boolean running = false;
  /**
   * Set in onCreate and cleared in onDestroy, so the static methods can reach the live service to
   * repaint it or stop it.
   */
  private static volatile TransferService instance = null;
  /**
   * Keyed by transfer id in insertion order, and every access holds the class lock. When one
   * transfer is left, the first entry names the notification.
   */
  private static final LinkedHashMap<String, Item> items = new LinkedHashMap<>();
  private PowerManager.WakeLock cpuLock;
  private WifiManager.WifiLock wifiAwake;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Keeps at most one delayed paint pending. lastPaint holds the time of the last repaint and
   * drives the throttle.
   */
  private boolean paintQueued = false;
  private long lastPaint = 0L;
  /**
   * stopSelf(lastStartId) stops the service only if no newer start command has arrived since this
   * one.
   */
  private int lastStartId = 0;

  /** Drops transfers that have not reported for STALE_MS, then checks again later. */
  private final Runnable check = new Runnable() {
    public void run() {
      long now = System.currentTimeMillis();
      synchronized (TransferService.class) {
        List<String> stale = new ArrayList<>();
        for (Item it : items.values()) if (now - it.at > STALE_MS) stale.add(it.id);
        for (String k : stale) items.remove(k);
      }
      stopIfEmpty();
      // The sweep reschedules itself only while the service is running, so it ends with the
      // service.
      if (running) main.postDelayed(this, CHECK_MS);
    }
  };

  private static final class Item {
    String id;
    String name;
    boolean send;
    long done;
    long total;
    long at;
  }

  static boolean isRunning() { return running; }

  /** Any thread. Registers or updates a transfer, and starts the service when it
   * is not already running. */
  static void start(Context c, String id, String name, boolean send, long total) {
    boolean added;
    boolean alive;
    TransferService live;
    synchronized (TransferService.class) {
      Item it = items.get(id);
      added = it == null;
      // A duplicate id updates the existing entry and keeps its done count.
      if (it == null) { it = new Item(); it.id = id; items.put(id, it); }
      it.name = name; it.send = send;
      // A total of zero or less leaves the stored total unchanged, so a caller can register before
      // the size is known.
      if (total > 0) it.total = total;
      it.at = System.currentTimeMillis();
      live = instance;
      alive = live != null && running;
    }
    // A service already in the foreground only needs a repaint. Otherwise a start command builds
    // the first notification.
    if (alive) { live.paintSoon(true); return; }
    try {
      ContextCompat.startForegroundService(c, new Intent(c, TransferService.class).setAction(ACTION_SYNC));
    } catch (RuntimeException e) {
      // Only an entry this call created is removed, so an earlier transfer survives the failure.
      // The exception is still thrown to the caller.
      if (added) synchronized (TransferService.class) { items.remove(id); }
      throw e;
    }
  }

  /** Any thread. Updates a transfer by id. False when that id is not
   * a transfer the service knows about. */
  static boolean progress(String id, long done, long total) {
    synchronized (TransferService.class) {
      Item it = items.get(id);
      if (it == null) return false;
      // A negative done value keeps the stored value. Each report refreshes the timestamp, which
      // keeps the transfer from being swept as stale.
      if (done >= 0) it.done = done;
      if (total > 0) it.total = total;
      it.at = System.currentTimeMillis();
    }
    TransferService live = instance;
    if (live != null) live.paintSoon(false);
    return true;
  }

  /** Any thread. Ends one transfer by id, or all of them when id is null or empty;
   * the service stops once none are left. */
  static void end(Context c, String id) {
    boolean empty;
    synchronized (TransferService.class) {
      if (id == null || id.isEmpty()) items.clear(); else items.remove(id);
      empty = items.isEmpty();
    }
    TransferService live = instance;
    if (live != null) {
      // The stop is posted to the main thread, because stopIfEmpty changes handler and lock state
      // that is used there.
      if (empty) live.main.post(new Runnable() { public void run() { live.stopIfEmpty(); } });
      else live.paintSoon(true);
      return;
    }
    // With no live instance, a stop is still requested, in case a start command is pending. Any
    // failure is ignored.
    if (empty && c != null) {
      try { c.stopService(new Intent(c, TransferService.class)); } catch (RuntimeException ignored) {}
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    lastStartId = startId;
    if (intent == null) { stopSelf(); return START_NOT_STICKY; }

    if (ACTION_CANCEL.equals(intent.getAction())) {
      String id = intent.getStringExtra(EXTRA_ID);
      List<String> gone = new ArrayList<>();
      synchronized (TransferService.class) {
        // An id of "*", or no id at all, cancels every transfer. An unknown id cancels nothing.
        if (id == null || "*".equals(id)) gone.addAll(items.keySet());
        else if (items.containsKey(id)) gone.add(id);
        for (String k : gone) items.remove(k);
      }
      for (String k : gone) PandaNativePlugin.emitTransferCancel(k);
      // A running service stops if it is now empty and repaints otherwise. A service that never
      // reached the foreground just ends this start.
      if (running) { stopIfEmpty(); if (running) paintSoon(true); }
      else stopSelf(startId);
      return START_NOT_STICKY;
    }

    PandaNotify.ensureChannels(this);
    Notification n = build();
    int type = Build.VERSION.SDK_INT >= 29
      ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
      : 0;
    // From API 29 the data-sync type is declared; older versions pass 0.
    try { ServiceCompat.startForeground(this, NOTIFICATION_ID, n, type); }
    catch (RuntimeException re) {
      // Refused: its transfers are dropped, so progress() reports them unknown.
      synchronized (TransferService.class) { items.clear(); }
      running = false; stopSelf(); return START_NOT_STICKY;
    }
    running = true;
    lastPaint = System.currentTimeMillis();
    hold();
    // Removing the check first leaves a single pending sweep, even after repeated sync commands.
    main.removeCallbacks(check);
    main.postDelayed(check, CHECK_MS);
    // Handles transfers that ended before this command arrived. For those, the service stops right
    // after entering the foreground.
    stopIfEmpty();
    return START_NOT_STICKY;
  }

  private void paintSoon(final boolean now) {
    main.post(new Runnable() {
      public void run() {
        if (!running) return;
        if (paintQueued) return;
        // If the last paint was 300 ms ago, the wait is 700 ms, and an urgent request waits 0.
        // While a paint is queued, newer requests are dropped. The queued paint still reads the
        // current items, but an urgent request cannot hurry a delayed paint.
        long wait = now ? 0L : Math.max(0L, PAINT_MS - (System.currentTimeMillis() - lastPaint));
        paintQueued = true;
        main.postDelayed(paint, wait);
      }
    });
  }

  private final Runnable paint = new Runnable() {
    public void run() {
      paintQueued = false;
      if (!running) return;
      lastPaint = System.currentTimeMillis();
      try {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIFICATION_ID, build());
      } catch (RuntimeException ignored) {}
    }
  };

  private Notification build() {
    String title;
    int pct = -1;
    // Stays "*" unless exactly one transfer exists, so Cancel targets that transfer alone or every
    // transfer.
    String cancelId = "*";
    synchronized (TransferService.class) {
      int count = items.size();
      long done = 0, total = 0;
      Item one = null; boolean anySend = false, anyReceive = false;
      for (Item it : items.values()) {
        if (one == null) one = it;
        done += Math.max(0L, it.done);
        total += Math.max(0L, it.total);
        if (it.send) anySend = true; else anyReceive = true;
      }
      // For example, done counts of 50 and 150 against totals of 100 and 300 give 200*100/400 =
      // 50%. An item without a total still adds its done bytes, so the result is clamped to 100.
      if (total > 0) pct = (int) Math.max(0, Math.min(100, (done * 100L) / total));
      if (count <= 1) {
        String name = one != null ? one.name : "a file";
        title = (one != null && !one.send ? "Receiving " : "Sending ") + name;
        cancelId = one != null ? one.id : "*";
      } else if (anySend && anyReceive) title = count + " files on their way";
      else title = (anySend ? "Sending " + count : "Receiving " + count) + " files";
      title = PandaNotify.clip(title, 80, "Sending a file");
    }
    String body = (pct >= 0 ? pct + "% · " : "") + "Panda keeps it going. Tap to open.";
    String status = pct >= 0 ? title + " · " + pct + "%" : title;
    PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION_ID,
      PandaNotify.openAppIntent(this, null, null),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent cancel = PendingIntent.getService(this, NOTIFICATION_ID,
      new Intent(this, TransferService.class).setAction(ACTION_CANCEL).putExtra(EXTRA_ID, cancelId),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder b = new NotificationCompat.Builder(this, PandaNotify.CH_ONGOING)
      .setSmallIcon(R.drawable.ic_stat_panda)
      .setColor(PandaNotify.GREEN)
      .setContentTitle(status)
      .setContentText(body)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setSilent(true)
      .setShowWhen(false)
      .setCategory(NotificationCompat.CATEGORY_PROGRESS)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .setContentIntent(open)
      .addAction(0, "Cancel", cancel);
    // With no known total, the bar is indeterminate.
    if (pct >= 0) b.setProgress(100, pct, false); else b.setProgress(0, 0, true);
    return b.build();
  }

  /** Stops the service once no transfer is left. */
  private void stopIfEmpty() {
    // The emptiness test and the running flag change under the same lock. A racing start()
    // therefore either adds its item first and keeps the service, or sees running false and sends
    // a new start command.
    synchronized (TransferService.class) { if (!items.isEmpty()) return; running = false; }
    cleanup();
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    stopSelf(lastStartId);
  }

  /** Keeps CPU and Wi-Fi awake for the length of the work. */
  private void hold() {
    try {
      // A new lock is made only when none is held, so repeated sync commands do not stack locks.
      if (cpuLock == null || !cpuLock.isHeld()) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
          cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "panda:file");
          cpuLock.setReferenceCounted(false);
          // Six hours, so the CPU lock is released even if cleanup never runs.
          cpuLock.acquire(6L * 60L * 60L * 1000L);
        }
      }
    } catch (RuntimeException ignored) {}
    try {
      WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      if (wm != null && (wifiAwake == null || !wifiAwake.isHeld())) {
        wifiAwake = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "panda:file-wifi");
        wifiAwake.setReferenceCounted(false);
        wifiAwake.acquire();
      }
    } catch (RuntimeException ignored) {}
  }

  /**
   * Shared by every stop path. It cancels pending sweeps and paints, releases both locks and marks
   * the service stopped.
   */
  private void cleanup() {
    main.removeCallbacks(check);
    main.removeCallbacks(paint);
    paintQueued = false;
    try { if (cpuLock != null && cpuLock.isHeld()) cpuLock.release(); } catch (RuntimeException ignored) {}
    cpuLock = null;
    try { if (wifiAwake != null && wifiAwake.isHeld()) wifiAwake.release(); } catch (RuntimeException ignored) {}
    wifiAwake = null;
    running = false;
  }

  @Override
  public void onTimeout(int startId, int fgsType) {
    // Every transfer is dropped without emitting cancel events.
    synchronized (TransferService.class) { items.clear(); }
    cleanup();
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Removing the app's task drops every transfer and stops the service, without emitting cancel
    // events.
    synchronized (TransferService.class) { items.clear(); }
    cleanup();
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    stopSelf();
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    cleanup();
    // The field is cleared only if it still points here, so a newer instance's reference is kept.
    if (instance == this) instance = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) { return null; }
}
