package org.telderia.geek.bdviewer.gui.option;

import static org.telderia.geek.bdviewer.gui.action.Action.ID.*;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.gui.action.Action;
import org.telderia.geek.bdviewer.gui.action.Action.ID;

/**
 * {@link Action} enum, and relative action for back key
 */
public enum DefaultViewBackKeyAction {

    /**
     * Unlike the press enums, the "nothing" entry maps to NOT_IDENTIFIABLE_ACTION rather than
     * NO_ACTION_ACTION. Only this enum offers SOFT_QUIT, which is also DEFAULT, and it has no GOTO
     * or ZOOM entry.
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
    DISPLAY_LIBRARY(R.string.action_display_library, DISPLAY_LIBRARY_ACTION),
    DISPLAY_OPTION(R.string.action_display_option, DISPLAY_OPTION_ACTION);

    /**
     * The default value for this enum
     */
    public static final DefaultViewBackKeyAction DEFAULT = DefaultViewBackKeyAction.SOFT_QUIT;

    /**
     * The text to display in the {@link OptionActivity}
     */
    private final String text;
    /**
     * The id of the action to use
     */
    private final ID id;

    /**
     * Default constructor
     * 
     * @param i_iTextId the resource id of the string
     * @param i_ID the action to use
     */
    DefaultViewBackKeyAction(final int i_iTextId, final Action.ID i_ID) {
        // Enum constructors are implicitly private, so the missing modifier changes nothing. The
        // label is resolved once at class load.
        text = ChallengerViewer.getContext().getString(i_iTextId);
        id = i_ID;
    }

    /**
     * @return the id
     */
    public Action.ID getId() {
        return id;
    }

    /**
     * @see java.lang.Enum#toString()
     */
    @Override
    public String toString() {
        // Display label, not the constant name.
        return text;
    }

}
