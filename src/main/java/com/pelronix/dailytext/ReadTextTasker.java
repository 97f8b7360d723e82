/*
 * Downloads today's English page on a background thread and cuts out two paragraphs whose ids are
 * derived from the day of the month. The result is a four-field array: index, milliseconds, theme
 * and body. This is the same layout MainFragment's ReadTextTask produces. onPostExecute leaves the
 * result untouched, so a caller would read it through AsyncTask.get(). findData and stripHtml
 * repeat the fragment's extraction.
 */
package com.pelronix.dailytext;

import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ReadTextTasker extends AsyncTask<URL, Integer, String[]> {

    @Override
    protected String[] doInBackground(URL... urls) {

        // Set to the current moment, so the page fetched is always today's in the device time
        // zone.
        GregorianCalendar gc = new GregorianCalendar();

        String wholeFile;
        String[] tempField = new String[4];

        try {

            // Runs exactly once with i = 0, so tempField[0] is "0" on success.
            for (int i = 0; i < 1; i++) {
                wholeFile = "";

                URL dtSite = new URL("https://wol.jw.org/en/wol/dt/r1/lp-e/" + gc.get(Calendar.YEAR) + "/" + (gc.get(Calendar.MONTH) + 1) + "/" + gc.get(Calendar.DAY_OF_MONTH));

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(dtSite.openStream()));

                String inputLine;
                try {
                    while ((inputLine = in.readLine()) != null) {
                        wholeFile = wholeFile + inputLine;
                    }
                } finally {
                    in.close();
                }

                tempField[0] = String.valueOf(i);
                tempField[1] = String.valueOf(gc.getTimeInMillis());

                // E.g. on day 12 the theme is paragraph p36 and the body p37.
                String toExtract = "<p id=\"p" + (gc.get(Calendar.DAY_OF_MONTH) * 3) + "\"";
                tempField[2] = stripHtml(findData(wholeFile, toExtract));
                toExtract = "<p id=\"p" + (gc.get(Calendar.DAY_OF_MONTH) * 3 + 1) + "\"";
                tempField[3] = stripHtml(findData(wholeFile, toExtract));
            }
        } catch (IOException e) {
            // A failed fetch is marked "ERROR" in tempField[0], as in MainFragment's task; the
            // other fields stay null.
            tempField[0] = "ERROR";
            e.printStackTrace();
        }
        return tempField;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        System.out.println(progress[0]);
    }

    @Override
    protected void onPostExecute(String[] dtField) {
    }

    /**
     * Returns the text from the matched opening tag up to just before "</p>", keeping the opening
     * tag for stripHtml to remove, or "" if the tag is absent.
     */
    private String findData(String whole, String instance) {

        int startPos = whole.indexOf(instance);
        int endPos = 0;

        if (startPos != -1) {

            whole = whole.substring(startPos);
            startPos = whole.indexOf("<");
            endPos = whole.indexOf("/p>") - 1;
            whole = whole.substring(startPos, endPos);

        } else {
            whole = "";
        }
        return whole;

    }

    /**
     * Uses the flagged fromHtml from API 24 on, the older form below it, and trims the plain text.
     */
    private static String stripHtml(String html) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();

        } else {

            return Html.fromHtml(html).toString().trim();
        }
    }

}
