/*
 * Checks the settings screen while it sits over the text: back stack, drawer lock, subtitle and
 * navigation icon, both before and after the activity is recreated. Also checks what the font size
 * and dark theme preferences do to the text screen. Navigation icons are compared by the drawable
 * resource they were created from. Dark is judged from the resolved window background colour.
 */
package com.pelronix.dailytext;

import static com.pelronix.dailytext.AppDriver.assertPoints;
import static com.pelronix.dailytext.AppDriver.assertShowsDay;
import static com.pelronix.dailytext.AppDriver.launch;
import static com.pelronix.dailytext.AppDriver.openSettings;
import static com.pelronix.dailytext.AppDriver.settle;
import static com.pelronix.dailytext.AppDriver.subtitle;
import static com.pelronix.dailytext.AppDriver.tapNavigation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

  @Test
  public void settingsStackOverTheTextAndBackArrowPopsThemAlsoAfterRecreation() throws Exception {
    ActivityController<DailyText> controller = launch();
    DailyText activity = controller.get();
    DrawerLayout drawer = activity.findViewById(R.id.dtdrawer_layout);

    // Opening settings adds one back stack entry, locks the drawer closed, sets the settings
    // subtitle and swaps the menu icon for the back arrow.
    assertTrue(openSettings(activity).isVisible());
    assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
    assertEquals(activity.getString(R.string.settings_title), subtitle(activity));
    assertNavigationIcon(activity, R.drawable.dtbackarrow3);

    // recreate makes a new activity instance, so the reference is fetched again; the back arrow
    // must come back from the restored fragment state.
    controller.recreate();
    settle();
    activity = controller.get();
    assertNavigationIcon(activity, R.drawable.dtbackarrow3);

    // The back arrow pops settings, so the pref tag is gone, the drawer unlocks and today's text
    // shows again.
    tapNavigation(activity);
    assertNull(activity.getSupportFragmentManager().findFragmentByTag("pref"));
    assertNavigationIcon(activity, R.drawable.dtmenuicon);
    drawer = activity.findViewById(R.id.dtdrawer_layout);
    assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
    assertShowsDay(activity, LocalDate.now());
  }

  @Test
  public void fontSizeChoiceShowsInSummaryAndText() throws Exception {
    DailyText activity = launch().get();
    ListPreference font = (ListPreference) openSettings(activity).findPreference("dtfont_pref");
    // Five sizes are offered, and the summary starts as Normal.
    assertEquals(5, font.getEntries().length);
    assertEquals("Normal", font.getSummary().toString());

    font.performClick();
    settle();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4);
    settle();
    assertEquals("Largest", font.getSummary().toString());

    tapNavigation(activity);
    // Back on the text screen, the largest choice sets the theme to 30 pt and the body to 28 pt.
    assertPoints(activity, R.id.DtTheme, 30);
    assertPoints(activity, R.id.DtBody, 28);
  }

  @Test
  public void darkThemeChangeRestartsIntoTheDarkOverlay() throws Exception {
    DailyText activity = launch().get();
    assertFalse(isDark(activity));

    // Toggles the theme preference; leaving settings must finish the activity and start it again.
    openSettings(activity).findPreference("dttheme_pref").performClick();
    tapNavigation(activity);
    assertTrue(activity.isFinishing());
    Intent restart = shadowOf(activity).getNextStartedActivity();
    assertEquals(DailyText.class.getName(), restart.getComponent().getClassName());

    // Builds a fresh activity from the restart intent to check that it comes up with the dark
    // overlay.
    DailyText restarted = Robolectric.buildActivity(DailyText.class, restart).setup().get();
    settle();
    assertTrue(isDark(restarted));
  }

  private static boolean isDark(DailyText activity) {
    TypedValue background = new TypedValue();
    activity.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
    // colorBackground resolves to an ARGB int; a red channel below 0x80, under half of 255, counts
    // as dark, so a near-black background with red near 0 passes.
    return Color.red(background.data) < 0x80;
  }

  private static void assertNavigationIcon(DailyText activity, int drawable) {
    Toolbar toolbar = activity.findViewById(R.id.dttoolbar);
    // Compares the resource id that the toolbar's current navigation drawable was created from.
    assertEquals(drawable, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());
  }
}
