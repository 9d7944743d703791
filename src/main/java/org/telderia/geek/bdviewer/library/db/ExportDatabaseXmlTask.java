/*
 * Runs a database export in the background behind a horizontal progress dialog. doInBackground
 * reads the export mode from preferences, then builds a DatabaseXmlExporter with this task as its
 * listener and runs it synchronously. The total comic count sets the dialog maximum and each
 * exported comic advances it by one, while the finish or failure callback shows a toast and
 * dismisses the dialog.
 */
package org.telderia.geek.bdviewer.library.db;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

import java.io.File;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.SafeAsyncTask;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.ActivityProgressDialog;
import org.telderia.geek.bdviewer.gui.option.LibraryExportMode;

public final class ExportDatabaseXmlTask extends SafeAsyncTask<String, Integer, Void> 
implements DatabaseXmlExporter.DatabaseXmlExporterListener {

	private static final Logger LOG = LoggerBuilder.getLogger(ExportDatabaseXmlTask.class.getName());
	
	private final Activity activity;
	private final View view;
	private ProgressDialog dialog;
	private DatabaseXmlExporter exporter;
	private int current = 0;
	
	public ExportDatabaseXmlTask(Activity activity, View view) {
		super();
		this.activity = activity;
		this.view = view;
	}

	@Override
	protected void onPreExecute() {
		this.dialog = new ActivityProgressDialog(this.activity);
		this.dialog.setTitle("Export database");
		this.dialog.setIndeterminate(false);
		this.dialog.setCancelable(false);
		this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.dialog.show();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		this.dialog.setProgress(values[0]);
	}

	@Override
	protected Void doInBackground(String... params) {
		String exportModeS = Preference.getPreference(this.activity)
				.getString(
					ChallengerViewer.PROPERTY_LIBRARY_EXPORT_MODE, 
					LibraryExportMode.DEFAULT.name());
		LibraryExportMode exportMode;
		try {
			// An unknown stored name makes valueOf throw, so the mode falls back to DEFAULT.
			exportMode = LibraryExportMode.valueOf(exportModeS);
		} catch(Exception e) {
			exportMode = LibraryExportMode.DEFAULT;
		}
		// params[0] is the path of the output file.
		File output = new File(params[0]);
		this.exporter = new DatabaseXmlExporter(exportMode, output);
		this.exporter.addListener(this);
		this.exporter.exportData();
		return null;
	}
	
	@Override
	public void onExportFinished(File file) {
		CoreHelper.showToast(this.activity, "Database exported into file: " + file.getPath());
		CoreHelper.dismissDialog(this.dialog);
	}

	@Override
	public void onExportFailed(Throwable t) {
		ExportDatabaseXmlTask.LOG.error("Unable to dump database.", t);
		CoreHelper.showErrorToast(
				this.activity, 
				"Unable to dump database.", 
				t);
		CoreHelper.dismissDialog(this.dialog);
	}
	
	@Override
	public void onComicExported(Comic comic) {
		// The counter starts at zero and is incremented before publishing, so the third exported
		// comic sets the progress to 3 of the maximum.
		this.publishProgress(++this.current);
	}

	@Override
	public void onUpdateTotalComicCount(int comicCount) {
		this.dialog.setMax(comicCount);
	}

	@Override // no-op method
	public void onCollectionExported(Collection collection) {}

	@Override // no-op method
	public void onLibraryExported(Library library) {}

	@Override // no-op method
	public void onBookmarkExported(Bookmark bookmark) {}
}
