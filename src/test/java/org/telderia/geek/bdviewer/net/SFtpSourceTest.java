/*
 * Fits the shared network-source tests to SFTP. The server is the SFTP loopback one over the
 * comics folder. Each hook names the SFTP form fields, menu item, library chooser item, browser
 * and folder-picker screens, provider type, cache folder and refused-login text.
 */
package org.telderia.geek.bdviewer.net;

import java.io.File;

import android.app.Activity;

import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.library.gui.provider.SFtpFolderDialog;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.sftp.SFtpDialog;

/** SFTP through JSch against Debian's rclone. */
public class SFtpSourceTest extends NetworkSourceTest {

	@Override
	protected LoopbackServer start(File comics) throws Exception {
		return LoopbackServer.sftp(comics);
	}

	@Override
	protected Form form() {
		return new Form(R.id.sftp_hostname, R.id.sftp_port, R.id.sftp_login, R.id.sftp_password, R.id.sftp_connect);
	}

	@Override
	protected int openMenuItem() {
		return R.id.open_sftp;
	}

	@Override
	protected int addLibraryItem() {
		return R.string.menu_library_sftp;
	}

	@Override
	protected Class<? extends Activity> browser() {
		return SFtpDialog.class;
	}

	@Override
	protected Class<? extends Activity> folderPicker() {
		return SFtpFolderDialog.class;
	}

	@Override
	protected Provider.Type type() {
		return Provider.Type.SFTP;
	}

	/**
	 * A comic path p becomes "SFtp/p", e.g. "Westerns/ride.cbz" gives "SFtp/Westerns/ride.cbz".
	 */
	@Override
	protected String cachePath(String comic) {
		return "SFtp/" + comic;
	}

	/**
	 * Holds no regular-expression metacharacters, so as a pattern it matches only this exact text.
	 */
	@Override
	protected String refusedLoginError() {
		return "ERROR : Unable to get SFTP file : / : Auth fail";
	}
}
