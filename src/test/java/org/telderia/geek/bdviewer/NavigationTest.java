package org.telderia.geek.bdviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;

import org.telderia.geek.bdviewer.core.access.DriveHelper;
import org.telderia.geek.bdviewer.gui.option.OptionPreference;
import org.telderia.geek.bdviewer.library.LibraryCollectionGridDialog;
import org.telderia.geek.bdviewer.provider.dlna.driver.UpnpFileActivity;
import org.telderia.geek.bdviewer.provider.drive.DriveDialog;
import org.telderia.geek.bdviewer.provider.dropbox.DropboxDialog;
import org.telderia.geek.bdviewer.provider.file.FileDialog;
import org.telderia.geek.bdviewer.provider.skydrive.SkydriveDialog;

/**
 * Getting around the app: the home view, the source chooser, the back key, quitting, and the
 * actions bound to presses.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	@Rule
	public Quiet quiet = new Quiet();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Reader read(int pages) throws Exception {
		return Reader.open(TestFiles.cbz(folder.getRoot(), "comic.cbz", pages));
	}

	private static View shown(Activity activity, int text) {
		View view = AppStart.findText(activity.getWindow().getDecorView(), activity.getString(text));
		return view != null && view.isShown() ? view : null;
	}

	private static void press(Activity activity, int text) {
		View button = shown(activity, text);
		assertNotNull(activity.getString(text), button);
		button.performClick();
		AppStart.idle();
	}

	/** The class of the activity the viewer started last, taken off the list. */
	private static String started(Activity viewer) {
		ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
		return started == null ? null : started.intent.getComponent().getClassName();
	}

	/** The newest dialog, if it shows and holds the view. */
	private static Dialog dialogWith(int viewId) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null ? dialog : null;
	}

	/** Every entry of the home view's "Open remote file" chooser opens its own source. */
	@Test
	public void otherSourcesChooserOpensEachSource() {
		ChallengerViewer viewer = Quiet.track(AppStart.launch(new Intent(Intent.ACTION_MAIN))).get();
		Object[][] sources = {
				{ R.string.menu_open_webdav, R.string.webdav_config_dialog, R.id.webdav_connect },
				{ R.string.menu_open_samba, R.string.samba_config_dialog, R.id.samba_connect },
				{ R.string.menu_open_sftp, R.string.sftp_config_dialog, R.id.sftp_connect },
				{ R.string.menu_open_ftp, R.string.ftp_config_dialog, R.id.ftp_connect },
				{ R.string.menu_open_dropbox, DropboxDialog.class },
				{ R.string.menu_open_skydrive, SkydriveDialog.class },
				{ R.string.menu_open_opds, R.string.opds_config_dialog, R.id.opds_connect },
				{ R.string.menu_open_ubooquity, R.string.ubooquity_config_dialog, R.id.opds_connect },
				{ R.string.menu_open_upnp, UpnpFileActivity.class },
				{ R.string.menu_open_mega, R.string.mega_config_dialog, R.id.mega_connect },
				{ R.string.menu_open_drive, DriveDialog.class } };
		for (Object[] source : sources) {
			String name = viewer.getString((Integer) source[0]);
			press(viewer, R.string.home_open_remote_file);
			boolean offered = Gestures.chooseItem(name);
			if (source[0].equals(R.string.menu_open_drive) && !DriveHelper.isGoogleDriveServiceAvailable(viewer)) {
				assertFalse("Drive is offered only with Play services", offered);
				continue;
			}
			assertTrue(name + " offered", offered);
			if (source[1] instanceof Class) {
				assertEquals(name, ((Class<?>) source[1]).getName(), started(viewer));
			} else {
				Dialog dialog = dialogWith((Integer) source[2]);
				assertNotNull(name, dialog);
				assertEquals(name, viewer.getString((Integer) source[1]), shadowOf(dialog).getTitle());
				dialog.dismiss();
				AppStart.idle();
			}
		}
	}

	/**
	 * "Home screen" from the long-press list leaves the comic for the home view,
	 * whose buttons start the library screens and continue reading where it was left.
	 */
	@Test
	public void homeViewAndItsButtons() throws Exception {
		Reader reader = read(4);
		ChallengerViewer viewer = reader.viewer;
		Gestures.key(viewer, KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(reader.pageBecomes(1));

		Gestures.longPress(viewer, 160, 300);
		assertTrue(Gestures.chooseItem(viewer.getString(R.string.action_set_home_view)));
		assertTrue(Gestures.settleUntil(() -> shown(viewer, R.string.home_open_last_file) != null, 2000));
		assertTrue(viewer.isDefaultPageDisplayed());

		press(viewer, R.string.home_open_library);
		assertEquals(LibraryCollectionGridDialog.class.getName(), started(viewer));
		press(viewer, R.string.home_add_local_library);
		ShadowActivity.IntentForResult addLibrary = shadowOf(viewer).getNextStartedActivityForResult();
		assertEquals(R.id.add_library_file, addLibrary.intent.getIntExtra("triggerLibraryType", 0));
		press(viewer, R.string.home_add_remote_library);
		assertTrue(Gestures.chooseItem(viewer.getString(R.string.menu_library_webdav)));
		assertEquals(R.id.add_library_webdav, shadowOf(viewer).getNextStartedActivityForResult().intent
				.getIntExtra("triggerLibraryType", 0));

		press(viewer, R.string.home_open_last_file);
		assertTrue(Gestures.settleUntil(() -> !viewer.isDefaultPageDisplayed() && reader.view.isDocumentLoaded()
				&& reader.view.getCurrentPage() == 1, 5000));
		assertNull(shown(viewer, R.string.home_open_last_file));
	}

	/** Back, the default binding, warns first and quits when pressed again at once. */
	@Test
	public void backTwiceSoftQuits() throws Exception {
		ChallengerViewer viewer = read(2).viewer;

		Gestures.key(viewer, KeyEvent.KEYCODE_BACK);
		assertEquals(viewer.getString(R.string.exit_warn), ShadowToast.getTextOfLatestToast());
		assertFalse(viewer.isFinishing());

		Gestures.key(viewer, KeyEvent.KEYCODE_BACK);
		assertTrue(viewer.isFinishing());
	}

	/**
	 * "Quit" from the long-press list ends the activity and lets go of its screen-off
	 * receiver. (The menu's own "Quit" then calls System.exit, which a test cannot take.)
	 */
	@Test
	public void quitFromTheActionList() throws Exception {
		ChallengerViewer viewer = read(2).viewer;
		int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();

		Gestures.longPress(viewer, 160, 300);
		assertTrue(Gestures.chooseItem(viewer.getString(R.string.action_quit)));

		assertTrue(viewer.isFinishing());
		assertEquals(receivers - 1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
	}

	/**
	 * Back closes the go-to gallery first; otherwise it does what is bound for the reader
	 * (here: previous page) or for the home view (here: open a local file).
	 */
	@Test
	public void backKeyDoesWhatIsBoundWhereItIsPressed() throws Exception {
		Reader.returningUser().putString(ChallengerViewer.PROPERTY_COMIC_ACTION_BACK_KEY, "PREVIOUS_PAGE")
				.putString(ChallengerViewer.PROPERTY_HOME_VIEW_ACTION_BACK_KEY, "OPEN_LOCAL").commit();
		Reader reader = read(4);
		ChallengerViewer viewer = reader.viewer;
		Gestures.key(viewer, KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(reader.pageBecomes(1));
		Gestures.key(viewer, KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(reader.pageBecomes(2));

		Gestures.key(viewer, KeyEvent.KEYCODE_BACK);
		assertTrue(reader.pageBecomes(1));

		shadowOf(viewer).clickMenuItem(R.id.goto_option);
		AppStart.idle();
		assertTrue(reader.view.getGalleryView().isShown());
		Gestures.key(viewer, KeyEvent.KEYCODE_BACK);
		assertTrue(Gestures.settleUntil(() -> !reader.view.getGalleryView().isShown(), 2000));
		assertEquals(1, reader.view.getCurrentPage());

		Gestures.longPress(viewer, 160, 300);
		assertTrue(Gestures.chooseItem(viewer.getString(R.string.action_set_home_view)));
		assertTrue(Gestures.settleUntil(viewer::isDefaultPageDisplayed, 2000));
		Gestures.key(viewer, KeyEvent.KEYCODE_BACK);
		assertEquals(FileDialog.class.getName(), started(viewer));
		assertFalse(viewer.isFinishing());
	}

	/**
	 * The action lists bound to the back key and to a double press each offer their actions
	 * on the spot.
	 */
	@Test
	public void actionListPopups() throws Exception {
		Reader.returningUser().putString(ChallengerViewer.PROPERTY_COMIC_ACTION_BACK_KEY, "DISPLAY_COMIC_BACK_KEY_ACTIONS_LIST")
				.putString(ChallengerViewer.PROPERTY_COMIC_ACTION_DOUBLE_PRESS, "DISPLAY_COMIC_DOUBLE_PRESS_ACTIONS_LIST").commit();
		Reader reader = read(3);
		ChallengerViewer viewer = reader.viewer;

		Gestures.key(viewer, KeyEvent.KEYCODE_BACK);
		assertTrue(Gestures.chooseItem(viewer.getString(R.string.action_next_page)));
		assertTrue(reader.pageBecomes(1));

		Gestures.doubleTap(viewer, 160, 250);
		Gestures.settle(Gestures.doubleTapTimeout() + 100);
		assertTrue(Gestures.chooseItem(viewer.getString(R.string.action_previous_page)));
		assertTrue(reader.pageBecomes(0));
		assertFalse(viewer.isFinishing());
	}

	/**
	 * A press held past the long-press time does the long-press binding (here: the go-to
	 * gallery) and a short one does not; two quick taps do the double-press binding (here: the
	 * options), two slow ones do not.
	 */
	@Test
	public void longAndDoublePressBindings() throws Exception {
		Reader.returningUser().putString(ChallengerViewer.PROPERTY_COMIC_ACTION_LONG_PRESS, "GOTO")
				.putString(ChallengerViewer.PROPERTY_COMIC_ACTION_DOUBLE_PRESS, "DISPLAY_OPTION")
				.putBoolean(ChallengerViewer.PROPERTY_TAP_TO_NEXT_PREVIOUS, false).commit();
		Reader reader = read(3);
		ChallengerViewer viewer = reader.viewer;

		Gestures.tap(viewer, 160, 300);
		Gestures.settle(Gestures.doubleTapTimeout() * 2);
		Gestures.tap(viewer, 160, 300);
		Gestures.settle(Gestures.doubleTapTimeout());
		assertNull("two slow taps", started(viewer));
		assertFalse("a short press", reader.view.getGalleryView().isShown());

		Gestures.doubleTap(viewer, 160, 300);
		Gestures.settle(Gestures.doubleTapTimeout());
		assertEquals(OptionPreference.class.getName(), started(viewer));

		Gestures.longPress(viewer, 160, 300);
		assertTrue(Gestures.settleUntil(() -> reader.view.getGalleryView().isShown(), 1000));
	}

	/**
	 * Each open action offered to the long press does its job once bound, the binding made
	 * in the options and handed back to the reader.
	 */
	@Test
	public void boundOpenActionsOpenTheirSource() throws Exception {
		ChallengerViewer viewer = read(2).viewer;
		Object[][] bindings = {
				{ "OPEN_OPDS", R.string.opds_config_dialog, R.id.opds_connect },
				{ "OPEN_UBOOQUITY", R.string.ubooquity_config_dialog, R.id.opds_connect },
				{ "OPEN_MEGA", R.string.mega_config_dialog, R.id.mega_connect },
				{ "OPEN_SKYDRIVE", SkydriveDialog.class },
				{ "OPEN_UPNP", UpnpFileActivity.class } };
		for (Object[] binding : bindings) {
			shadowOf(viewer).clickMenuItem(R.id.option_option);
			ShadowActivity.IntentForResult options = shadowOf(viewer).getNextStartedActivityForResult();
			Reader.preferences().edit().putString(ChallengerViewer.PROPERTY_COMIC_ACTION_LONG_PRESS, (String) binding[0]).commit();
			shadowOf(viewer).receiveResult(options.intent, ChallengerViewer.RESULT_OPTION_CHANGED, null);
			Gestures.settle(300);

			Gestures.longPress(viewer, 160, 300);
			Gestures.settle(100);
			if (binding[1] instanceof Class) {
				assertEquals(binding[0].toString(), ((Class<?>) binding[1]).getName(), started(viewer));
			} else {
				Dialog dialog = dialogWith((Integer) binding[2]);
				assertNotNull(binding[0].toString(), dialog);
				assertEquals(viewer.getString((Integer) binding[1]), shadowOf(dialog).getTitle());
				dialog.dismiss();
				AppStart.idle();
			}
		}
	}

	/**
	 * With "kill on screen off" on, the screen going off while the reader is the app shown
	 * leaves it alone. (Had it been in the background, the receiver would finish it and call
	 * System.exit, which a test cannot take.)
	 */
	@Test
	public void screenOffKeepsTheReaderShown() throws Exception {
		Reader reader = read(2);
		assertTrue(Reader.preferences().getBoolean(ChallengerViewer.PROPERTY_KILL_PROCESS, true));
		Application app = RuntimeEnvironment.getApplication();
		int receivers = shadowOf(app).getRegisteredReceivers().size();

		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
		reader.controller.pause();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		AppStart.idle();

		assertFalse(reader.viewer.isFinishing());
		assertEquals("still listening", receivers, shadowOf(app).getRegisteredReceivers().size());
	}
}
