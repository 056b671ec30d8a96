package com.brilabex.communications.client.connection.netty;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;

/**
 * Remembers whether anything arrived on a connection since the last ping was sent. It sits before
 * the WebSocketClientProtocolHandler, which drops pong frames, so a pong counts too.
 */
public final class PongMonitor extends ChannelInboundHandlerAdapter {

	private volatile boolean _pongReceived = false;

	public boolean getPongReceived() {
		return _pongReceived;
	}

	public void setPongReceived(boolean value) {
		_pongReceived = value;
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		if (msg instanceof PongWebSocketFrame) {
			// Only sets the flag; whoever sends the ping must clear it with
			// setPongReceived(false).
			_pongReceived = true;
		}
		// Every message is passed on unchanged, so later handlers still see the pong.
		ctx.fireChannelRead(msg);
	}
}
