/*
 * Iterator over IEntry items that also implements Closeable, so it can be used in
 * try-with-resources; getAll gathers the elements into a List.
 */
package com.brilabex.persistence.provider;

import com.brilabex.datastorage.IEntry;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

import java.io.Closeable;
import java.util.Iterator;
import java.util.List;

@BrilabexExtensionApiClass(since = { 7, 0, 1 })
public interface IDataEntryCloseableIterator<T extends IEntry> extends Iterator<T>, Closeable {

    @BrilabexExtensionApiMethod(since = { 7, 0, 1 })
    List<T> getAll();
}
