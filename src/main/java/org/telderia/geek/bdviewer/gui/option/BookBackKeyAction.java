/*
 * Lists the actions that can be bound to the back key while a book is open, pairing each with a
 * localized label and the Action.ID it triggers. Labels are read from string resources through
 * ChallengerViewer's context when the enum class first loads, so that context must exist before
 * any constant is used. toString yields the label rather than the constant name, and getId yields
 * the ID to dispatch. values() and ordinal() follow declaration order.
 */
package org.telderia.geek.bdviewer.gui.option;

import static org.telderia.geek.bdviewer.gui.action.Action.ID.*;

import android.content.Context;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.gui.action.Action.ID;

public enum BookBackKeyAction {
    /**
     * NO maps to NOT_IDENTIFIABLE_ACTION here, while the double-press and long-press enums map
     * their NO to NO_ACTION_ACTION.
     */
    NO(R.string.action_nothing, NOT_IDENTIFIABLE_ACTION),
    SOFT_QUIT(R.string.action_soft_quit, SOFT_QUIT_ACTION),
    QUIT(R.string.action_quit, QUIT_ACTION),
    OPEN_LOCAL(R.string.action_open_local, OPEN_LOCAL_ACTION),
    OPEN_NETWORK(R.string.action_open_other, OPEN_NETWORK_ACTION),
    OPEN_WEBDAV(R.string.action_open_webdav, OPEN_WEBDAV_ACTION),
    OPEN_SAMBA(R.string.action_open_samba, OPEN_SAMBA_ACTION),
    OPEN_SFTP(R.string.action_open_sftp, OPEN_SFTP_ACTION),
    OPEN_FTP(R.string.action_open_ftp, OPEN_FTP_ACTION),
    OPEN_UPNP(R.string.action_open_upnp, OPEN_UPNP_ACTION),
    OPEN_DRIVE(R.string.action_open_drive, OPEN_DRIVE_ACTION),
    OPEN_DROPBOX(R.string.action_open_dropbox, OPEN_DROPBOX_ACTION),
    OPEN_SKYDRIVE(R.string.action_open_skydrive, OPEN_SKYDRIVE_ACTION),
    GOTO(R.string.action_goto, GOTO_ACTION),
    DISPLAY_LIBRARY(R.string.action_display_library, DISPLAY_LIBRARY_ACTION),
    DISPLAY_OPTION(R.string.action_display_option, DISPLAY_OPTION_ACTION),
    SET_DEFAULT_VIEW(R.string.action_set_home_view, SET_HOME_VIEW_ACTION),
	TOGGLE_BOOK_NIGHT_MODE(R.string.action_toggle_book_night_mode, TOGGLE_BOOK_NIGHT_MODE_ACTION),
    DISPLAY_BOOK_BACK_KEY_ACTIONS_LIST(R.string.action_display_books_back_key_actions, DISPLAY_BOOK_BACK_KEY_ACTION_LIST_ACTION);

    /**
     * Soft quit is the starting choice for the back key.
     */
    public final static BookBackKeyAction DEFAULT = BookBackKeyAction.SOFT_QUIT; 

	private final String text;
	private final ID id;

    private BookBackKeyAction(final int textId, final ID id) {
		final Context context = ChallengerViewer.getContext();
		this.text = context.getString(textId);
        this.id = id;
    }

    public ID getId() {
        return this.id;
    }

    @Override
	public String toString() {
		return this.text;
	}
    
}
