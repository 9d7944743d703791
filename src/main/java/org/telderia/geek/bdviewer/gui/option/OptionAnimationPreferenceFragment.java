/*
 * Builds the animation and scrolling preference screen for comics by appending list, boolean and
 * action entries to one root screen. Each entry is bound to a ChallengerViewer property key and
 * tagged with an environment and an advanced or basic level. Defaults come from each option enum's
 * DEFAULT, or from a provider for long-valued lists. The two action entries open dialogs instead
 * of storing a value.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.app.Activity;
import android.preference.PreferenceScreen;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.CoreHelper;

public final class OptionAnimationPreferenceFragment extends AbstractOptionPreferenceFragment
{
	@Override
	protected PreferenceScreen createPreferenceHierarchy()
	{
		// The activity is held in a final local so the anonymous runnables below can capture it
		// and use it when they run later.
		final Activity activity = getActivity();
		final PreferenceScreen root = getPreferenceManager().createPreferenceScreen(activity);

		createStringListOption(root, R.string.option_velocity_type, R.string.help_velocity_type, Velocity.values(), Velocity.DEFAULT, ChallengerViewer.PROPERTY_VELOCITY_TYPE, OptionEnvironment.COMICS, OptionAdvanceMode.ADVANCED);
		// Boolean entries take a primitive default, here read from TapToNextPrevious.DEFAULT
		// through isOn().
		createBooleanOption(root, R.string.option_tap_to_next_previous, R.string.help_tap_to_next_previous, TapToNextPrevious.DEFAULT.isOn(), ChallengerViewer.PROPERTY_TAP_TO_NEXT_PREVIOUS, OptionEnvironment.COMICS, OptionAdvanceMode.ADVANCED);
		createBooleanOption(root, R.string.option_swipe, R.string.help_swipe, Swipe.DEFAULT.isOn(), ChallengerViewer.PROPERTY_SWIPE, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);
		createActionOption(root, R.string.option_swipe_sensitivity, R.string.help_swipe_sensitivity, OptionEnvironment.COMICS, OptionAdvanceMode.ADVANCED, new Runnable()
		{
			@Override
			public void run()
			{
				// swipe sensitivity dialog
				CoreHelper.showDialog(activity, 100003);
			}
		});
		createActionOption(root, R.string.option_autoscroll_type, R.string.help_autoscroll_type, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC, new Runnable()
		{
			@Override
			public void run()
			{
				// autoscroll dialog
				CoreHelper.showDialog(activity, 100001);
			}
		});
		// The speed list is long-valued, so its default comes from
		// AnimatedScrollSpeed.getProvider() rather than a DEFAULT constant.
		createLongListOption(root, R.string.option_animatedscroll_type, R.string.help_animatedscroll_type, AnimatedScrollSpeed.values(), AnimatedScrollSpeed.getProvider(), ChallengerViewer.PROPERTY_ANIMATEDSCROLL_SPEED, OptionEnvironment.COMICS, OptionAdvanceMode.ADVANCED);
		createStringListOption(root, R.string.option_scroll_step, R.string.help_scroll_step, ScrollStep.values(), ScrollStep.DEFAULT, ChallengerViewer.PROPERTY_SCROLLING_STEP, OptionEnvironment.COMICS, OptionAdvanceMode.ADVANCED);
		
		return root;
	}
}
