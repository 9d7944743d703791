/*
 * Holds one process-wide set of registered actions, locked on the set itself. Touch events and
 * stop requests are broadcast to every action in it, and single actions are fetched by ID.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.view.MotionEvent;

import java.util.HashSet;
import java.util.Set;

public final class ActionRepository {
    private ActionRepository() {
        
    }
    
    private static final Set<Action> actions = new HashSet<>();
    
    public static void addAction(Action action) {
        synchronized (actions) {
            // HashSet.add keeps an existing equal element, so removing first lets the new instance
            // replace one with the same name and ID.
            actions.remove(action);
            actions.add(action);
        }
    }
    
    /**
     * Returns null for NOT_IDENTIFIABLE_ACTION or when no action has the ID. If several actions
     * share the ID, whichever the set iterates first is returned.
     */
    public static Action getAction(Action.ID id) {
        if (id != Action.ID.NOT_IDENTIFIABLE_ACTION) {
            synchronized (actions) {
                for (Action action : actions) {
                    if (id == action.getId()) {
                        return action;
                    }
                }
            }
        }
        
        return null;
    }
    
    public static void addMovement(MotionEvent event) {
        synchronized (actions) {
            for (Action action : actions) {
                action.addMovement(event);
            }
        }
    }
    
    public static void stop() {
        synchronized (actions) {
            for (Action action : actions) {
                action.stop();
            }
        }
    }
}
