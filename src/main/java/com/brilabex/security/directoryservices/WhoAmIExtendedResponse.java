package com.brilabex.security.directoryservices;

import ch.qos.logback.classic.Logger;

import com.brilabex.logging.LogUtilities;

import java.io.UnsupportedEncodingException;
import java.util.Optional;

import javax.naming.ldap.ExtendedResponse;

/**
 * Represents an LDAP "Who am I?" extended response.
 */
public class WhoAmIExtendedResponse implements ExtendedResponse {
  private static Logger _errorLogger = LogUtilities.getInstance().getErrorLogger(WhoAmIExtendedResponse.class.getName());
  public static final String OID = "1.3.6.1.4.1.4203.1.11.3";

  private final byte[] berValue;
  private final String value;

  public WhoAmIExtendedResponse(String id, byte[] berValue, int offset, int length) {
    // Optional.of throws NullPointerException on null, so the berValue call acts as a null check.
    // A null id is accepted, since the response name may be absent.
    Optional.of(berValue);
    if (id != null && !id.equals(OID)) {
      throw new IllegalArgumentException("Invalid OID provided to " + this.getClass().getName());
    }
    this.berValue = berValue;

    String unencoded = null;
    // An empty array leaves value null. Otherwise offset and length select the bytes decoded as
    // UTF-8, and a range outside the array throws.
    if (berValue.length > 0) {
      try {
        unencoded = new String(berValue, offset, length, "UTF8");
      } catch (UnsupportedEncodingException e) {
    	  _errorLogger.error("Caught Exception parsing response to WhoAmIExtendedRequest", e);
        unencoded = null;
      }
    }
    value = unencoded;
  }

  @Override
  public String getID() {
    return "1.3.6.1.4.1.4203.1.11.3";
  }

  @Override
  public byte[] getEncodedValue() {
    return berValue;
  }

  public String getValue() {
    return value;
  }

  public String getSamAccountName() {
    if (value != null && value.startsWith("u:") && value.contains("\\")) {
      return value.substring(value.indexOf("\\") + 1);
    } else {
      return null;
    }

  }

}
