/*
 * Holds a titled and described set of options for one environment, adding them in insertion order
 * through addOption and serving them by index. matchEnvironment decides whether the group applies
 * to a requested environment, and ALL on either side matches anything.
 */
package org.telderia.geek.bdviewer.gui.option;

import java.util.ArrayList;
import java.util.List;

public final class OptionGroup implements Cloneable 
{
	private final int titleId;
	private final int descriptionId;
	private final OptionEnvironment environment;
	/**
	 * The reference is final but the list grows: addOption appends, and getOption reads by
	 * insertion index, throwing IndexOutOfBoundsException outside 0 to count minus one.
	 */
	private final List<Option> options;
	
	public OptionGroup(int aTitleId, int aDescriptionId, OptionEnvironment aEnvironment)
	{
		titleId = aTitleId;
		descriptionId = aDescriptionId;
		environment = aEnvironment;
		options = new ArrayList<Option>();
	}
	
	public void addOption(Option aOption)
	{
		options.add(aOption);
	}
	
	public int getOptionCount()
	{
		return options.size();
	}

	public Option getOption(int aIndex)
	{
		return options.get(aIndex);
	}

	public boolean matchEnvironment(OptionEnvironment aEnvironment)
	{
		// For example, a BOOKS group matches BOOKS and ALL but not COMICS, and an ALL group
		// matches every argument.
		return environment == aEnvironment || environment == OptionEnvironment.ALL || aEnvironment == OptionEnvironment.ALL;
	}

	@Override
	public Object clone()
	{
		// The copy is built through the constructor instead of super.clone(), carrying over the
		// title id, description id and environment.
		OptionGroup clone = new OptionGroup(titleId, descriptionId, environment);
		return clone;
	}

	public int getDescriptionId()
	{
		return descriptionId;
	}

	public int getTitleId()
	{
		return titleId;
	}
}
