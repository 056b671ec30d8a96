/*
 * Connects to the server through BaseClient, keeps the local virtual things keyed by binding name,
 * and answers the server's API requests for them. The constructor creates the optional
 * file-transfer, tunnel and content-loader managers only when the configuration enables them, then
 * registers this object as both endpoint observer and request handler. Things are stored by
 * bindThing and sent to the server in a bind request only while the endpoint is connected;
 * endpointOpened sends every stored name again on each opened connection, and shutdown unbinds
 * them before BaseClient shuts down. handleRequest finds the thing named by the request's entity
 * name, then dispatches on function type, characteristic and target to built-in services, an
 * enabled manager, or the thing itself.
 */
package com.brilabex.communications.client;

import static com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST;
import static com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_NOT_FOUND;
import static com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED;
import static com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_SUCCESS;

import com.brilabex.common.RESTAPIConstants.Characteristic;
import com.brilabex.common.RESTAPIConstants.Method;
import com.brilabex.common.exceptions.GenericHTTPException;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.interfaces.IDataShapeDefinitionProvider;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.UniqueID;
import com.brilabex.communications.client.connection.IClientConnectionFactory;
import com.brilabex.communications.client.things.SDKGatewayThing;
import com.brilabex.communications.client.things.VirtualThing;
import com.brilabex.communications.client.things.VirtualThingCollection;
import com.brilabex.communications.client.things.contentloader.ContentLoader;
import com.brilabex.communications.client.things.filetransfer.FileTransferManager;
import com.brilabex.communications.client.things.tunnels.TunnelManager;
import com.brilabex.communications.common.CommonServiceNames;
import com.brilabex.communications.common.contexts.APIRequestContext;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.endpoints.ICommunicationEndpointObserver;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.BindRequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.collections.DataShapeDefinitionCollection;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives and processes Remote Thing Protocol messages
 */
public class ConnectedThingClient extends BaseClient implements IRequestHandler, IDataShapeDefinitionProvider, ICommunicationEndpointObserver
{
    private static final Logger LOG = LoggerFactory.getLogger(ConnectedThingClient.class);
    
    /**
     * Holds every thing added by bindThing, keyed by binding name; handleRequest, bind, unbind and
     * getEdgeThings all look things up here, so a thing must be stored before its name is bound.
     */
    private VirtualThingCollection _virtualThings = new VirtualThingCollection();
    /**
     * Filled only by defineDataShapeDefinition and read through getDataShapeDefinition, which
     * serves the IDataShapeDefinitionProvider lookup.
     */
    private DataShapeDefinitionCollection _dataShapeDefinitions = new DataShapeDefinitionCollection();
    
    /**
     * These three managers stay null when their feature is disabled in the configuration; every
     * use checks both the configuration flag and null before calling into them.
     */
    private FileTransferManager _fileTransferManager;
    private TunnelManager       _tunnelManager;
    private ContentLoader       _contentLoader;
    
    /**
     * Constructor.
     * 
     * @param config the client configuration.
     * @throws Exception if there is an issue creating the Client.
     */
    public ConnectedThingClient(ClientConfigurator config) throws Exception
    {
        // A null factory tells BaseClient to use whatever connection factory the configurator
        // supplies.
        this(config, null);
    }

    /**
     * Constructor.
     * 
     * @param config the client configuration.
     * @param factory an alternative connection factory to use instead of any client configurator connection factory, specify null to not use.
     * @throws Exception if there is an issue creating the Client.
     */
    public ConnectedThingClient(ClientConfigurator config, IClientConnectionFactory factory) throws Exception
    {
        super(config, factory);
        
        // Each manager is created only when its flag is on; otherwise handleRequest answers its
        // services with STATUS_NOT_IMPLEMENTED.
        if (config.isFileTransferEnabled())
        {
            this._fileTransferManager = new FileTransferManager(this, config.getVirtualDirectories());
        }
        
        if (config.isTunnelsEnabled())
        {
            this._tunnelManager = new TunnelManager(config);
        }
        
        if (config.isContentLoaderEnabled())
        {   
            this._contentLoader = new ContentLoader();
        }

        // The gateway thing goes through bindThing, so it is stored like any other thing and is
        // bound now if the endpoint is already connected, or later by endpointOpened.
        if(this.hasGateway())
        {
            SDKGatewayThing sdkThing = new SDKGatewayThing(this.getGatewayName(), this);
            this.bindThing(sdkThing);
        }

        // Registering as observer makes endpointOpened run bindAllThings whenever a connection
        // opens, which covers things added while disconnected.
        getEndpoint().registerEndpointObserver(this);
        
        // Routes incoming APIRequestMessages to handleRequest.
        registerRequestHandler(this);
    }

    @Override
    public void start() throws Exception 
    {
        // Adds nothing to BaseClient; binding happens later, from endpointOpened, once a
        // connection is actually open.
        super.start();
    }

    // overrides the BaseClient shutdown() to unbind things and cleanly shutdown the tunnel manager
    @Override
    public void shutdown() throws Exception 
    {
        // Unbind and tunnel errors are only logged so that super.shutdown() still runs; an
        // exception from unbindAllThings also skips the tunnel manager shutdown, because both sit
        // in the same try.
        try 
        {
            //unbind things
            this.unbindAllThings();

            //shutdown the tunnel connections
            if (this._tunnelManager != null)
            {
                this._tunnelManager.shutdown();
            }
        } 
        catch (Exception e)
        {
            LOG.warn("Unable To unbind things.  Error: " + e.getMessage());
        }

        super.shutdown();
    }

    /**
     * Waits until the endpoint holds an open connection, which the endpoint monitor started by
     * start() establishes in the background.
     * 
     * @param timeout the longest wait in milliseconds.
     * @return true if connected within the timeout, false if the time ran out first.
     * @throws InterruptedException if the waiting thread is interrupted.
     */
    public boolean waitForConnection(int timeout) throws InterruptedException
    {
        // The deadline is fixed once, so the total wait stays near timeout however often the loop
        // wakes. With timeout 250 and no connection, it sleeps 100, 100, then 50 ms, and returns
        // false on the next pass; with timeout 0 it returns at once, true only if already
        // connected.
        long deadline = System.currentTimeMillis() + timeout;
        while (!isConnected())
        {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0)
            {
                return false;
            }
            // Caps each sleep at 100 ms so a new connection is noticed quickly, and never sleeps
            // past the deadline.
            Thread.sleep(Math.min(remaining, 100));
        }
        return true;
    }

    public DataShapeDefinitionCollection getDataShapeDefinitions()
    {
        // Returns the live collection, so changes made by callers affect later lookups.
        return _dataShapeDefinitions;
    }

    @Override
    public DataShapeDefinition getDataShapeDefinition(String name)
    {
        return getDataShapeDefinitions().get(name);
    }

    public VirtualThingCollection getThings()
    {
        return _virtualThings;
    }

    public VirtualThing getThing(String boundName)
    {
        return _virtualThings.get(boundName);
    }

    /**
     * Ignored without error when file transfer is disabled or no manager exists.
     */
    public void setVirtualDirectories(Map<String, Path> virtualDirectories)
    {
        if(this.getClientConfigurator().isFileTransferEnabled() && this._fileTransferManager != null)
        {
            this._fileTransferManager.setVirtualDirectories(virtualDirectories);
        }
    }
    
    /**
     * Adds a VirtualThing to the Client and binds it to the server if the client is currently connected.
     * 
     * @param thing The VirtualThing to bind.
     * @throws Exception If there is an issue binding the thing to the server.
     */
    public void bindThing(VirtualThing thing) throws Exception
    {
        // The thing is stored before binding because bind(List) looks each name up again to mark
        // it bound; if disconnected, only this store happens and endpointOpened binds it later.
        _virtualThings.put(thing.getBindingName(), thing);
        
        if (getEndpoint().isConnected())
        {
            // If the server rejects the bind, the exception propagates but the thing stays stored,
            // so the next opened connection tries again.
            bind(thing.getBindingName());
        }
    }
    
    public void unbindThing(VirtualThing thing) throws Exception
    {
        // Removed first, so unbind(List) finds no thing for this name and skips its bound flag;
        // its null check allows that.
        _virtualThings.remove(thing.getBindingName());
        
        if (getEndpoint().isConnected())
        {
            unbind(thing.getBindingName());
        }
    }
    
    public void bindAllThings() throws Exception
    {
        // Sends nothing when disconnected or when no things are stored, so an empty name list is
        // never sent.
        if (getEndpoint().isConnected() && CollectionUtilities.isNonEmpty(_virtualThings))
        {
            // Binds all the things to the Platform
            bind(_virtualThings.getBindingNames());
        }
    }

    public void unbindAllThings() throws Exception
    {
        if (getEndpoint().isConnected() && CollectionUtilities.isNonEmpty(_virtualThings))
        {
            unbind(_virtualThings.getBindingNames());
        }
    }

    public void defineDataShapeDefinition(String name, FieldDefinitionCollection fields)
    {
        // Wraps the fields in a new definition; a later call with the same name goes to the same
        // put.
        DataShapeDefinition dataShapeDefinition = new DataShapeDefinition(fields);
        _dataShapeDefinitions.put(name, dataShapeDefinition);
    }
    
    @Override
    public void handleRequest(APIRequestMessage request, ResponseMessage response) throws Exception
    {
        APIRequestContext context = request.getRequestContext();
        String thingName = context.getEntityName();
        // The request's entity name must match a stored binding name; an unknown name is rejected
        // with STATUS_NOT_FOUND before any dispatch.
        VirtualThing thing = getThing(thingName);          

        if (thing == null)
        {
            throw new InvalidRequestException("Thing [" + thingName + "] Does Not Exist", STATUS_NOT_FOUND);
        }
        
        // Only INVOKE, WRITE and QUERY are handled; any other function type reaches default and
        // returns without setting a result or throwing.
        switch (context.getFunctionType())
        {
            case INVOKE:
            {
                // only allow EXECUTE on services & events, but not on properties
                if(context.getCharacteristic() == Characteristic.Services || context.getCharacteristic() == Characteristic.Events)
                {
                    // Built-in targets are tested before the service-name sets and before the
                    // thing's own services, so a thing service named GetMetadata,
                    // NotifyPropertyUpdate or GetEdgeThings is never reached.
                    if (context.getTarget().equals("GetMetadata"))
                    {
                        response.getResponseContext().setResult(thing.createJSONMetadata());
                    }
                    else if (context.getTarget().equals("NotifyPropertyUpdate"))
                    {
                        //Note: do not set a return value!
                        
                        //notification from the server that the property subscriptions
                        //need to be synchronized on this agent 
                        thing.loadPropertySubscriptions();
                        thing.loadEventSubscriptions();
                        // Runs after both subscription lists are reloaded, and no result is set on
                        // the response.
                        thing.handleSynchronizeState();
                    }
                    else if((context.getTarget().equals("GetEdgeThings"))) 
                    {
                        // Answers with one row per stored thing, not only the thing named in the
                        // request.
                        response.getResponseContext().setResult(this.getEdgeThings()); 
                    }
                    else if (CommonServiceNames.TransferServices.contains(context.getTarget()))
                    {
                        // A transfer service call on a client without file transfer fails with
                        // STATUS_NOT_IMPLEMENTED rather than falling through to the thing.
                        if(getClientConfigurator().isFileTransferEnabled() && this._fileTransferManager != null)
                        {
                            response.getResponseContext().setResult(this._fileTransferManager.handleServiceRequest(context.getTarget(), context.getParameters()));
                        }
                        else 
                        {
                            throw new GenericHTTPException(thingName + " does not support file transfers.", STATUS_NOT_IMPLEMENTED);
                        }
                    } 
                    else if (CommonServiceNames.TunnelServices.contains(context.getTarget()))
                    {
                        if(getClientConfigurator().isTunnelsEnabled() && this._tunnelManager != null)
                        {
                            response.getResponseContext().setResult(this._tunnelManager.handleServiceRequest(context.getTarget(), context.getParameters()));
                        }
                        else
                        {
                            throw new GenericHTTPException(thingName + " does not support tunneling.", STATUS_NOT_IMPLEMENTED);
                        }                
                    } 
                    else if (CommonServiceNames.ContentLoaderServices.contains(context.getTarget()))
                    {
                        if(getClientConfigurator().isContentLoaderEnabled() && this._contentLoader != null)
                        {
                            response.getResponseContext().setResult(this._contentLoader.handleServiceRequest(context.getTarget(), context.getParameters()));
                        }
                        else
                        {
                            throw new GenericHTTPException(thingName + " does not support content loading.", STATUS_NOT_IMPLEMENTED);
                        }
                    } 
                    else
                    {
                        // Any target not matched above, on services or events, goes to the thing's
                        // own service handler, and its result becomes the response.
                        response.getResponseContext().setResult(thing.handleServiceRequest(context.getTarget(), context.getParameters()));
                    }                    
                }
                // otherwise, reject as a bad request
                else
                {
                    // Invoking a property, or any characteristic other than services and events,
                    // is rejected with STATUS_BAD_REQUEST.
                    throw new InvalidRequestException("Invalid Invocation Request on [" + context.getEntityName() + "] for [" + context.getCharacteristic() + "]", STATUS_BAD_REQUEST);
                }
                break;
            }
            
            case WRITE:
            {
                if (context.getCharacteristic() == Characteristic.Properties)
                {
                    // Writes return no result; only the property characteristic is accepted.
                    thing.handlePropertyWrite(context.getTarget(), context.getParameters());
                }
                else
                {
                    throw new InvalidRequestException("Invalid Write Request on [" + context.getEntityName() + "] for [" + context.getCharacteristic() + "]", STATUS_BAD_REQUEST);
                }
                break;
            }

            case QUERY:
            {                    
                if (context.getCharacteristic() == Characteristic.Properties)
                {
                    // Reads set the property value as the response result; other characteristics
                    // are rejected with STATUS_BAD_REQUEST.
                    response.getResponseContext().setResult(thing.handlePropertyRead(context.getTarget()));
                }
                else
                {
                    throw new InvalidRequestException("Invalid Read Request on [" + context.getEntityName() + "] for [" + context.getCharacteristic() + "]", STATUS_BAD_REQUEST);
                }
                break;
            }

            default:
            {
                break;
            }
        }
    }
    
    /**
     * Bind a thing to BrilaBex
     * @param thing the binding name of the thing
     */
    public void bind(String thing) throws Exception
    {  
        // Wraps the single name in a list so that one overload builds and sends every bind
        // request.
        List<String>bindings = new ArrayList<String>();
        bindings.add(thing);         
        this.bind(bindings);
    }
    
    /**
     * Bind things to BrilaBex
     * @param things the binding names of the things
     */
    public void bind(HashSet<String> things) throws Exception
    {  
        // Copies the set into a list; the order of names follows the set's iteration order.
        List<String>bindings = new ArrayList<String>();
        bindings.addAll(things);        
        this.bind(bindings);
    }
    
    /**
     * Bind things to BrilaBex
     * @param things the binding names of the things
     */
    public void bind(List<String> things) throws Exception
    {
        // Bind things with runtime
        BindRequestMessage bind = new BindRequestMessage();
        // Each bind request gets a new id from the global counter.
        bind.getRequestContext().setRequestId(UniqueID.globalCounter());
        bind.getRequestContext().setMethod(Method.BINDREQUEST);
        bind.getRequestContext().setNames(things);
        
        //set the other name and type
        if (StringUtilities.isNonEmpty(this.getClientConfigurator().getName()) && StringUtilities.isNonEmpty(this.getClientConfigurator().getType()))
        {
            // Gateway name and type are sent only when both are configured and non-empty, and the
            // gateway name is then added to the request's names; with things [a] and name gw1 the
            // request carries [a, gw1].
            bind.getRequestContext().setGatewayName(this.getClientConfigurator().getName());
            bind.getRequestContext().setGatewayType(this.getClientConfigurator().getType());
            bind.getRequestContext().getNames().add(bind.getRequestContext().getGatewayName());
        }

        // On any result code other than STATUS_SUCCESS an exception is thrown and no thing is
        // marked bound.
        ResponseMessage response = getEndpoint().sendRequest(bind);
        if (response.getResponseContext().getResultCode() != STATUS_SUCCESS)
        {
            throw new Exception("Could not bind things: " + response.getResponseContext().getResultMessage());
        }

        // Each name passed in must still be stored in _virtualThings, because getThing's result is
        // used here without a null check.
        for (String thingName : things) 
        {
            getThing(thingName).setBound(true);
        }
    }

    /**
     * Unbind a thing from BrilaBex
     * @param thing the binding name of the thing
     */
    public void unbind(String thing) throws Exception
    {  
        // A fixed-size list is enough here, because unbind(List) adds no names to it.
        this.unbind(Arrays.asList(thing));
    }
    
    /**
     * Unbind things from BrilaBex
     * @param things the binding names of the things
     */
    public void unbind(HashSet<String> things) throws Exception
    {  
        // Copies the set into an array and wraps it as a list; the order follows the set's
        // iteration.
        this.unbind(Arrays.asList(things.toArray(new String[0])));
    }
    
    /**
     * Unbind things from BrilaBex
     * @param things the binding names of the things
     */
    public void unbind(List<String> things) throws Exception
    {
        // Unbind things from the connected runtime
        BindRequestMessage bind = new BindRequestMessage();
        // Unlike bind, no gateway name or type is attached; only the given names are sent.
        bind.getRequestContext().setRequestId(UniqueID.globalCounter());
        bind.getRequestContext().setMethod(Method.UNBINDREQUEST);
        bind.getRequestContext().setNames(things);
        
        // A failed unbind throws before any bound flag is cleared.
        ResponseMessage response = getEndpoint().sendRequest(bind);
        if (response.getResponseContext().getResultCode() != STATUS_SUCCESS)
        {
            throw new Exception("Could not unbind things: " + response.getResponseContext().getResultMessage());
        }
        
        for (String thingName : things)
        {
            // the thing may already have been removed from the collection by unbindThing()
            VirtualThing unboundThing = getThing(thingName);
            if (unboundThing != null)
            {
                unboundThing.setBound(false);
            }
        }
    }

    @Override
    public void endpointOpened(CommunicationEndpoint endpoint)
    {
        LOG.info("Communications Endpoint Opened");
        
        try
        {
            // Runs on every opened connection, including reconnects, and resends all stored names;
            // errors are only logged so the endpoint's notification does not fail.
            bindAllThings();
        }
        catch (Exception e)
        {            
            LOG.error("Unable To Bind Things: " + e.getMessage());
        }
    }
    
    @Override
    public void endpointClosed(CommunicationEndpoint endpoint) 
    {
        // Bound flags are left as they were; the next endpointOpened rebinds everything.
        LOG.info("Communications Endpoint Closed");
    }
    
    private InfoTable getEdgeThings()
    {
        // Builds a six-column table; each row carries the thing's name, with fixed values in every
        // other column: host localhost, port 0, empty path and proto, keepalive 0.
        InfoTable it = new InfoTable();
        it.addField(new FieldDefinition("name", BaseTypes.STRING));
        it.addField(new FieldDefinition("host", BaseTypes.STRING));
        it.addField(new FieldDefinition("port", BaseTypes.NUMBER));
        it.addField(new FieldDefinition("path", BaseTypes.STRING));
        it.addField(new FieldDefinition("proto", BaseTypes.STRING));
        it.addField(new FieldDefinition("keepalive", BaseTypes.NUMBER));
        
        // One row per stored thing, in the collection's own iteration order.
        Iterator<String> thingNames = this._virtualThings.getNames().iterator();
        while(thingNames.hasNext()) 
        {
            String name = thingNames.next();
            ValueCollection row = new ValueCollection();
            row.put("name", new StringPrimitive(name));
            row.put("host", new StringPrimitive("localhost"));
            row.put("port", new NumberPrimitive(Integer.valueOf(0)));
            row.put("path", new StringPrimitive(""));
            row.put("proto", new StringPrimitive(""));
            row.put("keepalive", new NumberPrimitive(Integer.valueOf(0)));
            it.addRow(row);
        }
        
        return it;
    }

}
