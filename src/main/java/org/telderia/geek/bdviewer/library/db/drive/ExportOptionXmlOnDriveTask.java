package org.telderia.geek.bdviewer.library.db.drive;

import android.accounts.Account;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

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
import org.telderia.geek.bdviewer.gui.option.xml.Option;
import org.telderia.geek.bdviewer.gui.option.xml.OptionXmlExporter;

/**
 * Class which dump options into a xml and upload it into google drive.
 * It creates a new task {@link ExportOptionFileOnDriveTask} to upload
 * a zip file.
 *
 */
public final class ExportOptionXmlOnDriveTask extends SafeAsyncTask <Void, Integer, File> implements OptionXmlExporter.OptionXmlExporterListener  {
  /** the logger associated to this class. */
  private static final Logger LOG = LoggerBuilder.getLogger(ExportOptionXmlOnDriveTask.class.getName());

  /**
   * The activity.
   */
  private final Activity activity;

  /**
   * The current exported option.
   */
  private int current = 0;

  /**
   * Whether the option export failed.
   */
  private volatile boolean exportFailed = false;

  /**
   * The progress dialog.
   */
  private ProgressDialog dialog;

  /**
   * The option exporter.
   */
  private OptionXmlExporter exporter;

  /**
   * The drive service.
   */
  private Drive service;

  /**
   * Constructor.
   *
   * @param context
   *          The activity which launch it.
   */
  public ExportOptionXmlOnDriveTask(final Activity context) {
    this.activity = context;
  }

  /**
   * No maximum is set here; onUpdateTotalOptionCount sets it from the exporter's count.
   */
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
  protected void onPostExecute(final File result) {
    // A null result means the temporary file could not be created or the export failed. Any file returned goes to
    // the upload task, which deletes it when done.
    if (result != null) {
      // Upload them.
      new ExportOptionFileOnDriveTask(this.activity, service).executeInUIThread(result.getAbsolutePath());
    }
  }

  @Override
  protected void onProgressUpdate(final Integer... progress) {
    dialog.setProgress(progress[0]);
  }

  @Override
  protected File doInBackground(final Void... params) {
    File fileToImport = null;

    final SharedPreferences pref = Preference.getPreference(this.activity);
    String accountName = pref.getString(ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME, null);
    final GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(activity, Collections.singleton(DriveScopes.DRIVE));
    // With no stored account, the single account on the device is used. With zero or several
    // accounts, the name stays null and only an error toast is shown.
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
    try {
      // Create a temporary file.
      fileToImport = File.createTempFile("CCV_option_sync_dump", null);
      // Set up the exporter.
      this.exporter = new OptionXmlExporter(activity, fileToImport);
      this.exporter.addListener(this);
      // Fire it.
      this.exporter.exportData();
    } catch (Exception e) {
      LOG.error("Unable to dump options on Drive.", e);
      CoreHelper.showErrorToast(this.activity, "Unable to dump options on Drive.", e);
      CoreHelper.dismissDialog(dialog);
      exportFailed = true;
    }
    if (exportFailed && (fileToImport != null)) {
      fileToImport.delete();
      fileToImport = null;
    }
    return fileToImport;
  }

  @Override
  public void onExportFinished(final File fileToImport) {
    // Only this task's dialog is closed; the upload task opens its own.
    CoreHelper.dismissDialog(dialog);
  }

  @Override
  public void onExportFailed(final Throwable value) {
    exportFailed = true;
    LOG.error("Unable to dump options on Drive.",value);
    CoreHelper.showErrorToast(this.activity, "Unable to dump options on Drive.", value);
    CoreHelper.dismissDialog(dialog);
  }

  @Override
  public void onOptionExported(final Option comic) {
    // One step per exported option, measured against the maximum from onUpdateTotalOptionCount.
    publishProgress(++current);
  }

  @Override
  public void onUpdateTotalOptionCount(final int count) {
    dialog.setMax(count);
  }
}
