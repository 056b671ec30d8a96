/*
 * Receives websocket frames for one client connection, decodes binary frames into Brilabex
 * messages for the IClientConnection, and checks liveness with idle pings. The handshake-complete
 * event signals the notifier and marks the handler active. An idle event sends a ping and
 * schedules a check pingTimeout milliseconds later that closes the connection if no frame was read
 * meanwhile. Every frame read sets the pong flag, so ordinary traffic counts as a pong.
 * channelInactive reports closeReceived only after the handshake completed and while a connection
 * is still attached.
 */
package com.brilabex.communications.client.connection.netty;

import com.brilabex.communications.client.connection.IClientConnection;
import com.brilabex.communications.common.messaging.BrilabexMessage;
import com.brilabex.communications.common.messaging.BrilabexMessageFactory;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.ssl.SslHandshakeCompletionEvent;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.internal.OneTimeTask;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Netty inbound handler for the client websocket, delegating received messages to the IClientConnection.
 */
public final class BrilabexClientConnectionHandler extends SimpleChannelInboundHandler<WebSocketFrame>
{
	private static final Logger _logger = LoggerFactory.getLogger(BrilabexClientConnectionHandler.class);

	/**
	 * Signalled when the websocket handshake completes; it is called without a null check, so it
	 * must be set by the time that event arrives.
	 */
	private NettyClientConnectionFactory.HandshakeCompletionNotifier	_handshakeCompletionNotifier = null;
	private NettyClientConnectionFactory.HandshakeCompletionNotifier getHandshakeCompletionNotifier()
	{
		return _handshakeCompletionNotifier;
	}
	
	private IClientConnection _connection = null;
	private IClientConnection getConnection()
	{
		return _connection;
	}
	
	/**
	 * Milliseconds between sending an idle ping and checking for a pong; with the default 0 the
	 * check is scheduled with no delay.
	 */
	private int pingTimeout;
	/**
	 * True from handshake completion until the channel goes inactive; it stops closeReceived from
	 * firing for a channel whose websocket was never established.
	 */
	private boolean isActive = false;
	private PongMonitor _pongMonitor;
	
	BrilabexClientConnectionHandler(IClientConnection connection, NettyClientConnectionFactory.HandshakeCompletionNotifier notifier)
	{
		// This class is delegate for the IClientConnection
		_connection = connection;
		_handshakeCompletionNotifier = notifier;
		
		// Create the PongMonitor
		_pongMonitor = new PongMonitor();
		
	}

	/**
	 * Detaching the connection means a later channelInactive no longer calls closeReceived on it.
	 */
	void closeConnection()
	{
		if(getConnection() != null)
		{
			_connection = null;
		}
	}

	@Override
    public void userEventTriggered (ChannelHandlerContext ctx, Object evt) throws Exception 
    {
        // The protocol handler fires this user event; only HANDSHAKE_COMPLETE is acted on.
        if (evt instanceof WebSocketClientProtocolHandler.ClientHandshakeStateEvent) 
        {
            WebSocketClientProtocolHandler.ClientHandshakeStateEvent e = (WebSocketClientProtocolHandler.ClientHandshakeStateEvent) evt;
            if(e == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_COMPLETE)
            {
            	// the handshake is complete the websocket has been created
            	if(_logger.isDebugEnabled())
            	{
            		_logger.debug("[ClientHandler: {}] Client websocket handshake is complete", this.hashCode());
            	}
            	getHandshakeCompletionNotifier().signal();
            	isActive = true;
            }
        } else
		if(evt instanceof IdleStateEvent)
		{
			// when the channel becomes idle -- send a PING, expect a PONG... -- no PONG-> disconnect
			if(_logger.isDebugEnabled())
			{
				_logger.debug("[ClientHandler: {}] Client has been idle, sending websocket ping with timeout {} ...", this.hashCode(), pingTimeout);
			}
			PingWebSocketFrame pingFrame = new PingWebSocketFrame();
			_pongMonitor.setPongReceived(false);
			// CLOSE_ON_FAILURE closes the channel if the ping cannot be written.
			ctx.writeAndFlush(pingFrame).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);

			//schedule the channel monitor
			ctx.executor().schedule(new OneTimeTask()
			{
				@Override
				public void run() {
					boolean pongReceived = _pongMonitor.getPongReceived();
					if(pongReceived)
					{
						// all is well no need to do anything
						_logger.debug("[ClientHandler: {}] PONG has been received", this.hashCode());
					} else {
						// Disconnect the client forcefully
						_logger.debug("[ClientHandler: {}] PONG not received", this.hashCode());
						try
						{
							// Closing through the connection rather than the channel lets the
							// connection run its own shutdown.
							_connection.close();
						}
						catch(Exception e)
						{
							_logger.debug("[ClientHandler: {}] Error closing connection", e);
						}
					}
				}
			}, pingTimeout, TimeUnit.MILLISECONDS);
			
			// reset the pong reception
			_pongMonitor.setPongReceived(false);
		}
		else
		if(evt instanceof SslHandshakeCompletionEvent)
		{
			SslHandshakeCompletionEvent e = (SslHandshakeCompletionEvent) evt;
			// A failed TLS handshake is only logged here; the event carries the failure cause.
			if(e != SslHandshakeCompletionEvent.SUCCESS)
			{
				_logger.warn("[ClientHandler: {}] SSLHandshake Exception, websocket not created: ", this.hashCode(), e.cause());
			}
		}
    }
	
	public int getPingTimeout() {
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout) {
		this.pingTimeout = pingTimeout;
	}
	
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception
	{
		Channel channel = ctx.channel();
		if(_logger.isDebugEnabled())
		{
			_logger.debug("WebSocket Channel is connected [is open: {}]", channel.isOpen());
		}
		super.channelActive(ctx);
	}
	
	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception
	{
		if(_logger.isTraceEnabled())
		{
			_logger.trace("[ClientHandler: {}] WebSocket Channel is inactive, firing closeReceived on Connection", this.hashCode());
		}
		
		// Both conditions must hold: the handshake must have completed, and closeConnection must
		// not have detached the connection.
		if(isActive && getConnection() != null)
		{
			getConnection().closeReceived();
		}
		isActive = false;
		super.channelInactive(ctx);
	}

	@Override
	protected void channelRead0(ChannelHandlerContext context, WebSocketFrame message) throws Exception
	{	
		if(message instanceof BinaryWebSocketFrame)
		{
        	BinaryWebSocketFrame binaryMessage = (BinaryWebSocketFrame)message;
        	ByteBuf rawMessage = binaryMessage.content();
        	byte[] buffer = null;
	        BrilabexMessage decodedMessage = null;
	
	        // copy the readable bytes out of the ByteBuf unless its backing array holds exactly the message
	        if(!rawMessage.hasArray() || rawMessage.arrayOffset() != 0 || rawMessage.readerIndex() != 0
	        		|| rawMessage.array().length != rawMessage.readableBytes())
	        {
	        	int size = rawMessage.readableBytes();
	        	buffer = new byte[size];
	        	rawMessage.readBytes(buffer);
	        }else{
	        	buffer = rawMessage.array();
	        }
	        
	        // transform the byte[] into a BrilabexMessage
	        decodedMessage = BrilabexMessageFactory.fromBinary(buffer);
	        
	        // all is well -- notify the Connection
	    	if(_logger.isTraceEnabled())
	    	{
	    		_logger.trace("[ClientHandler: {}] Brilabex Message received on websocket connection {}", this.hashCode(), decodedMessage);
	    	}
	        // Decoding happens before the connection is notified, so a decode exception leaves the
	        // pong flag unset and goes to exceptionCaught.
	        getConnection().messageReceived(decodedMessage);
		} 
		else if(message instanceof CloseWebSocketFrame)
		{
			if(_logger.isTraceEnabled())
			{
				_logger.trace("[ClientHandler: {}] CloseWebSocket message received on websocket", this.hashCode());
			}
		} 
		else
		{
			_logger.warn("unsupported WebSocketFrame [frame: {}], ignoring", message.toString());
		}
		// Close frames and unsupported frames reach this point too, so they also count as a pong.
		_logger.debug("Channel Read interpreted as PONG");
		_pongMonitor.setPongReceived(true);
		return;
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception
	{
		// Only the cause message is logged; this method does not itself close the channel or the
		// connection.
		_logger.error("WebSocket error: {}, closing connection!", cause.getMessage());
	}
	/**
	 * Exposes the monitor so the pong flag can be read or set outside the event handlers.
	 */
	public PongMonitor getPongMonitor() {
		return _pongMonitor;
	}
	
}
