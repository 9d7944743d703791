/*
 * Page entry for PDF documents that passes every constructor argument to DocumentProviderEntry and
 * reports the fixed folder name "Pdf" through getFolderName.
 */
package org.telderia.geek.bdviewer.provider.pdf;

import com.artifex.mupdf.fitz.Document;

public class PdfDocumentProviderEntry extends DocumentProviderEntry
{
    private static final String PDF_FOLDER = "Pdf";
    
    public PdfDocumentProviderEntry(AbstractDocumentProvider parent, String filename, Document document, int index, String entryFolderName)
    {
        super(parent, filename, document, index, entryFolderName);
    }
    
    @Override
    protected String getFolderName()
    {
        return PDF_FOLDER;
    }
}
