/*
 * JNDI extended request that sends only its OID with no encoded value. Each reply is wrapped in a
 * WhoAmIExtendedResponse, whose constructor rejects any non-null id other than that OID.
 */
package com.brilabex.security.directoryservices;

import javax.naming.NamingException;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;

/**
 * Represents an LDAP "Who am I?" extended request.
 */
public class WhoAmIExtendedRequest implements ExtendedRequest {

  public static final String OID = "1.3.6.1.4.1.4203.1.11.3";

  @Override
  public ExtendedResponse createExtendedResponse(String id, byte[] berValue, int offset,
      int length) throws NamingException {
    return new WhoAmIExtendedResponse(id, berValue, offset, length);
  }

  @Override
  public byte[] getEncodedValue() {
    return null;
  }

  @Override
  public String getID() {
    return OID;
  }

}
