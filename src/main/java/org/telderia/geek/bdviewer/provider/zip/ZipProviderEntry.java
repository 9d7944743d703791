/*
 * Exposes one entry of a ZIP archive opened with java.util.zip as a ProviderEntry, giving its
 * bytes in memory or as a file extracted into the device cache. ZipProvider.getFiles builds one
 * instance per accepted entry, all holding one open ZipFile that close on any instance shuts.
 * Extraction lands under cacheRoot/Zip, in a folder named by the archive's getName and a file
 * named by the flattened entry name, and every path, cover and thumbnail lookup resolves to that
 * one file. Download and progress hooks do nothing since the data is local.
 */
package org.telderia.geek.bdviewer.provider.zip;

import android.app.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.FileHelper;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

/**
 * <p>
 * Implement support for entry in a ZIP file (usage of {@link java.util.zip.ZipFile}).
 * </p>
 */
public final class ZipProviderEntry implements ProviderEntry
{
    /**
     * Size of buffer.
     */
    private static final int BUFFER_SIZE = 10240;

    /**
     * The ZIP folder.
     */
    private static final String ZIP_FOLDER = "Zip";

    /**
     * Logger.
     */
    private static final Logger LOG = LoggerBuilder.getLogger (ZipProviderEntry.class.getName ());

    /**
     * The platform specific path separator.
     */
    public static final String SEPARATOR = File.separator;

    /**
     * The zip file.
     */
    private final ZipFile file;

    /**
     * The entry.
     */
    private final ZipEntry entry;

    /**
     * The device cache root.
     */
    private final String cacheRoot;

    /**
     * Initialize the provider entry.
     * @param f the zip file
     * @param e the entry
     * @param root device cache root
     */
    public ZipProviderEntry (final ZipFile f, final ZipEntry e, final String root)
    {
        // Nothing is opened or copied; f is the archive shared with sibling entries from the same
        // listing.
        file = f;
        entry = e;
        cacheRoot = root;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocalPath ()
    {
        // The cast picks the LibraryProgressItem overload; a bare null would be ambiguous, and the
        // ProgressDialog overload calls back into this method.
        return getLocalPath ((LibraryProgressItem) null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addDownloadListener (final DownloadListener listener)
    {
        // Empty

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeDownloadListener (final DownloadListener listener)
    {
        // Empty

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocalPath (final LibraryProgressItem progress)
    {
        // Returns the absolute path of the extracted entry, extracting only when dest is missing,
        // or null on any failure; progress is ignored.
        InputStream is = null;
        FileOutputStream fos = null;
        String result = null;
        File dest = null;
        try
        {
            final File cacheRootDir = new File (cacheRoot + SEPARATOR + ZIP_FOLDER);
            if (!cacheRootDir.exists ())
            {
                cacheRootDir.mkdirs ();
            }
            // getParent gives the path name the archive was opened with, not the bare file name
            // that ApacheZipProviderEntry uses, and the cache folder is built from it.
            final String parent = getParent ();
            final File pdfDir = new File (cacheRootDir, parent);
            if (!pdfDir.exists ())
            {
                pdfDir.mkdirs ();
            }
            final String name = getInternalName ();
            dest = new File (pdfDir, name);

            // An existing dest counts as a finished extraction and is returned as is.
            if (!FileHelper.exists (dest))
            {
                // Copying into a temporary file and renaming afterwards keeps a half-written file
                // from ever sitting at dest, so a failed run is retried on the next call.
                final File tempFile = FileHelper.getTempFileForDownload (dest);

                // File is on ZIP, unzip it
                is = file.getInputStream (entry);
                fos = new FileOutputStream (tempFile);
                final byte[] buf = new byte[BUFFER_SIZE];
                int nbRead = 0;
                // The loop ends when read returns -1; only the bytes read in each pass are
                // written.
                while ((nbRead = is.read (buf)) > 0)
                {
                    fos.write (buf, 0, nbRead);
                }
                // Closing before the rename makes sure the temporary file is complete; the second
                // close in finally has no effect on closed streams.
                fos.close ();
                is.close ();
                tempFile.renameTo (dest);
            }
            result = dest.getAbsolutePath ();
        }
        catch (final Throwable e)
        {
            // Every Throwable, out-of-memory errors included, is logged and followed by a forced
            // garbage collection, and null is returned.
            LOG.error ("Unable to unzip file: " + getPath (), e);
            CoreHelper.forceMemoryGc ();
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close ();
                }
                catch (final IOException e)
                {
                    LOG.error ("Unable to close zip file", e);
                }
            }
            if (fos != null)
            {
                try
                {
                    fos.close ();
                }
                catch (final IOException e)
                {
                    LOG.error ("Unable to close file", e);
                }
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void download (final String localPath, final ProgressDialog pd)
    {
        // Empty
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocalPath (final ProgressDialog pd)
    {
        // The dialog is not used; no progress is shown.
        return getLocalPath ();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyDownloadProgress (final int progress, final int size)
    {
        // Empty
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocalPathForThumbnail ()
    {
        return getLocalPathForThumbnail (null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocalPathForThumbnail (final LibraryProgressItem progress)
    {
        // Thumbnails and covers reuse the full extracted entry.
        return getLocalPath ();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocalPathForCover ()
    {
        return getLocalPathForThumbnail ();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocalPathForCover (final LibraryProgressItem progress)
    {
        return getLocalPathForThumbnail (progress);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName ()
    {
        // The flattened name, e.g. "ch1-C_V-p01.jpg", is also returned by getInternalName,
        // getPath, getId and getCacheId.
        return ZipProvider.getEntryName (entry);
    }

    /**
     * @return the internalName
     */
    public String getInternalName ()
    {
        return ZipProvider.getEntryName (entry);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getParent ()
    {
        // java.util.zip.ZipFile.getName returns the path name the archive was opened with; it
        // serves as both cache folder and cache module.
        return file.getName ();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSize ()
    {
        // FIXME Problem size unknown with ZIP
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath ()
    {
        return ZipProvider.getEntryName (entry);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLocal ()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStream ()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFile ()
    {
        // Any entry that is not a directory is treated as a file.
        return !isFolder ();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFolder ()
    {
        return entry.isDirectory ();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo (final ProviderEntry another)
    {
        // Case is ignored, so "Ch2-C_V-p.jpg" sorts after "ch1-C_V-p.jpg".
        return getPath ().compareToIgnoreCase (another.getPath ());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPrettyPath ()
    {
        return getPath ();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cleanLocalData ()
    {
        // Removes the extracted file and any temporary leftover so the entry is extracted again on
        // next use; dest is computed the same way as in getLocalPath, and errors are only logged.
        try
        {
            final File cacheRootDir = new File (cacheRoot + SEPARATOR + ZIP_FOLDER);
            if (!cacheRootDir.exists ())
            {
                cacheRootDir.mkdirs ();
            }
            final String parent = getParent ();
            final File pdfDir = new File (cacheRootDir, parent);
            if (!pdfDir.exists ())
            {
                pdfDir.mkdirs ();
            }
            final String name = getName ();
            final File dest = new File (pdfDir, name);
            final File tempFile = FileHelper.getTempFileForDownload (dest);
            if (dest.exists ())
            {
                dest.delete ();
            }
            if (tempFile.exists ())
            {
                tempFile.delete ();
            }
        }
        catch (final Throwable e)
        {
            LOG.error ("Unable to delete local file for entry : " + getName (), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId ()
    {
        return getName ();
    }

    /**
     * @return the obsolete identifier, built from the bare entry file name
     */
    public String getOldId ()
    {
        // Obsolete
        final File f = new File (entry.getName ());
        // Only the last path segment is kept, e.g. "ch1/p01.jpg" gives "p01.jpg".
        return f.getName ();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCacheModule ()
    {
        return getParent ();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCacheId ()
    {
        return getName ();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close ()
    {
        try
        {
            // Closing the shared archive ends reading for every entry from the same listing.
            file.close ();
        }
        catch (final IOException e)
        {
            LOG.error ("Unable to close zip file", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getLocalData (final LibraryProgressItem progress)
    {
        // Loads the full entry into memory directly from the archive, bypassing the cache; null on
        // any failure.
        byte[] result = null;
        InputStream is = null;
        try
        {
            is = file.getInputStream (entry);
            result = CoreHelper.readAll (is);
        }
        catch (final Throwable e)
        {
            LOG.error ("Unable to unzip file: " + getPath (), e);
            CoreHelper.forceMemoryGc ();
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close ();
                }
                catch (final IOException e)
                {
                    LOG.error ("Unable to close zip file", e);
                }
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getLocalDataForThumbnail (final LibraryProgressItem progress)
    {
        // Thumbnail data is the full entry.
        return getLocalData (progress);
    }
}
