/*
 * Runs an option export in the background while a horizontal progress dialog counts the options as
 * they are written. doInBackground builds an OptionXmlExporter on the path given as the first
 * parameter, registers this task as its listener and runs the export there. The exporter calls
 * back first with the total, then once per option, and finally with success or failure. Per-option
 * callbacks become publishProgress calls that advance the bar, and both end callbacks show a toast
 * and close the dialog.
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
import org.telderia.geek.bdviewer.gui.ActivityProgressDialog;

final public class ExportOptionXmlTask extends SafeAsyncTask<String, Integer, Void> implements OptionXmlExporter.OptionXmlExporterListener {

	private static final Logger			LOG			= LoggerBuilder.getLogger(ExportOptionXmlTask.class.getName());
	/**
	 * Count of options reported so far; it is only ever incremented, never reset.
	 */
	private int							current		= 0;
	private ProgressDialog				dialog;
	private OptionXmlExporter			exporter;
	private final Activity				activity;
	private final View					view;

	public ExportOptionXmlTask(final Activity activity, final View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ActivityProgressDialog(activity);
		dialog.setTitle("Export options");
		dialog.setIndeterminate(false);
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
		exporter = new OptionXmlExporter(activity, dumpOptions);
		exporter.addListener(this);
		exporter.exportData();
		return null;
	}

	@Override
	public void onExportFinished(final File exportedData) {
		CoreHelper.showToast(view, "Option exported into file: " + exportedData.getPath());
		CoreHelper.dismissDialog(dialog);
	}

	@Override
	public void onExportFailed(final Throwable error) {
		LOG.error("Unable to dump options.", error);
		CoreHelper.showErrorToast(view, "Unable to dump options.", error);
		CoreHelper.dismissDialog(dialog);
	}

	@Override
	public void onOptionExported(final Option exportedOption) {
		// The pre-increment sends the new count, so the third exported option moves the bar to 3
		// of the maximum.
		publishProgress(++current);
	}

	@Override
	public void onUpdateTotalOptionCount(final int totalOptionCount) {
		dialog.setMax(totalOptionCount);
	}

}
