/*
 * Message type that carries security claims, exposed through getSecurityClaims.
 */
package com.brilabex.sdkbackport;

public interface AuthRequest extends Message {

    SecurityClaims getSecurityClaims();

}
