/*
 * Keeps decoded bitmaps as JPEG files under a root directory, one subdirectory per module. add
 * queues each write on a single background executor and records its Future in a static map keyed
 * by "module/item". get waits on that Future before reading the file back at a size chosen from
 * the fitting type and stats. A running byte total triggers purge once a write reaches the limit,
 * and purge deletes the least recently modified files until usage falls to 75% of the limit.
 * Because get touches a file's modification time, reads count as recent use. pause and stop shut
 * the executor down and drop queued writes from the map, and resume recreates the executor.
 */
package org.telderia.geek.bdviewer.provider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.telderia.geek.bdviewer.core.BitmapDecoderHelper;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.ImageCache;
import org.telderia.geek.bdviewer.core.Timer;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.stats.BitmapSizeStat;
import org.telderia.geek.bdviewer.core.thread.ThreadHelper;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.FileCache;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.RotateDoublePages;
import org.telderia.geek.bdviewer.gui.option.ScaleFilter;
import org.telderia.geek.bdviewer.gui.option.UpscaleSmallImage;

public final class BitmapCacheManager {

	private static final String BITMAP_WRITER_THREAD_SERVICE_NAME = "Bitmap Writer Thread Service";
	private static final Logger LOG = LoggerBuilder.getLogger(BitmapCacheManager.class.toString());
	private static final FileTimeComparator TIME_COMPARATOR = new FileTimeComparator();
	/**
	 * Purging stops once the total falls to this share of maxSize; with maxSize 100 MB, files are
	 * deleted until at most 75 MB remain.
	 */
	private static final double PURGE_RATIO = 0.75f;
	/**
	 * Static, so this map is shared by every instance. get consults it to wait for a file still
	 * being written, and each entry is removed when its task finishes or is dropped.
	 */
	private static final ConcurrentHashMap<String, Future<Boolean>> writeTasks = new ConcurrentHashMap<String, Future<Boolean>>();
	/**
	 * Names that purge skips, so these files are never deleted even when they are the oldest.
	 */
	private static final String[] FILES_TO_IGNORE = {".nomedia"};
	/**
	 * Static lock that keeps currentSize updates from writer threads in step with purge.
	 */
	private static final Object purge_lock = new Object();
	
	private final File root;
	/**
	 * Replaced by pause and resume; add only submits while it is not shut down.
	 */
	private ExecutorService bitmapWriterService = null;
	private long maxSize;
	private boolean isActive;
	/**
	 * Byte total of cached files. Each purge resets it from disk, and each write that creates a
	 * file adds to it.
	 */
	private long currentSize;

	/**
	 * Measures the existing files under root and trims them to the limit at once. A purge failure
	 * is only logged, so construction still succeeds.
	 */
	public BitmapCacheManager(File root, long initialCacheSize, boolean initialActivatedState) {
		// Force initialization
		FileCache.DEFAULT.isActive();
		
		this.isActive = initialActivatedState;
		this.bitmapWriterService = ThreadHelper.createLowPrioritySingleThreadScheduledExecutorService(BITMAP_WRITER_THREAD_SERVICE_NAME);
		this.root = root;
		this.maxSize = initialCacheSize;
		this.currentSize = getSize(list());
		try {
			purge();
		}catch(Throwable t) {
			// Prevent crash
			LOG.error("Error while purging cache.", t);
		}
	}
	
	/**
	 * Writes one bitmap as a JPEG at quality 90 into root/module/item, then adds the file's length
	 * to currentSize and purges when the total reaches maxSize. A recycled bitmap or an already
	 * existing file is left alone, and the task returns false.
	 */
	private final class WriteBitmapTask implements Callable<Boolean> {
		
		private final String moduleName;
		private final String itemName;
		private final Bitmap bitmap;
		
		private WriteBitmapTask(String moduleName, String itemName, Bitmap bitmap) {
			this.moduleName = moduleName;
			this.itemName = itemName;
			this.bitmap = bitmap;
		}
		
		public Boolean call() {
			Boolean result = Boolean.FALSE;
			String filePath = getFilePath(moduleName, itemName);
			try {
				File moduleDir = new File(BitmapCacheManager.this.root, moduleName);
				// Created on the first write for a module; purge deletes it again once it empties.
				if(!moduleDir.exists()) {
					moduleDir.mkdirs();
				}

				// A recycled bitmap can no longer be compressed, so nothing is written.
				if(!bitmap.isRecycled()) {
					File fCache = new File(moduleDir, itemName);
					// An existing file is never overwritten; the first write for a path wins.
					if(!fCache.exists()) {
						FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(fCache);
							boolean compress = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
							result = compress?Boolean.TRUE:Boolean.FALSE;
							if (compress) {
								// Removing the entry on success stops get from waiting and lets a
								// later add of the same path queue again.
								writeTasks.remove(filePath);
							}
						}catch(Throwable t) {
							LOG.error("Unable to write cache for bitmap in "+fCache.getAbsolutePath(), t);
						}finally {
							if(fos != null) {
								try {
									fos.close();
								} catch (IOException e) {
									LOG.error("Unable to close cache file : "+fCache.getAbsolutePath(), e);
								}
							}
						}

						// Runs whether or not compression succeeded, adding whatever length the
						// file now has.
						synchronized (purge_lock) {
                            long addedSize = fCache.length();
							currentSize += addedSize;
							// Uses >= while purge uses >, so a total of exactly maxSize calls
							// purge, which then deletes nothing but still reloads the size from
							// disk.
							if(currentSize >= maxSize) {
								try {
									purge();
								}catch(Throwable t) {
									// Prevent crash
									LOG.error("Error while purging cache.", t);
								}
							}
                        }
					}
				}
			}finally {
				// A failed, skipped or throwing write also drops its entry, so get never waits on
				// it and add may queue it again.
				if (!result) {
					writeTasks.remove(filePath);
				}
			}
			return result;
		}
		
	}

	/**
	 * Queues a write only when caching is active, the executor is live and no task for this path
	 * is pending; otherwise the call does nothing.
	 */
	public void add(String moduleName, String itemName, Bitmap bitmap) {
		if(isActive) {
			WriteBitmapTask task = new WriteBitmapTask(moduleName, itemName, bitmap);
			if(bitmapWriterService != null && !bitmapWriterService.isShutdown()) {
				String filePath = getFilePath(moduleName, itemName);
				if (!writeTasks.containsKey(filePath)) {
					writeTasks.put(filePath, bitmapWriterService.submit(task));
				}
			}
		}
	}

	/**
	 * Key for writeTasks: module "book1" and item "p3.jpg" give "book1/p3.jpg" where the separator
	 * is '/'.
	 */
	private static String getFilePath(String moduleName, String itemName) {
		StringBuilder filePathBuilder = new StringBuilder(moduleName);
		filePathBuilder.append(File.separator).append(itemName);
		return filePathBuilder.toString();
	}

	/**
	 * Waits for any pending write of this item, reads the stored dimensions, picks a target size,
	 * and decodes the file at that size. Returns null when the module directory or a non-empty
	 * file is missing, or on any error.
	 */
	public Bitmap get(String moduleName, String itemName, int viewWidth, int viewHeight, FittingType fittingType, BitmapSizeStat stat) {
		if(isActive) {
			String filePath = getFilePath(moduleName, itemName);
			Future<Boolean> result = writeTasks.get(filePath);
			// Only active caches wait; an inactive one reads whatever is already on disk.
			if (result != null) {
				// Wait for write on asynchronous thread
				try {
					result.get();
				} catch (Exception e) {
					LOG.error("Error while waiting write of bitmap in cache.", e);
				}
			}
		}

		Bitmap result = null;
		BitmapFactory.Options options = null;
		int newWidth = 0;
		int newHeight = 0;
		try {
			File moduleDir = new File(root, moduleName);
			if(moduleDir.exists()) {
				File fCache = new File(moduleDir, itemName);
				String fCachePath = fCache.getAbsolutePath();
				// Zero-length files are treated as absent.
				if(fCache.exists() && fCache.length() > 0) {
					options = BitmapDecoderHelper.getDecodingOption(0,0);
					// This first pass fills only outWidth and outHeight, without decoding pixels.
					options.inJustDecodeBounds = true;
					BitmapDecoderHelper.decodeFile(fCachePath, options);

					int currentWidth = options.outWidth;
					int currentHeight = options.outHeight;
					newWidth = currentWidth;
					newHeight = currentHeight;
					BitmapDecoderHelper.clearDecodingOption(options);

					final long startTime = System.currentTimeMillis();
					long decodeArea = 0;
					// Try to update modification time on file
	                fCache.setLastModified(startTime);
					// Without stat, the image is decoded at its stored size.
					if (stat != null) {
						// Example: a 1200x600 file has ratio 2.0; under FIT_TO_WIDTH, a computed
						// width of 800 gives a height of 400.
						double ratio = currentWidth/(double)currentHeight;
						switch (fittingType) {
							case FIT_TO_WIDTH:
								newWidth = stat.computeMaxWidth(currentWidth, currentHeight);
								newHeight = (int)(newWidth / ratio);
								break;
							case FIT_TO_HEIGHT:
								newHeight = stat.computeMaxHeight(currentWidth, currentHeight);
								newWidth = (int)(newHeight * ratio);
								break;
							case STRETCH_TO_SCREEN:
							case FIT_TO_SCREEN:
								// A wider image than the view is limited by width, otherwise by
								// height. A ratio of 2.0 in a 1080x1920 view (0.5625) takes the
								// width branch.
								if(ratio > (float)viewWidth/(float)viewHeight) {
									newWidth = stat.computeMaxWidth(currentWidth, currentHeight);
									newHeight = (int)(newWidth / ratio);
								}else {
									newHeight = stat.computeMaxHeight(currentWidth, currentHeight);
									newWidth = (int)(newHeight * ratio);
								}
								break;
							default:
								newWidth = currentWidth;
								newHeight = currentHeight;
						}
					}
					result = BitmapDecoderHelper.decode(fCachePath, currentWidth, currentHeight, newWidth, newHeight, 1.0f, fittingType, BorderCropping.NO, RotateDoublePages.NO, ScaleFilter.ANDROID_INTERNAL, UpscaleSmallImage.NO_UPSCALE, stat);
					// Counted as a success only when a bitmap came back; the long cast keeps width
					// times height from overflowing int.
					decodeArea = (long) newWidth * newHeight;
					if(decodeArea != 0 && stat != null && result != null) {
						stat.addSuccess(decodeArea);
					}
				}
			}
		}catch(Throwable t) {
			LOG.error("Error while loading cached bitmap for module "+moduleName+", and filename = "+itemName, t);
			// Both sizes are still 0 if the failure came before the bounds pass, in which case no
			// failure is recorded.
			long failedArea = (long) newWidth * newHeight;
			if(failedArea != 0 && stat != null) {
				stat.addFail(failedArea);
			}
			// A bitmap obtained before the failure is recycled, and a collection is forced before
			// returning null.
			if(result != null) {
				ImageCache.getInstance().recycleBitmap(result);
				result = null;
			}
			CoreHelper.forceMemoryGc();
		}finally {
			BitmapDecoderHelper.clearDecodingOption(options);
		}
		return result;
	}

	/**
	 * Gathers every regular file under root recursively; directories themselves are not included.
	 */
	private List<File> list() {
		LinkedList<File> result = new LinkedList<File>();
		addChildsToList(root, result);
		return result;
	}
	
	/**
	 * Sets the limit to zero and purges, deleting every file except ignored names. The limit stays
	 * zero afterwards, so each later write purges everything until setCacheSize restores it.
	 */
	public void clean() {
		maxSize = 0;
		purge();
	}

	private void addChildsToList(File file, List<File> fileList) {
		if(file.isDirectory()) {
			// listFiles yields null on an I/O error; such a directory contributes no files.
			File[] childs = file.listFiles();
			if(childs != null) {
				for (File child : childs) {
					addChildsToList(child, fileList);
				}
			}
		}else {
			fileList.add(file);
		}
	}

	/**
	 * Recomputes the size from disk and, only when it exceeds maxSize, deletes files oldest first
	 * until the total is at or below 75% of maxSize. Example: with a 100 MB limit and 120 MB on
	 * disk, the oldest files go until at most 75 MB remain.
	 */
	public void purge() {
		synchronized (purge_lock) {

            List<File> fileList = list();
			long localCurrentSize = getSize(fileList);
			if(localCurrentSize > maxSize) {
				LOG.info("Cache must be purged. Current size is "+localCurrentSize+" on "+maxSize);
				Timer timer = new Timer("Purge cache").start();
				double currentSizeLimit = maxSize * PURGE_RATIO;

				// Ascending modification time puts the oldest files first.
				Collections.sort(fileList, TIME_COMPARATOR);
				Iterator<File> iterator = fileList.iterator();
				while (iterator.hasNext() && localCurrentSize > currentSizeLimit) {
					File file = iterator.next();
					boolean ignore = false;
					for (String fileToIgnore : FILES_TO_IGNORE) {
						if(fileToIgnore.equals(file.getName())) {
							ignore = true;
							break;
						}
					}
					if (!ignore) {
						localCurrentSize -= file.length();
						// The parent is taken before deletion so a module directory can be removed
						// once its last file is gone.
						File parentFile = file.getParentFile();
						file.delete();
						iterator.remove();
						if(parentFile != null && parentFile.isDirectory()) {
							String[] list = parentFile.list();
							if(list == null || list.length == 0) {
								parentFile.delete();
							}
						}
					}
				}
				timer.stop();
				LOG.info("Cache purged. New size is "+localCurrentSize+" on "+maxSize);
			}
            // Stored even when nothing was deleted, which brings currentSize back in line with the
            // files on disk.
            currentSize = localCurrentSize;
		}
	}

	private long getSize(List<File> list) {
		long size = 0;
		if(list != null) {
			for (File file : list) {
				size += file.length();
			}
		}
		return size;
	}

	/**
	 * Compares by last modification time, earliest first.
	 */
	private static final class FileTimeComparator implements Comparator<File> {

		public int compare(File lhs, File rhs) {
			Long lhsLastModified = Long.valueOf(lhs.lastModified());
			Long rhsLastModified = Long.valueOf(rhs.lastModified());
			return lhsLastModified.compareTo(rhsLastModified);
		}
	}

	public String getRootFolder() {
		return root.getAbsolutePath();
	}

	/**
	 * A plain string prefix test against the absolute root path; null gives false.
	 */
	public boolean isParentOf(String name) {
		return name != null ? name.startsWith(root.getAbsolutePath()) : false;
	}

	/**
	 * Installs a fresh executor before shutting the old one down, so add keeps queuing. Writes
	 * still waiting in the old queue are dropped from writeTasks and cancelled.
	 */
	public void pause() {
        LOG.info("Pause Bitmap cache manager");
		ExecutorService oldService = bitmapWriterService;
		bitmapWriterService = ThreadHelper.createLowPrioritySingleThreadExecutorService(BITMAP_WRITER_THREAD_SERVICE_NAME);
		if (oldService != null) {
			cancelPendingWrites(oldService.shutdownNow());
		}
	}
	
	/**
	 * Creates an executor only when there is none or it was shut down, as after stop; after pause,
	 * the one pause created is kept.
	 */
	public void resume() {
		if (bitmapWriterService == null || bitmapWriterService.isShutdown()) {
			bitmapWriterService = ThreadHelper.createLowPrioritySingleThreadExecutorService(BITMAP_WRITER_THREAD_SERVICE_NAME);
		}
	}

	/**
	 * Shuts the executor down without replacing it, so add queues nothing until resume.
	 */
	public void stop() {
        LOG.info("Stop Bitmap cache manager");
		if (bitmapWriterService != null) {
			cancelPendingWrites(bitmapWriterService.shutdownNow());
		}
	}

	/**
	 * Dropped tasks that are Futures are removed from writeTasks by value, which clears the
	 * entries add stored, and are cancelled without interrupting.
	 */
	private static void cancelPendingWrites(List<Runnable> dropped) {
		for (Runnable runnable : dropped) {
			if (runnable instanceof Future) {
				writeTasks.values().remove(runnable);
				((Future<?>) runnable).cancel(false);
			}
		}
	}

    /**
     * Returns the limit, not current usage; getCurrentSize gives the usage.
     */
    public long getCacheSize() {
        return maxSize;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public boolean isActivated() {
        return isActive;
    }

    public void setActivated(boolean activated) {
        this.isActive = activated;
    }
    
    /**
     * Takes effect on the next write or purge; nothing is deleted immediately.
     */
    public void setCacheSize(long cacheSize) {
        this.maxSize = cacheSize;
    }
}
