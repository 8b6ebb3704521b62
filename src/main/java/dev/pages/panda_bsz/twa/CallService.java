/*
 * Keeps a call, voice room or file session going in the background as a foreground service.
 * Callers build the start intent with startIntent; onStartCommand settles the kind, builds the
 * notification and promotes the service, then sets the static kind and running flags that other
 * threads read through isRunning and isCall. Removing the task or destroying the service runs
 * ended, which clears running and resets the audio.
 */
package dev.pages.panda_bsz.twa;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * Keeps a call, a voice room or a file session alive in the background with an ongoing
 * notification. Other parts read isRunning() and isCall() to stay out of the way meanwhile.
 */
public class CallService extends Service {
  static final String EXTRA_TITLE = "title";
  static final String EXTRA_BODY = "body";
  static final String EXTRA_KIND = "kind";
  static final int NOTIFICATION_ID = 4242;
  private static volatile boolean running = false;
  private static volatile String kind;

  static boolean isRunning() { return running; }

  /**
   * kind keeps its last value after the service ends, so the running check is what makes this
   * false once it stops.
   */
  static boolean isCall() { return running && "call".equals(kind); }

  static Intent startIntent(Context c, String title, String body, String kind) {
    return new Intent(c, CallService.class)
      .putExtra(EXTRA_TITLE, title)
      .putExtra(EXTRA_BODY, body)
      .putExtra(EXTRA_KIND, kind);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // With no intent (a restart after the process died) there is no call to keep.
    if (intent == null) { stopSelf(); return START_NOT_STICKY; }
    String k = intent.getStringExtra(EXTRA_KIND);
    // Any other kind, including a missing one, is treated as a call; for example "video" or null
    // becomes "call".
    if (!"room".equals(k) && !"file".equals(k)) k = "call";
    PandaNotify.ensureChannels(this);
    Notification n = build(k, intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_BODY));
    // Before API 29 the service type is 0 (none). From then on, file sessions declare data sync,
    // while calls and rooms declare the microphone.
    int type = Build.VERSION.SDK_INT < 29 ? 0
      : ("file".equals(k) ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        : ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    // If the system refuses the promotion, the service stops and running is never set, so
    // isRunning stays false.
    try { ServiceCompat.startForeground(this, NOTIFICATION_ID, n, type); }
    catch (RuntimeException re) { stopSelf(); return START_NOT_STICKY; }
    // kind is written before the volatile running flag, so a thread that sees running true also
    // sees this kind.
    kind = k;
    running = true;
    return START_NOT_STICKY;
  }

  private Notification build(String k, String title, String body) {
    String fallback = "room".equals(k) ? "Voice room in progress"
      : ("file".equals(k) ? "Sending a file" : "Call in progress");
    // NOTIFICATION_ID doubles as the request code, and FLAG_UPDATE_CURRENT refreshes the extras of
    // a matching earlier PendingIntent.
    PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION_ID,
      PandaNotify.openAppIntent(this, null, null),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return new NotificationCompat.Builder(this, PandaNotify.CH_ONGOING)
      .setSmallIcon(R.drawable.ic_stat_panda)
      .setColor(PandaNotify.GREEN)
      .setContentTitle(PandaNotify.clip(title, 80, fallback))
      .setContentText(PandaNotify.clip(body, 120, "Tap to return to Panda"))
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setSilent(true)
      .setCategory("file".equals(k) ? NotificationCompat.CATEGORY_PROGRESS : NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .setContentIntent(open)
      .build();
  }

  /** The call is over: the gates fall back and the audio returns to normal. */
  private void ended() {
    running = false;
    PandaAudio.reset(this);
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    ended();
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    stopSelf();
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    ended();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) { return null; }
}
