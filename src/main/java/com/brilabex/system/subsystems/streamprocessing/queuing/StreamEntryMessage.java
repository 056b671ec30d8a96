/*
 * Carries one stream entry through a queue along with its stream name, a flag marking it as a
 * delete, and a retry counter that starts at zero and is only ever raised here.
 */
package com.brilabex.system.subsystems.streamprocessing.queuing;

import com.brilabex.datastorage.IEntry;

public final class StreamEntryMessage<T extends IEntry> {
	private String _streamName;
	private T _streamEntry;
	private boolean _isDelete = false;

	private int _retryCount = 0;

	public StreamEntryMessage(String name, T entry) {
		_streamName = name;
		_streamEntry = entry;
		_isDelete = false;
	}
	
	public StreamEntryMessage(String name, T entry, boolean isDelete) {
		_streamName = name;
		_streamEntry = entry;
		_isDelete = isDelete;
	}

	public boolean isDelete() {
		return _isDelete;
	}
	
	public String getStreamName() {
		return _streamName;
	}
	
	public T getStreamEntry() {
		return _streamEntry;
	}
	
	public int getRetryCount() {
		return _retryCount;
	}
	
	/**
	 * Nothing here caps the count; callers compare it against their own limit.
	 */
	public void incrementRetryCount() {
		_retryCount ++;
	}
	
}
