package org.telderia.geek.bdviewer.gui;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * A progress dialog owned by an activity. It is shown only while the activity is alive and is
 * not dismissed any more once the activity is gone, so a background task that outlives its
 * activity does not leak or crash on the dialog's window.
 */
public class ActivityProgressDialog extends ProgressDialog {

	private final Activity activity;

	public ActivityProgressDialog(final Activity activity) {
		super(activity);
		this.activity = activity;
		setOwnerActivity(activity);
	}

	@Override
	public void show() {
		if (!activity.isFinishing() && !activity.isDestroyed()) {
			super.show();
		}
	}

	@Override
	public void dismiss() {
		if (!activity.isDestroyed()) {
			super.dismiss();
		}
	}
}
