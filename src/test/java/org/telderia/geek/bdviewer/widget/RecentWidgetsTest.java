package org.telderia.geek.bdviewer.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.library.LibrarySteps;

/**
 * The recent-comics widgets on the home screen: they show the covers of the comics read last
 * (W1), and a tap on a cover opens that comic (W2).
 */
@RunWith(RobolectricTestRunner.class)
public class RecentWidgetsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ActivityController<ChallengerViewer> controller;

	private File root;

	@Before
	public void addLibrary() throws Exception {
		LibrarySteps.resetDatabaseHelper();
		controller = AppStart.launch(new Intent(Intent.ACTION_MAIN));
		root = LibrarySteps.comics(folder.getRoot());
		LibrarySteps.addLocalLibrary(controller.get(), root).back();
	}

	@After
	public void forgetDatabase() {
		LibrarySteps.forgetDatabase();
	}

	@Test
	public void theWidgetsShowTheCoversOfTheComicsReadLast() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		int[] ids = { widgets.createWidget(RecentFiles1Line.class, R.layout.widget_recent_band_1_row),
				widgets.createWidget(RecentFiles2Lines.class, R.layout.widget_recent_band_2_row),
				widgets.createWidget(RecentFiles3Lines.class, R.layout.widget_recent_band_3_row),
				widgets.createWidget(RecentFiles4Lines.class, R.layout.widget_recent_band_4_row) };

		read("Alpha/a1.cbz");
		read("Beta/b1.cbz");
		deliverWidgetUpdates(widgets, ids, 2);

		for (int id : ids) {
			View widget = widgets.getViewFor(id);
			String name = widgets.getAppWidgetProviderFor(id).getClass().getSimpleName();
			// the comic read last comes first, each with its cover (its red first page)
			assertTrue(name, AppStart.waitFor(() -> cover(widget, R.id.comic_cover2) != null, 10000));
			assertTrue(name, LibrarySteps.centreIs(cover(widget, R.id.comic_cover1), Color.RED));
			assertTrue(name, LibrarySteps.centreIs(cover(widget, R.id.comic_cover2), Color.RED));
			assertNull(name, cover(widget, R.id.comic_cover3));
			assertEquals(name, path("Beta/b1.cbz"), comicOpenedBy(widget, R.id.comic_cover1).getStringExtra(ChallengerViewer.SHORTCUT_PATH_PARAMETER_NAME));
			assertEquals(name, path("Alpha/a1.cbz"), comicOpenedBy(widget, R.id.comic_cover2).getStringExtra(ChallengerViewer.SHORTCUT_PATH_PARAMETER_NAME));
		}
	}

	@Test
	public void aCoverTappedOpensItsComicInTheAppStartedOnItsHomeView() {
		read("Alpha/a1.cbz");
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		View widget = widgets.getViewFor(widgets.createWidget(RecentFiles1Line.class, R.layout.widget_recent_band_1_row));
		// later, the app starts again on its home view
		controller.pause().stop().destroy();
		controller = AppStart.launch(new Intent(Intent.ACTION_MAIN));
		ChallengerViewer viewer = controller.get();
		assertTrue(AppStart.waitFor(() -> AppStart.findText(viewer.getWindow().getDecorView(), viewer.getString(R.string.home_open_library)) != null, 10000));

		controller.newIntent(comicOpenedBy(widget, R.id.comic_cover1));

		assertEquals(2, LibrarySteps.reads(viewer, new File(root, "Alpha/a1.cbz")).getPageCount());
	}

	/** Opens a comic of the library; the reader records it as recent. */
	private void read(String comic) {
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(root, comic))));
		LibrarySteps.reads(controller.get(), new File(root, comic));
		LibrarySteps.settle();
	}

	/**
	 * Hands each widget the last update the app broadcast for it, as Android does for the
	 * receivers of the manifest (the test host does not route broadcasts to them).
	 */
	private static void deliverWidgetUpdates(ShadowAppWidgetManager widgets, int[] ids, int updatesEach) {
		for (int id : ids) {
			AppWidgetProvider provider = widgets.getAppWidgetProviderFor(id);
			List<Intent> updates = new ArrayList<>();
			// the reader sends them from its own thread, one each time a comic is opened
			boolean received = AppStart.waitFor(() -> {
				updates.clear();
				for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toArray(new Intent[0])) {
					if (sent != null && AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())
							&& provider.getClass().getName().equals(sent.getComponent().getClassName())) {
						updates.add(sent);
					}
				}
				return updates.size() >= updatesEach;
			}, 10000);
			assertTrue(provider.getClass().getSimpleName() + " was sent " + updates.size() + " updates", received);
			provider.onReceive(RuntimeEnvironment.getApplication(), updates.get(updates.size() - 1));
		}
		AppStart.idle();
	}

	private String path(String comic) {
		return new File(root, comic).getPath();
	}

	private static Bitmap cover(View widget, int slot) {
		ImageView view = widget.findViewById(slot);
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	/** Taps a cover of the widget; the intent of the activity it starts. */
	private static Intent comicOpenedBy(View widget, int slot) {
		assertTrue(widget.findViewById(slot).performClick());
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(ChallengerViewer.class.getName(), started.getComponent().getClassName());
		return started;
	}
}
