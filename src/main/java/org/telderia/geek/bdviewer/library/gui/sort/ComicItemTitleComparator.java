package org.telderia.geek.bdviewer.library.gui.sort;

import java.util.Comparator;

import org.telderia.geek.bdviewer.core.WindowsExplorerFilenameComparator;
import org.telderia.geek.bdviewer.library.gui.ComicItem;

/**
 * Class to compare two instances of {@link ComicItem} based on their title.
 */
public final class ComicItemTitleComparator implements Comparator<ComicItem>
{
    /**
     * The boolean value to load for the comparisons.
     */
    private final boolean inverted;
    
    /**
     * Constructor.
     * @param inversedDateOrder : boolean indicating if the title comparison has to be inverted or not.
     */
    public ComicItemTitleComparator(boolean inversedDateOrder)
    {
        this.inverted = inversedDateOrder;
    }

    /*
     * (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(ComicItem o1, ComicItem o2)
    {
        ComicItem o1ToUse = o1;
        ComicItem o2ToUse = o2;
        
        // The swap, combined with the reversed call below, gives ascending titles by default and
        // descending when inverted.
        if (!this.inverted)
        {
            o1ToUse = o2;
            o2ToUse = o1;
        }
        
        // Only getTitle decides the null ordering: a missing item or title sorts last by default
        // and first when inverted. The comparison uses getTitleToCompare.
        if ((o1ToUse == null) || (o1ToUse.getTitle() == null))
        {
            return -1;
        }
        else
        {
            if ((o2ToUse == null) || (o2ToUse.getTitle() == null))
            {
                return 1;
            }
            else
            {
                return WindowsExplorerFilenameComparator.INSTANCE.compare(o2ToUse.getTitleToCompare(), o1ToUse.getTitleToCompare());
            }
        }
    }
}
