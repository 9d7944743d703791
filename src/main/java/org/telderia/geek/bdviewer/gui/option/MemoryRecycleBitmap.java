/*
 * Lists the two choices for the bitmap recycling option, each carrying its localized label, with
 * YES as the default.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum MemoryRecycleBitmap
{
	NO(R.string.option_memory_recycle_bitmap_no),
	YES(R.string.option_memory_recycle_bitmap_yes);
	
	public static final MemoryRecycleBitmap DEFAULT = YES;
	
	private final String text;
	
	private MemoryRecycleBitmap(int id)
	{
		// The label is fetched once while the enum class initialises, so the context must already
		// be available when this enum is first used.
		text = ChallengerViewer.getContext().getString(id);
	}
	
	@Override
	public String toString()
	{
		return text;
	}
}
