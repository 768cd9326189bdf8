/*
 * Runs work on the Android main thread and blocks the caller until it finishes, returning the
 * Callable's result when there is one. On the main thread the work runs inline. From any other
 * thread it is wrapped in a FutureTask, posted to a Handler bound to the main Looper, and the
 * caller waits in get(), which rethrows a failure as ExecutionException.
 */
package com.nordanix.plugins.ainapppurchase._amiscutils;

import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class AndroidUtils
{
    public static void runOnUIThreadBlocking(final Runnable runnable) throws ExecutionException, InterruptedException {
        Preconditions.checkNotNull(runnable, "runnable == null");

        // Inline execution is required here, because posting from the main thread and then
        // blocking in get() would wait on a task that can only run after this call returns.
        if ( isOnUIThread() )
        {
            runnable.run();
        }
        else
        {
            FutureTask<?> task = new FutureTask<Object>(runnable, null);
            runOnUIThreadImpl(task);
            task.get();
        }
    }


    public static <V> V runOnUIThreadBlocking(final Callable<V> callable) throws Exception
    {
        Preconditions.checkNotNull(callable, "callable == null");

        V ret;
        if ( isOnUIThread() )
        {
            ret = callable.call();
        }
        else
        {
            FutureTask<V> task = new FutureTask<V>(callable);
            runOnUIThreadImpl(task);
            ret = task.get();
        }

        return ret;
    }


    private static void runOnUIThreadImpl(Runnable runnable)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }


    private static boolean isOnUIThread()
    {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
