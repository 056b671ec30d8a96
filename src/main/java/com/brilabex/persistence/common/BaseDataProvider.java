package com.brilabex.persistence.common;

import com.brilabex.datastorage.IEntry;
import com.brilabex.exceptions.NotImplementedException;
import com.brilabex.persistence.provider.IDataProvider;

import java.io.Serializable;
import java.util.UUID;

/**
 * Provides default implementations for some IDataProvider methods.  @inheritdoc can be easily used for the provided implementations. 
 *
 * @param <T> The type of Entry stored in the Data Provider
 * @param <I> The type of ID used by the Data Provider
 */
public abstract class BaseDataProvider<T extends IEntry, I extends Serializable> implements IDataProvider<T,I> {

	/**
	 * Subclasses that support reindexing must override this.
	 */
	@Override
	public void reindex(ExecutionContext ctx) throws Exception {
		throw new NotImplementedException("This Data Provider does not support reindexing the underlying database through the Platform");
	}

	@Override
	public boolean idExists(I id, ExecutionContext ctx) throws Exception {
		// Relies on getEntryById returning null for a missing id. Any exception it throws
		// propagates.
		return getEntryById(id, ctx) != null;
	}

	@Override
	public void dispose(ExecutionContext ctx) throws Exception {
		// By default, disposing purges every entry of this provider.
		this.purgeEntries(ctx);
	}

	@Override
	public void initializeDataProvider(ExecutionContext ctx) throws Exception {
		
	}

    /**
     * Returns a random UUID string to serve as a new entry's id.
     */
    protected String generateEntryId() {
        return UUID.randomUUID().toString();
    }
}
