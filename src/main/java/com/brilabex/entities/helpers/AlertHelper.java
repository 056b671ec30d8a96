/*
 * Static helpers that create, read, change and delete alert definitions attached to the properties
 * of an IAlertProvider. A provider exposes two views: its local alert configurations, which every
 * mutator edits, and an effective configuration, which can hold definitions that are not local.
 * checkLocalAlertDefinition clones such a definition into the local configurations before
 * setAlertParameter or setAlertEnabled modifies it. Public methods check the provider, property
 * and inputs, throwing IllegalArgumentException or an InvalidRequestException with a status code.
 * When persistent is true, the whole local configuration is serialized to JSON and stored as the
 * provider's alertConfigurations property through the model provider.
 */
package com.brilabex.entities.helpers;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.SharedConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.system.subsystems.alerts.data.Alert;
import com.brilabex.system.subsystems.alerts.data.AlertDefinition;
import com.brilabex.system.subsystems.alerts.data.AlertDefinitionCollection;
import com.brilabex.system.subsystems.alerts.data.AlertList;
import com.brilabex.system.subsystems.alerts.data.AlertTypes;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.JSONPrimitive;

import org.json.JSONObject;

public final class AlertHelper {

	// #region private helper functions
	// ===============================================================================
	// PRIVATE HELPER FUNCTIONS

	private final static void persistAlertConfiguration(final IAlertProvider alertProvider) throws Exception {
		ArgumentValidator.validateNotNull(alertProvider,"Argument [alertProvider] can not be null.");
		//Save
		SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
		JSONObject jsonObject = alertProvider.getAlertConfigurations().toJSON(options);
		// Stores the complete local configuration, not just the changed alert, so each persist
		// replaces the stored property value.
		PlatformSubsystem.getModelProvider().getEntityModelProvider().setProperty(alertProvider.getID(), "alertConfigurations", new JSONPrimitive(jsonObject));
	}

	private final static boolean hasLocalAlertDefinition(final IAlertProvider alertProvider, final String property, final String alertName) {
		if(null == alertProvider) {
			throw new IllegalArgumentException("Parameter [alertProvider] can not be null.");
		}

		// Delegates to hasAlertDefinition, which checks only the provider's local alert
		// configurations.
		return hasAlertDefinition(alertProvider, property, alertName);
	}

	private final static AlertDefinition getEffectiveAlertDefinition(final IAlertProvider alertProvider, final String property, final String alertName) {
		if(null == alertProvider) {
			throw new IllegalArgumentException("Parameter [alertProvider] can not be null.");
		}

		// The effective configuration can contain definitions missing locally; null here means the
		// property has no alerts there at all.
		AlertDefinitionCollection alerts = alertProvider.getEffectiveAlertConfiguration().getAlertDefinitionsForProperty(property);

		if (alerts != null) {
			return alerts.getAlertDefinition(alertName);
		}

		return null;
	}

	/**
	 * Returns true only when a copy was made; it returns false when the alert is already local or
	 * is absent from the effective configuration too, in which case the caller's later local
	 * lookup reports not found.
	 */
	private final static boolean checkLocalAlertDefinition(final IAlertProvider alertProvider, final String property, final String alertName) {
		if(null == alertProvider) {
			throw new IllegalArgumentException("Parameter [alertProvider] can not be null.");
		}

		if ( !AlertHelper.hasLocalAlertDefinition(alertProvider, property, alertName ) ) {
			AlertDefinition alertDefinition = getEffectiveAlertDefinition(alertProvider, property, alertName);

			if ( null != alertDefinition ) {

				// Cloning means later edits change the new local copy instead of the object held
				// by the effective configuration.
				alertDefinition = alertDefinition.clone();
				
				addOrUpdateAlertDefinition(alertProvider, property, alertDefinition);
				
				return true;
			}
		}

		return false;
	}
	// ===============================================================================
	// #endregion private helper functions

	// #region alert orchestration
	// ===============================================================================
	// ALERT ORCHESTRATION
	public final static void addOrUpdateAlert(final IAlertProvider alertProvider,
																 final String property,
																 final String alertType,
																 final String name,
																 final String description,
																 final Boolean enabled,
																 final Integer priority,
																 final InfoTable attributes,
																 final Boolean persistent) throws Exception {
		// Validates every input before building anything, so a rejected call leaves the
		// configurations unchanged.
		if(null == alertProvider){
			throw new IllegalArgumentException("Parameter [alertProvider] can not be null.");
		}

		// find() rejects the name if the pattern matches anywhere in it, not only when the whole
		// name matches.
		if ( StringUtilities.isNullOrEmpty(name) || SharedConstants.INVALID_NAME_PATTERN.matcher(name).find() ) {
			throw new IllegalArgumentException("Name contains some invalid characters. Name can not be null or empty. You cannot have spaces, special characters, or leading numbers.");
		}

        if ( attributes == null )
        {
            throw new InvalidRequestException("Invalid Attributes", StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Exactly one row is required: a table with zero or two rows is rejected as not
        // acceptable.
        if ( attributes.getRowCount() != 1 )
        {
            throw new InvalidRequestException("Invalid Attributes", StatusCode.STATUS_NOT_ACCEPTABLE);
        }


		// Resolves the property through the effective definitions; its declared name, not the
		// argument, is used later as the key.
		PropertyDefinition thingProperty = alertProvider.getEffectivePropertyDefinition(property);
		if(thingProperty == null){
			throw new InvalidRequestException("Property [" + property + "] not found in [" + alertProvider.getName() + "]", StatusCode.STATUS_NOT_FOUND);
		}

		AlertTypes.AlertType actualAlertType = AlertTypes.AlertType.Unknown;
		try {
			// Enum valueOf is case-sensitive and throws for null or unknown names, so the Unknown
			// default is either overwritten or replaced by the exception below.
			actualAlertType = AlertTypes.AlertType.valueOf(alertType);
		} catch(final Exception eParseAlertType){
			throw new InvalidRequestException("Alert Type [" + alertType + "] is not valid", StatusCode.STATUS_NOT_ACCEPTABLE);
		}

		// The default configuration for this base type and alert type defines the expected
		// attribute data shape, which the supplied row must match.
		final InfoTable attributeShape = Alert.getDefaultConfiguration(thingProperty.getBaseType(), actualAlertType);
        if(!attributeShape.getDataShape().matches(attributes.getDataShape())){
        	throw new InvalidRequestException("Alert Attributes For [" + alertType + "] are not valid", StatusCode.STATUS_NOT_ACCEPTABLE);
        }
		
		final AlertDefinition alertDefinition = new AlertDefinition();
		alertDefinition.setName(name);
		alertDefinition.setDescription(description);
		alertDefinition.setAlertType(actualAlertType);
		alertDefinition.setEnabled(enabled);
		alertDefinition.setPriority(priority);
		alertDefinition.setAttributes(attributes);

		// Keyed by the resolved property name, so the definition is stored under the name the
		// provider declares.
		addOrUpdateAlertDefinition(alertProvider, thingProperty.getName(), alertDefinition);
		
		// A null persistent counts as false; the change then exists only in the in-memory
		// configuration.
		if ( null != persistent && persistent ) {
			persistAlertConfiguration(alertProvider);
		}
	}


    /**
     * Deletes only from the local configurations; a definition held only by the effective
     * configuration is not copied or affected here.
     */
    public static final void removeAlert(final IAlertProvider alertProvider, final String property, final String name, final Boolean persistent) throws Exception {
        if (null == alertProvider) {
            throw new IllegalArgumentException("Parameter [alertProvider] can not be null.");
        }

        PropertyDefinition thingProperty = alertProvider.getEffectivePropertyDefinition(property);
        if (thingProperty == null) {
            throw new InvalidRequestException("Property [" + property + "] not found in [" + alertProvider.getName() + "]", StatusCode.STATUS_NOT_FOUND);
        }

        deleteAlertDefinition(alertProvider, thingProperty.getName(), name);

        if (null != persistent && persistent) {
            persistAlertConfiguration(alertProvider);
        }
    }
	// ===============================================================================
	// #endregion

	// #region alert accessors
	// ===============================================================================
	// ALERT ACCESSORS
	public final static InfoTable getAlertDefinitions(final IAlertProvider alertProvider, final String property) throws Exception {
		if(null == alertProvider) {
			throw new IllegalArgumentException("Parameter [alertProvider] can not be null.");
		}

		PropertyDefinition thingProperty = alertProvider.getEffectivePropertyDefinition(property);
		if (thingProperty == null) {
			throw new InvalidRequestException("Property [" + property + "] not found in [" + alertProvider.getName() + "]", StatusCode.STATUS_NOT_FOUND);
		}

		//retrieve the alerts for the given property
		InfoTable it = AlertDefinitionHelper.createAlertDefinitionInfoTable();
		// Looks up with the property argument as passed, after confirming that it resolves.
		AlertDefinitionCollection alerts = getAlertDefinitionsForProperty(alertProvider, property);
		if(alerts != null){
			it = alerts.toInfoTable();
		}

		return it;
	}

	/**
	 * Checks only the local configurations, and does not check that the property exists.
	 */
	public final static Boolean hasAlertDefinition(final IAlertProvider alertProvider, final String property, final String name) {
		if(null == alertProvider) {
			throw new IllegalArgumentException("Parameter [alertProvider] can not be null.");
		}

		return alertProvider.getAlertConfigurations().hasAlertDefinition(property, name);
	}

	public final static AlertDefinition getAlertDefinition(final IAlertProvider alertProvider, final String property, final String name) throws Exception {
		if(null == alertProvider) {
			throw new IllegalArgumentException("Parameter [alertProvider] can not be null.");
		}

		PropertyDefinition thingProperty = alertProvider.getEffectivePropertyDefinition(property);
		if (thingProperty == null) {
			throw new InvalidRequestException("Property [" + property + "] not found in [" + alertProvider.getName() + "]", StatusCode.STATUS_NOT_FOUND);
		}

		// Local configurations only: an alert defined only in the effective configuration is
		// reported as not found here.
		AlertDefinition alertDefinition = alertProvider.getAlertConfigurations().getAlertDefinition(property, name);
		if (alertDefinition == null) {
			throw new InvalidRequestException("Alert [" + name + "] not found in [" + alertProvider.getName() + "] for property [" + property + "]", StatusCode.STATUS_NOT_FOUND);
		}

		return alertDefinition;
	}

	public final static IPrimitiveType getAlertParameter(final IAlertProvider alertProvider, final String property, final String alertName, final String parameterName) throws Exception {
		if(null == alertProvider) {
			throw new IllegalArgumentException("Parameter [alertProvider] can not be null.");
		}

		// Uses the effective definition, so parameters can be read for alerts that have never been
		// copied locally.
		AlertDefinition alert = getEffectiveAlertDefinition(alertProvider, property, alertName);
		if(alert == null) {
			throw new InvalidRequestException("Alert [" + alertName + "] not found in [" + alertProvider.getName() + "] for property [" + property + "]", StatusCode.STATUS_NOT_FOUND);
		}

		if(!alert.hasAttribute(parameterName)) {
			throw new InvalidRequestException("Alert [" + alertName + "] does not have a parameter named [" + parameterName + "]", StatusCode.STATUS_NOT_FOUND);
		}

		return alert.getAttribute(parameterName);
	}
	// ===============================================================================
	// #endregion alert accessors

	// #region alert mutators
	// ===============================================================================
	// ALERT MUTATORS
	public final static void setAlertParameter(final IAlertProvider alertProvider,
																	final String property,
																	final String alertName,
																	final String parameterName,
																	final IPrimitiveType value,
																	final Boolean persistent) throws Exception {

		if(null == alertProvider) {
			throw new IllegalArgumentException("Parameter [alertProvider] can not be null.");
		}

		// Must come first: getAlertDefinition below searches only local configurations and would
		// report not found for an alert that has not been copied yet.
		checkLocalAlertDefinition(alertProvider, property, alertName);

		AlertDefinition alert = getAlertDefinition(alertProvider, property, alertName);
		if(!alert.hasAttribute(parameterName)) {
			throw new InvalidRequestException("Alert [" + alertName + "] does not have a parameter named [" + parameterName + "]", StatusCode.STATUS_NOT_FOUND);
		}

		alert.setAttribute(parameterName, value);
		
		//update setting on the cached collection
		AlertDefinitionCollection overrides = alertProvider.getAlertConfigurations().get(property);
		if ( overrides == null ) {
			overrides = new AlertDefinitionCollection();
			alertProvider.getAlertConfigurations().put(property, overrides );
		}
		
		AlertDefinition alertDefinition = overrides.get(alertName);
		if ( alertDefinition == null ) {
			alertDefinition = alert.clone();
			overrides.put(alertName, alertDefinition );
		}
		
		alertDefinition.setAttribute(parameterName, value);

		//PersistAlert
		if ( null != persistent && persistent ) {
			persistAlertConfiguration(alertProvider);
		}
	}

	public final static void setAlertEnabled(final IAlertProvider alertProvider,
																	 final String property,
																	 final String alertName,
																	 final Boolean value,
																	 final Boolean persistent) throws Exception {

		if(null == alertProvider) {
			throw new IllegalArgumentException("Parameter [alertProvider] can not be null.");
		}

		// Copies an effective-only definition locally so the lookup below finds it; an alert
		// absent from both views ends in not found.
		checkLocalAlertDefinition(alertProvider, property, alertName);

		AlertDefinition alertDefinition = alertProvider.getAlertConfigurations().getAlertDefinition(property, alertName);
		if(alertDefinition == null) {
			throw new InvalidRequestException("Alert [" + alertName + "] not found in [" + alertProvider.getName() + "] for property [" + property + "]", StatusCode.STATUS_NOT_FOUND);
		}

		// Only the local definition changes; the effective configuration's object is not touched.
		alertDefinition.setEnabled(value);

		//PersistAlert
		if ( null != persistent && persistent ) {
			persistAlertConfiguration(alertProvider);
		}
	}
	// ===============================================================================
	// #endregion alert mutators

	private final static AlertDefinitionCollection getAlertDefinitionsForProperty(final IAlertProvider alertProvider, final String propertyName){
		if(null == alertProvider){
			throw new IllegalArgumentException("Parameter [alertProvider] can not be null.");
		}

		// Local configurations only; may return null when the property has no alerts.
		return alertProvider.getAlertConfigurations().getAlertDefinitionsForProperty(propertyName);
	}
	
	private final static void addOrUpdateAlertDefinition(final IAlertProvider alertProvider, final String property, final AlertDefinition alertDefinition){
		if(null == alertProvider){
			throw new IllegalArgumentException("Parameter [alertProvider] can not be null.");
		}

		// The only path by which this helper adds definitions, used both for new alerts and for
		// copies made by checkLocalAlertDefinition.
		alertProvider.getAlertConfigurations().addOrUpdateAlertDefinition(property, alertDefinition);
	}
	
	private final static void deleteAlertDefinition(final IAlertProvider alertProvider, final String property, final String alertName){
		if(null == alertProvider){
			throw new IllegalArgumentException("Parameter [alertProvider] can not be null.");
		}

		// Goes through the provider's local configurations, like the other private helpers.
		alertProvider.getAlertConfigurations().deleteAlertDefinition(property, alertName);
	}
	
	private AlertHelper() {
		// The constructor is private and throws, so the class cannot be instantiated, even by
		// reflection.
		throw new UnsupportedOperationException("Default construction is disallowed.");
	}
}
