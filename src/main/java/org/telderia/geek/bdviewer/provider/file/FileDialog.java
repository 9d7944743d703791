package org.telderia.geek.bdviewer.provider.file;

import org.telderia.geek.bdviewer.provider.ProviderEntryDialog;

/**
 * Local file chooser over the FILE provider. It starts at the START_PATH extra (or lets the user
 * choose a mount point when that folder is missing) and returns the chosen file as every
 * ProviderEntryDialog does: RESULT_OK with RESULT_PATH and DIALOG_PROVIDER in the launching intent.
 */
public class FileDialog extends ProviderEntryDialog {

	/**
	 * Constructor.
	 */
	public FileDialog() {
		super(FileProvider.getInstance());
	}
}
