/*
 * Static helpers shared across the viewer. Preference getters read through the application context
 * returned by ChallengerViewer.getContext() and fall back to the caller's default when it is null.
 * Remote ProviderEntry items are fetched behind a horizontal ProgressDialog: the dialog is shown
 * first, the download runs on a worker thread or task, and then the dialog is dismissed and the
 * caller's Runnable runs. External SD detection tries, in order, writable folders from
 * getExternalFilesDirs, the output of the mount command, and a fixed list of known mount points.
 * The rest are stateless path, array, Base64, stream and comparison helpers, plus a shared
 * grey-scale ColorFilter built once in the static block.
 */
package org.telderia.geek.bdviewer.core;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.text.Normalizer;
import java.util.List;
import java.util.regex.Pattern;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.thread.CustomThread;
import org.telderia.geek.bdviewer.gui.ActivityProgressDialog;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.option.LockOrientation;
import org.telderia.geek.bdviewer.gui.option.ShowMenu;
import org.telderia.geek.bdviewer.gui.option.Theme;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.zip.ZipProviderEntry;

/**
 * Final and holding only static members, so it is used purely through static calls.
 */
public final class CoreHelper
{
    private static final Logger LOG = LoggerBuilder.getLogger(CoreHelper.class.getName());
    /**
     * Known external card mount points, checked in this order as the last fallback of the
     * mount-command search; the first one that exists on disk is returned.
     */
    private static final String[] EXTERNAL_SD_CARD_STANDARD_PATHS = new String[]
                    {"/mnt/sdcard/external_sd", "/mnt/extSdCard", "/mnt/external_sd", "/mnt/sdcard/ext_sd", "/storage/extSdCard", "/storage/MicroSD", "/storage/external_SD", "/storage/sdcard1", "/mnt/sdcard2"};
    /**
     * Run with stderr merged into stdout; its text output is parsed line by line for
     * removable-storage mounts.
     */
    private static final String MOUNT_COMMAND = "mount";
    /**
     * Extensions of files that can be deleted inside a comic folder.
     */
    private static final String[] DELETABLE_FILE_IN_FOLDER_EXTENSIONS = new String[] {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".nfo", ".info", ".webp"};
    /**
     * Archive and document extensions that deleteComicsFile will delete. Names are lower-cased
     * before matching, so every entry here must be lower case.
     */
    private static final String[] DELETABLE_FILE_ALONE_EXTENSIONS = new String[] {".cbz", ".zip", ".cbr", ".rar", ".pdf", ".cbt", ".tar", ".cb7", ".7z", ".djvu"};
    /**
     * Built once in the static block and returned as the same instance by getGreyScaleColorFilter.
     */
    private static final ColorFilter GREY_SCALE_FILTER;

    /**
     * Builds the shared grey-scale filter from two matrices. The first scales RGB to a quarter and
     * doubles alpha. The second removes all saturation. postConcat applies the grey-scale step
     * after the scaling, so colours are darkened first and then turned grey.
     */
    static
    {
        final ColorMatrix ambientLight = new ColorMatrix();
        ambientLight.setScale(0.25f, 0.25f, 0.25f, 2);

        final ColorMatrix grayScale = new ColorMatrix();
        grayScale.setSaturation(0);

        ambientLight.postConcat(grayScale);

        GREY_SCALE_FILTER = new ColorMatrixColorFilter(ambientLight);
    }

    /**
     * Deletes everything under folder, depth first, but leaves folder itself in place. Sub-folders
     * are emptied before their own delete, because File.delete fails on a non-empty directory.
     * Individual delete failures are ignored, and a null or missing folder is a no-op.
     */
    public static void cleanFolder(final File folder)
    {
        if ((folder != null) && folder.exists())
        {
            final File[] files = folder.listFiles();

            if (files != null)
            {
                for (final File file : files)
                {
                    if (!file.isFile())
                    {
                        // Recurse before deleting, so the directory is empty when file.delete() is
                        // reached on the next line.
                        cleanFolder(file);
                    }

                    file.delete();
                }
            }
        }
    }

    /**
     * Copies the values of matrixelement into matrixToUpdate and returns that same instance, so
     * the call can be chained. Neither argument may be null.
     */
    public static Matrix update(final Matrix matrixToUpdate, final Matrix matrixelement)
    {
        matrixToUpdate.set(matrixelement);

        return matrixToUpdate;
    }

    /**
     * Null-safe equality: two nulls are equal, and a null against a non-null value is unequal.
     * Otherwise obj1.equals decides.
     */
    public static boolean compare(final Object obj1, final Object obj2)
    {
        return (obj1 == null) ? (obj2 == null) : (obj1.equals(obj2));
    }

    /**
     * Reads a float preference through the application context. When no context is available yet,
     * the default is returned without touching preferences.
     */
    public static float getStaticFloatParameters(final String key, final float defaultValue)
    {
        float result = defaultValue;

        final Context context = ChallengerViewer.getContext();

        if (context != null)
        {
            final SharedPreferences preferences = Preference.getPreference(context);

            result = preferences.getFloat(key, defaultValue);
        }

        return result;
    }

    /**
     * Same lookup as the float variant, for int values. A null application context yields
     * defaultValue.
     */
    public static int getStaticIntParameters(final String key, final int defaultValue)
    {
        int result = defaultValue;

        final Context context = ChallengerViewer.getContext();

        if (context != null)
        {
            final SharedPreferences preferences = Preference.getPreference(context);

            result = preferences.getInt(key, defaultValue);
        }

        return result;
    }

    /**
     * Same lookup as the float variant, for boolean values. A null application context yields
     * defaultValue.
     */
    public static boolean getStaticBooleanParameters(final String key, final boolean defaultValue)
    {
        boolean result = defaultValue;

        final Context context = ChallengerViewer.getContext();

        if (context != null)
        {
            final SharedPreferences preferences = Preference.getPreference(context);

            result = preferences.getBoolean(key, defaultValue);
        }

        return result;
    }

    /**
     * Same lookup as the float variant, for String values. A null application context yields
     * defaultValue.
     */
    public static String getStaticStringParameters(final String key, final String defaultValue)
    {
        String result = defaultValue;

        final Context context = ChallengerViewer.getContext();

        if (context != null)
        {
            final SharedPreferences preferences = Preference.getPreference(context);

            result = preferences.getString(key, defaultValue);
        }

        return result;
    }

    /**
     * Resolves the stored theme name to a Theme and returns its text colour as an ARGB int. Any
     * unreadable setting falls back to Theme.DEFAULT: an unknown name makes valueOf throw and is
     * caught, and a theme whose resource id is 0 is also replaced.
     */
    public static int getTextColorFromTheme(final Context context)
    {
        final SharedPreferences preferences = Preference.getPreference(context);
        final Theme theme;

        final String themeName = preferences.getString(ChallengerViewer.PROPERTY_THEME, Theme.DEFAULT.name());

        Theme tmpTheme;

        try
        {
            tmpTheme = Theme.valueOf(Theme.class, themeName);

            // A theme with no resource id is treated like an unknown one, so the colour always
            // comes from a theme that has a resource.
            if (tmpTheme.getResourceId() == 0)
            {
                tmpTheme = Theme.DEFAULT;
            }
        }
        catch (final Exception e)
        {
            tmpTheme = Theme.DEFAULT;
        }

        theme = tmpTheme;

        final int textColorId = theme.getTextColorId();
        final int color = context.getResources().getColor(textColorId);

        return color;
    }

    /**
     * Keeps the theme colour's RGB and replaces its top byte with alpha. Example: theme colour
     * 0xFF336699 with alpha 0x80 becomes 0x80336699. alpha is expected in 0..255, because
     * multiplying by 0x1000000 places it in bits 24 to 31.
     */
    public static int getTextColorFromTheme(final Context context, final int alpha)
    {
        final int color = getTextColorFromTheme(context);

        return (color & 0x00FFFFFF) + (alpha * 0x1000000);
    }

    /**
     * For a remote entry, shows a non-cancelable progress dialog and then downloads on a
     * CustomThread. After the download, that thread dismisses the dialog and runs
     * postActionInBackground. A local entry skips the download, and the Runnable runs at once on
     * the caller's thread. A null entry does nothing, so the Runnable is not run either.
     */
    public static void downloadFile(final Activity activity, final String extPath, final ProviderEntry entry, final Runnable postActionInBackground)
    {
        if (entry != null)
        {
            if (!entry.isLocal())
            {
                final ProgressDialog dlgDownload = new ActivityProgressDialog(activity);

                dlgDownload.setTitle(R.string.download_file);
                dlgDownload.setMessage(activity.getString(R.string.download) + " " + entry.getName());
                dlgDownload.setIndeterminate(false);
                dlgDownload.setCancelable(false);
                dlgDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // show() runs on the calling thread, so this method has to be called from the UI
                // thread. The dialog is passed to download so it can report progress.
                dlgDownload.show();
                new CustomThread(() ->
                {
                    entry.download(extPath, dlgDownload);

                    CoreHelper.dismissDialog(dlgDownload);

                    // This runs on the worker thread, after the dialog has been dismissed, so the
                    // Runnable must not touch views directly.
                    if (postActionInBackground != null)
                    {
                        postActionInBackground.run();
                    }
                }).start();
            }
            else if (postActionInBackground != null)
            {
                postActionInBackground.run();
            }
        }
    }

    /**
     * Wraps the deprecated managed-dialog call. Any Throwable, for example one raised when the
     * activity can no longer show dialogs, is logged and swallowed.
     */
    @SuppressWarnings("deprecation")
    public static void showDialog(final Activity activity, final int id)
    {
        try
        {
            activity.showDialog(id);
        }
        catch (final Throwable t)
        {
            LOG.error("Error while showing dialog: " + id, t);
        }
    }

    /**
     * Same as the two-argument variant, with the bundle forwarded to the activity's managed
     * dialog.
     */
    @SuppressWarnings("deprecation")
    public static void showDialog(final Activity activity, final int id, final Bundle bundle)
    {
        try
        {
            activity.showDialog(id, bundle);
        }
        catch (final Throwable t)
        {
            LOG.error("Error while showing dialog: " + id, t);
        }
    }

    /**
     * Dismisses any DialogInterface, ignoring null and logging any Throwable the dismiss raises.
     */
    @SuppressWarnings("deprecation")
    public static void dismissDialog(final DialogInterface dialog)
    {
        if (dialog != null)
        {
            try
            {
                dialog.dismiss();
            }
            catch (final Throwable t)
            {
                LOG.error("Error while dismissing dialog", t);
            }
        }
    }

    /**
     * ProgressDialog variant: dismisses only while the dialog is showing. Both the isShowing check
     * and the dismiss sit inside the try, so a failure in either is only logged.
     */
    @SuppressWarnings("deprecation")
    public static void dismissDialog(final ProgressDialog dialog)
    {
        try
        {
            if ((dialog != null) && dialog.isShowing())
            {
                dialog.dismiss();
            }
        }
        catch (final Throwable t)
        {
            LOG.error("Error while dismissing dialog", t);
        }
    }

    /**
     * Dismisses a managed dialog by id. The exception the platform throws for an id that was never
     * shown is logged here instead of propagating.
     */
    @SuppressWarnings("deprecation")
    public static void dismissDialog(final Activity activity, final int id)
    {
        try
        {
            activity.dismissDialog(id);
        }
        catch (final Throwable t)
        {
            LOG.error("Error while dismissing dialog", t);
        }
    }

    /**
     * Downloads entries one after another under a single progress dialog titled with dialogTitle.
     * Inside the background step, each entry's name is published before its download, and
     * onProgressUpdate rewrites the dialog message to "Download <name>". Once every entry is done,
     * the dialog is dismissed and postActionInBackground runs in the background step. A null array
     * does nothing.
     */
    public static void downloadFiles(final Activity activity, final String extPath, final String dialogTitle,
                                     final ProviderEntry[] entries, final Runnable postActionInBackground)
    {
        if (entries != null)
        {
            final ProgressDialog dlgDownload = new ActivityProgressDialog(activity);

            dlgDownload.setTitle(R.string.download_file);
            dlgDownload.setMessage(activity.getString(R.string.download) + " " + dialogTitle);
            dlgDownload.setIndeterminate(false);
            dlgDownload.setCancelable(false);
            dlgDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dlgDownload.show();

            new SafeAsyncTask<Void, String, Void>()
            {
                @Override
                protected Void doInBackground(final Void... arg0)
                {
                    for (final ProviderEntry entry : entries)
                    {
                        // Publishes before downloading, so the message names the entry currently
                        // being fetched.
                        publishProgress(entry.getName());
                        entry.download(extPath, dlgDownload);
                    }

                    CoreHelper.dismissDialog(dlgDownload);

                    if (postActionInBackground != null)
                    {
                        postActionInBackground.run();
                    }

                    return null;
                }

                @Override
                public void onProgressUpdate(final String... values)
                {
                    dlgDownload.setMessage("Download " + values[0]);
                }
            }.executeInUIThread();
        }
    }

    /**
     * Like downloadFile, but for a remote entry the work is posted to view. The dialog is created
     * and shown in onPreExecute, and getLocalPath then fetches the local copy in doInBackground.
     * The path it returns is discarded here; only the side effect of fetching matters. A local
     * entry runs postActionInBackground immediately, and a null entry does nothing.
     */
    public static void preloadFile(final Activity activity, final View view, final ProviderEntry entry,
                                   final Runnable postActionInBackground)
    {
        if (entry != null)
        {
            if (!entry.isLocal())
            {
                view.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        new SafeAsyncTask<Void, Void, Void>()
                        {
                            private ProgressDialog dialog;

                            @Override
                            protected void onPreExecute()
                            {
                                super.onPreExecute();

                                this.dialog = new ActivityProgressDialog(activity);

                                this.dialog.setTitle(R.string.download_file);
                                this.dialog.setMessage(activity.getString(R.string.download) + " " + entry.getName());
                                this.dialog.setIndeterminate(false);
                                this.dialog.setCancelable(false);
                                this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                this.dialog.show();
                            }

                            @Override
                            protected Void doInBackground(final Void[] params)
                            {
                                entry.getLocalPath(this.dialog);
                                // The dialog is dismissed from the background step, before the
                                // Runnable runs.
                                CoreHelper.dismissDialog(this.dialog);

                                if (postActionInBackground != null)
                                {
                                    postActionInBackground.run();
                                }

                                return null;
                            }
                        }.executeInUIThread();
                    }
                });
            }
            else if (postActionInBackground != null)
            {
                postActionInBackground.run();
            }
        }
    }

    /**
     * Deletes file only when it exists, is a regular file, and its lower-cased name ends with one
     * of DELETABLE_FILE_ALONE_EXTENSIONS. Example: "Vol1.CBZ" matches ".cbz". Returns the outcome
     * of File.delete, or false when nothing matched.
     */
    public static boolean deleteComicsFile(final File file)
    {
        boolean result = false;

        if (file != null && file.exists() && file.isFile())
        {
            final String name = file.getName().toLowerCase();

            for (final String extension : DELETABLE_FILE_ALONE_EXTENSIONS)
            {
                if (name.endsWith(extension))
                {
                    result = file.delete();
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Deletes the images and metadata files accepted by DeletableFolderFilter, then tries to
     * delete folder itself. The folder delete only succeeds if nothing else, such as a sub-folder
     * or another file type, is left. The result reports only the filtered file deletions; the
     * outcome of folder.delete() is not part of it. folder must not be null.
     */
    public static boolean deleteComicsFolder(final File folder)
    {
        boolean result = true;

        final File[] files = folder.listFiles(new DeletableFolderFilter());

        if (files != null)
        {
            for (final File file : files)
            {
                if (file != null && !file.delete())
                {
                    result = false;
                }
            }
        }

        folder.delete();

        return result;
    }

    /**
     * Prefixes "ERROR : " and shows the text as a long toast through the view.
     */
    public static void showErrorToast(final View view, final String strMessage)
    {
        showToast(view, "ERROR : " + strMessage);
    }

    public static void showErrorToast(final Activity activity, final String strMessage)
    {
        showToast(activity, "ERROR : " + strMessage);
    }

    /**
     * Appends the throwable's message. Example: "Load failed" with message "timeout" becomes
     * "ERROR : Load failed : timeout". error must not be null.
     */
    public static void showErrorToast(final View view, final String strMessage, final Throwable error)
    {
        showErrorToast(view, strMessage + " : " + error.getMessage());
    }

    public static void showErrorToast(final Activity activity, final String strMessage, final Throwable error)
    {
        showErrorToast(activity, strMessage + " : " + error.getMessage());
    }

    /**
     * View.post queues the toast on the view's message queue, so this can be called from any
     * thread. A null view silently drops the message.
     */
    public static void showToast(final View view, final String strMessage)
    {
        if (view != null)
        {
            view.post(() -> Toast.makeText(ChallengerViewer.getContext(), strMessage, Toast.LENGTH_LONG).show());
        }
    }

    public static void showToast(final View view, final int msgId)
    {
        if (view != null)
        {
            view.post(() -> Toast.makeText(ChallengerViewer.getContext(), msgId, Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Activity variant: runOnUiThread runs the toast immediately when already on the UI thread,
     * otherwise it queues it. A null activity drops the message.
     */
    public static void showToast(final Activity activity, final String strMessage)
    {
        if (activity != null)
        {
            activity.runOnUiThread(() -> Toast.makeText(ChallengerViewer.getContext(), strMessage, Toast.LENGTH_LONG).show());
        }
    }

    public static void showToast(final Activity activity, final int msgId)
    {
        if (activity != null)
        {
            activity.runOnUiThread(() -> Toast.makeText(ChallengerViewer.getContext(), msgId, Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Strips everything from the last dot onward. Example: "a.b.cbz" gives "a.b", and ".nomedia"
     * gives the empty string. A null, empty or dot-free name is returned unchanged.
     */
    public static String getFilenameWithoutExtension(final String filename)
    {
        String nameOnly = filename;

        if ((filename != null) && (filename.length() > 0))
        {
            final int indexLastPoint = filename.lastIndexOf('.');

            if (indexLastPoint >= 0)
            {
                nameOnly = filename.substring(0, indexLastPoint);
            }
        }

        return nameOnly;
    }

    /**
     * Returns the text after the last dot of the final path segment, or "" when no extension can
     * be extracted. A query part after '?' is removed first. The segment is then accepted only if
     * it consists of ASCII letters, digits, '_', '.', '-', '(' and ')'. Example:
     * "dir/tome(1).cbz?x=2" gives "cbz", while "dir/my tome.cbz" gives "" because of the space.
     */
    public static String getFileExtension(final String filePath)
    {
        String result = "";

        if ((filePath != null) && (filePath.length() > 0))
        {
            String tmpFilePath = filePath;
            int index = tmpFilePath.lastIndexOf('?');

            // index > 0 rather than >= 0, so a string that starts with '?' is kept whole.
            if (index > 0)
            {
                tmpFilePath = tmpFilePath.substring(0, index);
            }

            index = tmpFilePath.lastIndexOf(File.separatorChar);

            if (index >= 0)
            {
                tmpFilePath = tmpFilePath.substring(index + 1);
            }

            if ((tmpFilePath.length() > 0) && Pattern.matches("[a-zA-Z_0-9\\.\\-\\(\\)]+", tmpFilePath))
            {
                index = tmpFilePath.lastIndexOf('.');

                if (index >= 0)
                {
                    result = tmpFilePath.substring(index + 1);
                }
            }
        }

        return result;
    }

    /**
     * Returns the last path segment, ignoring one trailing separator. Example: "/a/b/" gives "b".
     * A path with no separator gives null. filePath must not be null.
     */
    public static String getFolderName(final String filePath)
    {
        String result = null;
        String tmpFilePath = filePath;

        if (tmpFilePath.endsWith(File.separator))
        {
            tmpFilePath = tmpFilePath.substring(0, tmpFilePath.length() - 1);
        }

        final int index = tmpFilePath.lastIndexOf(File.separator);

        if (index != -1)
        {
            result = tmpFilePath.substring(index + 1);
        }

        return result;
    }

    /**
     * Returns everything before the last separator, ignoring one trailing separator. Example:
     * "/a/b/" gives "/a", "/a" gives "", and "a" gives null. filePath must not be null.
     */
    public static String getParentPath(final String filePath)
    {
        String result = null;
        String tmpFilePath = filePath;

        if (tmpFilePath.endsWith(File.separator))
        {
            tmpFilePath = tmpFilePath.substring(0, tmpFilePath.length() - 1);
        }

        final int index = tmpFilePath.lastIndexOf(File.separator);

        if (index != -1)
        {
            result = tmpFilePath.substring(0, index);
        }

        return result;
    }

    /**
     * Returns the public Downloads directory, creating it if needed. The mkdirs result is not
     * relied on; the directory is checked again afterwards, and null is returned if it still is
     * not a directory.
     */
    public static String getComicsDownloadFolder()
    {
        String result = null;
        final String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        final File downloadFolder = new File(path);

        downloadFolder.mkdirs();

        if (downloadFolder.exists() && downloadFolder.isDirectory())
        {
            result = downloadFolder.getAbsolutePath();
        }

        return result;
    }

    /**
     * Unboxes a list of ids into a primitive array of the same size and order. A null list gives
     * null. Every element must be non-null, because unboxing a null Long throws
     * NullPointerException.
     */
    public static long[] convertToArray(final List<Long> listIds)
    {
        long[] result = null;

        if (listIds != null)
        {
            result = new long[listIds.size()];

            for (int i = 0, max = result.length; i < max; i++)
            {
                final Long id = listIds.get(i);

                result[i] = id;
            }
        }

        return result;
    }

    /**
     * Returns a new array with additionalItems spliced in before index insertAt. Example: first
     * [A,B,C], additional [X,Y], insertAt 1 gives [A,X,Y,B,C]. insertAt must be within
     * 0..firstItems.length, or arraycopy throws IndexOutOfBoundsException. Neither array may be
     * null.
     */
    public static DrawableItem[] insertIntoArray(final DrawableItem[] firstItems, final DrawableItem[] additionalItems, final int insertAt)
    {
        final DrawableItem[] result = new DrawableItem[firstItems.length + additionalItems.length];

        System.arraycopy(firstItems, 0, result, 0, insertAt);
        System.arraycopy(additionalItems, 0, result, insertAt, additionalItems.length);
        System.arraycopy(firstItems, insertAt, result, insertAt + additionalItems.length, firstItems.length - insertAt);

        return result;
    }

    /**
     * Same splice as the DrawableItem version, applied to task arrays.
     */
    public static AsyncTask<?, ?, ?>[] insertIntoArray(final AsyncTask<?, ?, ?>[] firstItems, final AsyncTask<?, ?, ?>[] additionalItems, final int insertAt)
    {
        final AsyncTask<?, ?, ?>[] result = new AsyncTask[firstItems.length + additionalItems.length];

        System.arraycopy(firstItems, 0, result, 0, insertAt);
        System.arraycopy(additionalItems, 0, result, insertAt, additionalItems.length);
        System.arraycopy(firstItems, insertAt, result, insertAt + additionalItems.length, firstItems.length - insertAt);

        return result;
    }

    /**
     * Returns true when a touch should be treated as a tap on the right end of the action bar. The
     * ShowMenu setting SHOW always returns false, and an unreadable setting is treated as DEFAULT.
     * Otherwise the touch must meet all of these: no permanent menu key, an action bar exists, y
     * lies inside the bar's height, and x is within the last 100 pixels of width. Example: width
     * 1080 requires x > 980.
     */
    public static boolean onActionBar(final MotionEvent event, final Activity activity, final ViewConfiguration viewConfig, final int width)
    {
        final SharedPreferences preferences = Preference.getPreference(activity);
        final String showMenuValue = preferences.getString(ChallengerViewer.PROPERTY_SHOW_MENU, ShowMenu.DEFAULT.name());
        ShowMenu showMenuParam;

        try
        {
            showMenuParam = ShowMenu.valueOf(showMenuValue);
        }
        catch (final Exception e)
        {
            showMenuParam = ShowMenu.DEFAULT; // corrupted params
        }

        if (showMenuParam == ShowMenu.SHOW) return false;

        boolean result = false;

        final boolean hasMenuKey = hasPermanentMenuKey(viewConfig);
        final ActionBar actionBar = activity.getActionBar();

        if ((actionBar != null) && !hasMenuKey)
        {

            final float x = event.getX();
            final float y = event.getY();

            // Touch in the right-most 100 pixels of the action bar
            if ((y >= 0) && (y < actionBar.getHeight()))
            {
                if (x > width - 100)
                {
                    result = true;
                }
            }
        }

        return result;
    }

    public static boolean hasPermanentMenuKey(final ViewConfiguration viewConfig)
    {
        return viewConfig.hasPermanentMenuKey();
    }

    /**
     * @param table
     *            an array.
     * @return true if table contains a null element, false if table is null or has no null element.
     */
    public static boolean containsNull(final Object[] table)
    {
        // A single null element is enough; the scan stops at the first one.
        boolean result = false;

        if (table != null)
        {
            for (int i = 0, max = table.length; i < max; i++)
            {
                if (table[i] == null)
                {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns true as soon as one slot is null or holds a thumbnail. A null array returns false.
     */
    public static boolean containsNullOrThumbNail(final DrawableItem[] table)
    {
        boolean result = false;

        if (table != null)
        {
            for (int i = 0, max = table.length; i < max; i++)
            {
                final DrawableItem drawableItem = table[i];

                if (drawableItem == null || drawableItem.isThumbNail())
                {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns true as soon as one slot is null or reports itself unavailable. A null array returns
     * false.
     */
    public static boolean containsNullOrNotAvailable(final DrawableItem[] table)
    {
        boolean result = false;

        if (table != null)
        {
            for (int i = 0, max = table.length; i < max; i++)
            {
                final DrawableItem drawableItem = table[i];

                if (drawableItem == null || !drawableItem.isAvailable())
                {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns the root of the primary shared storage, or null when there is none. context is not
     * read.
     */
    public static String getInternalSdCacheFolder(final Context context)
    {
        String result = null;

        final File externalStorageDirectory = Environment.getExternalStorageDirectory();

        if (externalStorageDirectory != null)
        {
            result = externalStorageDirectory.getAbsolutePath();
        }

        return result;
    }

    /**
     * Returns the app-specific folder on primary external storage. getExternalFilesDir returns
     * null when that storage is unavailable, and then null is returned.
     */
    public static String getInternalSdFolder(final Context context)
    {
        String result = null;

        final File externalStorageDirectory = context.getExternalFilesDir(null);

        if (externalStorageDirectory != null)
        {
            result = externalStorageDirectory.getAbsolutePath();
        }

        return result;
    }

    /**
     * Relies only on the mount-command search, excluding internalCachePath. A null
     * internalCachePath gives null without running the command.
     */
    public static String getExternalSdCacheFolder(final Context context, final String internalCachePath)
    {
        String result = null;

        if (internalCachePath != null)
        {
            result = getExternalSdPathUsingMountCommand(internalCachePath);
        }

        return result;
    }

    /**
     * Looks for a removable card folder distinct from internalPath. First it scans the app's
     * external files folders, taking the first non-null one that passes the real write test and is
     * not internalPath. A null internalPath gives null.
     */
    public static String getExternalSdFolder(final Context context, final String internalPath)
    {
        String result = null;

        if (internalPath != null)
        {
            String path;

            final File[] externalSdsPath = context.getExternalFilesDirs(null);
            if (externalSdsPath != null)
            {
                for (final File sdFolder : externalSdsPath)
                {
                    if (sdFolder == null)
                        continue;

                    if (canWriteFileInFolder(sdFolder))
                    {
                        path = sdFolder.getAbsolutePath();

                        if (!path.equals(internalPath))
                        {
                            result = path;
                            break;
                        }
                    }
                }
            }

            // Fall back on the mount command when no writable external files folder was found
            if (result == null)
            {
                result = getExternalSdPathUsingMountCommand(internalPath);
            }
        }

        return result;
    }

    /**
     * File.canWrite alone is not trusted: a temp file named with prefix "CCV_" is created and then
     * deleted. For a non-directory argument, the temp file goes into its parent. Any exception
     * during creation yields false.
     */
    public static boolean canWriteFileInFolder(final File folder)
    {
        boolean result = folder.canWrite();

        if (result)
        {
            try
            {
                final File tmpFile = File.createTempFile("CCV_", null, folder.isDirectory() ? folder : folder.getParentFile());

                if (tmpFile != null && tmpFile.exists())
                {
                    tmpFile.delete();
                    result = true;
                }
                else
                {
                    result = false;
                }
            }
            catch (final Exception error)
            {
                LOG.error("Unable to create temp file, canWriteFileInFolder=false for folder " + folder.getAbsolutePath());
                result = false;
            }
        }

        return result;
    }

    /**
     * Runs the mount command and collects its whole output. If the command fails, the failure is
     * logged and parsing proceeds on empty text, which leads straight to the fallbacks below.
     */
    private static String getExternalSdPathUsingMountCommand(final String internalPath)
    {
        final StringBuilder stringBuilder = new StringBuilder();

        try
        {
            final Process process = new ProcessBuilder().command(MOUNT_COMMAND).redirectErrorStream(true).start();
            final InputStream inputStream = process.getInputStream();
            final byte[] buffer = new byte[1024];
            int read;

            while ((read = inputStream.read(buffer)) != -1)
            {
                stringBuilder.append(new String(buffer, 0, read));
            }

            // The stream is read to end-of-stream before waitFor and once more after it, to pick
            // up any output still unread.
            process.waitFor();

            while ((read = inputStream.read(buffer)) != -1)
            {
                stringBuilder.append(new String(buffer, 0, read));
            }

            inputStream.close();
        }
        catch (final Exception exception)
        {
            LOG.warn("Unable to retrieve list of mounted folder.", exception);
        }

        String result = null;
        String mediaStorage = null;
        String obbPath = null;

        // Only lines mentioning one of the listed filesystem types are considered. Each
        // whitespace-separated token that is an absolute path, is not internalPath and is not
        // under it, becomes a candidate. A candidate must be writable or report MEDIA_MOUNTED. The
        // first plain candidate is returned at once. Paths containing "/media" or ending in "/obb"
        // are only remembered, the last one of each kind winning, because they rank below the
        // standard list.
        for (final String line : stringBuilder.toString().split("\n"))
        {
            if ((-1 != line.indexOf("vfat")) || (-1 != line.indexOf("sdcardfs")) || (-1 != line.indexOf("exfat")) || (-1 != line.indexOf("esdfs")) || (-1 != line.indexOf("fuse")))
            {
                final String elements[] = line.split("\\s");

                for (final String element : elements)
                {
                    if (!element.equals(internalPath) && element.startsWith("/"))
                    {
                        final File folder = new File(element);
                        boolean canUse = canWriteFileInFolder(folder);

                        if (!canUse)
                        {
                            // When the write test fails, the platform's storage state for that
                            // folder decides instead.
                            final String state = Environment.getExternalStorageState(folder);
                            canUse = Environment.MEDIA_MOUNTED.equals(state);
                        }

                        if ((canUse) && !folder.getAbsolutePath().equals(internalPath) && !element.startsWith(internalPath))
                        {
                            if (element.contains("/media"))
                            {
                                mediaStorage = element;
                            }
                            else if (element.endsWith("/obb"))
                            {
                                obbPath = element;
                            }
                            else
                            {
                                return element;
                            }
                        }
                    }
                }
            }
        }

        // result is still null at this point, so the fallbacks always run. Their order is: first
        // existing entry of EXTERNAL_SD_CARD_STANDARD_PATHS, then the remembered "/media" path,
        // then the "/obb" path. If none applies, the result is null.
        if (result == null)
        {
            try
            {
                final String[] externalStoragePaths = EXTERNAL_SD_CARD_STANDARD_PATHS;
                for (final String externalStoragePath : externalStoragePaths)
                {
                    if (new File(externalStoragePath).exists())
                    {
                        result = externalStoragePath;
                        break;
                    }
                }
            }
            catch (final Exception exception)
            {
                LOG.warn("Unable to retrieve sd card from standard list.", exception);
            }

            if ((result == null) && (mediaStorage != null))
            {
                result = mediaStorage;
            }

            if ((result == null) && (obbPath != null))
            {
                result = obbPath;
            }
        }

        return result;
    }

    /**
     * Encodes the string's bytes in the platform default charset. A null input gives "" instead of
     * null.
     */
    public static String encodeBase64(final String plainValue)
    {
        final String result;

        if (plainValue != null)
        {
            result = encodeBase64(plainValue.getBytes());
        }
        else
        {
            result = "";
        }

        return result;
    }

    /**
     * Flag 0 is Base64.DEFAULT, so the output is wrapped into lines and ends with a newline. A
     * null array gives "".
     */
    public static String encodeBase64(final byte[] plainValue)
    {
        final String result;

        if (plainValue != null)
        {
            result = Base64.encodeToString(plainValue, 0);
        }
        else
        {
            result = "";
        }

        return result;
    }

    /**
     * Decodes to bytes and builds a String in the platform default charset. Null or empty input
     * gives null. Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is
     * not caught.
     */
    public static String decodeBase64(final String encodedValue)
    {
        String result = null;

        if ((encodedValue != null) && (encodedValue.length() > 0))
        {
            final byte[] bytes = decodeBase64Bytes(encodedValue);

            if (bytes != null)
            {
                result = new String(bytes);
            }
        }

        return result;
    }

    public static byte[] decodeBase64Bytes(final String encodedValue)
    {
        byte[] result = null;

        if ((encodedValue != null) && (encodedValue.length() > 0))
        {
            result = Base64.decode(encodedValue, 0);
        }

        return result;
    }

    /**
     * Folds text for accent- and case-insensitive comparison. It lower-cases the text, decomposes
     * it with NFD so accents become separate combining marks, then removes those marks. Example:
     * "Éclair" gives "eclair". A null input stays null.
     */
    public static String normalize(final String text)
    {
        String result = text;

        if (result != null)
        {
            result = Normalizer.normalize(result.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        }

        return result;
    }

    /**
     * Returns the index of the first entry whose id equals entryPath, or -1. If nothing matches
     * and the first entry is a ZipProviderEntry, a second pass compares getOldId. That pass casts
     * every entry, so it requires all entries to be ZipProviderEntry and to have a non-null old
     * id. A null array gives -1.
     */
    public static int searchEntryPath(final ProviderEntry[] allEntries, final String entryPath)
    {
        int result = -1;
        int i = 0;
        final int maxEntries = allEntries != null ? allEntries.length : 0;

        for (final int max = maxEntries; i < max; i++)
        {
            if (allEntries[i].getId().equals(entryPath))
            {
                result = i;
                break;
            }
        }

        if ((result == -1) && (maxEntries > 0) && (allEntries[0] instanceof ZipProviderEntry))
        {
            for (i = 0; i < maxEntries; i++)
            {
                final String oldId = ((ZipProviderEntry) allEntries[i]).getOldId();

                if (oldId.equals(entryPath))
                {
                    result = i;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Closes every non-null entry. Exceptions from close are not caught, so one failure stops the
     * remaining closes.
     */
    public static void close(final ProviderEntry[] entries)
    {
        if (entries != null)
        {
            for (final ProviderEntry entry : entries)
            {
                if (entry != null)
                {
                    entry.close();
                }
            }
        }
    }

    /**
     * The background step is empty, so the only work is runnable.run() in onPostExecute, reached
     * once the task completes.
     */
    public static void runInUiThread(final Runnable runnable)
    {
        new SafeAsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void[] params)
            {
                // do nothing
                return null;
            }

            @Override
            protected void onPostExecute(final Void result)
            {
                runnable.run();
            }
        }.executeInUIThread();
    }

    /**
     * Generic copy of original[from..to). If to exceeds original.length, the tail is padded with
     * nulls. Example: length 5, from 3, to 7 copies 2 elements into a new array of 4. The runtime
     * component type is kept via reflection. to < from throws IllegalArgumentException, and from >
     * original.length makes arraycopy throw.
     */
    public static <T> T[] copyOfRange(final T[] original, final int from, final int to)
    {
        final Class<?> newType = original.getClass();
        final int newLength = to - from;

        if (newLength < 0)
        {
            throw new IllegalArgumentException(from + " > " + to);
        }

        @SuppressWarnings("unchecked")
        final T[] copy = newType == Object[].class ? (T[]) new Object[newLength] : (T[]) Array.newInstance(newType.getComponentType(), newLength);

        System.arraycopy(original, from, copy, 0, Math.min(original.length - from, newLength));
        return copy;
    }

    /**
     * Maps each LockOrientation to the activity's requested orientation. NO follows the sensor,
     * and SYSTEM leaves the choice unspecified. A null lockOrientation throws NullPointerException
     * in the switch.
     */
    public static void setLockOrientation(final Activity activity, final LockOrientation lockOrientation)
    {
        switch (lockOrientation)
        {
            case LOCK_PORTRAIT:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;

            case LOCK_PORTRAIT_REVERSED:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;

            case LOCK_PAYSAGE:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case LOCK_PAYSAGE_REVERSED:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            case NO:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case SYSTEM:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            default:
                break;
        }
    }

    /**
     * Broadcasts a launcher install-shortcut request. The shortcut reopens ChallengerViewer in a
     * new task, with the comic path and provider type name as extras. A supplied bitmap is used as
     * the icon; otherwise the app's mipmap icon resource is used.
     */
    public static void createComicShortcut(final Context context, final Comic comic, final Provider.Type providerType, final Bitmap iconBitmap)
    {
        final Intent shortcutIntent = new Intent(context, ChallengerViewer.class);
        final String name = comic.getName();
        Intent intent;

        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.putExtra(ChallengerViewer.SHORTCUT_PATH_PARAMETER_NAME, comic.getPath());
        shortcutIntent.putExtra(ChallengerViewer.SHORTCUT_PROVIDER_PARAMETER_NAME, providerType.name());

        intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);

        if (iconBitmap != null)
        {
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconBitmap);
        }
        else
        {
            final Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(context, R.mipmap.icon);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        }

        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        context.sendBroadcast(intent);
    }

    /**
     * Joins with separator only between elements. Example: ["a","b","c"] with "," gives "a,b,c".
     * Null elements become "null", and a null or empty array gives "".
     */
    public static String join(final String[] tableString, final String separator)
    {
        final StringBuilder stringBuilder = new StringBuilder();

        if (tableString != null)
        {
            final int max = tableString.length;

            if (max > 0)
            {
                stringBuilder.append(tableString[0]);
            }

            for (int i = 1; i < max; i++)
            {
                stringBuilder.append(separator);
                stringBuilder.append(tableString[i]);
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Concatenates two arrays into a new one. When one argument is null, the other is returned as
     * the same array object, not a copy. Both null gives null.
     */
    public static int[] merge(final int[] resultTable1, final int[] resultTable2)
    {
        int[] result = null;

        if (resultTable1 == null)
        {
            result = resultTable2;
        }
        else if (resultTable2 == null)
        {
            result = resultTable1;
        }
        else
        {
            final int lengthInput1 = resultTable1.length;
            final int lengthInput2 = resultTable2.length;

            result = new int[lengthInput1 + lengthInput2];
            System.arraycopy(resultTable1, 0, result, 0, lengthInput1);
            System.arraycopy(resultTable2, 0, result, lengthInput1, lengthInput2);
        }

        return result;
    }

    /**
     * Returns true for every context; the argument is not read.
     */
    public static boolean hasNavigationBar(final Context context)
    {
        return true;
    }

    /**
     * Uses the system tap timeout but never less than 180 ms. Example: a system value of 100
     * becomes 180, and 200 stays 200.
     */
    public static int getTapTimeout()
    {
        int result;

        result = ViewConfiguration.getTapTimeout();
        if (result < 180)
        {
            result = 180;
        }

        return result;
    }

    /**
     * Uses the system long-press timeout but never less than 181 ms, one more than the tap floor.
     * Example: 150 becomes 181, and 500 stays 500.
     */
    public static int getLongPressTimeout()
    {
        int result;

        result = ViewConfiguration.getLongPressTimeout();
        if (result < 181)
        {
            result = 181;
        }

        return result;
    }

    // Data class

    public static final class TaskResult<T>
    {
        /**
         * Holds a computed value together with an optional exception. The one-argument constructor
         * leaves the exception null.
         */
        private final T result;
        private final Exception exception;

        public TaskResult(final T result)
        {
            this(result, null);
        }

        public TaskResult(final T result, final Exception exception)
        {
            this.result = result;
            this.exception = exception;
        }

        public Exception getException()
        {
            return this.exception;
        }

        public T getResult()
        {
            return this.result;
        }
    }

    /**
     * Accepts only regular files whose lower-cased name ends with an extension from
     * DELETABLE_FILE_IN_FOLDER_EXTENSIONS. Directories and all other files are rejected, so
     * deleteComicsFolder leaves them in place.
     */
    private static class DeletableFolderFilter implements FileFilter
    {
        @Override
        public boolean accept(final File file)
        {
            boolean result = false;

            if (file.isFile())
            {
                final String name = file.getName().toLowerCase();

                for (final String extension : DELETABLE_FILE_IN_FOLDER_EXTENSIONS)
                {
                    if (name.endsWith(extension))
                    {
                        result = true;
                        break;
                    }
                }
            }

            return result;
        }
    }

    /**
     * Closes the stream or archive, if any; a failure to close is only logged.
     */
    public static void closeQuietly(final Closeable closeable)
    {
        // A null argument is ignored. Only IOException is caught and logged; other exceptions from
        // close still propagate.
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (final IOException e)
            {
                LOG.error("Unable to close stream", e);
            }
        }
    }

    /**
     * Reads the stream to its end in 16 KiB chunks and returns every byte read. The stream is not
     * closed here; the caller keeps ownership.
     */
    public static byte[] readAll(final InputStream stream) throws IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[16384];
        int nRead;

        while ((nRead = stream.read(data, 0, data.length)) != -1)
        {
            buffer.write(data, 0, nRead);
        }

        return buffer.toByteArray();
    }

    /**
     * Copies in 16 KiB chunks until in reports end of stream. Neither stream is flushed or closed
     * here.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[16384];
        int nRead;

        while ((nRead = in.read(buffer, 0, buffer.length)) != -1)
        {
            out.write(buffer, 0, nRead);
        }
    }

    public static void forceMemoryGc()
    {
    }

    /**
     * Returns the shared instance built in the static block, not a new filter per call.
     */
    public static ColorFilter getGreyScaleColorFilter()
    {
        return GREY_SCALE_FILTER;
    }

    /**
     * True when x lies within a relative tolerance of ref, bounds included. Example: ref 100 with
     * range 0.1 accepts x from 90 to 110.
     */
    public static boolean inRange(double x, double ref, double range)
    {
        return ((1d - range) * ref <= x) && (x <= (ref * (range + 1d)));
    }
}
