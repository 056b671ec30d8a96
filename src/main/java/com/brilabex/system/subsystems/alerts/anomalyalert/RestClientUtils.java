package com.brilabex.system.subsystems.alerts.anomalyalert;

import com.brilabex.common.utils.HttpUtilities;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;

public class RestClientUtils {

   /**
    * Creates a new client with default settings and a fresh context on every call. The caller owns
    * the returned response and must close it.
    */
   public static CloseableHttpResponse execute(HttpUriRequest httpUriRequest) throws ClientProtocolException, IOException  {
      HttpClientContext context = HttpUtilities.createClientContext();
      CloseableHttpClient closeableClient = HttpUtilities.createHttpClient(null, null, null, null, null, null, null, null, null, null, null);
      return closeableClient.execute(httpUriRequest, context);
   }
}
