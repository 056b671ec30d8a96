/*
 * Exposes annotated platform services that read and write keyed metrics (counters, gauges, list
 * gauges, sets and statistics), each obtained from the MetricFactory singleton by key and base
 * type. Write services first run validateMetricRequest, convert the incoming value to a primitive
 * of the named base type, reject values of an unsuitable type, then update the metric. Any failure
 * inside their try blocks is rewrapped as a bad-request InvalidRequestException carrying the
 * cause's message. Read services take the base type recorded for the key by MetricsStateManager,
 * so a key must already have a metric before it can be read. Batch telemetry writing and
 * cluster-wide aggregation follow their own paths and map their own failures to request errors.
 */
package com.brilabex.resources.metrics;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metrics.ICounter;
import com.brilabex.metrics.IGauge;
import com.brilabex.metrics.IMetricSet;
import com.brilabex.metrics.IStatistic;
import com.brilabex.metrics.MetricValidator;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.metrics.StatisticType;
import com.brilabex.metrics.aggregator.ApiMetricAggregator;
import com.brilabex.metrics.impl.MetricFactory;
import com.brilabex.resources.Resource;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.subsystems.utilization.UtilizationStatistics;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.VariantPrimitive;

import java.rmi.UnexpectedException;
import java.util.Arrays;

import org.slf4j.Logger;

/**
 * Metric services for managing Metrics
 *
 */
public class MetricServices extends Resource {
  /**
   * Messages for the InvalidRequestExceptions thrown below; a missing key, basetype or statistic
   * type each gets its own message so the caller can tell which argument was absent.
   */
  private static final String MISSING_KEY_ERROR_MSG = "Must supply a key for the Metric";
  private static final String INVALID_KEY_ERROR_MSG = "Invalid metric key requested";
  private static final String MISSING_BASETYPE_ERROR_MSG = "Must supply a basetype for the Metric";
  private static final String MISSING_STATISTICTYPE_ERROR_MSG =
      "Must supply a StatisticType for the Metric";
  /**
   * Used as a prefix: most services append the caught exception's message, for example "Unable to
   * process Metrics Request: value [x] is incompatible with k", while WriteBatchStatistics and
   * GetAggregatedMetricValue send it alone.
   */
  private static final String GENERIC_METRIC_ERROR_MSG = "Unable to process Metrics Request: ";
  private static final String NO_SUCH_METRIC_ERROR_MSG = "No such Metric exists: ";
  private static final String INVALID_UTILIZATION_KEY_MSG =
      "Statistic type is not supported: ";

  /**
   * Sent when a non-numeric gauge asks for aggregation and when the aggregator throws
   * UnexpectedException.
   */
  private static final String INVALID_BASE_TYPE =
          "Only simple numeric values are supported for aggregation.";
  /**
   * Used only by WriteBatchStatistics, to log a rejected statistic type before the request error
   * is thrown.
   */
  private static Logger logger = LogUtilities.getInstance().getApplicationLogger(
      MetricServices.class);

  /**
   * Adds value to the counter for key, fetched or made by the factory with the caller's base type;
   * value defaults to 1 by its parameter aspect. When aggregate is true, the three-argument incr
   * is used; when it is null or false, the one-argument form is used.
   */
  @BrilabexServiceDefinition(name = "IncrementCounterMetric",
                              description = "increments a Counter by the given value",
                              category = "Metrics")
  public void IncrementCounterMetric(
      @BrilabexServiceParameter(name = "key",
                                 description = "the key of the Counter to increment",
                                 baseType = "STRING",
                                 aspects = { "isRequired:true" }) String key,
      @BrilabexServiceParameter(name = "basetype",
                                 description = "the BaseType associated with the values of the Counter",
                                 baseType = "BASETYPENAME",
                                 aspects = { "isRequired:true" }) String basetype,
      @BrilabexServiceParameter(name = "value",
                                 description = "the value to increment the Counter by",
                                 baseType = "VARIANT",
                                 aspects = { "defaultValue:1" }) Object value,
      @BrilabexServiceParameter(name = "aggregate",
                                 description = "Whether this counter value should be aggregated in a cluster environment",
                                 baseType = "BOOLEAN",
                                 aspects = { "isRequired:false" }) Boolean aggregate
  ) throws Exception {
    // Runs outside the try so its InvalidRequestException, including the FORBIDDEN status for a
    // disallowed key, reaches the caller unchanged; inside the try it would be rewrapped as a
    // plain bad request.
    validateMetricRequest(key, true, basetype);
    try {
      // Any exception from parsing basetype or converting value lands in the catch below and
      // becomes a bad request.
      IPrimitiveType prim = BaseTypes.ConvertToPrimitive(value, BaseTypes.valueOf(basetype));
      // Refuses both a failed conversion (null) and a non-numeric result, because the counter is
      // changed by the primitive's value cast to Number.
      if (prim == null || !BaseTypes.isNumericBaseType(prim.getBaseType())) {
        throw new Exception("value [" + value + "] is incompatible with " + key);
      }

      ICounter counter = MetricFactory.getInstance().getCounter(key, BaseTypes.valueOf(basetype));
      // aggregate is an optional Boolean and may be null; testing for null first avoids a
      // NullPointerException when it is unboxed.
      if (aggregate != null && aggregate)
        counter.incr((Number) prim.getValue(), true, true);
      else
        counter.incr((Number) prim.getValue());

    } catch (Exception e) {
      // Every failure in the block, including the plain Exception thrown for an incompatible
      // value, is reported with status BAD_REQUEST, and the original exception is kept as the
      // cause.
      throw new InvalidRequestException(GENERIC_METRIC_ERROR_MSG + e.getMessage(),
          StatusCode.STATUS_BAD_REQUEST, e);
    }
  }

  /**
   * Same steps as IncrementCounterMetric, but subtracts value through decr; the same rules apply
   * to validation, the numeric check, the aggregate flag and error wrapping.
   */
  @BrilabexServiceDefinition(name = "DecrementCounterMetric",
                              description = "decrements a Counter by the given value",
                              category = "Metrics")
  public void DecrementCounterMetric(
      @BrilabexServiceParameter(name = "key",
                                 description = "the key of the Counter to decrement",
                                 baseType = "STRING",
                                 aspects = { "isRequired:true" }) String key,
      @BrilabexServiceParameter(name = "basetype",
                                 description = "the BaseType associated with the values of the Counter",
                                 baseType = "BASETYPENAME",
                                 aspects = { "isRequired:true" }) String basetype,
      @BrilabexServiceParameter(name = "value",
                                 description = "the value to decrement the Counter by",
                                 baseType = "VARIANT",
                                 aspects = { "defaultValue:1" }) Object value,
      @BrilabexServiceParameter(name = "aggregate", 
	          			 description = "Whether this counter value should be aggregated in a cluster environment",
	          			 baseType = "BOOLEAN", 
	          			 aspects = { "isRequired:false" }) Boolean aggregate
  ) throws Exception {
    // Kept outside the try for the same reason as in IncrementCounterMetric: a FORBIDDEN status
    // from the key check must not be turned into BAD_REQUEST.
    validateMetricRequest(key, true, basetype);
    try {
      IPrimitiveType prim = BaseTypes.ConvertToPrimitive(value, BaseTypes.valueOf(basetype));
      if (prim == null || !BaseTypes.isNumericBaseType(prim.getBaseType())) {
        throw new Exception("value [" + value + "] is incompatible with " + key);
      }

      ICounter counter = MetricFactory.getInstance().getCounter(key, BaseTypes.valueOf(basetype));
      if (aggregate != null && aggregate)
        counter.decr((Number) prim.getValue(), true, true);
      else
        counter.decr((Number) prim.getValue());

    } catch (Exception e) {
      throw new InvalidRequestException(GENERIC_METRIC_ERROR_MSG + e.getMessage(),
          StatusCode.STATUS_BAD_REQUEST, e);
    }
  }

  /**
   * Reads a counter using the base type stored for the key rather than one from the caller, then
   * converts the counter's current value to a primitive of that type and wraps it as a variant
   * result.
   */
  @BrilabexServiceDefinition(name = "GetCounterMetric",
                              description = "get the current value of the Counter",
                              category = "Metrics")
  @BrilabexServiceResult(name = "result", description = "Result", baseType = "VARIANT")
  public VariantPrimitive GetCounterMetric(
      @BrilabexServiceParameter(name = "key",
                                 description = "The key of the Counter",
                                 baseType = "STRING",
                                 aspects = { "isRequired:true" }) String key
  ) throws Exception {
    try {
      // Validation runs inside the try here; the first catch rethrows InvalidRequestException as
      // it is, so a FORBIDDEN or no-such-metric error keeps its status and message.
      BaseTypes baseType = validateAndGetBaseTypesForMetric(key);
      ICounter counter = MetricFactory.getInstance().getCounter(key, baseType);
      return new VariantPrimitive(BaseTypes.ConvertToPrimitive(counter.get(), baseType));
    } catch (InvalidRequestException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new InvalidRequestException(GENERIC_METRIC_ERROR_MSG + ex.getMessage(),
          StatusCode.STATUS_BAD_REQUEST, ex);
    }
  }

  /**
   * Sets a gauge to value, which may be numeric or STRING. Aggregation is allowed only for numeric
   * values; a STRING value with aggregate true is refused.
   */
  @BrilabexServiceDefinition(name = "SetGaugeMetric",
                              description = "sets a Gauge metric to the given value",
                              category = "Metrics")
  public void SetGaugeMetric(
      @BrilabexServiceParameter(name = "key",
                                 description = "the key of the Gauge to set",
                                 baseType = "STRING",
                                 aspects = { "isRequired:true" }) String key,
      @BrilabexServiceParameter(name = "basetype",
                                 description = "the BaseType associated with the values of the Gauge",
                                 baseType = "BASETYPENAME",
                                 aspects = { "isRequired:true" }) String basetype,
      @BrilabexServiceParameter(name = "value",
                                 description = "the value to set the Gauge to - must be of same type as the basetype parameter",
                                 baseType = "VARIANT") Object value,
      @BrilabexServiceParameter(name = "aggregate",
	              description = "Whether this gauge value should be aggregated in a cluster environment",
	              baseType = "BOOLEAN",
	              aspects = { "isRequired:false" }) Boolean aggregate
  ) throws Exception {
    validateMetricRequest(key, true, basetype);
    try {
      IPrimitiveType prim = BaseTypes.ConvertToPrimitive(value, BaseTypes.valueOf(basetype));
      // Computed in a null-safe way because the conversion may return null; the same flag then
      // chooses the aggregate branch below.
      boolean isNumeric = prim != null && BaseTypes.isNumericBaseType(prim.getBaseType());

      // Example: basetype STRING with value "ok" yields a STRING primitive and passes here; a
      // primitive that is neither numeric nor STRING, or a null conversion, is refused.
      if (prim == null || (!isNumeric && !prim.getBaseType().equals(BaseTypes.STRING))) {
        throw new Exception("value [" + value + "] is incompatible with " + key);
      }
      IGauge gauge = MetricFactory.getInstance().getGauge(key, BaseTypes.valueOf(basetype));
      // Three cases. Aggregate true and numeric uses the three-argument set. Aggregate true and
      // non-numeric throws INVALID_BASE_TYPE, which the catch below rewraps, so the caller sees
      // the generic prefix followed by that message. Otherwise the one-argument set is used.
      if (aggregate != null && aggregate && isNumeric) {
        gauge.set(prim.getValue(), true, true);
      }
      else if (aggregate != null && aggregate && !isNumeric)
        throw new InvalidRequestException(INVALID_BASE_TYPE, StatusCode.STATUS_BAD_REQUEST);
      else
        gauge.set(prim.getValue());
    } catch (Exception e) {
      throw new InvalidRequestException(GENERIC_METRIC_ERROR_MSG + e.getMessage(),
          StatusCode.STATUS_BAD_REQUEST, e);
    }
  }

  /**
   * Shared lookup for the read services: checks the key's presence and access without a basetype,
   * then returns the base type recorded for the key. A null result means no metric has been made
   * for that key, and is reported as NO_SUCH_METRIC with the key appended.
   */
  private BaseTypes validateAndGetBaseTypesForMetric(String key) throws InvalidRequestException {
    validateMetricRequest(key, false, null);
    BaseTypes baseType = MetricsStateManager.getInstance().getBaseTypesForMetric(key);
    if (baseType == null) {
      throw new InvalidRequestException(NO_SUCH_METRIC_ERROR_MSG + key,
          StatusCode.STATUS_BAD_REQUEST);
    }
    return baseType;
  }

  /**
   * Reads a gauge the same way GetCounterMetric reads a counter: the base type comes from the
   * state manager, the value is converted to that type, and the result is returned as a variant.
   */
  @BrilabexServiceDefinition(name = "GetGaugeMetric",
                              description = "Returns the Gauge metric value for the given key",
                              category = "Metrics")
  @BrilabexServiceResult(name = "result", description = "Result", baseType = "VARIANT")
  public <T> VariantPrimitive GetGaugeMetric(
      @BrilabexServiceParameter(name = "key",
                                 description = "The key of the Gauge",
                                 baseType = "STRING",
                                 aspects = { "isRequired:true" }) String key
  ) throws Exception {
    try {
      BaseTypes baseType = validateAndGetBaseTypesForMetric(key);
      IGauge gauge = MetricFactory.getInstance().getGauge(key, baseType);

      return new VariantPrimitive(BaseTypes.ConvertToPrimitive(gauge.get(), baseType));
    } catch (InvalidRequestException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new InvalidRequestException(GENERIC_METRIC_ERROR_MSG + ex.getMessage(),
          StatusCode.STATUS_BAD_REQUEST, ex);
    }
  }

  /**
   * Sets a list gauge from the single row of an InfoTable, where every cell must have exactly the
   * base type named by basetype. Unlike the other setters there is no numeric check, so any base
   * type is accepted if all cells share it.
   */
  @BrilabexServiceDefinition(name = "SetListMetric",
                              description = "sets a List metric to the given value",
                              category = "Metrics")
  public void SetListMetric(
      @BrilabexServiceParameter(name = "key",
                                 description = "the key of the List to set",
                                 baseType = "STRING",
                                 aspects = { "isRequired:true" }) String key,
      @BrilabexServiceParameter(name = "basetype",
                                 description = "the BaseType associated with the values of the List",
                                 baseType = "BASETYPENAME",
                                 aspects = { "isRequired:true" }) String basetype,
      @BrilabexServiceParameter(name = "value",
                                 description = "the values in a single row InfoTable to set the List to - values must be of same type as the basetype parameter",
                                 baseType = "INFOTABLE") InfoTable value
  ) throws Exception {
    validateMetricRequest(key, true, basetype);
    try {
      // Here basetype describes the list's cells, not value itself, which is converted to
      // INFOTABLE on the next line.
      BaseTypes valueType = BaseTypes.valueOf(basetype);
      IPrimitiveType prim = BaseTypes.ConvertToPrimitive(value, BaseTypes.INFOTABLE);
      if (prim == null) {
        throw new Exception("value [" + value + "] is not a valid InfoTable");
      }
      // The cast relies on the conversion to INFOTABLE giving an InfoTablePrimitive; if it does
      // not, the ClassCastException is caught and reported as a bad request.
      InfoTable table = ((InfoTablePrimitive) prim).getValue();
      // Exactly one row is required; an empty table or one with two rows is refused.
      if (table.getRowCount() != 1) {
        throw new Exception("List Metrics only support single rows InfoTables");
      }

      ValueCollection row = table.getFirstRow();
      // Cell types are compared for exact equality and no conversion is tried, so a cell of any
      // other base type fails even if it is numeric. A row with no columns passes and sets an
      // empty list.
      for (IPrimitiveType rowVal : row.values()) {
        if (!rowVal.getBaseType().equals(valueType)) {
          throw new Exception("Invalid value in List - values must all be of type " + valueType
              + " for " + key);
        }
      }

      IGauge gauge = MetricFactory.getInstance().getListGauge(key, valueType);

      // Stores the row's IPrimitiveType wrappers themselves, whereas the other setters pass the
      // unwrapped prim.getValue().
      gauge.set(Arrays.asList(row.values().toArray()));
    } catch (Exception e) {
      throw new InvalidRequestException(GENERIC_METRIC_ERROR_MSG + e.getMessage(),
          StatusCode.STATUS_BAD_REQUEST, e);
    }
  }

  /**
   * Returns a list gauge's contents as the InfoTable primitive the gauge builds itself; the base
   * type comes from the state manager.
   */
  @BrilabexServiceDefinition(name = "GetFromListMetric",
                              description = "Returns values from List metric for the given key",
                              category = "Metrics")
  @BrilabexServiceResult(name = "result", description = "Result", baseType = "INFOTABLE")
  public InfoTablePrimitive GetFromListMetric(
      @BrilabexServiceParameter(name = "key",
                                 description = "the key of the List to set",
                                 baseType = "STRING",
                                 aspects = { "isRequired:true" }) String key
  ) throws Exception {
    try {

      // The base type lookup is evaluated as an argument, before getListGauge runs, and inside the
      // try, so its errors reach the rethrow catch with their status intact.
      IGauge gauge =
          MetricFactory.getInstance().getListGauge(key,
              validateAndGetBaseTypesForMetric(key));

      return (InfoTablePrimitive) gauge.toPrimitive();
    } catch (InvalidRequestException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new InvalidRequestException(GENERIC_METRIC_ERROR_MSG + ex.getMessage(),
          StatusCode.STATUS_BAD_REQUEST, ex);
    }
  }

  /**
   * Adds a numeric value to the set metric for key; a non-numeric basetype or value is refused
   * before the factory is called.
   */
  @BrilabexServiceDefinition(name = "AddToSetMetric",
                              description = "adds the given value to a Set metric",
                              category = "Metrics")
  public void AddToSetMetric(
      @BrilabexServiceParameter(name = "key",
                                 description = "the key of the Set metric to add to",
                                 baseType = "STRING",
                                 aspects = { "isRequired:true" }) String key,
      @BrilabexServiceParameter(name = "basetype",
                                 description = "the BaseType associated with the value being added",
                                 baseType = "BASETYPENAME",
                                 aspects = { "isRequired:true" }) String basetype,
      @BrilabexServiceParameter(name = "value",
                                 description = "the value to add to the Set - values must be of same type as the basetype parameter",
                                 baseType = "VARIANT") Object value
  ) throws Exception {
    validateMetricRequest(key, true, basetype);
    try {
      IPrimitiveType prim = BaseTypes.ConvertToPrimitive(value, BaseTypes.valueOf(basetype));
      if (prim == null || !BaseTypes.isNumericBaseType(prim.getBaseType())) {
        throw new Exception("value [" + value + "] is incompatible with " + key);
      }

      IMetricSet gauge = MetricFactory.getInstance().getSet(key, BaseTypes.valueOf(basetype));

      // The value is unwrapped from its primitive, so the set holds plain values of the converted
      // type.
      gauge.add(prim.getValue());
    } catch (Exception e) {
      throw new InvalidRequestException(GENERIC_METRIC_ERROR_MSG + e.getMessage(),
          StatusCode.STATUS_BAD_REQUEST, e);
    }
  }

  /**
   * Removes a numeric value from the set metric for key, with the same validation and conversion
   * as AddToSetMetric so that the value removed matches the value added.
   */
  @BrilabexServiceDefinition(name = "RemoveFromSetMetric",
                              description = "removes the given value from a Set metric",
                              category = "Metrics")
  public void RemoveFromSetMetric(
      @BrilabexServiceParameter(name = "key",
                                 description = "the key of the Set metric to remove a value from",
                                 baseType = "STRING",
                                 aspects = { "isRequired:true" }) String key,
      @BrilabexServiceParameter(name = "basetype",
                                 description = "the BaseType associated with the value being removed",
                                 baseType = "BASETYPENAME",
                                 aspects = { "isRequired:true" }) String basetype,
      @BrilabexServiceParameter(name = "value",
                                 description = "the value to remove from the Set - values must be of same type as the basetype parameter",
                                 baseType = "VARIANT") Object value
  ) throws Exception {
    validateMetricRequest(key, true, basetype);
    try {
      IPrimitiveType prim = BaseTypes.ConvertToPrimitive(value, BaseTypes.valueOf(basetype));
      if (prim == null || !BaseTypes.isNumericBaseType(prim.getBaseType())) {
        throw new Exception("value [" + value + "] is incompatible with " + key);
      }

      IMetricSet gauge = MetricFactory.getInstance().getSet(key, BaseTypes.valueOf(basetype));

      gauge.remove(prim.getValue());
    } catch (Exception e) {
      throw new InvalidRequestException(GENERIC_METRIC_ERROR_MSG + e.getMessage(),
          StatusCode.STATUS_BAD_REQUEST, e);
    }
  }

  /**
   * Returns a set metric's contents as the InfoTable primitive the set builds itself; the key must
   * already have a recorded base type.
   */
  @BrilabexServiceDefinition(name = "GetFromSetMetric",
                              description = "Returns the current value of the Set metric for the given key",
                              category = "Metrics")
  @BrilabexServiceResult(name = "result", description = "Result", baseType = "INFOTABLE")
  public InfoTablePrimitive GetFromSetMetric(
      @BrilabexServiceParameter(name = "key",
                                 description = "The key of the Set metric",
                                 baseType = "STRING",
                                 aspects = { "isRequired:true" }) String key
  ) throws Exception {
    try {
      IMetricSet gauge =
          MetricFactory.getInstance().getSet(key, validateAndGetBaseTypesForMetric(key));

      return (InfoTablePrimitive) gauge.toPrimitive();
    } catch (InvalidRequestException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new InvalidRequestException(GENERIC_METRIC_ERROR_MSG + ex.getMessage(),
          StatusCode.STATUS_BAD_REQUEST, ex);
    }
  }

  /**
   * Feeds one numeric value into a statistic made from key, basetype and statisticType. n (0 to
   * 500, default 100 by its aspects) is passed only for the LastN type. Only
   * InvalidRequestException leaves this method, because every other exception is caught and
   * wrapped.
   */
  @BrilabexServiceDefinition(name = "UpdateStatisticMetric",
                              description = "sets a Statistic metric to the given value",
                              category = "Metrics")
  public void UpdateStatisticMetric(
      @BrilabexServiceParameter(name = "key",
                                 description = "the key of the Statistic to update",
                                 baseType = "STRING",
                                 aspects = { "isRequired:true" }) String key,
      @BrilabexServiceParameter(name = "basetype",
                                 description = "the BaseType associated with the values of the Statistic",
                                 baseType = "BASETYPENAME",
                                 aspects = { "isRequired:true" }) String basetype,
      @BrilabexServiceParameter(name = "statisticType",
                                 description = "the StatisticType of the Statistic Metric",
                                 baseType = "STRING",
                                 aspects = { "isRequired:true" }) String statisticType,
      @BrilabexServiceParameter(name = "value",
                                 description = "the value to assign to the Statistic - must be of same type as the basetype parameter",
                                 baseType = "VARIANT") Object value,
      @BrilabexServiceParameter(name = "n",
                                 description = "the 'n' associated with the lastN Statistic Type",
                                 baseType = "INTEGER",
                                 aspects = { "minimumValue:0", "maximumValue:500",
                                     "defaultValue:100" }) Integer n)
      throws InvalidRequestException {
    validateMetricRequest(key, true, basetype);
    // Checked after the key and basetype and outside the try, so a missing statistic type gets its
    // own message and is not wrapped.
    if (StringUtilities.isNullOrEmpty(statisticType)) {
      throw new InvalidRequestException(MISSING_STATISTICTYPE_ERROR_MSG, StatusCode.STATUS_BAD_REQUEST);
    }

    try {
      IPrimitiveType prim = BaseTypes.ConvertToPrimitive(value, BaseTypes.valueOf(basetype));
      if (prim == null || !BaseTypes.isNumericBaseType(prim.getBaseType())) {
        throw new Exception("value [" + value + "] is incompatible with " + key);
      }

      IStatistic metric = null;
      // statisticType must match a StatisticType name as given; any exception from parsing it is
      // caught below as a bad request. Both branches pass NUMBER as the second base type, and only
      // LastN uses the overload that takes n.
      if (StatisticType.valueOf(statisticType).equals(StatisticType.LastN)) {
        metric = MetricFactory.getInstance().getStatistic(key, BaseTypes.valueOf(basetype),
            BaseTypes.NUMBER, StatisticType.valueOf(statisticType), n);
      } else {
        metric =
            MetricFactory.getInstance().getStatistic(key, BaseTypes.valueOf(basetype),
                BaseTypes.NUMBER, StatisticType.valueOf(statisticType));
      }

      // Applied after the factory call, so an incompatible value has already been refused and no
      // update occurs.
      metric.update(prim.getValue());
    } catch (Exception e) {
      throw new InvalidRequestException(GENERIC_METRIC_ERROR_MSG + e.getMessage(),
          StatusCode.STATUS_BAD_REQUEST, e);
    }
  }

  /**
   * Returns a snapshot of a statistic as the InfoTable primitive it builds. The stored base type
   * is looked up for the key, while statisticType and n come from the caller and pick which
   * statistic the factory returns.
   */
  @BrilabexServiceDefinition(name = "GetStatisticMetricSnapshot",
                              description = "Returns the current value of Statistic metric",
                              category = "Metrics")
  @BrilabexServiceResult(name = "result", description = "Result", baseType = "INFOTABLE")
  public InfoTablePrimitive GetStatisticMetricSnapshot(
      @BrilabexServiceParameter(name = "key",
                                 description = "The key of the Statistic metric",
                                 baseType = "STRING",
                                 aspects = { "isRequired:true" }) String key,
      @BrilabexServiceParameter(name = "statisticType",
                                 description = "the StatisticType of the Statistic Metric",
                                 baseType = "STRING",
                                 aspects = { "isRequired:true" }) String statisticType,
      @BrilabexServiceParameter(name = "n",
                                 description = "the 'n' associated with the lastN Statistic Type",
                                 baseType = "INTEGER",
                                 aspects = { "minimumValue:0", "maximumValue:500",
                                     "defaultValue:100" }) Integer n
  ) throws Exception {
    // Checked before the key, so a call that lacks both reports the missing statistic type first.
    if (StringUtilities.isNullOrEmpty(statisticType)) {
      throw new InvalidRequestException(MISSING_STATISTICTYPE_ERROR_MSG, StatusCode.STATUS_BAD_REQUEST);
    }

    try {
      BaseTypes baseType = validateAndGetBaseTypesForMetric(key);

      IStatistic metric = null;
      if (StatisticType.valueOf(statisticType).equals(StatisticType.LastN)) {
        metric =
            MetricFactory.getInstance().getStatistic(key, baseType, BaseTypes.NUMBER,
                StatisticType.valueOf(statisticType), n);
      } else {
        metric =
            MetricFactory.getInstance().getStatistic(key, baseType, BaseTypes.NUMBER,
                StatisticType.valueOf(statisticType));
      }

      return (InfoTablePrimitive) metric.toPrimitive();
    } catch (InvalidRequestException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new InvalidRequestException(GENERIC_METRIC_ERROR_MSG + ex.getMessage(),
          StatusCode.STATUS_BAD_REQUEST, ex);
    }
  }
  
  /**
   * Maps a statistic type name to the UtilizationStatistics constant used for batch writes. The
   * blank check runs first so toLowerCase is never called on null. Matching ignores case:
   * "UITelemetry" and "UITELEMETRY" both give UITELEMETRY. Any other name throws
   * IllegalArgumentException.
   */
  static private final UtilizationStatistics validateStatisticTypeForBatchWriting(String statisticType)
  {
	  ArgumentValidator.validateNotBlank(statisticType,
		      "Argument [statisticType] can not be null, empty or contain only whitespace.");
	  UtilizationStatistics stat;
	  // Lowercasing before the switch is what makes the single case label match every casing of
	  // the name.
	  switch (statisticType.toLowerCase())
	  {
	  	case "uitelemetry":
	  		stat = UtilizationStatistics.UITELEMETRY;
	  		break;
	  	default:
	  		throw new IllegalArgumentException("Argument [statisticType] must exactly match a valid UtilizationStatistics name that supports writeBatchStatistics");
	  }
	  return stat;
  }

  /**
   * Writes a batch of statistics in two stages, each with its own error mapping. The statistic
   * type is resolved first, and then the whole InfoTable is handed to that statistic. This service
   * takes no metric key, so validateMetricRequest is not called.
   */
  @BrilabexServiceDefinition(name = "WriteBatchStatistics",
                              description = "Writes a batch of statistic metrics",
                              category = "Metrics")
  public void WriteBatchStatistics(
      @BrilabexServiceParameter(name = "statisticType",
                                 description = "The telemetry type (eg. UITELEMETRY) matching the UtilizationStatistic name",
                                 baseType = "STRING",
                                 aspects = { "isRequired:true" }) String statisticType,
      @BrilabexServiceParameter(name = "statisticsData",
                                 description = "The telemetry statistics.  Any statistics that are invalid will be ignored.",
                                 baseType = "INFOTABLE",
                                 aspects = { "dataShape:TelemetryStatistics" }) InfoTable statisticsData
  ) throws Exception {
	  
	UtilizationStatistics stat;
	try {
		stat = validateStatisticTypeForBatchWriting(statisticType);
	} catch (RuntimeException iae) {
		logger.warn(statisticType, iae.getMessage());
		throw new InvalidRequestException(INVALID_UTILIZATION_KEY_MSG + statisticType, StatusCode.STATUS_BAD_REQUEST);
	}
    
    // Only runtime failures from the write are converted, and they are sent with the prefix alone
    // and no cause. A checked exception would pass up through the declared throws Exception.
    try {
          stat.writeBatchStatistics(statisticsData);
    } catch (RuntimeException ex) {
      throw new InvalidRequestException(GENERIC_METRIC_ERROR_MSG,
          StatusCode.STATUS_BAD_REQUEST);
    }
  }

  /**
   * Shared guard whose checks run in a fixed order: a null or empty key gives BAD_REQUEST, a key
   * refused by MetricValidator gives FORBIDDEN, and then, if asked, a missing basetype gives
   * BAD_REQUEST. Only the presence of basetype is tested; whether it is valid is found out later,
   * when callers convert with it.
   */
  private void validateMetricRequest(String metricKey, boolean checkBaseType, String baseType)
      throws InvalidRequestException {

    if (StringUtilities.isNullOrEmpty(metricKey)) {
      throw new InvalidRequestException(MISSING_KEY_ERROR_MSG, StatusCode.STATUS_BAD_REQUEST);
    }
    if (!MetricValidator.isAccessAllowed(metricKey)) {
      throw new InvalidRequestException(INVALID_KEY_ERROR_MSG, StatusCode.STATUS_FORBIDDEN);
    }
    if (checkBaseType && StringUtilities.isNullOrEmpty(baseType)) {
      throw new InvalidRequestException(MISSING_BASETYPE_ERROR_MSG, StatusCode.STATUS_BAD_REQUEST);
    } 
  }

  /**
   * Returns the cluster-wide aggregate for key as an InfoTable. It works only in clustered mode,
   * validates the key without a basetype, and maps each aggregator failure type to its own
   * message.
   */
  @BrilabexServiceDefinition(name = "GetAggregatedMetricValue",
          description = "The sum of the metric value across all servers in the cluster",
          category = "Metrics")
  @BrilabexServiceResult(name = "result", description = "Result", baseType = "INFOTABLE")
  public InfoTable GetAggregatedMetricValue(
          @BrilabexServiceParameter(name = "key",
                  description = "The key of the metric",
                  baseType = "STRING",
                  aspects = {"isRequired:true"}) String key
  ) throws Exception {
    // Tested before the key, so in single-server mode every call fails here, with an
    // UnsupportedOperationException rather than an InvalidRequestException.
    if (!PlatformSettings.getInstance().isClusteredModeEnabled())
      throw new UnsupportedOperationException("Service not supported with Single Server mode.");

    // Outside the try so that a FORBIDDEN status for a disallowed key is not caught by the
    // catch-all below and rewrapped.
    validateMetricRequest(key, false, null);

    try {
      return ApiMetricAggregator.getInstance().getAggregatedValueInInfoTable(key);
    } catch (UnexpectedException e) {
      throw new InvalidRequestException(INVALID_BASE_TYPE, StatusCode.STATUS_BAD_REQUEST, e);
    } catch (BrilabexRuntimeException e) {
      throw new InvalidRequestException(INVALID_KEY_ERROR_MSG, StatusCode.STATUS_BAD_REQUEST, e);
    } catch (Exception e) {
      throw new InvalidRequestException(GENERIC_METRIC_ERROR_MSG, StatusCode.STATUS_BAD_REQUEST, e);
    }
  }
}
