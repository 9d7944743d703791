/*
 * Describes a settings option whose title and description are Android string resource ids; they
 * are turned into text through the application context each time they are read. The option also
 * carries a dialog id and an OptionEnvironment, and matchEnvironment decides whether the option
 * applies to a given environment.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;

public final class OptionUsingResourceId implements Option,
                                                    Cloneable {
    
    // ******************************************************************************

    private final int              titleId;

    // ******************************************************************************

    private final int              descriptionId;

    // ******************************************************************************

    private final int              dialogId;

    // ******************************************************************************

    private final OptionEnvironment environment;

    // ******************************************************************************

    public OptionUsingResourceId(final int titleId,
                                 final int descriptionId,
                                 final int dialogId,
                                 final OptionEnvironment envir) {
        this.titleId      = titleId;
        this.descriptionId = descriptionId;
        this.dialogId      = dialogId;
        this.environment   = envir;
    }
    
    // ******************************************************************************

    @Override
    public String getTitle() {
        // The text is resolved on every call rather than stored, so ChallengerViewer.getContext()
        // must be usable whenever a title or description is requested.
        return ChallengerViewer.getContext().getString(this.titleId);
    }

    // ******************************************************************************

    @Override
    public String getDescription() {
        return ChallengerViewer.getContext().getString(this.descriptionId);
    }

    // ******************************************************************************

    @Override
    public boolean matchEnvironment(OptionEnvironment envir) {
        // Matches when both environments are equal or when either side is ALL. Example: a COMICS
        // option matches COMICS and ALL but not BOOKS; an ALL option matches every environment.
        if ((this.environment == envir)                       ||
            (this.environment == OptionEnvironment.ALL) ||
            (envir            == OptionEnvironment.ALL)) {
            return true;
        }

        return false;
    }
    
    // ******************************************************************************

    @Override
    public Object clone() {
        // Builds a new instance from the same four values. They are final ints and an enum
        // reference, so the copy behaves identically.
        return new OptionUsingResourceId(this.titleId,
                                         this.descriptionId,
                                         this.dialogId,
                                         this.environment);
    }

    // ******************************************************************************

    @Override
    public int getDialogId() {
        return this.dialogId;
    }
}
