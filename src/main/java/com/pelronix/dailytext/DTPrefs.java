/*
 * Settings screen fragment that turns preference edits into effects in the app, but only while it
 * is resumed: the change listener is registered in onResume and removed in onPause. A theme change
 * marks the host activity's intent with "dtreload", so DailyText restarts itself on back
 * navigation. Notification changes re-arm or cancel the daily alarm through DailyText.setAlarm,
 * and a font change refreshes that entry's summary. Tapping the notification-time entry opens a
 * time picker whose result is written to "dtnotifytime", which in turn fires the listener.
 */
package com.pelronix.dailytext;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DTPrefs extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {

  public interface OnPrefsFragCommListener {
    void onFragStatusFlag(boolean flagstate);
  }

  /**
   * Set by DailyText.onAttachFragment when this fragment attaches to that activity.
   */
  OnPrefsFragCommListener callback;

  // Container Activity must implement this interface
  public void setOnPrefsFragCommListener(OnPrefsFragCommListener callback) {
    this.callback = callback;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    return super.onCreateView(inflater, parent, savedInstanceState);
  }


  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    // Keys are matched with contains, so a key holding one of these substrings takes that branch,
    // and the first match wins.
    if (key.contains("dttheme_pref") ) {
      // A theme change was made, prep for statefull reload
      getActivity().getIntent().putExtra("dtreload", true);
    } else if (key.contains("dtnotifications_pref") ) {
      // Runs on every toggle: setAlarm schedules the alarm when the switch is now on and cancels
      // it when the switch is off.
      new DailyText().setAlarm(getActivity().getBaseContext());

    } else if (key.contains("dtnotifytime") && sharedPreferences.getBoolean("dtnotifications_pref", false)) {
      new DailyText().setAlarm(getActivity().getBaseContext());
    } else if (key.contains("dtfont_pref") ) {
      // The stored value is a string, parsed here as an index into the font-size label array.
      setFont(getActivity().getBaseContext(), Integer.valueOf(sharedPreferences.getString(key, "1")));
    }

  }

  @Override
  public void onResume() {
    super.onResume();
    // Registering here and unregistering in onPause means only changes made while the screen is
    // showing get a reaction.
    getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    // Summaries for the prefs that need them
    GregorianCalendar gc = new GregorianCalendar();
    // Falls back to a fixed instant when no time has been saved; only the hour and minute appear
    // in the summary.
    gc.setTimeInMillis(PreferenceManager
            .getDefaultSharedPreferences(getActivity().getBaseContext())
            .getLong("dtnotifytime", 1563883216773L));
    Preference notifyPref = getPreferenceScreen().findPreference("dtnotifytime_pref");
    notifyPref.setSummary(localeTimeConv(gc));
    // -1 tells setFont to read the saved font choice instead of using a passed value.
    setFont(getActivity().getBaseContext(), -1);
  }

  @Override
  public void onPause() {
    super.onPause();
    getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    addPreferencesFromResource(R.xml.pref_screen);
    PreferenceManager pm = getPreferenceManager();
    // Hides the theme switch below Lollipop, which matches DailyText applying the dark theme only
    // above KITKAT_WATCH.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      pm.findPreference("dttheme_pref").setVisible(false);
    }

  }

  @Override
  public boolean onPreferenceTreeClick(Preference preference) {
    super.onPreferenceTreeClick(preference);
    if (preference.getKey().compareTo("dtnotifytime_pref") == 0) {
      selectTime(preference.getContext());
    }
    return false;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  //---------- Main Methods ----------//

  private void setFont(Context applicationContext, int state2Set) {
    // With state2Set of -1, the saved "dtfont_pref" string is parsed, defaulting to "1"; any other
    // value is used as given. In both cases it indexes prefs_fontsizes_list, so it must lie within
    // that array. For example, a saved "2" shows the third label.
    int fontState = 0;

    if (state2Set != -1) {
      fontState = state2Set;
    } else {

      SharedPreferences dtFontPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
      fontState = Integer.valueOf(dtFontPrefs.getString(findPreference("dtfont_pref").getKey(), "1"));
    }

    String[] fontSizeArray = getResources().getStringArray(R.array.prefs_fontsizes_list);
    findPreference("dtfont_pref").setSummary(fontSizeArray[fontState]);

  }

  private String localeTimeConv(Calendar calendar) {
    String timeDisp = "";
    // 24-hour locales get a form such as "19:05"; others get a 12-hour form with an upper-case
    // marker from %Tp, such as "07:05 PM".
    if (DateFormat.is24HourFormat(getActivity().getBaseContext().getApplicationContext())) {
      timeDisp = String.format("%1$tH:%1$tM", calendar);
    } else {
      timeDisp = String.format("%1$tI:%1$tM %1$Tp", calendar);
    }
    return timeDisp;
  }

  private void setTime(Context context, GregorianCalendar selectedTime) {
    // The summary changes straight away. The write below also reaches onSharedPreferenceChanged,
    // which re-arms the alarm when notifications are on.
    Preference notifyPref = findPreference("dtnotifytime_pref");
    notifyPref.setSummary(localeTimeConv(selectedTime));

    // The stored value is the next time of day picked (today, or tomorrow once it has passed), with
    // seconds kept from the button press. setAlarm uses the full value as the first trigger time.
    SharedPreferences dtPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
    dtPrefs.edit().putLong("dtnotifytime", selectedTime.getTimeInMillis()).apply();

  }

  //---------- Dialogs, misc ----------//
  public void selectTime(Context context) {
    // Builds the dialog in code: a TimePicker above a full-width select button. Nothing is saved
    // unless the button is pressed.
    TimePicker tp = new TimePicker(context);
    Button b1 = new Button(context);
    b1.setText(R.string.select_button);
    LinearLayout v1 = new LinearLayout(context);
    v1.setOrientation(LinearLayout.VERTICAL);
    v1.addView(tp);
    v1.addView(b1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

    final Dialog d = new Dialog(context);
    d.setContentView(v1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.MATCH_PARENT));

    d.setTitle(R.string.selecttime_title);
    d.show();

    b1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Starts from the current moment and replaces only hour and minute. For example, picking
        // 06:30 at 21:00 first gives 06:30 today, which the check below moves to tomorrow.
        GregorianCalendar gc = new GregorianCalendar();
        gc.set(GregorianCalendar.HOUR_OF_DAY, tp.getCurrentHour());
        gc.set(GregorianCalendar.MINUTE, tp.getCurrentMinute());
        // A time already past today means tomorrow; a past trigger would go off at once.
        if (gc.getTimeInMillis() < System.currentTimeMillis()) {
          gc.add(GregorianCalendar.DATE, 1);
        }
        setTime(getActivity().getBaseContext(), gc);
        d.cancel();
      }
    });

  }
}
