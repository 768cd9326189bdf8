/*
 * Adapts UnaryFunction, a function whose apply may throw checked exceptions, into composed
 * functions, Callables and Guava AsyncFunctions for use in future chains.
 */
package com.nordanix.plugins.ainapppurchase._amiscutils;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class FunctionUtils {
    /**
     * Applies inner first and then outer to its result; for example, inner x->x+1 and outer x->x*2
     * map 3 to 8.
     */
    public static <A, B, C> UnaryFunction<A, C> compose(final UnaryFunction<B, C> outer, final UnaryFunction<A, ? extends B> inner) {
        return new UnaryFunction<A, C>() {
            @Override
            public C apply(A from) throws Exception {
                return outer.apply(inner.apply(from));
            }
        };
    }


    /**
     * The value is bound now, so func runs with it whenever call is invoked.
     */
    public static <F, T> Callable<T> toCallable(final UnaryFunction<F, T> func, final F value) {
        return new Callable<T>() {
            @Override
            public T call() throws Exception {
                return func.apply(value);
            }
        };
    }


    /**
     * Runs func synchronously on the thread that calls apply, and turns a thrown exception into a
     * failed future instead of propagating it.
     */
    public static <F, T> AsyncFunction<F, T> toAsyncFunction(final UnaryFunction<F, T> func) {
        Preconditions.checkNotNull(func, "func == null");

        return new AsyncFunction<F, T>() {
            @Override
            public ListenableFuture<T> apply(F input) {
                ListenableFuture<T> ret;
                try {
                    ret = Futures.immediateFuture(func.apply(input));
                } catch (Exception e) {
                    ret = Futures.immediateFailedFuture(e);
                }
                return ret;
            }
        };
    }


    /**
     * Unlike the one-argument form, apply only schedules the work: each call creates a
     * ListenableFutureTask that the executor runs, and the returned future completes when func
     * returns or throws.
     */
    public static <F, T> AsyncFunction<F, T> toAsyncFunction(
            final UnaryFunction<F, T> func, final Executor executor) {
        Preconditions.checkNotNull(func, "f == null");
        Preconditions.checkNotNull(executor, "executor == null");

        return new AsyncFunction<F, T>() {


            @Override
            public ListenableFuture<T> apply(F input) throws Exception {
                Callable<T> callable = toCallable(func, input);

                ListenableFutureTask<T> ret = ListenableFutureTask.create(callable);
                executor.execute(ret);

                return ret;
            }
        };
    }

}
