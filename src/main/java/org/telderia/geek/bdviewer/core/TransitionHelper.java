package org.telderia.geek.bdviewer.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Fades views in and out when the reader switches between the home view, the reading view and the
 * gallery.
 */
public final class TransitionHelper {

	private TransitionHelper() {
	}

	/**
	 * Makes the view visible and fades it in. Call it just before the view is added.
	 */
	public static void fadeInTransition(final Context context, final View view) {
		view.setVisibility(View.VISIBLE);
		view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
	}

	/**
	 * Fades the view out of its parent, hides it, then runs onEnd (which usually removes it) on
	 * the parent's UI thread once the animation has finished. A view that is not shown is not
	 * animated (its animation would never run): it is hidden and onEnd is posted at once.
	 */
	public static void fadeOutTransition(final Context context, final ViewGroup parent, final View view,
			final Runnable onEnd) {
		if (!view.isShown()) {
			view.setVisibility(View.GONE);
			if (onEnd != null) {
				parent.post(onEnd);
			}
			return;
		}
		final Animation fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(final Animation animation) {
			}

			@Override
			public void onAnimationRepeat(final Animation animation) {
			}

			@Override
			public void onAnimationEnd(final Animation animation) {
				view.setVisibility(View.GONE);
				if (onEnd != null) {
					// A child may not be removed while its parent dispatches the animation end.
					parent.post(onEnd);
				}
			}
		});
		view.startAnimation(fadeOut);
	}
}
