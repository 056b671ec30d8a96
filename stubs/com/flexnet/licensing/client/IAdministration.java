package com.flexnet.licensing.client;

import com.flexnet.lm.FlxException;

/**
 * Stand-in for the FlexNet licensing client: administration of the client's licence storage.
 */
public interface IAdministration {
	enum AdminDeleteSourceOption {
		DELETE_TRIAL_STORAGE
	}

	void delete(AdminDeleteSourceOption option) throws FlxException;
}
