package org.telderia.geek.bdviewer.net;

import java.io.File;

import android.app.Activity;

import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.library.gui.provider.WebDavFolderDialog;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.webdav.WebDavDialog;

/** WebDAV through the sardine stand-in against Debian's rclone. */
public class WebDavSourceTest extends NetworkSourceTest {

	@Override
	protected LoopbackServer start(File comics) throws Exception {
		return LoopbackServer.webDav(comics);
	}

	@Override
	protected Form form() {
		return new Form(R.id.webdav_hostname, R.id.webdav_port, R.id.webdav_login, R.id.webdav_password, R.id.webdav_connect);
	}

	@Override
	protected int openMenuItem() {
		return R.id.open_webdav;
	}

	@Override
	protected int addLibraryItem() {
		return R.string.menu_library_webdav;
	}

	@Override
	protected Class<? extends Activity> browser() {
		return WebDavDialog.class;
	}

	@Override
	protected Class<? extends Activity> folderPicker() {
		return WebDavFolderDialog.class;
	}

	@Override
	protected Provider.Type type() {
		return Provider.Type.WEBDAV;
	}

	@Override
	protected String cachePath(String comic) {
		return "WebDav/" + comic;
	}

	@Override
	protected String refusedLoginError() {
		return "(?s)ERROR : Error while listing folder : / in WebDav\\. : .*";
	}
}
