/*
 * Declares the contract that every user action follows: it can be started and stopped, it is fed
 * raw touch events, and it exposes a display name and an ID from the nested enum. Lookups and
 * equality are keyed on the ID and the name.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.view.MotionEvent;

public interface Action {
    void start();
    
    void stop();
    
    void addMovement(MotionEvent event);
    
    String getName();
    
    ID getId();
    
    /**
     * Keys used to find an action. The repository lookup never matches NOT_IDENTIFIABLE_ACTION,
     * and the menu entries that do nothing map to NO_ACTION_ACTION.
     */
    enum ID {
        NOT_IDENTIFIABLE_ACTION,
        NO_ACTION_ACTION,
        
        ANIMATED_SCROLL_ACTION, AUTO_SCROLL_BACKWARD_ACTION, AUTO_SCROLL_FORWARD_ACTION, AUTO_SCROLL_ACTION, DEFAULT_BACK,
        DISPLAY_LIBRARY_ACTION, DISPLAY_OPTION_ACTION, DISPLAY_COMIC_DOUBLE_PRESS_ACTION_LIST_ACTION,
        DISPLAY_COMIC_LONG_PRESS_ACTION_LIST_ACTION, DISPLAY_COMIC_BACK_KEY_ACTION_LIST_ACTION,
        DISPLAY_BOOK_DOUBLE_PRESS_ACTION_LIST_ACTION,
        DISPLAY_BOOK_LONG_PRESS_ACTION_LIST_ACTION, DISPLAY_BOOK_BACK_KEY_ACTION_LIST_ACTION, 
        NEXT_COMIC_PAGE_ACTION, PREVIOUS_COMIC_PAGE_ACTION, SWITCH_PAGE_ACTION,
        SOFT_QUIT_ACTION, QUIT_ACTION,
        GOTO_ACTION,
        OPEN_LOCAL_ACTION, OPEN_NETWORK_ACTION, OPEN_WEBDAV_ACTION, OPEN_SAMBA_ACTION, OPEN_SFTP_ACTION, OPEN_FTP_ACTION,
        OPEN_DRIVE_ACTION, OPEN_DROPBOX_ACTION, OPEN_SKYDRIVE_ACTION, OPEN_UPNP_ACTION, 
        OPEN_MEGA_ACTION, OPEN_OPDS_ACTION, OPEN_UBOOQUITY_ACTION,
        SET_HOME_VIEW_ACTION, 
        TOGGLE_BOOK_NIGHT_MODE_ACTION,
        TOGGLE_FULLSCREEN_ACTION, 
        ZOOM_ACTION
    }
}
