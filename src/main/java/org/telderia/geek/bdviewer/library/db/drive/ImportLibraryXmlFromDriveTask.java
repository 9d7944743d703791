package org.telderia.geek.bdviewer.library.db.drive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;

import java.io.File;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.SafeAsyncTask;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.ActivityProgressDialog;
import org.telderia.geek.bdviewer.library.db.Bookmark;
import org.telderia.geek.bdviewer.library.db.Collection;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.DatabaseXmlImporter;
import org.telderia.geek.bdviewer.library.db.Library;

/**
 * Task which import a library xml from google Drive.
 *
 */
public final class ImportLibraryXmlFromDriveTask extends SafeAsyncTask<String, Integer, Void> implements DatabaseXmlImporter.DatabaseXmlImporterListener {

  /** the logger associated to this class. */
  private static final Logger LOG = LoggerBuilder.getLogger(ImportLibraryXmlFromDriveTask.class.getName());

  /**
   * The activity.
   */
  private final Activity activity;

  /**
   * The number of current imported comics.
   */
  private int current = 0;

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
  public ImportLibraryXmlFromDriveTask(final Activity context) {
    this.activity = context;
  }

  @Override
  protected void onPreExecute() {
    // The bar stays indeterminate until onUpdateTotalComicCount reports a positive count.
    dialog = new ActivityProgressDialog(this.activity);
    dialog.setTitle("Import database");
    dialog.setIndeterminate(true);
    dialog.setCancelable(false);
    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    dialog.show();
  }

  @Override
  protected void onProgressUpdate(final Integer... progress) {
    dialog.setProgress(progress[0]);
  }

  @Override
  protected Void doInBackground(final String... params) {
    final File fileToImport = new File(params[0]);
    final SharedPreferences pref = Preference.getPreference(this.activity);
    // 0 is used when no Drive import has been recorded yet, and the value is passed to the
    // importer.
    final long lastRefreshDate = pref.getLong(ChallengerViewer.PROPERTY_DRIVE_REFRESH_DATE, 0);
    // Import them.
    final DatabaseXmlImporter importer = new DatabaseXmlImporter(this.activity, fileToImport, lastRefreshDate);
    importer.addListener(this);
    importer.importData();
    // The downloaded temporary file is deleted once importData() returns, whether the import
    // succeeded or failed.
    fileToImport.delete();
    return null;
  }

  @Override
  public void onImportFinished(final File fileToImport) {
    // Update the Drive refresh date.
    final SharedPreferences pref = Preference.getPreference(this.activity);
    final SharedPreferences.Editor edit = pref.edit();
    // The refresh date is stored only on a successful import, and the next import passes it to the
    // importer.
    edit.putLong(ChallengerViewer.PROPERTY_DRIVE_REFRESH_DATE, System.currentTimeMillis());
    edit.apply();
    // Inform the end of the import.
    CoreHelper.showToast(this.activity, "Database imported from Drive");
    CoreHelper.dismissDialog(dialog);
  }

  @Override
  public void onImportFailed(final Throwable value) {
    LOG.error("Unable to import Drive database.",value);
    CoreHelper.showErrorToast(this.activity, "Unable to import Drive database.", value);
    CoreHelper.dismissDialog(dialog);
  }

  @Override
  public void onLibraryImported(final Library comic) {
    // Nothing to do.
  }

  @Override
  public void onComicImported(final Comic comic) {
    // One step per imported comic, counted against the total set in onUpdateTotalComicCount.
    publishProgress(++current);
  }

  @Override
  public void onCollectionImported(final Collection collection) {
    // Nothing to do.
  }

  @Override
  public void onBookmarkImported(final Bookmark expected) {
    // Nothing to do.
  }

  @Override
  public void onUpdateTotalComicCount(final int count) {
    // A count of zero keeps the bar indeterminate instead of setting a maximum of 0. The importer
    // calls this from doInBackground, so the dialog is changed on the UI thread.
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
}
