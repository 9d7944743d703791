/*
 * Logs a user into MEGA with credentials from the launch extras, then hands over to the generic
 * provider entry flow. init starts a HashTask that obtains the MEGA API and then calls login with
 * a RequestListener. On a successful login, that listener asks for fetchNodes with itself as
 * listener. Only a successful fetch reaches the inherited init. The hashtask field is shared
 * between task and listener, so whichever step ends the sequence can dismiss the progress dialog.
 * The static helpers copy login and password between preferences, the form view and the result
 * intent.
 */
package org.telderia.geek.bdviewer.provider.mega;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import nz.mega.sdk.MegaApiJava;
import nz.mega.sdk.MegaError;
import nz.mega.sdk.MegaRequest;
import nz.mega.sdk.MegaRequestListenerInterface;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.AsyncTaskWithProgressLoop;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.access.MegaHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.provider.ProviderEntryDialog;

/**
 * Dialog to set the informations required by {@link MegaProvider}.<br>
 * 
 * 
 */
public class MegaDialog extends ProviderEntryDialog {

  /**
   * Logger for this class
   */
  private static final Logger LOG = LoggerBuilder.getLogger(MegaDialog.class.getName());
  
  /**
   * Task whose progress dialog stays up through both login and node fetch; the listener clears it
   * when the sequence ends, and it is null when no sequence is running.
   */
  private HashTask hashtask = null;

  /**
   * Constructor.
   */
  public MegaDialog() {
    super(MegaProvider.getInstance());
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.telderia.geek.bdviewer.provider.ProviderEntryDialog#init(android.os.Bundle)
   */
  @Override
  public void init(final Bundle extras) {
    // Called before the task is created, since the task and the listener reach the API only
    // through MegaHelper.
    MegaHelper.init(this);
    // Index 0 holds the login and index 1 the password; either is null when its extra is absent
    // and is passed on to login as is.
    final String[] param = new String[2];
    param[0] = extras.getString(MegaProvider.MEGA_PROPERTY_LOGIN, null);
    param[1] = extras.getString(MegaProvider.MEGA_PROPERTY_PASSWORD, null);
    this.hashtask = this.new HashTask(this, true);
    this.hashtask.executeInUIThread(param);
  }

  /**
   *
   * Task that initializes the MEGA API and then logs in
   */
  private class HashTask extends AsyncTaskWithProgressLoop<String, Void, String[]> {
    private String email;
    
    public HashTask(final Context context, final boolean showProgress) {
      super(context, showProgress);
    }
    
    @Override
    protected String[] doInBackground(String... args) {
      this.email = args[0];
      MegaHelper.getMegaApi();
      // The credentials come back unchanged so onPostExecute can start the login once the API has
      // been obtained.
      return new String[]{this.email, args[1]};
    }
    
    @Override
    protected void onPostExecute(String[] param) {
      final String login = param[0];
      final String password = param[1];
      // The result of this call is reported later to RequestListener.onRequestFinish, not returned
      // here.
      MegaHelper.getMegaApi().login(login, password, new RequestListener());
    }
  }
  
  /**
   * The same instance is handed to fetchNodes, so one onRequestFinish sees the login result first
   * and the fetch result second; the start, update and temporary-error callbacks only log.
   */
  class RequestListener implements MegaRequestListenerInterface {

    @Override
    public void onRequestStart(final MegaApiJava api, final MegaRequest request) {
      LOG.info("onRequestStart: " + request.getRequestString());
    }

    @Override
    public void onRequestUpdate(final MegaApiJava api, final MegaRequest request) {
      LOG.info("onRequestUpdate: " + request.getRequestString());
    }

    @Override
    public void onRequestFinish(final MegaApiJava api, final MegaRequest request, final MegaError e) {
      LOG.info("onRequestFinish: " + request.getRequestString());

      if (request.getType() == MegaRequest.TYPE_LOGIN) {
        if (e.getErrorCode() == MegaError.API_OK) {
          // The progress dialog is left open on success because the node tree still has to be
          // loaded.
          MegaHelper.getMegaApi().fetchNodes(this);
        }
        else {
          // Reading the field and clearing it before dismissing means a later callback finds null
          // and does not dismiss the dialog again.
          final HashTask task = MegaDialog.this.hashtask;
          MegaDialog.this.hashtask = null;
          if (task != null) {
            CoreHelper.dismissDialog(task.getProgressDialog());
          }
          String message = e.getErrorString();
          // API_ENOENT on login is shown as a fixed credentials message instead of the SDK's error
          // string.
          if (e.getErrorCode() == MegaError.API_ENOENT){
            message = "Invalid email/password";
          }
          Toast.makeText(MegaDialog.this, message, Toast.LENGTH_LONG).show();
        }

      } else if (request.getType() == MegaRequest.TYPE_FETCH_NODES) {
        final HashTask task = MegaDialog.this.hashtask;
        MegaDialog.this.hashtask = null;
        if (task != null) {
          CoreHelper.dismissDialog(task.getProgressDialog());
        }
        if (e.getErrorCode() != MegaError.API_OK){
          Toast.makeText(MegaDialog.this, e.getErrorString(), Toast.LENGTH_LONG).show();
        }
        else {
          // Only a successful node fetch gets here; the inherited init receives null extras.
          MegaDialog.super.init(null);
        }
      }
    }

    @Override
    public void onRequestTemporaryError(final MegaApiJava api, final MegaRequest request, final MegaError e) {
      LOG.info("onRequestTemporaryError: " + request.getRequestString());
    }
  }

  /**
   * Initialize the content in the view from properties.
   * 
   * @param provider
   *          the properties
   * @param root
   *          view to set
   */
  public static final void initViewFromProperties(final SharedPreferences provider, final View root) {
    // An empty or missing value leaves the field as it is, so a blank preference never clears text
    // already in the view.
    String value = provider.getString(MegaProvider.MEGA_PROPERTY_LOGIN, null);
    if ((value != null) && (value.length() > 0)) {
      setTextValue(root, R.id.mega_login, value);
    }
    value = provider.getString(MegaProvider.MEGA_PROPERTY_PASSWORD, null);
    if ((value != null) && (value.length() > 0)) {
      setTextValue(root, R.id.mega_password, value);
    }
  }

  /**
   * Initialize the properties from the fields in the view.
   * 
   * @param root
   *          view to get values
   * @param provider
   *          the properties
   * @param result
   *          object to set values in
   */
  public static final void initPropertiesFromView(final View root, final SharedPreferences provider, final Intent result) {
    final String cachePath = provider.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null);

    // Null when no current cache path preference is stored.
    result.putExtra(MegaProvider.MEGA_PROPERTY_CACHE_ROOT, cachePath);

    String value = getTextValue(root, R.id.mega_login);
    result.putExtra(MegaProvider.MEGA_PROPERTY_LOGIN, value);
    value = getTextValue(root, R.id.mega_password);
    result.putExtra(MegaProvider.MEGA_PROPERTY_PASSWORD, value);
    // Browsing always starts at the account root.
    result.putExtra("START_PATH", "/");
  }

}
