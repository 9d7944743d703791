/*
 * Couples a MuPDF Document with a closed flag: close sets the flag before destroying the document,
 * so isClosed reports true even when the document is null.
 */
package org.telderia.geek.bdviewer.provider.pdf;

import com.artifex.mupdf.fitz.Document;

public class DocumentWrapper
{
    private final Document document;
    private boolean closed = false;


    public DocumentWrapper(final Document document)
    {
        this.document = document;
    }

    public void close()
    {
        this.closed = true;

        if (document != null)
        {
            document.destroy();
        }
    }

    public Document getDocument()
    {
        return document;
    }

    public boolean isClosed()
    {
        return closed;
    }
}
