package org.telderia.geek.bdviewer.provider.xps;

import com.artifex.mupdf.fitz.Document;

import org.telderia.geek.bdviewer.provider.pdf.AbstractDocumentProvider;
import org.telderia.geek.bdviewer.provider.pdf.DocumentProviderEntry;

/**
 * <p>
 * Implements a {@link org.telderia.geek.bdviewer.provider.ProviderEntry} for a XPS entry.
 * </p>
 */
public class XpsDocumentProviderEntry extends DocumentProviderEntry
{
    /**
     * Name of the folder for XPS cache folder.
     */
    private static final String XPS_FOLDER = "Xps";

    /**
     * {@inheritDoc}
     */
    public XpsDocumentProviderEntry (final AbstractDocumentProvider p, final String name, final Document doc,
        final int nbPages, final String cacheRoot)
    {
        // Every argument goes to the parent unchanged; the only XPS-specific behaviour of this
        // class is the folder name returned below.
        super (p, name, doc, nbPages, cacheRoot);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getFolderName ()
    {
        // Keeps XPS cache data in an "Xps" folder of its own, apart from the folders used by the
        // other document types.
        return XPS_FOLDER;
    }

}
