/*
 * Lists image formats with their file extension, a zip-support flag and MIME types, and looks one
 * up from a MIME type or a file path. Lookups walk values() in declaration order and return the
 * first match, or null when nothing matches.
 */
package org.telderia.geek.bdviewer.provider.opds;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public enum OPDSStreamType {
    PNG(".png", false,"image/png"),
    GIF(".gif", false,"image/gif"),
    BMP(".bmp", false,"image/bmp"),
    WEBP(".webp", false,"image/webp"),
    JPG(".jpg", false,"image/jpg"),
    JPEG(".jpeg", false,"image/jpeg");

    private final String extension;
    private final boolean supportZip;
    private final Set<String> mimeTypes;

    private OPDSStreamType(final String extension, final boolean supportZip, final String... mimeTypes) {
        this.extension = extension;
        this.supportZip = supportZip;
        this.mimeTypes = new LinkedHashSet<>(Arrays.asList(mimeTypes));
    }

    public static final OPDSStreamType getByMimeType(String mimeType) {
        OPDSStreamType result = null;
        for (OPDSStreamType current : OPDSStreamType.values()) {
            if (current.mimeTypes.contains(mimeType)) {
                result = current;
                break;
            } else if (isZippedContent(mimeType) && current.mimeTypes.contains(mimeType.substring(0, mimeType.length() - 4))) {
                result = current;
                break;
            }
        }

        return result;
    }

    public static final OPDSStreamType getByExtension(String path) {
        OPDSStreamType result = null;

        if (path != null) {
            for (OPDSStreamType current : OPDSStreamType.values()) {
                // Matching is by case-insensitive suffix, so "page.JPEG" gives JPEG, and ".jpg"
                // never matches a ".jpeg" name.
                if (path.toLowerCase().endsWith(current.extension)) {
                    result = current;
                    break;
                }
            }
        }

        return result;
    }

    public static final boolean isZippedContent(String mimeType) {
        return mimeType.endsWith("+zip");
    }

    public String addExtension(final String name) {
        String result = name;
        // Appends the extension only when the name lacks it in any letter case: for PNG, "cover"
        // becomes "cover.png" and "cover.PNG" stays as it is.
        if (name != null && !name.toLowerCase().endsWith(extension))
            result += extension;

        return result;
    }

    public boolean isZipSupported() {
        return supportZip;
    }
}
