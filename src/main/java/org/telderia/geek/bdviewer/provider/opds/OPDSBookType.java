package org.telderia.geek.bdviewer.provider.opds;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Book formats an OPDS acquisition link can carry that the viewer opens: the formats of
 * SupportedMime other than single images, with the mime types catalogs use for them.
 */
public enum OPDSBookType {
    CBZ(".cbz", "application/x-cbz", "application/vnd.comicbook+zip"),
    CBR(".cbr", "application/x-cbr", "application/vnd.comicbook-rar"),
    CB7(".cb7", "application/x-cb7"),
    CBT(".cbt", "application/x-cbt"),
    ZIP(".zip", "application/zip", "application/x-zip-compressed"),
    RAR(".rar", "application/rar", "application/x-rar-compressed", "application/vnd.rar"),
    SEVENZ(".7z", "application/x-7z-compressed"),
    TAR(".tar", "application/x-tar"),
    PDF(".pdf", "application/pdf"),
    XPS(".xps", "application/oxps", "application/vnd.ms-xpsdocument"),
    EPUB(".epub", "application/epub+zip"),
    DJVU(".djvu", "image/vnd.djvu", "image/x-djvu", "application/djvu");

    private static final String ZIP_SUFFIX = "+zip";

    private final String extension;
    private final Set<String> mimeTypes;

    private OPDSBookType(final String extension, final String... mimeTypes) {
        this.extension = extension;
        this.mimeTypes = new LinkedHashSet<>(Arrays.asList(mimeTypes));
    }

    /**
     * Parameters (";charset=...") and case are ignored. A type that is only known with "+zip"
     * added, such as "application/pdf+zip", is found too. Null or unknown gives null.
     */
    public static final OPDSBookType getByMimeType(final String mimeType) {
        if (mimeType == null) {
            return null;
        }
        String mime = mimeType.toLowerCase(Locale.ROOT);
        final int semicolon = mime.indexOf(';');
        if (semicolon >= 0) {
            mime = mime.substring(0, semicolon);
        }
        mime = mime.trim();
        for (final OPDSBookType current : values()) {
            if (current.mimeTypes.contains(mime)) {
                return current;
            }
        }
        if (isZippedContent(mime)) {
            final String unzipped = mime.substring(0, mime.length() - ZIP_SUFFIX.length());
            for (final OPDSBookType current : values()) {
                if (current.mimeTypes.contains(unzipped)) {
                    return current;
                }
            }
        }
        return null;
    }

    /**
     * Matches the end of a path or URL, ignoring case and any query or fragment: ".../a.cbz?x=1"
     * gives CBZ. A null path gives null.
     */
    public static final OPDSBookType getByExtension(final String path) {
        if (path == null) {
            return null;
        }
        String p = path.toLowerCase(Locale.ROOT);
        final int query = p.indexOf('?');
        if (query >= 0) {
            p = p.substring(0, query);
        }
        final int fragment = p.indexOf('#');
        if (fragment >= 0) {
            p = p.substring(0, fragment);
        }
        for (final OPDSBookType current : values()) {
            if (p.endsWith(current.extension)) {
                return current;
            }
        }
        return null;
    }

    /**
     * True for a mime type ending with "+zip"; false for null.
     */
    public static final boolean isZippedContent(final String mimeType) {
        return mimeType != null && mimeType.toLowerCase(Locale.ROOT).trim().endsWith(ZIP_SUFFIX);
    }

    /**
     * "Spirou" becomes "Spirou.cbz"; a name already ending with the extension, in any case, and
     * null stay as they are.
     */
    public String addExtension(final String name) {
        String result = name;
        if (name != null && !name.toLowerCase(Locale.ROOT).endsWith(this.extension)) {
            result += this.extension;
        }
        return result;
    }
}
