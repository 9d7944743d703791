/*
 * Lists the image entries of a .cbz or .zip archive as ProviderEntry objects and answers name and
 * header checks for such archives. getFiles first tries java.util.zip with a series of charsets,
 * then falls back to Apache Commons Compress with the full charset list, stopping at the first
 * attempt that yields a listing. Entries are sorted with WindowsExplorerFilenameComparator on
 * their full names, entries under a __MACOSX folder are skipped and IMAGE_FILTER decides what is
 * kept. The opened archive is handed to every kept entry and stays open for them; it is closed
 * here only when an attempt throws or keeps no entry. getEntryName supplies the flattened names
 * both entry classes use for cache files and ids.
 */
package org.telderia.geek.bdviewer.provider.zip;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.WindowsExplorerFilenameComparator;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.provider.ArchiveProvider;
import org.telderia.geek.bdviewer.provider.CompressedFileManager;
import org.telderia.geek.bdviewer.provider.OnlyImageProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;

/**
 * <p>
 * Implement support for ZIP files.
 * </p>
 */
public final class ZipProvider implements ArchiveProvider
{
    /**
     * Logger.
     */
    private static final Logger LOG = LoggerBuilder.getLogger (ZipProvider.class.getName ());

    /**
     * Supported charsets by this provider (ZIP only, not RAR).
     */
    private static final String[] CHARSETS_ZIP = new String[] {"UTF-8", "cp437", "ISO-8859-1"};

    /**
     * Supported charsets by this provider (ZIP only, not RAR).
     */
    private static final String[] CHARSET_ZIP = new String[] {"UTF-8"};

    /**
     * File extensions supported.
     */
    private static final String[] SUPPORTED_EXTENSION = new String[] {".cbz", ".zip"};

    /**
     * The comparator to use to sort the zip based on entry name (and not on folder and file).
     */
    private static final Comparator<ZipEntry> COMPARATOR = new ZipEntryComparator ();

    /**
     * The filter to use to filter only wanted supported image files.
     */
    private static final ProviderEntryFilter IMAGE_FILTER = new OnlyImageProviderEntryFilter (false);

    /**
     * {@inheritDoc}
     */
    @Override
    public ProviderEntry[] getFiles (final ProviderEntry providerEntry, final String cacheRoot)
    {
        // The archive is read from its local copy; a null path or a missing file returns null
        // without trying any archiver.
        final String path = providerEntry.getLocalPath ();
        ProviderEntry[] localFiles = null;

        if (path != null)
        {
            final File pathFile = new File (path);
            if (pathFile.exists ())
            {
                // Choosing a charset needs the ZipFile(File, Charset) constructor, which Android
                // only offers from API 24 (N); older devices get one attempt with the default
                // constructor, so the one-element array only sets the loop count.
                String[] charsets = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    charsets = CHARSETS_ZIP;
                }
                else
                {
                    charsets = CHARSET_ZIP;
                }

                // The loop stops once localFiles is non-null: an archive that opens but keeps no
                // entry still yields an empty array and ends both loops, while a thrown error
                // leaves null and moves on. E.g. if UTF-8 throws and cp437 succeeds, ISO-8859-1 is
                // never tried.
                for (int i = 0; i < charsets.length && localFiles == null; i++)
                {
                    // The ZIP archiver to use
                    ZipFile zipFile = null;
                    try
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        {
                            zipFile = new ZipFile (pathFile, Charset.forName (charsets[i]));
                        }
                        else
                        {
                            zipFile = new ZipFile (pathFile);
                        }

                        if (zipFile != null)
                        {
                            final Enumeration<? extends ZipEntry> enumeration = zipFile.entries ();
                            if (enumeration != null)
                            {
                                // Collections.list gives a mutable list, which the in-place sort
                                // needs.
                                List<? extends ZipEntry> files = Collections.list (enumeration);

                                // Sort files
                                Collections.sort (files, COMPARATOR);

                                // Convert to local file
                                final List<ProviderEntry> tempFiles = new ArrayList<ProviderEntry> ();

                                for (final ZipEntry f : files)
                                {
                                    if (f != null && (!isMacOSXEntry (f)))
                                    {
                                        // Every kept entry holds this same open zipFile, so it
                                        // must stay open after this method returns.
                                        final ZipProviderEntry p = new ZipProviderEntry (zipFile, f, cacheRoot);

                                        if (IMAGE_FILTER.accept (p))
                                        {
                                            tempFiles.add (p);
                                        }
                                    }
                                }

                                localFiles = tempFiles.toArray (new ProviderEntry[0]);
                                // With no entry kept nothing references the archive, so it is
                                // closed here; the empty result still counts as success.
                                if (tempFiles.isEmpty ())
                                {
                                    CoreHelper.closeQuietly (zipFile);
                                }
                            }
                        }
                    }
                    catch (final Throwable ex)
                    {
                        LOG.error ("Unable to open zip file with native archiver: " + pathFile.getPath ()
                            + " and archiver: " + charsets[i], ex);
                        // Any Throwable closes the partly opened archive quietly; zipFile is still
                        // null if the constructor itself threw.
                        CoreHelper.closeQuietly (zipFile);
                    }
                }

                // Apache Commons Compress is tried only when every native attempt threw, and
                // always with all three charsets whatever the API level.
                for (int i = 0; i < CHARSETS_ZIP.length && localFiles == null; i++)
                {
                    org.apache.commons.compress.archivers.zip.ZipFile zipFile = null;
                    try
                    {
                        zipFile =
                            new org.apache.commons.compress.archivers.zip.ZipFile (pathFile, CHARSETS_ZIP[i]);
                        final Enumeration<ZipArchiveEntry> enumeration = zipFile.getEntries ();
                        if (enumeration != null)
                        {
                            // ZipArchiveEntry extends ZipEntry, so the same comparator sorts this
                            // list.
                            List<ZipArchiveEntry> files = Collections.list (enumeration);

                            // Sort files
                            Collections.sort (files, COMPARATOR);

                            // Convert to local file
                            final List<ProviderEntry> tempFiles = new ArrayList<ProviderEntry> ();

                            for (final ZipArchiveEntry f : files)
                            {
                                if (f != null && (!isMacOSXEntry (f)))
                                {
                                    // Apache entries get the bare archive file name, which they
                                    // use as their cache folder.
                                    final ApacheZipProviderEntry p =
                                        new ApacheZipProviderEntry (pathFile.getName (), zipFile, f, cacheRoot);

                                    if (IMAGE_FILTER.accept (p))
                                    {
                                        tempFiles.add (p);
                                    }
                                }
                            }

                            localFiles = tempFiles.toArray (new ProviderEntry[0]);
                            if (tempFiles.isEmpty ())
                            {
                                CoreHelper.closeQuietly (zipFile);
                            }
                        }
                    }
                    catch (final Throwable ex)
                    {
                        LOG.error ("Unable to open zip file with apache common archiver: " + pathFile.getPath ()
                            + " and archiver: " + CHARSETS_ZIP[i], ex);
                        CoreHelper.closeQuietly (zipFile);
                    }
                }
            }
        }

        // Null means the archive could not be read at all; an empty array means it opened but held
        // no accepted entry.
        return localFiles;
    }

    /**
     * <p>
     * Indicates if the specified entry is a MAC OSX entry.
     * </p>
     * <p>
     * MAC OSX entry contains "resource forks" which can not be loaded as image in an application.
     * </p>
     * @param entry the entry to check
     * @return true if the entry is a MAC OSX entry.
     */
    private boolean isMacOSXEntry (final ZipEntry entry)
    {
        // The match is case-sensitive and needs the trailing slash, so only entries inside a
        // top-level __MACOSX folder are skipped.
        return entry.getName ().startsWith ("__MACOSX/");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSupportedFile (final String fileName)
    {
        boolean result = false;
        if (fileName != null)
        {
            // The ending is matched case-insensitively, e.g. "Tome.CBZ" is accepted and "Tome.cbr"
            // is not; a null name gives false.
            final String lFileName = fileName.toLowerCase ();
            for (final String ext : SUPPORTED_EXTENSION)
            {
                if (lFileName.endsWith (ext))
                {
                    result = true;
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
    public boolean isSupportedFile (final byte[] header)
    {
        // Checks the four-byte ZIP local file header signature 'P', 'K', 3, 4; header must hold at
        // least four bytes or this throws.
        return header[0] == 0x50 && header[1] == 0x4b && header[2] == 0x03 && header[3] == 0x04;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProviderEntry getFile (final ProviderEntry parent, final String zipPath, final String entryPath)
    {
        // Finding a single entry is delegated to CompressedFileManager, passing this provider.
        return CompressedFileManager.getFile (this, parent, zipPath, entryPath);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getNameWithoutExtension (final String fileName)
    {
        // Returns the input unchanged when null or when no supported extension ends it; e.g.
        // "Tome1.CBZ" becomes "Tome1", as the index found in the lowercase copy is cut from the
        // original string.
        String newName = fileName;
        if (newName != null)
        {
            final String lFileName = fileName.toLowerCase ();
            for (final String ext : SUPPORTED_EXTENSION)
            {
                if (lFileName.endsWith (ext))
                {
                    int index = lFileName.lastIndexOf (ext);
                    if (index != -1)
                    {
                        newName = fileName.substring (0, index);
                    }
                    break;
                }
            }
        }
        return newName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clean (final Context context)
    {
        // Nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFormatWithFixedHeader ()
    {
        // ZIP archives start with a known signature, which isSupportedFile(byte[]) checks.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void preLoad (final Activity activity)
    {
        // Nothing to do

    }

    /**
     * <p>
     * Compare zip entry.
     * </p>
     */
    private static final class ZipEntryComparator implements Comparator<ZipEntry>
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public int compare (final ZipEntry lhs, final ZipEntry rhs)
        {
            // Nulls sort after any entry: a null rhs gives -1, and a null lhs with a non-null rhs
            // keeps the default 1.
            int result = 1;
            if (rhs == null)
            {
                result = -1;
            }
            else if (lhs != null)
            {
                final String lhsName = lhs.getName ();
                final String rhsName = rhs.getName ();
                // Full entry names are compared, folders included, so entries are ordered by their
                // whole path.
                result = WindowsExplorerFilenameComparator.INSTANCE.compare (lhsName, rhsName);
            }
            return result;
        }
    }

    /**
     * Build a flat name for the entry, replacing path separators by a marker.
     * @param entry the zip entry
     * @return the flattened entry name
     */
    static String getEntryName (ZipEntry entry)
    {
        // Both slash kinds become "-C_V-" so the result works as one file name in the cache
        // folder, e.g. "ch1/p01.jpg" becomes "ch1-C_V-p01.jpg"; the second pattern is a regex
        // matching one backslash.
        return entry.getName ().replaceAll ("/", "-C_V-").replaceAll ("\\\\", "-C_V-");
    }
}
