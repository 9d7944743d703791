/*
 * PDF flavour of AbstractDocumentProvider: it accepts names ending in ".pdf", recognises content
 * by its first five header bytes, and creates PdfDocumentProviderEntry objects named after the
 * file.
 */
package org.telderia.geek.bdviewer.provider.pdf;

import com.artifex.mupdf.fitz.Document;

import java.io.File;

public final class PdfProvider extends AbstractDocumentProvider
{
    private static final String[] SUPPORTED_EXTENSION = {".pdf"};
    
    @Override
    public boolean isSupportedFile(byte[] header)
    {
        // Reads indexes 0 through 4 directly, so the header passed in must hold at least five
        // bytes.
        return (header[0] == 0x25
                    && header[1] == 0x50
                    && header[2] == 0x44
                    && header[3] == 0x46
                    && header[4] == 0x2D);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String[] getSupportedExtensions()
    {
        return SUPPORTED_EXTENSION;
    }

    @Override
    protected DocumentProviderEntry createDocumentProviderEntry(String entryFolderName, File file, Document document, int idx)
    {
        return new PdfDocumentProviderEntry(this, file.getName(), document, idx, entryFolderName);
    }
}
