package org.telderia.geek.bdviewer.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Async task class.
 *
 * @param <Params>
 *            type of parameters for async task
 * @param <Progress>
 *            type of state for async task
 * @param <Result>
 *            type of result for async task
 */
public abstract class AsyncTaskWithProgressLoop<Params, Progress, Result>
        extends SafeAsyncTask<Params, Progress, Result> {
    // ============================
    // Members
    private ProgressDialog progDialog;
    private final boolean cancellable;
    private final Context context;

    // ============================
    // Constructor
    /**
     * Default constructor. Build wait dialog.
     *
     * @param ctx Application Context
     * @param cancellable true if dialog is cancellable, false otherwise
     */
    public AsyncTaskWithProgressLoop(final Context ctx, final boolean cancellable) {
        this(ctx, null, cancellable);
    }
    
    /**
     * Default constructor. Build wait dialog.
     *
     * @param ctx Application Context
     * @param progDialog Progress dialog to use
     * @param cancellable true if dialog is cancellable, false otherwise
     */
    public AsyncTaskWithProgressLoop(final Context ctx, final ProgressDialog progDialog, 
            final boolean cancellable) {
        super();
        context = ctx;
        // A null dialog is created lazily in onPreExecute, on the UI thread.
        if (progDialog != null) {
            this.progDialog = progDialog;
        }
        this.cancellable = cancellable;
    }

    // ============================
    // Lifecycle
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progDialog == null) {
            progDialog = new ProgressDialog(context);
        }
        // A dialog that is already showing, for example one shared with another task, is reused as
        // is and not reconfigured.
        if (!progDialog.isShowing()) {
            // Create dialog and show it
            progDialog.setCancelable(cancellable);
            // Cancelling the dialog cancels the task and interrupts the worker thread.
            progDialog.setOnCancelListener(dialog -> {
                cancel(true);
            });
            progDialog.show();
            // A transparent window plus a bare ProgressBar as content shows only the spinning
            // indicator.
            final Window window = progDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
            
            final ProgressBar progBar = new ProgressBar(context);
            // Content is replaced after show(), so the dialog displays only the bar.
            progDialog.setContentView(progBar);
        }
    }

    @Override
    protected void onPostExecute(final Result result) {
        super.onPostExecute(result);
        dismissDialog();
    }

    /**
     * Dismiss the progress dialog.
     */
    protected void dismissDialog() {
        CoreHelper.dismissDialog(progDialog);
    }

    /**
     * @return the progDialog
     */
    public ProgressDialog getProgressDialog() {
        return progDialog;
    }

}
