package com.nordanix.plugins.astats._amiscutils;

import android.app.Activity;
import android.os.Looper;

import com.google.common.base.Throwables;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Utilities for Android platform development
 */
public class AndroidUtils
{
	/**
	 * Executes a Runnable on the UI thread, then blocks and waits for completion
	 * @param activity the activity whose UI thread to run on (cannot be null)
	 * @param runnable the runnable to execute (cannot be null)
	 * @throws InterruptedException if the calling thread is interrupted while waiting for the UI thread
	 */
	public static void runOnUIThreadBlocking(Activity activity, Runnable runnable) throws InterruptedException
	{
		if (activity == null)
		{
			throw new NullPointerException("activity == null");
		}
		
		if (runnable == null)
		{
			throw new NullPointerException("runnable == null");
		}
		
		// On the UI thread the runnable runs inline; posting it and waiting would deadlock,
		// because the UI thread would block on its own queue.
		if (isOnUIThread())
		{
			runnable.run();
		}
		else
		{
			// Wrapping in a FutureTask lets this thread block on get() until the UI thread has run
			// it.
			FutureTask<?> future = new FutureTask<Void>(runnable, null);
			activity.runOnUiThread(future);
			try
			{
				future.get();
			}
			catch(ExecutionException e)
			{
				//the runnable threw on the UI thread; rethrown, as when it runs inline
				Throwables.throwIfUnchecked(e.getCause());
			}
		}
	}
	
	/**
	 * Like the Runnable variant, but returns the result. Off the UI thread, an exception from the
	 * callable arrives wrapped in ExecutionException; inline, it is thrown directly.
	 */
	public static <T> T runOnUIThreadBlocking(Activity activity, final Callable<T> callable) throws Exception
	{
		if (activity == null)
		{
			throw new NullPointerException("activity == null");
		}

		if (callable == null)
		{
			throw new NullPointerException("callable == null");
		}
		
		T retVal = null;
		
		if (isOnUIThread())
		{
			retVal = callable.call();
		}
		else
		{
			FutureTask<T> future = new FutureTask<T>(callable);
			activity.runOnUiThread(future);
			retVal = future.get();
		}
		
		return retVal;
	}
	
	private static boolean isOnUIThread()
	{
		return (Looper.getMainLooper().getThread() == Thread.currentThread());
	}
}
