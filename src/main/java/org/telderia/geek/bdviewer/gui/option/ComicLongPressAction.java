package org.telderia.geek.bdviewer.gui.option;

import static org.telderia.geek.bdviewer.gui.action.Action.ID.*;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.gui.action.Action;
import org.telderia.geek.bdviewer.gui.action.Action.ID;

/**
 * {@link Action} enum, and relative action for long press on {@link org.telderia.geek.bdviewer.gui.JComicsView}
 * 
 */
public enum ComicLongPressAction {
	/**
	 * Same pairing as the double press enum, with extra entries such as OPEN_MEGA, OPEN_OPDS,
	 * OPEN_UBOOQUITY and AUTO_SCROLLER. Constants sharing a name with the double press enum are
	 * still separate types.
	 */
	NO(R.string.action_nothing, NO_ACTION_ACTION),
	QUIT(R.string.action_quit, QUIT_ACTION),
	OPEN_LOCAL(R.string.action_open_local, OPEN_LOCAL_ACTION),
	OPEN_NETWORK(R.string.action_open_other, OPEN_NETWORK_ACTION),
	OPEN_WEBDAV(R.string.action_open_webdav, OPEN_WEBDAV_ACTION),
	OPEN_SAMBA(R.string.action_open_samba, OPEN_SAMBA_ACTION),
	OPEN_SFTP(R.string.action_open_sftp, OPEN_SFTP_ACTION),
	OPEN_FTP(R.string.action_open_ftp, OPEN_FTP_ACTION),
	OPEN_DROPBOX(R.string.action_open_dropbox, OPEN_DROPBOX_ACTION),
	OPEN_SKYDRIVE(R.string.action_open_skydrive, OPEN_SKYDRIVE_ACTION),
	OPEN_MEGA(R.string.action_open_mega, OPEN_MEGA_ACTION),
    OPEN_OPDS(R.string.action_open_opds, OPEN_OPDS_ACTION),
    OPEN_UBOOQUITY(R.string.action_open_ubooquity, OPEN_UBOOQUITY_ACTION),
	OPEN_UPNP(R.string.action_open_upnp, OPEN_UPNP_ACTION),
	OPEN_DRIVE(R.string.action_open_drive, OPEN_DRIVE_ACTION),
	GOTO(R.string.action_goto, GOTO_ACTION),
	DISPLAY_LIBRARY(R.string.action_display_library, DISPLAY_LIBRARY_ACTION),
	DISPLAY_OPTION(R.string.action_display_option, DISPLAY_OPTION_ACTION),
	AUTO_SCROLLER(R.string.action_auto_scroller, AUTO_SCROLL_ACTION), 
	TOGGLE_FULLSCREEN(R.string.action_toggle_fullscreen, TOGGLE_FULLSCREEN_ACTION),
	SET_DEFAULT_VIEW(R.string.action_set_home_view, SET_HOME_VIEW_ACTION),
	ZOOM(R.string.action_zoom, ZOOM_ACTION),
	/**
	 * This last constant is also DEFAULT, so by default a long press maps to
	 * DISPLAY_COMIC_LONG_PRESS_ACTION_LIST_ACTION. The double press default is NO instead.
	 */
	DISPLAY_COMIC_LONG_PRESS_ACTIONS_LIST(R.string.action_display_comics_long_press_actions, DISPLAY_COMIC_LONG_PRESS_ACTION_LIST_ACTION);

	/** The default value for this enum */
    public static final ComicLongPressAction DEFAULT = ComicLongPressAction.DISPLAY_COMIC_LONG_PRESS_ACTIONS_LIST;

	/** The text to display in the {@link OptionActivity} */
	private final String text;
	/** The id of the action to use */
	private final ID id;

	/**
	 * Default constructor
	 * 
	 * @param i_iTextId
	 *            The resource id of the string
	 * @param i_ID
	 *            The action to use
	 */
    private ComicLongPressAction(final int i_iTextId, final ID i_ID) {
		// Evaluated once per constant at class load, so the label does not follow later resource
		// changes.
		text = ChallengerViewer.getContext().getString(i_iTextId);
		id = i_ID;
	}

	/**
	 * @return the id
	 */
	public ID getId() {
		return id;
	}

	/**
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		// Display label only; use name() for storage and lookup.
		return text;
	}

}
