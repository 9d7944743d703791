package org.telderia.geek.bdviewer.gui;

import android.content.SharedPreferences;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Gallery;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.ImageCache;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.stats.BitmapSizeStat;
import org.telderia.geek.bdviewer.core.thread.BalkingThreadService;
import org.telderia.geek.bdviewer.core.thread.CustomThread;
import org.telderia.geek.bdviewer.gui.action.Action;
import org.telderia.geek.bdviewer.gui.action.ActionRepository;
import org.telderia.geek.bdviewer.gui.action.AnimatedScrollerAction;
import org.telderia.geek.bdviewer.gui.action.AutoScrollerAction;
import org.telderia.geek.bdviewer.gui.action.DoublePressActionWrapper;
import org.telderia.geek.bdviewer.gui.action.LongPressActionWrapper;
import org.telderia.geek.bdviewer.gui.action.NextPreviousPageAction;
import org.telderia.geek.bdviewer.gui.action.Switch;
import org.telderia.geek.bdviewer.gui.action.ZoomAction;
import org.telderia.geek.bdviewer.gui.gallery.GalleryBitmapAdapter;
import org.telderia.geek.bdviewer.gui.gallery.GalleryLibraryCollectionAdapter;
import org.telderia.geek.bdviewer.gui.gallery.GalleryLibraryComicAdapter;
import org.telderia.geek.bdviewer.gui.option.BitmapPerPage;
import org.telderia.geek.bdviewer.gui.option.CacheLocation;
import org.telderia.geek.bdviewer.gui.option.ComicBackKeyAction;
import org.telderia.geek.bdviewer.gui.option.ComicDoublePressAction;
import org.telderia.geek.bdviewer.gui.option.ComicLongPressAction;
import org.telderia.geek.bdviewer.library.db.Collection;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.db.LibraryDBListener;
import org.telderia.geek.bdviewer.provider.BitmapCacheManager;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.opds.model.StreamDownloadLink;

public abstract class AbstractChallengerImageView extends View implements View.OnTouchListener, ChallengerImageListener, LibraryDBListener, ChallengerImageView {
	/** Default logger. */
	protected static final Logger LOG = LoggerBuilder.getLogger(AbstractChallengerImageView.class.getName());
	
	/**
	 * Paint with bitmap filtering.
	 */
	private static final Paint FILTERED_BITMAP_PAINT = new Paint(Paint.FILTER_BITMAP_FLAG);
	
	
	
	/**
	 * Boolean for active filtering.
	 */
	private boolean activeFilter;
	
	/**
	 * Executor for gallery refresh.
	 */
	private ExecutorService galleryRefreshExecutor = null;
	
	/**
	 * Size of the currently seen bitmap in memory.
	 */
	private BitmapSizeStat stat = null;
	
	/**
	 * Current cached bitmap manager 
	 */
	protected static BitmapCacheManager cacheManager;
	
	/**
	 * Service to persist current index in preference.
	 */
	private ExecutorService updateIndexInPreferenceThreadService = null;
	
	/**
	 * Database working thread service.
	 */
	private BalkingThreadService dbThreadService = null;
	
	/**
	 * Database helper for library purpose.
	 */
	private LibraryDBHelper dbHelper;
	
	/**
	 * Executor for a pending refresh of the library.
	 */
	private ExecutorService libraryRefreshExecutor = null;
	
	
	
	/**
	 * Cache location.
	 */
	private CacheLocation cacheLocation = CacheLocation.DEFAULT;
	
	/**
	 * Bitmap per page mode.
	 */
	protected BitmapPerPage bitmapPerPage = BitmapPerPage.DEFAULT;
	
	/**
	 * Auto scroller action.
	 */
	protected AutoScrollerAction autoScroller = null;
	
	/**
	 * Animated scroller action.
	 */
	protected AnimatedScrollerAction animatedScroller = null;
	
	/**
	 * Double press action.
	 */
	protected ComicDoublePressAction doublePressActionOption = ComicDoublePressAction.DEFAULT;
	
	/**
	 * Double press action.
	 */
	protected Action doublePressAction = null;
	
	/**
	 * Long press action.
	 */
	protected ComicLongPressAction longPressActionOption = ComicLongPressAction.DEFAULT;
	
	/**
	 * Long press action.
	 */
	protected Action longPressAction = null;
	
	/**
	 * Back key action.
	 */
	protected ComicBackKeyAction backKeyActionOption = ComicBackKeyAction.DEFAULT;
	
	/**
	 * Back key action.
	 */
	protected Action backKeyAction = null;
	
	/**
	 * Preferences.
	 */
	protected final SharedPreferences preference;
	
	/**
	 * Paint object used to draw bitmap.
	 * Change this paint to activate color filtering.
	 */
	protected Paint paint = FILTERED_BITMAP_PAINT;
	
	
	/**
	 * Thread executor for bitmap management.
	 */
	private ExecutorService bitmapExecutor = null;
	
	/**
	 * Collection gallery view.
	 */
	private final Gallery collectionGallery;
	
	/**
	 * Collection gallery.
	 */
	private final GalleryLibraryCollectionAdapter collectionGalleryAdapter;
	
	/**
	 * Comic gallery view.
	 */
	private final Gallery comicGallery;
	
	/**
	 * Comic gallery.
	 */
	private final GalleryLibraryComicAdapter comicGalleryAdapter;
	
	/**
	 * Page gallery view.
	 */
	private final Gallery pageGallery;
	
	/**
	 * Page gallery.
	 */
	private final GalleryBitmapAdapter pageGalleryAdapter;
	
	/**
	 * Name of the current archive.
	 */
	private String archiveName;
	
	/**
	 * Current folder.
	 */
	private String folder;
	
	/**
	 * Current provider.
	 */
	private Provider provider;

	
	
	/**
	 * @see android.view.View#setKeepScreenOn(boolean)
	 */
	@Override
	public void setKeepScreenOn(final boolean keepScreenOn) {
		super.setKeepScreenOn(keepScreenOn);
	}
	
	

	@Override
	public void updatePaint(final boolean addFilter, final float hue, final float saturation, final float brightness) {
		if (addFilter) {
			final ColorMatrixColorFilter colorMatrix = getColorMatrix(hue, saturation, brightness);
			// A new Paint is built so that the color filter never lands on the shared static
			// paint.
			paint = new Paint();
			paint.setColorFilter(colorMatrix);
		} else {
			paint = FILTERED_BITMAP_PAINT;
		}
		// FILTERED_BITMAP_PAINT is a static instance shared by every view, so when no color filter
		// is active this call changes the filter flag for all of them. A fresh Paint from the
		// color branch starts without FILTER_BITMAP_FLAG, so the flag has to be reapplied after
		// either branch.
		paint.setFilterBitmap(activeFilter);
		fireLayoutChanged();
	}

	@Override
	public int setActiveFilter(final boolean activFilter) {
		activeFilter = activFilter;
		// Returns 2 only when the current paint's flag was changed, and 0 otherwise.
		if (activFilter != paint.isFilterBitmap()) {
			paint.setFilterBitmap(activeFilter);
			return 2;
		}		
		
		return 0;
	}

	@Override
	public int setBitmapPerPage(final BitmapPerPage bitmapPerPageWay) {
		int ret = 0;
		
		// A null or unchanged mode returns 0 with no preference write and no page regeneration.
		if (bitmapPerPage == bitmapPerPageWay || bitmapPerPageWay == null) {
			return 0;
		}
		
		bitmapPerPage = bitmapPerPageWay;
		// stat is dereferenced here and must already be set before a mode change, or this throws.
		bitmapPerPage.getBitmapDirectory().setBitmapSizeStat(stat);
		bitmapPerPage.getBitmapDirectory().setBitmapMemoryProtection(stat.isActive());
		
		final SharedPreferences.Editor edit = preference.edit();
		edit.putString(ChallengerViewer.PROPERTY_BITMAP_PER_PAGE, bitmapPerPageWay.name());
		edit.apply();
		
		// Regenerate all pages.
		refreshPageGallery(true);
		
		ret = 1;
	
		return ret;
	}
	

	@Override
	public int setCacheLocation(final CacheLocation cacheLocationWay) {
		if (cacheLocation != cacheLocationWay) {	
			// Read before the manager is replaced so that the new manager keeps the same maximum
			// size.
			final long oldMaxSize = cacheManager.getCacheSize();	
			
			File cacheFolder = null;
			
			switch (cacheLocationWay) {
			case LOCAL:
				cacheFolder = getContext().getCacheDir();
				break;
			case INTERNAL_SDCARD:
				final String internalFolder = CoreHelper.getInternalSdFolder(getContext());
				if (internalFolder != null) {
					cacheFolder = getFolderForModule(internalFolder);
				}
				break;
			case EXTERNAL_SDCARD:
				// The external card is looked up from the internal card path. When no internal
				// card is found, cacheFolder stays null and the location is left unchanged.
				final String internalSDCard = CoreHelper.getInternalSdFolder(getContext());
				if (internalSDCard != null) {
					final String externalSDCard = CoreHelper.getExternalSdFolder(getContext(), internalSDCard);
					if (externalSDCard != null) {
						cacheFolder = getFolderForModule(externalSDCard);
					} else {
						// Default.
						cacheFolder = getFolderForModule(internalSDCard);
					}
				}
				break;
			default:
				break;
			}
			
			// If the cache folder can not be found, do not use it.
			if (cacheFolder != null && cacheFolder.exists() && CoreHelper.canWriteFileInFolder(cacheFolder)) {
				cacheLocation = cacheLocationWay;
				final SharedPreferences.Editor edit = preference.edit();
				edit.putString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, cacheFolder.getAbsolutePath());
				edit.apply();
				final String currentCachePath = cacheManager.getRootFolder();
				final boolean isActivated = cacheManager.isActivated();
				// The manager is replaced only when its root differs from the new folder. When the
				// manager has no root folder, only the preference is updated.
				if (currentCachePath != null && !currentCachePath.equals(cacheFolder.getAbsolutePath())) {
					final BitmapCacheManager oldManager = cacheManager;
					cacheManager = new BitmapCacheManager(cacheFolder, oldMaxSize, isActivated);
					// The static field already points to the new manager, so new work goes to the
					// new folder while the old one is cleaned off the calling thread.
					final CustomThread t = new CustomThread() {
						@Override
						public void run() {
							// Clear old cache.
							oldManager.clean();			
						}
					};
					t.start();
				}
			}
		}
		return 0;
	}
	
	/**
	 * Builds <folderName>/ChallengerComicsViewer/cache, creating the folders as needed. For
	 * example, "/mnt/sdcard" gives "/mnt/sdcard/ChallengerComicsViewer/cache". Returns null for a
	 * null name, when creation fails, or when the folder is not writable.
	 */
	public static File getFolderForModule(final String folderName) {
		if (folderName != null) {
			final File f = new File(folderName, "ChallengerComicsViewer");
			if (!f.exists()) {
				f.mkdirs();
			}
			if (f.exists()) {
				final File cacheFile = new File(f, "cache");
				if (!cacheFile.exists()) {
					cacheFile.mkdirs();
				}
				
				if (cacheFile.exists()) {
					// Create no media file to prevent android scan.
					final File noMedia = new File(cacheFile, ".nomedia");
					if (!noMedia.exists()) {
						try {
							// A failure is only logged, and the cache folder is still returned if
							// it is writable.
							noMedia.createNewFile();
						} catch (IOException e) {
							LOG.warn("Unable to create .nomedia file.", e);
						}
					}
					
					if (CoreHelper.canWriteFileInFolder(cacheFile)) {
						return cacheFile;
					}
				}
			}			
		}
		return null;
	}
	
	@Override
	public int setBitmapMemoryProtection(final boolean protectionEnabled) {
		// Returns 1 only when the protection state actually changed, and 0 otherwise.
		if (protectionEnabled != stat.isActive()) {
			stat.setActive(protectionEnabled);
			getBitmapPerPage().getBitmapDirectory().setBitmapMemoryProtection(protectionEnabled);
			return 1;
		}
		return 0;
	}
	
	
	
	@Override
	public void clear() {
		// Each gallery and adapter is checked for null, so this can run on a partly built view.
		if (collectionGallery != null) {
			collectionGallery.destroyDrawingCache();
		}
		if (collectionGalleryAdapter != null) {
			collectionGalleryAdapter.notifyDataSetInvalidated();
			collectionGalleryAdapter.clear();
		}
		
		if (comicGallery != null) {
			comicGallery.destroyDrawingCache();
		}
		if (comicGalleryAdapter != null) {
			comicGalleryAdapter.notifyDataSetInvalidated();
			comicGalleryAdapter.clear();
		}
		
		if (pageGallery != null) {
			pageGallery.destroyDrawingCache();
		}
		if (pageGalleryAdapter != null) {
			pageGalleryAdapter.notifyDataSetInvalidated();
			pageGalleryAdapter.clear();
		}
	}
	
	
	@Override
	public void stopAll() {
		stopAnimation();
		
		// The helper is nulled so that the id lookups afterwards return -1 instead of using a
		// closed database.
		if (dbHelper != null) {
			try {
				dbHelper.close();
			} catch (Throwable t) {
				LOG.error("Error while closing db helper.", t);
			}
			dbHelper = null;
		}
		
		// Remove scheduled actions.
		if (autoScroller != null) {
			autoScroller.stop();
		}
		if (animatedScroller != null) {
			animatedScroller.stop();
		}
			
		// shutdownNow interrupts running tasks but does not wait for them to end.
		if (libraryRefreshExecutor != null) {
			libraryRefreshExecutor.shutdownNow();
		}		
			
		if (galleryRefreshExecutor != null) {
			galleryRefreshExecutor.shutdownNow();
		}
		
		if (updateIndexInPreferenceThreadService != null) {
			updateIndexInPreferenceThreadService.shutdownNow();
		}
		
		if (bitmapExecutor != null) {
			bitmapExecutor.shutdownNow();
		}
		
		if (dbThreadService != null) {
			dbThreadService.shutdownNow();
		}
		
		if (stat != null) {
			stat.stop();
		}
		
		// cacheManager is static, so stopping it affects every view that shares it.
		if (cacheManager != null) {
			cacheManager.stop();
		}
		
		freeAllBitmap(true);
		
		freeAllMiniBitmap(true);

		// The bitmaps are freed before the shared image cache is cleared.
		ImageCache.getInstance().clearCache();
	}
	
	
		


	@Override
	public long getNextIssueId(final long libId, final String collectionId) {
		if (dbHelper != null) {
			return dbHelper.getNextComic(libId);
		}
		return -1;
	}

	@Override
	public long getPreviousIssueId(final long libId, final String collectionId) {
		if (dbHelper != null) {
			return dbHelper.getPreviousComic(libId);
		}
		return -1;
	}

	
	@Override
	public long getCurrentComicId() {
		long comicId = -1;
		
		// Non hierarchical providers are looked up by archive name alone, falling back to the
		// folder. Returns -1 when nothing is open, the database is closed, or no comic matches.
		if (provider != null && !provider.isHierarchical()) {
			String path = archiveName != null ? archiveName : folder;
			if (path != null) {				
				final String providerUsed = preference.getString(ChallengerViewer.PROPERTY_PROVIDER, null);
				// For Ubooquity, folder entries are mapped to their default width path so they
				// match the path stored in the library.
				if (Provider.Type.UBOOQUITY.name().equals(providerUsed) && StreamDownloadLink.isFolder(path)) {
					// Get the default file entry folder.
					path = StreamDownloadLink.getDefaultWidthPath(path);
				}				
				Comic c = null;
				if (dbHelper != null) {
					c = dbHelper.findComic(path, providerUsed);
				}
				if (c != null) {
					comicId = c.getComicId();
				}
			}
		} else {			
			if (folder != null) {
				// The lookup key is folder plus archive name, with one separator. For example,
				// "/comics" or "/comics/" with "a.cbz" both give "/comics/a.cbz".
				String fullpath = folder;
				// Append path.
				if (archiveName != null) {
					if (!folder.endsWith(File.separator)) {
						fullpath += File.separator;
					}
					fullpath += archiveName;
				}				
				final String providerUsed = preference.getString(ChallengerViewer.PROPERTY_PROVIDER, null);
				Comic c = null;
				if (dbHelper != null) {
					c = dbHelper.findComic(fullpath, providerUsed);
				}				
				
				if (c != null) {
					comicId = c.getComicId();
				}
			}
		}	

		return comicId;
	}
	
	@Override
	public long getCurrentCollectionId() {
		long collectionId = -1;
		
		if (provider != null && !provider.isHierarchical()) {
			String path = archiveName != null ? archiveName : folder;
			if (path != null) {
				final String providerUsed = preference.getString(ChallengerViewer.PROPERTY_PROVIDER, null);
				if (Provider.Type.UBOOQUITY.name().equals(providerUsed) && StreamDownloadLink.isFolder(path)) {
					// Get the default file entry folder.
					path = StreamDownloadLink.getDefaultWidthPath(path);
				}				
				Collection c = null;
				if (dbHelper != null) {
					c = dbHelper.getCollectionFromComicPath(path, providerUsed);
				}				
				if (c != null) {
					final List<Long> idsCollection = c.getCollectionIds();
					if (idsCollection != null) {
						// Get the first one.
						if (idsCollection.size() > 0) {
							final Long l = idsCollection.get(0);
							collectionId = l != null ? l : -1;
						}
					}
				}
			}
		} else {			
			if (folder != null) {
				String fullPath = folder;
				// Append path.
				if (archiveName != null) {
					if (!folder.endsWith(File.separator)) {
						fullPath += File.separator;
					}
					fullPath += archiveName;
				}
				final String providerUsed = preference.getString(ChallengerViewer.PROPERTY_PROVIDER, null);
				Collection c = null;
				if (dbHelper != null) {
					c = dbHelper.getCollectionFromComicPath(fullPath, providerUsed);
				}
				if (c != null) {
					final List<Long> idsCollection = c.getCollectionIds();
					if (idsCollection != null && idsCollection.size() > 0) {
						for (final Long entry : idsCollection) {
							collectionId = entry != null ? entry : (long) -1;
							if (collectionId != -1) {
								break;
							}
						}
					}
				}
			}
		}		

		return collectionId;
	}


	@Override
	public void libraryChanged(final EventType changeType, final long libraryId) {
		refreshCollectionGallery(false);
		
		// The collection gallery always refreshes, and the comic gallery only for the library it
		// is showing.
		if (libraryId == comicGalleryAdapter.getCurrentLibraryId()) {
			refreshComicGallery(false);
		}				
	}


	@Override
	public void collectionChanged(final EventType changeType, final long libraryId, final long collectionId) {
		refreshCollectionGallery(false);
		final List<Long> collectionIds = comicGalleryAdapter.getCurrentCollectionIds();
		// Is it for the currently shown comic library ?
		if (collectionIds != null && collectionIds.contains(collectionId)) {
			refreshComicGallery(false);
		}
	}

	@Override
	public void comicChanged(final EventType changeType, final long libraryId, final long collectionId, final long comicId) {
		// Is it for the currently shown comic library ?
		final List<Long> collectionIds = comicGalleryAdapter.getCurrentCollectionIds();
		// UPDATE events never refresh the comic gallery. Any other type does, but only when it
		// touches a collection currently shown.
		if (changeType != EventType.UPDATE && collectionIds != null && collectionIds.contains(collectionId)) {
			refreshComicGallery(false);
		}
	}
	


	/**
	 * Refresh the galleries.
	 */
	private void refreshGalleries() {
		if (provider != null && !provider.isHierarchical()) {
			// Browse the detail of the comic.
			final long currentId = getCurrentComicId();
			
			if (currentId != -1 && dbHelper != null) {				
				final Comic c = dbHelper.findComic(currentId);
				if (c != null) {
					// This local name hides the provider field for the rest of the block.
					final String provider = preference.getString(ChallengerViewer.PROPERTY_PROVIDER, null);
					comicGalleryAdapter.refresh(c.getPath(), provider);
				} 
			}
		} else {
			// Only when no temporary file is open.
			final String shortcut = preference.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_TEMP_ID, null);
			
			
			// When a temporary file is open, the comic gallery is not pointed at a new path, but
			// it is still refreshed below.
			if (shortcut == null) {
				String comicPath = preference.getString(ChallengerViewer.PROPERTY_CURRENT_FOLDER, null);
				final String archiveFileName = preference.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, null);
				if (archiveFileName != null && comicPath != null) {
					comicPath = comicPath + (comicPath.endsWith(File.separator) ? "" : File.separator) + archiveFileName;
				}
				final String provider = preference.getString(ChallengerViewer.PROPERTY_PROVIDER, null);
	
				if (comicPath != null) {
					
					comicGalleryAdapter.refresh(comicPath, provider);					
				}
			}
		}
		// This runs on every path, even when no comic was found.
		refreshComicGallery(true);
	}	


	
	
	
	
	
	/**
	 * Refresh all Actions.
	 */
	@Override
	public void refreshActions() {
		// Register actions.
		ActionRepository.addAction(new AutoScrollerAction(this, 0, autoScroller.getAutoScrollSpeed().getSpeedInPxlPerSec(), AutoScrollerAction.Way.DOWN, true));
		// autoScroller must be set before this method runs, since its speed is read for both
		// scroll directions.
		ActionRepository.addAction(new AutoScrollerAction(this, 0, autoScroller.getAutoScrollSpeed().getSpeedInPxlPerSec(), AutoScrollerAction.Way.UP, true));
		
		ActionRepository.addAction(new NextPreviousPageAction(this, 0, ViewConfiguration.getDoubleTapTimeout(), null, Switch.PREVIOUS , true));
		ActionRepository.addAction(new NextPreviousPageAction(this, 0, ViewConfiguration.getDoubleTapTimeout(), null, Switch.NEXT , true));
		ActionRepository.addAction(new ZoomAction(this));
		
		
		// Must follow the registrations above, since both setters resolve their actions from
		// ActionRepository.
		setLongPressAction(longPressActionOption);
		setDoublePressAction(doublePressActionOption);
	}

	
	@Override
	public int setDoublePressAction(final ComicDoublePressAction newDoublePressAction) {
		if (newDoublePressAction != null) {
			final Action.ID actionId = newDoublePressAction.getId();
			
			// The shared autoScroller instance is used directly instead of a wrapper. For any
			// other id with no registered action, the previous action is kept while the option is
			// still recorded.
			if (actionId == Action.ID.AUTO_SCROLL_ACTION) {
				doublePressAction = autoScroller;
			} else {			
				final Action a = ActionRepository.getAction(actionId);
				if (a != null) {
					doublePressAction = new DoublePressActionWrapper(this, a, CoreHelper.getTapTimeout(), ViewConfiguration.getDoubleTapTimeout());
				}
			}
			doublePressActionOption = newDoublePressAction;			
		}
		return 0;
	}
	
	@Override
	public int setLongPressAction(final ComicLongPressAction newLongPressAction) {
		if (newLongPressAction != null) {
			final Action.ID  actionId = newLongPressAction.getId();
			
			if (actionId == Action.ID.AUTO_SCROLL_ACTION) {
				longPressAction = autoScroller;
			} else {			
				final Action a = ActionRepository.getAction(actionId);
				if (a != null) {
					longPressAction = new LongPressActionWrapper(this, a, CoreHelper.getLongPressTimeout());
				}
			}
			longPressActionOption = newLongPressAction;			
		}
		return 0;
	}
	
	@Override
	public int setBackKeyAction(final ComicBackKeyAction newBackKeyAction) {
		if (newBackKeyAction != null) {
			final Action.ID actionId = newBackKeyAction.getId();
			
			// This may be null when no action is registered for the id.
			backKeyAction = ActionRepository.getAction(actionId);
			backKeyActionOption = newBackKeyAction;			
		}
		return 0;
	}
}
