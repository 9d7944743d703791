package org.telderia.geek.bdviewer.gui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.SeekBar;

import org.telderia.geek.bdviewer.core.FileOperationListener;
import org.telderia.geek.bdviewer.gui.action.Action;
import org.telderia.geek.bdviewer.gui.action.Switch;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.option.AnimatedScrollSpeed;
import org.telderia.geek.bdviewer.gui.option.AutoScrollSpeed;
import org.telderia.geek.bdviewer.gui.option.BitmapPerPage;
import org.telderia.geek.bdviewer.gui.option.Border;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.CacheLocation;
import org.telderia.geek.bdviewer.gui.option.ComicBackKeyAction;
import org.telderia.geek.bdviewer.gui.option.ComicDoublePressAction;
import org.telderia.geek.bdviewer.gui.option.ComicLongPressAction;
import org.telderia.geek.bdviewer.gui.option.ComicViewDisplay;
import org.telderia.geek.bdviewer.gui.option.ComicsInfoFormat;
import org.telderia.geek.bdviewer.gui.option.ComicsTitlePosition;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.HighResolutionBitmapRange;
import org.telderia.geek.bdviewer.gui.option.PageNumberPosition;
import org.telderia.geek.bdviewer.gui.option.ProgressBarSize;
import org.telderia.geek.bdviewer.gui.option.ReadingOrientation;
import org.telderia.geek.bdviewer.gui.option.RotateDoublePages;
import org.telderia.geek.bdviewer.gui.option.ScaleFilter;
import org.telderia.geek.bdviewer.gui.option.ScrollStep;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;
import org.telderia.geek.bdviewer.gui.option.ThumbNailType;
import org.telderia.geek.bdviewer.gui.option.UpscaleSmallImage;
import org.telderia.geek.bdviewer.gui.option.Velocity;
import org.telderia.geek.bdviewer.gui.option.VolumeButtonAction;
import org.telderia.geek.bdviewer.library.db.LibraryDBListener;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public interface ChallengerImageView
  extends ChallengerView
{

  /**
   * Stop current animation
   */
  void stopAnimation();

  /**
   * @return the bitmapPerPage
   */
  BitmapPerPage getBitmapPerPage();

  /**
   * @return current bitmap width
   */
  int getCurrentBitmapWidth();

  /**
   * @return current bitmap height
   */
  int getCurrentBitmapHeight();

  /**
   * @return the border configuration
   */
  Border getBorder();

  /**
   * @return border cropping values
   */
  BorderCropping getBorderCropping();

  /**
   * @return the backKeyAction
   */
  ComicBackKeyAction getBackKeyActionOption();

  /**
   * @return long press action
   */
  ComicLongPressAction getLongPressActionOption();

  /**
   * @return double press action
   */
  ComicDoublePressAction getDoublePressActionOption();

  /**
   * @return volume button action
   */
  VolumeButtonAction getVolumeButtonActionOption();

  /**
   * Update paint
   * 
   * @param highResolution
   *          request high resolution
   * @param tempScale
   *          temp scale
   * @param focusX
   *          focus X
   * @param focusY
   *          focus Y
   */
  void updatePaint(boolean highResolution,
                   float tempScale,
                   float focusX,
                   float focusY);

  /**
   * @return display mode
   */
  ComicViewDisplay getComicDisplayMode();

  /**
   * Called when layout has changed
   */
  void onLayoutChanged();

  /**
   * @return paint
   */
  Paint getPaint();

  /**
   * @return gallery
   */
  Gallery getComicGallery();

  /**
   * @return gallery
   */
  Gallery getPageGallery();

  /**
   * Scroll to position page gallery
   */
  void updateSelectedItemInPageGallery();

  /**
   * Refresh gallery
   */
  void updateSelectedItemInComicGallery();

  /**
   * @return FittingType
   */
  FittingType getFittingType();

  /**
   * @return collection gallery
   */
  Gallery getCollectionGallery();

  /**
   * Scroll to position collection gallery
   */
  void updateSelectedItemInCollectionGallery();

  /**
   * Set file only if current file is not the same as parameter file
   * 
   * @param provider
   *          current provider
   * @param collectionUri
   *          file to open collection uri
   * @param comicUri
   *          file to open uri
   * @param entry
   *          provider entry
   * @param firstPage
   *          define if this method force first page while loading if a same
   *          file has been already open
   * @param orientation
   *          reading orientation
   */
  public boolean setImageFile(final Provider provider,
                              final String collectionUri,
                              final String comicUri,
                              final ProviderEntry entry,
                              final boolean firstPage,
                              ReadingOrientation orientation);

  /**
   * Determine if the file is the same
   * 
   * @param provider
   *          current provider
   * @param collectionUri
   *          file to open collection uri
   * @param comicUri
   *          file to open uri
   * @param entryName
   *          entry name
   * @param firstPage
   *          define if this method force first page while loading if a same
   *          file has been already open
   * @param orientation
   *          reading orientation
   * @return true if same file
   */
  boolean isSameFile(Provider provider,
                     String collectionUri,
                     String comicUri,
                     String entryName,
                     boolean firstPage,
                     ReadingOrientation orientation);

  /**
   * @param provider
   * @param collectionUri
   * @param comicUri
   * @param entryName
   * @param entry
   * @param book
   * @param orientation
   */
  public boolean setImageFile(final Provider provider,
                              final String collectionUri,
                              final String comicUri,
                              final String entryName,
                              final ProviderEntry entry,
                              final boolean book,
                              ReadingOrientation orientation);

  /**
   * Reset bitmap data
   * 
   * @param resetFilePath
   *          true to reload file on current page
   */
  public void resetBitmapData(final boolean resetFilePath);

  /**
   * Reset current delta bitmap
   */
  public void resetDeltaBitmap();

  /**
   * @return scrollingOrientation
   */
  ScrollingOrientation getScrollingOrientation();

  /**
   * @param scrollingOrientation
   *          the scrollingOrientation to set
   */
  int setScrollingOrientation(ScrollingOrientation scrollingOrientation);

  /**
   * Set cache location
   * 
   * @param cache
   *          cache location
   */
  @Override
  int setCacheLocation(final CacheLocation cache);

  /**
   * @param listener
   *          #PageListener
   */
  void setLastPageListener(final PageListener listener);

  /**
   * @param listener
   *          multiple image listener
   */
  void setMultipleImageListener(final ChallengerImageListener listener);

  /**
   * Remove all listeners to this component
   */
  void removeMultipleImageListener();

  /**
   * Remove all listeners to this component
   */
  void removeLastPageListener();

  /**
   * Set border
   * 
   * @param theme
   *          border
   */
  int setBorder(final Border theme);

  /**
   * @param borderCropping
   *          border cropping to set
   */
  int setBorderCropping(final BorderCropping borderCropping);

  public void onDraw(final Canvas canvas);

  boolean onTouch(View view,
                  MotionEvent event);

  /**
   * Reload current image file
   */
  void reloadImageFile();

  boolean setCurrentPage(final int page,
                         final boolean smooth);

  boolean post(Runnable runnable);

  /**
   * Update orientation
   * 
   * @param orientation
   *          orientation
   * @return true if anything has changed
   */
  boolean updateOrientation(final int orientation);

  /**
   * @return bitmap at the given offset
   * @param offset
   *          page offset
   * @param smallImage
   *          force small image
   */
  public DrawableItem getBitmap(final int offset,
                                final boolean smallImage);

  /**
   * @return mini bitmap at the given offset
   * @param offset
   *          page offset
   */
  public DrawableItem getMini(final int offset);

  /**
   * @return screen width
   */
  public int getScreenWidth();

  /**
   * @return screen height
   */
  public int getScreenHeight();

  /**
   * @return bitmap width
   */
  public int getBitmapWidth(final int offset);

  /**
   * @return bitmap height
   */
  public int getBitmapHeight(final int offset);

  public boolean isCurrentImageCourte();

  public boolean isImageCourte(final int offset);

  /**
   * @return current page
   */
  public int getCurrentPage();

  /**
   * @return nb of page
   */
  public int getPageCount();

  /**
   * Get drawing scale
   * 
   * @return scale
   */
  public float getScale();

  /**
   * @return bitmap scale
   */
  public float getBitmapScale();

  /**
   * Get current drawing orientation
   * 
   * @return current drawing orientation
   */
  public int getOrientation();

  /**
   * Set page number format
   * 
   * @param pageNumber
   *          page number format
   */
  public int setPageNumber(final ComicsInfoFormat pageNumber);

  /**
   * Get page seekbar
   * 
   * @return page seekbar
   */
  public SeekBar getPageSeekBar();

  /**
   * Set page number position
   * 
   * @param pageNumberPosition
   *          pageNumberPosition
   */
  public int setPageNumberPosition(final PageNumberPosition pageNumberPosition);

  /**
   * Set page number timeout
   * 
   * @param timeoutInSeconds
   *          timeout
   */
  public int setPageNumberTimeout(final long timeoutInSeconds);

  /**
   * Set reading orientation
   * 
   * @param orientation
   *          orientation
   */
  public int setReadingOrientation(final ReadingOrientation orientation);

  /**
   * Set comic title position
   * 
   * @param title
   *          comic title position
   */
  public int setComicsTitlePosition(final ComicsTitlePosition title);

  /**
   * Set comic title on first page only
   * 
   * @param onFirstPageOnly
   *          true to display title only on first page
   */
  public int setComicsTitleOnFirstPageOnly(final boolean onFirstPageOnly);

  /**
   * Set the drawing scale
   * 
   * @param scale
   *          scale
   */
  public int setScale(final float scale);

  /**
   * Called when the image at the given offset is loaded
   */
  public void onImageLoaded(final int offset);

  public int setHighResolutionBitmapRange(final HighResolutionBitmapRange range);

  public HighResolutionBitmapRange getHighResolutionBitmapRange();

  /**
   * Set bitmap per page
   */
  public int setBitmapPerPage(final BitmapPerPage selectedBitmapPerPage);

  /**
   * Set cache size
   * 
   * @param size
   *          cache size
   */
  public int setCacheSize(final long size);

  public long getCacheSize();

  /**
   * Enable or disable file cache
   * 
   * @param file
   *          true to enable
   */
  public int setFileCache(final boolean file);

  /**
   * @param value
   *          true to keep the screen on
   */
  public void setKeepScreenOn(final boolean value);

  /**
   * Définit si la gestion d'une action sur le back-key
   * 
   * @param action
   *          action
   */
  public int setBackKeyAction(final ComicBackKeyAction action);

  /**
   * Définit si la gestion d'une action sur long press
   * 
   * @param action
   *          action
   */
  public int setLongPressAction(final ComicLongPressAction action);

  /**
   * Définit si la gestion d'une action sur double press
   * 
   * @param action
   *          action
   */
  public int setDoublePressAction(final ComicDoublePressAction action);

  /**
   * Définit si la gestion d'une action sur le volume button
   * 
   * @param action
   *          action
   */
  public int setVolumeButtonAction(final VolumeButtonAction action);

  public void setImageResource(final int offset);

  public int setProgressBarSize(final ProgressBarSize progressBarSize);

  /**
   * @param scrollStep
   *          the scrollStep to set
   */
  public int setScrollStep(final ScrollStep scrollStep);

  public int setRotateDoublePages(final RotateDoublePages hint);

  /**
   * @param fittingType
   *          the fittingType to set
   */
  public int setFittingType(FittingType fittingType);

  /**
   * @param hint
   *          the upscaleSmallImage to set
   */
  public int setUpscaleSmallImage(final UpscaleSmallImage hint);

  /**
   * @param hint
   *          the bitmapMemoryProtection to set
   */
  public int setBitmapMemoryProtection(final boolean hint);

  /**
   * @param hint
   *          scale filter
   */
  public int setScaleFilter(final ScaleFilter hint);

  /**
   * @param velocity
   *          velocity
   */
  public int setVelocity(final Velocity velocity);

  /**
   * @param swipe
   *          swipe to set
   */
  public int setSwipe(final boolean swipe);

  /**
   * @param thumbNailType
   *          the thumbNailType to set
   */
  public int setThumbNailType(final ThumbNailType thumbNailType);

  /**
   * @param autoScrollSpeed
   *          the autoScrollSpeed to set
   */
  public int setAutoScrollSpeed(final AutoScrollSpeed autoScrollSpeed);

  /**
   * @param animatedScrollSpeed
   *          the animatedScrollSpeed to set
   */
  public int setAnimatedScrollSpeed(final AnimatedScrollSpeed animatedScrollSpeed);

  /**
   * Set the active filter
   * 
   * @param rotation
   *          active filter flag
   */
  public int setActiveFilter(final boolean rotation);

  /**
   * Set the zoom scale applied on double tap
   * 
   * @param scale
   *          the zoom scale
   */
  public void setDoubleTapZoomScale(final float scale);

  public float getDoubleTapZoomScale();

  public void fireFileOpened(Provider provider,
                             final String collectionUri,
                             final String comicUri,
                             final String entryName);

  @Override
  Action getBackKeyAction();

  public void fireImageLoaded(int page);

  public void fireMiniImageLoaded(int page);

  public void fireAllMiniImageLoaded();

  public ReadingOrientation getReadingOrientation();

  public boolean isFirstPage();

  public boolean isFirstPage(final int offset);

  public boolean isLastPage();

  public boolean isLastPage(final int offset);

  @Override
  public long getNextIssueId(long collectionId,
                             String comicFilePath);

  @Override
  public long getPreviousIssueId(long collectionId, String comicFilePath);

  public void toggleZoom(final PointF pointF,
                         final float scale);

  public RotateDoublePages getRotateDoublePages();

  public long getSwitchOffset(Switch nextSwitch);

  public void fireLayoutChanged();

  public long getPageNumberTimeout();

  public ComicsInfoFormat getPageNumber();

  public void collectionChanged(final LibraryDBListener.EventType eventType,
                                final long collectionId,
                                final long comicId);

  public void comicChanged(final LibraryDBListener.EventType eventType,
                           final long collectionId,
                           final long comicId,
                           final long issueId);

  public void libraryChanged(final LibraryDBListener.EventType eventType, final long libraryId);

  public ThumbNailType getThumbNailType();

  public PageNumberPosition getPageNumberPosition();

  public void setFileOperationListener(FileOperationListener fileOperationListener);

  public void removeFileOperationListener();

  @Override
  View getGalleryView();

  @Override
  View getView();

}
