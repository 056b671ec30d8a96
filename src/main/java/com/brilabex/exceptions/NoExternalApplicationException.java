package com.brilabex.exceptions;

/**
 * Checked exception, so callers must catch or declare it. Unlike several exceptions in this
 * package it is not final and may be subclassed. It adds no fields, so any detail must travel in
 * the message or the cause.
 */
public class NoExternalApplicationException extends Exception {

  /**
   * Creates a new instance with <tt>null</tt> as its detail message.
   */
  public NoExternalApplicationException() {
    super();
  }

  /**
   * Constructs a new exception with the specified detail message.
   *
   * @param message
   *        the detail message, saved for later retrieval by the {@link #getMessage()} method.
   */
  public NoExternalApplicationException(String message) {
    super(message);
  }

  /**
   * Constructs a new exception with the specified cause and a detail message of <tt>(cause==null ? null : cause.toString())</tt> (which typically
   * contains the class and detail message of <tt>cause</tt>).
   *
   * @param cause
   *        the cause (which is saved for later retrieval by the {@link #getCause()} method).
   */
  public NoExternalApplicationException(Throwable cause) {
    super(cause);
  }

  /**
   * Constructs a new exception with the specified detail message and cause.
   *
   * @param message
   *        the detail message, saved for later retrieval by the {@link #getMessage()} method.
   * @param cause
   *        the cause (which is saved for later retrieval by the {@link #getCause()} method).
   */
  public NoExternalApplicationException(String message, Throwable cause) {
    super(message, cause);
  }

}
