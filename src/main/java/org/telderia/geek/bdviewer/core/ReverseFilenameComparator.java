package org.telderia.geek.bdviewer.core;

import org.telderia.geek.bdviewer.provider.ProviderEntry;

/**
 * This class compares in reverse order two entry names like explorer.exe.
 */
public final class ReverseFilenameComparator extends WindowsExplorerFilenameComparator {
    // ============================
    // Members
    public static final WindowsExplorerFilenameComparator INSTANCE = new ReverseFilenameComparator();

    // ============================
    // Constructor
    /**
     * Default constructor.
     */
    private ReverseFilenameComparator() {
        // Private, so INSTANCE is the only instance.
        super();
    }

    // ============================
    // Implements methods
    @Override
    public int compare(final ProviderEntry oI1, final ProviderEntry oI2) {
        // Swapping the arguments reverses the parent's order, so entries sort in descending name
        // order.
        return super.compare(oI2, oI1);
    }

}
