/*
 * Single-argument function whose apply may throw any checked exception.
 */
package com.nordanix.plugins.ainapppurchase._amiscutils;

public interface UnaryFunction<F, T> {
    public T apply(F input) throws Exception;

}
