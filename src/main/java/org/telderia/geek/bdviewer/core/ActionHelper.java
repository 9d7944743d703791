package org.telderia.geek.bdviewer.core;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

/**
 * This class contains all shared methods used by multiple activities.
 */
public class ActionHelper {
    // ============================
    // Members
    private static final Logger LOG = LoggerBuilder.getLogger(ActionHelper.class.getName());

    // ============================
    // Constants definition
    public static final String SHARED_COVER_FILE_NAME = "CCV_shared_cover.jpg";

    // ============================
    // Public methods
    /**
     * Create an intent to share a comics cover.
     * @param ctx Application Context
     * @param file Cover file to share
     * @param coverTitle Cover title
     * @return Share comics cover intent, or null in case of error
     * @throws FileNotFoundException in case of error
     */
    public static Intent createShareComicsCoverIntent(
            final Context ctx, final File file, final String coverTitle) 
            throws FileNotFoundException {
        // The cover title becomes the subject, and the plain and HTML bodies are built from the
        // same two strings.
        final String shareCoverText = ctx.getString(R.string.share_cover_text);
        final String shareCoverExtraText = ctx.getString(R.string.share_cover_extra_text);
        final String shareSubject = coverTitle;
        return createShareImageIntent(ctx, file, shareSubject, getShareCoverText(shareCoverText, shareCoverExtraText), 
                getShareCoverHtmlText(shareCoverText, shareCoverExtraText), ctx.getString(R.string.share_cover_with));
    }
    
    /**
     * Create an intent to share an Image.
     * @param ctx Application Context
     * @param file Cover file to share
     * @param shareSubject Subject of service used of content sharing (email)
     * @param shareText Text of content shared
     * @param shareHtmlText Html text of content shared
     * @param chooserTitle Title of intent
     * @return Share Image intent, or null in case of error
     * @throws FileNotFoundException in case of error
     */
    public static Intent createShareImageIntent(final Context ctx, final File file, final String shareSubject,
            final String shareText, final String shareHtmlText, final String chooserTitle)
            throws FileNotFoundException {
        // Stays null when the media provider refuses the insert, so callers must handle a null
        // intent.
        Intent intent = null;
        // Post cover as JPEG image
        final ContentResolver resolver = ctx.getContentResolver();
        // Copies the file into the media provider, with title and description both set to the file
        // name. deleteCoverImageFromMediaProvider finds shared covers by that title, so the file
        // must be named SHARED_COVER_FILE_NAME to be removed later. A missing file throws
        // FileNotFoundException.
        final String fileUrl = MediaStore.Images.Media.insertImage(resolver, file.getAbsolutePath(), file.getName(), file.getName());
        if (fileUrl != null) {
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // Lets the receiving app read the content URI returned by the provider.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            shareIntent.putExtra(android.content.Intent.EXTRA_HTML_TEXT, shareHtmlText);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(fileUrl));
            shareIntent.setType("image/jpeg");
            intent = Intent.createChooser(shareIntent, chooserTitle);
        } else {
            LOG.error("Media url is null for file: " + file);
        }
        return intent;
    }

    /**
     * Get cover sharing text to share.
     * @param shareCoverText Messages to share
     * @param shareCoverExtraText Extra text to share
     * @return Cover sharing text
     */
    private static String getShareCoverText(final String shareCoverText, final String shareCoverExtraText) {
        // A blank line separates message and extra text, e.g. "A\n\nB".
        return shareCoverText + "\n\n" + shareCoverExtraText;
    }

    /**
     * Get cover sharing html text to share.
     * @param shareCoverText Messages to share
     * @param shareCoverExtraText Extra text to share
     * @return Cover sharing html text
     */
    private static String getShareCoverHtmlText(final String shareCoverText, final String shareCoverExtraText) {
        // Same layout as the plain text, with the extra text linking to the store page.
        return "<html>" + shareCoverText
                + "<br><br><a href=\"http://play.google.com/store/apps/details?id=org.telderia.geek.bdviewer\">"
                + shareCoverExtraText + "</a></html>";
    }
    
    /**
     * Delete covers shared from media provider.
     * @param resolver Content resolver
     * @return Number of cover deleted from media provider
     */
    public static int deleteCoverImageFromMediaProvider(final ContentResolver resolver) {
        int numberOfFilesRemoved = 0;
        // Remove previous shared covers if they exist
        final String whereClause = MediaStore.Images.Media.TITLE + "=?";
        // Matches every provider image whose title is the shared cover name, whatever folder it
        // was inserted from.
        final String[] whereArgs = { SHARED_COVER_FILE_NAME };
        // Any provider failure is logged and reported as 0 removed.
        try {
            numberOfFilesRemoved = 
                resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, whereClause, whereArgs);
        } catch (Exception e) {
            LOG.error("Unable to delete shared cover files", e);
        }
        return numberOfFilesRemoved;
    }
}
