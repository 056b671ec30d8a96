package com.brilabex.notifications.websockets;

import javax.servlet.http.HttpSession;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Hands the HTTP session of the handshake request to the endpoint: it is put into the user
 * properties under X-HTTP-SESSION, where EventSubscriptions.onOpen reads it.
 */
public class WebsocketSessionInterceptor extends ServerEndpointConfig.Configurator
{
	/**
	 * Must be the same key that EventSubscriptions.onOpen reads.
	 */
	private static final String HTTP_SESSION_PROPERTY = "X-HTTP-SESSION";

	@Override
	public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response)
	{
		// The cast is needed because getHttpSession returns Object. It yields null when the
		// handshake has no HTTP session, and that null is stored as is.
		HttpSession httpSession = (HttpSession) request.getHttpSession();
		config.getUserProperties().put(HTTP_SESSION_PROPERTY, httpSession);
	}
}
