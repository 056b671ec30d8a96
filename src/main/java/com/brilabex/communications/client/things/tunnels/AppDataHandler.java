/*
 * Relays bytes from a local application connection to a Tunnel's platform websocket. When the app
 * connection becomes active, the handler opens the websocket through WebsocketInitializer and
 * registers the app channel with the tunnel. Each read is cut into chunks and queued as a
 * WriteTask on a single-thread executor, so Base64 text reaches the platform in arrival order.
 * When the app disconnects, the tunnel, the executor and the websocket event loop are all shut
 * down.
 */
package com.brilabex.communications.client.things.tunnels;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Netty channel handler which receives data from the application connected to the tunnel endpoint The data is written asynchronously to the websocket via the tunnel's writeToPlatform method.
 * A task is submitted to a single thread executor service for each update.
 */
public class AppDataHandler extends SimpleChannelInboundHandler<ByteBuf>
{

  private static final Logger logger = LoggerFactory.getLogger(AppDataHandler.class);

  private ExecutorService writeExecutor; // ensures that writes to websocket are in order.

  private Tunnel tunnel;

  /**
   * Created in channelActive and null before it, which is why channelInactive checks it.
   */
  private NioEventLoopGroup websocketGroup;

  public AppDataHandler(Tunnel tunnel)
  {
    this.tunnel = tunnel;
    writeExecutor = Executors.newSingleThreadExecutor();
  }

  @Override
  public void channelActive(ChannelHandlerContext ctx) throws Exception
  {
    logger.info("Connection from application app established. Attempting to open websocket to platform.");
    Bootstrap bootstrap = new Bootstrap();
    WebsocketInitializer initer = new WebsocketInitializer(tunnel);
    bootstrap.channel(NioSocketChannel.class).handler(initer);
    websocketGroup = new NioEventLoopGroup();
    bootstrap.group(websocketGroup);
    bootstrap.connect(tunnel.getURI().getHost(), tunnel.getURI().getPort()).await(tunnel.getStartupTimeout(), TimeUnit.MILLISECONDS);
    // setAppChannel counts down the tunnel's ready latch, so queued writes wait until both this
    // side and the platform side are registered.
    tunnel.setAppChannel(ctx.channel());
  }

  @Override
  public void channelInactive(ChannelHandlerContext ctx) throws Exception
  {
    // client disconnected
    logger.info("Connection to client app has closed. Closing tunnel.");
    tunnel.close();
    // shutdownNow drops any chunks still queued and not yet written.
    writeExecutor.shutdownNow();
    if (websocketGroup != null)
    {
      websocketGroup.shutdownGracefully();
    }
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception
  {
    logger.error("An error occurred in the tunnel: " + cause.getMessage(), cause);
    // setErrorMessage also notifies the listener and closes the tunnel.
    tunnel.setErrorMessage("An error occurred in the tunnel: " + cause.getMessage());
  }

  @Override
  protected void channelRead0(ChannelHandlerContext channelHandlerContext, ByteBuf buf) throws Exception
  {
    // Read data and send to the Websocket
    byte[] bytes = null;
    // The test is strictly greater than. With a chunk size of 1024 and 2500 readable bytes, two
    // 1024-byte chunks go out here and 452 bytes remain. With exactly 1024 bytes, the loop is
    // skipped and one full chunk is sent below.
    while (buf.readableBytes() > tunnel.getChunkSize())
    {
      bytes = new byte[tunnel.getChunkSize()];
      buf.readBytes(bytes);
      AppDataHandler.WriteTask task = new AppDataHandler.WriteTask(bytes);
      writeExecutor.execute(task);
    }

    // Whatever remains is sent as one last chunk; an empty buffer still queues a zero-length task.
    bytes = new byte[buf.readableBytes()];
    buf.readBytes(bytes);
    AppDataHandler.WriteTask task = new AppDataHandler.WriteTask(bytes);
    writeExecutor.execute(task);
  }

  public class WriteTask implements Runnable
  {
    final byte[] buf;

    public WriteTask(byte[] buf)
    {
      this.buf = buf;
    }

    @Override
    public void run()
    {
      String text = Base64.encodeBytes(buf);
      if (logger.isTraceEnabled())
      {
        logger.trace("Writing " + buf.length + " bytes (" + text.length() + " chars) to application. CRC32: " + Tunnel.crc(buf) + "\n    Base64 encoded message: " + text);
      }
      try
      {
        // Blocks until both tunnel sides are ready or the startup timeout passes; any failure
        // closes the tunnel through setErrorMessage.
        tunnel.writeToPlatform(text);
      }
      catch (Exception e)
      {
        logger.error("Failed to write to platform", e);
        tunnel.setErrorMessage("Write to tunnel endpoint failed.");
      }
    }
  }
}
