/*
 * Connects the tunnel to the Netty pipeline of its platform websocket. Events arrive in pipeline
 * order: the handshake event hands the channel to the tunnel, data frames are then copied out to
 * the application, and channel shutdown or an error ends in a tunnel call.
 */
package com.brilabex.communications.client.things.tunnels;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the platform side of a tunnel: once the websocket handshake is complete the channel is
 * handed to the tunnel, data frames from the platform (Base64 text, or raw binary) are written to
 * the application, and a closed channel closes the tunnel.
 */
@ChannelHandler.Sharable
public class PlatformDataHandler extends SimpleChannelInboundHandler<WebSocketFrame>
{
  private static final Logger logger = LoggerFactory.getLogger(PlatformDataHandler.class);

  private final Tunnel tunnel;

  public PlatformDataHandler(Tunnel tunnel)
  {
    this.tunnel = tunnel;
  }

  @Override
  public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception
  {
    // Other handshake states, and all other user events, are only passed down the pipeline.
    if (evt == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_COMPLETE)
    {
      logger.info("Platform side of tunnel {} is connected", tunnel.gettID());
      tunnel.setPlatformChannel(ctx.channel());
    }
    // Forwarding lets later handlers in the pipeline see every event, the completed handshake
    // included.
    super.userEventTriggered(ctx, evt);
  }

  @Override
  protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) throws Exception
  {
    // Ping, pong and close frames match neither branch and are dropped here.
    if (frame instanceof TextWebSocketFrame)
    {
      // A text that is not valid Base64 makes the decoder throw IllegalArgumentException, which
      // Netty routes to exceptionCaught.
      tunnel.writeToApp(Base64.decode(((TextWebSocketFrame) frame).text()));
    }
    else if (frame instanceof BinaryWebSocketFrame)
    {
      // The bytes are copied because SimpleChannelInboundHandler releases the frame's buffer once
      // channelRead0 returns.
      byte[] bytes = new byte[frame.content().readableBytes()];
      frame.content().readBytes(bytes);
      tunnel.writeToApp(bytes);
    }
  }

  @Override
  public void channelInactive(ChannelHandlerContext ctx) throws Exception
  {
    logger.info("Platform side of tunnel {} has closed. Closing tunnel.", tunnel.gettID());
    // The tunnel is closed for any reason the channel went inactive, normal shutdown as well as
    // failure.
    tunnel.close();
    super.channelInactive(ctx);
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception
  {
    logger.error("An error occurred in the tunnel: " + cause.getMessage(), cause);
    // Only the message is kept on the tunnel, and the exception is not forwarded to later
    // handlers.
    tunnel.setErrorMessage("An error occurred in the tunnel: " + cause.getMessage());
  }
}
