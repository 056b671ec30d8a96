/*
 * Describes how the things of a package are built: a class name, a base template name, handler
 * definitions, implemented shapes and a shape instance. Shape and handler metadata come from one
 * of two sources, chosen by the isOutOfProcessPackage aspect. In-process packages read annotations
 * on the named class, which must extend Thing. Out-of-process packages keep a shape read from JSON
 * or XML (or a default shape) and take their handlers from the extension proxy class. The
 * lifecycle hooks call assignShape, serialization runs asynchronously behind the shape's own
 * futures, and lazily created collections are guarded by double-checked locking on this.
 */
package com.brilabex.thingpackages;

import com.google.common.util.concurrent.UncheckedExecutionException;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.ExtensibleRootEntity;
import com.brilabex.entities.annotations.AnnotationParser;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.utils.EntitySerializationUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.handlers.HandlerDefinition;
import com.brilabex.handlers.collections.HandlerDefinitionCollection;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.ConfigurationTableDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.reflection.SecurityReflectionUtilities;
import com.brilabex.system.ContextType;
import com.brilabex.things.Thing;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A thing package contains the definition of a thing and its handlers.
 */
@BrilabexServiceMappings
(
    mappings = {
        @BrilabexServiceMapping(
                name = "HandlerDefinitions",
                description = "Handler definitions",
                queryService = "GetHandlerDefinition",
                deleteService = "",
                listService = "GetHandlerDefinitions"
        ),
        @BrilabexServiceMapping(
                name = "AvailableHandlerDefinitions",
                description = "All available handler definitions",
                queryService = "GetHandlerDefinition",
                deleteService = "",
                listService = "GetHandlerDefinitions"
        )
    }
)
public class ThingPackage extends ExtensibleRootEntity implements IEventMetadataProvider, IServiceMetadataProvider {

    // Used to report shape and handler initialization failures and class names rejected by
    // getEntityClass.
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ThingPackage.class);

    // Stands in for _className in out-of-process packages: handler definitions are parsed from it
    // and createThingInstance instantiates it.
    private static final String EXTENSION_CLASS_NAME = "com.brilabex.things.connected.ExtensionProxyThing";

    // Persisted under key className. It defaults to empty and is only loaded after getEntityClass
    // confirms it extends THING_CLASSNAME.
    @ModelProperty(key="className", dbtype = BaseTypes.STRING)
    private String _className = "";

    // Required superclass checked by getEntityClass before any package class is loaded.
    public static final String THING_CLASSNAME = "com.brilabex.things.Thing";

    // Explicitly set base template; when empty, getBaseThingTemplateName falls back to the class
    // annotation for in-process packages.
    @ModelProperty(key="baseThingTemplate", dbtype = BaseTypes.STRING)
    private String _baseThingTemplateName = "";

    // Replaced wholesale by assignShape or parseShapeAnnotationsFromClass; null until then, in
    // which case getHandlerDefinitions substitutes an empty collection.
    private HandlerDefinitionCollection _handlerDefinitionCollection;

    // Null means no implemented shapes; implementsShape treats null as false without allocating,
    // while the getter creates an empty collection.
    private EntityReferenceCollection _implementedThingShapes;

    // Persisted as JSON; set by the deserializers through setThingPackageShape or rebuilt from
    // annotations in assignShape.
    @ModelProperty(key="thingShape", dbtype = BaseTypes.JSON)
    private ThingShapeInstance _thingPackageShape;




    // The base pre-initialization runs before assignShape, which reads the out-of-process aspect
    // to pick a metadata source.
    @Override
    public void preInitializeEntity() throws Exception {
        super.preInitializeEntity();
        assignShape();
    }


    // The shape is assigned again after base initialization; handler initialization happens only
    // when the context reports a secondary operation.
    @Override
    public void initializeEntity(ContextType contextType) throws Exception {
        super.initializeEntity(contextType);
        assignShape();
        if( contextType.isSecondaryOperation() ) {
            // Initialize handler definitions
            initializeThingPackage();
        }
    }

    /**
     * Returns whether package is Out-of-Process
     */
    public boolean isOoPPackage(){
        // Reads the isOutOfProcessPackage aspect; every branch between proxy-class and own-class
        // behaviour in this type depends on it.
        return getAspects().getBooleanAspect("isOutOfProcessPackage");
    }

    // Package-private so the static deserializers can attach the shape from inside their
    // completion callbacks.
    void setThingPackageShape(ThingShapeInstance thingShapeInstance) {
        this._thingPackageShape = thingShapeInstance;
    }




    // For out-of-process packages, keeps any shape already loaded, defaulting it if absent, and
    // takes handlers from the proxy class. For in-process packages, it rebuilds shape, implemented
    // shapes, handlers and base template from the class annotations, discarding any deserialized
    // shape. Failures, including the ClassNotFoundException from getEntityClass for a class that
    // does not extend Thing, are logged with details and rethrown.
    public void assignShape() throws Exception {
        try {
            if( isOoPPackage()) {
                if (_thingPackageShape == null) {
                    // If the shape is not defined, assign a default shape
                    _thingPackageShape = new ThingShapeInstance(ThingUtilities.getDefaultThingShape());
                }

                // Handlers come from EXTENSION_CLASS_NAME whatever _className holds.
                _handlerDefinitionCollection = AnnotationParser.getHandlerDefinitions(getEntityClass(EXTENSION_CLASS_NAME));

            } else {
                // Read metadata from code
                parseShapeAnnotationsFromClass(getEntityClass(getClassName()));
            }
        } catch (Throwable eInitialize) {
            _logger.error("Unable to initialize shape for ThingPackage [{}]", getName());
            LogUtilities.logExceptionDetails(getClass(), eInitialize, true);
            // Rethrown so the calling lifecycle hook fails instead of continuing with a partial
            // shape.
            throw eInitialize;
        }
    }

    // Passes this package as both event and service metadata provider, plus the reflection class,
    // which is null for out-of-process packages. Any failure, including ClassNotFoundException
    // from getReflectionClass, is only logged, so initialization continues without handlers.
    public void initializeThingPackage() {
        try {
            getThingShape().initializeHandlers(this, this, null, getReflectionClass(), new EntityReference(this));
        } catch (Throwable eInitialize) {
            _logger.error("Unable to initialize handlers for ThingPackage ["+getName()+"]");
        }
    }


    // Matches by name, restricted to members of type ThingShape; a null collection yields false.
    public boolean implementsShape(String name) { return _implementedThingShapes != null && _implementedThingShapes.containsMember(name, BrilabexRelationshipTypes.ThingShape); }

    // Lazily creates an empty collection so the serializers can always iterate the result.
    public EntityReferenceCollection getImplementedThingShapes() {
        if(_implementedThingShapes == null) {
            synchronized (this) {
                if(_implementedThingShapes == null) {
                    _implementedThingShapes = new EntityReferenceCollection();
                }
            }
        }
        return this._implementedThingShapes;
    }

    public void setImplementedThingShapes(EntityReferenceCollection value) {
        _implementedThingShapes = value;
    }

    // Delegates to the shape; getThingShape creates an empty shape if needed, so this never
    // dereferences null.
    public EventDefinition getInstanceEventDefinition(String name) {
        return getThingShape().getEventDefinition(name);
    }

    // No inheritance is layered on top: the effective event definition is the package shape's own.
    @Override
    public EventDefinition getEffectiveEventDefinition(String name) {
        return getInstanceEventDefinition(name);
    }

    // As with events, the effective service definition is taken straight from the package shape.
    @Override
    public ServiceDefinition getEffectiveServiceDefinition(String name) {
        return getThingShape().getServiceDefinition(name);
    }

    public String getClassName() {
        return _className;
    }

    // Null for out-of-process packages; otherwise the class is loaded only after the
    // Thing-subclass check.
    private Class<?> getReflectionClass() throws ClassNotFoundException {
        return isOoPPackage() ? null: getEntityClass(_className);
    }

    public void setClassName(String value) {
        this._className = value;
    }

    // Lazily creates an empty collection, so callers such as the handler services see no handlers
    // rather than null before assignShape runs.
    public HandlerDefinitionCollection getHandlerDefinitions() {
        if(_handlerDefinitionCollection == null) {
            synchronized(this) {
                if(_handlerDefinitionCollection == null) {
                    _handlerDefinitionCollection = new HandlerDefinitionCollection();
                }
            }
        }
        return this._handlerDefinitionCollection;
    }

    public void setBaseThingTemplateName(String value) { this._baseThingTemplateName = value; }

    // Creates an empty shape on first use, so lookups and serialization work before assignShape
    // has run.
    public ThingShapeInstance getThingShape() {
        if(_thingPackageShape == null) {
            synchronized(this) {
                if(_thingPackageShape == null) {
                    _thingPackageShape = new ThingShapeInstance();
                }
            }
        }
        return _thingPackageShape;
    }

    // Precedence: the explicit name, then for in-process packages the annotation on the class,
    // else an empty string. Any exception from loading the class or reading the annotation is
    // swallowed, so an invalid class name also yields "".
    public String getBaseThingTemplateName() {
        if(StringUtilities.isNonEmpty(_baseThingTemplateName)) {
            return _baseThingTemplateName;
        } else if(!isOoPPackage()){
            try {
                Class<?> classFromName = getEntityClass(getClassName());
                return AnnotationParser.getBaseThingTemplate(classFromName);
            } catch (Exception ignore) {}
        }
        return "";
    }


    @BrilabexServiceDefinition(
            name="GetHandlerDefinitions",
            description = "Get package-specific handlers for this package",
            category="Handlers"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Handler definitions",
            baseType = "INFOTABLE",
            aspects = {"dataShape:HandlerDefinition"}
    )
    public InfoTable GetHandlerDefinitions() throws Exception {
        // Exposed as a service; returns every handler of this package as an InfoTable built by the
        // collection.
        return this.getHandlerDefinitions().toInfoTable();
    }


    @BrilabexServiceDefinition (
            name="GetHandlerDefinition",
            description = "Get a handler definition by name for this thing package",
            category="Handlers"
    )
    @BrilabexServiceResult (
            name = "result",
            description = "Handler definitions",
            baseType = "INFOTABLE",
            aspects = {"dataShape:HandlerDefinition"}
    )
    public InfoTable GetHandlerDefinition(
            @BrilabexServiceParameter(name = "name", description = "Handler name", baseType = "STRING")
            String name) throws Exception {
        // An unknown name raises InvalidRequestException with a not-found status instead of
        // returning an empty table; a known name yields a single-row table.
        HandlerDefinition handler = this.getHandlerDefinition(name);
        // The table is built from the HandlerDefinition data shape so its columns match
        // handler.toValueCollection().
        InfoTable dt = InfoTableInstanceFactory.createInfoTableFromDataShape(BrilabexRelationshipTypes.HandlerDefinition.name());
        if (handler != null) {
            dt.addRow(handler.toValueCollection());
        }
        else{
            throw new InvalidRequestException("Handler " + name + " does not exist in thing package " + this.getName(), RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        return dt;
    }

    // GetHandlerDefinition treats a null result from this lookup as a missing handler.
    public HandlerDefinition getHandlerDefinition(String handlerName) throws Exception {
        return this.getHandlerDefinitions().get(handlerName);
    }


    // Instantiates the proxy class for out-of-process packages, otherwise the package class. Any
    // failure falls back to a plain Thing, so the result is never null. Failures include a
    // rejected class name, a missing no-argument constructor or a failed cast.
    public Thing createThingInstance() {
        Thing thing = null;
        try {

            // For out-of-process packages, the actual class is ExtensionProxyThing
            Class thingClass = isOoPPackage() ? getEntityClass(EXTENSION_CLASS_NAME) : getEntityClass(_className);
            // Class.newInstance needs an accessible no-argument constructor; its exceptions are
            // caught below.
            thing = (Thing) thingClass.newInstance();
        }
        catch (Throwable eCreate) {
            // Fallback to Thing class
            thing = new Thing();
        }
        return thing;
    }

    @Override
    public ValueCollection toValueCollection(){
        // Adds className and the handler table to the base entity values; toInfoTable turns these
        // into a row.
        ValueCollection values = super.toValueCollection();
        values.put("className", new StringPrimitive(this.getClassName()));
        values.put("handlers", new InfoTablePrimitive(this.getHandlerDefinitions().toInfoTable()));
        return values;
    }

    @Override
    public InfoTable toInfoTable(){
        try {
            // The table is typed as ThingPackage; any failure while building or filling it makes
            // this method return null rather than throw.
            InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.ThingPackage);
            it.addRow(this.toValueCollection());
            return it;
        }
        catch (Exception ex){
            return null;
        }

    }

    @Override
    public BrilabexRelationshipTypes getEntityType() {
        return BrilabexRelationshipTypes.ThingPackage;
    }

    /**
     * Initializes an instance of this object from a specified XML object (serialized via toXML())
     * @param element The XML object from which to initialize the instance
     * @return An instance of this object
     */
    public static CompletableFuture<ThingPackage> fromXML(Element element, SerializationOptions options) {
        // Reads the base entity fields, the className attribute and file resources synchronously.
        // If a ThingShape child exists, the result completes after that shape deserializes; the
        // callback then sets the base template (only if non-blank), attaches the shape and reads
        // the configuration table definition. Without that child the entity completes at once with
        // none of those read. Synchronous errors become an exceptional future, while errors in the
        // callback are wrapped in UncheckedExecutionException.
        try {
            ThingPackage entity = new ThingPackage();
            entity.readRootEntityFromXML(element, options);

            // Store package class name
            String className = element.getAttribute("className");
            entity.setClassName(className);

            entity.readFileResourceCollectionsFromXML(element);

            Element elementInstanceShape = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.ThingShape.name());
            if(elementInstanceShape != null) {
                final CompletableFuture<ThingShapeImplementation> implFuture = ThingShapeImplementation.fromXML(elementInstanceShape, options);
                return implFuture.thenApply(thingShape -> {
                   String thingTemplateName = element.getAttribute("baseThingTemplate");
                   if(StringUtilities.isNotBlank(thingTemplateName)) {
                       entity._baseThingTemplateName = thingTemplateName;
                   }

                    entity.setThingPackageShape(new ThingShapeInstance(thingShape));


                   // Read configuration table definition
                    try {
                        EntitySerializationUtilities.readConfigurationTableDefinitionFromXML(element, entity, options);
                    } catch (Exception e) {
                        throw new UncheckedExecutionException(e);
                    }
                    return entity;
                });
            }
            return CompletableFuture.completedFuture(entity);
        } catch(Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    // className is required: getString throws when it is missing, and that becomes an exceptional
    // future. A missing thingShape is replaced by an empty implementation, so completion always
    // goes through the callback. Implemented shapes and the configuration table definition are
    // read only for out-of-process packages; in-process packages get them from annotations in
    // assignShape.
    public static CompletableFuture<ThingPackage> fromJSON(JSONObject jsonObject, SerializationOptions options) {
        try {
            ThingPackage entity = new ThingPackage();
            entity.readRootEntityFromJSON(jsonObject, options);

            // Store package class name
            String className = jsonObject.getString("className");
            entity.setClassName(className);

            String baseThingTemplateName = jsonObject.optString("baseThingTemplate");
            if (StringUtilities.isNotBlank(baseThingTemplateName)) {
                entity.setBaseThingTemplateName(baseThingTemplateName);
            }

            JSONObject jsonObjectInstanceShape = jsonObject.optJSONObject("thingShape");
            CompletableFuture<ThingShapeImplementation> implFuture;
            if (jsonObjectInstanceShape != null) {
                implFuture = ThingShapeImplementation.fromJSON(jsonObjectInstanceShape, options);
            } else {
                implFuture = CompletableFuture.completedFuture(new ThingShapeImplementation());
            }
            return implFuture.thenApply(thingShape -> {
                try {
                    entity.setThingPackageShape(new ThingShapeInstance(thingShape));

                    // Evaluated after the root entity fields have been read.
                    if (entity.isOoPPackage()) {
                        EntityReferenceCollection implementedShapes = new EntityReferenceCollection();
                        JSONObject jsonImplementedShapes = jsonObject.optJSONObject("implementedShapes");
                        if (jsonImplementedShapes != null) {
                            // JSONObject.getNames returns null for an empty object, hence the null
                            // check before iterating.
                            String[] keyNames = JSONObject.getNames(jsonImplementedShapes);
                            if (keyNames != null) {
                                for (String name : keyNames) {
                                    JSONObject jsonImplementedShape = jsonImplementedShapes.getJSONObject(name);
                                    // Each value is keyed by shape name, matching how toJSON
                                    // writes it; the reference is read with ThingShape as its
                                    // default type.
                                    EntityReference implementedShape = EntityReference.fromJSONWithDefault(jsonImplementedShape, BrilabexRelationshipTypes.ThingShape);
                                    implementedShapes.addMember(implementedShape);
                                }
                            }

                            // Only set when the implementedShapes key is present; otherwise the
                            // field stays null and implementsShape returns false.
                            entity.setImplementedThingShapes(implementedShapes);
                        }

                        // Read configuration table definition
                        EntitySerializationUtilities.readConfigurationTableDefinitionFromJSON(jsonObject, entity, options);
                    }

                    return entity;
                } catch (Exception e) {
                    throw new UncheckedExecutionException(e);
                }
            });
        } catch(Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    /**
     * Returns a JSON representation of this entity
     * @return A JSON representation of this entity
     */
    @Override
    public final CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
        // Waits for the shape's JSON but embeds it only for out-of-process packages. It always
        // writes className, handlers and an implementedShapes object keyed by shape name, so a
        // repeated name keeps only the last reference. baseThingTemplate is written only when
        // explicitly set, unlike toXML, which also writes the annotation fallback.
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        CompletableFuture<JSONObject> instanceShapeFuture = getThingShape().toJSON(options);
        return instanceShapeFuture.thenApply(shape -> {
            try {
                JSONObject jsonObject = JSONUtilities.createJSON();
                this.writeRootEntityToJSON(jsonObject, options);

                // Write package class name
                jsonObject.put("className", this.getClassName());

                if(StringUtilities.isNonEmpty(_baseThingTemplateName)) {
                    jsonObject.put("baseThingTemplate", _baseThingTemplateName);
                }

                if(isOoPPackage()) {
                    jsonObject.put("thingShape", shape);
                }

                // Write handler definitions
                JSONObject jsonHandlers = getHandlerDefinitions().toJSON();
                jsonObject.put("handlerDefinitions", jsonHandlers);

                // Write implemented thing shapes
                JSONObject jsonImplementedShapes = JSONUtilities.createJSON();
                // getImplementedThingShapes never returns null, so the object is written empty
                // when there are no shapes.
                for (EntityReference implementedShape : getImplementedThingShapes()) {
                    JSONObject jsonImplementedShape = implementedShape.toJSON();
                    jsonImplementedShapes.put(implementedShape.getName(), jsonImplementedShape);
                }
                jsonObject.put("implementedShapes", jsonImplementedShapes);

                if(isOoPPackage()) {
                    // Write configuration table definition
                    EntitySerializationUtilities.writeConfigurationTableDefinitionToJSON(jsonObject, this, options);
                }

                // If exporting, export configuration tables
                if(options.isExport()) {
                    // Configuration changes are added only when the options mark this as an
                    // export.
                    writeConfigurationChangesToJSON(jsonObject);
                }

                return jsonObject;
            } catch(Exception e) {
                throw new UncheckedExecutionException(e);
            }
        });
    }

    /**
     * Generates an XML element that represents this entity
     * @param doc The parent document under which the XML representation will be created
     * @param name A name to give to the XML element that will be created for this entity
     * @return An XML representation of this entity
     */
    @Override
    public final CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options) {
        // The baseThingTemplate attribute and the ImplementedShapes container are always written,
        // even when empty. Handlers and shapes are written synchronously. The ThingShape child is
        // added last, only for out-of-process packages, once its future completes. Unlike toJSON,
        // no configuration table definition is written here.
        ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
        ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        try {

            Element element = doc.createElement(name);
            this.writeRootEntityToXML(element, options);

            // Write package class name
            element.setAttribute("className", this.getClassName());

            // Uses the fallback lookup: with an empty field and an in-process class annotated with
            // a template, XML carries the annotated name while toJSON omits the key.
            element.setAttribute("baseThingTemplate", getBaseThingTemplateName());

            // Write handler definitions
            Element eHandlers = getHandlerDefinitions().toXML(doc, BrilabexRelationshipTypes.HandlerDefinitions.name());
            element.appendChild(eHandlers);

            // Create the implemented shapes container
            Element eImplementedShapes = doc.createElement(BrilabexRelationshipTypes.ImplementedShapes.name());
            element.appendChild(eImplementedShapes);

            // Write implemented thing shapes
            for (EntityReference implementedShape : getImplementedThingShapes()) {
                Element eImplementedShape = implementedShape.toXML(doc, BrilabexRelationshipTypes.ImplementedShape.name());
                eImplementedShapes.appendChild(eImplementedShape);
            }

            // If exporting, export configuration tables
            if(options.isExport()) {
                writeConfigurationChangesToXML(element);
            }

            final CompletableFuture<Element> thingShapeFuture;
            if(isOoPPackage()) {
                thingShapeFuture = getThingShape().toXML(doc, BrilabexRelationshipTypes.ThingShape.name(), options);
            } else {
                // A completed null future lets both branches share the callback below, which skips
                // appending.
                thingShapeFuture = CompletableFuture.completedFuture(null);
            }

            //appends to current element
            return thingShapeFuture.thenApply((e1) -> {
                if(e1 != null) {
                    element.appendChild(e1);
                }
                return element;
            });
        } catch(Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {
        // Adds a className comparison to the base differences, only when the other object is also
        // a ThingPackage.
        DifferenceCollection difference = super.getDifferences(other);

        if(other instanceof ThingPackage) {
            ThingPackage otherPackage = (ThingPackage)other;

            difference.checkStringDifference(this.getClassName(), otherPackage.getClassName(), "className", this);
        }

        return difference;
    }

    /**
     * Overridden loadConfigurationTableDefinitionsFromClass so that we can skip when this is an out-of-process package
     */
    @Override
    protected ConfigurationTableDefinitionCollection loadConfigurationTableDefinitionsFromClass() throws Exception {
        // Returning null for out-of-process packages skips scanning a local class for
        // configuration tables.
        return isOoPPackage() ? null : super.loadConfigurationTableDefinitionsFromClass();
    }

    // Loads a class only after SecurityReflectionUtilities confirms it extends THING_CLASSNAME;
    // otherwise it logs a warning and throws ClassNotFoundException. The parameter shadows the
    // field of the same name, so callers decide which name is checked.
    Class<?> getEntityClass(String _className) throws ClassNotFoundException {

        boolean classExtendsThing = SecurityReflectionUtilities.checkClassExtendsSuperClass(_className, THING_CLASSNAME);

        if(!classExtendsThing) {
            _logger.warn("Class name [{}] specified with ThingPackage does not extend Thing class",
                    _className);
            throw new ClassNotFoundException("ThingPackage className is invalid");
        }
        return Class.forName(_className);
    }


    // Replaces the shape, implemented shapes, handlers and base template with annotation-derived
    // values, overwriting any value set earlier, including one read during deserialization.
    void parseShapeAnnotationsFromClass(Class<?> entityClass) throws Exception {
        // Create the ThingPackage shape using annotation metadata from the class
        this._thingPackageShape = new ThingShapeInstance(AnnotationParser.createInternalShape(entityClass));
        this._implementedThingShapes = AnnotationParser.getImplementedShapes(entityClass);

        // Parse Thing Package definition annotations
        _handlerDefinitionCollection = AnnotationParser.getHandlerDefinitions(entityClass);
        _baseThingTemplateName = AnnotationParser.getBaseThingTemplate(entityClass);

    }

}
