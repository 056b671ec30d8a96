package com.brilabex.websockets.xmpp;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

import java.io.IOException;

/** An interface implemented by remote tunneling implementations. */
@BrilabexExtensionApiClass(since={6, 6}, canExtendOrImplement=true)
public interface IRemoteTunnel extends Runnable
{
	/** @return true if the tunnel has an error. */
	@BrilabexExtensionApiMethod(since={6, 6})
	public boolean hasError();
	
	/** @return the result of the tunnel. */
	@BrilabexExtensionApiMethod(since={6, 6})
	public String getResult();
	
	/** @return true if the tunnel is ready for use.
	 * 
	 * @param timeout period to wait
	 */
	@BrilabexExtensionApiMethod(since={6, 6})
	public boolean isReady(int timeout);
	
	/** Stops the tunnel. */
	@BrilabexExtensionApiMethod(since={6, 6})
	public void stop() throws IOException;
	
	/** Writes data to the remote tunnel. */
	@BrilabexExtensionApiMethod(since={6, 6})
	public void write(byte[] data) throws IOException;
}
