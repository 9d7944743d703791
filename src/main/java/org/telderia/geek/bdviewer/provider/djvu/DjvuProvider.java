/*
 * Handles DjVu documents as archives whose pages become entries. A file is recognised by its
 * ".djvu" extension or by its first five bytes. getFiles opens one Djvu instance for a local file
 * and builds one DjvuProviderEntry per page, all sharing it. preLoad must run before
 * computeMaxHeight, computeMaxWidth, addFail or addSuccess, because it creates both size
 * statistics; clean stops them. Page statistics are persisted in shared preferences, while cover
 * statistics live only in memory.
 */
package org.telderia.geek.bdviewer.provider.djvu;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.stats.BitmapSizeStat;
import org.telderia.geek.bdviewer.core.stats.PersistedBitmapSizeStat;
import org.telderia.geek.bdviewer.provider.ArchiveProvider;
import org.telderia.geek.bdviewer.provider.CompressedFileManager;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public final class DjvuProvider implements ArchiveProvider {

	private static final Logger LOG = LoggerBuilder.getLogger(DjvuProvider.class);
	
	/**
	 * Kept lowercase because names are lowercased before matching.
	 */
	private static final String[] SUPPORTED_EXTENSION = new String[] { ".djvu" };
	
	private BitmapSizeStat pageStat;
	private BitmapSizeStat coverStat;
	
	@Override
	public ProviderEntry[] getFiles(final ProviderEntry pEntry, final String pCachePath) {
		// Stays null when there is no local path, the file does not exist, or opening the document
		// throws.
		ProviderEntry[] ret = null;
		final String localPath = pEntry.getLocalPath();
		if (localPath != null) {
			final File file = new File(localPath);
			if (file.exists()) {
				Djvu djvu = null;
				try {
					djvu = new Djvu(localPath);
					final int pageCount = djvu.getPageCount();
					final List<DjvuProviderEntry> entries = new ArrayList<DjvuProviderEntry>();
					for (int i=0; i<pageCount; i++) {
						// Each page entry gets the same Djvu instance, so it remains open after
						// this method returns whenever there is at least one page.
						final DjvuProviderEntry entry = new DjvuProviderEntry(this, file.getName(), djvu, i, pCachePath);
						entries.add(entry);
					}
					ret = entries.toArray(new ProviderEntry[0]);
					// A document without pages yields an empty array, and its instance is
					// destroyed at once since no entry holds it.
					if (pageCount == 0) {
						djvu.destroy();
					}
				} catch (Throwable pTh) {
					LOG.error("Unable to open djvu file : " + file.getPath(), pTh);
					if (djvu != null) {
						djvu.destroy();
					}
				}
			}
		}
		return ret;
	}

	@Override
	public boolean isSupportedFile(final String pFileName) {
		boolean ret = false;
		if (pFileName != null) {
			// Lowercasing makes the match case-insensitive, so "Book.DJVU" is supported.
			final String fileName = pFileName.toLowerCase();
			for (final String extension : SUPPORTED_EXTENSION) {
				if (fileName.endsWith(extension)) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	@Override
	public ProviderEntry getFile(final ProviderEntry pRootEntry, final String pRootPath, final String pEntryPath) {
		return CompressedFileManager.getFile(this, pRootEntry, pRootPath, pEntryPath);
	}

	@Override
	public String getNameWithoutExtension(final String pFileName) {
		String ret = pFileName;
		if (pFileName != null) {
			final String fileName = pFileName.toLowerCase();
			for (final String extension : SUPPORTED_EXTENSION) {
				if (fileName.endsWith(extension)) {
					// The index comes from the lowercased name but cuts the original, so
					// "Book.DJVU" gives index 4 and returns "Book". A name with no match, or null,
					// is returned unchanged.
					final int index = fileName.lastIndexOf(extension);
					if (index != -1) {
						ret = pFileName.substring(0, index);
					}
					break;
				}
			}
		}
		return ret;
	}
	
	@Override
	public void preLoad(final Activity pActivity) {
		final SharedPreferences preference = Preference.getPreference(pActivity);
		// Page statistics carry a cumulated value and a count across runs through these two
		// preference keys.
		pageStat = new PersistedBitmapSizeStat(
			"DJVU", 
			preference, 
			ChallengerViewer.PROPERTY_DJVU_BITMAP_STAT_CUMULATED, 
			ChallengerViewer.PROPERTY_DJVU_BITMAP_STAT_COUNT);
		coverStat = new BitmapSizeStat();
	}
	
	@Override
	public void clean(final Context pContext) {
		// stop the bitmap size stats
		if (pageStat != null) {
			// Both statistics are checked for null because clean may run without a prior preLoad.
			pageStat.stop();
		}
		if (coverStat != null) {
			coverStat.stop();
		}
	}
	
	/**
	 * The header must hold at least five bytes; a shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	@Override
	public boolean isSupportedFile(final byte[] pHeader) {
		// djvu files start with "AT&TF"
		return pHeader[0] == 65
			&& pHeader[1] == 84
			&& pHeader[2] == 38
			&& pHeader[3] == 84
			&& pHeader[4] == 70;
	}
	
	@Override
	public boolean isFormatWithFixedHeader() {
		return true;
	}
	
	/**
	 * pIsCover selects which statistic answers; calling this before preLoad throws
	 * NullPointerException.
	 */
	public int computeMaxHeight(final int pReqWidth, final int pReqHeight, final boolean pIsCover) {
		int ret;
		if (pIsCover) {
			ret = coverStat.computeMaxHeight(pReqWidth, pReqHeight);
		} else {
			ret = pageStat.computeMaxHeight(pReqWidth, pReqHeight);
		}
		return ret;
	}
	
	public int computeMaxWidth(final int pReqWidth, final int pReqHeight, final boolean pIsCover) {
		int ret;
		if (pIsCover) {
			ret = coverStat.computeMaxWidth(pReqWidth, pReqHeight);
		} else {
			ret = pageStat.computeMaxWidth(pReqWidth, pReqHeight);
		}
		return ret;
	}
	
	/**
	 * Records a failed bitmap of pSize in the selected statistic, which affects later computeMax
	 * results.
	 */
	public void addFail(final long pSize, final boolean pIsCover) {
		if (pIsCover) {
			coverStat.addFail(pSize);
		} else {
			pageStat.addFail(pSize);
		}
	}
	
	/**
	 * Records a successful bitmap size in the cover or page statistic, chosen as in
	 * computeMaxHeight.
	 */
	public void addSuccess(final long pSize, final boolean pIsCover) {
		if (pIsCover) {
			coverStat.addSuccess(pSize);
		} else {
			pageStat.addSuccess(pSize);
		}
	}

}
