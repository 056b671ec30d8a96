package com.brilabex.sdkbackport;

import java.util.List;

/**
 * A request type that represents a request to bind.
 */
public interface BindRequest extends Message {

    /**
     * Obtain the name of the gateway that relayed this request.
     */
    String getGatewayName();

    /**
     * Obtain the type of the gateway that relayed this request.
     */
    String getGatewayType();

    /**
     * Obtain a list of the names being bound/unbound.
     */
    List<String> getNames();

}
