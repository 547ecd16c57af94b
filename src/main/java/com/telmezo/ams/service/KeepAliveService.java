/*
 * Keeps the app running as a foreground service by posting an ongoing notification that opens
 * MainActivity. Both the legacy onStart and onStartCommand call handleCommand, which builds the
 * notification and calls startForeground. START_STICKY asks the system to recreate the service
 * after it is killed, and onDestroy removes the notification. Bound clients receive
 * LocalKeepAliveBinder, which returns this instance directly, so they must run in the same
 * process.
 */
package com.telmezo.ams.service;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.telmezo.ams.MainActivity;
import com.telmezo.ams.R;

public class KeepAliveService extends Service {
  public class LocalKeepAliveBinder extends Binder {
    public KeepAliveService getService() {
      return KeepAliveService.this;
    }
  }
  
  public static final String KA_SERVICE_COMPONENT_CLASS = "KeepAliveService";                                                
  /**
   * Explicit component for starting this service; the concatenated name must match this class's
   * package and name.
   */
  public static final ComponentName KA_SERVICE_COMPONENT = new ComponentName("com.telmezo.ams", "com.telmezo.ams.service." + KA_SERVICE_COMPONENT_CLASS);
  private final IBinder mBinder = new LocalKeepAliveBinder();

  @Override
  public void onStart(Intent intent, int startId) {
    handleCommand(intent);
  }

   @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    handleCommand(intent);
    // We want this service to continue running until it is explicitly
    // stopped, so return sticky.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }
  
  @Override
  public void onDestroy() {
    stopForeground(true);
  }

  @SuppressLint("NewApi")
  void handleCommand(Intent intent) {
    CharSequence text = getText(R.string.lstr_video_details_service_started_message);
    
    Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
    notificationIntent.setClass(this, MainActivity.class);
    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across repeated
    // calls, and FLAG_IMMUTABLE keeps the holder from changing its intent.
    PendingIntent contentIntent = PendingIntent.getActivity(this, 45984, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.icon_small)
            .setContentTitle("Flipps")
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(contentIntent);
    // Applies only above API 21: the notification is hidden on the lock screen and given the app's
    // accent color.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
      mBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
      mBuilder.setColor(getResources().getColor(R.color.red_billing_button));
     }
    // The string resource id doubles as the notification id, so repeated calls replace the same
    // notification rather than adding new ones.
    startForeground(R.string.lstr_video_details_service_started_message, mBuilder.build());
  }
}
