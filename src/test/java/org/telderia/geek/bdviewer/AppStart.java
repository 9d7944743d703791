package org.telderia.geek.bdviewer;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.ChallengerView;

/**
 * Starts ChallengerViewer the way Android does, and answers what a new user is asked first: the
 * storage-access prompt, then the two first-run wizards.
 */
public final class AppStart {

	/** The activity whose window idle() draws. */
	private static Activity shown;

	private AppStart() {
	}

	public static ActivityController<ChallengerViewer> launch(Intent intent) {
		// As on a device, the app's package is known for its uid (Environment reads it there).
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
		// and the device has its shared storage, to which a new install has no all-files access.
		ShadowEnvironment.addExternalDir("emulated");
		setStorageAccess(app, AppOpsManager.MODE_IGNORED);
		ActivityController<ChallengerViewer> controller = Robolectric.buildActivity(ChallengerViewer.class, intent)
				.create().start().resume().visible();
		ChallengerViewer viewer = controller.get();
		shown = viewer;
		idle();
		grantStorageAccess(viewer);
		answerWizard(viewer.getString(R.string.wizard_phone));
		answerWizard(viewer.getString(R.string.wizard_autoload_home_screen));
		idle();
		return controller;
	}

	/**
	 * A new install has no all-files access: the prompt opens its settings screen, the user allows
	 * it there and comes back.
	 */
	private static void grantStorageAccess(ChallengerViewer viewer) {
		View grant = findShownText(viewer.getString(R.string.grant));
		if (grant == null) {
			return;
		}
		grant.performClick();
		idle();
		ShadowActivity shadow = shadowOf(viewer);
		ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
		if (settings == null || !Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(settings.intent.getAction())) {
			return;
		}
		setStorageAccess(viewer, AppOpsManager.MODE_ALLOWED);
		shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
		idle();
	}

	private static void setStorageAccess(Context context, int mode) {
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		ShadowAppOpsManager shadow = Shadow.extract(appOps);
		shadow.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.getApplicationInfo().uid,
				context.getPackageName(), mode);
	}

	private static void answerWizard(String choice) {
		View button = findShownText(choice);
		if (button != null) {
			button.performClick();
			idle();
		}
	}

	/** The view with this text in the newest dialog on screen that has one, or null. */
	public static View findShownText(String text) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog dialog = dialogs.get(i);
			View found = dialog.isShowing() ? findText(dialog.getWindow().getDecorView(), text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The first view that shows exactly this text, or null. */
	public static View findText(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Runs what the main looper holds, then draws a frame of the window, as a display would. */
	public static void idle() {
		ShadowLooper.idleMainLooper();
		if (shown != null && !shown.isFinishing()) {
			View decor = shown.getWindow().getDecorView();
			if (decor.getWidth() > 0 && decor.getHeight() > 0) {
				decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
				ShadowLooper.idleMainLooper();
			}
		}
	}

	/** Runs the main looper until the condition holds, at most the given time. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		idle();
		return condition.getAsBoolean();
	}

	/** Waits until the reader has a document loaded and its current page decoded. */
	public static boolean waitForDocument(ChallengerViewer viewer) {
		return waitFor(() -> {
			ChallengerView view = viewer.getCurrentView();
			// the page directories are shared between views: an image view counts once it has
			// pages of its own
			return view != null && view.isDocumentLoaded()
					&& (!(view instanceof AbstractChallengerImageView) || ((AbstractChallengerImageView) view).getPageCount() > 0);
		}, 30000);
	}

	/** The texts that the window shows, one line each, and the page of the reader. */
	public static String describeScreen(Activity activity) {
		StringBuilder out = new StringBuilder();
		out.append("title: ").append(activity.getTitle()).append('\n');
		collectTexts(activity.getWindow().getDecorView(), out);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("dialog:\n");
			collectTexts(dialog.getWindow().getDecorView(), out);
		}
		if (activity instanceof ChallengerViewer) {
			ChallengerView view = ((ChallengerViewer) activity).getCurrentView();
			if (view instanceof AbstractChallengerImageView && view.isDocumentLoaded()) {
				AbstractChallengerImageView image = (AbstractChallengerImageView) view;
				out.append("page ").append(image.getCurrentPage() + 1).append(" of ").append(image.getPageCount()).append('\n');
			}
		}
		return out.toString();
	}

	private static void collectTexts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), out);
			}
		}
	}

	/** Draws the window, action bar included, into a PNG file. */
	public static Bitmap saveScreen(Activity activity, File png) throws IOException {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return bitmap;
	}

}
