/*
 * Runs an XML database import off the UI thread while a progress dialog that cannot be cancelled
 * counts the imported comics. doInBackground builds a DatabaseXmlImporter for the path in the
 * first parameter, registers this task as its listener and runs the import. The importer's
 * callbacks then drive the dialog: the total count sets the bar length, each comic advances it,
 * and the finish or failure callback shows a toast and closes it. The dialog is created in
 * onPreExecute, so it exists before any callback can reach it.
 */
package org.telderia.geek.bdviewer.library.db;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

import java.io.File;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.SafeAsyncTask;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

public final class ImportDatabaseXmlTask extends SafeAsyncTask<String, Integer, Void> implements DatabaseXmlImporter.DatabaseXmlImporterListener {

	private static final Logger LOG = LoggerBuilder.getLogger(ImportDatabaseXmlTask.class.getName());
	private ProgressDialog dialog;
	/**
	 * Running count of comics reported so far; it is not reset, so one task instance reports one
	 * cumulative import.
	 */
	private int current = 0;
	private final Activity activity;
	private final View view;
	private DatabaseXmlImporter importer;
	
	public ImportDatabaseXmlTask(Activity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(activity);
		dialog.setTitle("Import database");
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.show();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		dialog.setProgress(values[0]);
	}
	@Override
	protected Void doInBackground(String... params) {
		File fin = new File(params[0]);
		importer = new DatabaseXmlImporter(activity, fin, -1);
		importer.addListener(this);
		importer.importData();
		return null;
	}

	@Override
	public void onLibraryImported(Library library) {
		// silent
	}
	@Override
	public void onCollectionImported(Collection collection) {
		// silent
	}
	
	@Override
	public void onComicImported(Comic comic) {
		// Each comic adds one and publishes the new count, which onProgressUpdate applies on the
		// UI thread; after the third comic the bar reads 3 out of the max set by
		// onUpdateTotalComicCount.
		current++;
		publishProgress(current);
	}
	@Override
	public void onBookmarkImported(Bookmark bookmark) {
		// silent
	}
	@Override
	public void onUpdateTotalComicCount(final int count) {
		// A total of zero or less keeps the dialog indeterminate, so no bar length is shown. The
		// importer calls this from doInBackground, so the dialog is changed on the UI thread.
		if (count > 0) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.setMax(count);
					dialog.setIndeterminate(false);
				}
			});
		}
	}
	@Override
	public void onImportFinished(final File fin) {
		// The dialog is closed here and in onImportFailed rather than in onPostExecute, so it
		// closes on whichever outcome the importer reports.
		CoreHelper.showToast(activity, "Database imported from file: " + fin.getPath());
		CoreHelper.dismissDialog(dialog);
	}
	@Override
	public void onImportFailed(Throwable t) {
		LOG.error("Unable to import database.", t);
		CoreHelper.showErrorToast(activity, "Unable to import database.", t);
		CoreHelper.dismissDialog(dialog);
	}
}
