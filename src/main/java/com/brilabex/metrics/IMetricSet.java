/*
 * Set-valued metric contract: elements are added and removed one at a time, optionally with a
 * writeToDB flag left to implementations, and snapshot returns the current elements as a Set.
 */
package com.brilabex.metrics;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

import java.util.Set;

@BrilabexExtensionApiClass(since = {8, 1, 1})
public interface IMetricSet<T> extends IMetric {


    @BrilabexExtensionApiMethod(since = {8, 1, 1})
    void add(T val);

    @BrilabexExtensionApiMethod(since = {8, 3})
    void add(T val, boolean writeToDB);

    @BrilabexExtensionApiMethod(since = {8, 1, 1})
    void remove(T val);

    @BrilabexExtensionApiMethod(since = {8, 3})
    void remove(T val, boolean writeToDB);

    @BrilabexExtensionApiMethod(since = {8, 3})
    public Set<T> snapshot();

}
