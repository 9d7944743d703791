/*
 * Gives actions value equality by display name plus ID, and hashes on the name alone, so equal
 * actions always land in the same hash bucket.
 */
package org.telderia.geek.bdviewer.gui.action;

public abstract class AbstractAction implements Action {
    @Override
	public int hashCode() {
        String name = getName();
        if (name != null) {
            return name.hashCode();
        }
        return super.hashCode();
    }
    
    @Override
	public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        
        if (obj == this) {
            return true;
        }
        
        if (obj instanceof Action) {
            String name = getName();
            Action other = (Action) obj;
            // A null name or a null ID makes an action equal only to itself, through the identity
            // check above.
            if (name != null) {
                if (name.equals(other.getName())) {
                    ID id = getId();
                    return ((id != null) && (id == other.getId()));
                }
            }
        }
        
        return false;
    }
}
