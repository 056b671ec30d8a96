package com.brilabex.communications.client.things.tunnels;

/**
 * Base64 text encoding of the tunnel data sent to the platform.
 */
public final class Base64
{
  private Base64()
  {
  }

  public static String encodeBytes(byte[] source)
  {
    return java.util.Base64.getEncoder().encodeToString(source);
  }

  /**
   * Throws IllegalArgumentException when the text is not valid standard Base64.
   */
  public static byte[] decode(String text)
  {
    return java.util.Base64.getDecoder().decode(text);
  }
}
