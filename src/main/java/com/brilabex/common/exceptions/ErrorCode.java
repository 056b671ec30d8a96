/*
 * Lists error categories, each with a numeric short code and its own MessageFormat template. Each
 * constant overrides the abstract messageFormat to return one of the shared static templates, so a
 * caller formats text with code.messageFormat().format(args). Data store codes run from 1001 to
 * 1015, plus 1018, and model access codes run from 2000 to 2010. fromErrorCode maps a number back
 * to its constant by a linear search over values().
 */
package com.brilabex.common.exceptions;

import java.text.MessageFormat;

public enum ErrorCode {
    /**
     * Each constant has a class body, which is needed because messageFormat is abstract and each
     * constant picks its own template.
     */
    ERROR_DATAACCESS_SYNTAX((short) 1001) {
        public MessageFormat messageFormat() {

            return DATAACCESS_SYNTAX_ERROR_MF;
        }
    },

    ERROR_DATAACCESS_INTEGRITY_VIOLATION((short) 1002) {
        public MessageFormat messageFormat() {

            return DATAACCESS_INTEGRITY_VIOLATION_ERROR_MF;
        }
    },

    ERROR_DATAACCESS_TRANSACTION((short) 1003) {
        public MessageFormat messageFormat() {

            return DATAACCESS_TRANSACTION_ERROR_MF;
        }
    },

    ERROR_DATAACCESS_INVALID_KEY((short) 1004) {
        public MessageFormat messageFormat() {

            return DATAACCESS_INVALID_KEY_ERROR_MF;
        }
    },

    ERROR_DATAACCESS_INVALID_RESULTSET((short) 1005) {
        public MessageFormat messageFormat() {

            return DATAACCESS_INVALID_RESULTSET_ERROR_MF;
        }
    },

    ERROR_DATAACCESS_PERMISSION_DENIED((short) 1006) {
        public MessageFormat messageFormat() {

            return DATAACCESS_PERMISSION_DENIED_ERROR_MF;
        }
    },

    ERROR_DATAACCESS_RESOURCE_FAILURE((short) 1007) {
        public MessageFormat messageFormat() {

            return DATAACCESS_RESOURCE_FAILURE_ERRROR_MF;
        }
    },

    ERROR_DATAACCESS_LOCK_ACQUIRE((short) 1008) {
        public MessageFormat messageFormat() {

            return DATAACCESS_LOCK_ACQUIRE_ERROR_MF;
        }
    },

    ERROR_DATAACCESS_SERVER_FAILURE((short) 1009) {
        public MessageFormat messageFormat() {

            return DATAACCESS_SERVER_ERROR_MF;
        }
    },

    ERROR_DATAACCESS_NOT_IMPLEMENTED((short) 1010) {
        public MessageFormat messageFormat() {

            return DATAACCESS_NOT_IMPLEMENTED_ERROR_MF;
        }
    },

    ERROR_DATAACCESS_COMMUNICATION((short) 1011) {
        public MessageFormat messageFormat() {

            return DATAACCESS_COMM_ERROR_MF;
        }
    },

    ERROR_DATAACCESS_TIMEOUT((short) 1012) {
        public MessageFormat messageFormat() {

            return DATAACCESS_TIMEOUT_ERROR_MF;
        }
    },

    ERROR_DATAACCESS_INVALID_SESSION((short) 1013) {
        public MessageFormat messageFormat() {

            return DATAACCESS_INVALID_SESSION_ERROR_MF;
        }
    },

    /**
     * The two search-server constants share the generic "search server" wording rather than naming
     * a product in their text.
     */
    ERROR_DATAACCESS_REMOTE_SOLR_SERVER((short) 1014) {
        public MessageFormat messageFormat() {
            return DATAACCESS_SEARCH_ERROR_MF;
        }
    },

    ERROR_DATAACCESS_SOLR_SERVER_CONFIG((short) 1015) {
        public MessageFormat messageFormat() {
            return DATAACCESS_SEARCH_CONFIG_ERROR_MF;
        }
    },

    /**
     * The catch-all data store code. No constant holds 1016 or 1017, so fromErrorCode returns null
     * for those numbers.
     */
    ERROR_DATAACCESS_UNKOWN((short) 1018) {
        public MessageFormat messageFormat() {

            return DATAACCESS_UNKNOWN_ERROR_MF;
        }
    },

    // Model Access
    ERROR_ACCESS_SYNTAX((short) 2000) {
        // The template is only "[{0}] {1}", so the whole description has to come from the second
        // argument.
        public MessageFormat messageFormat() {

            return ACCESS_SYNTAX_ERROR_MF;
        }
    },

    /**
     * The not-found templates use only {0} and end with a dash. MessageFormat ignores extra
     * arguments, so any detail must be appended to the formatted text.
     */
    ERROR_MODELACCESS_VOCABULARY_NOT_FOUND((short) 2001) {
        public MessageFormat messageFormat() {

            return MODELACCESS_VOCABULARY_NOT_FOUND;
        }
    },

    /**
     * From here on, the model access templates take only {0} and add fixed advice text after it.
     */
    ERROR_ACCESS_NO_CONNECTION((short) 2002) {
        public MessageFormat messageFormat() {

            return ACCESS_NO_CONNECTION;
        }
    },
    ERROR_ACCESS_TRANSACTION_FAILED((short) 2003) {
        public MessageFormat messageFormat() {

            return ACCESS_TRANSACTION_FAILED;
        }
    },
    ERROR_ACCESS_UNRECOVERABLE((short) 2004) {
        public MessageFormat messageFormat() {

            return ACCESS_UNRECOVERABLE;
        }
    },
    ERROR_ACCESS_INVALID_AUTHORIZATION((short) 2005) {
        public MessageFormat messageFormat() {

            return ACCESS_INVALID_AUTHORIZATION;
        }
    },
    ERROR_ACCESS_UNKNOWN_ERROR((short) 2006) {
        public MessageFormat messageFormat() {

            return ACCESS_UNKNOWN_ERROR;
        }
    },
    ERROR_MODELACCESS_TERM_NOT_FOUND((short) 2007) {
        public MessageFormat messageFormat() {

            return MODELACCESS_TERM_NOT_FOUND;
        }
    },
    ERROR_ACCESS_INVALID_CONFIGURATION((short) 2008) {
        public MessageFormat messageFormat() {

            return ACCESS_INVALID_CONFIGURATION;
        }
    },
    ERROR_MODELACCESS_EXTENSION_NOT_FOUND((short) 2009) {
        public MessageFormat messageFormat() {

            return MODELACCESS_EXTENSION_NOT_FOUND;
        }
    },
    ERROR_MODELACCESS_INTEGRITY_VIOLATION((short) 2010) {
        public MessageFormat messageFormat() {

            return MODELACCESS_INTEGRITY_VIOLATION;
        }
    }
    /**
     * The templates are declared after the constants. This works because they are read only inside
     * messageFormat bodies, which run after class initialization, never in the constant
     * constructors.
     */
    ;

    /**
     * Each data store template brackets {0} at the front and a {1} detail at the end. For example,
     * format(new Object[]{(short) 1001, "bad token"}) gives "[1,001] Data store syntax error: [bad
     * token]" in an English locale, because MessageFormat groups digits when given a number.
     * Passing the code as a String avoids the comma.
     */
    private final static MessageFormat DATAACCESS_SYNTAX_ERROR_MF = new MessageFormat("[{0}] Data store syntax error: [{1}]");
    private final static MessageFormat DATAACCESS_INTEGRITY_VIOLATION_ERROR_MF = new MessageFormat("[{0}] Data store integrity violation error: [{1}]");
    private final static MessageFormat DATAACCESS_TRANSACTION_ERROR_MF = new MessageFormat("[{0}] Data store transaction error: [{1}]");
    private final static MessageFormat DATAACCESS_INVALID_KEY_ERROR_MF = new MessageFormat("[{0}] Data store invalid key error: [{1}]");
    private final static MessageFormat DATAACCESS_INVALID_RESULTSET_ERROR_MF = new MessageFormat("[{0}] Data store invalid resultset error: [{1}]");
    private final static MessageFormat DATAACCESS_PERMISSION_DENIED_ERROR_MF = new MessageFormat("[{0}] Data store permission denied error: [{1}]");
    private final static MessageFormat DATAACCESS_RESOURCE_FAILURE_ERRROR_MF = new MessageFormat("[{0}] Data store resource failure error: [{1}]");
    private final static MessageFormat DATAACCESS_LOCK_ACQUIRE_ERROR_MF = new MessageFormat("[{0}] Data store lock aquire error: [{1}]");
    private final static MessageFormat DATAACCESS_SERVER_ERROR_MF = new MessageFormat("[{0}] Data store server error: [{1}]");
    private final static MessageFormat DATAACCESS_NOT_IMPLEMENTED_ERROR_MF = new MessageFormat("[{0}] Data store feature not implemented error: [{1}]");
    private final static MessageFormat DATAACCESS_COMM_ERROR_MF = new MessageFormat("[{0}] Data store communication error: [{1}]");
    private final static MessageFormat DATAACCESS_TIMEOUT_ERROR_MF = new MessageFormat("[{0}] Data store timeout error: [{1}]");
    private final static MessageFormat DATAACCESS_INVALID_SESSION_ERROR_MF = new MessageFormat("[{0}] Data store invalid session error: [{1}]");
    private final static MessageFormat DATAACCESS_SEARCH_ERROR_MF = new MessageFormat("[{0}] Data store search server error: [{1}]");
    private final static MessageFormat DATAACCESS_SEARCH_CONFIG_ERROR_MF = new MessageFormat("[{0}] Data store search configuration error: [{1}]");
    private final static MessageFormat DATAACCESS_UNKNOWN_ERROR_MF = new MessageFormat("[{0}] Data store unknown error: [{1}]");
    /**
     * Unlike the data store templates, this one does not bracket {1}.
     */
    private final static MessageFormat ACCESS_SYNTAX_ERROR_MF = new MessageFormat("[{0}] {1}");
    private final static MessageFormat MODELACCESS_VOCABULARY_NOT_FOUND = new MessageFormat("[{0}] Vocabulary not found - ");
    private final static MessageFormat MODELACCESS_TERM_NOT_FOUND = new MessageFormat("[{0}] Term not found - ");
    private final static MessageFormat MODELACCESS_EXTENSION_NOT_FOUND = new MessageFormat("[{0}] Extension not found - ");
    private final static MessageFormat ACCESS_NO_CONNECTION = new MessageFormat("[{0}] No connection. Contact the administrator.");
    private final static MessageFormat ACCESS_TRANSACTION_FAILED = new MessageFormat("[{0}] Transaction failed.");
    private final static MessageFormat ACCESS_UNRECOVERABLE = new MessageFormat("[{0}] Unrecoverable error occurred. Contact the administrator.");
    private final static MessageFormat ACCESS_INVALID_AUTHORIZATION = new MessageFormat("[{0}] Invalid authorization. Contact the administrator.");
    private final static MessageFormat ACCESS_UNKNOWN_ERROR = new MessageFormat("[{0}] Unknown error occurred. Contact the administrator if this re-occurs.");
    private final static MessageFormat ACCESS_INVALID_CONFIGURATION = new MessageFormat("[{0}] Invalid configuration. Contact the administrator.");
    private final static MessageFormat MODELACCESS_INTEGRITY_VIOLATION = new MessageFormat("[{0}] Model integrity violation. Contact the administrator.");

    /**
     * Set once from the literal on each constant and read by errorCode and fromErrorCode. The
     * values are distinct, so each number matches at most one constant.
     */
    private short _errorCode;
    private byte _binaryCode;

    /**
     * Abstract, so a new constant without its own messageFormat body will not compile.
     */
    public abstract MessageFormat messageFormat();

    ErrorCode(short errorCode) {
        _errorCode = errorCode;
    }

    public short errorCode() {
        return _errorCode;
    }

    public byte binaryCode() {
        return _binaryCode;
    }

    /**
     * Checks constants in declaration order and returns the first match, or null when none
     * matches. For example, fromErrorCode((short) 2003) gives ERROR_ACCESS_TRANSACTION_FAILED and
     * fromErrorCode((short) 3000) gives null. values() returns a fresh array copy on every call.
     */
    public static ErrorCode fromErrorCode(short errorCode) {
        ErrorCode[] types = ErrorCode.values();
        for (ErrorCode type : types) {
            if (type.errorCode() == errorCode)
                return type;
        }

        return null;
    }
}
