/*
 * Opens, through CoreHelper.showDialog, the dialog that lists what a long press on a book can
 * trigger, and defines the ITEM enum of choices offered there. Touch events are ignored and stop
 * does nothing, so the action is a one-shot trigger. Each ITEM pairs a localized label with the
 * Action.ID it selects.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.CoreHelper;

public final class DisplayBookLongPressActionsListAction extends AbstractAction {

	private final Activity activity;
	private final String name;
	
	public DisplayBookLongPressActionsListAction(final Activity activity) {
		super();
		this.activity = activity;
		// The label is resolved once from the shared application context, so getName does no
		// lookup later.
		name = ChallengerViewer.getContext().getString(R.string.action_display_books_long_press_actions);
	}

	@Override
	public void addMovement(MotionEvent event) {}

	@Override
	public ID getId() {
		return ID.DISPLAY_BOOK_LONG_PRESS_ACTION_LIST_ACTION;
	}

	@Override
	public void start() {
		// dialog id of the book long press actions list
		CoreHelper.showDialog(activity, 11);
	}

	@Override
	public String getName() {
		return name;
	}
	@Override
	public void stop() {}

	/**
	 * Unlike the comic lists, this one offers the book night-mode toggle and no page navigation.
	 * DEFAULT is NO, so an unset choice maps to NO_ACTION_ACTION.
	 */
	public enum ITEM {

		NO(R.string.action_nothing, ID.NO_ACTION_ACTION),
		QUIT(R.string.action_quit, ID.QUIT_ACTION),
		OPEN_LOCAL(R.string.action_open_local, ID.OPEN_LOCAL_ACTION),
		OPEN_NETWORK(R.string.action_open_other, ID.OPEN_NETWORK_ACTION),
		DISPLAY_LIBRARY(R.string.action_display_library, ID.DISPLAY_LIBRARY_ACTION),
		DISPLAY_OPTION(R.string.action_display_option, ID.DISPLAY_OPTION_ACTION),
		SET_DEFAULT_VIEW(R.string.action_set_home_view, ID.SET_HOME_VIEW_ACTION),
		TOGGLE_BOOK_NIGHT_MODE(R.string.action_toggle_book_night_mode, ID.TOGGLE_BOOK_NIGHT_MODE_ACTION);

		public static final ITEM DEFAULT = ITEM.NO;

		private final String text;
		private final Action.ID id;
		
		/**
		 * Labels are read when the enum class is first initialized, so
		 * ChallengerViewer.getContext() must already return a context by then.
		 */
		private ITEM(final int textId, final Action.ID id) {
			final Context context = ChallengerViewer.getContext();
			this.text = context.getString(textId);
			this.id = id;
		}

		public Action.ID getId() {
			return id;
		}
		
		@Override
		public String toString() {
			return text;
		}
	}
}
