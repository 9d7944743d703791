package org.telderia.geek.bdviewer;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;

/**
 * A comic opened from a VIEW intent, as another app hands it over, with what its window shows.
 */
public final class Reader {

	public final ActivityController<ChallengerViewer> controller;
	public final ChallengerViewer viewer;
	public final AbstractChallengerImageView view;

	private Reader(ActivityController<ChallengerViewer> controller) {
		this.controller = controller;
		this.viewer = controller.get();
		this.view = (AbstractChallengerImageView) viewer.getCurrentView();
	}

	/** The settings of a user who went through the first-run wizard before. */
	public static SharedPreferences.Editor returningUser() {
		return preferences().edit().putString(ChallengerViewer.class.getName() + ".disclamer", "seen");
	}

	public static SharedPreferences preferences() {
		return Preference.getPreference(RuntimeEnvironment.getApplication());
	}

	/** Starts the app on the file and waits until its first page, red, is drawn. */
	public static Reader open(File comic) {
		ActivityController<ChallengerViewer> controller = Quiet.track(AppStart.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(comic))));
		assertTrue(AppStart.waitForDocument(controller.get()));
		Reader reader = new Reader(controller);
		assertTrue(Gestures.settleUntil(() -> reader.pixel(160, 250) == Color.RED, 5000));
		// the start's own work done
		Gestures.settle(200);
		return reader;
	}

	public boolean pageBecomes(int page) {
		return Gestures.settleUntil(() -> view.getCurrentPage() == page, 3000);
	}

	/** Whether the window comes to show this colour at this point, within 3 s. */
	public boolean shows(int x, int y, int colour) {
		return Gestures.settleUntil(() -> pixel(x, y) == colour, 3000);
	}

	/** The colour of the window at this point, drawn now. */
	public int pixel(int x, int y) {
		View decor = viewer.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		return screen.getPixel(x, y);
	}
}
