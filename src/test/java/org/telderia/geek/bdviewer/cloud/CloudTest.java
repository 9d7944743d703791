package org.telderia.geek.bdviewer.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.dropbox.core.android.AuthActivity;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestFiles;
import org.telderia.geek.bdviewer.core.access.DropboxHelper;
import org.telderia.geek.bdviewer.core.access.MegaHelper;
import org.telderia.geek.bdviewer.core.access.SkydriveHelper;
import org.telderia.geek.bdviewer.core.access.onedrive.AuthenticationManager;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.ChallengerView;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;

/**
 * The cloud tests run on the sign-in stand-ins (Play Services, Google and Microsoft sign-in: the
 * shadows that robolectric.properties names for all tests, which must share one sandbox as the
 * app's native libraries load in one class loader only), and each starts as a new process of the
 * app: the clients and sessions that the app keeps for the whole process are gone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void newProcess() {
		ReflectionHelpers.setStaticField(DropboxHelper.class, "sDbxClient", null);
		AuthActivity.result = null;
		ReflectionHelpers.setStaticField(SkydriveHelper.class, "client", null);
		ReflectionHelpers.setStaticField(AuthenticationManager.class, "instance", null);
		ReflectionHelpers.setStaticField(MegaHelper.class, "megaApi", null);
		ReflectionHelpers.setStaticField(LibraryDBHelper.class, "instance", null);
	}

	/** Starts the app at its home view. */
	protected static ChallengerViewer launch() {
		return AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
	}

	/** Checks that the reader shows a comic of the given page count, its first page drawn. */
	protected static void assertComicShown(ChallengerViewer viewer, int pages) throws Exception {
		assertTrue("no comic of " + pages + " pages loaded", AppStart.waitFor(() -> {
			ChallengerView shown = viewer.getCurrentView();
			return shown instanceof AbstractChallengerImageView && shown.isDocumentLoaded()
					&& ((AbstractChallengerImageView) shown).getPageCount() == pages;
		}, 20000));
		AbstractChallengerImageView view = (AbstractChallengerImageView) viewer.getCurrentView();
		assertEquals(0, view.getCurrentPage());
		// the home view fades out
		String home = viewer.getString(R.string.home_open_local_file);
		assertTrue("the home view stays", AppStart.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			View button = AppStart.findText(viewer.getWindow().getDecorView(), home);
			return button == null || !button.isShown();
		}, 20000));
		View window = viewer.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		int centre = screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2);
		assertEquals("first page colour", Integer.toHexString(TestFiles.PAGE_COLORS[0]), Integer.toHexString(centre | Color.BLACK));
	}
}
