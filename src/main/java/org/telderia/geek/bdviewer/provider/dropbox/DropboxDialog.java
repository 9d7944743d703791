/*
 * Entry-browsing dialog bound to the shared Dropbox provider. It starts its listing only once a
 * Dropbox client session exists: either right away in init, or later when an activity result
 * arrives with request code 6.
 */
package org.telderia.geek.bdviewer.provider.dropbox;

import android.content.Intent;
import android.os.Bundle;

import com.dropbox.core.v2.DbxClientV2;

import org.telderia.geek.bdviewer.core.access.DropboxHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.provider.ProviderEntryDialog;

public class DropboxDialog extends ProviderEntryDialog {
	
	private final static Logger LOG = LoggerBuilder.getLogger(DropboxDialog.class.getName());
	
	private DbxClientV2 dropboxApi = null;
	
	public DropboxDialog() {
		super(DropboxProvider.getInstance());
	}

	@Override
	public void init(Bundle savedInstanceState) {
        // The saved state is ignored, and super.init receives null on both paths.
        dropboxApi = DropboxHelper.getSession(this);
        if (dropboxApi != null) {
        	super.init(null);
        }
	}
	
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	if (requestCode == 6) {
			super.init(null);    		
    	}
    }
}
