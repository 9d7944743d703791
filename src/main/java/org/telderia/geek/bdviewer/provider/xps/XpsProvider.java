package org.telderia.geek.bdviewer.provider.xps;

import com.artifex.mupdf.fitz.Document;

import java.io.File;

import org.telderia.geek.bdviewer.provider.pdf.AbstractDocumentProvider;
import org.telderia.geek.bdviewer.provider.pdf.DocumentProviderEntry;

/**
 * <p>
 * Implements {@link org.telderia.geek.bdviewer.provider.Provider} for XPS files.
 * </p>
 */
public final class XpsProvider extends AbstractDocumentProvider
{
    /**
     * The file extension supported by this provider.
     */
    private static final String[] SUPPORTED_EXTENSION = new String[] {".xps"};

    /**
     * {@inheritDoc}
     */
    @Override
    protected String[] getSupportedExtensions ()
    {
        // Returns the shared static array itself, so a caller that changes an element changes it
        // for every later call.
        return SUPPORTED_EXTENSION;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DocumentProviderEntry createDocumentProviderEntry (final String cacheRoot, final File file,
        final Document document, final int numberOfPages)
    {
        // The entry is named by the bare file name, without its directory part.
        return new XpsDocumentProviderEntry (this, file.getName (), document, numberOfPages, cacheRoot);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSupportedFile (final byte[] header)
    {
        // No idea for Xps
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFormatWithFixedHeader ()
    {
        // No idea for Xps
        return false;
    }

}
