/*
 * Base for providers that expose a file readable by MuPDF as one entry per page. Subclasses supply
 * the accepted extensions and the concrete entry type. getFiles opens the file once and passes
 * that single Document to each entry built through createDocumentProviderEntry. The class also
 * keeps two bitmap size statistics, a persisted one for pages and an in-memory one for covers,
 * which preLoad creates and clean stops. Until preLoad runs, the compute methods return 0 and the
 * add methods do nothing; the cover flag picks which statistic each call uses.
 */
package org.telderia.geek.bdviewer.provider.pdf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.artifex.mupdf.fitz.Document;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.stats.BitmapSizeStat;
import org.telderia.geek.bdviewer.core.stats.PersistedBitmapSizeStat;
import org.telderia.geek.bdviewer.provider.ArchiveProvider;
import org.telderia.geek.bdviewer.provider.CompressedFileManager;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public abstract class AbstractDocumentProvider implements ArchiveProvider
{
    private static final Logger LOG = LoggerBuilder.getLogger(AbstractDocumentProvider.class.getName());
    
    /**
     * Built by preLoad from the shared preferences and the two PDF stat property keys; null until
     * then.
     */
    private BitmapSizeStat pageStat;
    /**
     * Plain in-memory statistic for cover renders, also created in preLoad.
     */
    private BitmapSizeStat coverStat;
    
    
    @Override
    public ProviderEntry[] getFiles(final ProviderEntry compressedFile, final String entryFolderName)
    {
        // Stays null when there is no local path, the file is missing, opening throws or MuPDF
        // returns no document, so callers must treat null differently from an empty array.
        ProviderEntry[] result = null;
        final String localPath = compressedFile.getLocalPath();

        if (localPath != null)
        {
            final File file = new File(localPath);

            if (file.exists())
            {
                Document document = null;
                try
                {
                    // The document is destroyed only when no page entry keeps it. Every page entry
                    // holds a reference to the same Document.
                    document = Document.openDocument(localPath);
                    
                    if (document != null)
                    {
                        final int pages = document.countPages();
                        final List<ProviderEntry> files = new ArrayList<ProviderEntry>();

                        for (int idx=0;idx<pages;idx++)
                        {
                            // idx runs from 0 to pages-1 and becomes the entry's zero-based page
                            // number.
                            final DocumentProviderEntry entry = createDocumentProviderEntry(entryFolderName, file, document, idx);
                            files.add(entry);
                        }
                        result = files.toArray(new ProviderEntry[0]);
                        // With zero pages no entry holds the document, so it is released here and
                        // an empty array is returned.
                        if (pages == 0)
                        {
                            document.destroy();
                        }
                    }
                }
                catch (Throwable t)
                {
                    // Any Throwable is logged, and the document is released if it was opened.
                    LOG.error("Unable to open pdf file : " + file.getPath(), t);
                    if (document != null)
                    {
                        document.destroy();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Lets each subclass choose its entry type for page idx of the given file.
     */
    protected abstract DocumentProviderEntry createDocumentProviderEntry(String entryFolderName, File file, Document document, int idx);

    /**
     * Lowercases the name before matching, so "Book.PDF" matches ".pdf"; a null name yields false.
     */
    public boolean isSupportedFile(final String filename)
    {
        boolean result = false;
        
        if (filename != null)
        {
            String lowerCase = filename.toLowerCase();
            
            for (String extension : getSupportedExtensions())
            {
                if (lowerCase.endsWith(extension))
                {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    protected abstract String[] getSupportedExtensions();

    /**
     * {@inheritDoc}
     */
    @Override
    public ProviderEntry getFile(final ProviderEntry compressedFile, final String fileName, final String folderName)
    {
        return CompressedFileManager.getFile(this, compressedFile, fileName, folderName);
    }
    
    @Override
    public String getNameWithoutExtension(String name)
    {
        String result = name;
        
        if (name != null)
        {
            String lowerCase = name.toLowerCase();

            for (String extension : getSupportedExtensions())
            {
                if (lowerCase.endsWith(extension))
                {
                    // Because endsWith already matched on the lowercase copy, lastIndexOf finds
                    // where the suffix starts and the original-case name is cut there, e.g.
                    // "Book.PDF" becomes "Book". Names with no matching extension come back
                    // unchanged, and the first matching extension in array order wins.
                    int index = lowerCase.lastIndexOf(extension);
                    
                    if (index != -1)
                    {
                        result = name.substring(0, index);
                    }
                    break;
                }
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFormatWithFixedHeader()
    {
        return true;
    }
    
    /**
     * Returns 0 while the chosen statistic is still null; otherwise the cover or page statistic
     * derives the bound from the requested width and height.
     */
    public int computeMaxHeight(int width, int height, boolean cover)
    {
        int result = 0;
        
        if (cover)
        {
            if (this.coverStat != null)
            {
                result = coverStat.computeMaxHeight(width, height);
            }
        }
        else
        {
            if (this.pageStat != null)
            {
                result = pageStat.computeMaxHeight(width, height);
            }
        }
        return result;
    }
    
    /**
     * Same routing as computeMaxHeight: cover requests use coverStat, others use pageStat, and the
     * result is 0 before preLoad.
     */
    public int computeMaxWidth(int width, int height, boolean cover)
    {
        int result = 0;
        
        if (cover)
        {
            if (this.coverStat != null)
            {
                result = coverStat.computeMaxWidth(width, height);
            }
        }
        else
        {
            if (this.pageStat != null)
            {
                result = pageStat.computeMaxWidth(width, height);
            }
        }
        return result;
    }
    
    /**
     * Records a failed render duration in the statistic chosen by cover; ignored before preLoad.
     */
    public void addFail(long deltaTime, boolean cover)
    {
        if (cover)
        {
            if (this.coverStat != null)
            {
                coverStat.addFail(deltaTime);
            }
        }
        else
        {
            if (this.pageStat != null)
            {
                pageStat.addFail(deltaTime);
            }
        }
    }
    
    /**
     * Success counterpart of addFail, with the same cover/page routing and the same no-op before
     * preLoad.
     */
    public void addSuccess(long deltaTime, boolean cover)
    {
        if (cover)
        {
            if (this.coverStat != null)
            {
                coverStat.addSuccess(deltaTime);
            }
        }
        else
        {
            if (this.pageStat != null)
            {
                pageStat.addSuccess(deltaTime);
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void preLoad(Activity activity)
    {
        // Each call replaces both statistics with new instances.
        SharedPreferences preference = Preference.getPreference(activity);
        this.pageStat = new PersistedBitmapSizeStat("PDF", preference, ChallengerViewer.PROPERTY_PDF_BITMAP_STAT_CUMULATED, ChallengerViewer.PROPERTY_PDF_BITMAP_STAT_COUNT);
        this.coverStat = new BitmapSizeStat();
    }
    
    @Override
    public void clean(Context context)
    {
        // The null checks let clean run even if preLoad never did; the fields are not cleared.
        if (pageStat != null)
        {
            pageStat.stop();
        }
        if (coverStat != null)
        {
            coverStat.stop();
        }
    }
    

}
