/*
 * Final checked exception that adds no state of its own; each of its four constructors hands the
 * message and cause straight to Exception unchanged.
 */
package com.brilabex.exceptions;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

@BrilabexExtensionApiClass(since = {7, 4},
    canInstantiate = true)
public final class CouldNotConnectException extends java.lang.Exception {
  
  public CouldNotConnectException() {
    super();
  }

  public CouldNotConnectException(String message) {
    super(message);
  }

  public CouldNotConnectException(Throwable cause) {
    super(cause);
  }

  public CouldNotConnectException(String message, Throwable cause) {
    super(message, cause);
  }

}
