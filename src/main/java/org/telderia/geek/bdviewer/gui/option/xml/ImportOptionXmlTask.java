/*
 * Runs an option import in the background behind a non-cancelable progress dialog. doInBackground
 * creates an OptionXmlImporter on the file path passed as the first parameter, registers this task
 * as its listener and imports synchronously. The importer reports the count read from the file,
 * then each option it stores, then success or failure. Option callbacks become progress updates
 * through publishProgress, and either end callback shows a toast and dismisses the dialog.
 */
package org.telderia.geek.bdviewer.gui.option.xml;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

import java.io.File;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.SafeAsyncTask;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

final public class ImportOptionXmlTask extends SafeAsyncTask<String, Integer, Void> implements OptionXmlImporter.OptionXmlImporterListener {

	private static final Logger			LOG			= LoggerBuilder.getLogger(ImportOptionXmlTask.class.getName());
	/**
	 * Number of options stored so far; options the importer skips raise no event, so the bar can
	 * stop short of its maximum.
	 */
	private int							current		= 0;
	private ProgressDialog				dialog;
	private OptionXmlImporter			importer;
	private final Activity				activity;
	private final View					view;

	public ImportOptionXmlTask(final Activity activity, final View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(activity);
		dialog.setTitle("Import options");
		// Stays indeterminate until onUpdateTotalOptionCount receives a positive count from the
		// file.
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.show();
	}

	@Override
	protected void onProgressUpdate(final Integer... values) {
		dialog.setProgress(values[0]);
	}

	@Override
	protected Void doInBackground(final String... params) {
		final File dumpOptions = new File(params[0]);
		importer = new OptionXmlImporter(activity, dumpOptions);
		importer.addListener(this);
		importer.importData();
		return null;
	}

	@Override
	public void onImportFinished(final File exportedData) {
		CoreHelper.showToast(view, "Options imported from file: " + exportedData.getPath());
		CoreHelper.dismissDialog(dialog);
	}

	@Override
	public void onImportFailed(final Throwable error) {
		LOG.error("Unable to import options.", error);
		CoreHelper.showErrorToast(view, "Unable to import options.", error);
		CoreHelper.dismissDialog(dialog);
	}

	@Override
	public void onOptionImported(final Option exportedOption) {
		publishProgress(++current);
	}

	@Override
	public void onUpdateTotalOptionCount(final int totalOptionCount) {
		// A count of zero or less leaves the bar indeterminate instead of setting a maximum of
		// zero. The importer calls this from doInBackground, so the dialog is changed on the UI
		// thread.
		if (totalOptionCount > 0) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.setMax(totalOptionCount);
					dialog.setIndeterminate(false);
				}
			});
		}
	}

}
