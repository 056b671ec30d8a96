package com.brilabex.system.subsystems.alerts.anomalyalert;

import com.brilabex.common.utils.HttpUtilities;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;

public class RestClientUtils {

   /**
    * Creates a new client with default settings and a fresh context on every call, and closes it
    * before returning: the body is read into memory first, so the returned response stays
    * readable. The caller owns the returned response and must close it.
    */
   public static CloseableHttpResponse execute(HttpUriRequest httpUriRequest) throws ClientProtocolException, IOException  {
      HttpClientContext context = HttpUtilities.createClientContext();
      try (CloseableHttpClient closeableClient = HttpUtilities.createHttpClient(null, null, null, null, null, null, null, null, null, null, null)) {
         CloseableHttpResponse response = closeableClient.execute(httpUriRequest, context);
         if (response.getEntity() != null) {
            response.setEntity(new BufferedHttpEntity(response.getEntity()));
         }
         return response;
      }
   }
}
