/*
 * Supplies the fixed 503 error message and page title to AbstractExceptionHandler for
 * service-unavailable failures.
 */
package com.brilabex.handlers;

public class ServiceUnavailableExceptionHandler extends AbstractExceptionHandler {

    private static final String ERROR_MESSAGE_503 = "503 Service Unavailable";
    private static final String PAGE_TITLE = "Service Unavailable Exception";

    @Override
    public String getErrorMessage() {
        return ERROR_MESSAGE_503;
    }
    
    @Override
    public String getPageTitle(){
        return PAGE_TITLE;
    }

}
