/*
 * Supplies the fixed 500 error message and page title to AbstractExceptionHandler for unexpected
 * failures.
 */
package com.brilabex.handlers;

public class UnexpectedExceptionHandler extends AbstractExceptionHandler {

    private static final String ERROR_MESSAGE_500 = "500 Unexpected Error - Contact your system administrator for more details";
    private static final String PAGE_TITLE = "Unexpected Error";

    @Override
    public String getErrorMessage() {
        return ERROR_MESSAGE_500;
    }

    @Override
    public String getPageTitle(){
        return PAGE_TITLE;
    }

}
