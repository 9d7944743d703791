package org.telderia.geek.bdviewer.provider.dlna;

import org.telderia.geek.bdviewer.provider.ProviderEntryDialog;

/**
 * Browser of the folders of one DLNA media server, to open a file. The server and the cache root
 * come as intent extras (DlnaProvider.DLNA_PROPERTY_HOST, DLNA_PROPERTY_CACHE_ROOT), set by the
 * server list.
 */
public class DlnaDialog extends ProviderEntryDialog {

	public DlnaDialog() {
		super(DlnaProvider.getInstance());
	}
}
