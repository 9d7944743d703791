/*
 * Builds the cache settings screen for all environments, covering memory and file caching entries
 * plus an action that empties the cache. Each entry is bound to a ChallengerViewer property and
 * given an advanced or basic level. The size list is long-valued and takes its default from
 * CacheSize's provider, while the toggles read their defaults from enum accessors.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.app.Activity;
import android.preference.PreferenceScreen;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.thread.CustomThread;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;

public final class OptionCachePreferenceFragment extends AbstractOptionPreferenceFragment
{
	@Override
	protected PreferenceScreen createPreferenceHierarchy()
	{
		final Activity activity = getActivity();
		final PreferenceScreen root = getPreferenceManager().createPreferenceScreen(activity);
		
		createStringListOption(root, R.string.option_memory_cache, R.string.help_memory_cache, MemoryCache.values(), MemoryCache.DEFAULT, ChallengerViewer.PROPERTY_MEMORY_CACHE, OptionEnvironment.ALL, OptionAdvanceMode.ADVANCED);
		createStringListOption(root, R.string.option_memory_recycle_bitmap, R.string.help_memory_recycle_bitmap, MemoryRecycleBitmap.values(), MemoryRecycleBitmap.DEFAULT, ChallengerViewer.PROPERTY_MEMORY_RECYCLE_BITMAP, OptionEnvironment.ALL, OptionAdvanceMode.ADVANCED);
		// The toggle defaults come from isActive() on AggressiveCache.DEFAULT and, on the next
		// line, FileCache.DEFAULT.
		createBooleanOption(root, R.string.option_aggressive_cache, R.string.help_aggressive_cache, AggressiveCache.DEFAULT.isActive(), ChallengerViewer.PROPERTY_AGGRESSIVE_CACHE, OptionEnvironment.ALL, OptionAdvanceMode.ADVANCED);
		createBooleanOption(root, R.string.option_file_cache, R.string.help_file_cache, FileCache.DEFAULT.isActive(), ChallengerViewer.PROPERTY_FILE_CACHE, OptionEnvironment.ALL, OptionAdvanceMode.ADVANCED);
		createLongListOption(root, R.string.option_file_cache_size, R.string.help_cache_size, CacheSize.values(), CacheSize.getProvider(), ChallengerViewer.PROPERTY_CURRENT_CACHE_SIZE, OptionEnvironment.ALL, OptionAdvanceMode.BASIC);
		createStringListOption(root, R.string.option_file_cache_location, R.string.help_cache_location, CacheLocation.values(), CacheLocation.DEFAULT, ChallengerViewer.PROPERTY_CACHE_LOCATION, OptionEnvironment.ALL, OptionAdvanceMode.ADVANCED);
		createActionOption(root, R.string.option_clear_file_cache, R.string.help_clear_cache, OptionEnvironment.ALL, OptionAdvanceMode.BASIC, new Runnable()
		{
			@Override
			public void run()
			{
				// Clearing runs on a separate CustomThread, so the tap handler returns without
				// waiting for AbstractChallengerImageView.clearCache() to finish.
				new CustomThread(new Runnable()
				{
					@Override
					public void run()
					{
						AbstractChallengerImageView.clearCache();
					}
				}).start();
				// The toast is shown right after start(), so it can appear before the clearing
				// thread has finished; it reports that clearing was requested.
				CoreHelper.showToast(getView(), R.string.cache_cleared_msg);
			}
		});
		
		return root;
	}
}
