package org.telderia.geek.bdviewer.net;

import java.io.File;

import android.app.Activity;

import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.library.gui.provider.FtpFolderDialog;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ftp.FtpDialog;

/** FTP through commons-net against Apache FtpServer. */
public class FtpSourceTest extends NetworkSourceTest {

	@Override
	protected LoopbackServer start(File comics) throws Exception {
		return LoopbackServer.ftp(comics);
	}

	@Override
	protected Form form() {
		return new Form(R.id.ftp_hostname, R.id.ftp_port, R.id.ftp_login, R.id.ftp_password, R.id.ftp_connect);
	}

	@Override
	protected int openMenuItem() {
		return R.id.open_ftp;
	}

	@Override
	protected int addLibraryItem() {
		return R.string.menu_library_ftp;
	}

	@Override
	protected Class<? extends Activity> browser() {
		return FtpDialog.class;
	}

	@Override
	protected Class<? extends Activity> folderPicker() {
		return FtpFolderDialog.class;
	}

	@Override
	protected Provider.Type type() {
		return Provider.Type.FTP;
	}

	@Override
	protected String cachePath(String comic) {
		return "Ftp/" + comic;
	}

	@Override
	protected String refusedLoginError() {
		return "(?s)ERROR : Unable to list FTP files in : / : FTP login failed : 530 .*";
	}
}
