/*
 * Two-choice resolution option, STANDARD by default, whose constants render as localized labels
 * through toString.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum NoLimitResolution
{
	STANDARD(R.string.option_no_limit_resolution_standard),
	NO_LIMIT(R.string.option_no_limit_resolution_no_limit);
	
	public static final NoLimitResolution DEFAULT = STANDARD;
	
	private final String text;
	
	private NoLimitResolution(int id)
	{
		// The label is looked up once while the enum class initialises and stays fixed in the
		// final field.
		text = ChallengerViewer.getContext().getString(id);
	}
	
	@Override
	public String toString()
	{
		return text;
	}
}
