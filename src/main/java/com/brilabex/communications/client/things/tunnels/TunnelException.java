package com.brilabex.communications.client.things.tunnels;

/**
 * Thrown when a tunnel cannot be started or data cannot pass through it.
 */
public class TunnelException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * Carries only a message, for failures that have no underlying exception.
   */
  public TunnelException(String message)
  {
    super(message);
  }

  /**
   * Keeps the underlying failure as the cause, so its stack trace survives the wrap.
   */
  public TunnelException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
