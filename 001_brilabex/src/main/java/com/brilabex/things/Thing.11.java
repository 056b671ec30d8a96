package com.brilabex.things;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.helpers.ShapeHelper;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.logging.ConfigurationChangeAction;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinitions;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.eventprocessing.IEventProcessor;
import com.brilabex.things.bindings.LocalPropertyBinding;
import com.brilabex.things.bindings.RemotePropertyBinding;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.events.EventType;
import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Built-in metadata properties are local-only, read-only and not persisted. All events are
 * local-only and cannot be invoked as services. The property events (DataChange, Alert and the
 * like) are per property, and the Any* events cover every property of the thing.
 */
@BrilabexPropertyDefinitions(properties = { @BrilabexPropertyDefinition(name = "name", description = "Thing name", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = { "isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }),

@BrilabexPropertyDefinition(name = "description", description = "Thing description", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = { "isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }),

@BrilabexPropertyDefinition(name = "thingTemplate", description = "Thing Template", baseType = "THINGTEMPLATENAME", category = "Metadata", isLocalOnly = true, aspects = { "isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }),
@BrilabexPropertyDefinition(name = "tags", description = "Thing Tags", baseType = "TAGS", category = "Metadata", isLocalOnly = true, aspects = { "isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true" })})
@BrilabexEventDefinitions(events = {
		@BrilabexEventDefinition(name = "DataChange", description = "Data change event", dataShape = "DataChangeEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
@BrilabexEventDefinition(name = "HistoricalDataLogged", description = "Historical Data Logged event", dataShape = "HistoricalDataLoggedEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
@BrilabexEventDefinition(name = "AnyDataChange", description = "Data change event for any property", dataShape = "AnyDataChangeEvent", category = "Data", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
@BrilabexEventDefinition(name = "ThingStart", description = "Thing start event", dataShape = "ThingStartEvent", category = "Lifecycle", isInvocable = false, isPropertyEvent = false, isLocalOnly = true, aspects = { "auditCategoryKey:audit.AuditCategory.Lifecycle" }),
@BrilabexEventDefinition(name = "Alert", description = "Alert event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
@BrilabexEventDefinition(name = "AlertReset", description = "Alert reset event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
@BrilabexEventDefinition(name = "AlertAck", description = "Alert acknowledge event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
@BrilabexEventDefinition(name = "AnyAlert", description = "Alert event for any property", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
@BrilabexEventDefinition(name = "AnyAlertReset", description = "Alert reset event for any property", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
@BrilabexEventDefinition(name = "AnyAlertAck", description = "Alert acknowledge event for any property", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
@BrilabexEventDefinition(name = "AnyAnomalyMonitorStatus", description = "Anomaly Monitor Status event for any property", dataShape = "AnyAnomalyMonitorStatusEvent", category = "Data", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
@BrilabexEventDefinition(name = "AnomalyMonitorStatus", description = "Anomaly Monitor Status", dataShape = "AnomalyMonitorStatusEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true)
})
@BrilabexHandlerDefinitions(handlers = {
		@BrilabexHandlerDefinition(name = "Script", description = "Script handler", isUserDefinable = true, className = "com.brilabex.dsl.DSLServiceHandler"),
		@BrilabexHandlerDefinition(name = "Reflection", description = "Reflection handler", isUserDefinable = false, className = "com.brilabex.handlers.ReflectionServiceHandler"),
		@BrilabexHandlerDefinition(name = "Extension", description = "Extension handler", isUserDefinable = false, className = "com.brilabex.handlers.ExtensionServiceHandler"),
		@BrilabexHandlerDefinition(name = "Workflow", description = "Workflow handler", isUserDefinable = true, className = "com.brilabex.handlers.WorkflowServiceHandler")
})
@BrilabexServiceMappings(mappings = {
		@BrilabexServiceMapping(name = "PropertyHistory", description = "Mapped services for property history", listService = "QueryPropertyHistory")
})
@BrilabexExtensionApiClass(since = { 6, 6 }, canExtendOrImplement = true)
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider,
		IEventMetadataProvider, IServiceMetadataProvider, IShapeProvider, IAlertProvider, IEventProcessor,
		IHierarchicalEntity {

	// Local bindings are stored as JSON under the model key "propertyBindings". Removal may add
	// entries here that were read from storage.
	@ModelProperty(key = "propertyBindings", dbtype = BaseTypes.JSON)
	private LocalPropertyBindingCollection _localPropertyBindingCollection;

	// Remote bindings are stored as JSON under "remotePropertyBindings".
	@ModelProperty(key = "remotePropertyBindings", dbtype = BaseTypes.JSON)
	private RemotePropertyBindingCollection _remotePropertyBindingCollection;

	// Cached effective identifier. Null means it must be derived again, so it is reset whenever
	// the identifier changes.
	private String _effectiveIdentifier = null;

	// A new thing starts disabled until EnableThing runs or the stored value is loaded.
	@ModelProperty(key = "enabled", dbtype = BaseTypes.BOOLEAN)
	private boolean _isEnabled = false;

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "DisableThing", description = "Disable this thing", category = "Lifecycle")
	public void DisableThing() throws Exception {

		// Audit and history are written only on an actual state change. The flag is still applied
		// and persisted on every call, so calling this on an already disabled thing repeats the
		// write without a new audit record.
		if (isEnabled()) {
			ThingManager.auditThingEnabledChange(getName(), false);
			this.updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "DisableThing", DateTime.now());
		}
		changeEnabled(false);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "EnableThing", description = "Enable this thing", category = "Lifecycle")
	public void EnableThing() throws Exception {

		// Same rule as disabling: audit and history only when the state flips, persistence on
		// every call.
		if (!isEnabled()) {
			ThingManager.auditThingEnabledChange(getName(), true);
			this.updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "EnableThing", DateTime.now());
		}
		changeEnabled(true);
	}

	// The in-memory flag is set first, and the stored model is updated only for a thing that has
	// an ID. The value stored is read back through isEnabled() rather than taken from the
	// argument.
	private void changeEnabled(boolean enabled) throws Exception {
		setEnabled(enabled);
		if (hasID()) {
			// Persistence here stores only the enabled flag for this ID, not the whole entity.
			getEntityModelProvider().setEnabled(getID(), isEnabled());
		}
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "IsEnabled", description = "Get Enabled Status", category = "Lifecycle")
	@BrilabexServiceResult(name = "enabled", description = "Enabled status", baseType = "BOOLEAN")
	public boolean IsEnabled() throws Exception {
		// Reads the field directly instead of going through isEnabled().
		return this._isEnabled;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "RestartThing", description = "Restart this thing", category = "Lifecycle")
	public void RestartThing() throws Exception {
		// Restart goes through the same restart path used internally and adds no audit or history
		// entry.
		restart();
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "GetIdentifier", description = "Get the identifier for a thing", category = "Identifier")
	@BrilabexServiceResult(name = "identifier", description = "Identifier", baseType = "STRING")
	public String GetIdentifier() {
		return getIdentifier();
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "SetIdentifier", description = "Set the identifier for a thing", category = "Identifier")
	public void SetIdentifier(
			@BrilabexServiceParameter(name = "identifier", description = "Thing identifier for remote things", baseType = "STRING") String identifier)
					throws Exception {
		// A null identifier is ignored silently, with no error, no persistence and no history
		// entry. An empty string is not caught here and goes through the full update.
		if (identifier == null) {
			return;
		}

		// Kept both for re-indexing in the manager and for restoring state if any later step
		// throws.
		String oldIdentifier = this.getIdentifier();

		this.setIdentifier(identifier);
		/* Clear the cached effective identifier */
		this._effectiveIdentifier = null;
		// The manager is told the old identifier alongside this thing, whose identifier is already
		// the new one. The stored model is written only when the thing has an ID, meaning it
		// exists in storage. The history entry is written last, so it is recorded only if both
		// earlier steps succeed.
		try {
			ThingManager.getInstance().updateIdentifier(this, oldIdentifier);
			if (this.hasID()) {
				// The stored identifier is read back from this thing, so it is the value just set
				// above.
				this.getEntityModelProvider().setIdentifier(this.getID(), this.getIdentifier());
			}
			// The message embeds the new identifier as passed, not the effective identifier.
			this.updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, String.format("SetIdentifier : [%s]", identifier), DateTime.now());
			
		} catch (Exception eSet) {
			// Rollback restores the previous identifier in memory and re-seeds the cached
			// effective identifier with it. Any exception from the three steps above, including
			// the history entry, lands here and is rethrown to the caller.
			this.setIdentifier(oldIdentifier);
			this._effectiveIdentifier = oldIdentifier;

			throw eSet;
		}
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "GetLocalPropertyBinding", description = "Get the property binding for a property", category = "Bindings")
	@BrilabexServiceResult(name = "result", description = "Property binding", baseType = "INFOTABLE", aspects = {
			"dataShape:LocalPropertyBinding" })
	public InfoTable GetLocalPropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName)
			throws Exception {
		return ShapeHelper.GetLocalPropertyBinding(this, propertyName);
	}

	@BrilabexExtensionApiMethod(since = { 7, 3 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "GetEffectiveLocalPropertyBinding", description = "Get the effective local property binding for a property", category = "Bindings")
	@BrilabexServiceResult(name = "result", description = "Property binding", baseType = "INFOTABLE", aspects = {
			"dataShape:LocalPropertyBinding" })
	public InfoTable GetEffectiveLocalPropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName)
			throws Exception {
		return ShapeHelper.GetEffectiveLocalPropertyBinding(this, propertyName);
	}

	@BrilabexExtensionApiMethod(since = { 7, 3 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "GetEffectiveLocalPropertyBindings", description = "Get the effective local property bindings", category = "Bindings")
	@BrilabexServiceResult(name = "result", description = "Property binding", baseType = "INFOTABLE", aspects = {
			"dataShape:LocalPropertyBinding" })
	public InfoTable GetEffectiveLocalPropertyBindings() throws Exception {
		return ShapeHelper.GetEffectiveLocalPropertyBindings(this);
	}

	@BrilabexExtensionApiMethod(since = { 8, 0 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "GetIncomingLocalPropertyBindings", description = "Get all things and their properties that have local bindings on this thing", category = "Bindings")
	@BrilabexServiceResult(name = "result", description = "Property binding", baseType = "INFOTABLE", aspects = {
			"dataShape:IncomingLocalPropertyBinding" })
	public InfoTable GetIncomingLocalPropertyBindings() throws Exception {
		// Incoming bindings are those held by other things whose source is this thing.
		return this.getIncomingLocalPropertyBindings().toInfoTable();
	}

	@BrilabexExtensionApiMethod(since = { 8, 0 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "GetIncomingLocalPropertyBinding", description = "Get incoming local bindings to this thing for the given property", category = "Bindings")
	@BrilabexServiceResult(name = "result", description = "Property binding", baseType = "INFOTABLE", aspects = {
			"dataShape:IncomingLocalPropertyBinding" })
	public InfoTable GetIncomingLocalPropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName)
			throws Exception {
		// The same incoming bindings, filtered to those whose source is the given property.
		return this.getIncomingLocalPropertyBindings().toInfoTable(propertyName);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "RemoveLocalPropertyBinding", description = "Remove the local property binding for a property", category = "Bindings")
	public void RemoveLocalPropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName)
			throws Exception {
		
		//
		// If the binding is not held in memory, load it from the stored
		// thing so that it can be removed.
		//
		LocalPropertyBinding binding = this.getLocalPropertyBinding(propertyName);
		// A binding missing from memory is looked up in the stored thing, but only when this thing
		// has an ID. It is put back into the in-memory collection so the removal below has
		// something to remove. When neither place has it, the call fails before any change or
		// history entry.
		if (binding == null) {

			if (hasID()) {
				Thing dbThing = ThingManager.getInstance().handleReadEntity(this.getName());
				binding = dbThing.getLocalPropertyBinding(propertyName);
			}

			if (binding == null) {
				throw new Exception("Property [" + propertyName + "] was not bound on [" + this.getName() + "]");
			}

			_localPropertyBindingCollection.put(propertyName, binding);
		}

		ShapeHelper.RemoveLocalPropertyBinding(this, propertyName);
		// The history entry is written after the helper returns, so a failed removal leaves no
		// DELETE record.
		this.updateEntityModelChangeHistory(ConfigurationChangeAction.DELETE, String.format("RemoveLocalPropertyBinding : [%s]", propertyName), DateTime.now());
	}

	@Deprecated
	@BrilabexExtensionApiMethod(since = { 6, 6 }, deprecatedSince = { 8, 1, 0 })
	public void SetLocalPropertyBinding(String propertyName, String sourceThingName, String sourcePropertyName)
			throws Exception {
		// The pre-aspects overload forwards with null aspects.
		this.SetLocalPropertyBinding(propertyName, sourceThingName, sourcePropertyName, null);
	}
	
	@BrilabexExtensionApiMethod(since = { 8, 1, 0 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "SetLocalPropertyBinding", description = "Set the property binding for a property", category = "Bindings")
	public void SetLocalPropertyBinding(
			@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(name = "sourceThingName", description = "Thing name to bind to", baseType = "STRING") String sourceThingName,
			@BrilabexServiceParameter(name = "sourcePropertyName", description = "Source property name", baseType = "STRING") String sourcePropertyName,
			@BrilabexServiceParameter(name = "aspects", description = "Aspects for the local binding", baseType = "JSON") JSONObject aspects)
					throws Exception {
		LocalPropertyBinding binding = this.getLocalPropertyBinding(propertyName);
		// The running state is passed so the helper can treat a live thing differently from a
		// stopped one.
		ShapeHelper.SetLocalPropertyBinding(this, propertyName, sourceThingName, sourcePropertyName, aspects, isRunning());

		//
		// Re-read the binding after it has been set, so the binding that is
		// now stored is the one activated.
		//
		binding = this.getLocalPropertyBinding(propertyName);
		activatePropertyBinding(binding);
		
		//Add to history
		this.updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, String.format("SetLocalPropertyBinding : [property: %s, sourceThing: %s, sourceProperty: %s]", propertyName, sourceThingName, sourcePropertyName), DateTime.now());
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "GetRemotePropertyBinding", description = "Get the remote property binding for a property", category = "Bindings")
	@BrilabexServiceResult(name = "result", description = "Property binding", baseType = "INFOTABLE", aspects = {
			"dataShape:RemotePropertyBinding" })
	public InfoTable GetRemotePropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName)
			throws Exception {
		// Returns the effective remote binding, whereas GetLocalPropertyBinding returns the local
		// binding through a separate helper than the effective one.
		return ShapeHelper.GetEffectiveRemotePropertyBinding(this, propertyName);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "RemoveRemotePropertyBinding", description = "Remove the remote property binding for a property", category = "Bindings")
	public void RemoveRemotePropertyBinding(@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName)
			throws Exception {
		RemotePropertyBinding binding = this.getRemotePropertyBinding(propertyName);
		// Unlike the local variant, a remote binding found in neither memory nor storage is not an
		// error. Removal, the post-commit event and the history entry all still happen.
		if (binding == null) {

			if (hasID()) {
				Thing dbThing = ThingManager.getInstance().handleReadEntity(this.getName());
				binding = dbThing.getRemotePropertyBinding(propertyName);
			}

			if (binding != null) {
				_remotePropertyBindingCollection.put(propertyName, binding);
			}
		}
		ShapeHelper.RemoveRemotePropertyBinding(this, propertyName);

		// Queue a property change event to be handled after commit
		QueuePostCommitEvent(EventType.PostCommitPropertyChange.toString());
		
		//Add to history
		updateEntityModelChangeHistory(ConfigurationChangeAction.DELETE, String.format("RemoveRemotePropertyBinding : [%s]", propertyName), DateTime.now());
	}

	@Deprecated
	@BrilabexExtensionApiMethod(since = { 6, 6 }, deprecatedSince = { 8, 0, 0 })
	public void SetRemotePropertyBinding(String propertyName, String sourcePropertyName, Integer timeout,
			String pushType, Double pushThreshold) throws Exception {
		// The older overload forwards with null aspects, cacheTime and foldType.
		this.SetRemotePropertyBinding(propertyName, sourcePropertyName, timeout, pushType, pushThreshold, null, null, null);
	}

	@BrilabexExtensionApiMethod(since = { 8, 0 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "SetRemotePropertyBinding", description = "Set the remote property binding for a property", category = "Bindings")
	public void SetRemotePropertyBinding(
			@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(name = "sourcePropertyName", description = "Source property name", baseType = "STRING") String sourcePropertyName,
			@BrilabexServiceParameter(name = "timeout", description = "Request timeout", baseType = "INTEGER", aspects = { "defaultValue:0" }) Integer timeout,
			@BrilabexServiceParameter(name = "pushType", description = "Push type", baseType = "STRING") String pushType,
			@BrilabexServiceParameter(name = "pushThreshold", description = "Push threshold", baseType = "NUMBER") Double pushThreshold,
			@BrilabexServiceParameter(name = "aspects", description = "Aspects for the remote binding", baseType = "JSON") JSONObject aspects,
			@BrilabexServiceParameter(name = "cacheTime", description = "Property's cache time value at the server in milliseconds", baseType = "INTEGER") Integer cacheTime,
			@BrilabexServiceParameter(name = "foldType", description = "How a remote property's value should be handled by the server when a connection is lost", baseType = "STRING") String foldType)
			throws Exception {

		ShapeHelper.SetRemotePropertyBinding(this, propertyName, sourcePropertyName, timeout, pushType, pushThreshold, aspects,
				cacheTime, foldType, isRunning());
		
		// Queue a property change event to be handled after commit
		QueuePostCommitEvent(EventType.PostCommitPropertyChange.toString());

		//Add to history
		this.updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, String.format("SetRemotePropertyBinding: [property: %s, sourceProperty: %s]", propertyName, sourcePropertyName), DateTime.now());
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "GetRemoteServiceBinding", description = "Get the remote service binding for a service", category = "Bindings")
	@BrilabexServiceResult(name = "result", description = "Service binding", baseType = "INFOTABLE", aspects = {
			"dataShape:RemoteServiceBinding" })
	public InfoTable GetRemoteServiceBinding(@BrilabexServiceParameter(name = "serviceName", description = "Service name", baseType = "STRING", aspects = {
			"isRequired:true" }) String serviceName) throws Exception {
		return ShapeHelper.GetRemoteServiceBinding(this, serviceName);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "RemoveRemoteServiceBinding", description = "Remove the remote service binding for a service", category = "Bindings")
	public void RemoveRemoteServiceBinding(@BrilabexServiceParameter(name = "serviceName", description = "Service name", baseType = "STRING", aspects = {
			"isRequired:true" }) String serviceName) throws Exception {
		ShapeHelper.RemoveRemoteServiceBinding(this, serviceName);
		
		//Add to history
		this.updateEntityModelChangeHistory(ConfigurationChangeAction.DELETE, String.format("RemoveRemoteServiceBinding : [%s]", serviceName), DateTime.now());
	}
}
