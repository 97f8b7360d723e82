/*
 * Shows one day's text fetched from a web page and lets the user swipe between days. The selected
 * day is kept as milliseconds under "lastdate" in the private "dttempprefs" preferences.
 * readJWSite writes that value and starts a ReadTextTask. The fling handler reads it back, shifts
 * it by one day and calls readJWSite again, while onCreate and onResume reload it. ReadTextTask
 * downloads the page on a background thread, cuts two paragraphs out by id, and hands a four-field
 * array to showDayText on the main thread. The dbManage helper and ReadWebSiteTask write day
 * records to a local SQLite table instead of showing them.
 */
package com.pelronix.dailytext;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class MainFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        SharedPreferences lastDate = getActivity().getBaseContext().getSharedPreferences("dttempprefs", Context.MODE_PRIVATE);

        // Falls back to the current time when no day has been stored yet, so the first launch asks
        // for today.
        readJWSite(0,lastDate.getLong("lastdate",System.currentTimeMillis()));
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.activity_main, container, false);
    }

    public void onResume() {

        super.onResume();

        createNotificationChannel();

        //setup default or current date
        SharedPreferences lastDate = getActivity().getBaseContext().getSharedPreferences("dttempprefs", Context.MODE_PRIVATE);
        // Reloads the stored day on every resume, so showDayText reapplies the current font
        // preference; on first start this is a second fetch alongside the one begun in onCreate.
        readJWSite(0,lastDate.getLong("lastdate",System.currentTimeMillis()));

        final GestureDetector gesture = new GestureDetector(getActivity(),
                new GestureDetector.SimpleOnGestureListener() {

                    // Minimum horizontal travel, in pixels, between the down and up events of a
                    // fling.
                    @SuppressWarnings("hiding")
                    private static final int DETECTED_SWIPE_THRESHOLD = 120;
                    // Minimum horizontal speed in pixels per second, the unit GestureDetector
                    // reports velocities in.
                    private static final int VELOCITY_THRESHOLD = 200;

                    @Override
                    public boolean onDown(MotionEvent e) {

                        // Claiming the down event is what lets GestureDetector go on to report the
                        // fling.
                        return true;
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                        try {
                            // Flings that move more than 250 pixels vertically are ignored, so
                            // scrolling the text does not change the day.
                            if (Math.abs(e1.getY() - e2.getY()) > 250)
                                return false;

                            GregorianCalendar curdt = new GregorianCalendar();

                            SharedPreferences lastDate = getActivity().getBaseContext().getSharedPreferences("dttempprefs", Context.MODE_PRIVATE);
                            // Counts from the stored day rather than from the text on screen, so a
                            // swipe made before the last fetch finished still steps from the
                            // newest date.
                            curdt.setTimeInMillis(lastDate.getLong("lastdate", System.currentTimeMillis()));

                            // right to left swipe
                            if (e1.getX() - e2.getX() > DETECTED_SWIPE_THRESHOLD
                                    && Math.abs(velocityX) > VELOCITY_THRESHOLD) {
                                // Finger moving left goes forward one day; Calendar.add rolls over
                                // month and year ends, e.g. the last day of a month becomes the
                                // first of the next.
                                curdt.add(Calendar.DATE, 1);
                                readJWSite(0,curdt.getTimeInMillis());

                            // left to right swipe
                            } else if (e2.getX() - e1.getX() > DETECTED_SWIPE_THRESHOLD
                                    && Math.abs(velocityX) > VELOCITY_THRESHOLD) {
                                // Finger moving right goes back one day, rolling back across month
                                // and year starts the same way.
                                curdt.add(Calendar.DATE, -1);
                                readJWSite(0,curdt.getTimeInMillis());
                            }
                        } catch (Exception e) {
                        }
                        // The default listener returns false here whether or not a new day was
                        // loaded; exceptions above, such as getActivity() being null after detach,
                        // are swallowed.
                        return super.onFling(e1, e2, velocityX, velocityY);
                    }

                });

        // Set again on each resume, replacing the earlier listener, so every touch on DtSView
        // feeds the detector.
        getActivity().findViewById(R.id.DtSView).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return gesture.onTouchEvent(event);
            }
        });

    }

    /**
     * Slides mainlayout in from 'from' parent widths to its resting place over 300 ms, e.g. 1
     * enters from the right edge. Only when the slide ends does it load dateTime through
     * readJWSite and make theView visible.
     */
    private void slideAnim(int from, final Long dateTime, final ViewGroup theView) {

        TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, from, Animation.RELATIVE_TO_PARENT, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        translate.setDuration(300);
        translate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // load the target date once the slide is done
                readJWSite(0, dateTime);
                theView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        LinearLayout linearLayout = getActivity().findViewById(R.id.mainlayout);
        linearLayout.setAnimation(translate);

    }

    /**
     * Clears the body text, opens the raw resource path as a read-only SQLite database and prints
     * the row count of a query for id 2 to standard output.
     */
    private void readDt() {

        ((TextView) getActivity().findViewById(R.id.DtBody)).setText("");

        Uri databaseAddress = Uri.parse("android.resource://" + getActivity().getPackageName() + "/raw/dtextdb");

        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseAddress.getPath(), null, SQLiteDatabase.OPEN_READONLY);

        Cursor cursor = db.rawQuery("SELECT theme FROM dtext WHERE id=2", new String[]{"id", "theme"});
        System.out.println(">>>>" +  cursor.getCount());
        cursor.close();
    }

    /**
     * Expects the array ReadTextTask builds: index 1 holds the day in milliseconds for the action
     * bar subtitle, 2 the theme and 3 the body.
     */
    public void showDayText(String[] aList)  {

        ActionBar b = ((AppCompatActivity) getActivity()).getSupportActionBar();
        try {

            // Indexed by "dtfont_pref" and added to 10 pt for the theme and 8 pt for the body: the
            // default "1" gives 10 and 8, "4" gives 30 and 28. A stored value outside 0 to 4
            // throws and ends in the error text.
            final int dtTextSizer[] = {-2, 0, 5, 10, 20};

            SharedPreferences dtpref = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());

            int dtFontIndex = Integer.valueOf(dtpref.getString("dtfont_pref", "1"));

            // After a failed fetch, index 1 is null, Long.parseLong throws, and the body shows the
            // error message instead.
            b.setSubtitle(Html.fromHtml("<font color=\"#FFFFFF\">" + DateFormat.getLongDateFormat(getActivity().getBaseContext()).format(Long.parseLong(aList[1])) + "</font>"));

            ((TextView) getActivity().findViewById(R.id.DtTheme)).setText(aList[2]);
            ((TextView) getActivity().findViewById(R.id.DtTheme)).setTextSize(TypedValue.COMPLEX_UNIT_PT, 10 + dtTextSizer[dtFontIndex]);
            ((TextView) getActivity().findViewById(R.id.DtBody)).setTextSize(TypedValue.COMPLEX_UNIT_PT, 8 + dtTextSizer[dtFontIndex]);
            ((TextView) getActivity().findViewById(R.id.DtBody)).setText(aList[3]);
        } catch (Exception e) {
            ((TextView) getActivity().findViewById(R.id.DtBody)).setText("Error Capturing Data.");
        }

    }

    /**
     * Inserts one fixed record through dbManage; the table has no key, so each call adds another
     * row.
     */
    private void initDatabase() {

        String[] records = {"1", "34235345", "Another Theme", "More Material"};
        dbManage help = new dbManage(getActivity().getBaseContext());
        help.initDB(records);
        help.close();
    }


    /**
     * Fetches and parses one day's page off the main thread; the URL arguments are passed through
     * setupTask to execute.
     */
    public class ReadTextTask extends AsyncTask<URL, Integer, String[]> {

        long dtDate = 0;
        int callBackMode = 0;
        // Taken on the main thread when the task is made, as the fragment may be detached before
        // doInBackground runs.
        Context baseContext = getActivity().getBaseContext();

        /**
         * Stores the mode and day before execute, since doInBackground reads them on the worker
         * thread. An AsyncTask runs only once, which is why readJWSite builds a new task for each
         * load.
         */
        public AsyncTask setupTask(int aCallBackMode, long aDtDate, URL... urls) {

            dtDate = aDtDate;
            callBackMode = aCallBackMode;
            return this.execute(urls);
        }

        @Override
        protected String[] doInBackground(URL... urls) {

            String modLanguage = "es";
            String modVersion = "4";
            String siteLang = "s";

            GregorianCalendar gc = new GregorianCalendar();
            gc.setTimeInMillis(dtDate);

            String wholeFile;
            String[] tempField = new String[4];

            // A Spanish locale picks the "es", "4" and "s" path parts; any other language uses
            // "en", "1" and "e".
            if (baseContext.getResources().getConfiguration().locale.getLanguage().contains("es")) {
                modLanguage = "es";
                siteLang = "s";
                modVersion = "4";
            } else {
                modLanguage = "en";
                siteLang = "e";
                modVersion = "1";
            }

            try {

                wholeFile = "";
                // Runs exactly once with i = 0, so tempField[0] is "0" on success.
                for (int i = 0; i < 1; i++) {

                    // Calendar months start at 0, hence the +1: month index 2 appears as 3 in the
                    // path.
                    URL dtSite = new URL("https://wol.jw.org/" + modLanguage + "/wol/dt/r" + modVersion + "/lp-" + siteLang + "/" + gc.get(Calendar.YEAR) + "/" + (gc.get(Calendar.MONTH) + 1) + "/" + gc.get(Calendar.DAY_OF_MONTH));

                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(dtSite.openStream()));

                    String inputLine;
                    try {
                        while ((inputLine = in.readLine()) != null) {
                            // Lines are joined with no separator, so a paragraph spread over
                            // several lines becomes one searchable string.
                            wholeFile = wholeFile + inputLine;
                        }
                    } finally {
                        in.close();
                    }

                    tempField[0] = String.valueOf(i);
                    tempField[1] = String.valueOf(gc.getTimeInMillis());
                    // paragraph ids on the page are derived from the day of month
                    int siteLine = gc.get(Calendar.DAY_OF_MONTH) * 3;

                    // E.g. on day 5 of the month the theme comes from p15 and the body from p16.
                    String toExtract = "<p id=\"p" + siteLine + "\"";
                    tempField[2] = stripHtml(findData(wholeFile, toExtract));
                    toExtract = "<p id=\"p" + (siteLine + 1) + "\"";
                    tempField[3] = stripHtml(findData(wholeFile, toExtract));

                }

            } catch (IOException e) {
                // Marks the failure; fields 1 to 3 stay null, which drives showDayText into its
                // error text.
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

            // Only mode 0 updates the screen; any other mode discards the result, and so does a
            // fragment whose view is gone (left for settings, replaced, or its activity closed).
            if (callBackMode == 0 && getView() != null) {
                showDayText(dtField);
            }
        }

        /**
         * Returns the paragraph starting at the given opening tag, up to just before its closing
         * tag, or "" if the tag is absent. E.g. in text containing `<p id="p3">Hi</p>` it returns
         * `<p id="p3">Hi`, and stripHtml reduces that to "Hi".
         */
        private String findData(String whole, String instance) {

            int startPos = whole.indexOf(instance);
            int endPos = 0;

            if (startPos != -1) {

                whole = whole.substring(startPos);
                startPos = whole.indexOf("<");
                // Minus one drops the "<" of "</p>", so the slice ends just before the closing
                // tag.
                endPos = whole.indexOf("/p>") - 1;
                whole = whole.substring(startPos, endPos);

            } else {
                whole = "";
            }
            return whole;

        }

        /**
         * Uses the flagged fromHtml from API 24 on and the older form below it; both turn tags and
         * entities into plain text, which is then trimmed.
         */
        public String stripHtml(String html) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();

            } else {

                return Html.fromHtml(html).toString().trim();
            }
        }

    }

    /**
     * Opens or creates dtext.db in the app's database folder. onCreate builds the four-column
     * dtext table the first time a database is requested, and onUpgrade leaves the schema alone.
     */
    public class dbManage extends SQLiteOpenHelper {

        public static final int DBVersion = 1;
        public static final String DBName = "dtext.db";
        public dbManage(Context applicationcontext) {
            super(applicationcontext, DBName, null, DBVersion);
        }

        public void onCreate(SQLiteDatabase database) {

            String query;
            query = "CREATE TABLE dtext (" + "id INTEGER, " + "date BLOB, " + "theme TEXT, " + "material TEXT" + ")";
            database.execSQL(query);
        }

        public void onUpgrade(SQLiteDatabase database, int arg1, int arg2) {

            return;
        }

        private void insertDB (SQLiteDatabase database, String[] records) {

            String query;
            query = "INSERT INTO dtext (" + "id, " + "date, " + "theme, " + "material" + ") VALUES ";
            query = query + "(?, ?, ?, ?)";

            // Values are bound as parameters, so quotes in the theme or material text cannot break
            // the statement.
            database.execSQL(query, new Object[]{records[0], records[1], records[2], records[3]});
        }

        /**
         * Opens the writable database through the helper, which caches the connection until close,
         * and appends one row.
         */
        public void initDB(String[] records) {

            SQLiteDatabase db = this.getWritableDatabase();
            insertDB(db, records);
        }
    }


    /**
     * Walks a year of pages in the background and writes one dtext row per day through dbManage.
     */
    public class ReadWebSiteTask extends AsyncTask<URL, Integer, String> {

        // Taken on the main thread when the task is made, as the fragment may be detached while
        // the days are walked.
        Context baseContext = getActivity().getBaseContext();

        @Override
        protected String doInBackground(URL... urls) {

            // Starts at midnight of a fixed day; the loop then covers 365 consecutive days from
            // it.
            GregorianCalendar gc = new GregorianCalendar(2019,Calendar.JANUARY,1,0,0,0);
            String wholeFile = "";

            dbManage help = new dbManage(baseContext);
            String modLanguage = "en";

            String recordDT[] = new String[4];

            for (int k = 0; k < 365; k++) {
                try {

                    wholeFile = "";

                    System.out.println(">>>>>>>>>>>" + baseContext.getResources().getConfiguration().locale.getDisplayName());
                    // Switches to the Spanish path only when the locale's display name contains
                    // "es-"; otherwise "en" is kept.
                    if (baseContext.getResources().getConfiguration().locale.getDisplayName().contains("es-")) {
                        modLanguage = "es";
                    }

                    URL dtSite = new URL("https://wol.jw.org/" + modLanguage + "/wol/dt/r1/lp-e/" + gc.get(Calendar.YEAR) + "/" + (gc.get(Calendar.MONTH) + 1) + "/" + gc.get(Calendar.DAY_OF_MONTH));

                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(dtSite.openStream()));

                    String inputLine;
                    try {
                        while ((inputLine = in.readLine()) != null)
                            wholeFile = wholeFile + inputLine;
                    } finally {
                        in.close();
                    }

                    // Only the index and the day's milliseconds are filled here, so theme and
                    // material are stored as null.
                    recordDT[0] = String.valueOf(k);
                    recordDT[1] = String.valueOf(gc.getTimeInMillis());

                    // Waits half a second after each page before writing its row.
                    Thread.sleep(500);
                    help.initDB(recordDT);

                    wholeFile = "";
                    gc.add(Calendar.DATE,1);

                } catch (IOException | InterruptedException e) {
                    // The first failed fetch or interrupt ends the walk; rows already inserted
                    // stay in the table.
                    e.printStackTrace();
                    break;
                }
            }
            help.close();

            // wholeFile is cleared after each day, so this is empty unless a read failed partway
            // through.
            return wholeFile;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            System.out.println(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {

        }

        /**
         * Same extraction as ReadTextTask's findData: from the matched opening tag to just before
         * "</p>", or "" if the tag is absent.
         */
        private String findData(String whole, String instance) {

            int startPos = whole.indexOf(instance);
            int endPos = 0;

            if (startPos != -1) {

                whole = whole.substring(startPos);
                startPos = whole.indexOf("<");
                endPos = whole.indexOf("/p>") - 1;
                whole = whole.substring(startPos,endPos);

            } else {
                whole = "";
            }
            return whole;

        }

    }

    /**
     * Saves dateToLoad as "lastdate" before starting the fetch, so the swipe handler and the next
     * resume count from this day even if the fetch fails. Returns the running task, or null if the
     * URL cannot be built.
     */
    public AsyncTask readJWSite(int callbackMode, long dateToLoad) {
        AsyncTask myTask = null;
        ReadTextTask rtextTask = new ReadTextTask();
        try {
            SharedPreferences sharedPref = getActivity().getBaseContext().getSharedPreferences("dttempprefs", Context.MODE_PRIVATE);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so an immediate read already sees the new day.
            sharedPref.edit().putLong("lastdate", dateToLoad).apply();
            myTask = rtextTask.setupTask(callbackMode, dateToLoad, new URL("https://wol.jw.org"));

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return myTask;
    }

    /**
     * Notification channels exist only from API 26; creating one again with the same id keeps a
     * single channel, so calling this on each resume does not add duplicates.
     */
    private void createNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("dtjwnotifier", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getActivity().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


}
