package org.telderia.geek.bdviewer.net;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.ChallengerViewer;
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

	/** A start folder whose name has a space, typed after the host, is where browsing starts. */
	@Test
	public void folderWithASpaceTypedAfterTheHostIsWhereBrowsingStarts() {
		ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
		shadowOf(viewer).clickMenuItem(openMenuItem());
		Dialog form = RemoteSource.shownDialog();
		RemoteSource.type(form, R.id.ftp_hostname, LoopbackServer.HOST + "/Space Opera");
		RemoteSource.type(form, R.id.ftp_port, String.valueOf(server.port()));
		RemoteSource.type(form, R.id.ftp_login, LoopbackServer.LOGIN);
		RemoteSource.type(form, R.id.ftp_password, LoopbackServer.PASSWORD);
		RemoteSource.press(form, R.id.ftp_connect);

		RemoteSource.waitForRows(RemoteSource.next(viewer).get(), "issue 1.cbz", "issue 2.cbz");
	}
}
