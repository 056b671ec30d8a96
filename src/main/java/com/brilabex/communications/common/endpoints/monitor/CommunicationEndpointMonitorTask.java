/*
 * Runs as a loop on its own thread and asks each client endpoint to restore its lost connections,
 * then sleeps for the interval. An endpoint that fails is logged and skipped, and the loop goes on
 * to the next one. Interrupting the thread ends the loop after the current pass or sleep.
 */
package com.brilabex.communications.common.endpoints.monitor;

import com.brilabex.communications.client.endpoints.ClientCommunicationEndpoint;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps client endpoints connected: every reconnect interval each endpoint re-establishes the
 * connections it has lost. Runs until its thread is interrupted.
 */
public class CommunicationEndpointMonitorTask implements Runnable {

	private static final Logger _logger = LoggerFactory.getLogger(CommunicationEndpointMonitorTask.class);

	private final List<ClientCommunicationEndpoint> _endpoints;
	/**
	 * Seconds between checks.
	 */
	private final int _reconnectInterval;

	public CommunicationEndpointMonitorTask(List<ClientCommunicationEndpoint> endpoints, int reconnectInterval) {
		_endpoints = endpoints;
		_reconnectInterval = reconnectInterval;
	}

	@Override
	public void run() {
		_logger.info("CommunicationEndpoint Monitor - STARTED [reconnect interval: {} secs]", _reconnectInterval);
		while (!Thread.currentThread().isInterrupted()) {
			for (ClientCommunicationEndpoint endpoint : _endpoints) {
				// Each endpoint has its own catch, so one failed reconnect does not skip the
				// endpoints after it in the pass.
				try {
					endpoint.refillConnections();
				}
				catch (Exception e) {
					_logger.warn("Unable to reconnect endpoint [id: {}]: {}", endpoint.getId(), e.getMessage());
				}
			}
			try {
				// The sleep starts after the checks, so passes start the interval plus the refill
				// time apart. A zero interval returns at once and runs passes back to back.
				TimeUnit.SECONDS.sleep(_reconnectInterval);
			}
			catch (InterruptedException e) {
				// Sleep clears the interrupt flag when it throws, so setting it again is what lets
				// the while condition end the loop.
				Thread.currentThread().interrupt();
			}
		}
		_logger.info("CommunicationEndpoint Monitor - STOPPED");
	}
}
