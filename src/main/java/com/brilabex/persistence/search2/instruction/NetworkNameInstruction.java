/*
 * Holds a non-null network name and its hints; clone creates a new instance with the same name and
 * hint list and carries over the support state.
 */
package com.brilabex.persistence.search2.instruction;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.persistence.search2.hint.IHint;

import java.util.List;

/**
 * Instruction for network name.
 *
 */
public class NetworkNameInstruction extends Instruction implements Cloneable{
	
	private final String networkName;
	
	/**
	 * @param networkName
	 * @param hints
	 */
	public NetworkNameInstruction(String networkName, List<IHint> hints){
		super(hints);
		
		// Only null is rejected; an empty name is kept as given.
		ArgumentValidator.validateNotNull(networkName, "Argument [networkName] can not be null.");		
		
		this.networkName = networkName;
	}

	/**
	 * @return the networkName
	 */
	public String getNetworkName() {
		return this.networkName;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		NetworkNameInstruction networkNameInstruction = new NetworkNameInstruction(this.getNetworkName(), this.getHints());
		// Needed because the constructor resets the state to INITIALIZED.
		networkNameInstruction.setSupportState(getSupportState());
		return networkNameInstruction;
	}
}
