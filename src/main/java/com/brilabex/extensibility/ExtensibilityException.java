/*
 * Checked exception that carries the management phase in which it arose and a report status,
 * besides the usual message and cause. Every constructor records the phase. Only the two
 * constructors that take a status replace the default, so all other forms report FAILURE.
 */
package com.brilabex.extensibility;

import com.brilabex.extensibility.ExtensionReport.ExtensionReportStatus;

public final class ExtensibilityException extends Exception {
  /**
   * Null only when a caller passes null as the phase, since every constructor assigns it.
   */
  private ExtensionPackageManagementPhase _uploadPhase = null;
  /**
   * Kept for any constructor without a status argument; a status passed in, even null, is stored
   * as given.
   */
  private ExtensionReportStatus _status = ExtensionReportStatus.FAILURE;

  public ExtensibilityException(ExtensionPackageManagementPhase phase) {
    super();
    _uploadPhase = phase;
  }

  public ExtensibilityException(ExtensionPackageManagementPhase phase, String message) {
    super(message);
    _uploadPhase = phase;
  }

  public ExtensibilityException(ExtensionPackageManagementPhase phase, Exception innerException) {
    super(innerException);
    _uploadPhase = phase;
  }

  public ExtensibilityException(ExtensionPackageManagementPhase phase, String message, Exception innerException) {
    super(message, innerException);
    _uploadPhase = phase;
  }

  public ExtensibilityException(ExtensionPackageManagementPhase phase, String message, ExtensionReportStatus status) {
    super(message);
    this._uploadPhase = phase;
    this._status = status;
  }

  public ExtensibilityException(ExtensionPackageManagementPhase phase, String message, ExtensionReportStatus status,
      Exception innerException) {
    super(message, innerException);
    this._uploadPhase = phase;
    this._status = status;
  }

  /**
   * Returns the phase given at construction; no setter exists, so it is fixed from then on.
   */
  public ExtensionPackageManagementPhase getManagementPhase() {
    return _uploadPhase;
  }

  public ExtensionReportStatus getStatus() {
    return this._status;
  }
}
