/*
 * Download link for a book served page by page, plus static helpers that rewrite and read page
 * URLs. The values after ?page= and width= are swapped for the _pageNumber_ and _maxWidth_
 * placeholders by getStreamPath and getDefaultWidthPath. getPagePath later fills those
 * placeholders with a concrete page and width, while getThumbnailPath and getScaledPath set the
 * width from the screen size. Internal count and streamtype parameters travel in the link, are
 * read by getPageCount and getStreamType, and are stripped by removeInternalParam.
 */
package org.telderia.geek.bdviewer.provider.opds.model;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.gui.option.BitmapScale;
import org.telderia.geek.bdviewer.provider.opds.OPDSBookType;
import org.telderia.geek.bdviewer.provider.opds.OPDSStreamType;

/**
 * The Class StreamDownloadLink.
 */
public final class StreamDownloadLink extends Link {

    public static final String COUNT_PARAM_INTERNAL = "count";
    public static final String TYPE_PARAM_INTERNAL = "streamtype";

    public static final String PAGE_PARAM_UBOOQUITY = "{pageNumber}";
    public static final String PAGE_PARAM_INTERNAL = "_pageNumber_";
    private static final String PAGE_PARAM_NAME_UBOOQUITY = "?page=";
    public static final String WIDTH_PARAM_UBOOQUITY = "{maxWidth}";
    public static final String WIDTH_PARAM_INTERNAL = "_maxWidth_";
    public static final String WIDTH_PARAM_NAME_UBOOQUITY = "width=";

    /**
     * Stream type.
     */
    public final OPDSStreamType streamType;
    public final int pageCount;
    public final boolean isZipped;

    public StreamDownloadLink(final LinkKind kind, final String href,
            final String title, final String mime, final int pageCount) {
        super(kind, href, title, mime);
        // Mime type first, file extension as fallback
        OPDSStreamType type = OPDSStreamType.getByMimeType(mime);
        if (type == null) {
            type = OPDSStreamType.getByExtension(href);
        }
        this.streamType = type;
        this.pageCount = pageCount;
        this.isZipped = OPDSBookType.isZippedContent(mime);
    }

    /**
     * True for a templated link holding _pageNumber_, or a raw one containing ?page=.
     */
    public static boolean match(final String link) {
        return isFolder(link)
                || (link.contains(PAGE_PARAM_NAME_UBOOQUITY));
    }

    public static boolean isFolder(final String link) {
        return link.contains(PAGE_PARAM_INTERNAL);
    }

    public static String getPagePath(final String link, final int page,
            final int width) {
        String l = link;
        if (l.contains(PAGE_PARAM_INTERNAL)
                && l.contains(WIDTH_PARAM_INTERNAL)) {
            // When both placeholders are present, the first occurrence of each is replaced. For
            // example, a?page=_pageNumber_&width=_maxWidth_ with page 4 and width 800 gives
            // a?page=4&width=800.
            return l.replaceFirst(PAGE_PARAM_INTERNAL, String.valueOf(page))
                    .replaceFirst(WIDTH_PARAM_INTERNAL, String.valueOf(width));
        } else if (l.contains(PAGE_PARAM_NAME_UBOOQUITY)) {
            // Otherwise only the value after the last ?page= is replaced, up to the next &, and
            // the width is left alone: a?page=3&width=800 with page 5 gives a?page=5&width=800. A
            // link without ?page= comes back unchanged.
            int page1 = l.lastIndexOf(PAGE_PARAM_NAME_UBOOQUITY);
            int next = l.indexOf("&", page1
                    + PAGE_PARAM_NAME_UBOOQUITY.length());

            l = l.substring(0, page1) + PAGE_PARAM_NAME_UBOOQUITY + page;
            if (next >= 0) {
                l += link.substring(next);
            }
        }
        return l;
    }

    public static String getDefaultWidthPath(final String link) {
        String l = link;
        if (l.contains(WIDTH_PARAM_NAME_UBOOQUITY)) {
            int width = l.lastIndexOf(WIDTH_PARAM_NAME_UBOOQUITY);
            int next = l.indexOf("&", width + WIDTH_PARAM_NAME_UBOOQUITY.length());

            // The value after the last width= becomes _maxWidth_, and whatever follows from the
            // next & is kept. For example, a?page=0&width=800&x=1 gives
            // a?page=0&width=_maxWidth_&x=1.
            l = l.substring(0, width) + WIDTH_PARAM_NAME_UBOOQUITY + WIDTH_PARAM_INTERNAL;
            if (next >= 0) {
                l += link.substring(next);
            }
        }
        return l;
    }

    public static String getThumbnailPath(final String link) {
        String l = link;
        if (l.contains(WIDTH_PARAM_NAME_UBOOQUITY)) {
            Display display = ((WindowManager) ChallengerViewer.getContext()
                    .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // The thumbnail width is 20% of the longer screen side, truncated, so a 1920x1080
            // display gives 384.
            int displayWidth = (int) (Math.max(display.getWidth(),
                    display.getHeight()) * 0.2f);
            int width = l.lastIndexOf(WIDTH_PARAM_NAME_UBOOQUITY);
            int next = l.indexOf("&", width + WIDTH_PARAM_NAME_UBOOQUITY.length());

            l = l.substring(0, width) + WIDTH_PARAM_NAME_UBOOQUITY + String.valueOf(displayWidth);
            if (next >= 0) {
                l += link.substring(next);
            }
        }
        return l;
    }

    public static String getScaledPath(final String link) {
        String l = link;
        if (l.contains(WIDTH_PARAM_NAME_UBOOQUITY)) {
            // The scale comes from the stored current-scale setting, defaulting to
            // BitmapScale.DEFAULT's scale.
            float currentScale = CoreHelper.getStaticFloatParameters(ChallengerViewer.PROPERTY_CURRENT_SCALE, BitmapScale.DEFAULT.getScale());
            Display display = ((WindowManager) ChallengerViewer.getContext()
                    .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // The width is the longer screen side times that scale, truncated; with a 1920x1080
            // display and a scale of 0.5 it is 960.
            int displayWidth = (int) (Math.max(display.getWidth(),
                    display.getHeight()) * currentScale);
            int width = l.lastIndexOf(WIDTH_PARAM_NAME_UBOOQUITY);
            int next = l.indexOf("&", width + WIDTH_PARAM_NAME_UBOOQUITY.length());

            l = l.substring(0, width) + WIDTH_PARAM_NAME_UBOOQUITY + String.valueOf(displayWidth);
            if (next >= 0) {
                l += link.substring(next);
            }
        }
        return l;
    }

    public static String getStreamPath(final String link) {
        String l = link;
        if (l.contains(PAGE_PARAM_NAME_UBOOQUITY)) {
            int page = l.lastIndexOf(PAGE_PARAM_NAME_UBOOQUITY);
            int next = l.indexOf("&", page + PAGE_PARAM_NAME_UBOOQUITY.length());

            // Turns a concrete page link into a template: a?page=7&width=800 gives
            // a?page=_pageNumber_&width=800.
            l = l.substring(0, page) + PAGE_PARAM_NAME_UBOOQUITY + PAGE_PARAM_INTERNAL;
            if (next >= 0) {
                l += link.substring(next);
            }
        }
        return l;
    }

    public static int getPageCount(final String link) {
        // Only a count preceded by & matches, and the last occurrence wins, so a query that starts
        // with ?count= yields 0.
        int i = link.lastIndexOf("&" + COUNT_PARAM_INTERNAL + "=");
        if (i > 0) {
            // Skips the seven characters of &count= so that note starts at the value. For example,
            // ...&count=24&streamtype=x gives 24.
            int i2 = i + StreamDownloadLink.COUNT_PARAM_INTERNAL.length() + 2;
            String note = link.substring(i2);
            int last = note.indexOf('&');
            String sNbPages = note;
            if (last > 0) {
                sNbPages = note.substring(0, last);
            }
            try {
                // A missing, empty or non-numeric value falls through to 0.
                return Integer.parseInt(sNbPages);
            } catch (Exception e) {
                //Nothing to do
            }
        }
        return 0;
    }

    public static int getPageIndex(final String link) {
        // Reads the value after the last ?page=, so a?page=7&width=800 gives 7. A link with no
        // marker, or with the _pageNumber_ placeholder, gives 0.
        int i = link.lastIndexOf(PAGE_PARAM_NAME_UBOOQUITY);
        if (i > 0) {
            int i2 = i + PAGE_PARAM_NAME_UBOOQUITY.length();
            String note = link.substring(i2);
            int last = note.indexOf('&');
            String sNbPages = note;
            if (last > 0) {
                sNbPages = note.substring(0, last);
            }
            try {
                return Integer.parseInt(sNbPages);
            } catch (Exception e) {
                //Nothing to do
            }
        }
        return 0;
    }

    public static String getStreamType(final String link) {
        // Returns the raw text after the last streamtype= up to the next &, or null when the
        // parameter is absent. The value itself is not checked.
        int i = link.lastIndexOf(TYPE_PARAM_INTERNAL + "=");
        if (i > 0) {
            int i2 = i + StreamDownloadLink.TYPE_PARAM_INTERNAL.length() + 1;
            String note = link.substring(i2);
            int last = note.indexOf('&');
            String sNbPages = note;
            if (last > 0) {
                sNbPages = note.substring(0, last);
            }
            return sNbPages;
        }
        return null;
    }

    public static String removeInternalParam(final String link) {
        String l = link;
        // streamtype is removed before count, and each call drops only the last occurrence of its
        // parameter.
        l = removeParam(l, TYPE_PARAM_INTERNAL);
        l = removeParam(l, COUNT_PARAM_INTERNAL);
        return l;
    }

    private static String removeParam(final String link, final String param) {
        // Drops the parameter together with its leading separator
        String l = link;
        // A null link gives index 0, so null is returned as is.
        int i = l != null ? l.lastIndexOf(param + "=") : 0;
        if (i > 0) {
            // p1 stops just before the separator character in front of the parameter.
            String p1 = l.substring(0, i - 1);
            int i2 = l.indexOf('&', i);
            // When another parameter follows, the parameter and one separator are removed:
            // a?p=1&count=3&z=2 gives a?p=1&z=2. When the parameter follows ?, the ? is kept, so
            // a?streamtype=x&count=3 gives a?count=3.
            if (i2 > 0) {
                String p2 = l.substring(i2);
                // When the parameter follows '?', keep the '?' and drop the '&' after it instead.
                l = l.charAt(i - 1) == '?' ? l.substring(0, i) + l.substring(i2 + 1) : p1 + p2;
            } else {
                // When the parameter is last, it is cut together with its separator, so
                // a?p=1&count=3 gives a?p=1 and a?count=3 gives a.
                l = p1;
            }
        }
        return l;
    }

}
