package org.telderia.geek.bdviewer.gui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.SeekBar;
import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.BitmapDecoderHelper;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.SafeAsyncTask;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.stats.BitmapSizeStat;
import org.telderia.geek.bdviewer.gui.action.Switch;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.gallery.GalleryBitmapAdapter;
import org.telderia.geek.bdviewer.gui.gallery.GalleryLibraryCollectionAdapter;
import org.telderia.geek.bdviewer.gui.gallery.GalleryLibraryComicAdapter;
import org.telderia.geek.bdviewer.gui.option.BitmapPerPage;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.HardwareAcceleration;
import org.telderia.geek.bdviewer.gui.option.RotateDoublePages;
import org.telderia.geek.bdviewer.gui.option.ScaleFilter;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;
import org.telderia.geek.bdviewer.gui.option.ShowMenu;
import org.telderia.geek.bdviewer.gui.option.ThumbNailType;
import org.telderia.geek.bdviewer.gui.option.ToggleNavigationBar;
import org.telderia.geek.bdviewer.gui.option.UpscaleSmallImage;
import org.telderia.geek.bdviewer.gui.page.BitmapDirectory;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.db.LibraryDBListener;
import org.telderia.geek.bdviewer.provider.BitmapCacheManager;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public abstract class AbstractChallengerImageView extends View implements View.OnTouchListener, ChallengerImageListener, LibraryDBListener, ChallengerImageView {

    protected static final Logger LOG = LoggerBuilder.getLogger(AbstractChallengerImageView.class.getName());

    /**
     * Build the cache item name
     * @param fileName file name
     * @param useEmbededThumbnail use embedded image
     * @param embeddedThumbnailType embedded image type
     * @param zoomFactor zoom factor
     * @param currentPage current page
     * @param fittingType fitting type
     * @param borderCropping border cropping
     * @param rotateDoublePages rotate pages
     * @param scaleFilter scale filter
     * @param upscaleSmallImage upscale image
     * @param bitmapPerPage bitmap per page
     * @param hardwareAcceleration hardware acceleration
     * @return the cache item name
     */
    public static String getCacheItemName(String fileName, boolean useEmbededThumbnail, ThumbNailType embeddedThumbnailType, float zoomFactor, int currentPage, FittingType fittingType, BorderCropping borderCropping, RotateDoublePages rotateDoublePages, ScaleFilter scaleFilter, UpscaleSmallImage upscaleSmallImage, BitmapPerPage bitmapPerPage, int hardwareAcceleration){
        StringBuilder sb = new StringBuilder();
        // With an embedded thumbnail the key holds the thumbnail type instead of the page number,
        // so all pages of a file share one thumbnail key per type.
        if(useEmbededThumbnail){
            sb.append(embeddedThumbnailType);
            sb.append("@");
        }
        else{
            sb.append(currentPage);
            sb.append("@");
        }
        if(BorderCropping.NO!=borderCropping){
            sb.append(borderCropping.name());
            sb.append("@");
        }
        if(BitmapPerPage.SINGLE!=bitmapPerPage){
            sb.append(bitmapPerPage.name());
            sb.append("@");
        }
        if(RotateDoublePages.NO!=rotateDoublePages){
            sb.append(rotateDoublePages.name());
            sb.append("@");
        }
        if(ScaleFilter.ANDROID_INTERNAL!=scaleFilter){
            sb.append(scaleFilter.name());
            sb.append("@");
        }
        if(upscaleSmallImage.isActive()){
            sb.append(upscaleSmallImage.name());
            sb.append("@");
        }
        // Only -1 and 2 leave the key unmarked; any other value adds the SOFTWARE tag, so such
        // bitmaps never share entries with those from the unmarked values.
        if(hardwareAcceleration!=-1 && hardwareAcceleration!=2){
            sb.append(HardwareAcceleration.SOFTWARE.name());
            sb.append("@");
        }
        // Bitmap configuration
        if(BitmapDecoderHelper.bitmapConfig!=null && BitmapDecoderHelper.bitmapConfig!=Bitmap.Config.RGB_565){
            sb.append(BitmapDecoderHelper.bitmapConfig.name());
            sb.append("@");
        }
        // BitmapFactory no limit
        if(BitmapDecoderHelper.noLimitResolution){
            sb.append("no_limit");
            sb.append("@");
        }
        sb.append(zoomFactor);
        sb.append("@");
        sb.append(fittingType);
        sb.append("@");
        // The file name comes last, after the fixed number of option fields.
        sb.append(fileName);
        return sb.toString();
    }

    /**
     * Get bitmap from cache
     * @param cacheManager cache manager
     * @param providerEntry provider entry
     * @param width width
     * @param height height
     * @param useEmbededThumbnail use embedded thumbnail
     * @param embeddedThumbnailType embedded thumbnail type
     * @param zoomFactor zoom factor
     * @param currentPage current page
     * @param fittingType fitting type
     * @param borderCropping border cropping
     * @param rotateDoublePages rotate pages
     * @param bitmapPerPage bitmap per page
     * @param scaleFilter scale filter
     * @param upscaleSmallImage upscale image
     * @param hardwareAcceleration hardware acceleration
     * @param bitmapSizeStat bitmap size stat
     * @return the cached bitmap
     */
    public static Bitmap getBitmapFromCache(BitmapCacheManager cacheManager, ProviderEntry providerEntry, int width, int height, boolean useEmbededThumbnail, ThumbNailType embeddedThumbnailType, float zoomFactor, int currentPage, FittingType fittingType, BorderCropping borderCropping, RotateDoublePages rotateDoublePages, BitmapPerPage bitmapPerPage, ScaleFilter scaleFilter, UpscaleSmallImage upscaleSmallImage, int hardwareAcceleration, BitmapSizeStat bitmapSizeStat){
        // With an embedded thumbnail, border cropping is forced to NO in the lookup key whatever
        // the current setting.
        return cacheManager.get(providerEntry.getCacheModule(), getCacheItemName(providerEntry.getCacheId(), useEmbededThumbnail, embeddedThumbnailType, zoomFactor, currentPage, fittingType, useEmbededThumbnail?BorderCropping.NO:borderCropping,rotateDoublePages, scaleFilter, upscaleSmallImage, bitmapPerPage, hardwareAcceleration), width, height, fittingType, bitmapSizeStat);
    }

    /**
     * Put bitmap in cache
     * @param cacheManager cache manager
     * @param providerEntry provider entry
     * @param useEmbededThumbnail use embedded thumbnail
     * @param embeddedThumbnailType embedded thumbnail type
     * @param zoomFactor zoom factor
     * @param currentPage current page
     * @param fittingType fitting type
     * @param borderCropping border cropping
     * @param rotateDoublePages rotate pages
     * @param scaleFilter scale filter
     * @param upscaleSmallImage upscale image
     * @param bitmapPerPage bitmap per page
     * @param hardwareAcceleration hardware acceleration
     * @param drawableItem the bitmap to save
     */
    public static final void putBitmapInCache(BitmapCacheManager cacheManager, ProviderEntry providerEntry, boolean useEmbededThumbnail, ThumbNailType embeddedThumbnailType, float zoomFactor, int currentPage, FittingType fittingType, BorderCropping borderCropping, RotateDoublePages rotateDoublePages, ScaleFilter scaleFilter, UpscaleSmallImage upscaleSmallImage, BitmapPerPage bitmapPerPage, int hardwareAcceleration, Bitmap drawableItem){
        // A null bitmap is ignored and nothing is cached.
        if(drawableItem!=null){
            cacheManager.add(providerEntry.getCacheModule(), getCacheItemName(providerEntry.getCacheId(), useEmbededThumbnail, embeddedThumbnailType, zoomFactor, currentPage, fittingType, borderCropping, rotateDoublePages, scaleFilter, upscaleSmallImage, bitmapPerPage, hardwareAcceleration), drawableItem);
        }
    }

    /** Provider */
    private Provider provider;
    /** Number of bitmap to display per page */
    protected BitmapPerPage bitmapPerPage = BitmapPerPage.DEFAULT;
    /** Image fitting type */
    protected FittingType fittingType = FittingType.DEFAULT;
    /** Tag to specify if the navigation bar is hidden */
    protected boolean navigationBarHidden = ToggleNavigationBar.DEFAULT.isHidden();
    /** Earliest times of the next gallery refreshes */
    private volatile long nextCollectionGalleryRefresh = System.nanoTime()-1L;
    /**
     * Starting one nanosecond in the past lets the first non-forced refresh of each gallery run at
     * once.
     */
    private volatile long nextComicGalleryRefresh = System.nanoTime()-1L;
    private volatile long nextPageGalleryRefresh = System.nanoTime()-1L;
    /** Executor responsible to refresh the gallery */
    private ExecutorService galleryRefreshExecutor = null;
    /** Tag to specify if a menu is opened */
    private boolean menuOpened = false;
    /** Task hiding the navigation bar */
    private final Runnable navigationBarHider = () -> {
        hideNavigationBar();
    };
    /** Page listener */
    private PageListener pageListener = null;
    /** Indicates if library has been refreshed */
    private final AtomicBoolean libraryRefreshed = new AtomicBoolean();
    /** Shared properties */
    protected final SharedPreferences preference;
    /** DB helper */
    private LibraryDBHelper dbHelper;
    /** Gallery */
    private final Gallery collectionGallery;
    private final GalleryLibraryCollectionAdapter collectionGalleryAdapter;
    private final Gallery comicGallery;
    private final GalleryLibraryComicAdapter comicGalleryAdapter;
    private final Gallery pageGallery;
    private final GalleryBitmapAdapter pageGalleryAdapter;
    private final Runnable refreshPageGalleryTask;

    /** Seekbar */
    private final SeekBar pageSeekBar;

    @Override
    public void setLibraryAutoRefresh(boolean autoRefresh) {
        // This only moves the flag from false to true. Turning auto-refresh off marks the library
        // as already refreshed, and turning it back on here never clears the flag.
        libraryRefreshed.compareAndSet(false, !autoRefresh);
    }

    // -------------------------------------------------------
    // Methods to manage the navigation bar
    // -------------------------------------------------------
    /**
     * Set the flag to see the navigation bar.
     * If it's hidden, a tap on a page will prompt the bar
     * @param toHide to hide or not
     * @return 0
     */
    public int setToggleNavigationBar(boolean toHide){
        // The preference is only written when the value really changes; apply() stores it
        // asynchronously.
        if(navigationBarHidden!=toHide){
            navigationBarHidden = toHide;
            SharedPreferences.Editor editor = preference.edit();
            editor.putBoolean(ChallengerViewer.PROPERTY_NAVIGATION_BAR_MODE, toHide);
            editor.apply();
        }
        return 0;
    }

    // -------------------------------------------------------
    // Methods to manage the navigation bar
    // -------------------------------------------------------
    /**
     * This method is called when the window visibility change
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Show the navigation bar
        showNavigationBar();
        // Hide the navigation bar after a delay if it is to be hidden
        if(navigationBarHidden){
            // The bar is always shown first, then hidden again after 2000 ms when the user wants
            // it hidden.
            this.getHandler().postDelayed(navigationBarHider, 2000);
        }
    }

    /**
     * Method used to change the immersive mode of the view.
     * @param visible whether the navigation bar is to be shown
     */
    private void setNavigationBarVisibility(boolean visible){
        // Update the navigation bar with the new value
        final int targetNavigationBarMode = visible?0:
                    View.SYSTEM_UI_FLAG_IMMERSIVE |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN;
        // True when the view already carries exactly the target flags. Together with visible, this
        // decides whether the pending auto-hide is restarted.
        boolean currentMode = targetNavigationBarMode==this.getSystemUiVisibility();
        // Update actionbar
        String showMenuString = this.preference.getString(ChallengerViewer.PROPERTY_SHOW_MENU, ShowMenu.DEFAULT.name());
        ShowMenu showMenu;
        try{
            // An unknown or stale stored name makes valueOf throw, and the default is used
            // instead.
            showMenu = ShowMenu.valueOf(showMenuString);
        }
        catch(Exception e){
            showMenu = ShowMenu.DEFAULT;
        }
        // The view's context must be an Activity for this cast to succeed.
        ActionBar actionBar = ((Activity)this.getContext()).getActionBar();
        if(actionBar!=null){
            // With SHOW the action bar stays visible whatever the navigation bar does. Otherwise
            // it follows the navigation bar.
            if(showMenu==ShowMenu.SHOW){
                if(!actionBar.isShowing()){
                    actionBar.show();
                }
            }
            else if(visible){
                actionBar.show();
            }
            else{
                actionBar.hide();
            }
        }

        if(currentMode || visible){
            Handler handler = this.getHandler();
            if(handler!=null){
                // The same Runnable instance is posted everywhere, so this cancels any pending
                // hide before a new 2000 ms delay is scheduled. This keeps at most one hide
                // pending.
                handler.removeCallbacks(this.navigationBarHider);
                // No automatic hiding while a menu is open.
                if(!menuOpened && this.navigationBarHidden){
                    handler.postDelayed(navigationBarHider, 2000);
                }
            }
        }
        // The flags are applied only after the action bar and the pending hide have been updated.
        this.setSystemUiVisibility(targetNavigationBarMode);
    }

    /*
     * (non-Javadoc)
     * @see org.telderia.geek.bdviewer.gui.ChallengerImageView#isDocumentLoaded()
     */
    @Override
    public boolean isDocumentLoaded() {
        if(this.bitmapPerPage!=null){
            BitmapDirectory directory = this.bitmapPerPage.getBitmapDirectory();
            // A document counts as loaded only when its directory holds at least one bitmap.
            return directory!=null && directory.getBitmapCount()>0;
        }
        return false;
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.gui.ChallengerImageView#updateSelectedItemInPageGallery()
     */
    @Override
    public void updateSelectedItemInPageGallery() {
        int pageIndex = this.getCurrentPage();
        this.pageGalleryAdapter.setReadIndex(pageIndex);
        this.pageGalleryAdapter.notifyDataSetChanged();
        this.pageGallery.setSelection(pageIndex);
        // The seek bar works on the 0-based page index, so the maximum is the last index. Example:
        // 10 pages give the range 0..9.
        this.pageSeekBar.setMax(this.getPageCount()-1);
        this.pageSeekBar.setProgress(pageIndex);
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.gui.ChallengerImageView#updateSelectedItemInComicGallery()
     */
    @Override
    public void updateSelectedItemInComicGallery() {
        // In case we are between a folder/comic, select the comic
        if(this.provider==null || this.provider.isHierarchical()){
            String fileName = this.preference.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, null);
            String folderName = this.preference.getString(ChallengerViewer.PROPERTY_CURRENT_FOLDER, null);
            if(folderName!=null){
                if(fileName!=null){
                    // A separator is added only when the folder lacks one. Example: "/comics" and
                    // "a.cbz" give "/comics/a.cbz", and "/comics/" gives the same.
                    folderName += (folderName.endsWith(File.separator)?"":File.separator) + fileName;
                }
                // Get collections
                List<Long> collectionIds = this.comicGalleryAdapter.getCurrentCollectionIds();
                if(collectionIds!=null && collectionIds.size()>0 && this.dbHelper!=null){
                    // The first collection that contains the comic wins; the others are not
                    // searched.
                    for(Long collectionId : collectionIds){
                        Comic comic = this.dbHelper.findComic(folderName, collectionId);
                        if(comic!=null){
                            int position = this.comicGalleryAdapter.getPosition(comic.getComicId());
                            this.comicGallery.setSelection(position);
                            break;
                        }
                    }
                }
            }
        }
        // In case we are in a comic gallery, select the current comic only if it is not an hierarchical provider
        else{
            long comicId = this.getCurrentComicId();
            // -1 means there is no current comic, and the selection is left unchanged.
            if(comicId!=-1L){
                int position = this.comicGalleryAdapter.getPosition(comicId);
                this.comicGallery.setSelection(position);
            }
        }
    }

    /**
     * Method called to update the selected item in collection gallery
     */
    @Override
    public void updateSelectedItemInCollectionGallery(){
        List<Long> collectionIds = this.comicGalleryAdapter.getCurrentCollectionIds();
        if(collectionIds!=null && collectionIds.size()>0){
            // Only the first collection is selected when the comic belongs to several.
            Long collectionId = collectionIds.get(0);
            int position = this.collectionGalleryAdapter.getPosition(collectionId);
            // -1 means the collection is not in the adapter, and the selection is left unchanged.
            if(position!=-1){
                this.collectionGallery.setSelection(position);
            }
        }
    }

    /**
     * Refresh the collection gallery, at most once per second unless forced
     * @param force refresh immediately
     */
    private void refreshCollectionGallery(boolean force){
        // Unlike the comic and page galleries, the throttle time is read and set inside the posted
        // runnable, so the check happens when the message runs rather than when it is posted.
        synchronized(this.collectionGallery){
            if(force){
                this.post(()->{
                    // 1000000000 ns is one second. A forced refresh also delays the next
                    // non-forced one by a second.
                    this.nextCollectionGalleryRefresh = System.nanoTime()+1000000000L;
                    try{
                        ExecutorService galleryRefreshExecutor = AbstractChallengerImageView.this.galleryRefreshExecutor;
                        SafeAsyncTask<Long,Void,Void> refreshTask = this.createCollectionGalleryRefreshTask();
                        // Without a running executor the task falls back to the UI-thread path
                        // rather than being dropped.
                        if(galleryRefreshExecutor==null || galleryRefreshExecutor.isShutdown()){
                            // The parameter is the delay in milliseconds before refreshing: 0 when
                            // forced, 1000 otherwise.
                            refreshTask.executeInUIThread(new Long[]{0L});
                        }
                        else{
                            refreshTask.executeOnExecutorFromUIThread(galleryRefreshExecutor, new Long[]{0L});
                        }
                    }
                    catch(Exception e){
                        AbstractChallengerImageView.LOG.error("Unable to add task in executor",e);
                    }
                });
            }
            else{
                this.post(()->{
                    long currenTime = System.nanoTime();
                    // Calls within a second of the last accepted refresh are dropped, not queued.
                    if(currenTime >= this.nextCollectionGalleryRefresh){
                        this.nextCollectionGalleryRefresh = currenTime+1000000000L;
                        try{
                            ExecutorService galleryRefreshExecutor = AbstractChallengerImageView.this.galleryRefreshExecutor;
                            SafeAsyncTask<Long,Void,Void> refreshTask = this.createCollectionGalleryRefreshTask();
                            if(galleryRefreshExecutor==null || galleryRefreshExecutor.isShutdown()){
                                refreshTask.executeInUIThread(new Long[]{1000L});
                            }
                            else{
                                refreshTask.executeOnExecutorFromUIThread(galleryRefreshExecutor, new Long[]{1000L});
                            }
                        }
                        catch(Exception e){
                            AbstractChallengerImageView.LOG.error("Unable to add task in executor",e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Refresh the comic gallery, at most once per second unless forced
     * @param force refresh immediately
     */
    private void refreshComicGallery(boolean force){
        // The lock makes the time check and update atomic between callers on different threads.
        synchronized(this.comicGallery){
            long currenTime = System.nanoTime();
            if(force){
                this.nextComicGalleryRefresh = currenTime+1000000000L;
                this.post(()->{
                    try{
                        ExecutorService galleryRefreshExecutor = AbstractChallengerImageView.this.galleryRefreshExecutor;
                        SafeAsyncTask<Long,Void,Void> refreshTask = this.createComicGalleryRefreshTask();
                        if(galleryRefreshExecutor==null || galleryRefreshExecutor.isShutdown()){
                            refreshTask.executeInUIThread(new Long[]{0L});
                        }
                        else{
                            refreshTask.executeOnExecutorFromUIThread(galleryRefreshExecutor, new Long[]{0L});
                        }
                    }
                    catch(Exception e){
                        AbstractChallengerImageView.LOG.error("Unable to add task in executor",e);
                    }
                });
            }
            else if(currenTime >= this.nextComicGalleryRefresh){
                this.nextComicGalleryRefresh = currenTime+1000000000L;
                this.post(()->{
                    try{
                        ExecutorService galleryRefreshExecutor = AbstractChallengerImageView.this.galleryRefreshExecutor;
                        SafeAsyncTask<Long,Void,Void> refreshTask = this.createComicGalleryRefreshTask();
                        if(galleryRefreshExecutor==null || galleryRefreshExecutor.isShutdown()){
                            refreshTask.executeInUIThread(new Long[]{1000L});
                        }
                        else{
                            refreshTask.executeOnExecutorFromUIThread(galleryRefreshExecutor, new Long[]{1000L});
                        }
                    }
                    catch(Exception e){
                        AbstractChallengerImageView.LOG.error("Unable to add task in executor",e);
                    }
                });
            }
        }
    }

    /**
     * Method called to refresh page gallery
     * @param force refresh immediately
     */
    protected void refreshPageGallery(boolean force){
        synchronized(this.pageGallery){
            long currenTime = System.nanoTime();
            if(force){
                this.nextPageGalleryRefresh = currenTime+1000000000L;
                // The page gallery uses a single shared Runnable. A forced refresh posts it at
                // once; a throttled one posts it with a 1000 ms delay instead of sleeping in the
                // background.
                this.post(this.refreshPageGalleryTask);
            }
            else if(currenTime >= this.nextPageGalleryRefresh){
                this.nextPageGalleryRefresh = currenTime+1000000000L;
                this.postDelayed(this.refreshPageGalleryTask, 1000L);
            }
        }
    }

    /**
     * Create a task refreshing the collection gallery
     * @return the task
     */
    private SafeAsyncTask<Long, Void, Void> createCollectionGalleryRefreshTask() {
        return new SafeAsyncTask<Long, Void, Void>() {
            @Override
            protected Void doInBackground(Long... params) {
                // The parameter is the delay in milliseconds; 0 or less skips the wait.
                long l = params[0].longValue();
                if(l>0){
                    try{
                        Thread.sleep(l);
                    } catch(InterruptedException e){
                        // If interrupted, the interrupt flag is restored and the refresh still
                        // runs.
                        Thread.currentThread().interrupt();
                    }
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result){
                // The adapter is refreshed before the gallery is notified of the new data.
                AbstractChallengerImageView.this.collectionGalleryAdapter.refresh();
                AbstractChallengerImageView.this.collectionGalleryAdapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Create a task refreshing the comic gallery
     * @return the task
     */
    private SafeAsyncTask<Long, Void, Void> createComicGalleryRefreshTask() {
        return new SafeAsyncTask<Long, Void, Void>() {
            @Override
            protected Void doInBackground(Long... params) {
                long l = params[0].longValue();
                if(l>0){
                    try{
                        Thread.sleep(l);
                    } catch(InterruptedException e){
                        Thread.currentThread().interrupt();
                    }
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result){
                AbstractChallengerImageView.this.comicGalleryAdapter.refresh();
                AbstractChallengerImageView.this.comicGalleryAdapter.notifyDataSetChanged();
            }
        };
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Only pointer sources such as a mouse are handled here; other events go to the
        // superclass.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER)!=0) {
          switch (event.getAction()) {
            // process the scroll wheel movement
            case MotionEvent.ACTION_SCROLL:
                float v = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                float h = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
                if(v!=0|| h!=0){
                    // Both axes are summed. Example: v=1 and h=0 gives PREVIOUS, v=-1 gives NEXT.
                    // If they cancel out, for instance v=1 and h=-1, the sum is 0 and NEXT is
                    // chosen.
                    this.goToNextPrevious((v+h)>0?Switch.PREVIOUS:Switch.NEXT);
                }
                // The scroll event is consumed even when both axes are zero.
                return true;
          }
        }
        return super.onGenericMotionEvent(event);
    }

    // -------------------------------------------------------
    // Methods to toggle the navigation bar
    // -------------------------------------------------------
    /**
     * Hide the navigation bar
     */
    protected void hideNavigationBar(){
        if(CoreHelper.hasNavigationBar(this.getContext())){
            // Hiding happens only when the user chose to hide the bar; showing is always done.
            if(navigationBarHidden){
                this.setNavigationBarVisibility(false);
            }
        }
    }

    /**
     * Show the navigation bar
     */
    protected void showNavigationBar(){
        if(CoreHelper.hasNavigationBar(this.getContext())){
            this.setNavigationBarVisibility(true);
        }
    }

    // -------------------------------------------------------
    // Shared methods
    // -------------------------------------------------------
    /**
     * This methods transforms the current point to take into account the
     * fitting
     * @param currentPoint the point on the view
     * @return the point shifted by the centering offset of the current page
     */
    protected PointF translatePoint(PointF currentPoint){
        // Removes the centering offset of the current page so touch points can be related to the
        // image. Missing or virtual drawables, and fitting types not listed below, get no shift.
        int screenWidth = getViewWidth();
        int screenHeight = getViewHeight();
        int currentPage = getCurrentPage();
        int deltaX = 0;
        int deltaY = 0;
        DrawableItem currentDrawable = this.getBitmap(currentPage, false);
        if(currentDrawable!=null && !currentDrawable.isVirtual()){
            FittingType currentFittingType = this.getFittingType();
            ScrollingOrientation scrollingOrientation = this.getScrollingOrientation();
            // Drawable size
            float originalWidth = currentDrawable.getWidth(screenWidth, screenHeight, scrollingOrientation);
            float originalHeight = currentDrawable.getHeight(screenWidth, screenHeight, scrollingOrientation);
            switch (currentFittingType) {
                case FIT_TO_SCREEN:
                case STRETCH_TO_SCREEN:
                    // The cast to float avoids integer division of the screen ratio.
                    float panelScaleFactor = (float)screenWidth/(float)screenHeight;
                    float imageScaleFactor = originalWidth/originalHeight;
                    // An image wider than the screen is scaled to the width and centered
                    // vertically. Example: screen 1000x500, image 800x200 gives scale 1.25, scaled
                    // height 250, deltaY = (500-250)/2 = 125.
                    if(imageScaleFactor>panelScaleFactor){
                        float widthScaleFactor = screenWidth/originalWidth;
                        deltaX = 0;
                        // With vertical scrolling, pages follow each other vertically, so no
                        // vertical centering offset applies.
                        if(scrollingOrientation!=ScrollingOrientation.VERTICAL){
                            // The cast truncates toward zero, so offsets are whole pixels.
                            deltaY = (int)((screenHeight - (originalHeight * widthScaleFactor))/2f);
                        }
                    }
                    else{
                        float heightScaleFactor = screenHeight/originalHeight;
                        // The horizontal offset is applied only with vertical scrolling.
                        if(scrollingOrientation==ScrollingOrientation.VERTICAL){
                            deltaX = (int)((screenWidth - (originalWidth * heightScaleFactor))/2f);
                        }
                        deltaY = 0;
                    }
                    break;
                case FIT_TO_WIDTH:
                    float widthScaleFactor = screenWidth/originalWidth;
                    deltaX = 0;
                    if(scrollingOrientation!=ScrollingOrientation.VERTICAL){
                        deltaY = (int)((screenHeight - (originalHeight * widthScaleFactor))/2f);
                    }
                    break;
                case FIT_TO_HEIGHT:
                    float heightScaleFactor = screenHeight/originalHeight;
                    if(scrollingOrientation==ScrollingOrientation.VERTICAL){
                        deltaX = (int)((screenWidth - (originalWidth * heightScaleFactor))/2f);
                    }
                    deltaY = 0;
                    break;
            }
        }
        return new PointF(currentPoint.x-deltaX, currentPoint.y-deltaY);
    }

    /**
     * Fire page event
     * @param isDefaultPage whether the current page is the default one
     */
    protected void fireDefaultPageEvent(boolean isDefaultPage){
        // A page listener must be set before this is called.
        this.pageListener.onDefaultPage(isDefaultPage);
    }
}
