/*
 * Hands control to the activity's default back behaviour when started. Touch events and stop are
 * ignored, so repository broadcasts have no effect on this action.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.gui.QuitableActivity;

public final class DefaultBackKeyAction extends AbstractAction {
    private final QuitableActivity activity;
    private final String name;
    
    public DefaultBackKeyAction(QuitableActivity activity) {
        this.activity = activity;
        this.name = ChallengerViewer.getContext().getString(R.string.action_default_back);
    }

    @Override
    public void addMovement(MotionEvent event) {
        //Nothing to do
    }

    @Override
    public void start() {
        // Runs on the caller's thread, and stop has nothing to undo afterwards.
        activity.defaultBack();
    }
    
    @Override
    public void stop() {
        //Do nothing
    }
    
    @Override
    public ID getId() {
        return ID.DEFAULT_BACK;
    }
    
    @Override
    public String getName() {
        return name;
    }
}
