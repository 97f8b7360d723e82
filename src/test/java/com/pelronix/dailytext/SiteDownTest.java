/*
 * Stops SiteStub before each test and starts it again afterwards, then checks how the text screen,
 * ReadTextTasker, the day walk and the widget respond. The widget test borrows ProviderUpdates and
 * widgetText from WidgetTest, so that an update sent by provider reaches the created widgets.
 */
package com.pelronix.dailytext;

import static com.pelronix.dailytext.AppDriver.settle;
import static com.pelronix.dailytext.AppDriver.subtitle;
import static com.pelronix.dailytext.AppDriver.text;
import static com.pelronix.dailytext.WidgetTest.widgetText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import site.SiteStub;

/** With the site out of reach every fetch fails, and each part falls back as its code says. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.ProviderUpdates.class)
public class SiteDownTest {

  @Before
  public void siteDown() {
    SiteStub.stop();
  }

  @After
  public void siteUp() throws Exception {
    // Starts SiteStub again so that the tests which follow find it running.
    SiteStub.start();
  }

  @Test
  public void textScreenAndTasksReportTheFailure() throws Exception {
    // Built directly instead of through launch, which would start SiteStub again.
    DailyText activity = Robolectric.buildActivity(DailyText.class).setup().get();
    settle();
    // The body shows the fixed error text, and the subtitle falls back to the datehead string
    // instead of a date.
    assertEquals("Error Capturing Data.", text(activity, R.id.DtBody));
    assertEquals(activity.getString(R.string.datehead), subtitle(activity));

    // A failed fetch returns ERROR in slot 0 and null in the other three slots.
    assertArrayEquals(new String[] {"ERROR", null, null, null},
        new ReadTextTasker().execute().get(60, TimeUnit.SECONDS));

    MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentByTag("main");
    // dbManage and ReadWebSiteTask are inner classes, so both are created through the fragment
    // instance.
    SQLiteDatabase db = fragment.new dbManage(activity).getReadableDatabase();
    fragment.new ReadWebSiteTask().execute();
    settle();
    // No row is stored when every page fetch fails.
    assertEquals(0, DatabaseUtils.queryNumEntries(db, "dtext"));
  }

  @Test
  public void widgetKeepsItsCachedTextOrSaysNoData() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    int first = widgets.createWidget(MDTWidget.class, R.layout.mdtwidget);
    settle();
    // With no cached text and no site, a new widget shows -No Data-.
    assertEquals("-No Data-", widgetText(widgets, first));

    // A lastscrape of 0 marks the cache as another day's, so a fetch is tried, and when it fails
    // the cached text is kept.
    context.getSharedPreferences("dttempprefs", Context.MODE_PRIVATE).edit()
        .putString("lasttext", "Yesterday's theme").putLong("lastscrape", 0).apply();
    int second = widgets.createWidget(MDTWidget.class, R.layout.mdtwidget);
    settle();
    assertEquals("Yesterday's theme", widgetText(widgets, second));
    // The earlier widget shows the same text because the update goes to every widget of the
    // provider.
    assertEquals("Yesterday's theme", widgetText(widgets, first));
  }
}
