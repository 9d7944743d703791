/*
 * Fits the shared network-source tests to Samba. The server is the SMB loopback one over the
 * comics folder, with the Samba form, menu item, chooser item, screens and provider type. The
 * server's first listing is given as its one share rather than the comic folders.
 */
package org.telderia.geek.bdviewer.net;

import java.io.File;

import android.app.Activity;

import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.library.gui.provider.SambaFolderDialog;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.samba.SambaDialog;

/** Samba (SMB1 through jcifs) against Debian's smbd, the port typed in the form. */
public class SambaSourceTest extends NetworkSourceTest {

	@Override
	protected LoopbackServer start(File comics) throws Exception {
		return LoopbackServer.samba(comics);
	}

	@Override
	protected Form form() {
		return new Form(R.id.samba_hostname, R.id.samba_port, R.id.samba_login, R.id.samba_password, R.id.samba_connect);
	}

	@Override
	protected int openMenuItem() {
		return R.id.open_samba;
	}

	@Override
	protected int addLibraryItem() {
		return R.string.menu_library_samba;
	}

	@Override
	protected Class<? extends Activity> browser() {
		return SambaDialog.class;
	}

	@Override
	protected Class<? extends Activity> folderPicker() {
		return SambaFolderDialog.class;
	}

	@Override
	protected Provider.Type type() {
		return Provider.Type.SAMBA;
	}

	/** The server's first listing is its shares. */
	@Override
	protected String[] servedFolder() {
		return new String[] { LoopbackServer.SAMBA_SHARE };
	}

	/**
	 * Puts the share between the Samba folder and the comic, e.g. comic p gives "Samba/" + share +
	 * "/p", because served files sit inside that share.
	 */
	@Override
	protected String cachePath(String comic) {
		return "Samba/" + LoopbackServer.SAMBA_SHARE + "/" + comic;
	}

	/**
	 * As a regular expression, ".*" stands for the server address in the smb URL, and the final
	 * dot is escaped so it matches only a dot.
	 */
	@Override
	protected String refusedLoginError() {
		return "ERROR : Unable to list samba files in : smb://.*/ : Logon failure: unknown user name or bad password\\.";
	}
}
