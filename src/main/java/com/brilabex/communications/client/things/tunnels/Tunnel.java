package com.brilabex.communications.client.things.tunnels;

import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.communications.common.SecurityClaims;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This represents a tunnel running on the client side.
 * <p>
 * A tunnel has a local endpoint connection to an application on the client side and a websocket connection to the platform.
 * <p>
 * When the connected thing client receives a message from the application side of the tunnel, it forwards it over the platform side of the tunnel as Base64 encoded text.
 */
public class Tunnel
{

  private enum TunnelEvent
  {
    BOUND, OPEN, CLOSE, ERROR
  };

  private static final Logger logger = LoggerFactory.getLogger(Tunnel.class);

  private String tID;

  private String proto;
  private String path;
  private String host;
  private int port;
  private int readTimeout;
  private int idleTimeout;

  private int chunkSize;

  private boolean ignoreSSLErrors;

  private SecurityClaims securityClaims;

  private Bootstrap bootstrap;

  private NioEventLoopGroup group;

  private Channel appChannel; // Connection to application
  private Channel platformChannel; // Websocket to platform

  private Semaphore isDone;

  private CountDownLatch readyCountdown; // set to 0 once tunnel is ready to tx data

  private boolean isAppConnected;

  private TunnelListener tunnelListener;

  private String errorMsg;

  private long startupExpiration;

  private boolean closed = false;

  private AtomicLong lastActive;

  private int connectTimeout;

  private URI platformURI;

  private int numConnects;

  private int startupTimeout;

  public static final int PING_RATE = 50000;
  public static final int STARTUP_TIMEOUT = 90000;

  /**
   * Instantiates a new tunnel.
   *
   * @param proto
   *          the proto
   * @param host
   *          the host
   * @param port
   *          the tunnel connection port
   * @param path
   *          the path
   * @param platformConfig
   *          the client configuration providing the platform URI, connect timeout, security claims and SSL settings
   * @param tID
   *          the t id
   * @param startupTimeout
   *          the startup timeout in ms
   * @param idleTimeout
   *          the idle timeout
   * @param readTimeout
   *          the read timeout
   * @param chunkSize
   *          the max size to read/write from/to the local endpoint
   * @param numConnects
   *          the number of http connects
   * @throws Exception
   *           the exception
   */
  public Tunnel(String proto, String host, int port, String path, ClientConfigurator platformConfig, String tID, int startupTimeout, int idleTimeout, int readTimeout, int chunkSize,
      int numConnects) throws Exception
  {
    this.proto = proto;
    this.host = host;
    this.path = path;
    this.port = port;
    this.tID = tID;
    platformURI = platformConfig.toUri();
    this.connectTimeout = platformConfig.getConnectTimeout();
    this.chunkSize = chunkSize;
    this.startupTimeout = startupTimeout;
    this.readTimeout = readTimeout;
    this.idleTimeout = idleTimeout;
    this.securityClaims = platformConfig.getSecurityClaims();
    this.ignoreSSLErrors = platformConfig.ignoreSSLErrors();
    this.numConnects = numConnects;
    isDone = new Semaphore(0);
    // One count comes from setAppChannel and one from setPlatformChannel. Extra countDown calls
    // past zero have no effect.
    readyCountdown = new CountDownLatch(2); // we need both sides connected

    // Absolute deadline in epoch ms. For example, startupTimeout 90000 at time T gives T + 90000,
    // which bind's timeout thread compares against the clock.
    this.startupExpiration = System.currentTimeMillis() + this.startupTimeout;
    this.isAppConnected = false;
    this.appChannel = null;
    this.platformChannel = null;

    try
    {
      connect();
      this.lastActive = new AtomicLong(System.currentTimeMillis());
    }
    catch (InterruptedException e)
    {
      // An interrupted connect wait fails construction, so no tunnel exists without lastActive
      // set.
      throw new TunnelException("Connection interrupted", e);
    }

    logger.info("Initialized new " + this);

    // numConnects is decremented only here. A plain close() acts only at zero, so it shuts the
    // tunnel only if the constructor got 1: 1 becomes 0, 2 becomes 1 and leaves it open, 0 becomes
    // -1 and needs close(true).
    this.numConnects--;
  }

  /**
   * Create a Netty bootstrap connection to THE TUNNEL ENDPOINT
   * 
   * @return true if the connection attempt completed within the connect timeout
   * @throws InterruptedException
   */
  public boolean connect() throws InterruptedException
  {
    // Every call builds a fresh bootstrap; the event loop group is created once and shared. bind
    // uses that group, so connect must have run first; the constructor does that.
    bootstrap = new Bootstrap();
    if (group == null)
    {
      group = new NioEventLoopGroup();
    }
    bootstrap.group(group);

    bootstrap.channel(NioSocketChannel.class);

    AppDataHandler dh = new AppDataHandler(this);

    bootstrap.handler(new ChannelInitializer<Channel>()
    {

      @Override
      protected void initChannel(Channel ch) throws Exception
      {
        ch.pipeline().addLast(dh);
      }

    });
    // Connect to the local tunnel endpoint.
    boolean isConn = bootstrap.connect(host, port).await(connectTimeout, TimeUnit.MILLISECONDS);

    logger.debug("Connected: " + isConn);

    // await is true once the connect attempt completes within connectTimeout, whether it succeeded
    // or failed. It is false only on timeout.
    return isConn;
  }

  /**
   * Gets the platform platformURI.
   *
   * @return the platform platformURI
   */
  public URI getPlatformURI()
  {
    return platformURI;
  }

  @Override
  public int hashCode()
  {
    // Identity is the tID alone. Tunnels with the same tID are equal whatever their other fields.
    return tID.hashCode();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    if (getClass() != obj.getClass())
    {
      return false;
    }
    Tunnel other = (Tunnel) obj;
    if (tID == null)
    {
      if (other.tID != null)
      {
        return false;
      }
    }
    else if (!tID.equals(other.tID))
    {
      return false;
    }
    return true;
  }

  public boolean hasError()
  {
    return errorMsg != null;
  }

  public String getErrorMessage()
  {
    // Never returns null. Use hasError to tell "no error" apart from an empty message.
    return errorMsg == null ? "" : errorMsg;
  }

  /**
   * Gets the time (in ms since the epoch) at which waiting for the client connection times out
   * 
   * @return
   */
  public long getStartupExpiration()
  {
    return startupExpiration;
  }

  public boolean isClientConnected()
  {
    return isAppConnected;
  }

  /**
   * Sets the error message, and closes the tunnel.
   * 
   * @param msg
   */
  public void setErrorMessage(String msg)
  {
    logger.warn("Tunnel error called: " + msg);
    // The message is stored before the listener is notified, so onError can read it. The non-full
    // close() leaves the tunnel open while connects remain.
    this.errorMsg = msg;
    notifyListener(TunnelEvent.ERROR);
    close();
  }

  /**
   * Closes the tunnel, the ws connection to the platform, and the local connection, unless connects remain.
   */
  public void close()
  {
    this.close(false);
  }

  /**
   * Closes the tunnel, the ws connection to the platform, and the local connection. If full is true, the connections will be closed even if connects remain.
   * 
   * @param full
   */
  public synchronized void close(boolean full)
  {
    logger.info("Tunnel close called.");
    // closed guards the teardown, so channels close and isDone gets its permit at most once. full
    // skips the numConnects check.
    if (!closed && (full || numConnects == 0))
    {
      logger.info("Closing tunnel channels");
      closed = true;
      if (appChannel != null)
      {
        appChannel.close();
      }
      if (platformChannel != null)
      {
        // 1000 is the WebSocket normal-closure status. The write is not awaited.
        CloseWebSocketFrame closeFrame = new CloseWebSocketFrame(1000, "Client initiated close");
        platformChannel.writeAndFlush(closeFrame);
      }
      if (group != null)
      {
        group.shutdownGracefully();
      }
      isDone.release();
    }
    else
    {
      logger.debug("NumConnects remaining: " + numConnects);
    }
  }

  /**
   * Binds a local tunnel server to the given port
   *
   * @param tunnelPort
   *          Port for the client end of this channel
   * @return the future
   * @throws TunnelException
   *           the tunnel exception
   * @throws InterruptedException
   *           the interrupted exception
   * @throws ExecutionException
   *           the execution exception
   */
  public Future<Void> bind(int tunnelPort) throws TunnelException, InterruptedException, ExecutionException
  {
    logger.info("Preparing to create local tunnel server bound to port " + tunnelPort);

    // Uses the event loop group built by connect().
    ServerBootstrap serverBootstrap = new ServerBootstrap();
    serverBootstrap.group(group);
    serverBootstrap.channel(NioServerSocketChannel.class);
    serverBootstrap.childHandler(new ChannelInitializer<Channel>()
    {

      @Override
      protected void initChannel(Channel ch) throws Exception
      {
        ch.pipeline().addLast(new AppDataHandler(Tunnel.this));
      }

    });
    ChannelFuture future = serverBootstrap.bind(new InetSocketAddress(tunnelPort));

    future.addListener(new ChannelFutureListener()
    {

      @Override
      public void operationComplete(ChannelFuture channelFuture) throws Exception
      {
        if (channelFuture.isSuccess())
        {
          // create timeout thread, once it expires close this tunnel
          Thread timeout = new Thread("TimeoutThread")
          {
            @Override
            public void run()
            {
              logger.info("TimeoutThread starting");
              // Polls once a second. On expiry it records an error, which notifies the listener
              // and calls close().
              while (!isClientConnected())
              {
                if (getStartupExpiration() < System.currentTimeMillis())
                {
                  logger.info("TimeoutThread detected expired tunnel.");
                  setErrorMessage("Timed out while waiting for client connection.");
                  break;
                }
                try
                {
                  Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                  // keep polling until connected or expired
                }
              }
              logger.info("TimeoutThread exiting");
            }
          };
          timeout.start();
        }
      }

    });

    // Blocks until the bind completes and throws ExecutionException if it failed, so BOUND is
    // reported only after a successful bind.
    future.get();

    notifyListener(TunnelEvent.BOUND);

    return future;
  }

  /**
   * Sets the app channel.
   *
   * @param channel
   *          the new app channel
   */
  public void setAppChannel(Channel channel)
  {
    // notify App is now connected.
    this.appChannel = channel;
    this.isAppConnected = true;
    this.readyCountdown.countDown();
  }

  /**
   * Sets the platform channel.
   *
   * @param channel
   *          the new platform channel
   */
  public void setPlatformChannel(Channel channel)
  {
    this.platformChannel = channel;
    this.readyCountdown.countDown();
    // OPEN is sent after the count-down, so a listener reacting to it sees this side counted.
    notifyListener(TunnelEvent.OPEN);
  }

  /**
   * Sets the tunnel listener.
   *
   * @param listener
   *          the new tunnel listener
   */
  public void setTunnelListener(TunnelListener listener)
  {
    this.tunnelListener = listener;
  }

  /**
   * Write the data to the platform.
   *
   * @param text
   *          The data to be written (Base64 Encoded)
   * @throws TunnelException
   *           the tunnel exception
   */
  public void writeToPlatform(String text) throws TunnelException
  {
    try
    {
      // Each write waits up to startupTimeout for both sides, then throws TunnelException. Once
      // both have counted down it returns at once.
      if (!readyCountdown.await(startupTimeout, TimeUnit.MILLISECONDS))
      {
        throw new TunnelException("Could not send data to the platform. Timed out waiting for tunnel to be established.");
      }
      ChannelFuture f = platformChannel.writeAndFlush(new TextWebSocketFrame(text));
      // lastActive records when the write was queued, not when it finished.
      this.lastActive.set(System.currentTimeMillis());
      // Blocks until the frame is written. A failed write surfaces as ExecutionException and
      // becomes a TunnelException.
      f.get();
      if (!f.isSuccess())
      {
        logger.error("Failed to write to platform", f.cause());
      }
    }
    catch (InterruptedException ie)
    {
      logger.error("Failed to write to platform", ie);
      throw new TunnelException("Thread interrupted while writing to platform.");
    }
    catch (ExecutionException e)
    {
      logger.error("Failed to write to platform", e);
      throw new TunnelException("Error occurred while writing to platform.");
    }
  }

  /**
   * Write the data to the client application.
   *
   * @param msg
   *          the data
   * @throws TunnelException
   *           the tunnel exception
   */
  public void writeToApp(byte[] msg) throws TunnelException
  {
    try
    {
      if (!readyCountdown.await(startupTimeout, TimeUnit.MILLISECONDS))
      {
        throw new TunnelException("Could not send data to the application. Timed out waiting for tunnel to be established.");
      }
      // If the app channel is not active, open and writable, nothing is written and no exception
      // is raised.
      if ((appChannel.isActive()) && (appChannel.isOpen()) && (appChannel.isWritable()))
      {
        // wrappedBuffer does not copy, so msg must stay unchanged until f.get() returns.
        ByteBuf buf = Unpooled.wrappedBuffer(msg);
        ChannelFuture f = appChannel.writeAndFlush(buf);
        this.lastActive.set(System.currentTimeMillis());
        f.get();
        if (!f.isSuccess())
        {
          logger.error("Failed to write to client", f.cause());
        }
      }
    }
    catch (InterruptedException ie)
    {
      logger.error("Failed to write to client", ie);
      throw new TunnelException("Thread interrupted while writing to application.");
    }
    catch (ExecutionException e)
    {
      logger.error("Failed to write to client", e);
      throw new TunnelException("Error occurred while writing to application.");
    }
  }

  /**
   * Notify listener.
   *
   * @param event
   *          the event
   */
  private void notifyListener(TunnelEvent event)
  {
    // With no listener set, events are dropped.
    if (tunnelListener != null)
    {
      if (event == TunnelEvent.BOUND)
      {
        tunnelListener.onBound(this);
      }
      else if (event == TunnelEvent.OPEN)
      {
        tunnelListener.onOpen(this);
      }
      else if (event == TunnelEvent.CLOSE)
      {
        tunnelListener.onClose(this);
      }
      else if (event == TunnelEvent.ERROR)
      {
        tunnelListener.onError(this);
      }
    }
  }

  /**
   * Crc.
   *
   * @param buf
   *          the buf
   * @return the long
   */
  public static long crc(byte[] buf)
  {
    // AppDataHandler uses this only for trace logging. The value lies in 0 to 2^32-1, held in a
    // long.
    CRC32 crc = new CRC32();
    crc.update(buf);
    return crc.getValue();
  }

  /**
   * Gets the path.
   *
   * @return the path
   */
  public String getPath()
  {
    return path;
  }

  /**
   * Gets the t id.
   *
   * @return the t id
   */
  public String gettID()
  {
    return tID;
  }

  /**
   * Gets the proto.
   *
   * @return the proto
   */
  public String getProto()
  {
    return proto;
  }

  /**
   * Gets the host.
   *
   * @return the host
   */
  public String getHost()
  {
    return host;
  }

  /**
   * Gets the port.
   *
   * @return the port
   */
  public int getPort()
  {
    return port;
  }

  public int getReadTimeout()
  {
    return readTimeout;
  }

  public int getIdleTimeout()
  {
    return idleTimeout;
  }

  /**
   * Gets the chunk size.
   *
   * @return the chunk size
   */
  public int getChunkSize()
  {
    return chunkSize;
  }

  /**
   * Gets the security claims.
   *
   * @return the security claims
   */
  public SecurityClaims getSecurityClaims()
  {
    return securityClaims;
  }

  /**
   * Checks if is ignore ssl errors.
   *
   * @return true, if is ignore ssl errors
   */
  public boolean isIgnoreSSLErrors()
  {
    return ignoreSSLErrors;
  }

  /**
   * Checks if is closed.
   *
   * @return true, if is closed
   */
  public boolean isClosed()
  {
    return closed;
  }

  /**
   * Gets the uRI.
   *
   * @return the uRI
   */
  public URI getURI()
  {
    return platformURI;
  }

  /**
   * Gets the last active time.
   *
   * @return the last active time
   */
  public AtomicLong getLastActiveTime()
  {
    // Returns the live AtomicLong, so callers see later updates and can change the value.
    return lastActive;
  }

  /**
   * Gets the num connects.
   *
   * @return the num connects
   */
  public int getNumConnects()
  {
    return numConnects;
  }

  /**
   * Gets the startup timeout.
   *
   * @return the startup timeout
   */
  public int getStartupTimeout()
  {
    return startupTimeout;
  }

  @Override
  public String toString()
  {
    return "Tunnel [tID=" + tID + ", proto=" + proto + ", path=" + path + ", host=" + host + ", port=" + port + ", startupTimeout=" + startupTimeout + ", readTimeout=" + readTimeout
        + ", idleTimeout=" + idleTimeout + ", chunkSize=" + chunkSize + ", ignoreSSLErrors=" + ignoreSSLErrors + ", isDone=" + isDone + ", isAppConnected=" + isAppConnected + ", errorMsg=" + errorMsg
        + ", startupExpiration=" + startupExpiration + ", closed=" + closed + ", lastActive=" + lastActive + ", connectTimeout=" + connectTimeout + ", platformURI=" + platformURI + ", numConnects="
        + numConnects + "]";
  }

}
