/*
 * Home-screen widget that shows the day's text from a cache in the "dttempprefs" file. On each
 * update it starts a background fetch when the last successful fetch fell on another day of the
 * year or no text is cached. It then redraws every widget from the cache at once. When the fetch
 * finishes, it writes the new text and time to the cache and redraws all instances itself. The
 * inner task loads the day's page for the device language, picks paragraphs whose ids come from
 * the day of month, and strips their markup.
 */
package com.pelronix.dailytext;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Implementation of App Widget functionality.
 */
public class MDTWidget extends AppWidgetProvider {

    /**
     * Set in updateAppWidget and read by the task's onPostExecute, which runs on the main thread
     * after onUpdate has returned.
     */
    Context widgetCtx;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences dtPrefs = context.getSharedPreferences("dttempprefs", Context.MODE_PRIVATE);
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(dtPrefs.getLong("lastscrape", 0));
        GregorianCalendar gc2 = new GregorianCalendar();
        // For example, a text stored yesterday has a different DAY_OF_YEAR, so a new fetch starts.
        // A missing "lasttext" returns the "-" default and also triggers one.
        if ((gc2.get(GregorianCalendar.DAY_OF_YEAR) != gc.get(GregorianCalendar.DAY_OF_YEAR)) || (dtPrefs.getString("lasttext", "-") == "-")) {
            try {
              // Mode 0 makes onPostExecute store and display the result; the date is now, so
              // today's page is fetched.
              new ReadTextTaskWidget().setupTask(0, System.currentTimeMillis(),new URL("https://wol.jw.org"));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

            // There may be multiple widgets active, so update all of them
            for (int appWidgetId : appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId);
        }

    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created

    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        widgetCtx = context;
        // Construct the RemoteViews object
        SharedPreferences dtPrefs = context.getSharedPreferences("dttempprefs", Context.MODE_PRIVATE);
        // Shows the cached text, or "..." before any fetch has succeeded; the fetch started in
        // onUpdate may still be running.
        String statText = dtPrefs.getString("lasttext", "...");
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.mdtwidget);
        views.setTextViewText(R.id.appwidget_text, statText);

        // Click handling
        Intent configIntent = new Intent(context, DailyText.class);
        PendingIntent pendingIntent;
        // FLAG_UPDATE_CURRENT with request code 0 gives every widget instance the same
        // PendingIntent, so a tap on any of them opens DailyText.
        pendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.mainwidget, pendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    public class ReadTextTaskWidget extends AsyncTask<URL, Integer, String[]> {

        /**
         * dtDate is the epoch-millisecond moment whose day is fetched. callBackMode selects what
         * onPostExecute does, and it acts only on 0.
         */
        long dtDate = 0;
        int callBackMode = 0;

        /**
         * Stores date and mode before execute, because doInBackground reads them on another
         * thread; an AsyncTask instance can run only once.
         */
        public AsyncTask setupTask(int callBackMode, long epochdate, URL... uri) {
            this.dtDate = epochdate;
            this.callBackMode = callBackMode;
            return execute(uri);
        }

        @Override
        protected String[] doInBackground(URL... urls) {

            GregorianCalendar gc = new GregorianCalendar();
            gc.setTimeInMillis(dtDate);

            // Result slots: [0] the loop pass, [1] the date in millis, [2] and [3] the two
            // stripped paragraphs. Slot 2 becomes "-" on failure or when it is empty.
            String[] retVal = new String[4];

            try {
                URL wolURL;
                BufferedReader in;
                String inputLine;

                // Get the language and setup the URL to fetch
                String lang = "en", siteLang = "e", modVersion = "1";
                // Any default language containing "es" switches all three path parts; every other
                // language uses the English parts.
                if (Locale.getDefault().getLanguage().contains("es")) {
                    lang = "es";
                    siteLang = "s";
                    modVersion = "4";
                }

                String webData = "";
                for (int i = 0; i < 1; i++) {
                    String urlString = "https://wol.jw.org/" + lang + "/wol/dt/r" + modVersion + "/lp-" + siteLang + "/" + gc.get(GregorianCalendar.YEAR) + "/" + (gc.get(GregorianCalendar.MONTH) + 1) + "/" + gc.get(GregorianCalendar.DAY_OF_MONTH);
                    wolURL = new URL(urlString);
                    in = new BufferedReader(
                            new InputStreamReader(wolURL.openStream()));

                    try {
                        while ((inputLine = in.readLine()) != null) {
                            webData = webData + inputLine;
                        }
                    } finally {
                        in.close();
                    }
                    retVal[0] = String.valueOf(i);
                    retVal[1] = String.valueOf(gc.getTimeInMillis());
                    // Paragraph ids come from the day of month: on day 5 the text is read from id
                    // p15 and the next paragraph from p16.
                    retVal[2] = stripHtml(findData(webData, "<p id=\"p" + (gc.get(GregorianCalendar.DAY_OF_MONTH) * 3) + "\""));
                    retVal[3] = stripHtml(findData(webData, "<p id=\"p" + ((gc.get(GregorianCalendar.DAY_OF_MONTH) * 3) + 1) + "\""));
                }
            } catch (IOException e) {
                // A failed read leaves the slots unset. Marking slot 2 with "-" keeps the trim
                // check below from failing and tells onPostExecute to fall back.
                retVal[2] = "-";
                e.printStackTrace();
            }
            // A missing paragraph makes findData and stripHtml return "", which is also reported
            // as "-".
            if (retVal[2].trim().isEmpty()) {
                retVal[2] = "-";
            }
            return retVal;

        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            System.out.println(values[0]);

        }

        @Override
        protected void onPostExecute(String[] s) {

            if (callBackMode == 0) {
                String statText = null;

                Context context = widgetCtx;
                SharedPreferences dtPrefs = context.getSharedPreferences("dttempprefs", Context.MODE_PRIVATE);

                // On "-" the last good text (or "-No Data-") is shown and the cache is left alone.
                // Otherwise the new text and fetch time are saved, which stops onUpdate from
                // refetching until the day changes.
                if (s[2] == "-") {
                    statText = dtPrefs.getString("lasttext", "-No Data-");
                } else {
                    statText = s[2];
                    dtPrefs.edit().putString("lasttext", s[2]).apply();
                    dtPrefs.edit().putLong("lastscrape", System.currentTimeMillis()).apply();
                }

                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                RemoteViews wcv;
                wcv = new RemoteViews(context.getPackageName(), R.layout.mdtwidget);
                ComponentName me = new ComponentName(context, MDTWidget.class);
                wcv.setTextViewText(R.id.appwidget_text, statText);
                mgr.updateAppWidget(me, wcv);

            }
        }

        private String findData(String sourceText, String textToFind) {
            String retVal = "";
            int location;

            // Returns "" when the marker is absent. Otherwise it cuts from the marker's opening
            // "<" to just before the following "</p>", so "<p id="p15">Text</p>" becomes "<p
            // id="p15">Text" for stripHtml.
            location = sourceText.indexOf(textToFind);
            if (location != -1) {
                retVal = sourceText.substring(location);
                retVal = retVal.substring(retVal.indexOf("<"), retVal.indexOf("/p>") - 1);
            }
            return retVal;
        }

        public String stripHtml(String html) {
            String retval = "";
            // From Android N the legacy-mode overload is used, and older versions use the
            // one-argument form; either way the tags are dropped and the text trimmed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                retval = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
            } else {
                retval = Html.fromHtml(html).toString().trim();
            }

            return retval;

        }

    }

}
