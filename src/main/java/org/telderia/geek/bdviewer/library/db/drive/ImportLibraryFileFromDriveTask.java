/*
 * Downloads the library sync zip from a fixed Drive folder into a temporary file and hands its
 * path to ImportLibraryXmlFromDriveTask. doInBackground picks an account, builds a Drive service,
 * finds the folder by title, then the zip by title inside it, and streams it to disk while
 * publishing percentages. Each failure goes through onImportFailed or the catch blocks and leaves
 * the returned path null, so onPostExecute starts the import only after a complete download.
 */
package org.telderia.geek.bdviewer.library.db.drive;

import android.accounts.Account;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.SafeAsyncTask;
import org.telderia.geek.bdviewer.core.access.DriveHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.ActivityProgressDialog;

/**
 * Task which import a library file from google Drive.
 *
 * When the file is downloaded,
 * then {@link ImportLibraryXmlFromDriveTask} is launched.
 *
 *
 */
public final class ImportLibraryFileFromDriveTask extends SafeAsyncTask <Void, Integer, String> {

  /**
   * The drive folder where the library file is looked for.
   */
  public static final String CHALLENGER_VIEWER_DRIVE_FOLDER = "ChallengerViewer";

  /**
   * The drive file name to export library on it.
   */
  public static final String CCV_DRIVE_SYNC_ZIP_FILE = "CCV_drive_sync.zip";

  /** the logger associated to this class. */
  private static final Logger LOG = LoggerBuilder.getLogger(ImportLibraryFileFromDriveTask.class.getName());

  /**
   * The download buffer size.
   */
  private static final int DOWNLOAD_BUFFER_SIZE = 4096;

  /**
   * The activity.
   */
  private final Activity activity;

  /**
   * The drive.
   */
  private Drive service;

  /**
   * The progress dialog.
   */
  private ProgressDialog dialog;

  /**
   * Constructor.
   *
   * @param context
   *          The activity which launch it.
   */
  public ImportLibraryFileFromDriveTask(final Activity context) {
    // No Drive service is built here; doInBackground creates it from the chosen account.
    this.activity = context;
  }

  @Override
  protected void onPreExecute() {
    dialog = new ActivityProgressDialog(activity);
    dialog.setTitle("Download File from Drive");
    // Progress values are download percentages, hence the maximum of 100.
    dialog.setMax(100);
    dialog.setIndeterminate(false);
    dialog.setCancelable(false);
    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    dialog.show();
  }

  @Override
  protected void onProgressUpdate(final Integer... progress) {
    dialog.setProgress(progress[0]);
  }

  /**
   * Called from doInBackground for a missing folder, a missing file, an unreadable stream or an
   * exception; it logs, shows the error and closes the dialog, and the caller then returns a null
   * path.
   */
  public void onImportFailed(final Throwable value) {
    LOG.error("Unable to import Drive database.",value);
    CoreHelper.showErrorToast(this.activity, "Unable to import Drive database.", value);
    CoreHelper.dismissDialog(dialog);
  }

  /**
   * @param params (doesn't take any params)
   * @return the downloaded file path or null if it is failed.
   * @see android.os.AsyncTask#doInBackground(Object[])
   */
  @Override
  protected String doInBackground(final Void... params) {
    final SharedPreferences pref = Preference.getPreference(this.activity);
    // A saved account name is used first; with none saved, the only account on the device is used,
    // and with zero or several accounts an error is shown and the selected name stays null.
    String accountName = pref.getString(ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME, null);
    final GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(activity, Collections.singleton(DriveScopes.DRIVE));
    if (accountName == null) {
      final Account[] accounts = credential.getAllAccounts();
      if ((accounts == null) || (accounts.length != 1)) {
        CoreHelper.showErrorToast(this.activity, "There are multiple google account, please choose one using Option => \"Drive Account for Drive synchronization\".");
      } else {
        accountName = accounts[0].name;
      }
    }
    credential.setSelectedAccountName(accountName);
    this.service = DriveHelper.getDriveService(credential);

    String fileName = null;
    try {
      com.google.api.services.drive.model.File file = null;
      // Verify working folder existence.
      FileList folders = this.service.files().list().setQ("mimeType='application/vnd.google-apps.folder' and trashed=false and title='" + CHALLENGER_VIEWER_DRIVE_FOLDER + "'").execute();
      // A response with no fields counts the same as an empty item list; if several folders share
      // the title, the first listed is used.
      if ((folders.isEmpty()) || (folders.getItems().isEmpty())) {
        this.onImportFailed(new Throwable("There are no available data on your Drive space."));
      } else {
        final com.google.api.services.drive.model.File folder = folders.getItems().get(0);

        // Look for the sync file in the working folder.
        final FileList options = this.service.files().list().setQ("mimeType != 'application/vnd.google-apps.folder' and trashed=false and title='" + CCV_DRIVE_SYNC_ZIP_FILE  +"' and '" + folder.getId() + "' in parents").execute();
        if ((options.isEmpty()) || (options.getItems().isEmpty())) {
          this.onImportFailed(new Throwable("There are no available data on your Drive space."));
        } else {
          file = options.getItems().get(0);
          // The size from Drive metadata is the denominator of every percentage published below.
          final long total = file.getFileSize();
          final InputStream downloadStream = DriveHelper.downloadFile(this.service, file);
          if (downloadStream == null) {
            this.onImportFailed(new Throwable("Unable to read Drive data."));
          } else {
            java.io.File tmpFile = null;
            OutputStream output = null;
            try {
              // Finally create a temporary file.
              tmpFile = java.io.File.createTempFile("CCV_drive_sync_dump", null);
              final byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
              int nb = 0;
              long current = 0;
              output = new BufferedOutputStream(new FileOutputStream(tmpFile));
              while ((nb = downloadStream.read(buffer)) > 0) {
                output.write(buffer, 0, nb);
                current += nb;
                // Multiplying before dividing keeps the percentage from truncating to zero: after
                // 2048 of 8192 bytes, 2048*100/8192 gives 25, while dividing first would give 0.
                publishProgress((int) ((current * 100) / total));
              }
              // Both streams are closed before fileName is set, so a failure in either close still
              // counts as a failed download.
              downloadStream.close();
              output.close();
              fileName = tmpFile.getAbsolutePath();
            } finally {
              // fileName is still null after any exception above; the streams are then closed
              // quietly and the partial temp file is deleted, so nothing half-written reaches the
              // import.
              if (fileName == null) {
                CoreHelper.closeQuietly(downloadStream);
                CoreHelper.closeQuietly(output);
                if (tmpFile != null) {
                  tmpFile.delete();
                }
              }
            }
            // Only the success path dismisses here; failure paths dismiss through onImportFailed
            // or the catch blocks.
            CoreHelper.dismissDialog(dialog);
          }
        }
      }
    } catch (UserRecoverableAuthIOException e) {
      LOG.error("UserRecoverableAuthIOException while uploading file on Drive.", e);
      CoreHelper.dismissDialog(dialog);
      // The exception's intent lets the user resolve the authorization problem; fileName stays
      // null, so no import starts.
      this.activity.startActivityForResult(e.getIntent(), 4);
    } catch (Exception e) {
      CoreHelper.dismissDialog(dialog);
      this.onImportFailed(e);
    }
    // Null on every failure path, and a file path only after a complete download.
    return fileName;
  }

  @Override
  protected void onPostExecute(final String result) {
    // The import task receives the temp file path, and its doInBackground deletes that file after
    // importing.
    if (result != null) {
      // Import them.
      new ImportLibraryXmlFromDriveTask(activity).executeInUIThread(result);
    }
  }
}
