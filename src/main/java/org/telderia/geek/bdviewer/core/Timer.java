/*
 * Measures wall-clock time between start and stop, logging both ends with the description.
 * getElapsedTime returns 0 until stop is first called, and the last measured span after that.
 */
package org.telderia.geek.bdviewer.core;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

public class Timer
{
	private static final Logger LOG = LoggerBuilder.getLogger(Timer.class);
	
	private long delay = 0;
	private long start = 0;
	
	private final String description;
	
	public Timer(String pDescription)
	{
		this.description = pDescription;
	}
	
	public Timer start()
	{
		LOG.info("[START] " + description);
		// The clock is read after the log call, so the time spent logging is not counted.
		start = System.currentTimeMillis();
		return this;
	}
	
	public Timer stop()
	{
		delay = System.currentTimeMillis() - start;
		LOG.info("[STOP] " + description + " done in "+delay + " ms");
		return this;
	}

	public long getElapsedTime()
	{
		return delay;
	}	
}
