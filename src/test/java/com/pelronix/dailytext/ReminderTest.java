/*
 * Checks the daily reminder along its whole path: the settings switch, the AlarmManager schedule,
 * and the notification that gets posted. Each test launches the app, opens settings through the
 * drawer and clicks preferences by key. Alarms are read back from Robolectric's shadow
 * AlarmManager, and the picked time is read from the stored preference. The receiver is driven by
 * a broadcast sent to it directly. pickTime works the TimePicker dialog that the time preference
 * opens.
 */
package com.pelronix.dailytext;

import static com.pelronix.dailytext.AppDriver.find;
import static com.pelronix.dailytext.AppDriver.launch;
import static com.pelronix.dailytext.AppDriver.openSettings;
import static com.pelronix.dailytext.AppDriver.settle;
import static com.pelronix.dailytext.AppDriver.tapNavigation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TimePicker;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

  @Test
  public void reminderSwitchSchedulesAndCancelsTheDailyAlarm() throws Exception {
    DailyText activity = launch().get();
    DTPrefs settings = openSettings(activity);

    // The first click turns reminders on, which must schedule one daily repeating RTC alarm at
    // 7:00 that fires a broadcast at AlarmReceiver.
    settings.findPreference("dtnotifications_pref").performClick();
    ShadowAlarmManager.ScheduledAlarm alarm = alarms(activity).peekNextScheduledAlarm();
    assertEquals(AlarmManager.RTC, alarm.getType());
    assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
    Calendar at = Calendar.getInstance();
    at.setTimeInMillis(alarm.getTriggerAtMs());
    // Only the day of the year is compared, so the trigger must fall on the current day.
    assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
    assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
    assertEquals(0, at.get(Calendar.MINUTE));
    assertTrue(shadowOf(alarm.operation).isBroadcast());
    assertEquals(AlarmReceiver.class.getName(),
        shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

    // A second click turns reminders off and must leave no alarm scheduled.
    settings.findPreference("dtnotifications_pref").performClick();
    assertTrue(alarms(activity).getScheduledAlarms().isEmpty());
  }

  @Test
  public void pickedReminderTimeShowsStoresAndMovesTheAlarm() throws Exception {
    DailyText activity = launch().get();
    DTPrefs settings = openSettings(activity);
    // Reminders are switched on first so that picking a time moves the scheduled alarm.
    settings.findPreference("dtnotifications_pref").performClick();

    pickTime(settings, 19, 5);
    // On the default 12-hour clock, 19:05 is summarised as 07:05 PM.
    assertEquals("07:05 PM", settings.findPreference("dtnotifytime_pref").getSummary().toString());
    // The time is stored as epoch milliseconds under dtnotifytime; 0 is only the read fallback.
    long stored = PreferenceManager.getDefaultSharedPreferences(activity).getLong("dtnotifytime", 0);
    Calendar at = Calendar.getInstance();
    at.setTimeInMillis(stored);
    assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
    assertEquals(5, at.get(Calendar.MINUTE));
    // The next alarm must trigger at exactly the stored instant.
    assertEquals(stored, alarms(activity).peekNextScheduledAlarm().getTriggerAtMs());
  }

  @Test
  public void timeSummaryFollowsTheDeviceClockAndNeedsRemindersOnToSchedule() throws Exception {
    DailyText activity = launch().get();
    // Switches the device clock to 24-hour before settings open, so the summary is built in that
    // format.
    Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, "24");
    DTPrefs settings = openSettings(activity);

    pickTime(settings, 19, 5);
    assertEquals("19:05", settings.findPreference("dtnotifytime_pref").getSummary().toString());
    // Reminders were never switched on in this test, so picking a time must not schedule anything.
    assertTrue(alarms(activity).getScheduledAlarms().isEmpty());

    // Leaving settings and opening them again shows that the summary is rebuilt from the stored
    // time.
    tapNavigation(activity);
    settings = openSettings(activity);
    assertEquals("19:05", settings.findPreference("dtnotifytime_pref").getSummary().toString());
  }

  @Test
  public void alarmPostsTheReminderThatOpensTheText() throws Exception {
    launch(); // the text screen creates the notification channel
    Context context = RuntimeEnvironment.getApplication();

    // Triggers the receiver directly with an explicit intent whose action is ACTION_MAIN.
    context.sendBroadcast(new Intent(context, AlarmReceiver.class).setAction(Intent.ACTION_MAIN));
    // Waits for any work the receiver queues before the notification is read.
    settle();
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // getNotification gives null if nothing was posted under that id, which would make the next
    // line fail.
    Notification notification = shadowOf(manager).getNotification(5050);
    assertEquals("dtjwnotifier", notification.getChannelId());
    // The channel must be registered with the manager, not only named on the notification.
    assertNotNull(manager.getNotificationChannel("dtjwnotifier"));
    assertEquals(context.getString(R.string.dt_notifytext1),
        notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals(context.getString(R.string.dt_notifytext2),
        notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(R.drawable.dt_notify, notification.getSmallIcon().getResId());
    // FLAG_AUTO_CANCEL must be set, so the tap that opens the app also clears the notification.
    assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

    // Sending the content intent must start DailyText.
    notification.contentIntent.send();
    Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(DailyText.class.getName(), opened.getComponent().getClassName());
  }

  private static ShadowAlarmManager alarms(Context context) {
    return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
  }

  /**
   * Opens the time dialog, sets hour and minute, and clicks the view at index 1 in the picker's
   * parent, which must close the dialog.
   */
  private static void pickTime(DTPrefs settings, int hour, int minute) throws InterruptedException {
    settings.findPreference("dtnotifytime_pref").performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
    // setHour takes 0 to 23 whatever the display format, so 19 means 7 PM.
    picker.setHour(hour);
    picker.setMinute(minute);
    ((ViewGroup) picker.getParent()).getChildAt(1).performClick();
    settle();
    assertFalse(dialog.isShowing());
  }
}
