/*
 * Moves OPDS catalog settings between a dialog view and storage. One method fills the URL, login
 * and password fields from SharedPreferences. The other reads those fields back and packs them,
 * with the current cache path, into an Intent as extras. Both use the OPDSProvider key names, so
 * the keys read here and the keys written to the Intent match.
 */
package org.telderia.geek.bdviewer.provider.opds;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import java.net.URLDecoder;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.provider.ProviderEntryDialog;

public class OPDSDialog extends ProviderEntryDialog {

    private final static Logger LOG = LoggerBuilder.getLogger(OPDSDialog.class.getName());

    private final static String HTTP = "http://";
    private final static String HTTPS = "https://";
    private final static String OPDS = "opds://";

    /**
     * Binds the dialog to the shared OPDSProvider singleton rather than to a new provider.
     */
    public OPDSDialog() {
        super(OPDSProvider.getInstance());
    }

    public static final void initViewFromProperties(final SharedPreferences settings, final View dialog) {
        String value = settings.getString(OPDSProvider.OPDS_PROPERTY_PATH, null);
        // The stored path is URL-decoded before it is shown; when it is missing, null is passed on
        // to setTextValue.
        if (value != null)
            value = URLDecoder.decode(value);
        setTextValue(dialog, R.id.opds_url, value);

        value = settings.getString(OPDSProvider.OPDS_PROPERTY_LOGIN, null);
        // An empty login or password is skipped, so the field keeps whatever text it already
        // holds.
        if (value != null && value.length() > 0)
            setTextValue(dialog, R.id.opds_login, value);

        value = settings.getString(OPDSProvider.OPDS_PROPERTY_PASSWORD, null);
        if (value != null && value.length() > 0)
            setTextValue(dialog, R.id.opds_password, value);
    }

    public static final void initPropertiesFromView(final View dialog, final SharedPreferences settings, final Intent i) {
	String value = getTextValue(dialog, R.id.opds_url);
	if (value != null && !value.startsWith(HTTP) && !value.startsWith(OPDS) && !value.startsWith(HTTPS))
	    value = HTTP + value;

	final String cacheModule = settings.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null);
	i.putExtra(OPDSProvider.OPDS_PROPERTY_CACHE_ROOT, cacheModule);
	// The normalized URL is sent twice, as START_PATH and under the provider's path key.
	i.putExtra("START_PATH", value);

	i.putExtra(OPDSProvider.OPDS_PROPERTY_PATH, value);
	value = getTextValue(dialog, R.id.opds_login);

	i.putExtra(OPDSProvider.OPDS_PROPERTY_LOGIN, value);
	value = getTextValue(dialog, R.id.opds_password);

	i.putExtra(OPDSProvider.OPDS_PROPERTY_PASSWORD, value);
    }

}
