/*
 * Shows, on the stored activity, the dialog for choosing what a double press does in the book
 * reader, and defines the entries listed in that dialog. start only passes the activity and a
 * dialog ID to CoreHelper. addMovement and stop are empty, so touch broadcasts and stop requests
 * from the repository leave it unaffected.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.app.Activity;
import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.CoreHelper;

public final class DisplayBookDoublePressActionsListAction extends AbstractAction {
    /**
     * Double-press choices, each linking a localized label to the ID of the action to run.
     * toString returns the label, so an entry can be shown directly.
     */
    public enum ITEM {
        NO(R.string.action_nothing, ID.NO_ACTION_ACTION), QUIT(R.string.action_quit, ID.QUIT_ACTION),
        OPEN_LOCAL(R.string.action_open_local, ID.OPEN_LOCAL_ACTION),
        OPEN_NETWORK(R.string.action_open_other, ID.OPEN_NETWORK_ACTION),
        DISPLAY_LIBRARY(R.string.action_display_library, ID.DISPLAY_LIBRARY_ACTION),
        DISPLAY_OPTION(R.string.action_display_option, ID.DISPLAY_OPTION_ACTION),
        SET_DEFAULT_VIEW(R.string.action_set_home_view, ID.SET_HOME_VIEW_ACTION),
        TOGGLE_BOOK_NIGHT_MODE(R.string.action_toggle_book_night_mode,
                ID.TOGGLE_BOOK_NIGHT_MODE_ACTION);

        /**
         * Default choice, mapped to NO_ACTION_ACTION, which does nothing.
         */
        public final static ITEM DEFAULT = ITEM.NO;

        private final String text;

        private final ID id;

        private ITEM(int res, ID id) {
            // Labels are resolved once, when the enum class initializes, so the application
            // context must exist before the enum is first used.
            text = ChallengerViewer.getContext().getString(res);
            this.id = id;
        }
        
        public ID getId() {
            return this.id;
        }

        @Override
        public String toString() {
            return text;
        }
    }
    
    /**
     * Activity the dialog is shown on. It is kept for the lifetime of the action.
     */
    private final Activity activity;
    private final String name;
    
    public DisplayBookDoublePressActionsListAction(Activity activity) {
        this.activity = activity;
        // Display name, resolved once in the constructor.
        this.name = ChallengerViewer.getContext().getString(R.string.action_display_books_double_press_actions);
    }
    
    @Override
    public void addMovement(MotionEvent event) {
        //Nothing to do
    }
    
    @Override
    public void start() {
        // Book double press actions dialog
        CoreHelper.showDialog(activity, 10);
    }
    
    @Override
    public void stop() {
        //Do nothing
    }
    
    @Override
    public ID getId() {
        return ID.DISPLAY_BOOK_DOUBLE_PRESS_ACTION_LIST_ACTION;
    }
    
    @Override
    public String getName() {
        return name;
    }
}
