/*
 * Runs the foreground service that keeps the app alive with location access while guidance runs.
 * The static start and stop helpers are the entry points the session calls. Each start command
 * recreates the channel, rebuilds the ongoing notification with the destination, and promotes the
 * service to the foreground. Because the notification ID is fixed, a second start replaces the
 * notice instead of adding one.
 */
package cloud.ixvoro.mobile.car;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import cloud.ixvoro.mobile.R;

/**
 * The guidance foreground service: while navigating it shows an ongoing
 * notification with the destination, as a location foreground service.
 */
public class NavigationService extends Service {

  private static final String CHANNEL = "car_guidance";
  private static final int ID = 3234;
  private static final String EXTRA_DESTINATION = "destination";

  static void start(Context context, String destination) {
    // The platform may refuse a foreground start, for example from the background, so the failure
    // is logged and navigation goes on without the service.
    try {
      ContextCompat.startForegroundService(context,
          new Intent(context, NavigationService.class)
              .putExtra(EXTRA_DESTINATION, destination));
    } catch (RuntimeException e) {
      Log.w("IxvoroCar", "guidance service not started", e);
    }
  }

  static void stop(Context context) {
    context.stopService(new Intent(context, NavigationService.class));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int start) {
    NotificationManager nm = getSystemService(NotificationManager.class);
    // Notification channels exist only from API 26; creating the same channel again on each start
    // is allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
      NotificationChannel channel = new NotificationChannel(CHANNEL,
          getString(R.string.car_guidance_channel),
          NotificationManager.IMPORTANCE_LOW);
      channel.setShowBadge(false);
      nm.createNotificationChannel(channel);
    }

    String destination = intent == null ? null
        : intent.getStringExtra(EXTRA_DESTINATION);

    PendingIntent open = null;
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (launch != null) {
      // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent; FLAG_IMMUTABLE is
      // required on newer platform versions.
      open = PendingIntent.getActivity(this, 0, launch,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // Without a destination, or with an empty one, the generic title is used instead of "guidance
    // to".
    Notification n = new NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_ixvoro)
        .setColor(ContextCompat.getColor(this, R.color.accent))
        .setContentTitle(destination == null || destination.isEmpty()
            ? getString(R.string.car_guidance)
            : getString(R.string.car_guidance_to, destination))
        .setContentIntent(open)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build();

    try {
      // The foreground service type is only passed from API 29.
      int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
          ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0;
      // A service started with startForegroundService must call startForeground promptly; if the
      // system refuses, the service stops itself.
      ServiceCompat.startForeground(this, ID, n, type);
    } catch (RuntimeException e) {
      Log.w("IxvoroCar", "guidance service refused", e);
      stopSelf();
    }
    // The system does not restart the service after killing it; it runs again only when start is
    // called.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Start-only service; binding is not supported.
    return null;
  }
}
