/*
 * Preference screen that applies the shared display setup before its base class is created, then
 * tints the action bar with a fixed colour when the default view theme preference is COLORFUL. It
 * reapplies screen brightness on every resume and updates ChallengerViewer's on-top flag across
 * its lifecycle like the other custom activities.
 */
package org.telderia.geek.bdviewer.gui;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceActivity;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.option.DefaultViewTheme;

/**
 * Basic Preference Activity with theme and custom behaviour
 */
public class CustomPreferenceActivity
  extends PreferenceActivity
{

  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // customInit runs before super.onCreate here, so the theme and window feature settings are in
    // place before the base PreferenceActivity builds its layout.
    CustomActivity.customInit(this, false);
    super.onCreate(savedInstanceState);
    SharedPreferences sharedPreference = Preference.getPreference(this);

    String themeTemp = sharedPreference.getString(ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME,
                                                  DefaultViewTheme.DEFAULT.name());
    DefaultViewTheme viewTheme;
    try
    {
      // An unknown stored name falls back to DEFAULT, which is not COLORFUL and so leaves the
      // action bar untouched.
      viewTheme = DefaultViewTheme.valueOf(DefaultViewTheme.class, themeTemp);
    }
    catch (Exception e)
    {
      viewTheme = DefaultViewTheme.DEFAULT;
    }
    if (viewTheme == DefaultViewTheme.COLORFUL)
    {
      ActionBar actionBar = this.getActionBar();
      // Some device does not have action bar
      if (actionBar != null)
      {
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.summer_options)));
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
      }
    }
  }

  /**
   * @see android.app.Activity#onPause()
   */
  @Override
  public void onPause()
  {
    super.onPause();
    // Same rule as the other activities: the flag stays true only when the screen has gone
    // non-interactive.
    ChallengerViewer.setOnTopDisplay(!((PowerManager) getSystemService(POWER_SERVICE)).isInteractive());
  }

  /**
   * @see android.app.Activity#onResume()
   */
  @Override
  public void onResume()
  {
    // Brightness is reapplied on each resume, picking up any change to the stored value since the
    // screen was last shown.
    CustomActivity.setScreenBrightness(this);
    ChallengerViewer.setOnTopDisplay(true);
    super.onResume();
  }

  /**
   * @see android.app.Activity#onRestart()
   */
  @Override
  public void onRestart()
  {
    ChallengerViewer.setOnTopDisplay(true);
    super.onRestart();
  }

  /**
   * @see android.app.Activity#onStart()
   */
  @Override
  public void onStart()
  {
    ChallengerViewer.setOnTopDisplay(true);
    super.onStart();
  }

  @Override
  protected boolean isValidFragment(String fragmentName)
  {
    return true;
  }

}
