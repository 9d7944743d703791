/*
 * Imports options from an XML file whose path is the task's first argument, shows a horizontal
 * progress dialog while it runs, and deletes the file once the import returns. onPreExecute builds
 * the dialog before doInBackground runs OptionXmlImporter with this task registered as its
 * listener. The importer's callbacks all work on the shared dialog: a positive total sets its
 * maximum, each imported option advances the progress, and finishing or failing shows a toast and
 * dismisses it.
 */
package org.telderia.geek.bdviewer.library.db.drive;

import android.app.Activity;
import android.app.ProgressDialog;

import java.io.File;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.SafeAsyncTask;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.ActivityProgressDialog;
import org.telderia.geek.bdviewer.gui.option.xml.Option;
import org.telderia.geek.bdviewer.gui.option.xml.OptionXmlImporter;

public final class ImportOptionXmlFromDriveTask extends SafeAsyncTask<String, Integer, Void> implements OptionXmlImporter.OptionXmlImporterListener {

    private static final Logger LOG = LoggerBuilder.getLogger(ImportOptionXmlFromDriveTask.class.getName());

    private final Activity activity;
    private ProgressDialog dialog;
    /**
     * Number of options reported so far by onOptionImported; it is published as the progress value
     * and starts at 0 for each task instance.
     */
    private int current = 0;

    public ImportOptionXmlFromDriveTask(final Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        dialog = new ActivityProgressDialog(this.activity);
        dialog.setTitle("Import option");
        // Starts indeterminate because the total is unknown until onUpdateTotalOptionCount
        // receives a positive count.
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Only the first value is used; onOptionImported always publishes a single running count.
        dialog.setProgress(values[0]);
    }

    @Override
    protected Void doInBackground(String... params) {
        File file = new File(params[0]);
        OptionXmlImporter importer = new OptionXmlImporter(activity, file);
        importer.addListener(this);
        importer.importData();
        // The file is deleted after importData returns, and by then the importer has reported the
        // outcome through the listener.
        file.delete(); // remove the imported file
        return null;
    }

    @Override
    public void onImportFinished(File fileName) {
        CoreHelper.showToast(activity, "Options imported from Drive");
        CoreHelper.dismissDialog(dialog);
    }

    @Override
    public void onImportFailed(Throwable exception) {
        ImportOptionXmlFromDriveTask.LOG.error("Unable to import options from Drive.", exception);
        CoreHelper.showErrorToast(activity, "Unable to import options from Drive.", exception);
        CoreHelper.dismissDialog(dialog);
    }

    @Override
    public void onOptionImported(Option optionImported) {
        // The count is incremented before it is published, so the first imported option shows
        // progress 1, not 0.
        this.current++;
        this.publishProgress(current);
    }

    @Override
    public void onUpdateTotalOptionCount(final int totalCount) {
        // A total of zero or less leaves the dialog indeterminate, and max is never set. The
        // importer calls this from doInBackground, so the dialog is changed on the UI thread.
        if (totalCount > 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.setMax(totalCount);
                    dialog.setIndeterminate(false);
                }
            });
        }
    }
}
