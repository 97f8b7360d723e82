/*
 * Checks MDTWidget: a new widget shows a placeholder, then today's theme fetched from SiteStub.
 * The theme is cached in dttempprefs as lasttext with a lastscrape time, and it is reused while
 * lastscrape falls on today. The widget also honours a Spanish locale. ProviderUpdates lets an
 * update sent by provider component reach the widgets that Robolectric's shadow created.
 * widgetText reads a widget's shown text and is also used by SiteDownTest.
 */
package com.pelronix.dailytext;

import static com.pelronix.dailytext.AppDriver.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import site.SiteStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.ProviderUpdates.class)
public class WidgetTest {

  /** The home screen's part that Robolectric leaves out: an update by provider reaches its widgets. */
  @Implements(AppWidgetManager.class)
  public static class ProviderUpdates extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
      // Looks up every widget id bound to the provider and sends the same views to each, so all of
      // its widgets show the new text.
      updateAppWidget(getAppWidgetIds(provider), views);
    }
  }

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * The tests read and seed the same dttempprefs file that the widget code caches into.
   */
  private final SharedPreferences cache = context.getSharedPreferences("dttempprefs", Context.MODE_PRIVATE);
  private ShadowAppWidgetManager widgets;

  @Before
  public void setUp() throws Exception {
    SiteStub.start();
    // The shadow is taken afresh for each test's application.
    widgets = shadowOf(AppWidgetManager.getInstance(context));
  }

  static String widgetText(ShadowAppWidgetManager widgets, int id) {
    // Reads the text from the view built for that widget id.
    return ((TextView) widgets.getViewFor(id).findViewById(R.id.appwidget_text)).getText().toString();
  }

  @Test
  public void widgetsShowTodaysThemeFetchedAndCachedAndOpenTheApp() throws Exception {
    int[] ids = widgets.createWidgets(MDTWidget.class, R.layout.mdtwidget, 2);
    // Before the fetch finishes, a new widget shows ...; settle then lets the fetch complete.
    assertEquals("...", widgetText(widgets, ids[0]));
    settle();

    String theme = cache.getString("lasttext", null);
    // The fetched theme must contain the current year, and it is cached under lasttext.
    assertTrue(theme, theme.startsWith("Theme for ") && theme.contains(String.valueOf(LocalDate.now().getYear())));
    assertEquals(theme, widgetText(widgets, ids[0]));
    assertEquals(theme, widgetText(widgets, ids[1]));
    // lastscrape holds the fetch time in milliseconds, so it must fall within the last minute.
    assertTrue(System.currentTimeMillis() - cache.getLong("lastscrape", 0) < 60_000);

    // Clicking a widget must start DailyText.
    widgets.getViewFor(ids[1]).performClick();
    Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(DailyText.class.getName(), opened.getComponent().getClassName());
  }

  @Test
  public void widgetFetchesOnlyWhenTheCacheIsFromAnotherDay() throws Exception {
    // A cache stamped now counts as today, so no fetch is made and the cached text is shown.
    cache.edit().putString("lasttext", "Cached today").putLong("lastscrape", System.currentTimeMillis()).apply();
    int today = widgets.createWidget(MDTWidget.class, R.layout.mdtwidget);
    settle();
    assertEquals("Cached today", widgetText(widgets, today));

    // Moving lastscrape back 86,400,000 ms, one day, makes the cache another day's, so the next
    // widget fetches, and the update also replaces the first widget's text.
    cache.edit().putLong("lastscrape", System.currentTimeMillis() - 86_400_000L).apply();
    int later = widgets.createWidget(MDTWidget.class, R.layout.mdtwidget);
    settle();
    assertTrue(widgetText(widgets, later).startsWith("Theme for "));
    assertEquals(widgetText(widgets, later), widgetText(widgets, today));
  }

  @Test
  @Config(qualifiers = "es")
  public void spanishLocaleFetchesTheSpanishTheme() throws Exception {
    // With the es locale, the widget asks for the Spanish page.
    int id = widgets.createWidget(MDTWidget.class, R.layout.mdtwidget);
    settle();
    assertTrue(widgetText(widgets, id).startsWith("Tema del "));
  }
}
