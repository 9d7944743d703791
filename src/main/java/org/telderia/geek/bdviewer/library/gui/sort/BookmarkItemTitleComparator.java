package org.telderia.geek.bdviewer.library.gui.sort;

import java.util.Comparator;

import org.telderia.geek.bdviewer.core.WindowsExplorerFilenameComparator;
import org.telderia.geek.bdviewer.library.gui.BookmarkItem;

/**
 * Class to compare two instances of {@link BookmarkItem} based on their page to load value.
 */
public final class BookmarkItemTitleComparator implements Comparator<BookmarkItem>
{
    /**
     * The boolean value to load for the comparisons.
     */
    private final boolean inverted;
    
    /**
     * Constructor.
     * @param orderInverted : boolean indicating if the comparison has to be inverted or not.
     */
    public BookmarkItemTitleComparator(boolean orderInverted)
    {
        this.inverted = orderInverted;
    }

    /*
     * (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(BookmarkItem o1, BookmarkItem o2)
    {
        BookmarkItem o1ToUse = o1;
        BookmarkItem o2ToUse = o2;
        
        // The operands are swapped unless inverted. Together with the reversed call below, this
        // gives ascending pageToLoad order by default and descending when inverted.
        if (!this.inverted)
        {
            o1ToUse = o2;
            o2ToUse = o1;
        }
        
        // A missing item or pageToLoad sorts last in the default order and first in the inverted
        // order.
        if ((o1ToUse == null) || (o1ToUse.getPageToLoad() == null))
        {
            return -1;
        }
        else
        {
            if ((o2ToUse == null) || (o2ToUse.getPageToLoad() == null))
            {
                return 1;
            }
            else
            {
            	return WindowsExplorerFilenameComparator.INSTANCE.compare(o2ToUse.getPageToLoad(), o1ToUse.getPageToLoad());
            }
        }
    }
}
