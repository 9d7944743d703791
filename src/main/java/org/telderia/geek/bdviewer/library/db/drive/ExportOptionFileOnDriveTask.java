/*
 * Uploads a local options zip to a fixed Drive folder and then deletes the local copy.
 * doInBackground looks the folder up by title and creates it if none is found. It then looks for
 * the zip by title inside that folder and either updates the first match or inserts a new file
 * under the folder. A progress listener on the media uploader feeds upload percentages to the
 * dialog opened in onPreExecute, and the dialog is dismissed on every exit path of doInBackground.
 */
package org.telderia.geek.bdviewer.library.db.drive;

import android.app.Activity;
import android.app.ProgressDialog;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveRequest;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.SafeAsyncTask;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.ActivityProgressDialog;

/**
 * Class which upload a zip export options file on Drive.
 *
 * @see ExportOptionXmlOnDriveTask
 *
 */
public final class ExportOptionFileOnDriveTask extends SafeAsyncTask<String, Integer, Void> {

  /**
   * The drive folder where the option file is exported.
   */
  public static final String CHALLENGER_VIEWER_DRIVE_FOLDER = "ChallengerViewer";

  /**
   * The drive file name to export options on it.
   */
  public static final String CCV_OPTION_SYNC_ZIP_FILE = "CCV_option_sync.zip";

  /** the logger associated to this class. */
  private static final Logger LOG = LoggerBuilder.getLogger(ExportOptionFileOnDriveTask.class.getName());

  /**
   * The activity.
   */
  private final Activity activity;

  /**
   * The drive services.
   */
  private final Drive service;

  /**
   * Its progress dialog.
   */
  private ProgressDialog dialog;

  /**
   * Constructor.
   *
   * @param context
   *          The activity.
   * @param service
   *          The drive service.
   */
  public ExportOptionFileOnDriveTask(final Activity context, final Drive service) {
    // The Drive service comes from the caller already bound to an account; this task only uses it.
    this.activity = context;
    this.service = service;
  }

  @Override
  protected void onPreExecute() {
    dialog = new ActivityProgressDialog(this.activity);
    dialog.setTitle("Save options on Drive");
    // The maximum is 100 because every value published below is a percentage from 0 to 100.
    dialog.setMax(100);
    dialog.setIndeterminate(false);
    dialog.setCancelable(false);
    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    dialog.show();
  }

  @Override
  protected void onProgressUpdate(final Integer... progress) {
    // Only the first value is read; each publishProgress call below passes exactly one.
    dialog.setProgress(progress[0]);
  }

  @Override
  protected Void doInBackground(final String... params) {
    // params[0] is the path of the local zip to upload; the finally block deletes this file
    // whatever the outcome, including the early return after an authorization error.
    final File fileContent = new File(params[0]);
    try {
      final File folderBody = new File(fileContent.getPath());
      final FileContent mediaContent = new FileContent("application/zip", folderBody);

      // Verify working folder existence.
      FileList folders = service.files().list().setQ("mimeType='application/vnd.google-apps.folder' and trashed=false and title='" + CHALLENGER_VIEWER_DRIVE_FOLDER + "'").execute();
      com.google.api.services.drive.model.File workingFolder = null;
      // A response with no fields and one with an empty item list both mean no folder exists, so
      // one is created; if several folders share the title, the first listed is used.
      if ((folders.isEmpty()) || (folders.getItems().isEmpty())) {
        workingFolder = new com.google.api.services.drive.model.File();
        workingFolder.setTitle(CHALLENGER_VIEWER_DRIVE_FOLDER);
        workingFolder.setMimeType("application/vnd.google-apps.folder");
        workingFolder = this.service.files().insert(workingFolder).execute();
      } else {
        workingFolder = folders.getItems().get(0);
      }

      // Execute an update or an insert request.
      FileList options = this.service.files().list().setQ("mimeType = 'application/zip' and trashed=false and title='" + CCV_OPTION_SYNC_ZIP_FILE  +"' and '" + workingFolder.getId() + "' in parents").execute();
      // Holds only metadata (title and zip type); the bytes come from mediaContent, and parents
      // are set only when inserting.
      final com.google.api.services.drive.model.File existingFile = new com.google.api.services.drive.model.File();
      existingFile.setTitle(CCV_OPTION_SYNC_ZIP_FILE);
      existingFile.setMimeType("application/zip");
      DriveRequest<com.google.api.services.drive.model.File> insertOrUpdate = null;
      if ((options.isEmpty()) || (options.getItems().isEmpty())) {
        final List<ParentReference> parents = new ArrayList<ParentReference>();
        // The parent reference puts a new file inside the working folder, which is where the
        // lookup above searches, so the next export updates it instead of inserting another copy.
        parents.add(new ParentReference().setId(workingFolder.getId()));
        existingFile.setParents(parents);
        insertOrUpdate = this.service.files().insert(existingFile, mediaContent);
      } else {
        final com.google.api.services.drive.model.File file = options.getItems().get(0);
        // Updating by id replaces the content of the first matching file in place.
        insertOrUpdate = this.service.files().update(file.getId(), existingFile, mediaContent);
      }
      insertOrUpdate.getMediaHttpUploader().setProgressListener(new MediaHttpUploaderProgressListener() {
        @Override
        public void progressChanged(final MediaHttpUploader uploader) throws IOException {
          switch (uploader.getUploadState()) {
            case INITIATION_STARTED:
              publishProgress(0);
              break;
            case INITIATION_COMPLETE:
              publishProgress(0);
              break;
            case MEDIA_IN_PROGRESS:
              // getProgress is the uploaded fraction from 0 to 1, so 0.42 is published as 42.
              publishProgress((int) (100 * uploader.getProgress()));
              break;
            case MEDIA_COMPLETE:
              publishProgress(100);
            default:
              break;
          }
        }
      });
      // Blocks this background thread until the upload ends, while the listener above reports
      // progress.
      final com.google.api.services.drive.model.File result = insertOrUpdate.execute();
      if (result == null) {
        LOG.error("Unable to sync options with drive.");
      } else {
        CoreHelper.showToast(activity, "Options exported on Drive into file: "
                               + CHALLENGER_VIEWER_DRIVE_FOLDER + "/"
                               + CCV_OPTION_SYNC_ZIP_FILE);
      }
    } catch (UserRecoverableAuthIOException e) {
      LOG.error("UserRecoverableAuthIOException while uploading file on Drive.", e);
      CoreHelper.dismissDialog(dialog);
      // The exception's intent lets the user resolve the authorization problem; the dialog is
      // dismissed first because this path returns before the final dismissal.
      this.activity.startActivityForResult(e.getIntent(), 9);
      return null;
    } catch (Exception e) {
      LOG.error("Error while uploading options on Drive.", e);
      CoreHelper.showErrorToast(activity, "Error while uploading options on Drive.", e);
    } finally {
      fileContent.delete();
    }
    // Reached after a success, a null result or any other exception, so the dialog closes in each
    // of those cases.
    CoreHelper.dismissDialog(dialog);
    return null;
  }
}
