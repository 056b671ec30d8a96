/*
 * Binds an alert definition to one property of an alert provider, tests property values against
 * numeric limits and ranges, builds text describing those tests, and sends anomaly-type alerts to
 * the subsystem's anomaly monitor. A caller runs initialize to record the provider and property
 * name, and setAlertDefinition to attach the definition. Most other methods read one of these
 * three fields and throw NullPointerException while it is still null. The protected
 * do...Comparison helpers all lead into one private range test, and the get...Message helpers lead
 * into three private per-type message builders; evaluateAlarm reports its result through a
 * consumer.
 */
package com.brilabex.system.subsystems.alerts.data;

import com.brilabex.cache.values.Tuple3;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.alerts.AlertConsumerDetails;
import com.brilabex.system.subsystems.alerts.AlertProcessingSubsystem;
import com.brilabex.system.subsystems.alerts.data.AlertTypes.AlertType;
import com.brilabex.things.Thing;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.types.primitives.structs.VTQ;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * All Alert types extend from this base Alert class.
 */
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class Alert {
  // Shared by all instances; isThingWatcherEligible logs eligibility failures through it.
  public static final Logger _logger = LogUtilities.getInstance().getApplicationLogger(Alert.class);

  // Suffix that getDataShapeName appends after the base-type name and the alert category.
  private static final String ALERT = "Alert";

  /**
   * Contains an Alert's name, priority and configuration attributes
   */
  private AlertDefinition _alertDefinition;

  /**
   * Thing that contains the concrete alert being referenced
   */
  private IAlertProvider _entityReference;

  /**
   * Field that represents the property name for this Alert.
   */
  private String _propertyName;

  // Delegates with ContextType.NONE, so both overloads leave the same state: provider and property
  // name set, definition untouched.
  public void initialize(IAlertProvider alertProvider, String propertyName) {
    this.initialize(alertProvider, propertyName, ContextType.NONE);
  }

  // Stores only the provider and the property name. The definition must still be attached through
  // setAlertDefinition before getAlertName, getPriority, getAlertId and similar getters are used.
  public void initialize(IAlertProvider alertProvider, String propertyName, ContextType contextType) {
    _entityReference = alertProvider;
    _propertyName = propertyName;
  }

  // Needs initialize to have run first, because the watcher is registered under _propertyName.
  // When isThingWatcherEligible returns false, including after it has logged an exception, nothing
  // is registered and no error reaches the caller.
  public void initializeAnomaly(IAlertProvider thingReference, ContextType contextType) {
    if(isThingWatcherEligible(thingReference)) {
      AlertProcessingSubsystem.getSubsystemInstance()
          .getAnomalyMonitor()
          .createOrUpdateAnomalyWatcher(thingReference, _propertyName, this.getAlertDefinition(),
              contextType);
    }

  }

  // Throws NullPointerException if no definition has been attached yet.
  public String getAlertName() {
    return _alertDefinition.getName();
  }

  public IAlertProvider getEntityReference() {
    return _entityReference;
  }

  public String getPropertyName() {
    return _propertyName;
  }

  // Returns a new empty list on each call, so callers may modify it without affecting this alert.
  public ArrayList<AlertType> getAlertTypes() {
    return new ArrayList<AlertType>();
  }

  // Writes through to the attached definition object rather than to a field of this alert, so
  // anything else holding the same definition sees the change; setEnabled works the same way.
  public void setPriority(Integer value) {
    _alertDefinition.setPriority(value);
  }

  @BrilabexExtensionApiMethod(since = {6, 6})
  public Integer getPriority() {
    return _alertDefinition.getPriority();
  }

  @BrilabexExtensionApiMethod(since = {6, 6})
  public Boolean isEnabled() {
    return _alertDefinition.isEnabled();
  }

  public void setEnabled(Boolean value) {
    _alertDefinition.setEnabled(value);
  }

  @BrilabexExtensionApiMethod(since = {6, 6})
  public AlertDefinition getAlertDefinition() {
    return _alertDefinition;
  }

  // Replaces the definition reference. Name, priority, enabled state, attributes, eligibility and
  // getAlertId all read whatever is set here at the time of the call.
  public void setAlertDefinition(AlertDefinition value) {
    this._alertDefinition = value;
  }

  /**
   * Evaluates the new property value. Subclasses override this.
   *
   * @param newValue            - the current value of the property
   * @param previousValue       - the previous value of the property
   * @param resultConsumer      - the alert consumer details
   * @param thing               - the thing containing the property being checked
   */
  public void evaluateAlarm(VTQ newValue, VTQ previousValue, Consumer<AlertConsumerDetails> resultConsumer,
      Thing thing) {
    // The base evaluation reads only newValue's timestamp, so newValue must be non-null. It hands
    // the consumer exactly one result built with false and an empty string.
    AlertConsumerDetails alertConsumerDetails = new AlertConsumerDetails(this, thing, false, "", newValue.getTime());
    resultConsumer.accept(alertConsumerDetails);
  }

  /**
   * Checks whether the parameters contain the attribute name
   *
   * @param parameterName The parameter name of the Alert Definition
   * @return true if success
   */
  @BrilabexExtensionApiMethod(since = {6, 6})
  public Boolean hasAttribute(String parameterName) {
    // Delegates without catching anything, so unlike getAttribute, any exception from the
    // definition (including a missing definition) reaches the caller.
    return this.getAlertDefinition().hasAttribute(parameterName);
  }

  /**
   * Gets the value of the given attribute name
   *
   * @param parameterName The parameter name of the Alert Definition
   * @return The Primitive value containing the value of the parameter
   */
  @BrilabexExtensionApiMethod(since = {6, 6})
  public IPrimitiveType getAttribute(String parameterName) {
    // Any exception from the definition lookup becomes a null return. The typed getters below then
    // throw NullPointerException when they call getValue() on that null.
    try {
      return this.getAlertDefinition().getAttribute(parameterName);
    } catch (Exception eInvalid) {
      return null;
    }
  }

  // Builds the name by plain concatenation with no separators: the base type's alert type name,
  // then the enum constant name of the type's category, then the ALERT suffix.
  public static String getDataShapeName(BaseTypes baseType, AlertType type) {
    return BaseTypes.GetAlertTypeName(baseType) + type.getAlertCategory().name() + ALERT;
  }

  // If no InfoTable can be created from the named data shape, the exception is swallowed and a new
  // empty InfoTable is returned, so a failure looks the same as an empty configuration.
  public static InfoTable getDefaultConfiguration(BaseTypes baseType, AlertType type) {
    try {
      return InfoTableInstanceFactory.createInfoTableFromDataShape(getDataShapeName(baseType, type));
    } catch (Exception e) {
      return new InfoTable();
    }
  }

  // Uses this instance's getBaseType to choose the data shape. That method returns
  // BaseTypes.NOTHING here unless a subclass overrides it.
  public InfoTable getDefaultConfiguration(AlertType type) {
    return Alert.getDefaultConfiguration(this.getBaseType(), type);
  }

  // The typed getters share two preconditions. The attribute must resolve, or getValue() on the
  // null from getAttribute throws NullPointerException. Its stored value must already be of the
  // cast type, or ClassCastException is thrown; no conversion is attempted.
  public Boolean getBooleanAttribute(String attributeName) {
    return (Boolean)getAttribute(attributeName).getValue();
  }

  public String getStringAttribute(String attributeName) {
    return (String)getAttribute(attributeName).getValue();
  }

  public DateTime getDateTimeAttribute(String attributeName) {
    return (DateTime)getAttribute(attributeName).getValue();
  }

  public Location getLocationAttribute(String attributeName) {
    return (Location)getAttribute(attributeName).getValue();
  }

  // The cast is to Double exactly, so an attribute holding an Integer or Long value throws
  // ClassCastException here; use the matching getter instead.
  public Double getNumberAttribute(String attributeName) {
    return (Double)(getAttribute(attributeName).getValue());
  }

  public Integer getIntegerAttribute(String attributeName) {
    return (Integer)getAttribute(attributeName).getValue();
  }

  public Long getLongAttribute(String attributeName) {
    return (Long)getAttribute(attributeName).getValue();
  }

  // In-range test with both bounds supplied and inclusive set, so the private test returns true
  // when the value lies between min and max under the given boundary flags. Example: 15 with min
  // 10 and max 20 returns true for every flag combination.
  protected <T extends Number & Comparable<T>> Boolean doInRangeComparison(T currentValue,
                                                                           T minValue,
                                                                           T maxValue,
                                                                           Boolean minInclusive,
                                                                           Boolean maxInclusive) {
    return doRangeComparison(true, currentValue, null, minValue, maxValue, minInclusive, maxInclusive);
  }

  // Out-of-range test over the same bounds. With min 10 and max 20, 25 returns true and 15 returns
  // false; at a bound value the boundary flags decide, as traced in doRangeComparison.
  protected <T extends Number & Comparable<T>> Boolean doOutOfRangeComparison(T currentValue,
                                                                              T minValue,
                                                                              T maxValue,
                                                                              Boolean minInclusive,
                                                                              Boolean maxInclusive) {
    return doRangeComparison(false, currentValue, null, minValue, maxValue, minInclusive, maxInclusive);
  }

  // The limit becomes the only lower bound, so the result is true above it, or at it when
  // limitInclusive is true. Example: limit 100 exclusive gives false for 100 and true for 101.
  protected <T extends Number & Comparable<T>> Boolean doAboveComparison(T currentValue,
                                                                         T limitValue,
                                                                         Boolean limitInclusive) {
    return doRangeComparison(true, currentValue, null, limitValue, null, limitInclusive, null);
  }

  // The limit becomes the only upper bound, so the result is true below it, or at it when
  // limitInclusive is true. Example: limit 0 inclusive gives true for 0 and false for 1.
  protected <T extends Number & Comparable<T>> Boolean doBelowComparison(T currentValue,
                                                                         T limitValue,
                                                                         Boolean limitInclusive) {
    return  doRangeComparison(true, currentValue, null, null, limitValue, null, limitInclusive);
  }

  // limitValue is passed as the target, so the private test compares currentValue minus limitValue
  // against devValue, used as a lower bound. Example: current 105, limit 100, dev 3, inclusive:
  // the difference is 5, and 5 >= 3 gives true; current 102 gives 2 and false. The Integer and
  // Long overloads below work the same way.
  protected Boolean doDeviationAboveComparison(Double currentValue,
                                               Double devValue,
                                               Double limitValue,
                                               Boolean limitInclusive) {
    return doRangeComparison(true, currentValue, limitValue, devValue, null, limitInclusive, null);
  }

  protected Boolean doDeviationAboveComparison(Integer currentValue,
                                               Integer devValue,
                                               Integer limitValue,
                                               Boolean limitInclusive) {
    return doRangeComparison(true, currentValue, limitValue, devValue, null, limitInclusive, null);
  }

  protected Boolean doDeviationAboveComparison(Long currentValue,
                                               Long devValue,
                                               Long limitValue,
                                               Boolean limitInclusive) {
    return doRangeComparison(true, currentValue, limitValue, devValue, null, limitInclusive, null);
  }

  // There is no target here. The epoch millis of currentValue are compared with devValue's millis
  // as a lower bound, so the result is true when currentValue is later, or the same instant when
  // limitInclusive is true. Both arguments must be non-null.
  protected Boolean doDeviationAboveComparison(DateTime currentValue,
                                               DateTime devValue,
                                               Boolean limitInclusive) {
    return doRangeComparison(true,
        currentValue.getMillis(),
        null,
        devValue.getMillis(),
        null,
        limitInclusive,
        null);
  }

  // Mirror of the deviation-above test: currentValue minus limitValue is compared with devValue,
  // used as an upper bound. Example: current 98, limit 100, dev -1, exclusive: the difference is
  // -2, and -2 < -1 gives true.
  protected Boolean doDeviationBelowComparison(Double currentValue,
                                               Double devValue,
                                               Double limitValue,
                                               Boolean limitInclusive) {
    return doRangeComparison(true, currentValue, limitValue, null, devValue, null, limitInclusive);
  }

  protected Boolean doDeviationBelowComparison(Integer currentValue,
                                               Integer devValue,
                                               Integer limitValue,
                                               Boolean limitInclusive) {
    return doRangeComparison(true, currentValue, limitValue, null, devValue, null, limitInclusive);
  }

  protected Boolean doDeviationBelowComparison(Long currentValue,
                                               Long devValue,
                                               Long limitValue,
                                               Boolean limitInclusive) {
    return doRangeComparison(true, currentValue, limitValue, null, devValue, null, limitInclusive);
  }

  // Compares currentValue's millis directly with devValue's millis as an upper bound: true when
  // currentValue is earlier, or the same instant when limitInclusive is true.
  protected Boolean doDeviationBelowComparison(DateTime currentValue,
                                               DateTime devValue,
                                               Boolean limitInclusive) {
    return doRangeComparison(true,
        currentValue.getMillis(),
        null,
        null,
        devValue.getMillis(),
        null,
        limitInclusive);
  }

  // Core test behind every do...Comparison helper. inclusive = true asks whether the value is
  // inside the bounds, and false asks whether it is outside them. A null bound drops that side,
  // and with both bounds null the result is false. currentValue must be non-null, and so must the
  // flag of each supplied bound, because it is unboxed.
  private <T extends Number & Comparable<T>> Boolean doRangeComparison(Boolean inclusive,
                                                                       T currentValue,
                                                                       T targetValue,
                                                                       T minValue,
                                                                       T maxValue,
                                                                       Boolean minInclusive,
                                                                       Boolean maxInclusive) {
    Boolean rawAlertState = false;

    // All comparisons run on double values, so Integer, Long and Double share one code path. Long
    // values beyond 2^53 are rounded to the nearest double before comparing.
    Double valueToCompare = currentValue.doubleValue();
    // BigDecimal.valueOf uses each double's shortest decimal string, so 0.3 minus 0.1 yields 0.2
    // instead of the plain double result 0.19999999999999998. This keeps deviation comparisons
    // exact for typical decimal inputs.
    if(targetValue != null) {
      valueToCompare =
          BigDecimal.valueOf(currentValue.doubleValue())
              .subtract(BigDecimal.valueOf(targetValue.doubleValue())).doubleValue();
    }
    
    // In the two-sided outside test, a boundary value counts as outside only when its side is
    // inclusive. With [10, 20] and inclusive false, 10 and 20 both return true; with (10, 20) they
    // both return false.
    if(minValue != null && maxValue != null) {
      if(minInclusive) {
        if(maxInclusive) {
          //[min, max]
          if(inclusive) {
            //min <= value <= max
            rawAlertState = valueToCompare.compareTo(minValue.doubleValue()) >= 0 &&
                  valueToCompare.compareTo(maxValue.doubleValue()) <= 0;
          } else {
            //value <= min || max <= value
            rawAlertState = valueToCompare.compareTo(minValue.doubleValue()) <= 0 ||
                  valueToCompare.compareTo(maxValue.doubleValue()) >= 0;
          }
        } else {
          //[min, max)
          if(inclusive) {
            //min <= value < max
            rawAlertState = valueToCompare.compareTo(minValue.doubleValue()) >= 0 &&
                  valueToCompare.compareTo(maxValue.doubleValue()) < 0;
          } else {
            //value <= min || max < value
            rawAlertState = valueToCompare.compareTo(minValue.doubleValue()) <= 0 ||
                  valueToCompare.compareTo(maxValue.doubleValue()) > 0;
          }
        }
      } else {
        if(maxInclusive) {
          //(min, max]
          if(inclusive) {
            //min < value <= max
            rawAlertState = valueToCompare.compareTo(minValue.doubleValue()) > 0 &&
                  valueToCompare.compareTo(maxValue.doubleValue()) <= 0;
          } else {
            //value < min || max <= value
            rawAlertState = valueToCompare.compareTo(minValue.doubleValue()) < 0 ||
                  valueToCompare.compareTo(maxValue.doubleValue()) >= 0;
          }
        } else {
          //(min, max)
          if(inclusive) {
            //min < value < max
            rawAlertState = valueToCompare.compareTo(minValue.doubleValue()) > 0 &&
                  valueToCompare.compareTo(maxValue.doubleValue()) < 0;
          } else {
            //value < min || max < value
            rawAlertState = valueToCompare.compareTo(minValue.doubleValue()) < 0 ||
                  valueToCompare.compareTo(maxValue.doubleValue()) > 0;
          }
        }
      }
    } else if(minValue != null) {
      // Lower bound only. In the outside test, the boundary value counts as outside only when
      // minInclusive is false: min 10 exclusive with inclusive false gives true for 10, while min
      // 10 inclusive gives false.
      if(minInclusive) {
        //[min, +inf)
        if(inclusive) {
          //min <= value
          rawAlertState = valueToCompare.compareTo(minValue.doubleValue()) >= 0;
        } else {
          //value < min
          rawAlertState = valueToCompare.compareTo(minValue.doubleValue()) < 0;
        }
      } else {
        //(min, +inf)
        if(inclusive) {
          //min < value
          rawAlertState = valueToCompare.compareTo(minValue.doubleValue()) > 0;
        } else {
          //value <= min
          rawAlertState = valueToCompare.compareTo(minValue.doubleValue()) <= 0;
        }
      }
    } else if(maxValue != null) {
      // Upper bound only, mirroring the lower-bound case. With max 20 inclusive, the inside test
      // is value <= 20 and the outside test is value > 20, so 20 counts as inside.
      if(maxInclusive) {
        //(-inf, max]
        if(inclusive) {
          //value <= max
          rawAlertState = valueToCompare.compareTo(maxValue.doubleValue()) <= 0;
        } else {
          //max < value
          rawAlertState = valueToCompare.compareTo(maxValue.doubleValue()) > 0;
        }
      } else {
        //(-inf, max)
        if(inclusive) {
          //value < max
          rawAlertState = valueToCompare.compareTo(maxValue.doubleValue()) < 0;
        } else {
          //max <= value
          rawAlertState = valueToCompare.compareTo(maxValue.doubleValue()) >= 0;
        }
      }
    }

    // Stays false when no bound was supplied, since no branch assigned it.
    return rawAlertState;
  }

  /**
   *
   * @param thingReference - thing reference
   * @return whether or not an anomaly entry should be created
   */
  public boolean isThingWatcherEligible(IAlertProvider thingReference) {
    try {
      // Eligible only for Anomaly-type definitions that either carry a non-null
      // AlertConstants.MODEL_ID attribute, or belong to a Thing that reports a local alert
      // definition under this property name and this definition's name.
      return this._alertDefinition.getAlertType().equals(AlertType.Anomaly) && (this._alertDefinition.getAttribute(AlertConstants.MODEL_ID) != null
          || (thingReference instanceof Thing && thingReference.hasLocalAlertDefinition(this._propertyName, this._alertDefinition.getName())));
    } catch (Exception e) {
      // The error is logged with its exception and control falls through to the false return
      // below, so initializeAnomaly then skips registration.
      Alert._logger.error("Error occurred determining ThingWatcher Eligibility :: " + e.getMessage(), e);
    }

    return false;
  }

  /**
   * Passes the current property value to the anomaly monitor.
   *
   * @param newValue          - current property value
   * @param timestamp         - timestamp of the value
   * @param thingReference    - thing containing the property that is being monitored
   */
  protected void doAnomalyEvaluation(Double newValue, DateTime timestamp, Thing thingReference) {
    // Passes each reading to the anomaly monitor together with this alert's property name and
    // definition, converting the timestamp to epoch millis; timestamp must be non-null.
    AlertProcessingSubsystem.getSubsystemInstance()
        .getAnomalyMonitor()
        .monitor(thingReference, this.getPropertyName(), this.getAlertDefinition(), newValue, timestamp.getMillis());
  }

  // The message helpers pass the same argument layout as the matching do...Comparison methods to a
  // per-type getRangeMessage. The argument type selects the overload, which decides how numbers
  // print, e.g. 10.0 for Double and 10 for Integer.
  protected String getInRangeMessage(Double currentValue,
                                   Double minValue,
                                   Double maxValue,
                                   Boolean minInclusive,
                                   Boolean maxInclusive){
    return getRangeMessage(true, currentValue, null, minValue, maxValue, minInclusive, maxInclusive);
  }

  protected String getInRangeMessage(Integer currentValue,
                                     Integer minValue,
                                     Integer maxValue,
                                     Boolean minInclusive,
                                     Boolean maxInclusive){
    return getRangeMessage(true, currentValue, null, minValue, maxValue, minInclusive, maxInclusive);
  }

  protected String getInRangeMessage(Long currentValue,
                                     Long minValue,
                                     Long maxValue,
                                     Boolean minInclusive,
                                     Boolean maxInclusive){
    return getRangeMessage(true, currentValue, null, minValue, maxValue, minInclusive, maxInclusive);
  }

  // Out-of-range messages differ from in-range ones only in joining the two sides with " or "
  // instead of " and ".
  protected String getOutOfRangeMessage(Double currentValue,
                                        Double minValue,
                                        Double maxValue,
                                        Boolean minInclusive,
                                        Boolean maxInclusive){
    return getRangeMessage(false, currentValue, null, minValue, maxValue, minInclusive, maxInclusive);
  }

  protected String getOutOfRangeMessage(Integer currentValue,
                                        Integer minValue,
                                        Integer maxValue,
                                        Boolean minInclusive,
                                        Boolean maxInclusive){
    return getRangeMessage(false, currentValue, null, minValue, maxValue, minInclusive, maxInclusive);
  }

  protected String getOutOfRangeMessage(Long currentValue,
                                        Long minValue,
                                        Long maxValue,
                                        Boolean minInclusive,
                                        Boolean maxInclusive){
    return getRangeMessage(false, currentValue, null, minValue, maxValue, minInclusive, maxInclusive);
  }

  // Above messages print only the lower side, "limit OP value"; below messages print only the
  // upper side, "value OP limit".
  protected String getAboveMessage(Double currentValue,
                                   Double limitValue,
                                   Boolean limitInclusive){
    return getRangeMessage(true, currentValue, null, limitValue, null, limitInclusive, null);
  }

  protected String getAboveMessage(Integer currentValue,
                                   Integer limitValue,
                                   Boolean limitInclusive){
    return getRangeMessage(true, currentValue, null, limitValue, null, limitInclusive, null);
  }

  protected String getAboveMessage(Long currentValue,
                                   Long limitValue,
                                   Boolean limitInclusive){
    return getRangeMessage(true, currentValue, null, limitValue, null, limitInclusive, null);
  }

  protected String getBelowMessage(Double currentValue,
                                   Double limitValue,
                                   Boolean limitInclusive){
    return getRangeMessage(true, currentValue, null, null, limitValue, null, limitInclusive);
  }

  protected String getBelowMessage(Integer currentValue,
                                   Integer limitValue,
                                   Boolean limitInclusive){
    return getRangeMessage(true, currentValue, null, null, limitValue, null, limitInclusive);
  }

  protected String getBelowMessage(Long currentValue,
                                   Long limitValue,
                                   Boolean limitInclusive){
    return getRangeMessage(true, currentValue, null, null, limitValue, null, limitInclusive);
  }

  // Deviation messages print currentValue minus limitValue as the value, with devValue as the
  // bound.
  protected String getDeviationAboveMessage(Double currentValue,
                                            Double devValue,
                                            Double limitValue,
                                            Boolean limitInclusive) {
    return getRangeMessage(true, currentValue, limitValue, devValue, null, limitInclusive, null);
  }

  protected String getDeviationAboveMessage(Integer currentValue,
                                            Integer devValue,
                                            Integer limitValue,
                                            Boolean limitInclusive) {
    return getRangeMessage(true, currentValue, limitValue, devValue, null, limitInclusive, null);
  }

  protected String getDeviationAboveMessage(Long currentValue,
                                            Long devValue,
                                            Long limitValue,
                                            Boolean limitInclusive) {
    return getRangeMessage(true, currentValue, limitValue, devValue, null, limitInclusive, null);
  }

  protected String getDeviationBelowMessage(Double currentValue,
                                            Double devValue,
                                            Double limitValue,
                                            Boolean limitInclusive) {
    return getRangeMessage(true, currentValue, limitValue, null, devValue, null, limitInclusive);
  }

  protected String getDeviationBelowMessage(Integer currentValue,
                                            Integer devValue,
                                            Integer limitValue,
                                            Boolean limitInclusive) {
    return getRangeMessage(true, currentValue, limitValue, null, devValue, null, limitInclusive);
  }

  protected String getDeviationBelowMessage(Long currentValue,
                                            Long devValue,
                                            Long limitValue,
                                            Boolean limitInclusive) {
    return getRangeMessage(true, currentValue, limitValue, null, devValue, null, limitInclusive);
  }

  // Builds "min OP value", a joiner, then "value OP max", leaving out any side whose bound is
  // null. Each operator reflects how the bound compares with currentValue. Example: min 10, max
  // 20, both inclusive, current 15, inclusive true gives "10.0 <= 15.0 and 15.0 <= 20.0". The flag
  // of each supplied bound must be non-null.
  private String getRangeMessage(Boolean inclusive,
                               Double currentValue,
                               Double targetValue,
                               Double minValue,
                               Double maxValue,
                               Boolean minInclusive,
                               Boolean maxInclusive){
    // value is the number printed: currentValue itself, or its BigDecimal difference from the
    // target, so 0.3 minus 0.1 prints as 0.2.
    Double value = currentValue;
    if(targetValue != null) {
      value =
          BigDecimal.valueOf(currentValue.doubleValue())
              .subtract(BigDecimal.valueOf(targetValue.doubleValue())).doubleValue();
    }

    StringBuilder sbMessage = new StringBuilder();

    if(minValue != null) {
      sbMessage.append(minValue);
      if(minInclusive) {
        // Inclusive lower side: a minimum above currentValue prints " >= ", so min 10 with current
        // 5 gives "10.0 >= 5.0"; an equal or lower minimum prints " <= ".
        if(minValue.compareTo(currentValue) <= 0) {
          sbMessage.append(" <= ");
        } else if(minValue.compareTo(currentValue) >= 0){
          sbMessage.append(" >= ");
        }
      } else {
        // Exclusive lower side prints a strict operator, or " == " when the minimum equals
        // currentValue, e.g. min 10 and current 10 give "10.0 == 10.0".
        if(minValue.compareTo(currentValue) < 0){
          sbMessage.append(" < ");
        } else if(minValue.compareTo(currentValue) > 0){
          sbMessage.append(" > ");
        } else if(minValue.compareTo(currentValue) == 0){
          sbMessage.append(" == ");
        }
      }

      sbMessage.append(value);
    }

    // A joiner appears only when both sides are printed: " and " for an inside test, " or " for an
    // outside test.
    if(minValue != null && maxValue != null){
      if(inclusive) {
        sbMessage.append(" and ");
      } else {
        sbMessage.append(" or ");
      }
    }

    if(maxValue != null) {
      sbMessage.append(value);
      if(maxInclusive) {
        // The upper side compares currentValue with the maximum. Max 20 inclusive with current 25
        // gives "25.0 >= 20.0"; max 20 exclusive with current 20 gives "20.0 == 20.0".
        if(currentValue.compareTo(maxValue) <= 0) {
          sbMessage.append(" <= ");
        }  else if(currentValue.compareTo(maxValue) >= 0){
          sbMessage.append(" >= ");
        }
      } else {
        if(currentValue.compareTo(maxValue) < 0){
          sbMessage.append(" < ");
        } else if(currentValue.compareTo(maxValue) > 0){
          sbMessage.append(" > ");
        } else if(currentValue.equals(maxValue)){
          sbMessage.append(" == ");
        }
      }
      sbMessage.append(maxValue);
    }

    return sbMessage.toString();
  }

  // Integer builder with the same layout and operator rules as the Double one; numbers print
  // without a decimal point, e.g. "10 <= 15 and 15 <= 20".
  private String getRangeMessage(Boolean inclusive,
                                 Integer currentValue,
                                 Integer targetValue,
                                 Integer minValue,
                                 Integer maxValue,
                                 Boolean minInclusive,
                                 Boolean maxInclusive) {
    Integer value = currentValue;
    if(targetValue != null) {
      // Plain int subtraction, so a difference outside the int range wraps around instead of
      // failing.
      value = currentValue - targetValue;
    }

    StringBuilder sbMessage = new StringBuilder();

    if(minValue != null) {
      sbMessage.append(minValue);
      if(minInclusive) {
        if(minValue.compareTo(currentValue) <= 0) {
          sbMessage.append(" <= ");
        } else if(minValue.compareTo(currentValue) >= 0){
          sbMessage.append(" >= ");
        }
      } else {
        if(minValue.compareTo(currentValue) < 0){
          sbMessage.append(" < ");
        } else if(minValue.compareTo(currentValue) > 0){
          sbMessage.append(" > ");
        } else if(minValue.compareTo(currentValue) == 0){
          sbMessage.append(" == ");
        }
      }

      sbMessage.append(value);
    }

    if(minValue != null && maxValue != null){
      if(inclusive) {
        sbMessage.append(" and ");
      } else {
        sbMessage.append(" or ");
      }
    }

    if(maxValue != null) {
      sbMessage.append(value);
      if(maxInclusive) {
        if(currentValue.compareTo(maxValue) <= 0) {
          sbMessage.append(" <= ");
        }  else if(currentValue.compareTo(maxValue) >= 0){
          sbMessage.append(" >= ");
        }
      } else {
        if(currentValue.compareTo(maxValue) < 0){
          sbMessage.append(" < ");
        } else if(currentValue.compareTo(maxValue) > 0){
          sbMessage.append(" > ");
        } else if(currentValue.equals(maxValue)){
          sbMessage.append(" == ");
        }
      }
      sbMessage.append(maxValue);
    }

    return sbMessage.toString();
  }

  // Long builder, identical in layout and operator rules to the Integer one.
  private String getRangeMessage(Boolean inclusive,
                                 Long currentValue,
                                 Long targetValue,
                                 Long minValue,
                                 Long maxValue,
                                 Boolean minInclusive,
                                 Boolean maxInclusive) {
    Long value = currentValue;
    if(targetValue != null) {
      // long subtraction, which likewise wraps on overflow.
      value = currentValue - targetValue;
    }

    StringBuilder sbMessage = new StringBuilder();

    if(minValue != null) {
      sbMessage.append(minValue);
      if(minInclusive) {
        if(minValue.compareTo(currentValue) <= 0) {
          sbMessage.append(" <= ");
        } else if(minValue.compareTo(currentValue) >= 0){
          sbMessage.append(" >= ");
        }
      } else {
        if(minValue.compareTo(currentValue) < 0){
          sbMessage.append(" < ");
        } else if(minValue.compareTo(currentValue) > 0){
          sbMessage.append(" > ");
        } else if(minValue.compareTo(currentValue) == 0){
          sbMessage.append(" == ");
        }
      }

      sbMessage.append(value);
    }

    if(minValue != null && maxValue != null){
      if(inclusive) {
        sbMessage.append(" and ");
      } else {
        sbMessage.append(" or ");
      }
    }

    if(maxValue != null) {
      sbMessage.append(value);
      if(maxInclusive) {
        if(currentValue.compareTo(maxValue) <= 0) {
          sbMessage.append(" <= ");
        }  else if(currentValue.compareTo(maxValue) >= 0){
          sbMessage.append(" >= ");
        }
      } else {
        if(currentValue.compareTo(maxValue) < 0){
          sbMessage.append(" < ");
        } else if(currentValue.compareTo(maxValue) > 0){
          sbMessage.append(" > ");
        } else if(currentValue.equals(maxValue)){
          sbMessage.append(" == ");
        }
      }
      sbMessage.append(maxValue);
    }

    return sbMessage.toString();
  }

  // Formats DateTimes through DateUtilities.formatDate. Unlike the numeric builders, operators
  // come only from the inclusive and boundary flags, never from comparing values. The current
  // value is printed once between the two sides, with no " and " or " or " joiner. Each supplied
  // bound needs a non-null flag.
  public String getDateTimeRangeMessage(Boolean inclusive,
                                      DateTime currentValue,
                                      DateTime targetValue,
                                      DateTime minValue,
                                      DateTime maxValue,
                                      Boolean minInclusive,
                                      Boolean maxInclusive) {
    DateTime value = currentValue;

    StringBuilder sbMessage = new StringBuilder();

    // The lower side prints "min OP " before the value: inclusive with minInclusive gives " >= ",
    // inclusive alone " > ", minInclusive alone " < ", and neither " <= ".
    if(minValue != null) {
      sbMessage.append(DateUtilities.formatDate(minValue));
      if(minInclusive) {
        //[min, +inf)
        if(inclusive) {
          sbMessage.append(" >= ");
        } else {
          sbMessage.append(" < ");
        }
      } else {
        //(min, +inf)
        if(inclusive) {
          sbMessage.append(" > ");
        } else {
          sbMessage.append(" <= ");
        }
      }
    }

    // Printed unconditionally, so with no bounds the result is just the formatted current value.
    sbMessage.append(DateUtilities.formatDate(value));

    // The upper side appends " OP max": with maxInclusive, " <= " when inclusive and " > "
    // otherwise; without it, " < " when inclusive and " >= " otherwise.
    if(maxValue != null) {
      if(maxInclusive) {
        //(-inf, max]
        if(inclusive) {
          //value <= max
          sbMessage.append(" <= ");
        }else{
          //max < value
          sbMessage.append((" > "));
        }
      }  else {
        //(-inf, max)
        if(inclusive){
          //value < max
          sbMessage.append(" < ");
        } else {
          //max <= value
          sbMessage.append(" >= ");
        }
      }

      sbMessage.append(DateUtilities.formatDate(maxValue));
    }

    return sbMessage.toString();
  }

  // Base alerts report BaseTypes.NOTHING; the instance getDefaultConfiguration uses this value to
  // build the data shape name.
  public BaseTypes getBaseType() {
    return BaseTypes.NOTHING;
  }

  // Identifies the alert by provider ID, property name and definition name, in that order. Needs
  // both initialize and setAlertDefinition to have run, or it throws NullPointerException.
  public Tuple3<String, String, String> getAlertId() {
    return new Tuple3<String, String, String>(this._entityReference.getID(), _propertyName, _alertDefinition.getName());
  }

}
