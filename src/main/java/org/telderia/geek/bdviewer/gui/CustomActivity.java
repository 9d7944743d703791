/*
 * Applies the user's stored display preferences to an activity and tracks whether the app is on
 * screen. customInit reads the shared preferences and, in order, picks the theme, sets fullscreen,
 * shapes the action bar, relaxes the main-thread policy, applies brightness and locks orientation;
 * the list and preference activities call it too. The lifecycle overrides keep ChallengerViewer's
 * on-top flag current, setting it before the framework callback on start, restart and resume, and
 * after it on pause.
 */
package org.telderia.geek.bdviewer.gui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.view.Window;
import android.view.WindowManager;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.option.LockOrientation;
import org.telderia.geek.bdviewer.gui.option.Theme;
import org.telderia.geek.bdviewer.gui.option.ToggleFullscreen;

/**
 * Basic activity with theme and custom behaviour
 */
public abstract class CustomActivity
  extends Activity
{

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // customInit requests a window feature, so it runs here before any setContentView a subclass
    // makes later in its own onCreate, since Android refuses feature requests once content is set.
    customInit(this, isOverlayedTitle());
  }

  public static void customInit(Activity activity,
                                boolean overlayedTitle)
  {
    // Only the first activity to get here is registered as the global context; later activities
    // leave it as it is.
    if (ChallengerViewer.getContext() == null)
    {
      ChallengerViewer.setContext(activity);
    }
    SharedPreferences preferences = Preference.getPreference(activity);
    String themeValue = preferences.getString(ChallengerViewer.PROPERTY_THEME,
                                              Theme.DEFAULT.name());
    Theme theme;
    try
    {
      // An unknown stored name makes valueOf throw, and the catch maps the two legacy fullscreen
      // names to their plain themes and any other value to DEFAULT, so a stale preference falls
      // back instead of propagating.
      theme = Theme.valueOf(Theme.class, themeValue);
    }
    catch (Exception e)
    {
      // Map legacy fullscreen theme names
      if ("DARK_FULLSCREEN".equals(themeValue))
      {
        theme = Theme.DARK;
      }
      else if ("LIGHT_FULLSCREEN".equals(themeValue))
      {
        theme = Theme.LIGHT;
      }
      else
      {
        theme = Theme.DEFAULT;
      }
    }
    int themeResource = theme.getResourceId();
    // A theme whose resource id is 0 is replaced by the default theme's resource.
    activity.setTheme(themeResource == 0 ? Theme.DEFAULT.getResourceId()
                                        : themeResource);

    boolean displayFullScreen = preferences.getBoolean(ChallengerViewer.PROPERTY_FULLSCREEN_MODE,
                                                       ToggleFullscreen.DEFAULT.isFullscreen());
    ChallengerViewer.setFullscreenMode(activity, displayFullScreen);

    // With an overlayed title, content draws under a bare action bar with no logo, icon, title,
    // background or shadow; otherwise the bar shows the up arrow and the title.
    if (overlayedTitle)
    {
      activity.getWindow()
              .requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
      ActionBar actionBar = activity.getActionBar();
      // Some device does not have action bar
      if (actionBar != null)
      {
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setBackgroundDrawable(null);
        actionBar.setDisplayShowCustomEnabled(false);

        // Remove shadow effect
        actionBar.setElevation(0);

      }
    }
    else
    {
      ActionBar actionBar = activity.getActionBar();
      // Some device does not have action bar
      if (actionBar != null)
      {
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
      }
    }

    // Allow all operations on main thread
    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll()
                                                                          .build();
    StrictMode.setThreadPolicy(policy);

    setScreenBrightness(activity);

    // Apply orientation
    String lockOrientationTemp = preferences.getString(ChallengerViewer.PROPERTY_LOCK_ORIENTATION,
                                                       LockOrientation.DEFAULT.name());
    LockOrientation lockOrientation;
    try
    {
      // An unknown stored orientation name falls back to LockOrientation.DEFAULT.
      lockOrientation = LockOrientation.valueOf(lockOrientationTemp);
    }
    catch (Exception e)
    {
      lockOrientation = LockOrientation.DEFAULT;
    }
    CoreHelper.setLockOrientation(activity, lockOrientation);
  }

  /**
   * Applies the stored brightness to this activity's window only; the window brightness is a
   * fraction, so the stored value is divided by 255.
   */
  public static void setScreenBrightness(Activity activity)
  {
    int screenBrightness = Preference.getPreference(activity)
                                     .getInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS,
                                             -1);
    // The default -1, and also 0, leave the window brightness unchanged; for example 128 gives 128
    // / 255, about 0.50.
    if (screenBrightness > 0)
    {
      Window window = activity.getWindow();
      WindowManager.LayoutParams layoutParams = window.getAttributes();
      layoutParams.screenBrightness = (float) screenBrightness / 255.0F;
      window.setAttributes(layoutParams);
    }
  }

  /**
   * @see android.app.Activity#onPause()
   */
  @Override
  public void onPause()
  {
    super.onPause();
    // The flag stays true only when the screen is no longer interactive, as when it turns off; a
    // pause for any other reason clears it.
    ChallengerViewer.setOnTopDisplay(!((PowerManager) getSystemService(POWER_SERVICE)).isInteractive());
  }

  /**
   * @see android.app.Activity#onResume()
   */
  @Override
  public void onResume()
  {
    // Set before the framework callback, so the activity already counts as on top while resume
    // runs.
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

  /**
   * Is this activity overlayed by top title
   * 
   * @return is this activity overlayed by top title
   */
  protected abstract boolean isOverlayedTitle();
}
