/*
 * A foreground service keeps the Python engine's ENGINE running under a partial wake lock and is
 * started and stopped from the page bridge. onCreate posts the notification, takes the lock and
 * starts the engine on a new thread. A timeout and onDestroy both pause the engine.
 */
package com.daltenor.m989;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.chaquo.python.PyObject;

public class TradingService extends Service {
  private PowerManager.WakeLock wakeLock;

  @Override
  public void onCreate() {
    super.onCreate();
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel(
        "trading", "ibh Eruption monitoring", NotificationManager.IMPORTANCE_LOW));
    Notification notification = new Notification.Builder(this, "trading")
        .setContentTitle("ibh Eruption")
        .setContentText("Order monitoring active / پایش سفارش‌ها فعال است")
        .setSmallIcon(android.R.drawable.ic_popup_sync).build();
    startForeground(989, notification);
    // The lock is not reference counted, so the one release in onDestroy frees it however often
    // acquire ran.
    wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ibhEruption:order-monitor");
    wakeLock.setReferenceCounted(false);
    wakeLock.acquire();
    new Thread(() -> {
      try {
        PyObject module = RuntimeEngine.get(this);
        module.callAttr("resume_background");
        module.get("ENGINE").callAttr("start");
        // If onDestroy released the lock while the engine was still starting, the engine is paused
        // right away.
        if (!wakeLock.isHeld()) {
          pause();
        }
      } catch (Exception error) {
        // Any failure to initialize or start the engine ends the service instead of leaving it in
        // the foreground with no engine.
        stopSelf();
      }
    }).start();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    return START_STICKY;
  }

  @Override
  public void onTimeout(int startId, int fgsType) {
    pause();
    stopSelf();
  }

  private void pause() {
    try {
      RuntimeEngine.get(this).get("ENGINE").callAttr("pause");
    } catch (Exception error) {
    }
  }

  @Override
  public void onDestroy() {
    if (wakeLock != null && wakeLock.isHeld()) {
      wakeLock.release();
    }
    pause();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
