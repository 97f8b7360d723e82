/*
 * Helpers the tests use to start DailyText against SiteStub, wait out its background fetches, and
 * then read or tap what the screen shows. launch starts SiteStub before it builds the activity, so
 * the first fetch has a server to reach. Every action that can queue an AsyncTask is followed by
 * settle. settle idles the main looper, waits until the serial executor has run everything queued
 * ahead of a marker task, then idles again so the results reach the views. The assert helpers
 * build their expected text from the day and the locale's long date format.
 */
package com.pelronix.dailytext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.GregorianCalendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import site.SiteStub;

/** Drives the app as its users do: the site stand-in up, DailyText launched, fetches awaited. */
final class AppDriver {

  private AppDriver() {}

  /**
   * setup takes the activity through create, start, resume and visible, then settle waits until
   * the first day's text is on screen before the caller looks at it.
   */
  static ActivityController<DailyText> launch() throws Exception {
    SiteStub.start();
    ActivityController<DailyText> controller = Robolectric.buildActivity(DailyText.class).setup();
    settle();
    return controller;
  }

  /** Runs the main looper, waits for the queued AsyncTasks, then delivers their results. */
  static void settle() throws InterruptedException {
    // Runs pending main-thread work first, so tasks started by that work are queued before the
    // marker below.
    shadowOf(Looper.getMainLooper()).idle();
    CountDownLatch done = new CountDownLatch(1);
    // SERIAL_EXECUTOR runs one task at a time in order, so this marker counts down only after
    // every task queued before it has finished its background part.
    AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
    // Fails after 60 seconds instead of hanging when a fetch never returns.
    assertTrue("background fetch still running", done.await(60, TimeUnit.SECONDS));
    // Background results are delivered through the main looper, so it is idled again to apply
    // them.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The screen shows the stand-in's page for this day, dated in the subtitle. */
  static void assertShowsDay(DailyText activity, LocalDate day) {
    // GregorianCalendar months start at 0, hence getMonthValue() - 1; for example, 2024-02-29
    // becomes month 1, then it is formatted as the activity's locale writes a long date.
    String date = DateFormat.getLongDateFormat(activity)
        .format(new GregorianCalendar(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth()).getTime());
    assertEquals(date, subtitle(activity));
    String theme = text(activity, R.id.DtTheme);
    // The theme line must start with the served prefix and end with the same formatted date; on
    // failure the message shows the actual text.
    assertTrue(theme, theme.startsWith("Theme for ") && theme.endsWith(date));
    // LocalDate prints as yyyy-mm-dd and getDayOfYear gives 60 for 2024-02-29, so the body must
    // contain both for the day it shows.
    assertEquals("Stand-in reading for " + day + ", day " + day.getDayOfYear()
        + " of the year, served by the local stand-in.", text(activity, R.id.DtBody));
  }

  static void assertPoints(DailyText activity, int id, float points) {
    // Converts the point size to pixels with the display metrics and compares it with the view's
    // pixel text size, allowing half a pixel for rounding.
    assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, points,
        activity.getResources().getDisplayMetrics()), ((TextView) activity.findViewById(id)).getTextSize(), 0.5f);
  }

  static String text(DailyText activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  static String title(DailyText activity) {
    // String.valueOf turns a null title into the text null instead of throwing.
    return String.valueOf(((Toolbar) activity.findViewById(R.id.dttoolbar)).getTitle());
  }

  static String subtitle(DailyText activity) {
    return String.valueOf(((Toolbar) activity.findViewById(R.id.dttoolbar)).getSubtitle());
  }

  /** Taps the drawer item with this title and waits for what it loads. */
  static void choose(DailyText activity, int title) throws InterruptedException {
    tap(activity, title);
    settle();
  }

  static void tap(DailyText activity, int title) {
    Menu menu = ((NavigationView) activity.findViewById(R.id.dtnav_view)).getMenu();
    for (int i = 0; i < menu.size(); i++) {
      // Compares each item's visible title with the resolved string, so the first matching item is
      // tapped and the rest are skipped.
      if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
        ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
        break;
      }
    }
    // Idles only the main looper, so background work started by the tap is still running
    // afterwards; choose adds settle for that.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static DTPrefs openSettings(DailyText activity) throws InterruptedException {
    choose(activity, R.string.menu_settings);
    // Finds the settings fragment by the tag pref; the result is null if the tap did not add it.
    return (DTPrefs) activity.getSupportFragmentManager().findFragmentByTag("pref");
  }

  /** Taps the toolbar's navigation button: the menu icon or the back arrow. */
  static void tapNavigation(DailyText activity) throws InterruptedException {
    // Uses the first ImageButton found depth-first inside the toolbar as its navigation button.
    find(activity.findViewById(R.id.dttoolbar), ImageButton.class).performClick();
    settle();
  }

  /**
   * Depth-first search: returns the view itself if it matches, otherwise the first match among its
   * children in index order, or null when nothing matches.
   */
  static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = find(((ViewGroup) view).getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
