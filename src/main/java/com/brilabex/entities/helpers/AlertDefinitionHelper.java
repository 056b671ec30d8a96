package com.brilabex.entities.helpers;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.SharedConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.system.subsystems.alerts.AlertManager;
import com.brilabex.system.subsystems.alerts.data.Alert;
import com.brilabex.system.subsystems.alerts.data.AlertDefinition;
import com.brilabex.system.subsystems.alerts.data.AlertDefinitionCollection;
import com.brilabex.system.subsystems.alerts.data.AlertTypes;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.JSONPrimitive;

import org.slf4j.Logger;

/**
 * Static helper for the alert definitions of an IAlertProvider. Changes go to the provider's local
 * alert configurations in memory and are written out only when a persistent flag is true or a base
 * type is derived. Every public entry point rejects a null provider with IllegalArgumentException.
 */
public final class AlertDefinitionHelper {

	private static Logger _errorLogger = LogUtilities.getInstance().getErrorLogger(AlertDefinitionHelper.class);
	/**
	 * Application messages from this helper are logged under the AlertDefinition category, not
	 * this class.
	 */
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(AlertDefinition.class);

	/**
	 * Validate that the base type is good and serialize the new configuration.
	 * 
	 * @param alertProvider
	 * @param propertyName
	 * @param alertDefinition
	 * @throws Exception
	 */
	public static void validateAndPersistBaseType(IAlertProvider alertProvider, String propertyName, AlertDefinition alertDefinition) throws Exception {
		/** when we add the basetype, we need to serialize it */
		if (alertProvider != null && propertyName != null && alertDefinition != null) {
			// A base type is rejected when it is null, or when it is neither NOTHING nor one of
			// the names in the property-definition base type list. NOTHING is the marker that
			// means "derive it from the property".
			if (alertDefinition.getPropertyBaseType() == null || (!alertDefinition.getPropertyBaseType().equals(BaseTypes.NOTHING) && !(BaseTypes.GetPropertyDefinitionBaseTypeList().contains(alertDefinition.getPropertyBaseType().name())))) {
				_logger.info("Invalid property base type found, deriving from property definition.");
				alertDefinition.setPropertyBaseType(BaseTypes.NOTHING);
			}
			// After the check above the base type is never null here. An explicit valid base type
			// returns without persisting; only a derived one triggers a write.
			if (alertDefinition.getPropertyBaseType().equals(BaseTypes.NOTHING)) {
				PropertyDefinition propertyDefinition = alertProvider.getEffectivePropertyDefinition(propertyName);
				if (propertyDefinition == null) {
					_errorLogger.debug("Invalid property name specified, no effective property definition found for entity");
					// this probably shouldn't happen, but if it does ... we need to throw
					throw new IllegalArgumentException("Parameters [propertyName] must be valid");
				}

				// The alert takes the base type of the effective property definition, which may be
				// inherited rather than local.
				alertDefinition.setPropertyBaseType(propertyDefinition.getBaseType());

				try {
					// This writes the provider's whole local alert configuration, not just this
					// one definition.
					persistAlertConfiguration(alertProvider);
				}
				catch (Exception e) {
					_errorLogger.error("Failed to update alert definition {} with propertyBaseType field.", alertDefinition.getName(), e);
					// The derived base type stays set in memory even when the write fails; the
					// caller sees the original exception.
					throw e;
				}
			}
		}
		else {
			throw new IllegalArgumentException("Parameter [alertProvider, propertyName, alertDefinition] can not be null.");
		}
	}
	
	/** @param alertProvider
	 *          - the thing to serialize
	 * @throws Exception 
	 */
	private static final void persistAlertConfiguration(IAlertProvider alertProvider) throws Exception {
		if (alertProvider != null) {
			// An empty option array gives the default JSON serialization.
			SerializationOptions serializationOptions = new SerializationOptions(new SerializationOption[] {});
			// The complete local configuration is stored as a single JSON value in the
			// "alertConfigurations" property, keyed by the entity ID.
			PlatformSubsystem.getModelProvider().getEntityModelProvider().setProperty(alertProvider.getID(), "alertConfigurations", new JSONPrimitive(alertProvider.getAlertConfigurations().toJSON(serializationOptions)));
		}
		else {
			throw new IllegalArgumentException("Parameter [alertProvider] can not be null.");
		}
	}

	/**
	 * Returns whether or not the provider has a local alert configuration for the
	 * given property and alert definition
	 * 
	 * @param propertyName
	 *          - The name of the property that the alert is monitoring (Required)
	 * 
	 * @param alertName
	 *          - The name of the alert (Required)
	 * @return -- True if this item has an override, false otherwise
	 */
	private static final boolean hasLocalAlertDefinition(IAlertProvider alertProvider, String propertyName, String alertName) {
		if (alertProvider != null) {
			// This only consults local configurations, so an inherited definition reports false
			// here.
			return hasAlertDefinition(alertProvider, propertyName, alertName);
		}
		else {
			throw new IllegalArgumentException("Parameter [alertProvider] can not be null.");
		}
	}

	/**
	 * Tries to lookup an alert definition by property and name. Inherits from parents (or
	 * archtypes) if not overridden
	 * 
	 * @param propertyName
	 * @param alertName
	 * @return -- Will return null if no definition found
	 */
	public static final AlertDefinition getEffectiveAlertDefinition(IAlertProvider alertProvider, String propertyName, String alertName) {
		if (alertProvider != null) {
			// Effective lookup includes definitions from parents; this returns null rather than
			// throwing when nothing matches.
			return alertProvider.getEffectiveAlertConfiguration().getAlertDefinition(propertyName, alertName);
		}
		else {
			throw new IllegalArgumentException("Parameter [alertProvider] can not be null.");
		}
	}

	/**
	 * Shortcut to get the effective (non/local) alert definition and insert it in
	 * order to modify it
	 * 
	 * @param propertyName
	 * @param alertName
	 * @return -- Returns true if the definition is added to the local definitions
	 */
	private static final boolean checkLocalAlertDefinition(IAlertProvider alertProvider, String propertyName, String alertName) {
		if (alertProvider != null) {
			// Copy-on-write: an inherited definition is cloned into the local configurations
			// before it is modified. Returns true only when a copy was added; false when the
			// definition is already local or no effective definition exists.
			if (!hasLocalAlertDefinition(alertProvider, propertyName, alertName)) {
				AlertDefinition alertDefinition = getEffectiveAlertDefinition(alertProvider, propertyName, alertName);
				if (null != alertDefinition) {
					// A clone is stored so the local override is a separate instance from the
					// effective definition it came from.
					AlertDefinition newAlertDefinition = alertDefinition.clone();
					addOrUpdateAlertDefinition(alertProvider, propertyName, newAlertDefinition);
					return true;
				}
			}
			return false;
		}
		else {
			throw new IllegalArgumentException("Parameter [alertProvider] can not be null.");
		}
	}

	/**
	 * This version of the call allows specifying all the details in one go, rather
	 * than individual calls for each component
	 * 
	 * @param propertyName
	 * @param alertType
	 * @param name
	 * @param description
	 * @param enabled
	 * @param priority
	 * @param attributes
	 *          -- A single-row InfoTable matching the alert type's default
	 *          configuration
	 * @throws Exception
	 */
	public static final void addOrUpdateAlert(IAlertProvider alertProvider, String propertyName, BaseTypes propertyBaseType, String alertType, String name, String description, Boolean enabled, Integer priority, InfoTable attributes, Boolean persistent) throws Exception {
		if (alertProvider != null) {
			// The name must be non-empty and have no match for INVALID_NAME_PATTERN; find()
			// rejects an offending character anywhere in the name.
			if (StringUtilities.isNullOrEmpty(name) || SharedConstants.INVALID_NAME_PATTERN.matcher(name).find()) {
				throw new IllegalArgumentException("Name contains some invalid characters. Name can not be null or empty. You cannot have spaces, special characters, or leading numbers.");
			}
			// Attributes must be present and hold exactly one row, both rejected with
			// NOT_ACCEPTABLE.
			if (attributes == null) {
				throw new InvalidRequestException("Invalid Attributes", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
			}
			/*
			 * looking for one row, if we have more than one row, throw
			 */
			if (attributes.getRowCount() != 1)
				throw new InvalidRequestException("Invalid Attributes", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);

			AlertTypes.AlertType actualAlertType;
			try {
				// valueOf throws for a null or unknown name; any failure here is reported as an
				// invalid alert type.
				actualAlertType = AlertTypes.AlertType.valueOf(alertType);
			}
			catch (Exception eParseAlertType) {
				throw new InvalidRequestException("Alert Type [" + alertType + "] is not valid", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
			}

			// The expected attribute shape depends on both the property base type and the alert
			// type, so the same attributes can be valid for one base type and not another.
			InfoTable attributeShape = Alert.getDefaultConfiguration(propertyBaseType, actualAlertType);
			if (!attributeShape.getDataShape().matches(attributes.getDataShape())) {
				throw new InvalidRequestException("Alert Attributes For [" + alertType + "] are not valid", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
			}

			// The definition is always built new from the arguments. Null description, enabled or
			// priority values are passed to the setters unchanged.
			AlertDefinition alertDefinition = new AlertDefinition();
			alertDefinition.setName(name);
			alertDefinition.setDescription(description);
			alertDefinition.setAlertType(actualAlertType);
			alertDefinition.setPropertyBaseType(propertyBaseType);
			alertDefinition.setEnabled(enabled);
			alertDefinition.setPriority(priority);
			alertDefinition.setAttributes(attributes);

			addOrUpdateAlertDefinition(alertProvider, propertyName, alertDefinition);

			// A null persistent flag counts as false; the change then lives only in memory.
			if (null != persistent && persistent) {
				persistAlertConfiguration(alertProvider);
			}
		}
		else {
			throw new IllegalArgumentException("Parameter [alertProvider] can not be null.");
		}
	}

	/**
	 * Removes a local definition override for a given property. Use caution when
	 * performing this operation, there is no confirmation, and the operation can't
	 * be undone.
	 * 
	 * @param propertyName
	 * @param name
	 * @throws Exception
	 */
	public static final void removeAlertDefinition(IAlertProvider alertProvider, String propertyName, String name, Boolean persistent) throws Exception {
		// The alert name is not checked and is passed on as given.
		ArgumentValidator.validateNotNull(alertProvider, "[alertProvider] can not be null.");
		ArgumentValidator.validateNotNull(propertyName, "[propertyName] can not be null.");

		// Only the local configuration is touched. A definition inherited through the effective
		// configuration still applies after this.
		alertProvider.getAlertConfigurations().deleteAlertDefinition(propertyName, name);

		if (null != persistent && persistent) {
			persistAlertConfiguration(alertProvider);
		}
	}

	/**
	 * Returns all of the local definitions for a given property
	 * 
	 * @param propertyName
	 * @return An InfoTable consisting of all th alert definitions local to the thing
	 * @throws Exception 
	 */
	public static final InfoTable getLocalAlertDefinitions(IAlertProvider alertProvider, String propertyName) throws Exception {
		if (alertProvider != null && propertyName != null) {
			AlertDefinitionCollection alerts = getLocalAlertDefinitionsForProperty(alertProvider, propertyName);
			// When the property has no local collection, an empty table with the AlertDefinition
			// shape is returned, so callers always receive a table.
			return alerts != null ? alerts.toInfoTable() : createAlertDefinitionInfoTable();
		}
		else {
			throw new IllegalArgumentException("Parameter [alertProvider, propertyName] can not be null.");
		}
	}

	public static final Boolean hasAlertDefinition(IAlertProvider alertProvider, String propertyName, String name) {
		if (alertProvider != null && propertyName != null) {
			return alertProvider.getAlertConfigurations().hasAlertDefinition(propertyName, name);
		}
		else {
			throw new IllegalArgumentException("Parameter [alertProvider, propertyName] can not be null.");
		}
	}

	public static final AlertDefinition getLocalAlertDefinition(IAlertProvider alertProvider, String propertyName, String name) throws Exception {
		if (alertProvider != null && propertyName != null) {
			AlertDefinition alertDefinition = alertProvider.getAlertConfigurations().getAlertDefinition(propertyName, name);
			if (alertDefinition == null) {
				throw new InvalidRequestException("Alert [" + name + "] not found in [" + alertProvider.getName() + "] for property [" + propertyName + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}
			else {
				return alertDefinition;
			}
		}
		else {
			throw new IllegalArgumentException("Parameter [alertProvider, propertyName] can not be null.");
		}
	}

	/**
	 * Returns the alert definition as an infotable, basically this converts the
	 * Alert Definitions to an Infotable
	 * 
	 * @param propertyName
	 * @param alertName
	 * @return
	 * @throws Exception 
	 */
	public static InfoTable getEffectiveAlertDefinitionAsInfoTable(IAlertProvider alertProvider, String propertyName, String alertName) throws Exception {
		// The result always has the AlertDefinition shape. It holds one row when the definition is
		// found and none otherwise. A null provider still throws, from the lookup below.
		InfoTable it = createAlertDefinitionInfoTable();
		AlertDefinition alertDefinition = getEffectiveAlertDefinition(alertProvider, propertyName, alertName);
		if (alertDefinition != null) {
			it.addRow(alertDefinition.toValueCollection());
		}
		return it;
	}

	/**
	 * Get a list of the alert definitions for a given property
	 * 
	 * @param propertyName
	 *          -- The name of the property you want the alert definitions for
	 * @return
	 * @throws Exception 
	 */
	public static InfoTable getEffectiveAlertDefinitionsAsInfoTable(IAlertProvider alertProvider, String propertyName) throws Exception {
		if (alertProvider != null && propertyName != null) {
			AlertDefinitionCollection alerts = alertProvider.getEffectiveAlertConfiguration().getAlertDefinitionsForProperty(propertyName);
			return alerts != null ? alerts.toInfoTable() : createAlertDefinitionInfoTable();
		}
		else {
			throw new IllegalArgumentException("Parameter [alertProvider, propertyName] can not be null.");
		}
	}

	/**
	 * Returns a specific parameter for a given alert
	 * 
	 * @param propertyName
	 *          - The name of the property that the alert is monitoring (Required)
	 * @param alertName
	 *          - The name of the alert (Required)
	 * @param parameterName
	 *          - The name of the field to be retrieved
	 * @return
	 * @throws Exception 
	 */
	public static final IPrimitiveType getAlertParameter(IAlertProvider alertProvider, String propertyName, String alertName, String parameterName) throws Exception {
		if (alertProvider != null) {
			// A read uses the effective definition and does not create a local override.
			AlertDefinition alert = getEffectiveAlertDefinition(alertProvider, propertyName, alertName);
			if (alert == null) {
				throw new InvalidRequestException("Alert [" + alertName + "] not found in [" + alertProvider.getName() + "] for property [" + propertyName + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}
			if (!alert.hasAttribute(parameterName))
				throw new InvalidRequestException("Alert [" + alertName + "] does not have a parameter named [" + parameterName + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

			return alert.getAttribute(parameterName);
		}
		else {
			throw new IllegalArgumentException("Parameter [alertProvider] can not be null.");
		}
	}

	/**
	 * Sets an alert parameter for a the given alert definition
	 * 
	 * @param propertyName
	 *          - The name of the property that the alert is monitoring (Required)
	 * @param alertName
	 *          - The name of the alert (Required)
	 * @param parameterName
	 *          - The name of the field to be set
	 * @param value
	 *          - The primitive type that is to be set
	 * @throws Exception
	 */
	public static final void setAlertParameter(IAlertProvider alertProvider, String propertyName, String alertName, String parameterName, IPrimitiveType value, Boolean persistent) throws Exception {
		if (alertProvider != null) {
			// The result is ignored. If no definition exists locally or effectively, the local
			// lookup below throws NOT_FOUND.
			checkLocalAlertDefinition(alertProvider, propertyName, alertName);
			/* Get the local definition for this thing */
			AlertDefinition alert = getLocalAlertDefinition(alertProvider, propertyName, alertName);
			/* Check and see if this is a parameter for this alert */
			if (!alert.hasAttribute(parameterName))
				throw new InvalidRequestException("Alert [" + alertName + "] does not have a parameter named [" + parameterName + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

			/* Now that we got one, set the value */
			alert.setAttribute(parameterName, value);

			/* Make sure we set the configurations in the thing */
			AlertDefinitionCollection overrides = alertProvider.getAlertConfigurations().get(propertyName);
			// A collection is created for the property if none is registered, so the definition
			// below has a place to live.
			if (overrides == null) {
				overrides = new AlertDefinitionCollection();
				alertProvider.getAlertConfigurations().put(propertyName, overrides);
			}

			/* Get the definition */
			AlertDefinition alertDefinition = overrides.get(alertName);
			// When no entry is stored under the alert name, a clone of the local definition is
			// stored instead. The value is set on whichever entry is stored.
			if (alertDefinition == null) {
				/* We need to make a copy of the definition */
				alertDefinition = alert.clone();
				/* Save the information for this alert */
				overrides.put(alertName, alertDefinition);
			}
			alertDefinition.setAttribute(parameterName, value);

			if (null != persistent && persistent) {
				/* Store the localized configurations */
				persistAlertConfiguration(alertProvider);
			}
			// The AlertManager is told about the change whether or not it was persisted. When it
			// is persisted, the write happens first.
			AlertManager.getInstance().updateAlert(alertProvider, propertyName, alertDefinition);
		}
		else {
			throw new IllegalArgumentException("Parameter [alertProvider] can not be null.");
		}
	}

	/**
	 * Just function used to Enable or Disable a specific alert
	 * 
	 * @param propertyName
	 *          - The name of the property that the alert is monitoring (Required)
	 * @param alertName
	 *          - The name of the alert (Required)
	 * @param value
	 *          - The primitive boolean value that is to be set set
	 * @throws Exception
	 */
	public static final void setAlertEnabled(IAlertProvider alertProvider, String propertyName, String alertName, Boolean value, Boolean persistent) throws Exception {
		if(alertProvider != null && propertyName != null && alertName != null) {
			// An inherited definition is copied locally first, so enabling or disabling it creates
			// a local override.
			checkLocalAlertDefinition(alertProvider, propertyName, alertName);
			AlertDefinition alertDefinition = alertProvider.getAlertConfigurations().getAlertDefinition(propertyName, alertName);
			if (alertDefinition == null) {
				throw new InvalidRequestException("Alert [" + alertName + "] not found in [" + alertProvider.getName() + "] for property [" + propertyName + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}
			alertDefinition.setEnabled(value);

			if (null != persistent && persistent) {
				persistAlertConfiguration(alertProvider);
			}
		}
		else {
			throw new IllegalArgumentException("Parameter [alertProvider, propertyName, alertName] can not be null.");
		}
	}

	/**
	 * Get a local collection of alert definitions for a given property
	 * 
	 * @param propertyName
	 * @return
	 */
	private static final AlertDefinitionCollection getLocalAlertDefinitionsForProperty(IAlertProvider alertProvider, String propertyName) {
		if(alertProvider != null && propertyName != null) {
			return alertProvider.getAlertConfigurations().getAlertDefinitionsForProperty(propertyName);
		}
		else {
			throw new IllegalArgumentException("Parameter [alertProvider, propertyName] can not be null.");
		}
	}

	private static final void addOrUpdateAlertDefinition(IAlertProvider alertProvider, String propertyName, AlertDefinition alertDefinition) {
		if (alertProvider != null && propertyName != null) {
			alertProvider.getAlertConfigurations().addOrUpdateAlertDefinition(propertyName, alertDefinition);
		}
		else {
			throw new IllegalArgumentException("Parameter [alertProvider, propertyName] can not be null.");
		}
	}
	
	private AlertDefinitionHelper() {
		// Throwing here also blocks instantiation through reflection.
		throw new UnsupportedOperationException("Default construction is disallowed.");
	}

	public static InfoTable createAlertDefinitionInfoTable() throws Exception {
		// Creates an empty table from the "AlertDefinition" data shape, the same shape used for
		// every definition table above.
		return InfoTableInstanceFactory.createInfoTableFromDataShape("AlertDefinition");
	}

}
