/*
 * Gauge contract for a single value of type T that callers read with get and replace with set. The
 * set overloads add writeToDB and writeToTSDB flags whose handling is left to implementations.
 */
package com.brilabex.metrics;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

@BrilabexExtensionApiClass(since = {8, 1, 1})
public interface IGauge<T> extends IMetric {

    @BrilabexExtensionApiMethod(since = {8, 3})
    T get();

    @BrilabexExtensionApiMethod(since = {8, 1, 1})
    void set(T val);

    @BrilabexExtensionApiMethod(since = {8, 3})
    void set(T val, boolean writeToDB);

    @BrilabexExtensionApiMethod(since = {9, 0})
    void set(T val, boolean writeToTSDB, boolean writeToDB);
}
