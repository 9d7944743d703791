package org.telderia.geek.bdviewer.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;

import java.io.File;

import org.telderia.geek.bdviewer.gui.action.Action;
import org.telderia.geek.bdviewer.gui.option.CacheLocation;
import org.telderia.geek.bdviewer.library.db.Bookmark;
import org.telderia.geek.bdviewer.library.db.Recent;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public interface ChallengerView
{

  long DELAY_BETWEEN_COMIC_UPDATE = 25L;

  /**
   * Apply options from preference
   * @param preference
   * @param bitmapUpdate
   * @param colorMode
   */
  void applyOption(SharedPreferences preference,
                   final boolean bitmapUpdate,
                   final int colorMode);

  public void setDefaultPage();

  /**
   * Set cache location
   * 
   * @param cache
   *          cache location
   */
  int setCacheLocation(final CacheLocation cache);

  /**
   * Get next comic sibling
   * 
   * @param collectionId
   *          collection identifier
   * @param uri
   *          comic uri
   * @return next comic sibling
   */
  public long getNextIssueId(final long collectionId,
                             final String uri);

  /**
   * Get current comic sibling
   * 
   * @param collectionId
   *          collection identifier
   * @param uri
   *          comic uri
   * @return previous comic sibling
   */
  long getPreviousIssueId(final long collectionId,
                          final String uri);

  /**
   * Share the cover of the current comic
   */
  public void shareCover();

  /**
   * @return current bookmark
   */
  public Bookmark getCurrentBookmark();

  /**
   * @return shared cover file
   */
  public File getSharedCoverFile();

  /**
   * @return the backKeyAction
   */
  Action getBackKeyAction();

  public long getCurrentComicId();

  public long getCurrentCollectionId();

  public Recent getRecent();

  /**
   * Refresh actions in preference
   */
  void refreshActions();

  /**
   * @param activity
   *          activity
   * @param layoutInflater
   *          layout inflater
   * @param preferences
   *          preferences
   * @return update color dialog
   */
  Dialog getUpdateColorDialog(final Activity activity,
                              final LayoutInflater layoutInflater,
                              final SharedPreferences preferences);

  void clear();

  void stop();

  void resume();

  void pause();

  void start();
  
  void  restart();
  
  void stopAll();
  
  void setLibraryAutoRefresh(boolean autoRefresh);

  View getGalleryView();

  void prepareShowGallery();

  void prepareHideGallery();

  public boolean isFileCacheActive();

  View getView();

  /**
   * Load preference in main thread
   * 
   * @param preference
   *          preference
   * @param bitmapUpdate
   *          bitmapUpdate
   * @param windowManager
   *          windowManager
   */
  void loadPreferenceInMainThreadBefore(SharedPreferences preference,
                                        final boolean bitmapUpdate,
                                        WindowManager windowManager);

  /**
   * Load preference in main thread
   * 
   * @param preference
   *          preference
   * @param bitmapUpdate
   *          bitmapUpdate
   * @param windowManager
   *          windowManager
   */
  void loadPreferenceInMainThreadAfter(SharedPreferences preference,
                                       final boolean bitmapUpdate,
                                       WindowManager windowManager);

  /**
   * Load preference
   * 
   * @param preference
   *          preference
   * @param bitmapUpdate
   *          bitmapUpdate
   * @param customThemeUpdate
   *          customThemeUpdate
   * @param windowManager
   *          windowManager
   */
  void loadPreference(SharedPreferences preference,
                      final boolean bitmapUpdate,
                      final boolean customThemeUpdate,
                      WindowManager windowManager);

  void open(final Provider provider,
            final ProviderEntry entry,
            final String path,
            SharedPreferences preferences,
            boolean entryChanged,
            WindowManager windowManager);

  void updateConfiguration(Configuration configuration);

  int getMenuResourceId();

  void prepareOptionsMenu(Menu menu);

  boolean onKeyDown(int keyCode,
                    KeyEvent event);

  boolean onKeyUp(int keyCode,
                  KeyEvent event);

  public boolean isDocumentLoaded();

}
