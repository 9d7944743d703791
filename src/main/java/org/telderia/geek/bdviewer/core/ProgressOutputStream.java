/*
 * Wraps an output stream and reports progress: each write is passed to the underlying stream
 * first, then its byte count is added to a running total and sent, with the fixed total size, to
 * the listener.
 */
package org.telderia.geek.bdviewer.core;

import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends OutputStream {

    public interface Listener {
        void progress(long completed, long totalSize);
    }

    private final OutputStream underlying;
    private final Listener listener;
    private long completed;
    private final long totalSize;

    public ProgressOutputStream(long totalSize, OutputStream underlying, Listener listener) {
        this.underlying = underlying;
        this.listener = listener;
        this.completed = 0;
        this.totalSize = totalSize;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        this.underlying.write(b, off, len);
        this.track(len);
    }

    @Override
    public void write(byte[] b) throws IOException {
        this.underlying.write(b);
        this.track(b.length);
    }

    @Override
    public void write(int b) throws IOException {
        this.underlying.write(b);
        this.track(1);
    }

    @Override
    public void flush() throws IOException {
        this.underlying.flush();
    }

    @Override
    public void close() throws IOException {
        this.underlying.close();
    }

    /**
     * Runs only after the underlying write returns, so a write that throws is never counted;
     * nothing caps completed, so it can exceed totalSize.
     */
    private void track(int amt) {
        completed += amt;
        listener.progress(completed, totalSize);
    }
}
