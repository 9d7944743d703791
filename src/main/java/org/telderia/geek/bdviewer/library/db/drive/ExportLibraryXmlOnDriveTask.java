/*
 * Dumps the whole database to a temporary XML file, then hands that file to
 * ExportLibraryFileOnDriveTask for upload. doInBackground picks the Drive account, builds the
 * Drive service into a field, reads the export mode and runs DatabaseXmlExporter with this task
 * registered as its listener. The listener callbacks drive the progress dialog: the total comic
 * count sets its maximum and each exported comic advances it by one. When the export fails, the
 * temporary file is deleted and null is returned, so onPostExecute only dismisses the dialog
 * instead of starting the upload.
 */
package org.telderia.geek.bdviewer.library.db.drive;

import android.accounts.Account;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.util.Collections;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.SafeAsyncTask;
import org.telderia.geek.bdviewer.core.access.DriveHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.ActivityProgressDialog;
import org.telderia.geek.bdviewer.gui.option.LibraryExportMode;
import org.telderia.geek.bdviewer.library.db.Bookmark;
import org.telderia.geek.bdviewer.library.db.Collection;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.DatabaseXmlExporter;
import org.telderia.geek.bdviewer.library.db.Library;

/**
 * Asynchronous task used to export all database in XML in temporary file, uploaded after on Drive via
 * {@link ExportLibraryFileOnDriveTask}.
 * 
 */
public final class ExportLibraryXmlOnDriveTask extends SafeAsyncTask<Void, Integer, File> implements DatabaseXmlExporter.DatabaseXmlExporterListener {

	private static final Logger LOG = LoggerBuilder.getLogger(ExportLibraryXmlOnDriveTask.class.getName());

	private final Activity activity;

	private ProgressDialog dialog;

	/**
	 * Number of comics exported so far, published as progress; collections, bookmarks and
	 * libraries are not counted.
	 */
	private int current = 0;

	/**
	 * Set in doInBackground and read in onPostExecute so the upload task gets the same authorised
	 * service.
	 */
	private Drive service;

	/** The exporter to use for database export */
	private DatabaseXmlExporter exporter;

	/**
	 * Whether the database export failed: the exporter reports it through onExportFailed.
	 */
	private volatile boolean exportFailed = false;

	public ExportLibraryXmlOnDriveTask(final Activity theActivity) {
		this.activity = theActivity;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.telderia.geek.bdviewer.core.SafeAsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		dialog = new ActivityProgressDialog(this.activity);
		dialog.setTitle("Export database");
		dialog.setIndeterminate(false);
		dialog.setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.show();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.telderia.geek.bdviewer.core.SafeAsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(final File result) {
		if (result != null) {
			// The upload task deletes this file once the upload ends, and it opens its own dialog.
			ExportLibraryFileOnDriveTask asyncTask = new ExportLibraryFileOnDriveTask(this.activity, service);
			asyncTask.executeInUIThread(result.getAbsolutePath());
		} else {
			CoreHelper.dismissDialog(dialog);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.telderia.geek.bdviewer.core.SafeAsyncTask#onProgressUpdate(java.lang.Object[])
	 */
	@Override
	protected void onProgressUpdate(final Integer... values) {
		dialog.setProgress(values[0].intValue());
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.telderia.geek.bdviewer.core.SafeAsyncTask#doInBackground(java.lang.Object[])
	 */
	@Override
	protected File doInBackground(final Void... params) {
		File result = null;
		// Fetch the account if define
		final SharedPreferences preference = Preference.getPreference(activity);
		// Null when no account was chosen in the options.
		String accountName = preference.getString(ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME, null);
		// Requests the full Drive scope, which covers listing, creating and updating files.
		final GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(activity, Collections.singleton("https://www.googleapis.com/auth/drive"));
		if (accountName == null) {
			final Account[] allAccounts = credential.getAllAccounts();
			// With exactly one account on the device, that account is used without asking. With
			// none or several, accountName stays null and the user is told to choose one in the
			// options; the service is still built below.
			if (allAccounts != null && allAccounts.length == 1) {
				accountName = allAccounts[0].name;
			} else {
				CoreHelper.showErrorToast(activity, "There are multiple google account, please choose one using Option => \"Drive Account for Drive synchronization\".");
			}
		}
		credential.setSelectedAccountName(accountName);
		service = DriveHelper.getDriveService(credential);
		try {

			String modeValue = preference.getString(ChallengerViewer.PROPERTY_LIBRARY_EXPORT_MODE, LibraryExportMode.DEFAULT.name());
			LibraryExportMode mode;
			try {
				// An unknown stored mode name makes valueOf throw, and the default mode is used.
				mode = LibraryExportMode.valueOf(modeValue);
			} catch (Exception e) {
				mode = LibraryExportMode.DEFAULT;
			}
			// A null suffix gives the temporary file the ".tmp" extension.
			result = File.createTempFile("CCV_drive_sync_dump", null);
			exporter = new DatabaseXmlExporter(mode, result);
			exporter.addListener(this);
			exporter.exportData();
		} catch (Exception e) {
			LOG.error("Unable to dump Drive database.", e);
			CoreHelper.showErrorToast(activity, "Unable to dump Drive database.", e);
			// Failures thrown here are handled like those reported through onExportFailed.
			exportFailed = true;
		}

		// Assigned before exportData runs, but cleared when the export fails, so a partial dump
		// is never uploaded.
		if (exportFailed && (result != null)) {
			result.delete();
			result = null;
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.telderia.geek.bdviewer.library.db.DatabaseXmlExporter.DatabaseXmlExporterListener#onExportFinished(java.io.File)
	 */
	@Override
	public void onExportFinished(final File exportedFile) {
		// Closes this task's dialog; the upload step shows its own.
		CoreHelper.dismissDialog(dialog);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.telderia.geek.bdviewer.library.db.DatabaseXmlExporter.DatabaseXmlExporterListener#onExportFailed(java.lang.Throwable)
	 */
	@Override
	public void onExportFailed(final Throwable error) {
		// Sets the flag that doInBackground checks after exportData returns, so the partial file
		// is deleted and null is returned.
		exportFailed = true;
		LOG.error("Unable to dump Drive database.", error);
		CoreHelper.showErrorToast(activity, "Unable to dump Drive database.", error);
		CoreHelper.dismissDialog(dialog);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.telderia.geek.bdviewer.library.db.DatabaseXmlExporter.DatabaseXmlExporterListener#onUpdateTotalComicCount(int)
	 */
	@Override
	public void onUpdateTotalComicCount(final int count) {
		// With a count of 250 and 100 comics exported, the dialog shows 100 of 250.
		dialog.setMax(count);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.telderia.geek.bdviewer.library.db.DatabaseXmlExporter.DatabaseXmlExporterListener#onComicExported(org.telderia.geek.bdviewer.library.db.Comic)
	 */
	@Override
	public void onComicExported(final Comic comic) {
		// Pre-increment, so the first comic publishes 1 and the last one publishes the total
		// count.
		publishProgress(++current);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.telderia.geek.bdviewer.library.db.DatabaseXmlExporter.DatabaseXmlExporterListener#onCollectionExported(org.telderia.geek.bdviewer.library.db.Collection)
	 */
	@Override
	public void onCollectionExported(final Collection colection) {
		// Do nothing
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.telderia.geek.bdviewer.library.db.DatabaseXmlExporter.DatabaseXmlExporterListener#onBookmarkExported(org.telderia.geek.bdviewer.library.db.Bookmark)
	 */
	@Override
	public void onBookmarkExported(final Bookmark bookmark) {
		// Do nothing
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.telderia.geek.bdviewer.library.db.DatabaseXmlExporter.DatabaseXmlExporterListener#onLibraryExported(org.telderia.geek.bdviewer.library.db.Library)
	 */
	@Override
	public void onLibraryExported(final Library library) {
		// Do nothing
	}
}
