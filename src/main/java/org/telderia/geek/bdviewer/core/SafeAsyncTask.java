package org.telderia.geek.bdviewer.core;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

/**
 * This class extends AsyncTask. It adds extra methods
 * "executeInUIThread" and "executeOnExecutorFromUIThread" that catches potentials Throwable 
 * thanks to a Handler mechanism. It guarantees that Throwable handled by Android system
 * will be managed too
 * 
 * @param <Params> Params
 * @param <Progress> Progress
 * @param <Result> Result
 */
public abstract class SafeAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{				
	private static final Logger LOG = LoggerBuilder.getLogger(SafeAsyncTask.class.getName());	
	
	/**
	 * An execute requires to be done from the main thread. So this method executes it thanks a UI
	 * handler
	 * @param params params of the execute
	 */
	public final void executeInUIThread(final Params... params)
	{
		// On the main thread the task starts at once, so an exception from execute, such as
		// starting the same task twice, reaches the caller.
		if(android.os.Looper.getMainLooper().getThread() == Thread.currentThread())
		{
			super.execute(params);
		}
		else
		{
			// From any other thread the start is posted to the main looper. This method returns
			// before the task has started.
			Handler handler = new Handler(Looper.getMainLooper());
			
			handler.post(new Runnable()
            {
				@Override
				public void run()
				{
					// A posted start has no caller left to throw to, so a failure is only logged
					// and the task never runs.
					try
					{
						SafeAsyncTask.super.execute(params);
					}
					catch (Throwable e)
					{
						LOG.error("Handler error", e);
					}
				}
            });
		}		
	}
	
	/**
	 * An executeOnExecutor requires to be done from the main thread. So this method executes it thanks a UI
	 * handler
	 * @param exec executor to run
	 * @param params params of the execute
	 */
	public final void executeOnExecutorFromUIThread(final Executor exec, final Params... params)
	{
		// Same main-thread rule as executeInUIThread, but with the given executor.
		if(android.os.Looper.getMainLooper().getThread() == Thread.currentThread())
		{			
			super.executeOnExecutor(exec, params);
		}
		else
		{
			Handler handler = new Handler(Looper.getMainLooper());
			
			handler.post(new Runnable()
            {
				@Override
				public void run()
				{
					try
					{
						SafeAsyncTask.super.executeOnExecutor(exec, params);
					}
					catch (Throwable e)
					{
						LOG.error("Handler error", e);
					}
				}
            });
		}
	}
}
