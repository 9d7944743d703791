package org.telderia.geek.bdviewer.provider.dlna.driver;

/**
 * List of DLNA servers to pick a library folder from: a picked server opens DlnaFolderDialog,
 * whose result is passed back to the caller.
 */
public class UpnpFolderActivity extends AbstractUpnpActivity {

	@Override
	public boolean isFileSupported() {
		return false;
	}
}
