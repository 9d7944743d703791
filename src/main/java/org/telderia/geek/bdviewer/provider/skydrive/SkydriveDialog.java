/*
 * Obtains a OneDrive client before the library-location dialog is shown. The inherited
 * initialisation runs only once the client is ready. If the client cannot be obtained, the
 * activity is closed with a cancelled result. Results of the interactive sign-in come back through
 * onActivityResult and are handed to the authentication client.
 */
package org.telderia.geek.bdviewer.provider.skydrive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.telderia.geek.bdviewer.core.access.SkydriveHelper;
import org.telderia.geek.bdviewer.core.access.onedrive.AuthenticationManager;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.provider.ProviderEntryDialog;

/**
 * Cette activité permet de sélectionner l'emplacement SKYDRIVE de la bibliothèque de fichiers
 * CBR/CBZ.
 * 
 */
public class SkydriveDialog extends ProviderEntryDialog {
    
  /**
   * Logger.
   */
  private final static Logger LOG = LoggerBuilder.getLogger(SkydriveDialog.class.getName());
    
  /**
   * Constructeur par défaut. 
   */
  public SkydriveDialog() {
    super(SkydriveProvider.getInstance());
  }

  /**
   * The result of the interactive sign-in activity arrives here and is passed to the
   * authentication manager's public client so it can complete the request.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Propager le résultat à SDK
    AuthenticationManager.getInstance().getPublicClient().handleInteractiveRequestRedirect(requestCode, resultCode, data);
  }

  @Override
  public void init(final Bundle savedInstanceState) {
    final Bundle bundle = savedInstanceState;
    // The first callback runs the parent initialisation with the saved state, and the second
    // callback ends the dialog as cancelled; only the helper decides which one runs.
    SkydriveHelper.getClient(this, new Runnable() {
      
      @Override
      public void run() {
        SkydriveDialog.super.init(bundle);        
      }
    },
    new Runnable() {
      
      @Override
      public void run() {
        SkydriveDialog.this.finish();        
        setResult(Activity.RESULT_CANCELED, getIntent());
      }
    });
  }
}
