/*
 * Base checked exception for OPDS work, with the standard constructors plus getErrorMessage, which
 * builds a user-facing text by walking the cause chain.
 */
package org.telderia.geek.bdviewer.provider.opds.exception;

import org.telderia.geek.bdviewer.provider.opds.utils.LengthUtils;

public class OPDSException extends Exception {

    private static final long serialVersionUID = 5328207114120530250L;

    public OPDSException() {
        super();
    }

    public OPDSException(final String detailMessage) {
        super(detailMessage);
    }

    public OPDSException(final Throwable throwable) {
        super(throwable);
    }

    public OPDSException(final String detailMessage,
            final Throwable throwable) {
        super(detailMessage, throwable);
        
    }

    /**
     * Starts from this exception's localized message, with the class name as the fallback. Then,
     * for each cause from outermost to innermost, it passes that cause's localized message to
     * LengthUtils.safeString, with the text so far as the fallback, and returns the result of the
     * innermost step.
     */
    public String getErrorMessage() {
        String errorMsg = LengthUtils.safeString(getLocalizedMessage(),
                getClass().getName());

        // If there's a cause, we may get a nicer error message
        Throwable cause = getCause();
        while (cause != null) {
            errorMsg = LengthUtils.safeString(cause.getLocalizedMessage(),
                    errorMsg);
            cause = cause.getCause();
        }
        return errorMsg;
    }
}
