package com.brilabex.persistence.common.dao.characteristics;

/**
 * Carries a checked exception of a collection DAO through code that cannot declare it (such as
 * the Map methods of a collection). Callers unwrap it with getCause.
 */
public class CollectionDaoRuntimeException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  /**
   * Takes Exception rather than Throwable, which is what makes the cast in getCause hold.
   */
  public CollectionDaoRuntimeException(Exception cause) {
    super(cause);
  }

  @Override
  public synchronized Exception getCause() {
    return (Exception) super.getCause();
  }
}
