/*
 * Serves the shared error page with the fixed message "404 Page Not Found" and the title "Page Not
 * Found Exception"; neither is empty, so the "Error" fallback never applies.
 */
package com.brilabex.handlers;

public class PageNotFoundExceptionHandler extends AbstractExceptionHandler {

    private static final String ERROR_MESSAGE_404 = "404 Page Not Found";

    private static final String PAGE_TITLE = "Page Not Found Exception";

    @Override
    public String getErrorMessage() {
        return ERROR_MESSAGE_404;
    }

    @Override
    public String getPageTitle() {
        return PAGE_TITLE;
    }
}
