/*
 * A servlet base that answers every request with the same small HTML error page, whatever the HTTP
 * method. Subclasses supply only the title and message through the two abstract getters. service
 * goes through handleException to writeResponsePage, which writes the top of the page, the message
 * panel and the bottom, in that order, to the response writer. Title and message are HTML-encoded
 * with ESAPI, and each falls back to "Error" when null or empty. The page includes the logo and a
 * link back to the context path.
 */
package com.brilabex.handlers;

import com.brilabex.common.utils.StringUtilities;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.esapi.ESAPI;

/**
 * Abstract class to support Resource Handlers that display exception pages. Writes a simple page
 * with the desired error message.
 */
public abstract class AbstractExceptionHandler extends HttpServlet {

    private String errorMessage;

    private String pageTitle;

    /**
     * May return null or empty; the page then shows "Error" in the message panel.
     */
    public abstract String getErrorMessage();

    /**
     * May return null or empty; the page then shows "Error" as the title.
     */
    public abstract String getPageTitle();

    /**
     * Overriding this HttpServlet method skips the usual doGet/doPost dispatch, so every method
     * gets the error page.
     */
    public void service(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException,
        ServletException {
        handleException(httpRequest, httpResponse);
    }

    private void handleException(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
        writeResponsePage(httpRequest, httpResponse);
    }

    /**
     * Nothing is written if the container returns no writer.
     */
    private void writeResponsePage(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
        PrintWriter out = httpResponse.getWriter();
        if (out != null) {
            httpResponse.setContentType("text/html");
            String contextPath = httpRequest.getContextPath();

            writeResponsePageTop(out, contextPath);

            writeResponsePageMessageContent(out, contextPath);

            writeResponsePageBottom(out);
        }
    }

    /**
     * Writes everything from the doctype to the logo panel; the head and body opened here are
     * closed by writeResponsePageBottom.
     */
    private void writeResponsePageTop(PrintWriter out, String contextPath) {
        String rawPageTitle = this.getPageTitle();
        rawPageTitle = StringUtilities.isNullOrEmpty(rawPageTitle) ? "Error" : rawPageTitle;
        String htmlEncodedPageTitle = ESAPI.encoder().encodeForHTML(rawPageTitle);

        out.println("<!DOCTYPE html>");
        out.println("<html>");
        out.println("  <head>");
        out.println("    <title>" + htmlEncodedPageTitle + "</title>");
        // disable the link after its first click
        out.println("    <script>function clickAndDisable(link) {");
        out.println("              link.onclick = function(event) {");
        out.println("                event.preventDefault();");
        out.println("              }");
        out.println("            }");
        out.println("    </script>");
        out.println("  </head>");
        out.println("  <body>");
        out.println("    <div class=\"widget-panel widget-container widget-content\" style=\"overflow: auto;\">");
        out.println("      <div class=\"widget-content widget-image undefined\"");
        out.println("           id=\"error_Image-1\">");
        out.print("        <img src=\"");
        out.print(contextPath);
        out.println("/images/BrilabexLogo.png\" alt=\"Errors\"/>");
        out.println("      </div>");
        out.println("    </div>");
    }

    /**
     * The encoded message goes in a paragraph, followed by a link whose href is the application
     * context path.
     */
    private void writeResponsePageMessageContent(PrintWriter out, String contextPath) {
        String errorPageTitle = this.getErrorMessage();
        errorPageTitle = StringUtilities.isNullOrEmpty(errorPageTitle) ? "Error" : errorPageTitle;
        String htmlEncodedErrorTitle = ESAPI.encoder().encodeForHTML(errorPageTitle);

        out.print("    <div id=\"error_Panel-1\">");
        out.print("      <p>");
        out.print(htmlEncodedErrorTitle);
        out.println("</p>");
        out.print("      <a href=\"");
        out.print(contextPath);
        out.print("\" onclick='clickAndDisable(this);'>");
        out.print("Back to Composer</a>");
        out.print("    </div>");
    }

    /**
     * Closes the body and html elements opened by writeResponsePageTop.
     */
    private void writeResponsePageBottom(PrintWriter out) throws IOException {
        out.println("");
        out.println("  </body>");
        out.print("</html>");
    }

}
