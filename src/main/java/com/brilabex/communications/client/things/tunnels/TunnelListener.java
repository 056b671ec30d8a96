package com.brilabex.communications.client.things.tunnels;

/**
 * Notified of the life-cycle events of a tunnel.
 */
public interface TunnelListener
{
  /**
   * Each callback receives the tunnel that raised the event, so one listener can serve several
   * tunnels.
   */
  void onBound(Tunnel tunnel);

  void onOpen(Tunnel tunnel);

  void onClose(Tunnel tunnel);

  void onError(Tunnel tunnel);
}
