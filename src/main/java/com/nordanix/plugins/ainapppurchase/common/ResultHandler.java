/*
 * Callback with hooks for a result of type R, for completion and for a failure.
 */
package com.nordanix.plugins.ainapppurchase.common;

public interface ResultHandler<R>
{
    public void onResult(R result);

    public void onDone();

    public void onError(Throwable ex);
}
