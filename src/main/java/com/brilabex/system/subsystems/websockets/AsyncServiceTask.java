package com.brilabex.system.subsystems.websockets;

import com.brilabex.communications.common.ObjectToString;
import com.brilabex.logging.LogUtilities;
import com.brilabex.things.connected.RemoteThing;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task object that wraps a service call on a remote thing so it can be run asynchronously
 */
public final class AsyncServiceTask implements Callable<InfoTable>
{
    /**
     * Messages are logged under the WSCommunicationsSubsystem logger category, not under this
     * class.
     */
    private static final Logger LOG = LoggerFactory.getLogger(WSCommunicationsSubsystem.class);

    private RemoteThing thing;
    private String service;
    private ValueCollection params;
    private BaseTypes resultType;

    public AsyncServiceTask(RemoteThing thing, String serviceName, ValueCollection params, BaseTypes resultType) throws Exception
    {
        this.thing = thing;
        this.service = serviceName;
        this.params = params;
        this.resultType = resultType;
    }

    /**
     * Invoke the service and return the result info table
     *
     * @return result InfoTable, or null if the service call failed
     * @throws Exception
     */
    @Override
    public InfoTable call() throws Exception
    {
        // Stays null when callService throws, so a Future for this task completes normally with
        // null instead of an ExecutionException.
        InfoTable it = null;

        try
        {
            // invoke and get results
            it = thing.callService(service, params, resultType);
        }
        catch (Exception e)
        {
            // The failure is logged and swallowed. Callers can only detect it by checking for a
            // null result.
            LOG.warn("Could not dispatch async service request [{}] : {}", service, e.getMessage());
            LogUtilities.logExceptionDetails(this.getClass(), e);
        }

        return it;
    }


    @Override
    public String toString()
    {
        ObjectToString buf = new ObjectToString(this);
        // Requires a non-null thing; toString dereferences it for the name and identifier.
        buf.append("thing", this.thing.getName());
        buf.append("identifier", this.thing.getEffectiveIdentifier());
        buf.append("service", this.service);
        return buf.toString();
    }


}
