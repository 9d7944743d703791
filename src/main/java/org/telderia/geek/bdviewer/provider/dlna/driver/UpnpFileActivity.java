package org.telderia.geek.bdviewer.provider.dlna.driver;

/**
 * List of DLNA servers to open a file from: a picked server opens DlnaDialog, whose result is
 * passed back to the caller.
 */
public class UpnpFileActivity extends AbstractUpnpActivity {

	@Override
	public boolean isFileSupported() {
		return true;
	}
}
