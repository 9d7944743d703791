package org.telderia.geek.bdviewer;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * The very first start of a new install, left to the test to answer: the storage-access prompt
 * (unless access is already given) and the first-run wizards. AppStart answers them itself.
 */
public final class FirstRun {

	private FirstRun() {
	}

	public static ActivityController<ChallengerViewer> launch(Intent intent, boolean storageAccess) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
		ShadowEnvironment.addExternalDir("emulated");
		setStorageAccess(storageAccess);
		ActivityController<ChallengerViewer> controller = Quiet.track(Robolectric.buildActivity(ChallengerViewer.class, intent)
				.create().start().resume().visible());
		AppStart.idle();
		frame(controller.get());
		return controller;
	}

	/** Draws a frame of the activity's window, which the start needs (LauncherView), as a display would. */
	public static void frame(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		AppStart.idle();
	}

	/** Draws frames until the activity's window shows this text, at most the given time. */
	public static boolean waitForText(Activity activity, String text, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (AppStart.findText(activity.getWindow().getDecorView(), text) == null) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Gestures.settle(20);
			frame(activity);
		}
		return true;
	}

	/** What the user allows in the settings screen for all-files access. */
	public static void setStorageAccess(boolean allowed) {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppOpsManager appOps = Shadow.extract(app.getSystemService(AppOpsManager.class));
		appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
	}
}
