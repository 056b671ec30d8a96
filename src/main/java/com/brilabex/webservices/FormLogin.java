/*
 * Serves an organization's HTML login page, with colors from its login and button style
 * definitions, and posts the credentials to /Brilabex/action-login. The service method first
 * checks that the server is running and that the request wants HTML. It then resolves the
 * organization from the request context and resolves the two style JSON objects through a fallback
 * chain. It reads each color and thickness with a hard-coded default, assembles the whole page in
 * one buffer and writes it through an HTMLWriter. Failures become an HTTP status plus a message
 * body, and the response is committed in a finally block on every path.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.organizations.Organization;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.managers.OrganizationManager;
import com.brilabex.system.managers.StyleDefinitionManager;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.serialization.html.HTMLWriter;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.owasp.esapi.ESAPI;
import org.slf4j.Logger;

/**
 * Servlet that renders an organization's login page as HTML. The page is styled from the
 * organization's login style and login button style, and it posts the credentials to
 * /Brilabex/action-login.
 */
public class FormLogin extends HttpServlet {
	

	
	/* Logger */
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(BaseService.class);
	/**
	 * Shared by every instance as a static field; the head built in service writes its own literal
	 * title rather than reading this one.
	 */
	protected static String _title = "Powered by BrilaBex";
	
	/**
	 * Matches the name of the hidden input written into the form in service, so the organization
	 * name travels with the login POST under this key.
	 */
	public static final String ORGANIZATION_NAME = "OrganizationName";

	
	/** HTML page and form - (login page) begin */
	/** string representing the top of the HTML page */
	protected static String _formTop = "";

	/** string representing the bottom of the HTML page */
	protected static String _formBottom = "";

	static {
		// Runs once at class load. The form posts to ../action-login, which resolves relative to
		// this servlet's path. The table, its last row and its last cell are left open here on
		// purpose, because _formBottom closes them, so the two strings are meant to wrap extra
		// markup placed between them.
		StringBuilder sb = new StringBuilder(
				"<FORM METHOD=\"POST\" ACTION=\"../action-login\"  style=\"font-family: tahoma;font-size:8px\">");

		/*
		 * Form Login: Below you can adjust the HTML in any manner as long as
		 * you keep the INPUT, ACTION, METHOD attributes and the x-brilabex
		 * fields
		 */

		sb.append("<TABLE BORDER=\"0\">");
		sb.append("<TR><TD>");
		sb.append("<P ALIGN=\"right\"><font size=\"2\">Name:</font></P>");
		sb.append("</TD><TD>");
		sb.append("<P><INPUT TYPE=\"TEXT\" NAME=\"brilabex-form-userid\" VALUE=\"\" SIZE=\"10\"/></P>");
		sb.append("</TD></TR>");
		sb.append("<TR><TD>");
		sb.append("<P ALIGN=\"RIGHT\"><font size=\"2\">Password:</font></P>");
		sb.append("</TD><TD>");
		sb.append("<P><INPUT TYPE=\"PASSWORD\" NAME=\"brilabex-form-password\" VALUE=\"\" SIZE=\"10\"/></P>");
    sb.append("</TD></TR>");
    sb.append("<TR><TD COLSPAN=\"2\" Align=\"center\">");
		sb.append("<INPUT align=\"middle\" TYPE=\"submit\" Name=\"Login\" value=\"LOGIN\"/>");
		sb.append("<INPUT TYPE=\"hidden\" NAME=\"x-brilabex-session\" VALUE=\"true\"/>");
		
		// The builder is replaced on the next step, so the bottom fragment starts empty instead of
		// repeating the top.
		_formTop = sb.toString();

		// Closes the cell, row and table in the reverse order _formTop opened them, then closes
		// the form.
		sb = new StringBuilder("</TD></TR></TABLE>");
		sb.append("</FORM>");

		/** HTML page and form - (login page) end */

		_formBottom = sb.toString();

	}

	/**
	 * Returns a fixed name instead of the one from the servlet configuration.
	 */
	@Override
	public String getServletName() {
		return "FormLogin";
	}

	/**
	 * Overriding service instead of doGet or doPost means every HTTP method reaches this code and
	 * renders the same page.
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A bare context holding only the response is made before the try, so the error handlers
		// and the final commit still have a writer if the full context constructor below throws or
		// the server check fails.
		HttpExecutionContext context = new HttpExecutionContext();
		context.setResponse(response);
		// Encodings are set before any parameter is read or the writer is obtained; the request
		// encoding has no effect once parameters have been parsed.
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		try {
			// A stopped server yields 503 through the InvalidRequestException handler below.
			if (!BrilaBexServer.getInstance().isRunning()) {
				throw new InvalidRequestException("Brilabex Is Not Running", RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
			}
			// Replaces the bare context; if this constructor throws, the bare one stays in use for
			// error reporting.
			context = new HttpExecutionContext(request, response);
			// Any request type other than HTML is rejected with 400 before any lookup is done.
			if (!context.getRequestType().equals(HttpExecutionContext.RequestType.HTML)) {
				throw new InvalidRequestException("This request only supports HTML output",RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
			}			
			if (_logger.isDebugEnabled()) {
				_logger.debug("Executing request [URI: {}]", request.getRequestURI());
			}
			
			// The organization name comes from the entity part of the request path; a null or
			// empty name falls back to "Everyone".
			String orgName = context.getRequestContext().getEntityName();
			if(StringUtilities.isNullOrEmpty(orgName))
				orgName = "Everyone";

			OrganizationManager om = OrganizationManager.getInstance();
			
			// A null result means no such organization and is turned into 400 just below.
			Organization org = om.getEntityDirect(orgName);

			JSONObject jsonLoginStyle = null;
			JSONObject jsonLoginButtonStyle = null;
			
			if(org == null) {
				throw new InvalidRequestException("The named organization " + orgName + " does not exist", 
                        RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
			}

			
			HTMLWriter html = null;
			// The prompt is shown later under the organization name, HTML-encoded.
			String loginPrompt = org.getLoginPrompt();
			StyleDefinitionManager sdm = StyleDefinitionManager.getInstance();
			
			// The login style is resolved in four steps. First the definition named by the
			// organization is tried; if the lookup returns null, getJSONContent throws
			// NullPointerException. Next, a name whose first character is "{" is parsed as inline
			// JSON. Then the DefaultLoginStyle definition is tried, and last an empty object is
			// used. For example, a style name of {"backgroundColor":"#000"} matches no definition
			// but parses inline, so only the page background changes.
			try {
				jsonLoginStyle = sdm.getEntityDirect(org.getLoginStyleName()).getJSONContent();
    			}
			catch (NullPointerException npe) {
			    try {
			        String customStyle = null;
			        String styleName = org.getLoginStyleName();
                    // The length check keeps substring from throwing on an empty name. A null name
                    // throws NullPointerException on length(), which the inner catch routes to the
                    // default style.
                    if (styleName.length() > 0 && styleName.substring(0, 1).compareTo("{") == 0) {
                        customStyle = styleName;
                        jsonLoginStyle = JSONUtilities.readJSON(customStyle);
                    }
                    else {
                        // Rethrowing the original exception lands in the catch just below, which
                        // moves on to the default style.
                        throw npe;
                    }
                }
                catch (NullPointerException npeCustom) {
                    try {
                        jsonLoginStyle = sdm.getEntityDirect("DefaultLoginStyle").getJSONContent();
                    }
                    catch (NullPointerException npeDefault) {
                        // An empty object makes every property read below keep its hard-coded
                        // default.
                        jsonLoginStyle = new JSONObject();
                    }
                }
			    }     		

			
			
			// Same four-step chain as the login style, ending at the DefaultLoginButtonStyle
			// definition and then an empty object.
			try {
                jsonLoginButtonStyle = sdm.getEntityDirect(org.getLoginButtonStyleName()).getJSONContent();
    			}
			catch (NullPointerException npe) {
			    try {
                    String customStyle = null;
                    String styleName = org.getLoginButtonStyleName();
                    if (styleName.length() > 0 && styleName.substring(0, 1).compareTo("{") == 0) {
                        customStyle = styleName;
                        jsonLoginButtonStyle = JSONUtilities.readJSON(customStyle);
                    }
                    else {
                        throw npe;
                    }
                }
                catch (NullPointerException npeCustom) {
                    try {
                        jsonLoginButtonStyle = sdm.getEntityDirect("DefaultLoginButtonStyle").getJSONContent();
                    }
                    catch (NullPointerException npeDefault) {
                        jsonLoginButtonStyle = new JSONObject();
                    }
                }
			    }		
			
			// Work with backgroundColor for form login
			String backgroundColor1 = "#616161";
			// Each property is read in its own try with the exception swallowed, so a missing key
			// or unreadable value keeps only that one default and the others still apply.
			try {
			backgroundColor1 = jsonLoginStyle.getString("backgroundColor");
			} catch (Exception e) {
			}
			
			String backgroundColor2 = "#fff";
			try {
			backgroundColor2 = jsonLoginStyle.getString("secondaryBackgroundColor");
			} catch (Exception e) {
			}
			
			// Work with foregroundcolor
			String foregroundColor1 = "#252525";
			try {
			foregroundColor1 = jsonLoginStyle.getString("foregroundColor");
			} catch (Exception e) {
			}
			
			// Work with linecolor
			String lineColor = "#ddd";
			try {
			lineColor = jsonLoginStyle.getString("lineColor");
			} catch (Exception e) {
			}
			
			// Work with line thickness
			long lineThickness = 1;
			// Read as a number and written into CSS as pixels, so a thickness of 2 with line color
			// #ccc produces "border: 2px solid #ccc;".
			try {
			lineThickness = jsonLoginStyle.getLong("lineThickness");
			} catch (Exception e) {
			}
			
			
			
			// Get background colors for form button
			String buttonBackgroundColor1 = "#ffffff";
			// Button properties follow the same read-or-keep-default pattern against the button
			// style object.
			try{
				buttonBackgroundColor1 = jsonLoginButtonStyle.getString("backgroundColor");
			} catch (Exception e){
			}
			String buttonForegroundColor1 = "#252525";
			try{
			    buttonForegroundColor1 = jsonLoginButtonStyle.getString("foregroundColor");
			} catch (Exception e){
			}
			String buttonBackgroundColor2 = "#e6e6e6";
			try{
				buttonBackgroundColor2 = jsonLoginButtonStyle.getString("secondaryBackgroundColor");
			} catch (Exception e){
			}
			
			String buttonLineColor = "#ddd";
			try{
				buttonLineColor = jsonLoginButtonStyle.getString("lineColor");
			} catch(Exception e) {
			}
			
			long buttonLineThickness = 1;
			try{
			    buttonLineThickness = jsonLoginButtonStyle.getLong("lineThickness");
			} catch(Exception e) {
			}
			
			
			// The inner finally closes the writer however page building ends. Close failures are
			// swallowed so they cannot replace an exception already in flight.
			try {
				html = new HTMLWriter(context.getWriter());
				
				html.startDocument();

				// The whole page is built in memory and written once near the end, so an exception
				// during building writes no partial page.
				StringBuilder sb = new StringBuilder("");

				
				sb.append("<head><title>Powered by BrilaBex</title>");
				sb.append("    <meta content=\"text/html\" http-equiv=\"Content-Type\">");
				sb.append("    <meta content=\"no-cache, no-store\" http-equiv=\"cache-control\">");
				sb.append("    <meta content=\"-1\" http-equiv=\"expires\">");
				sb.append("    <meta content=\"no-cache, no-store\" http-equiv=\"pragma\">");
				sb.append("");
				sb.append("    <style>");
				sb.append("        body{");
				sb.append("            font-family: Arial, Tahoma, Sans-Serif;");
				sb.append("            font-size: 12px;");
				sb.append("            height: 100%;");
				// The page body takes the primary background and the foreground color from the
				// login style.
				sb.append("            background: "); sb.append(backgroundColor1); sb.append("; /*default form login style background color 1 */");
				sb.append("            color: "); sb.append(foregroundColor1); sb.append("; /*default form login style foreground color  */");
				sb.append("            /**/");
				sb.append("        }");
				sb.append("        h1.orgName{");
				sb.append("            font-size: 18px;");
				sb.append("            font-weight: bold;");
				sb.append("            margin: 14px 0px 0px 0px;");
				sb.append("        }");
				sb.append("        .login-container{");
				// The secondary background color fills the centered login box, while the primary
				// fills the page behind it.
				sb.append("            background: "); sb.append(backgroundColor2); sb.append("; /*default form login style background color 2 */");
				sb.append("            margin: 10px auto;");
				sb.append("            width: 350px;");
				sb.append("            padding: 15px;");
				sb.append("            border: "); sb.append(lineThickness); sb.append("px solid "); sb.append(lineColor); sb.append(";  /* default form login style line color & line thickness */");
				sb.append("            border-radius: 6px;");
				sb.append("            box-shadow: 1px 1px 8px rgba(0,0,0,0.1);");
				sb.append("            top: 50%;");
				sb.append("            position: relative;");
				sb.append("            margin-top: -240px;");
				sb.append("        }");
				sb.append("        .orgImage-container{");
				sb.append("            text-align: center;");
				sb.append("            min-height: 100px;");
				sb.append("            display: table;");
				sb.append("            width: 100%;");
				sb.append("            margin-bottom: 15px;");
				sb.append("        }");
				sb.append("        .orgImage-container .vert-center{");
				sb.append("            display: table-cell;");
				sb.append("            vertical-align: middle;");
				sb.append("        }");
				sb.append("        .orgImage{");
				sb.append("            max-width: 350px;");
				sb.append("            max-height: 230px;");
				sb.append("            height: auto;");
				sb.append("        }");
				sb.append("        .org-info{");
				sb.append("");
				sb.append("            border-top: "); sb.append(lineThickness); sb.append("px solid "); sb.append(lineColor); sb.append("; /* default form login style line color & line thickness*/");
				sb.append("            border-bottom: "); sb.append(lineThickness); sb.append("px solid "); sb.append(lineColor); sb.append("; /* default form login style line color & line thickness*/");
				sb.append("            margin-left: -15px;");
				sb.append("            margin-right: -15px;");
				sb.append("            padding: 0px 15px;");
				sb.append("            text-align: center;");
				sb.append("        }");
				sb.append("        .login-form{");
				sb.append("            text-align: center;");
				sb.append("        }");
				sb.append("        .login-form form{");
				sb.append("            margin-bottom: 0;");
				sb.append("        }");
				sb.append("        .login-form .text-field{");
				sb.append("            width: 100%;");
				sb.append("            height: 32px;");
				sb.append("            border: "); sb.append(lineThickness); sb.append("px solid "); sb.append(lineColor); sb.append("; /* default form login style line color & line thickness*/");
				sb.append("            border-radius: 4px;");
				sb.append("            margin: 10px 0px 0px 0px;");
				sb.append("            padding: 4px 6px;");
				sb.append("        }");
				sb.append("        .login-form .submit-login{");
				sb.append("            padding: 4px 12px;");
				sb.append("            font-size: 16px;");
				sb.append("            border-radius: 6px;");
				// The button uses its own style: border, then the same two-color top-to-bottom
				// gradient in five declarations, one per browser syntax, with the unprefixed one
				// last.
				sb.append("            border: "); sb.append(buttonLineThickness); sb.append("px solid "); sb.append(buttonLineColor); sb.append("; /*defaultFormButtonStyle: lineColor, defaultFormButtonStyle: lineThickness */");
				sb.append("            background-image: -moz-linear-gradient(top, "); sb.append(buttonBackgroundColor1); sb.append(", "); sb.append(buttonBackgroundColor2); sb.append("); /*defaultFormButtonStyle: backgroundColor1,defaultFormButtonStyle: backgroundColor2  */");
				sb.append("            background-image: -webkit-gradient(linear, 0 0, 0 100%, from("); sb.append(buttonBackgroundColor1); sb.append("), to("); sb.append(buttonBackgroundColor2); sb.append(")); /*defaultFormButtonStyle: backgroundColor1,defaultFormButtonStyle: backgroundColor2  */");
				sb.append("            background-image: -webkit-linear-gradient(top, "); sb.append(buttonBackgroundColor1); sb.append(", "); sb.append(buttonBackgroundColor2); sb.append("); /*defaultFormButtonStyle: backgroundColor1,defaultFormButtonStyle: backgroundColor2  */");
				sb.append("            background-image: -o-linear-gradient(top, "); sb.append(buttonBackgroundColor1); sb.append(", "); sb.append(buttonBackgroundColor2); sb.append("); /*defaultFormButtonStyle: backgroundColor1,defaultFormButtonStyle: backgroundColor2  */");
				sb.append("            background-image: linear-gradient(to bottom, "); sb.append(buttonBackgroundColor1); sb.append(", "); sb.append(buttonBackgroundColor2); sb.append("); /*defaultFormButtonStyle: backgroundColor1,defaultFormButtonStyle: backgroundColor2  */");
				sb.append("            margin-top: 10px;");
				sb.append("            color: "); sb.append(buttonForegroundColor1); sb.append("; /*defaultFormButtonStyle: foregroundColor  */");
				sb.append("        }");
				sb.append("    </style>");
				sb.append("");
				sb.append("</head>");
				sb.append("<body>");
				sb.append("    <div class=\"login-container\">");
				sb.append("        <div class=\"orgImage-container\">");
				sb.append("            <div class=\"vert-center\">");
				sb.append("                <!-- change this image with the image that comes from the org -->");
				// only show the logo when the organization has a login image
				int loginImageLength = 0;
				try {
					loginImageLength = org.getLoginImage().length;
				} catch (Exception e) {
					loginImageLength = 0;
				}
				if (loginImageLength > 1) {
					sb.append("                <img class=\"orgImage\" src=\"/Brilabex/OrganizationLogoViewer/");
					// The logo is fetched by a separate request keyed on the organization name,
					// which URLEncoder encodes; for example "My Org" becomes "My+Org".
					sb.append(URLEncoder.encode(orgName, "UTF-8"));
					sb.append("\">");					
				}
				
				sb.append("            </div>");
				sb.append("        </div>");
				sb.append("        <div class=\"org-info\">");

				// The organization name can come from the request path, so it and the prompt pass
				// through ESAPI's HTML encoder and show as text rather than markup.
				sb.append("            <h1 class=\"orgName\">");sb.append(ESAPI.encoder().encodeForHTML(orgName));sb.append("</h1>");
				sb.append("            <p class=\"orgDescription\">");sb.append(ESAPI.encoder().encodeForHTML(loginPrompt)); sb.append("");
				sb.append("        </div>");
				sb.append("");
				sb.append("        <div class=\"login-form\">");
				// Unlike _formTop's relative action, this form posts to an absolute path. The
				// input names match those used in _formTop.
				sb.append("            <form method=\"POST\" action=\"");sb.append("/");sb.append("Brilabex");sb.append("/");sb.append("action-login");sb.append("\">");
				sb.append("                <input class=\"text-field\" type=\"TEXT\" name=\"brilabex-form-userid\" value=\"\" placeholder=\"Name\">");
				sb.append("                <input class=\"text-field\" type=\"PASSWORD\" name=\"brilabex-form-password\" value=\"\" placeholder=\"Password\">");
				sb.append("");
				sb.append("                <input class=\"submit-login\" type=\"submit\" name=\"Login\" value=\"Submit\">");
				sb.append("");
				// The optional loginErrorMessage parameter is shown under the submit button only
				// when present and non-empty, HTML-encoded like the other text.
				String requestMessage = request.getParameter("loginErrorMessage");
				if (!StringUtilities.isNullOrEmpty(requestMessage)) {
					sb.append("            <p class=\"orgDescription\">");
					sb.append(ESAPI.encoder().encodeForHTML(requestMessage)); sb.append("");
					sb.append("             </p>");
				}
				
				sb.append("                <input type=\"hidden\" name=\"x-brilabex-session\" value=\"true\">");
				// Carries the resolved name, including the "Everyone" default, with the POST.
				// Attribute encoding is used because the value sits inside a quoted attribute.
				sb.append("                <input type=\"hidden\" name=\"OrganizationName\" value=\"");sb.append(ESAPI.encoder().encodeForHTMLAttribute(orgName));sb.append("\">");
				sb.append("");
				sb.append("            </form>");
				sb.append("        </div>");
				sb.append("    </div>");
				// For browsers without placeholder support, the script imitates it. It puts the
				// placeholder text into each such input's value in grey italic, clears it on
				// click, and restores it on blur when the field is empty.
				sb.append("    <script type=\"text/javascript\">");
				sb.append("        function hasPlaceholderSupport() {");
				sb.append("            var input = document.createElement('input');");
				sb.append("            return ('placeholder' in input);");
				sb.append("        }");
				sb.append("    ");
				sb.append("    if(!hasPlaceholderSupport()){");
				sb.append("        var inputs = document.getElementsByTagName('input');");
				sb.append("        for(var i=0,  count = inputs.length;i<count;i++){");
				sb.append("            if(inputs[i].getAttribute('placeholder')){");
				sb.append("                inputs[i].style.cssText = \"color:#939393;font-style:italic;\"");
				sb.append("                inputs[i].value = inputs[i].getAttribute(\"placeholder\");");
				sb.append("                inputs[i].onclick = function(){");
				sb.append("                    if(this.value == this.getAttribute(\"placeholder\")){");
				sb.append("                        this.value = '';");
				sb.append("                        this.style.cssText = \"color:#000;font-style:normal;\"");
				sb.append("                    }");
				sb.append("                }");
				sb.append("                inputs[i].onblur = function(){");
				sb.append("                    if(this.value == ''){");
				sb.append("                        this.value = this.getAttribute(\"placeholder\");");
				sb.append("                        this.style.cssText = \"color:#939393;font-style:italic;\"");
				sb.append("                    }");
				sb.append("                }");
				sb.append("            }");
				sb.append("        }");
				sb.append("    }");
				sb.append("</script>");
				sb.append("</body>");
				
				
				// The whole buffered page is sent to the client in this single write.
				html.writeBuffer(sb);
			} finally {
				// The writer is null when the HTMLWriter constructor threw, so there is nothing to
				// close.
				if (html != null) {
					try {
						html.close();
					} catch (Throwable e) {
						// ignore failures while closing the writer
					}
				}
			}
		} catch(InvalidRequestException ire) {
            // Expected failures from the checks above are logged with the context. The response
            // then gets the exception's own status code and its web status message as the body.
            try {
                LogUtilities.logExceptionDetails(FormLogin.class, ire, context.toString(), true);
                //log a message
                _logger.error(context.toString() + ": " + ire.getMessage());
                response.setStatus(ire.getStatusCode().httpCode());
                if(context != null && context.getWriter() != null) {
                    context.getWriter().write(ire.getWebStatusMessage());
                }

            } catch(Exception ioe) {
                _logger.error("Error sending response: {}", ioe.toString(), context.toString());
            }
        } catch (Throwable exc) {//not invalid request exception
            // Anything else, including Errors since Throwable is caught, becomes 500 with the
            // exception message as the body.
            try {
                LogUtilities.logExceptionDetails(FormLogin.class, exc, context.toString(), true);
                //log a message
                _logger.error(context.toString() + ": " + exc.getMessage());
                response.setStatus(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR.httpCode());
                if(context != null && context.getWriter() != null) {
                    context.getWriter().write(exc.getMessage());
                }

            } catch(Exception ioe) {
                _logger.error("Error sending response: {}", ioe.toString(), context.toString());
            }
        } finally {
            // The context is assigned before the try, so it is never null here and the response is
            // committed on success and on both error paths.
            if(context != null) {
                context.commitResponse();
            }
        }
	} // end of service
} // end of class
