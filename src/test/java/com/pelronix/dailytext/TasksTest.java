/*
 * Checks the background tasks against SiteStub. ReadTextTasker fetches today's text.
 * MainFragment's ReadWebSiteTask walks day by day into the dtext table until it is cancelled.
 * DailyTextFragment places its view inside its host container.
 */
package com.pelronix.dailytext;

import static com.pelronix.dailytext.AppDriver.launch;
import static com.pelronix.dailytext.AppDriver.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.FrameLayout;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import site.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {

  @Test
  public void readTextTaskerGivesTodaysEnglishThemeAndBody() throws Exception {
    SiteStub.start();
    // Slot 2 holds the theme and slot 3 the body; the result is waited for up to 60 seconds.
    String[] text = new ReadTextTasker().execute().get(60, TimeUnit.SECONDS);

    assertTrue(text[2], text[2].startsWith("Theme for "));
    assertTrue(text[3], text[3].startsWith("Stand-in reading for " + LocalDate.now() + ","));
  }

  @Test
  public void readWebSiteTaskStoresEachDayUntilInterrupted() throws Exception {
    DailyText activity = launch().get();
    MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentByTag("main");
    SQLiteDatabase db = fragment.new dbManage(activity).getReadableDatabase();

    MainFragment.ReadWebSiteTask walk = fragment.new ReadWebSiteTask();
    walk.execute();
    // Polls every 50 ms until three rows exist or a minute has passed.
    long deadline = System.currentTimeMillis() + 60_000;
    while (DatabaseUtils.queryNumEntries(db, "dtext") < 3 && System.currentTimeMillis() < deadline) {
      Thread.sleep(50);
    }
    // cancel(true) interrupts the background thread, and settle waits for the task to end before
    // the rows are read.
    walk.cancel(true);
    settle();

    Calendar day = new GregorianCalendar(2019, Calendar.JANUARY, 1, 0, 0, 0);
    try (Cursor rows = db.rawQuery("SELECT id, date, theme FROM dtext ORDER BY id", null)) {
      // At least three rows but fewer than ten shows that the cancel stopped the walk soon after.
      assertTrue(rows.getCount() >= 3 && rows.getCount() < 10);
      while (rows.moveToNext()) {
        // Ids run from 0 in step with the row position, dates are midnight of consecutive days
        // from 2019-01-01 in the default time zone, and the theme stays null.
        assertEquals(rows.getPosition(), rows.getInt(0));
        assertEquals(day.getTimeInMillis(), rows.getLong(1));
        assertNull(rows.getString(2));
        day.add(Calendar.DATE, 1);
      }
    }
  }

  @Test
  public void dailyTextFragmentInflatesItsLayoutForItsHost() throws Exception {
    DailyText activity = launch().get();
    DailyTextFragment fragment = new DailyTextFragment();

    // commitNow attaches the fragment at once, so its view can be checked without idling.
    activity.getSupportFragmentManager().beginTransaction().add(R.id.scrollcontainer, fragment).commitNow();
    assertTrue(fragment.getView() instanceof FrameLayout);
    assertSame(activity.findViewById(R.id.scrollcontainer), fragment.getView().getParent());
  }
}
