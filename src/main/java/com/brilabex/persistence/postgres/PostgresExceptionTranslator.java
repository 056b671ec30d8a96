/*
 * Maps exceptions raised through JDBC to ErrorCode values by turning each into a string key and
 * resolving it through the inherited getErrorCode(String), using entries that
 * populateExceptionsToErrorCodesMap registers. PostgreSQL driver exceptions are keyed by their
 * full SQLState. Other SQLExceptions are keyed by the two-character class of theirs. Anything
 * without a usable state is keyed by its class name. The three key shapes never overlap, so a full
 * state and its class can map to different codes.
 */
package com.brilabex.persistence.postgres;

import com.brilabex.common.exceptions.ErrorCode;
import com.brilabex.common.exceptions.translate.BaseExceptionTranslator;
import com.brilabex.common.utils.StringUtilities;

import java.sql.SQLException;

import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;

/**
 * Converts exceptions thrown by JDBC into BrilaBex exceptions.
 * Decisions about how to convert are based on the SQLState value.
 */
public class PostgresExceptionTranslator extends BaseExceptionTranslator {

  public PostgresExceptionTranslator() {
    super();
  }

  /**
   * PSQLException is a subclass of SQLException, so its check has to come first; if the branches
   * were swapped, driver states would be cut down to their two-character class and the full-state
   * entries below would never match.
   */
  @Override
  public ErrorCode getErrorCode(final Exception originalException) {
    String sqlState = null;
    if (originalException instanceof PSQLException) {
      final PSQLException psqlException = (PSQLException) originalException;
      sqlState = psqlException.getSQLState();

      // A null or empty state falls back to the exact runtime class name, which matches the
      // PSQLException.class entry only for that class itself, not for subclasses.
      if (StringUtilities.isNullOrEmpty(sqlState)) {
        sqlState = psqlException.getClass().getName();
      }

    } else if (originalException instanceof SQLException) {
      final SQLException sqlException = (SQLException) originalException;
      sqlState = sqlException.getSQLState();

      // Generic SQL exceptions are mapped by their two-character SQLState class
      if (StringUtilities.isNullOrEmpty(sqlState)) {
        sqlState = sqlException.getClass().getName();
      } else {
        // SQLStates are five characters with the class in the first two, e.g. 08006 becomes 08 and
        // maps to ERROR_ACCESS_NO_CONNECTION; a state shorter than two characters makes substring
        // throw StringIndexOutOfBoundsException.
        sqlState = sqlState.substring(0, 2);
      }
    } else {
      // Non-SQL exceptions are keyed by class name, and the only class-name keys registered here
      // are the two SQL exception classes, so what other types yield is decided by the inherited
      // lookup.
      sqlState = originalException.getClass().getName();
    }
    return this.getErrorCode(sqlState);
  }

  /**
   * Entries come in three groups matching the key shapes built by getErrorCode: full driver
   * SQLStates, two-character SQLState classes, and the two exception class names at the end.
   */
  @Override
  protected void populateExceptionsToErrorCodesMap() {
    // If we don't have a BrilaBex error code for the JDBC exception, log the
    // exception info and the code(s) you want to translate to a specific
    // BrilaBex error code. Translate the code to ERROR_ACCESS_UNKNOWN_ERROR
    // instead of throwing an exception unless you are absolutely sure that
    // throwing an exception here is the correct behavior.
    this.addToExceptionsToErrorCodesMap(PSQLState.BAD_DATETIME_FORMAT.getState(),
        ErrorCode.ERROR_ACCESS_SYNTAX);
    // I/O failures go to ERROR_ACCESS_SYNTAX, unlike the communication and connection states that
    // follow, which go to ERROR_ACCESS_NO_CONNECTION. Moving one of them changes how callers
    // classify the failure.
    this.addToExceptionsToErrorCodesMap(PSQLState.COMMUNICATION_ERROR.getState(),
        ErrorCode.ERROR_ACCESS_NO_CONNECTION);
    this.addToExceptionsToErrorCodesMap(PSQLState.CONNECTION_DOES_NOT_EXIST.getState(),
        ErrorCode.ERROR_ACCESS_NO_CONNECTION);
    this.addToExceptionsToErrorCodesMap(PSQLState.CONNECTION_FAILURE.getState(),
        ErrorCode.ERROR_ACCESS_NO_CONNECTION);
    this.addToExceptionsToErrorCodesMap(PSQLState.CONNECTION_FAILURE_DURING_TRANSACTION.getState(),
        ErrorCode.ERROR_ACCESS_NO_CONNECTION);
    this.addToExceptionsToErrorCodesMap(PSQLState.CONNECTION_REJECTED.getState(),
        ErrorCode.ERROR_ACCESS_NO_CONNECTION);
    this.addToExceptionsToErrorCodesMap(PSQLState.CONNECTION_UNABLE_TO_CONNECT.getState(),
        ErrorCode.ERROR_ACCESS_NO_CONNECTION);
    this.addToExceptionsToErrorCodesMap(PSQLState.DATA_ERROR.getState(),
        ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap(PSQLState.DATA_TYPE_MISMATCH.getState(),
        ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap(PSQLState.DATETIME_OVERFLOW.getState(),
        ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap(PSQLState.INVALID_CURSOR_STATE.getState(),
        ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap(PSQLState.INVALID_NAME.getState(),
        ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap(PSQLState.INVALID_PARAMETER_TYPE.getState(),
        ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap(PSQLState.INVALID_PARAMETER_VALUE.getState(),
        ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap(PSQLState.INVALID_SAVEPOINT_SPECIFICATION.getState(),
        ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap(PSQLState.IO_ERROR.getState(),
        ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap(PSQLState.MOST_SPECIFIC_TYPE_DOES_NOT_MATCH.getState(),
        ErrorCode.ERROR_ACCESS_SYNTAX);
    // Among the full states, only this one and TRANSACTION_STATE_INVALID go to
    // ERROR_ACCESS_TRANSACTION_FAILED.
    this.addToExceptionsToErrorCodesMap(PSQLState.NO_ACTIVE_SQL_TRANSACTION.getState(),
        ErrorCode.ERROR_ACCESS_TRANSACTION_FAILED);
    this.addToExceptionsToErrorCodesMap(PSQLState.NO_DATA.getState(),
        ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap(PSQLState.NOT_IMPLEMENTED.getState(),
        ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap(PSQLState.NUMERIC_CONSTANT_OUT_OF_RANGE.getState(),
        ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap(PSQLState.NUMERIC_VALUE_OUT_OF_RANGE.getState(),
        ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap(PSQLState.OBJECT_NOT_IN_STATE.getState(),
        ErrorCode.ERROR_ACCESS_SYNTAX);
    // Out-of-memory, protocol violation and system error are the only full states mapped to
    // ERROR_ACCESS_UNRECOVERABLE.
    this.addToExceptionsToErrorCodesMap(PSQLState.OUT_OF_MEMORY.getState(),
        ErrorCode.ERROR_ACCESS_UNRECOVERABLE);
    this.addToExceptionsToErrorCodesMap(PSQLState.PROTOCOL_VIOLATION.getState(),
        ErrorCode.ERROR_ACCESS_UNRECOVERABLE);
    this.addToExceptionsToErrorCodesMap(
        PSQLState.STATEMENT_NOT_ALLOWED_IN_FUNCTION_CALL.getState(),
        ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap(PSQLState.SYNTAX_ERROR.getState(),
        ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap(PSQLState.SYSTEM_ERROR.getState(),
        ErrorCode.ERROR_ACCESS_UNRECOVERABLE);
    this.addToExceptionsToErrorCodesMap(PSQLState.TOO_MANY_RESULTS.getState(),
        ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap(PSQLState.TRANSACTION_STATE_INVALID.getState(),
        ErrorCode.ERROR_ACCESS_TRANSACTION_FAILED);
    this.addToExceptionsToErrorCodesMap(PSQLState.UNDEFINED_COLUMN.getState(),
        ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap(PSQLState.UNDEFINED_FUNCTION.getState(),
        ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap(PSQLState.UNDEFINED_OBJECT.getState(),
        ErrorCode.ERROR_ACCESS_SYNTAX);
    // A duplicate key (e.g. a data table entry with a key its table already holds).
    this.addToExceptionsToErrorCodesMap(PSQLState.UNIQUE_VIOLATION.getState(),
        ErrorCode.ERROR_DATAACCESS_INTEGRITY_VIOLATION);
    this.addToExceptionsToErrorCodesMap(PSQLState.UNEXPECTED_ERROR.getState(),
        ErrorCode.ERROR_ACCESS_UNKNOWN_ERROR);
    this.addToExceptionsToErrorCodesMap(PSQLState.UNKNOWN_STATE.getState(),
        ErrorCode.ERROR_ACCESS_UNKNOWN_ERROR);
    // Class SQLState Codes
    this.addToExceptionsToErrorCodesMap("08", ErrorCode.ERROR_ACCESS_NO_CONNECTION);
    // These two-character keys are reached through the SQLException branch of getErrorCode; a
    // PSQLException keys by its whole state, so it hits one of them only if its state is exactly
    // that two-character value.
    this.addToExceptionsToErrorCodesMap("09", ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap("0A", ErrorCode.ERROR_ACCESS_SYNTAX);
    // 0B, 25, 2D and 40 are the class keys sent to ERROR_ACCESS_TRANSACTION_FAILED.
    this.addToExceptionsToErrorCodesMap("0B", ErrorCode.ERROR_ACCESS_TRANSACTION_FAILED);
    this.addToExceptionsToErrorCodesMap("0F", ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap("0L", ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap("0P", ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap("0Z", ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap("20", ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap("21", ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap("22", ErrorCode.ERROR_ACCESS_SYNTAX);
    // A plain SQLException with state 23505 is cut to 23 and lands here as ERROR_ACCESS_SYNTAX,
    // while a PSQLException with the same state matches UNIQUE_VIOLATION and gets
    // ERROR_DATAACCESS_INTEGRITY_VIOLATION.
    this.addToExceptionsToErrorCodesMap("23", ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap("24", ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap("25", ErrorCode.ERROR_ACCESS_TRANSACTION_FAILED);
    this.addToExceptionsToErrorCodesMap("26", ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap("27", ErrorCode.ERROR_ACCESS_SYNTAX);
    // This is the only entry mapped to ERROR_ACCESS_INVALID_AUTHORIZATION; no full driver state
    // registered here leads to it.
    this.addToExceptionsToErrorCodesMap("28", ErrorCode.ERROR_ACCESS_INVALID_AUTHORIZATION);
    this.addToExceptionsToErrorCodesMap("2B", ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap("2D", ErrorCode.ERROR_ACCESS_TRANSACTION_FAILED);
    this.addToExceptionsToErrorCodesMap("2F", ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap("34", ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap("38", ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap("39", ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap("3B", ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap("3D", ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap("3F", ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap("40", ErrorCode.ERROR_ACCESS_TRANSACTION_FAILED);
    this.addToExceptionsToErrorCodesMap("42", ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap("44", ErrorCode.ERROR_ACCESS_SYNTAX);
    // 53, 57, 58, F0 and XX are the class keys sent to ERROR_ACCESS_UNRECOVERABLE.
    this.addToExceptionsToErrorCodesMap("53", ErrorCode.ERROR_ACCESS_UNRECOVERABLE);
    this.addToExceptionsToErrorCodesMap("54", ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap("55", ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap("57", ErrorCode.ERROR_ACCESS_UNRECOVERABLE);
    this.addToExceptionsToErrorCodesMap("58", ErrorCode.ERROR_ACCESS_UNRECOVERABLE);
    this.addToExceptionsToErrorCodesMap("F0", ErrorCode.ERROR_ACCESS_UNRECOVERABLE);
    this.addToExceptionsToErrorCodesMap("HV", ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap("P0", ErrorCode.ERROR_ACCESS_SYNTAX);
    this.addToExceptionsToErrorCodesMap("XX", ErrorCode.ERROR_ACCESS_UNRECOVERABLE);
    // Matched when a PSQLException or SQLException of exactly these classes has a null or empty
    // state; because the key comes from getClass(), subclasses produce their own names and miss
    // these two entries.
    this.addToExceptionsToErrorCodesMap(PSQLException.class.getName(),
        ErrorCode.ERROR_ACCESS_UNKNOWN_ERROR);
    this.addToExceptionsToErrorCodesMap(SQLException.class.getName(),
        ErrorCode.ERROR_ACCESS_UNKNOWN_ERROR);
  }
}
