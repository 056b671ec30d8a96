package com.brilabex.extensibility;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.platform.common.EntityVersion;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.List;

/**
 * Holds the outcome of one extension package operation. Every field can be replaced through
 * setters, and toValueCollection reads whatever the fields hold at call time.
 */
public class ExtensionReport {

  public static final String EXTENSION_PACKAGE = "extensionPackage";
  public static final String EXTENSION_DEPENDENCIES = "extensionDependencies";
  public static final String EXTENSION_EXCEPTION = "extensionException";
  public static final String REPORT_MESSAGE = "reportMessage";
  public static final String EXTENSION_REPORT_STATUS = "extensionReportStatus";

  private ExtensionPackage extensionPackage;
  private List<EntityVersion> extensionDependencies;
  private java.lang.Exception extensionException;
  private String reportMessage;
  private ExtensionReportStatus extensionReportStatus;

  /**
   * Outcome of an extension operation, each with a numeric status code.
   */
  public enum ExtensionReportStatus {
    /**
     * These numeric codes are what toValueCollection writes out, so they must stay fixed even if
     * the constants are reordered.
     */
    SUCCESS(0), FAILURE(1), WARNING(2), ALERT(3);

    private int status;

    ExtensionReportStatus(int statusCode) {
      this.status = statusCode;
    }

    public int getStatusCode() {
      return status;
    }
  }

  /**
   * Creates a report for the given extension package.
   *
   * @param extensionPackage
   *            the ExtensionPackage
   * @param extensionDependencies
   *            List of Extension Dependencies
   * @param extensionException
   *            any Exception thrown
   * @param reportMessage
   *            Extension Report Message
   * @param extensionReportStatus
   *            the status of the report
   */
  public ExtensionReport(ExtensionPackage extensionPackage, List<EntityVersion> extensionDependencies, java.lang.Exception extensionException,
      String reportMessage, ExtensionReportStatus extensionReportStatus) {
    this.extensionPackage = extensionPackage;
    this.extensionDependencies = extensionDependencies;
    this.extensionException = extensionException;
    this.reportMessage = reportMessage;
    this.extensionReportStatus = extensionReportStatus;
  }

  /**
   * Retrieve the Exception.
   *
   * @return the {@code Exception} for this {@code ExtensionReport}.
   */
  public java.lang.Exception getExtensionException() {
    return extensionException;
  }

  /**
   * Set the exception
   * 
   * @param extensionException
   *                               the {@code java.lang.Exception} for this {@code ExtensionReport}.
   */
  public void setExtensionException(java.lang.Exception extensionException) {
    this.extensionException = extensionException;
  }

  /**
   * Retrieve the Extension Package.
   *
   * @return the {@code ExtensionPackage} for this {@code ExtensionReport}.
   */
  public ExtensionPackage getExtensionPackage() {
    return extensionPackage;
  }

  /**
   * Set the extension package
   * 
   * @param extensionPackage
   *                             the {@code extensionPackage} for this {@code ExtensionReport}.
   */
  public void setExtensionPackage(ExtensionPackage extensionPackage) {
    this.extensionPackage = extensionPackage;
  }

  /**
   * Retrieve the report message.
   *
   * @return the {@code reportMessage} for this {@code ExtensionReport}.
   */
  public String getReportMessage() {
    return reportMessage;
  }

  /**
   * Set the report message
   * 
   * @param reportMessage
   *                          the {@code reportMessage} for this {@code ExtensionReport}.
   */
  public void setReportMessage(String reportMessage) {
    this.reportMessage = reportMessage;
  }

  /**
   * Retrieve the Extension Dependencies
   *
   * @return the {@code extensionDependencies} for this {@code ExtensionReport}.
   */
  public List<EntityVersion> getExtensionDependencies() {
    return extensionDependencies;
  }

  /**
   * Set the extension dependencies
   * 
   * @param extensionDependencies
   *                                  the {@code extensionDependencies} for this {@code ExtensionReport}.
   */
  public void setExtensionDependencies(List<EntityVersion> extensionDependencies) {
    this.extensionDependencies = extensionDependencies;
  }

  /**
   * Retrieve the Extension Report Status
   *
   * @return the {@code extensionReportStatus} for this {@code ExtensionReport}.
   */
  public ExtensionReportStatus getExtensionReportStatus() {
    return extensionReportStatus;
  }

  /**
   * Set the Extension Report Status
   * 
   * @param extensionReportStatus
   *                                  the {@code extensionReportStatus} for this {@code ExtensionReport}.
   */
  public void setExtensionReportStatus(ExtensionReportStatus extensionReportStatus) {
    this.extensionReportStatus = extensionReportStatus;
  }

  /**
   * Convert the data in this extension report to a ValueCollection.
   *
   * The extensionPackage data is transformed into an InfoTable using ExtensionPackage.toInfoTable().
   *
   * @return the ValueCollection form of this report
   */
  public ValueCollection toValueCollection() {
    final ValueCollection vc = new ValueCollection();
    // extensionPackage must be set. A null package throws NullPointerException here before
    // anything is added.
    vc.put(EXTENSION_PACKAGE, new InfoTablePrimitive(extensionPackage.toInfoTable()));
    // When dependencies are null the key is left out entirely; an empty list still yields an empty
    // table.
    if (this.extensionDependencies != null) {
      try {
        // Rows come from each dependency's own value collection, so they must match the
        // ExtensionInfoDataShape fields. Any failure drops the whole dependencies entry, not
        // single rows.
        final InfoTable dependencyInfoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("ExtensionInfoDataShape");
        for (final EntityVersion dependency : this.extensionDependencies) {
          dependencyInfoTable.addRow(dependency.toValueCollection());
        }
        vc.put(EXTENSION_DEPENDENCIES, new InfoTablePrimitive(dependencyInfoTable));
      } catch (final java.lang.Exception e) {
        // dependencies are omitted if the table cannot be built
      }
    }
    // A missing exception becomes an empty string, but an exception whose message is null still
    // passes null through.
    vc.put(EXTENSION_EXCEPTION, new StringPrimitive(extensionException == null ? "" : extensionException.getMessage()));
    vc.put(REPORT_MESSAGE, new StringPrimitive(reportMessage));
    // extensionReportStatus must be non-null, or this throws after the other keys have already
    // been set.
    vc.put(EXTENSION_REPORT_STATUS, new IntegerPrimitive(extensionReportStatus.getStatusCode()));

    return vc;
  }
}
