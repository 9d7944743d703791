package org.telderia.geek.bdviewer.provider.sftp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import java.net.URI;
import java.net.URISyntaxException;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.provider.ProviderEntryDialog;
import org.telderia.geek.bdviewer.provider.property.IntentPropertyWrapper;

/**
 * Cette activité permet de sélectionner l'emplacement SFTP de la bibliothèque de fichiers
 * CBR/CBZ .
 * 
 */
public class SFtpDialog extends ProviderEntryDialog {
  /**
   * Préfixe des URL FTP.
   */
  private static final String FTP        = "ftp://";
  /**
   * Préfixe des URL SFTP.
   */
  private static final String SFTP        = "sftp://";
  /**
   * Logger.
   */
  private final static Logger LOG = LoggerBuilder.getLogger(SFtpDialog.class.getName());
    
/**
   * Constructeur par défaut.
   */
  public SFtpDialog() {
    // Every dialog of this type is bound to the shared SFtpProvider instance.
    super(SFtpProvider.getInstance());
  }

  /**
   * Initialiser l'ensemble des propriétés à partir du contenu de l'activité.
   * @param parentView Vue racine contenant tous les champs.
   * @param prefs Préférences de l'application.
   * @param intent Intent à mettre à jour.
   */
  public static final void initPropertiesFromView(final View parentView, final SharedPreferences prefs, final Intent intent) {
    String hostfield = getTextValue(parentView, R.id.sftp_hostname);
    if(hostfield != null && !hostfield.startsWith(FTP) && !hostfield.startsWith(SFTP)) {
      // Ajouter le préfixe ftp si nécessaire.
      hostfield = FTP + hostfield;
    }
    // Récupérer le nom du serveur et le chemin d'accès depuis l'URL .
    String host = hostfield;
    // When parsing fails, host and path are split at the first separator after the scheme.
    String path = SFtpEntry.SEPARATOR;
    try {
      final URI uri = new URI(hostfield);
      host = uri.getHost();
      path = uri.getPath();
    } catch(URISyntaxException e) {
      LOG.error("Error while parsing URI : " + hostfield, e);
      final String rest = hostfield.substring(hostfield.indexOf("://") + 3);
      final int slash = rest.indexOf(SFtpEntry.SEPARATOR);
      host = (slash < 0) ? rest : rest.substring(0, slash);
      path = (slash < 0) ? SFtpEntry.SEPARATOR : rest.substring(slash);
    }
    if(path != null) {
      if(!path.endsWith(SFtpEntry.SEPARATOR)) {
        path += SFtpEntry.SEPARATOR;          
      }
    }
    intent.putExtra(SFtpProvider.SFTP_PROPERTY_HOST, host);
    final String port = getTextValue(parentView, R.id.sftp_port);
    intent.putExtra(SFtpProvider.SFTP_PROPERTY_PORT, port);
    final String cacheRoot = prefs.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null);
    intent.putExtra(SFtpProvider.SFTP_PROPERTY_CACHE_ROOT, cacheRoot);
    final String login = getTextValue(parentView, R.id.sftp_login);
    intent.putExtra(SFtpProvider.SFTP_PROPERTY_LOGIN, login);
    final String password = getTextValue(parentView, R.id.sftp_password);
    intent.putExtra(SFtpProvider.SFTP_PROPERTY_PASSWORD, password);
    // With no directory given, the provider is initialised from the properties already put in the
    // intent, so it can ask the server for its home directory. Host, port, login and password must
    // be set before this call.
    if(path == null || path.equals(SFtpEntry.SEPARATOR)) {
      SFtpProvider.getInstance().init(parentView.getContext(), new IntentPropertyWrapper(intent));
      path = SFtpProvider.getInstance().getHome();
    }
    // The same path is stored both as the start path and as the provider path property.
    intent.putExtra("START_PATH", path);
    intent.putExtra(SFtpProvider.SFTP_PROPERTY_PATH, path);
  }

  /**
   * Initialiser la vue à partir des préférences de l'application.
   * @param prefs Préférences de l'application.
   * @param parentView Vue à mettre à jour.
   */
  public static final void initViewFromProperties(final SharedPreferences prefs, final View parentView) {
    String host = prefs.getString(SFtpProvider.SFTP_PROPERTY_HOST, null);
    if(host != null && host.length() > 0) {
      final String path = prefs.getString(SFtpProvider.SFTP_PROPERTY_PATH, null);
      // A stored path is appended to the host with exactly one separator, so that the field shows
      // a single host/path text again.
      if(path != null && path.length() > 0 && path != null && path.length() > 0) {
        if(path.startsWith(SFtpEntry.SEPARATOR)) {
          host += path;          
        } else {
          host += SFtpEntry.SEPARATOR + path;
        }
      }
      setTextValue(parentView, R.id.sftp_hostname, host);
    }
    final String port = prefs.getString(SFtpProvider.SFTP_PROPERTY_PORT, null);
    if(port != null && port.length() > 0) {
      setTextValue(parentView, R.id.sftp_port, port);
    }
    final String login = prefs.getString(SFtpProvider.SFTP_PROPERTY_LOGIN, null);
    if(login != null && login.length() > 0) {
      setTextValue(parentView, R.id.sftp_login, login);
    }
    final String passowrd = prefs.getString(SFtpProvider.SFTP_PROPERTY_PASSWORD, null);
    if(passowrd != null && passowrd.length() > 0) {
      setTextValue(parentView, R.id.sftp_password, passowrd);
    }
  }

}
