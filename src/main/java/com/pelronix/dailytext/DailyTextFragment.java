/*
 * Fragment that only inflates fragment_daily_text without attaching it, leaving attachment to the
 * fragment manager.
 */
package com.pelronix.dailytext;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DailyTextFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_daily_text, container, false);

  }

}
