/*
 * Holds a resource's class name, service definitions and service implementations, reads and writes
 * them as XML or JSON, and runs service calls through handlers built from the implementations.
 * fromXML and fromJSON fill the two collections, and initializeEntity then builds one handler per
 * implementation, keyed by service name. processServiceRequestDirect sends a call to its handler
 * when the name has both a definition and an implementation, filling in default parameter values
 * first. Any other name falls through to the superclass. The handler map has no ModelProperty
 * annotation, is rebuilt on each initialization, and is not serialized or compared.
 */
package com.brilabex.resources;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.dsl.DSLServiceHandler;
import com.brilabex.entities.ExtensibleRootEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.handlers.ExtensionServiceHandler;
import com.brilabex.handlers.ServiceHandlerBase;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.implementation.collections.ServiceImplementationCollection;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.ContextType;
import com.brilabex.things.services.ServiceHandlerCollection;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@BrilabexExtensionApiClass(since = { 6, 6 }, canExtendOrImplement = true, canInstantiate = true)
public class Resource extends ExtensibleRootEntity {

    // Stored under key className and empty by default; while it is null or empty,
    // preInitializeEntity and initializeEntity skip the superclass steps.
    @ModelProperty(key = "className", dbtype = BaseTypes.STRING)
    private String _className = "";

    // Definitions keyed by service name; processServiceRequestDirect(String) looks names up here,
    // and each handler gets the definition that shares its implementation's name.
    @ModelProperty(key = "serviceDefinitions", dbtype = BaseTypes.JSON)
    private ServiceDefinitionCollection _serviceDefs = new ServiceDefinitionCollection();

    // Implementations keyed by service name; each one becomes exactly one handler, and its handler
    // name picks the handler type.
    @ModelProperty(key = "serviceImplementations", dbtype = BaseTypes.JSON)
    private ServiceImplementationCollection _serviceImpls = new ServiceImplementationCollection();

    // Runtime handlers keyed by service name, replaced as a whole by createServiceHandlers, so
    // initializeEntity must have run before any implemented service can be dispatched.
    private ServiceHandlerCollection _serviceHandlers = new ServiceHandlerCollection();

    public String getClassName() {
        return _className;
    }

    public void setClassName(String value) {
        _className = value;
    }

    // Adds the class name to the superclass's values so toInfoTable can write them as one row.
    public ValueCollection toValueCollection() {
        ValueCollection values = super.toValueCollection();
        values.put("className", new StringPrimitive(getClassName()));
        return values;
    }

    // Builds a one-row table shaped by the Resource entity type; any exception while creating or
    // filling it is caught and null is returned, so callers must be ready for null.
    public InfoTable toInfoTable() {
        try {
            InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.Resource);
            it.addRow(toValueCollection());
            return it;
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public void preInitializeEntity() throws Exception {
        // StringUtils.isNotEmpty is false for both null and "", so a resource without a class name
        // skips the superclass pre-initialization entirely.
        if (StringUtils.isNotEmpty(_className)) {
            super.preInitializeEntity();
        }
    }

    @Override
    public void initializeEntity(ContextType contextType) throws Exception {
        // Only the superclass step depends on the class name; the configuration table update and
        // handler creation always run, so a resource with no class name still gets handlers.
        if (StringUtils.isNotEmpty(_className)) {
            super.initializeEntity(contextType);
        }
        updateConfigurationTableStructure(contextType);
        createServiceHandlers();
    }

    // Starts a fresh map sized to the number of implementations. Handler name "Extension" gives an
    // ExtensionServiceHandler and "Script" gives a DSLServiceHandler. Any other name throws a
    // RuntimeException, and a null name makes the string switch throw NullPointerException; either
    // way the new map keeps only the handlers built before the failing one.
    private void createServiceHandlers() throws Exception {
        _serviceHandlers = new ServiceHandlerCollection(_serviceImpls.size());
        for (ServiceImplementation impl : _serviceImpls.values()) {

            String serviceName = impl.getName();
            ServiceHandlerBase handler = null;
            String handlerName = impl.getHandlerName();

            switch (handlerName) {
                case "Extension":
                    handler = new ExtensionServiceHandler(null);
                    break;
                case "Script":
                    handler = new DSLServiceHandler();
                    break;
                default:
                    throw new RuntimeException("Unsupported handled name: " + handlerName);
            }

            if (handler != null) {

                // Implementation and definition are both set before initialize() so the handler
                // has them while it initializes; the definition is looked up by the
                // implementation's name.
                handler.setServiceImplementation(impl);
                handler.setServiceDefinition(_serviceDefs.get(serviceName));

                handler.initialize();
                _serviceHandlers.put(serviceName, handler);
            }
        }
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @Override
    public BrilabexRelationshipTypes getEntityType() {
        return BrilabexRelationshipTypes.Resource;
    }

    @Override
    public InfoTable processServiceRequestDirect(String serviceName, ValueCollection params) throws Exception {
        // A name without a definition never reaches the ServiceDefinition overload and goes
        // straight to the superclass.
        if (_serviceDefs.containsKey(serviceName)) {
            return this.processServiceRequestDirect(_serviceDefs.get(serviceName), params);
        }

        return super.processServiceRequestDirect(serviceName, params);
    }

    @Override
    public InfoTable processServiceRequestDirect(ServiceDefinition service, ValueCollection params) throws Exception {
        // Routing here needs an implementation under the definition's name, and a definition
        // without one goes to the superclass. Missing parameters that have a non-null default are
        // written into the caller's params in place. Keys already present are left as they are.
        // Example: parameters a (default 5) and b (no default) with params {b: x} give {a: 5, b:
        // x}.
        if (_serviceImpls.containsKey(service.getName())) {

            for (FieldDefinition parameter : service.getParameters().values()) {
                if (!params.containsKey(parameter.getName())) {
                    IPrimitiveType<?, ?> defaultValue = parameter.getDefaultValue();
                    if (defaultValue != null) {
                        params.put(parameter.getName(), defaultValue);
                    }
                }
            }

            // The resource passes itself as the target entity, so the handler runs the service
            // against this instance.
            return _serviceHandlers.get(service.getName()).processServiceWithMetrics(this, params);
        }

        return super.processServiceRequestDirect(service, params);
    }

    // Reads the root fields, then the className attribute (DOM getAttribute yields an empty string
    // when it is missing), then the file resource collections and the optional child elements. A
    // missing child element leaves the empty collection from the field initializer. Errors come
    // back as an exceptionally completed future rather than being thrown. No handlers are built
    // here; initializeEntity does that.
    public static CompletableFuture<Resource> fromXML(Element element, SerializationOptions options) {
        try {
            Resource entity = new Resource();
            entity.readRootEntityFromXML(element, options);
            entity.setClassName(element.getAttribute("className"));
            entity.readFileResourceCollectionsFromXML(element);

            Element serviceDefs = XMLUtilities
                    .getChildElementByTagName(element, BrilabexRelationshipTypes.ServiceDefinitions.name());
            if (serviceDefs != null) {
                entity._serviceDefs = ServiceDefinitionCollection.fromXML(serviceDefs, options);
            }
            Element serviceImpls = XMLUtilities.getChildElementByTagName(element,
                    BrilabexRelationshipTypes.ServiceImplementations.name());
            if (serviceImpls != null) {
                entity._serviceImpls = ServiceImplementationCollection.fromXML(serviceImpls, options);
            }
            return CompletableFuture.completedFuture(entity);
        } catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    // org.json getString throws when className is missing, and that ends as a failed future. The
    // two collections are optional and keep their empty defaults when absent. Unlike fromXML, no
    // file resource collections are read.
    public static CompletableFuture<Resource> fromJSON(JSONObject jsonObject, SerializationOptions options) {
        try {
            Resource entity = new Resource();
            entity.readRootEntityFromJSON(jsonObject, options);
            entity.setClassName(jsonObject.getString("className"));

            JSONObject serviceDefs = jsonObject.optJSONObject("serviceDefinitions");
            if (serviceDefs != null) {
                entity._serviceDefs = ServiceDefinitionCollection.fromJSON(serviceDefs, options);
            }
            JSONObject serviceImpls = jsonObject.optJSONObject("serviceImplementations");
            if (serviceImpls != null) {
                entity._serviceImpls = ServiceImplementationCollection.fromJSON(serviceImpls, options);
            }
            return CompletableFuture.completedFuture(entity);
        } catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }

    }

    // The options check runs before the try, so whatever it raises is thrown rather than wrapped
    // in a future. Empty collections are left out, which fromJSON reads back as empty defaults.
    // Configuration changes are written only when options mark an export.
    @Override
    public final CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        try {
            JSONObject jsonObject = JSONUtilities.createJSON();
            writeRootEntityToJSON(jsonObject, options);
            jsonObject.put("className", getClassName());

            if (!_serviceDefs.isEmpty()) {
                jsonObject.put("serviceDefinitions", _serviceDefs.toJSON(options));
            }

            if (!_serviceImpls.isEmpty()) {
                jsonObject.put("serviceImplementations", _serviceImpls.toJSON(options));
            }

            if (options.isExport()) {
                writeConfigurationChangesToJSON(jsonObject);
            }
            return CompletableFuture.completedFuture(jsonObject);
        } catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    // Arguments are checked before the try, as in toJSON. Child elements take the
    // ServiceDefinitions and ServiceImplementations relationship names, the same tags fromXML
    // looks for. Empty collections are not written.
    @Override
    public final CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options) {
        ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
        ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        try {
            Element element = doc.createElement(name);
            writeRootEntityToXML(element, options);
            element.setAttribute("className", getClassName());

            if (!_serviceDefs.isEmpty()) {
                element.appendChild(_serviceDefs.toXML(doc,
                        BrilabexRelationshipTypes.ServiceDefinitions.name(), options));
            }

            if (!_serviceImpls.isEmpty()) {
                element.appendChild(_serviceImpls.toXML(doc,
                        BrilabexRelationshipTypes.ServiceImplementations.name(), options));
            }

            if (options.isExport()) {
                writeConfigurationChangesToXML(element);
            }
            return CompletableFuture.completedFuture(element);
        } catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    // Class name and both collections are compared only when the other object is a Resource;
    // otherwise only the superclass differences are returned. Handlers are never compared.
    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {

        DifferenceCollection difference = super.getDifferences(other);
        if (other instanceof Resource) {
            Resource otherResource = (Resource) other;
            difference.checkStringDifference(this.getClassName(), otherResource.getClassName(), "className", this);
            difference.checkCollectionDifference(this._serviceDefs, otherResource._serviceDefs, "serviceDefinitions",
                    this);
            difference.checkCollectionDifference(this._serviceImpls, otherResource._serviceImpls,
                    "serviceImplementations", this);
        }
        return difference;
    }
}
