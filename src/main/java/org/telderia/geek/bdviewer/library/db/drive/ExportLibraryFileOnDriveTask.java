/*
 * Uploads a local zip file into a fixed Drive folder while showing a progress dialog.
 * doInBackground looks up the folder by title and creates it if absent, then looks for an existing
 * sync zip inside it. A match is overwritten through an update request; otherwise a new file is
 * inserted with the folder as parent. Upload states are turned into a 0 to 100 percentage for the
 * dialog. On success the upload time is saved in preferences, and the local file is deleted once
 * the upload attempt ends, whatever its outcome.
 */
package org.telderia.geek.bdviewer.library.db.drive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;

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

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.SafeAsyncTask;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.ActivityProgressDialog;

/**
 * Asynchronous task use to upload export file on drive.
 * 
 */
public final class ExportLibraryFileOnDriveTask extends SafeAsyncTask<String, Integer, Void> {

	private static final Logger LOG = LoggerBuilder.getLogger(ExportLibraryFileOnDriveTask.class.getName());

	public static final String CCV_DRIVE_SYNC_ZIP_FILE = "CCV_drive_sync.zip";

	public static final String CHALLENGER_VIEWER_DRIVE_FOLDER = "ChallengerViewer";

	private final Activity activity;

	/**
	 * Created in onPreExecute and dismissed at the end of doInBackground, or earlier when
	 * authorisation is needed.
	 */
	private ProgressDialog dialog;

	private final Drive service;

	public ExportLibraryFileOnDriveTask(final Activity activity, final Drive theService) {
		this.activity = activity;
		this.service = theService;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.telderia.geek.bdviewer.core.SafeAsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		dialog = new ActivityProgressDialog(this.activity);
		dialog.setTitle("Save File on Drive");
		// The maximum matches the 0 to 100 percentage published by the upload listener.
		dialog.setMax(100);
		dialog.setIndeterminate(false);
		dialog.setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.show();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.telderia.geek.bdviewer.core.SafeAsyncTask#onProgressUpdate(java.lang.Object[])
	 */
	@Override
	protected void onProgressUpdate(final Integer... values) {
		dialog.setProgress(values[0]);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.telderia.geek.bdviewer.core.SafeAsyncTask#doInBackground(java.lang.Object[])
	 */
	@Override
	protected Void doInBackground(final String... arg0) {
		// The only argument read is the path of the file to upload, which is deleted in the
		// finally block.
		final File exportFile = new File(arg0[0]);

		try {
			java.io.File fileContent = new java.io.File(exportFile.getPath());
			FileContent mediaContent = new FileContent("application/zip", fileContent);

			// When several non-trashed folders share this title, the first one listed is used.
			FileList result = service.files().list().setQ("mimeType='application/vnd.google-apps.folder' and trashed=false and title='" + CHALLENGER_VIEWER_DRIVE_FOLDER + "'").execute();
			com.google.api.services.drive.model.File challengerViewerDriveFolder;
			if (!result.isEmpty() && !result.getItems().isEmpty()) {
				challengerViewerDriveFolder = result.getItems().get(0);
			} else {
				com.google.api.services.drive.model.File folder = new com.google.api.services.drive.model.File();
				folder.setTitle(CHALLENGER_VIEWER_DRIVE_FOLDER);
				folder.setMimeType("application/vnd.google-apps.folder");
				challengerViewerDriveFolder = service.files().insert(folder).execute();
			}

			FileList ccvDriveSyncFileList = service.files().list().setQ("mimeType = 'application/zip' and trashed=false and title='" + CCV_DRIVE_SYNC_ZIP_FILE + "' and '"
					+ challengerViewerDriveFolder.getId() + "' in parents").execute();

			DriveRequest<com.google.api.services.drive.model.File> insertRequest;
			com.google.api.services.drive.model.File ccvDriveSyncFile = new com.google.api.services.drive.model.File();
			ccvDriveSyncFile.setTitle(CCV_DRIVE_SYNC_ZIP_FILE);
			ccvDriveSyncFile.setMimeType("application/zip");
			// With no zip of this title in the folder, a new file is created with the folder as
			// its only parent; otherwise the first match keeps its identifier and receives the new
			// content.
			if (ccvDriveSyncFileList.isEmpty() || ccvDriveSyncFileList.getItems().isEmpty()) {
				List<ParentReference> parents = new ArrayList<ParentReference>();
				parents.add(new ParentReference().setId(challengerViewerDriveFolder.getId()));
				ccvDriveSyncFile.setParents(parents);
				insertRequest = service.files().insert(ccvDriveSyncFile, mediaContent);
			} else {
				com.google.api.services.drive.model.File originalFile = ccvDriveSyncFileList.getItems().get(0);
				insertRequest = service.files().update(originalFile.getId(), ccvDriveSyncFile, mediaContent);
			}

			insertRequest.getMediaHttpUploader().setProgressListener(new MediaHttpUploaderProgressListener() {
				public void progressChanged(MediaHttpUploader uploader) throws IOException {
					switch (uploader.getUploadState()) {
					case INITIATION_STARTED:
						publishProgress(0);
						break;
					case INITIATION_COMPLETE:
						publishProgress(0);
						break;
					case MEDIA_IN_PROGRESS:
						// The uploader reports progress as a fraction between 0 and 1, so 0.425
						// becomes 42 percent after truncation.
						publishProgress((int) (uploader.getProgress() * 100));
						break;
					case MEDIA_COMPLETE:
						publishProgress(100);
						break;
					default:
						break;
					}
				}
			});
			// Blocks until the upload ends; the listener above fires during this call.
			com.google.api.services.drive.model.File file = insertRequest.execute();

			if (file != null) {
				SharedPreferences preferences = Preference.getPreference(activity);
				SharedPreferences.Editor edit = preferences.edit();
				// The time stored is the end of this upload, not the time the export file was
				// produced.
				edit.putLong(ChallengerViewer.PROPERTY_DRIVE_REFRESH_DATE, System.currentTimeMillis());
				edit.apply();
				CoreHelper.showToast(activity, "Database exported on Drive into file: " + CHALLENGER_VIEWER_DRIVE_FOLDER + "/" + CCV_DRIVE_SYNC_ZIP_FILE);
			} else {
				LOG.error("Unable to sync database with drive.");
			}
		} catch (final UserRecoverableAuthIOException e) {
			LOG.error("UserRecoverableAuthIOException while uploading file on Drive.", e);
			CoreHelper.dismissDialog(this.dialog);
			// The exception carries an intent that lets the user grant Drive access, and 5 is the
			// request code returned to the activity. The early return skips the dismiss below,
			// which has already been done here.
			this.activity.startActivityForResult(e.getIntent(), 5);
			return null;
		} catch (final Exception e) {
			LOG.error("Error while uploading file on Drive.", e);
			// Other failures only show an error; the dialog is still dismissed after the try
			// block.
			CoreHelper.showErrorToast(activity, "Error while uploading file on Drive.", e);
		} finally {
			exportFile.delete();
		}
		CoreHelper.dismissDialog(this.dialog);
		return null;
	}

}
