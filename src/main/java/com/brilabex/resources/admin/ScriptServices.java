/*
 * Checks script syntax as two services. Each compiles the script with DSLProcessor.testCompilation
 * and reports the outcome as a one-row table instead of throwing. CheckScript returns status and
 * message. CheckScriptWithLinesAndColumns also returns the line and column of the error, including
 * errors that arrive wrapped as the cause of another exception. Every failure is also written to
 * the shared error logger.
 */
package com.brilabex.resources.admin;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.dsl.engine.DSLProcessor;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.resources.Resource;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.mozilla.javascript.EvaluatorException;
import org.slf4j.Logger;

/**
 * ScriptServices provides services that provide scripting functionality
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public class ScriptServices extends Resource {

    // Static and shared by all instances; each failed check logs its message and exception here.
    public static Logger _errorLogger = LogUtilities.getInstance().getErrorLogger(ScriptServices.class);

    // Data shape names, used both to create the result tables and in the result annotations, so
    // the declared shape matches the row actually returned.
    private static final String RESULT_TYPE = "GenericResult";
    private static final String RESULT_TYPE_WITH_ROW_COL = "ScriptServiceResult";

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(
            name = "CheckScript",
            description = "Validate script syntax",
            category = "Scripting")
    @BrilabexServiceResult(
            name = "result",
            description = "Result of compilation",
            baseType = "INFOTABLE",
            aspects = { "dataShape:" + RESULT_TYPE })
    public InfoTable CheckScript(
            @BrilabexServiceParameter(
                    name = "script",
                    description = "Script content",
                    baseType = "STRING") String script)
            throws Exception {
        // The table is created before compiling, so a compile failure still returns a row rather
        // than an exception.
        InfoTable infoTable = InfoTableInstanceFactory.createInfoTableFromDataShape(RESULT_TYPE);
        ValueCollection result = new ValueCollection();

        // Any exception becomes status false; a clean compile gives status true with an empty
        // message.
        try {
            DSLProcessor.testCompilation(script);

            result.put("status", new BooleanPrimitive(true));
            result.put("message", new StringPrimitive(""));
        } catch (EvaluatorException eCompile) {
            result.put("status", new BooleanPrimitive(false));
            String errorMessage = eCompile.details() + " at line " + (eCompile.lineNumber() + 1)
                    + " column " + eCompile.columnNumber() + " source: [" + eCompile.lineSource() + "]";
            result.put("message", new StringPrimitive(errorMessage));
            _errorLogger.error(errorMessage, eCompile);
        } catch (Exception eError) {
            // For any other exception the message is just the exception's getMessage text, with no
            // position.
            result.put("status", new BooleanPrimitive(false));
            result.put("message", new StringPrimitive(eError.getMessage()));
            _errorLogger.error(eError.getMessage(), eError);
        }
        infoTable.addRow(result);
        return infoTable;
    }

    @BrilabexExtensionApiMethod(since = { 7, 3 })
    @BrilabexServiceDefinition(
            name = "CheckScriptWithLinesAndColumns",
            description = "Validate script syntax, returns with the line and column number",
            category = "Scripting")
    @BrilabexServiceResult(
            name = "result",
            description = "Result of compilation",
            baseType = "INFOTABLE",
            aspects = { "dataShape:" + RESULT_TYPE_WITH_ROW_COL })
    public InfoTable CheckScriptWithLinesAndColumns(
            @BrilabexServiceParameter(
                    name = "script",
                    description = "Script content",
                    baseType = "STRING") String script)
            throws Exception {
        InfoTable infoTable = InfoTableInstanceFactory.createInfoTableFromDataShape(RESULT_TYPE_WITH_ROW_COL);
        ValueCollection result;

        try {
            DSLProcessor.testCompilation(script);

            // A clean compile reports line and column as 0.
            result = buildResult(true, "", 0, 0);
        } catch (EvaluatorException eCompile) {
            String errorMessage = eCompile.details() + " at line " + (eCompile.lineNumber() + 1)
                    + " column " + eCompile.columnNumber() + " source: [" + eCompile.lineSource() + "]";
            result = buildResult(false, errorMessage, eCompile.lineNumber(), eCompile.columnNumber());
            _errorLogger.error(errorMessage, eCompile);
        } catch (Exception eError) {
            // When a compile error arrives as the cause of another exception, position comes from
            // that cause and the message is the cause's own text without the line/column wording.
            // Otherwise line and column are 0.
            Throwable cause = eError.getCause();
            if (cause instanceof EvaluatorException) {
                EvaluatorException cause_ = (EvaluatorException) cause;
                result = buildResult(false, cause.getMessage(), cause_.lineNumber(), cause_.columnNumber());
            } else {
                result = buildResult(false, eError.getMessage(), 0, 0);
            }
            _errorLogger.error(eError.getMessage(), eError);
        }
        infoTable.addRow(result);
        return infoTable;
    }

    // The class keeps no state of its own, so there is nothing to restore.
    public void restore() {
        // nothing to restore
    }

    /**
     * Builds a result row with status, message, line and column.
     */
    private ValueCollection buildResult(boolean status, String msg, Integer lineNumber, Integer columnNumber) {
        // Produces the row for the ScriptServiceResult shape; the same four keys are written on
        // every path.
        ValueCollection result = new ValueCollection();
        result.put("status", new BooleanPrimitive(status));
        result.put("message", new StringPrimitive(msg));
        result.put("lineNumber", new IntegerPrimitive(lineNumber));
        result.put("columnNumber", new IntegerPrimitive(columnNumber));
        return result;
    }
}
