/*
 * Writes the platform's metrics in the Prometheus text format, one entry per registered metric
 * whose name starts with Platform or __PTC_Reported. All metrics share one exporter and one
 * timestamp taken before writing begins. The thread-local context is cleared after each request.
 */
package com.brilabex.webservices;

import com.codahale.metrics.Metric;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.metrics.reporter.PrometheusExporter;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsExporter extends BaseService {
  private static final Logger LOG = LoggerFactory.getLogger(ReadyCheck.class);

  public MetricsExporter() {}

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
    request.setCharacterEncoding("UTF-8");
    response.setCharacterEncoding("UTF-8");
    // Status and content type are set before any output, so a later failure still leaves a 200
    // reply holding whatever had been written.
    response.setStatus(HttpServletResponse.SC_OK);
    response.setContentType("text/plain; version=0.0.4; charset=utf-8");

    try {
      try (Writer writer = response.getWriter()) {
        ThreadLocalContext.setSession(request.getSession(false)); // ensures the session is never new

        PrometheusExporter exporter = new PrometheusExporter();
        exporter.setTimestamp(System.currentTimeMillis());
        Map<String, Metric> metricsMap = MetricsStateManager.getInstance().getRegistry().getMetrics();
        metricsMap.entrySet().stream()
            .filter(e -> e.getKey().startsWith("Platform") || e.getKey().startsWith("__PTC_Reported"))
            .forEach(e -> {
          Metric metric = e.getValue();
          MetricInfo info = MetricInfo.elementOf(e.getKey());
          // Errors from one metric are logged and skipped so the remaining metrics are still
          // written.
          try {
            exporter.write(writer, metric, info);
          } catch (Exception ex) { // NOSONAR
            LOG.warn("Unable to write metric {}", info.getName(), ex);
          }
        }
            );
        writer.flush();
      }
    } catch (Exception e) {
      // Failures outside a single metric are only logged; the response is not changed.
      LOG.error("Error generating metric output", e);
    } finally {
      ThreadLocalContext.cleanupContext();
    }
  }
}
