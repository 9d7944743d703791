/*
 * Enumerates five behaviours for automatic loading past the next page, each rendered through
 * toString as its localized label, with NEXT as the default.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum NextPageAutoLoad
{
	NOTHING(R.string.option_nextpage_autoload_nothing),
	ASK(R.string.option_nextpage_autoload_ask),
	LIBRARY(R.string.option_nextpage_autoload_library),
	NEXT(R.string.option_nextpage_autoload_next),
	NEXT_LOCAL(R.string.option_nextpage_autoload_next_local);
	
	public static final NextPageAutoLoad DEFAULT = NEXT;
	
	private final String text;
	
	private NextPageAutoLoad(int id)
	{
		// The label is resolved once per constant during class initialisation, so the context must
		// exist before the enum is first touched, and the text does not change afterwards.
		text = ChallengerViewer.getContext().getString(id);
	}
	
	@Override
	public String toString()
	{
		return text;
	}
}
