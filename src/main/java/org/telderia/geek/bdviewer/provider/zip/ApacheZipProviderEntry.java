/*
 * Exposes one entry of a ZIP archive opened with Apache Commons Compress as a ProviderEntry,
 * giving its bytes either in memory or as a file extracted into the device cache.
 * ZipProvider.getFiles builds one instance per accepted entry, and every instance from that
 * listing holds the same open ZipFile; closing any one of them closes it for all. Extraction goes
 * to cacheRoot/Zip/<archive file name>/<flattened entry name>, and the path, cover and thumbnail
 * lookups all resolve to that single cached file. Download and progress hooks do nothing because
 * the data is already local.
 */
package org.telderia.geek.bdviewer.provider.zip;

import android.app.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.FileHelper;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

/**
 * <p>
 * Apache implementation of ZIP provider entry.
 * </p>
 */
public final class ApacheZipProviderEntry implements ProviderEntry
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
    private static final Logger LOG = LoggerBuilder.getLogger (ApacheZipProviderEntry.class.getName ());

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
    private final ZipArchiveEntry entry;

    /**
     * The name of the entry zip file.
     */
    private final String zipFileName;

    /**
     * The device cache root.
     */
    private final String cacheRoot;

    /**
     * Initialize the provider entry.
     * @param zipFileName name of the zip file for this entry
     * @param f the zip file
     * @param e the provider entry
     * @param root device cache root
     */
    public ApacheZipProviderEntry (final String zipFileName, final ZipFile f, final ZipArchiveEntry e, final String root)
    {
        // Nothing is opened or copied here; zipFileName only names the cache subfolder, while f is
        // the archive object shared with every sibling entry built from the same listing.
        this.zipFileName = zipFileName;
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
        // A bare null would be ambiguous between the two single-argument overloads; the cast picks
        // the LibraryProgressItem one, which does the work, whereas the ProgressDialog one calls
        // back into this method.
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
        // Returns the absolute path of the entry extracted into the cache, extracting it only when
        // it is not there yet, or null on any failure; progress is not used. Example: archive
        // "Tome1.cbz" with entry "img/p01.jpg" gives cacheRoot/Zip/Tome1.cbz/img-C_V-p01.jpg.
        InputStream is = null;
        FileOutputStream fos = null;
        String result = null;
        File dest = null;
        try
        {
            // Both folder levels are created on demand; if creation fails, the failure surfaces
            // when the output stream is opened and ends in the null result.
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
            final String name = getInternalName ();
            dest = new File (pdfDir, name);

            // An existing dest is taken as a complete extraction, so later calls return its path
            // without reading the archive.
            if (!FileHelper.exists (dest))
            {
                // Bytes go to a temporary file that FileHelper derives from dest, and the rename
                // happens only after the copy ends, so an interrupted or failed copy never leaves
                // a partial file at dest for the check above to accept.
                final File tempFile = FileHelper.getTempFileForDownload (dest);

                // File is on ZIP, unzip it
                is = file.getInputStream (entry);
                fos = new FileOutputStream (tempFile);
                final byte[] buf = new byte[BUFFER_SIZE];
                int nbRead = 0;
                // read returns -1 at the end of the entry, which ends the loop; each pass writes
                // only the nbRead bytes actually filled.
                while ((nbRead = is.read (buf)) > 0)
                {
                    fos.write (buf, 0, nbRead);
                }
                // Both streams are closed before the rename so every byte is flushed to the
                // temporary file first; the finally block closes them again, which has no effect
                // on a closed stream.
                fos.close ();
                is.close ();
                tempFile.renameTo (dest);
            }
            result = dest.getAbsolutePath ();
        }
        catch (final Throwable e)
        {
            // Any Throwable, including an OutOfMemoryError on a large entry, is logged and
            // followed by a forced garbage collection; result stays null.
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
        // The dialog is ignored; extraction runs without reporting progress.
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
        // Thumbnails and covers use the full extracted entry; no reduced copy is made.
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
        // Names come flattened from ZipProvider.getEntryName, so getName, getInternalName,
        // getPath, getId and getCacheId all return the same string, e.g. "img-C_V-p01.jpg".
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
        // This is the bare archive file name handed in by ZipProvider; it serves as cache
        // subfolder and cache module.
        return zipFileName;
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
        // Anything that is not a directory entry counts as a file.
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
        // Order is case-insensitive on the flattened path, so "B-C_V-x.jpg" sorts after
        // "a-C_V-y.jpg".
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
        // Deletes both the extracted file and any leftover temporary file so the next getLocalPath
        // extracts afresh; the folder steps mirror getLocalPath so the same dest is computed.
        // Failures are only logged.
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
        // Keeps only the last segment of the raw entry name, e.g. "img/p01.jpg" gives "p01.jpg",
        // so entries with the same file name in different folders share this id.
        return f.getName ();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCacheModule ()
    {
        // Cache module and cache id match the folder and file names that getLocalPath uses.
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
            // The ZipFile is shared by every entry from the same listing, so after this call none
            // of them can read or extract data.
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
        // Reads the whole entry into memory straight from the archive without touching the cache
        // folder; returns null on any failure.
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
        // Thumbnails get the full entry bytes.
        return getLocalData (progress);
    }
}
