/*
 * Runs work on the Android main thread, either queued without waiting or blocking the caller until
 * it finishes. Every path posts through a Handler bound to the main Looper, and the blocking
 * variants first check whether the caller already is the main thread.
 */
package com.nordanix.plugins.aads.util;

import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/** Android utility methods. */
public class AndroidUtils
{

	public static void runOnUIThreadBlocking(final Runnable runnable)
		throws ExecutionException, InterruptedException
	{
		Preconditions.checkNotNull(runnable, "runnable == null");

		// Running inline here is required, because blocking the main thread on a task queued to
		// that same thread would never return.
		if (isOnUIThread())
		{
			runnable.run();
		}
		else
		{
			FutureTask<?> task = new FutureTask<>(runnable, null);
			runOnUIThreadImpl(task);
			task.get();
		}
	}

	public static <V> V runOnUIThreadBlocking(Callable<V> callable) throws Exception
	{
		Preconditions.checkNotNull(callable, "callable == null");

		V ret;

		if (isOnUIThread())
		{
			ret = callable.call();
		}
		else
		{
			FutureTask<V> task = new FutureTask<>(callable);
			runOnUIThreadImpl(task);
			ret = task.get();
		}

		return ret;
	}

	public static void runOnUIThread(final Runnable runnable)
	{
		Preconditions.checkNotNull(runnable, "runnable == null");
		runOnUIThreadImpl(runnable);
	}

	private static void runOnUIThreadImpl(final Runnable runnable)
	{
		final Handler h = new Handler(Looper.getMainLooper());
		// post returns false when the main looper is quitting, in which case the task would never
		// run.
		if (!h.post(runnable)) throw new IllegalStateException("Failed to post runnable");
	}

	private static boolean isOnUIThread()
	{
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}
}
