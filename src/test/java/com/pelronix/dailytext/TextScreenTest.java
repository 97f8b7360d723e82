/*
 * Checks the text screen end to end: what launch shows, the no-network dialog, swipes between
 * days, the date picker, the drawer's home and about items, the Spanish locale, and results that
 * arrive late. fling sends a down, move and up sequence over 20 ms and then settles. holdFetches
 * puts a blocking task at the head of the serial executor, so a test can act while the day's page
 * is still pending and then release it. storedDay reads the day the screen saved in dttempprefs.
 */
package com.pelronix.dailytext;

import static com.pelronix.dailytext.AppDriver.assertPoints;
import static com.pelronix.dailytext.AppDriver.assertShowsDay;
import static com.pelronix.dailytext.AppDriver.choose;
import static com.pelronix.dailytext.AppDriver.find;
import static com.pelronix.dailytext.AppDriver.launch;
import static com.pelronix.dailytext.AppDriver.settle;
import static com.pelronix.dailytext.AppDriver.subtitle;
import static com.pelronix.dailytext.AppDriver.tap;
import static com.pelronix.dailytext.AppDriver.tapNavigation;
import static com.pelronix.dailytext.AppDriver.text;
import static com.pelronix.dailytext.AppDriver.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import site.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class TextScreenTest {

  @Test
  public void startShowsTodaysTextInTheChosenSizeWithTheDrawer() throws Exception {
    DailyText activity = launch().get();

    assertEquals("Daily Text", title(activity));
    assertShowsDay(activity, LocalDate.now());
    assertTrue(activity.getSupportFragmentManager().findFragmentByTag("main") instanceof MainFragment);
    // the stored font choice "1" is theme 10 pt, body 8 pt
    assertPoints(activity, R.id.DtTheme, 10);
    assertPoints(activity, R.id.DtBody, 8);

    DrawerLayout drawer = activity.findViewById(R.id.dtdrawer_layout);
    assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
    assertEquals(4, ((NavigationView) activity.findViewById(R.id.dtnav_view)).getMenu().size());
    // A one-element array lets the anonymous listener record the latest drawer state.
    final int[] state = {DrawerLayout.STATE_IDLE};
    drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
      @Override
      public void onDrawerStateChanged(int newState) {
        state[0] = newState;
      }
    });
    tapNavigation(activity); // the menu icon starts opening the drawer
    // Opening is animated, so right after the tap the drawer is settling, not yet open.
    assertEquals(DrawerLayout.STATE_SETTLING, state[0]);
  }

  @Test
  public void withoutConnectionTheDialogsOkClosesTheApp() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // With no active network, the activity shows its no-connection dialog during setup.
    shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(null);
    // Built directly instead of through launch, which would also wait for fetches.
    DailyText activity = Robolectric.buildActivity(DailyText.class).setup().get();

    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.dialog_nonet), shadowOf(dialog).getMessage().toString());
    // Clicking the neutral button must finish the activity.
    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    settle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void swipesWalkTheDays() throws Exception {
    DailyText activity = launch().get();
    View text = activity.findViewById(R.id.DtSView);

    // A fling from x 300 to 20 moves forward one day; each fling from 20 to 300 moves back one, so
    // after two of them yesterday is shown.
    fling(text, 300, 20, 0);
    assertShowsDay(activity, LocalDate.now().plusDays(1));
    fling(text, 20, 300, 0);
    fling(text, 20, 300, 0);
    assertShowsDay(activity, LocalDate.now().minusDays(1));
  }

  @Test
  public void flingWithTooMuchVerticalTravelKeepsTheDay() throws Exception {
    DailyText activity = launch().get();
    long day = storedDay(activity);

    // Adds 260 px of downward travel to a forward fling; the stored day must stay the same.
    fling(activity.findViewById(R.id.DtSView), 300, 20, 260);
    assertEquals(day, storedDay(activity));
    assertShowsDay(activity, LocalDate.now());
  }

  @Test
  public void pickedDateIsLoaded() throws Exception {
    DailyText activity = launch().get();

    choose(activity, R.string.menu_date);
    Dialog dialog = ShadowDialog.getLatestDialog();
    DatePicker picker = find(dialog.getWindow().getDecorView(), DatePicker.class);
    // 2024-02-29 is a leap day, which must survive the picker and the page load.
    picker.updateDate(2024, Calendar.FEBRUARY, 29);
    ((ViewGroup) picker.getParent()).getChildAt(1).performClick();
    settle();

    assertFalse(dialog.isShowing());
    assertShowsDay(activity, LocalDate.of(2024, 2, 29));
  }

  @Test
  public void homeShowsTheStoredDayAgain() throws Exception {
    DailyText activity = launch().get();
    // Moves to tomorrow first, so home must reload that stored day rather than today.
    fling(activity.findViewById(R.id.DtSView), 300, 20, 0);
    Fragment before = activity.getSupportFragmentManager().findFragmentByTag("main");

    choose(activity, R.string.menu_home);
    Fragment after = activity.getSupportFragmentManager().findFragmentByTag("main");
    // Home puts a new main fragment in place without adding a back stack entry.
    assertNotSame(before, after);
    assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    assertShowsDay(activity, LocalDate.now().plusDays(1));
  }

  @Test
  public void aboutDialogClosesWithOk() throws Exception {
    DailyText activity = launch().get();

    choose(activity, R.string.menu_about);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.about_dialog), shadowOf(dialog).getMessage().toString());
    assertEquals(activity.getString(R.string.title_activity_daily_text), shadowOf(dialog).getTitle().toString());
    // Clicking the neutral button must close the about dialog.
    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    settle();
    assertFalse(dialog.isShowing());
  }

  @Test
  public void leavingWhileTheDayLoadsDropsTheLateResult() throws Exception {
    // The executor is blocked, so the first fetch is still pending while the activity is torn
    // down.
    CountDownLatch pageArrives = holdFetches();
    ActivityController<DailyText> controller = Robolectric.buildActivity(DailyText.class).setup();

    // The activity is destroyed before the page arrives; releasing the latch then delivers the
    // result late, and the test only needs this to pass without an error.
    controller.pause().stop().destroy();
    pageArrives.countDown();
    settle();
    assertTrue(controller.get().isDestroyed());
  }

  @Test
  public void settingsOpenedWhileTheDayLoadsKeepTheirScreen() throws Exception {
    CountDownLatch pageArrives = holdFetches();
    DailyText activity = Robolectric.buildActivity(DailyText.class).setup().get();

    // tap does not settle, so settings open while the fetch is held; after release, the late
    // result must not replace the settings subtitle.
    tap(activity, R.string.menu_settings);
    pageArrives.countDown();
    settle();
    assertEquals(activity.getString(R.string.settings_title), subtitle(activity));
  }

  @Test
  @Config(qualifiers = "es")
  public void spanishLocaleReadsTheSpanishPage() throws Exception {
    DailyText activity = launch().get();

    // The es qualifier sets the locale, so the Spanish page is requested and shown.
    assertTrue(text(activity, R.id.DtTheme).startsWith("Tema del "));
    assertTrue(text(activity, R.id.DtBody).startsWith("Texto de prueba para el " + LocalDate.now() + ","));
  }

  /** Queues a wait before the fetches; the page arrives once the returned latch is counted down. */
  private static CountDownLatch holdFetches() throws Exception {
    SiteStub.start();
    CountDownLatch pageArrives = new CountDownLatch(1);
    // SERIAL_EXECUTOR runs one task at a time in order, so every fetch queued after this waits on
    // the latch; an interrupt restores the flag and lets the queue move on.
    AsyncTask.SERIAL_EXECUTOR.execute(() -> {
      try {
        pageArrives.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    return pageArrives;
  }

  private static long storedDay(DailyText activity) {
    // Returns 0 when no day has been saved.
    return activity.getSharedPreferences("dttempprefs", Context.MODE_PRIVATE).getLong("lastdate", 0);
  }

  private static void fling(View view, float fromX, float toX, float down) throws InterruptedException {
    long t = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
    // The move event sits halfway in both x and vertical offset; for example, 300 to 20 with 260
    // down gives x 160 and y 230.
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100 + down / 2, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100 + down, 0));
    settle();
  }
}
