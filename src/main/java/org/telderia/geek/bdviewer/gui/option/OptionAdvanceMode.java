/*
 * Tags each option as advanced or basic by pairing a boolean flag with a localized label, with
 * ADVANCED as the default.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum OptionAdvanceMode
{
	ADVANCED(true, R.string.option_advanced_mode_advanced),
	BASIC(false, R.string.option_advanced_mode_basic);
	
	public static final OptionAdvanceMode DEFAULT = ADVANCED;
	
	private final boolean advance;
	private final String text;
	
	private OptionAdvanceMode(boolean aAdvance, int aId)
	{
		advance = aAdvance;
		text = ChallengerViewer.getContext().getString(aId);
	}
	
	/**
	 * Does a linear search over both constants on the flag: true returns ADVANCED and false
	 * returns BASIC, so null cannot come back while only these two constants exist.
	 */
	public static final OptionAdvanceMode get(boolean aAdvance)
	{
		for(OptionAdvanceMode mode : values())
		{
			if(mode.advance == aAdvance)
			{
				return mode;
			}
		}
		return null;
	}

	public boolean isAdvance()
	{
		return advance;
	}
	
	@Override
	public String toString()
	{
		return text;
	}
}
