/*
 * Moves Samba connection settings between stored preferences and an entry view, and from that view
 * into an Intent. The dialog is bound to the provider returned by SambaProvider.getInstance()
 * through its superclass. The two static helpers are the load and save halves. One fills the
 * view's host, domain, port, login and password fields from preferences. The other copies those
 * fields out as Intent extras under the same property keys, so each value is read back under the
 * key it was stored with.
 */
package org.telderia.geek.bdviewer.provider.samba;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.provider.ProviderEntryDialog;

public class SambaDialog extends ProviderEntryDialog {
   public SambaDialog() {
      super(SambaProvider.getInstance());
   }

   /**
    * Each preference is copied only when it is present and non-empty, so a missing or blank value
    * leaves the field's current text in place instead of clearing it. The single local variable is
    * reused for all five values, not only the host name.
    */
   public static final void initViewFromProperties(final SharedPreferences pPrefs, final View pView) {
      String hostname = pPrefs.getString(SambaProvider.SAMBA_PROPERTY_HOST, null);
      if ((hostname != null) && (hostname.length() > 0)) {
         setTextValue(pView, R.id.samba_hostname, hostname);
      }
      hostname = pPrefs.getString(SambaProvider.SAMBA_PROPERTY_DOMAIN, null);
      if ((hostname != null) && (hostname.length() > 0)) {
         setTextValue(pView, R.id.samba_domain, hostname);
      }
      hostname = pPrefs.getString(SambaProvider.SAMBA_PROPERTY_PORT, null);
      if ((hostname != null) && (hostname.length() > 0)) {
         setTextValue(pView, R.id.samba_port, hostname);
      }
      hostname = pPrefs.getString(SambaProvider.SAMBA_PROPERTY_LOGIN, null);
      if ((hostname != null) && (hostname.length() > 0)) {
         setTextValue(pView, R.id.samba_login, hostname);
      }
      hostname = pPrefs.getString(SambaProvider.SAMBA_PROPERTY_PASSWORD, null);
      if ((hostname != null) && (hostname.length() > 0)) {
         setTextValue(pView, R.id.samba_password, hostname);
      }
   }

   /**
    * The collected values go into pIntent, not back into pPrefs. pPrefs is read only for the cache
    * path.
    */
   public static final void initPropertiesFromView(final View pView, final SharedPreferences pPrefs, final Intent pIntent) {
      String hostname = getTextValue(pView, R.id.samba_hostname);
      pIntent.putExtra(SambaProvider.SAMBA_PROPERTY_HOST, hostname);
      hostname = getTextValue(pView, R.id.samba_domain);
      pIntent.putExtra(SambaProvider.SAMBA_PROPERTY_DOMAIN, hostname);
      hostname = getTextValue(pView, R.id.samba_port);
      pIntent.putExtra(SambaProvider.SAMBA_PROPERTY_PORT, hostname);
      // The cache root is taken from the viewer's current cache path preference, not from the
      // view, and is null when that preference is unset.
      hostname = pPrefs.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null);
      pIntent.putExtra(SambaProvider.SAMBA_PROPERTY_CACHE_ROOT, hostname);
      hostname = getTextValue(pView, R.id.samba_login);
      pIntent.putExtra(SambaProvider.SAMBA_PROPERTY_LOGIN, hostname);
      hostname = getTextValue(pView, R.id.samba_password);
      pIntent.putExtra(SambaProvider.SAMBA_PROPERTY_PASSWORD, hostname);
      // Every Intent filled here starts browsing at "/".
      pIntent.putExtra("START_PATH", "/");
   }
}
