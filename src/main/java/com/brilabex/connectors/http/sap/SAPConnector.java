/*
 * Declares an empty, deprecated subclass that inherits all behaviour from HTTPConnector unchanged.
 */
package com.brilabex.connectors.http.sap;

import com.brilabex.connectors.http.HTTPConnector;
import com.brilabex.metadata.annotations.BrilabexBaseTemplateDefinition;

@Deprecated
@BrilabexBaseTemplateDefinition(name = "HTTPConnector")
public class SAPConnector extends HTTPConnector {
}
