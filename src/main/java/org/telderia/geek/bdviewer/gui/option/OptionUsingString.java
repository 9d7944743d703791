/*
 * Describes a settings option whose title and description are strings kept exactly as given,
 * together with a dialog id and the OptionEnvironment it applies to. It follows the same contract
 * as OptionUsingResourceId, but needs no context lookup.
 */
package org.telderia.geek.bdviewer.gui.option;

public final class OptionUsingString implements Option,
                                                Cloneable {
    
    // ******************************************************************************

    private final String           title;

    // ******************************************************************************

    private final int              dialogId;

    // ******************************************************************************

    private final String           description;

    // ******************************************************************************

    private final OptionEnvironment environment;

    // ******************************************************************************

    public OptionUsingString(final String      title,
                             final String      description,
                             final int         dialogId,
                             final OptionEnvironment envir) {
        this.title         = title;
        this.description   = description;
        this.dialogId      = dialogId;
        this.environment   = envir;
    }
    
    // ******************************************************************************

    @Override
    public boolean matchEnvironment(final OptionEnvironment envir) {
        // Uses the same rule: equal environments, or ALL on either side. Example: a BOOKS option
        // against COMICS gives false; against ALL it gives true.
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
        // The copy shares the same String references, which Java allows because strings are
        // immutable.
        return new OptionUsingString(this.title,
                                     this.description,
                                     this.dialogId,
                                     this.environment);
    }

    // ******************************************************************************

    @Override
    public String getDescription() {
        // Returns the value passed to the constructor unchanged, null included.
        return this.description;
    }

    // ******************************************************************************

    @Override
    public int getDialogId() {
        return this.dialogId;
    }

    // ******************************************************************************

    @Override
    public String getTitle() {
        return this.title;
    }
}
