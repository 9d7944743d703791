/*
 * List activity for expandable groups that gets the same theme, fullscreen, action bar, brightness
 * and orientation setup as CustomActivity, without an overlayed title, and keeps
 * ChallengerViewer's on-top flag in step with its lifecycle.
 */
package org.telderia.geek.bdviewer.gui;

import android.app.ExpandableListActivity;
import android.os.Bundle;
import android.os.PowerManager;

import org.telderia.geek.bdviewer.ChallengerViewer;

/**
 * Basic Expandable list activity with theme and custom behaviour
 */
public class CustomExpandableListActivity
  extends ExpandableListActivity
{

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    CustomActivity.customInit(this, false);
  }

  /**
   * @see android.app.Activity#onPause()
   */
  @Override
  public void onPause()
  {
    super.onPause();
    // Clears the on-top flag unless the pause came with the screen going non-interactive.
    ChallengerViewer.setOnTopDisplay(!((PowerManager) getSystemService(POWER_SERVICE)).isInteractive());
  }

  /**
   * @see android.app.Activity#onResume()
   */
  @Override
  public void onResume()
  {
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

}
