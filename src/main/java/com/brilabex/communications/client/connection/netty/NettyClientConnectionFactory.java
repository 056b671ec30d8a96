/*
 * Opens websocket client connections with Netty and wraps each channel in a connection object that
 * the rest of the client uses to send frames and to receive messages. A Builder collects the
 * settings, and the constructor creates the I/O event loop group and, when asked for, a separate
 * group that runs the connection handler. createConnection builds a pipeline for each channel:
 * optional TLS, HTTP codec and aggregator, pong monitor, websocket handshake, frame aggregator,
 * idle timer and connection handler. It connects and then blocks on a latch, signalled through the
 * notifier given to the handler, and only then attaches the channel to the connection. close()
 * shuts down the groups that every connection of the factory shares.
 */
package com.brilabex.communications.client.connection.netty;

import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.communications.client.connection.IClientConnection;
import com.brilabex.communications.client.connection.IClientConnectionFactory;
import com.brilabex.communications.common.connections.netty.PipelineConstants;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.messaging.BrilabexMessage;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.oio.OioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.channel.socket.oio.OioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens websocket connections with Netty. All connections of one factory share its I/O threads;
 * close() releases them.
 */
public final class NettyClientConnectionFactory implements IClientConnectionFactory
{
	private static final Logger _logger = LoggerFactory.getLogger(NettyClientConnectionFactory.class);

	/** Seconds of inactivity before a connection is pinged, when the caller gives none. */
	private final int _idlePingRate;
	/** Milliseconds allowed for the TCP connect and for the websocket handshake. */
	private final int _connectTimeout;
	/** Milliseconds to wait for any frame after a ping before the connection is closed. */
	private final int _pingTimeout;
	/**
	 * Largest frame payload the handshaker accepts and the largest message the frame aggregator
	 * builds, in bytes; 8192 unless set.
	 */
	private final int _maxMessageSize;
	/**
	 * Chooses the blocking OIO event loop and socket channel instead of NIO; the constructor and
	 * the bootstrap both read it, so group and channel type always match.
	 */
	private final boolean _useOIO;
	private final EventLoopGroup _ioGroup;
	/**
	 * Null when the dispatching thread count is 0 or less; the connection handler then runs on the
	 * I/O threads.
	 */
	private final EventExecutorGroup _dispatchingGroup;

	private NettyClientConnectionFactory(Builder builder)
	{
		_idlePingRate = builder._idlePingRate;
		_connectTimeout = builder._connectTimeout;
		_pingTimeout = builder._pingTimeout;
		_maxMessageSize = builder._maxMessageSize;
		_useOIO = builder._useOIO;
		// The groups are created per factory, so each factory owns its threads until close() is
		// called.
		_ioGroup = _useOIO ? new OioEventLoopGroup(builder._ioThreadCount) : new NioEventLoopGroup(builder._ioThreadCount);
		_dispatchingGroup = builder._dispatchingThreadCount > 0 ? new DefaultEventExecutorGroup(builder._dispatchingThreadCount) : null;
	}

	@Override
	public IClientConnection createConnection(String id, URI uri, int idlePingRate, boolean ignoreSSLErrors) throws Exception
	{
		final NettyClientConnection connection = new NettyClientConnection(id);
		final HandshakeCompletionNotifier notifier = new HandshakeCompletionNotifier();
		// One handler, notifier and connection per call; the handler gets the notifier so that the
		// end of the handshake can release the waiting thread below.
		final BrilabexClientConnectionHandler handler = new BrilabexClientConnectionHandler(connection, notifier);
		handler.setPingTimeout(_pingTimeout);

		// The comparison ignores case; any other scheme, including ws or none, gives a plain TCP
		// connection.
		final boolean secure = "wss".equalsIgnoreCase(uri.getScheme());
		final String host = uri.getHost();
		final int port = (uri.getPort() != -1) ? uri.getPort() : (secure ? 443 : 80);
		// A positive rate from the caller wins; 0 or less falls back to the factory value, so
		// idlePingRate 0 with the defaults gives 480 seconds.
		final int pingRate = (idlePingRate > 0) ? idlePingRate : _idlePingRate;

		SslContext sslContext = null;
		if (secure)
		{
			SslContextBuilder sslBuilder = SslContextBuilder.forClient();
			if (ignoreSSLErrors)
			{
				// Accepts any server certificate; the host name check in the initializer is
				// skipped in this case too.
				sslBuilder.trustManager(InsecureTrustManagerFactory.INSTANCE);
			}
			sslContext = sslBuilder.build();
		}
		// Effectively final copy, needed because the anonymous initializer below captures it.
		final SslContext ssl = sslContext;

		Bootstrap bootstrap = new Bootstrap()
				.group(_ioGroup)
				.channel(_useOIO ? OioSocketChannel.class : NioSocketChannel.class)
				.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, _connectTimeout)
				.handler(new ChannelInitializer<Channel>()
				{
					@Override
					protected void initChannel(Channel channel) throws Exception
					{
						ChannelPipeline pipeline = channel.pipeline();
						if (ssl != null)
						{
							// The engine is given the server host and port so that the name check
							// set up below has a peer name to compare.
							SslHandler sslHandler = ssl.newHandler(channel.alloc(), host, port);
							if (!ignoreSSLErrors)
							{
								SSLParameters sslParams = sslHandler.engine().getSSLParameters();
								// With "HTTPS" endpoint identification, the TLS handshake fails
								// when the server certificate does not name the host.
								sslParams.setEndpointIdentificationAlgorithm("HTTPS");
								sslHandler.engine().setSSLParameters(sslParams);
							}
							// The TLS handler goes first, so every handler after it works on plain
							// bytes.
							pipeline.addLast(PipelineConstants.ClientSslHandler, sslHandler);
						}
						pipeline.addLast(PipelineConstants.HttpClientCodec, new HttpClientCodec());
						// Joins the parts of the HTTP handshake response into one message for the
						// websocket protocol handler.
						pipeline.addLast(PipelineConstants.HttpAggregator, new HttpObjectAggregator(PipelineConstants.DefaultValues.MaxHttpRequestSize));
						// Must stay ahead of the protocol handler so that it sees pong frames
						// before they are dropped.
						pipeline.addLast(handler.getPongMonitor());
						pipeline.addLast(PipelineConstants.WebSocketClientProtocolHandler, new WebSocketClientProtocolHandler(
								WebSocketClientHandshakerFactory.newHandshaker(uri, WebSocketVersion.V13, null, false, new DefaultHttpHeaders(), _maxMessageSize)));
						// Fragmented messages are joined into one frame of at most _maxMessageSize
						// bytes.
						pipeline.addLast(PipelineConstants.WebSocketAggregator, new WebSocketFrameAggregator(_maxMessageSize));
						// Reader and writer timeouts are 0, so they are off; an all-idle event
						// fires after pingRate seconds with neither reads nor writes and reaches
						// the connection handler.
						pipeline.addLast(PipelineConstants.ClientIdleHandler, new IdleStateHandler(0, 0, pingRate, TimeUnit.SECONDS));
						if (_dispatchingGroup != null)
						{
							// With an executor group, the handler's callbacks run on that group's
							// threads, so slow message handling does not hold an I/O thread.
							pipeline.addLast(_dispatchingGroup, PipelineConstants.ClientConnectionHandler, handler);
						}
						else
						{
							pipeline.addLast(PipelineConstants.ClientConnectionHandler, handler);
						}
					}
				});

		// Blocks until the TCP connect ends; a failed connect, or one that exceeds
		// CONNECT_TIMEOUT_MILLIS, is thrown here.
		Channel channel = bootstrap.connect(host, port).sync().channel();
		// The handshake gets its own _connectTimeout, so with the defaults opening can take up to
		// about 10 s for the connect plus 10 s for the handshake.
		if (!notifier.await(_connectTimeout))
		{
			channel.close();
			throw new Exception("Websocket handshake with " + uri + " did not complete within " + _connectTimeout + " ms");
		}
		// Until this runs, every send through getOpenChannel throws because no channel is set.
		connection.open(channel, handler);

		if (_logger.isDebugEnabled())
		{
			_logger.debug("Opened websocket connection [id: {}, uri: {}]", id, uri);
		}
		return connection;
	}

	@Override
	public void close()
	{
		// shutdownGracefully does not wait for the threads to end; every connection on these
		// groups stops with them.
		_ioGroup.shutdownGracefully();
		if (_dispatchingGroup != null)
		{
			_dispatchingGroup.shutdownGracefully();
		}
	}

	/**
	 * Lets the thread opening a connection wait for the end of the websocket handshake.
	 */
	static final class HandshakeCompletionNotifier
	{
		/**
		 * A count of 1: the first signal releases every waiter, and later signals change nothing.
		 */
		private final CountDownLatch _handshakeComplete = new CountDownLatch(1);

		void signal()
		{
			_handshakeComplete.countDown();
		}

		/**
		 * Returns true if the signal came before or during the wait and false when the timeout
		 * runs out.
		 */
		boolean await(long timeoutMillis) throws InterruptedException
		{
			return _handshakeComplete.await(timeoutMillis, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * A websocket connection on a Netty channel.
	 */
	private static final class NettyClientConnection implements IClientConnection
	{
		private String _id;
		/**
		 * Volatile because I/O threads and callers use these fields; each method copies a field
		 * into a local before checking it, so the value cannot change between check and use.
		 */
		private volatile Channel _channel = null;
		private volatile BrilabexClientConnectionHandler _handler = null;
		private volatile CommunicationEndpoint _endpoint = null;

		NettyClientConnection(String id)
		{
			_id = id;
		}

		/**
		 * Called only after the handshake has completed.
		 */
		void open(Channel channel, BrilabexClientConnectionHandler handler)
		{
			_channel = channel;
			_handler = handler;
		}

		@Override
		public String getId()
		{
			return _id;
		}

		@Override
		public void setId(String value)
		{
			_id = value;
		}

		@Override
		public void setCommunicationEndpoint(CommunicationEndpoint endpoint)
		{
			_endpoint = endpoint;
		}

		@Override
		public boolean isConnected()
		{
			Channel channel = _channel;
			return channel != null && channel.isActive();
		}

		@Override
		public void close() throws Exception
		{
			Channel channel = _channel;
			// The handler is told first; then a close frame is sent and the close of the channel
			// is awaited.
			if (_handler != null)
			{
				_handler.closeConnection();
			}
			if (channel != null && channel.isActive())
			{
				channel.writeAndFlush(new CloseWebSocketFrame());
				channel.close().sync();
			}
			// Runs even when the channel was already inactive, so the endpoint always drops the
			// connection.
			unregister();
		}

		@Override
		public void ping() throws Exception
		{
			// Each send waits for its write to finish, and a failed write is thrown to the caller.
			getOpenChannel().writeAndFlush(new PingWebSocketFrame()).sync();
		}

		@Override
		public void sendTextMessage(String message) throws Exception
		{
			getOpenChannel().writeAndFlush(new TextWebSocketFrame(message)).sync();
		}

		@Override
		public void sendBinaryMessage(byte[] message) throws Exception
		{
			getOpenChannel().writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(message))).sync();
		}

		@Override
		public void sendBinaryMessage(FastByteArrayOutputStream stream) throws Exception
		{
			// Wraps only the first getSize() bytes of the stream's array; because the write is
			// awaited, the array is no longer read once this returns.
			getOpenChannel().writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(stream.getByteArray(), 0, stream.getSize()))).sync();
		}

		@Override
		public void messageReceived(BrilabexMessage message)
		{
			// A local copy, because unregister may clear the field on another thread.
			CommunicationEndpoint endpoint = _endpoint;
			if (endpoint == null)
			{
				_logger.warn("Message received on connection {} that has no endpoint, ignoring: {}", _id, message);
				return;
			}
			try
			{
				// Exceptions from the endpoint are logged and not passed back to the transport
				// thread.
				endpoint.messageReceived(message);
			}
			catch (Exception e)
			{
				_logger.error("Error processing message received on connection {}: {}", _id, e.getMessage(), e);
			}
		}

		@Override
		public void closeReceived()
		{
			unregister();
		}

		/**
		 * Removes this connection from its endpoint; an endpoint that does not hold it only logs.
		 */
		private void unregister()
		{
			CommunicationEndpoint endpoint = _endpoint;
			// Cleared before unregistering, so a second call (close after closeReceived) finds
			// null and does nothing.
			_endpoint = null;
			if (endpoint != null)
			{
				try
				{
					endpoint.unregisterConnection(this);
				}
				catch (Exception e)
				{
					_logger.warn("Unable to unregister connection {}: {}", _id, e.getMessage());
				}
			}
		}

		private Channel getOpenChannel() throws Exception
		{
			Channel channel = _channel;
			if (channel == null || !channel.isActive())
			{
				throw new Exception("Connection " + _id + " is not open");
			}
			return channel;
		}

		@Override
		public String toString()
		{
			return "NettyClientConnection [id=" + _id + ", connected=" + isConnected() + "]";
		}
	}

	/**
	 * Builds a factory; every setting left unset, or set to null, keeps its default.
	 */
	public static final class Builder
	{
		/**
		 * Defaults: 480 s idle ping rate, 10000 ms connect and ping timeouts, 8192 byte messages;
		 * the setters check no ranges.
		 */
		private int _idlePingRate = 480;
		private int _connectTimeout = 10000;
		private int _pingTimeout = 10000;
		private int _ioThreadCount = PipelineConstants.DefaultValues.IoThreadCount;
		private int _dispatchingThreadCount = PipelineConstants.DefaultValues.DispatchingThreadCount;
		private int _maxMessageSize = 8192;
		private boolean _useOIO = PipelineConstants.DefaultValues.UseOIO;

		public Builder setIdlePingRate(Integer value)
		{
			if (value != null) _idlePingRate = value;
			return this;
		}

		public Builder setConnectTimeout(Integer value)
		{
			if (value != null) _connectTimeout = value;
			return this;
		}

		public Builder setPingTimeout(Integer value)
		{
			if (value != null) _pingTimeout = value;
			return this;
		}

		public Builder setIoThreadCount(Integer value)
		{
			if (value != null) _ioThreadCount = value;
			return this;
		}

		public Builder setDispatchingThreadCount(Integer value)
		{
			if (value != null) _dispatchingThreadCount = value;
			return this;
		}

		public Builder setMaxMessageSize(Integer value)
		{
			if (value != null) _maxMessageSize = value;
			return this;
		}

		public Builder useOIO(Boolean value)
		{
			if (value != null) _useOIO = value;
			return this;
		}

		public NettyClientConnectionFactory build()
		{
			return new NettyClientConnectionFactory(this);
		}
	}
}
