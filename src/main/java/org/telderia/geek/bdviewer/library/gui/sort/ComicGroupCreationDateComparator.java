package org.telderia.geek.bdviewer.library.gui.sort;

import java.util.Comparator;

import org.telderia.geek.bdviewer.library.gui.ComicGroup;

/**
 * Class to compare two instances of {@link ComicGroup} based on their creation date.
 */
public final class ComicGroupCreationDateComparator implements Comparator<ComicGroup>
{
    /**
     * The boolean value to load for the comparisons.
     */
    private final boolean inverted;
    
    /**
     * Constructor.
     * @param orderInverted : boolean indicating if the date comparison has to be inverted or not.
     */
    public ComicGroupCreationDateComparator(boolean orderInverted)
    {
        this.inverted = orderInverted;
    }

    /*
     * (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(ComicGroup o1, ComicGroup o2)
    {
        ComicGroup o1ToUse = o1;
        ComicGroup o2ToUse = o2;
        
        // The swap makes the default order newest creation date first; inverted gives oldest
        // first.
        if (!this.inverted)
        {
            o1ToUse = o2;
            o2ToUse = o1;
        }
        
        // A missing group or creation date sorts last by default and first when inverted.
        if ((o1ToUse == null) || (o1ToUse.getCreationDate() == null))
        {
            return ((o2ToUse == null) || (o2ToUse.getCreationDate() == null)) ? 0 : -1;
        }
        else
        {
            if ((o2ToUse == null) || (o2ToUse.getCreationDate() == null))
            {
                return 1;
            }
            else
            {
            	int compareResult = o1ToUse.getCreationDate().compareTo(o2ToUse.getCreationDate());
            	
            	// Equal dates fall back to the lowercase title. This branch undoes the swap, so
            	// titles are ascending in both directions.
            	if (compareResult == 0)
            	{
            		if (this.inverted)
            		{
            			compareResult = o1ToUse.getTitle().toLowerCase().compareTo(o2ToUse.getTitle().toLowerCase());
            		}
            		else
            		{
                		compareResult = o2ToUse.getTitle().toLowerCase().compareTo(o1ToUse.getTitle().toLowerCase());
            		}
            	}
                
            	return compareResult;
            }
        }
    }
}
