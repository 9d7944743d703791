/*
 * Checked exception for an unsuccessful HTTP response. It keeps the numeric status code and reason
 * phrase from the StatusLine and uses the line's text as its message.
 */
package org.telderia.geek.bdviewer.provider.opds.exception;

import org.apache.http.StatusLine;

public final class HttpRequestFailed extends OPDSException {

    private static final long serialVersionUID = 4165914806432018449L;

    public final int code;
    public final String reason;

    public HttpRequestFailed(final StatusLine statusLine) {
        super(statusLine.toString());
        code = statusLine.getStatusCode();
        reason = statusLine.getReasonPhrase();
    }
}
