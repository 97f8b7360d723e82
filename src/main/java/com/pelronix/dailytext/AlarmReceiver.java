/*
 * Posts a notification whenever its broadcast arrives; DailyText.setAlarm schedules that broadcast
 * daily while notifications are enabled. Tapping the notification opens DailyText with the
 * "fromnotify" extra and dismisses the notification. Each post reuses id 5050, so it replaces any
 * earlier one still showing.
 */
package com.pelronix.dailytext;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

public class AlarmReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

    // Every broadcast that reaches this receiver posts the notification; the intent's action and
    // extras are not checked.
    showNotification(context);

  }

  private void showNotification(Context context) {

    // Prepare action to open the daily text
    Intent dtIntent;
    PendingIntent dtPint;
    dtIntent = new Intent(context, DailyText.class).putExtra("fromnotify", true);
    dtPint = PendingIntent.getActivity(context, 5050, dtIntent, 0);

    // Build the notification
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "dtjwnotifier");
    builder.setContentTitle(context.getString(R.string.dt_notifytext1));
    builder.setContentText(context.getString(R.string.dt_notifytext2));
    builder.setSmallIcon(android.R.mipmap.sym_def_app_icon);
    builder.setAutoCancel(true);
    builder.setContentIntent(dtPint);
    builder.setSmallIcon(R.drawable.dt_notify);

    Notification notification;
    notification = builder.getNotification();

    // Send the notification
    NotificationManagerCompat notifyMgr = NotificationManagerCompat.from(context);
    notifyMgr.notify(5050, notification);

  }

}
