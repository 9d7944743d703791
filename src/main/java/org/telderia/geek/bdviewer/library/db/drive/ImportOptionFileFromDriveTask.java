/*
 * Downloads the options sync zip from a fixed Drive folder into a temporary file and passes its
 * path to ImportOptionXmlFromDriveTask. doInBackground selects an account, builds a Drive service,
 * finds the folder by title and then the zip by title inside it, copying it to disk while
 * publishing percentages. Failures go through onImportFailed or the catch blocks and leave the
 * returned path null, in which case onPostExecute starts nothing.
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
 * Task which import an option file from google Drive.
 *
 * When the file is downloaded,
 * then {@link ImportOptionXmlFromDriveTask} is launched.
 *
 */
public final class ImportOptionFileFromDriveTask extends SafeAsyncTask <Void, Integer, String> {

  /**
   * The drive folder where find the export option file to import.
   */
  public static final String CHALLENGER_VIEWER_DRIVE_FOLDER = "ChallengerViewer";

  /**
   * The drive file name to export options on it.
   */
  public static final String CCV_OPTION_SYNC_ZIP_FILE = "CCV_option_sync.zip";

  /** the logger associated to this class. */
  private static final Logger LOG = LoggerBuilder.getLogger(ImportOptionFileFromDriveTask.class.getName());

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
  public ImportOptionFileFromDriveTask(final Activity context) {
    // No Drive service is built here; doInBackground creates it from the chosen account.
    this.activity = context;
  }

  @Override
  protected void onPreExecute() {
    dialog = new ActivityProgressDialog(this.activity);
    dialog.setTitle("Download options File from Drive");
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
    LOG.error("Unable to import options from Drive.",value);
    CoreHelper.showErrorToast(this.activity, "Unable to import options from Drive.", value);
    CoreHelper.dismissDialog(dialog);
  }

  @Override
  protected String doInBackground(final Void... params) {
    final SharedPreferences pref = Preference.getPreference(this.activity);
    // A saved account name is used first; with none saved, the only device account is used, and
    // with zero or several accounts an error is shown and the selected name stays null.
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

        // Look for the option file in the working folder.
        final FileList options = this.service.files().list().setQ("mimeType != 'application/vnd.google-apps.folder' and trashed=false and title='" + CCV_OPTION_SYNC_ZIP_FILE  +"' and '" + folder.getId() + "' in parents").execute();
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
            // Finally create a temporary file.
            final java.io.File tmpFile = java.io.File.createTempFile("CCV_option_sync_dump", null);
            final byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
            int nb = 0;
            long current = 0;
            final OutputStream output = new BufferedOutputStream(new FileOutputStream(tmpFile));
            try {
              while ((nb = downloadStream.read(buffer)) > 0) {
                output.write(buffer, 0, nb);
                current += nb;
                // Multiplying before dividing avoids truncation: after 4096 of 16384 bytes,
                // 4096*100/16384 gives 25, while dividing first would give 0.
                publishProgress((int) ((current * 100) / total));
              }
            } finally {
              // The nested finally makes output.close run even if closing the download stream
              // throws, so buffered bytes are still flushed and the file handle released.
              try {
                downloadStream.close();
              } finally {
                output.close();
              }
            }
            // Reached only when the copy and both closes finish without an exception, so a
            // returned path names a fully written file.
            fileName = tmpFile.getAbsolutePath();
            CoreHelper.dismissDialog(dialog);
          }
        }
      }
    } catch (UserRecoverableAuthIOException e) {
      LOG.error("UserRecoverableAuthIOException while uploading file on Drive.", e);
      CoreHelper.dismissDialog(dialog);
      // The exception's intent lets the user resolve the authorization problem; fileName stays
      // null, so no import starts.
      this.activity.startActivityForResult(e.getIntent(), 8);
    } catch (Exception e) {
      CoreHelper.dismissDialog(dialog);
      this.onImportFailed(e);
    }
    // Null on every failure path, and a file path only after a complete download.
    return fileName;
  }

  @Override
  protected void onPostExecute(final String result) {
    // Only a completed download starts the options import, which receives the temp file path.
    if (result != null) {
      // Import them.
      new ImportOptionXmlFromDriveTask(activity).executeInUIThread(result);
    }
  }
}
