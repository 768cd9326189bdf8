package com.nordanix.plugins.aads.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Utility class that provides a simpler interface on top of {@link ScheduledFuture}. Use
 * {@link #start(long)} to fire a timer that will cancel itself after the given amount of
 * time, then use {@link #isRunning()} to poll it later on without having to deal with
 * concurrency issues.
 */
public class KitchenTimer
{
	private ScheduledExecutorService executor;
	private ScheduledFuture<?> future;

	public KitchenTimer()
	{
		executor = Executors.newScheduledThreadPool(1);
	}

	public synchronized void start(long milliseconds)
	{
		cancel();
		// The one-element array lets the task compare against its own future, which exists only
		// once schedule returns.
		final ScheduledFuture<?>[] own = new ScheduledFuture<?>[1];
		final Runnable cancelTask = new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (KitchenTimer.this)
				{
					// a later start replaced this timer: leave that one running
					if (future == own[0])
					{
						cancel();
					}
				}
			}
		};
		// Both fields are set under the lock, so a task that fires early waits on the monitor
		// until own[0] holds its future.
		future = own[0] = executor.schedule(cancelTask, milliseconds, TimeUnit.MILLISECONDS);
	}

	public synchronized boolean isRunning()
	{
		return future != null;
	}

	public synchronized void cancel()
	{
		if (future != null)
		{
			// Clearing the field makes isRunning false even when the task has already started.
			future.cancel(false);
			future = null;
		}
	}

	public void destroy()
	{
		executor.shutdown();
		try
		{
			executor.awaitTermination(5, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			// ignore
		}
	}

}
