/*
 * Counter contract for numeric metrics: raise or lower the count by an amount, or by one through
 * the default methods, and read it with get. The overloads take writeToDB and writeToTSDB flags
 * whose handling is left to implementations. In the one-step variants with a flag, the defaults
 * call the single-argument method and then hand key and get() to ApiMetricAggregator themselves.
 */
package com.brilabex.metrics;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metrics.aggregator.ApiMetricAggregator;

@BrilabexExtensionApiClass(since = {8, 1, 1})
public interface ICounter<T extends Number> extends IMetric {

    @BrilabexExtensionApiMethod(since = {8, 1, 1})
    void incr(T val);

    @BrilabexExtensionApiMethod(since = {8, 3})
    void incr(T val, boolean writeToDB);

    @BrilabexExtensionApiMethod(since = {9, 0})
    void incr(T val, boolean writeToTSDB, boolean writeToDB);

    @BrilabexExtensionApiMethod(since = {8, 1, 1})
    default void incr() {
        // Through erasure the argument is always an Integer of value 1, whatever Number subtype T
        // is.
        incr((T)Integer.valueOf(1));
    }

    @BrilabexExtensionApiMethod(since = {9, 0, 0})
    default void incr(boolean writeToDB) {
        // The step goes through the single-argument incr, so writeToDB is not passed on; when it
        // is set, the value read afterwards is cached under this key.
        incr((T)Integer.valueOf(1));
        if(writeToDB){
            ApiMetricAggregator.getInstance().cacheMetric(key(), get());
        }
    }

    @BrilabexExtensionApiMethod(since = {8, 1, 1})
    void decr(T val);

    @BrilabexExtensionApiMethod(since = {8, 3})
    void decr(T val, boolean writeToDB);

    @BrilabexExtensionApiMethod(since = {9, 0})
    void decr(T val, boolean writeToTSDB, boolean writeToDB);

    @BrilabexExtensionApiMethod(since = {8, 1, 1})
    default void decr() {
        decr((T)Integer.valueOf(1));
    }

    @BrilabexExtensionApiMethod(since = {9, 0, 0})
    default void decr(boolean writeToDB) {
        // Same order as incr(boolean): decrement first, then cache the value read afterwards.
        decr((T)Integer.valueOf(1));
        if(writeToDB){
            ApiMetricAggregator.getInstance().cacheMetric(key(), get());
        }
    }

    @BrilabexExtensionApiMethod(since = {8, 3})
    T get();

}
