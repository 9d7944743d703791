package org.telderia.geek.bdviewer.library.gui.sort;

import java.util.Comparator;

import org.telderia.geek.bdviewer.core.WindowsExplorerFilenameComparator;
import org.telderia.geek.bdviewer.library.gui.FolderViewNode;

/**
 * Class to compare two instances of {@link FolderViewNode} based on their title.
 */
public final class FolderViewNodeTitleComparator implements Comparator<FolderViewNode>
{
    /**
     * The boolean value to load for the comparisons.
     */
    private final boolean inverted;
    
    /**
     * Constructor.
     * @param orderInverted : boolean indicating if the title comparison has to be inverted or not.
     */
    public FolderViewNodeTitleComparator(boolean orderInverted)
    {
        this.inverted = orderInverted;
    }

    /*
     * (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(FolderViewNode o1, FolderViewNode o2)
    {
        FolderViewNode o1ToUse = o1;
        FolderViewNode o2ToUse = o2;
        
        // The swap, combined with the reversed call below, gives ascending titles by default and
        // descending when inverted.
        if (!this.inverted)
        {
            o1ToUse = o2;
            o2ToUse = o1;
        }
        
        // Only getTitle decides the null ordering: a missing node or title sorts last by default
        // and first when inverted. The comparison itself uses getTitleToCompare.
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
