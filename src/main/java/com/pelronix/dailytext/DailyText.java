/*
 * Main activity that hosts a navigation drawer and one fragment container, swapping in
 * MainFragment or the DTPrefs settings screen; it also offers date picking, an about box and the
 * daily notification alarm. The fragment back stack drives the toolbar: stackSettings shows a back
 * arrow and locks the drawer while anything is stacked, and shows the menu icon with the drawer
 * unlocked otherwise. Back and home presses pop the stack. After a theme change DTPrefs puts
 * "dtreload" on the intent, and those presses then restart the activity so onCreate applies the
 * new theme. A picked date is kept in the "dttempprefs" file under "lastdate", which is cleared on
 * each creation.
 */
package com.pelronix.dailytext;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.util.GregorianCalendar;

public class DailyText extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        DTPrefs.OnPrefsFragCommListener {

    ActionBarDrawerToggle dtBarToggle;
    DrawerLayout dtDrawer;
    NavigationView dtNav;
    /**
     * Holds the support action bar, assigned in onResume; stackSettings and the settings branch
     * read it.
     */
    ActionBar ab;
    Intent alarmIntent;
    PendingIntent alarmPint;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Check Network
    if (!checkNet()) {
      noNetDialog();
    }

    // Apply theme
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
      if (PreferenceManager
          .getDefaultSharedPreferences(this).getBoolean("dttheme_pref", false)) {
        setTheme(android.R.style.ThemeOverlay_Material_Dark);
      }
    }

    setContentView(R.layout.activity_daily_text);

    // clear temporary items
    clearTempPrefs();

    // Add the frag container
    if (savedInstanceState == null) {
      addFragment(R.id.scrollcontainer, "main", new MainFragment(), true);
    }

    // Stack listener
    getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
      @Override
      public void onBackStackChanged() {
        stackSettings();
    }
    });

  }

  @Override
  public void onResume() {
    super.onResume();

    // The toolbar and drawer toggle are set up on every resume rather than once in onCreate, so ab
    // and dtBarToggle are only valid after the first onResume.
    Toolbar toolbar = findViewById(R.id.dttoolbar);
    setSupportActionBar(toolbar);

    ab = getSupportActionBar();
    ab.setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + getString(R.string.ab_title) + "</font>"));
    ab.setSubtitle(R.string.datehead);
    toolbar.setNavigationIcon(R.drawable.dtmenuicon);

    dtDrawer = findViewById(R.id.dtdrawer_layout);

    dtNav = findViewById(R.id.dtnav_view);
    dtNav.setNavigationItemSelectedListener(this);

    dtBarToggle = new ActionBarDrawerToggle(this, dtDrawer, toolbar, R.string.ab_title, R.string.ab_title);
    dtBarToggle.setDrawerIndicatorEnabled(true);

    dtDrawer.addDrawerListener(dtBarToggle);

    // While the drawer indicator is disabled, the toggle passes toolbar navigation clicks to this
    // listener, so the listener acts as the back arrow.
    dtBarToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        //pop the fragment when the backpress is clicked
        stackSettings();
        // After a theme change popping is not enough: the whole activity restarts so the new theme
        // applies.
        if (getIntent().getBooleanExtra("dtreload", false)) {
          // clear and reload
          reloadUI();
        } else {
          // pop the fragment has backstack-- reset the home nav for menu/date selection
          getSupportFragmentManager().popBackStack();
          dtBarToggle.syncState();
        }
      }
    });

    dtBarToggle.syncState();
    stackSettings();
  }

  @Override
  public void onRestart() {
    super.onRestart();
  }

  @Override
  public void onPause() {
    super.onPause();
    // onResume adds a new toggle each time, so the old one leaves here.
    dtDrawer.removeDrawerListener(dtBarToggle);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("rebuild", 0);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);
    // Only the home button is handled, yet every item reports itself consumed by returning true.
    switch (item.getItemId()) {
      case android.R.id.home:
        // app icon in action bar clicked; go home
      if (getIntent().getBooleanExtra("dtreload", false)) {
        // clear and reload
        reloadUI();
      } else {
        // pop the fragment
        getSupportFragmentManager().popBackStack();
      }
        break;
    }
    return true;
  }

  @Override
  public void onAttachFragment(Fragment fragment) {
    // Gives each attaching DTPrefs this activity as its listener.
    if (fragment instanceof DTPrefs) {
      ((DTPrefs)fragment).setOnPrefsFragCommListener(this);
    }
  }

  @SuppressWarnings("StatementWithEmptyBody")
  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);
    System.out.println(item.getItemId() + "--");

    // Items are told apart by their title text compared with string resources, not by id, so menu
    // titles must match these strings.
    if (getString(R.string.menu_date).contentEquals(item.getTitle())) {
      selectDate();
    } else if (getString(R.string.menu_settings).contentEquals(item.getTitle())) {

      // stack a prefs fragment, hiding the option to "open" the drawer and show the home arrow
      dtBarToggle.setDrawerIndicatorEnabled(false);
      dtDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
      getSupportActionBar().setHomeAsUpIndicator(R.drawable.dtbackarrow3);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setHomeButtonEnabled(true);

      ab.setSubtitle(Html.fromHtml("<font color=\"#FFFFFF\">" + getString(R.string.settings_title) + "</font>"));

      Fragment frag = new DTPrefs();
      // The "pref" tag differs from "main", so addFragment puts this replacement on the back stack
      // and back returns to the previous screen.
      addFragment(R.id.scrollcontainer, "pref", frag, false);

    } else if (getString(R.string.menu_home).contentEquals(item.getTitle())) {
      // Home replaces the container with a fresh MainFragment and adds no back-stack entry.
      addFragment(R.id.scrollcontainer, "main", new MainFragment(), false);
    } else if (getString(R.string.menu_about).contentEquals(item.getTitle())) {
      aboutApp();
    }

    dtDrawer.closeDrawers();
    return true;
  }


  //---------- Main Methods --------//

  private boolean checkNet() {
    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    // A null active network means there is none; a network that is still connecting counts as
    // connected.
    return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
  }

  /**
   * Settings when on the back stack or if there is nothing to pop the icon changes to menu
   */
  private void stackSettings() {
    // For example, opening settings makes the count 1, which gives the back arrow and a drawer
    // locked closed. Popping it brings the count to 0 and restores the menu icon.
    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
      dtBarToggle.setDrawerIndicatorEnabled(false);
      dtDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
      getSupportActionBar().setHomeAsUpIndicator(R.drawable.dtbackarrow3);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setHomeButtonEnabled(true);
    } else {
      dtBarToggle.setDrawerIndicatorEnabled(true);
      ab.setDisplayHomeAsUpEnabled(true);
      dtDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
      ab.setHomeAsUpIndicator(R.drawable.dtmenuicon);
    }
  }

  private void reloadUI() {
    // The new intent carries no "dtreload" extra, so the restart itself clears the reload flag;
    // finish removes the old instance.
    Intent intent = new Intent(DailyText.this, DailyText.class);
    startActivity(intent);
    finish();
  }

  @Override
  public void onFragStatusFlag(boolean flagstate) {
  }

  private void clearTempPrefs() {
    SharedPreferences dtPrefs = getSharedPreferences("dttempprefs", Context.MODE_PRIVATE);
    // Drops a date picked in an earlier session, so each creation starts without one.
    if (dtPrefs.contains("lastdate")) {
      dtPrefs.edit().remove("lastdate").apply();
    }
  }

  //----------------------//
  // SET CURRENT FRAGMENT //
  //----------------------//
  private void addFragment(int containerView, String tag, Fragment fragment, boolean rebuild) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    // rebuild=true only adds the fragment and is used at first creation. rebuild=false replaces
    // the current fragment and, for tags other than "main", records the swap on the back stack so
    // back can undo it.
    if (!rebuild) {
      fragmentTransaction.replace(containerView, fragment, tag);
      if (tag != "main") {
        fragmentTransaction.addToBackStack(null);
      }
    } else {
      fragmentTransaction.add(containerView, fragment, tag);
    }
    // commit is asynchronous, so the back-stack listener and stackSettings see the change once it
    // executes.
    fragmentTransaction.commit();
  }

  public void setAlarm(Context context) {

    // Set the notifier
    alarmIntent = new Intent(context, AlarmReceiver.class);
    alarmIntent.setAction(Intent.ACTION_MAIN);
    alarmIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    // Request code 0 with the same intent gives a matching PendingIntent on each call, so the
    // cancel below removes an alarm set by an earlier call.
    alarmPint = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
    GregorianCalendar gc = new GregorianCalendar();
    gc.setTimeInMillis(System.currentTimeMillis());
    // Fallback when no time is saved: 07:00 today, with the seconds taken from now.
    gc.set(GregorianCalendar.HOUR_OF_DAY, 7);
    gc.set(GregorianCalendar.MINUTE, 0);

    long dtTime = gc.getTimeInMillis();
    gc.setTimeInMillis(PreferenceManager.getDefaultSharedPreferences(context).getLong("dtnotifytime", dtTime));
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    boolean notifon = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dtnotifications_pref", false);
    if (notifon) {
      // Uses RTC with an inexact daily interval, so the system may batch deliveries and does not
      // wake the device for them.
      alarmManager.setInexactRepeating(AlarmManager.RTC, gc.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmPint);
    } else {
      alarmManager.cancel(alarmPint);
    }

  }

  //---------- Dialogs, misc ----------//
  public void selectDate() {
    // Builds a dialog with no title that holds a DatePicker and a select button; nothing is stored
    // unless the button is pressed.
    final DatePicker dp = new DatePicker(this);
    Button b1 = new Button(this);
    b1.setText(R.string.select_button);
    LinearLayout v1 = new LinearLayout(this);
    v1.setOrientation(LinearLayout.VERTICAL);
    v1.addView(dp);
    v1.addView(b1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT));

    final Dialog d = new Dialog(this);
    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
    d.setContentView(v1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT));

    d.show();

    b1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

          // Replaces the container with a fresh MainFragment, then stores the chosen day under
          // "lastdate" at 00:01 local time.
          addFragment(R.id.scrollcontainer, "main", new MainFragment(), false);

        SharedPreferences dtPrefs = getBaseContext().getSharedPreferences("dttempprefs", Context.MODE_PRIVATE);
      // DatePicker months are zero-based like GregorianCalendar's, so getMonth passes through
      // unchanged.
      GregorianCalendar gc = new GregorianCalendar(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(),0, 1);
      dtPrefs.edit().putLong("lastdate", gc.getTimeInMillis()).apply();

      d.cancel();
      }
    });

  }

  public void aboutApp() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.title_activity_daily_text);
    builder.setMessage(R.string.about_dialog);
    builder.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    builder.show();
  }

  private void noNetDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.app_name);
    builder.setMessage(R.string.dialog_nonet);
    builder.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
      }
    });
    builder.show();

  }

}
