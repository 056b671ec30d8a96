/*
 * Fills a data table from another thing's services. Three configuration tables name the source
 * thing, its content and detail services, and the column-to-field and column-to-tag mappings.
 * initializeCrawler reads the service names and mappings into fields. getAndInitializeSourceThing
 * then resolves the source thing under a lock and records its content service's output data shape,
 * which enrichMetadata copies onto the two content services. CrawlEntries purges the table, calls
 * the content service and turns each returned row into an entry through the mappings, so
 * initializeCrawler must have run before any service or metadata use.
 */
package com.brilabex.crawlers;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datatables.DataTableEntry;
import com.brilabex.datatables.DataTableThing;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.scan.EntityDependencyContext;
import com.brilabex.entities.scan.EntityDependencyHelper;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.things.Thing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.TagLink;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Location;

import java.util.Arrays;
import java.util.HashSet;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * SourceData is a single row naming the source thing, its content service and its optional detail
 * service. TagMappings and FieldMappings allow many rows and map source columns to tags and to
 * this table's fields.
 */
@BrilabexConfigurationTableDefinitions(

    tables = {@BrilabexConfigurationTableDefinition(

        name = "SourceData", description = "Source Data Settings", isMultiRow = false,
        ordinal = 0,
        dataShape = @BrilabexDataShapeDefinition(fields = {
            @BrilabexFieldDefinition(
                name = "sourceThingName",
                description = "Source thing",
                baseType = "THINGNAME",
                aspects = { "friendlyName:Source Thing Name" },
                ordinal = 1),
            @BrilabexFieldDefinition(
                name = "contentServiceName",
                description = "Service name to load external content",
                baseType = "STRING",
                aspects = { "friendlyName:Content Service Name" },
                ordinal = 2),
            @BrilabexFieldDefinition(
                name = "detailServiceName",
                description = "Service name to load external content detail",
                baseType = "STRING",
                aspects = { "friendlyName:Detail Service Name" },
                ordinal = 3),
            })),

    @BrilabexConfigurationTableDefinition(

        name = "TagMappings", description = "Field to Tag Mappings", isMultiRow = true,
        ordinal = 1,
        dataShape = @BrilabexDataShapeDefinition(fields = {
            @BrilabexFieldDefinition(
                name = "sourceFieldName",
                description = "Source field name",
                baseType = "STRING",
                aspects = { "friendlyName:Source Field Name" },
                ordinal = 0),
            @BrilabexFieldDefinition(
                name = "vocabularyName",
                description = "Vocabulary name",
                baseType = "STRING",
                aspects = { "friendlyName:Vocabulary Name" },
                ordinal = 1),
        })),

    @BrilabexConfigurationTableDefinition(

        name = "FieldMappings", description = "Field to Field Mappings", isMultiRow = true,
        ordinal = 2,
        dataShape = @BrilabexDataShapeDefinition(fields = {
            @BrilabexFieldDefinition(
                name = "sourceFieldName",
                description = "Source field name",
                baseType = "STRING",
                aspects = { "friendlyName:Source Field Name" },
                ordinal = 0),
            @BrilabexFieldDefinition(
                name = "destinationFieldName",
                description = "Destination field name",
                baseType = "STRING",
                aspects = { "friendlyName:Destination Field Name" },
                ordinal = 1),
        }))

    }
)
public class ContentCrawlerThing extends DataTableThing
{
    // The table and field names below must match the names in the configuration-table annotation,
    // since getValue and getConfigurationTable look them up by these strings.
    private static final String FIELD_MAPPINGS_TABLE = "FieldMappings";
    private static final String TAG_MAPPINGS_TABLE = "TagMappings";
    private static final String SOURCE_DATA_TABLE = "SourceData";
    private static final String SOURCE_THING_FIELD = "sourceThingName";
    private static final String CONTENT_SERVICE_FIELD = "contentServiceName";
    private static final String DETAIL_SERVICE_FIELD = "detailServiceName";

    private static final String GET_EXTERNAL_CONTENT_SERVICE = "GetExternalContent";
    private static final String GET_EXTERNAL_CONTENT_DETAIL_SERVICE = "GetExternalContentDetail";
    // enrichMetadata uses this set to decide which service definitions get their output data shape
    // replaced.
    private static final HashSet<String> CONTENT_SERVICES = new HashSet<>(Arrays.asList(
        GET_EXTERNAL_CONTENT_SERVICE, GET_EXTERNAL_CONTENT_DETAIL_SERVICE));

    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ContentCrawlerThing.class);

    // These are populated during initialization
    private DataShapeDefinition _serviceDataShape = null;
    // Stays null until every check in getAndInitializeSourceThing passes, so a failed resolution
    // is retried on the next call.
    private Thing _sourceThing = null;
    // Empty until initializeCrawler reads the configuration; getAndInitializeSourceThing looks
    // this name up on the source thing.
    private String _contentService = "";
    // Optional; when empty, GetExternalContentDetail returns an empty table instead of calling the
    // source thing.
    private String _detailService = "";
    // Filled by initializeCrawler from the TagMappings table and read by createMappedTags for
    // every crawled row.
    private ContentCrawlerTagMappings _tagMappings = new ContentCrawlerTagMappings();
    // Filled from the FieldMappings table; when empty, createMappedValues falls back to copying
    // the columns that match this thing's data shape.
    private ContentCrawlerFieldMappings _fieldMappings = new ContentCrawlerFieldMappings();

    public ContentCrawlerThing()
    {
        super();
    }

    @Override
    public void validateConfiguration(ImportedEntityCollection importedEntityCollections) throws Exception
    {
        // A missing source thing only produces a warning, so an import with a dangling reference
        // still validates.
        super.validateConfiguration(importedEntityCollections);

        // Now validate that the specified source thing exists, presuming there is one.
        String sourceThingName = (String) getConfigurationData().getValue(SOURCE_DATA_TABLE, SOURCE_THING_FIELD);
        // An empty name is accepted because getAndInitializeSourceThing then uses this thing as
        // its own source. A thing found in the system passes without further checks.
        if(!StringUtilities.isNullOrEmpty(sourceThingName) && ThingUtilities.findThingDirect(sourceThingName) == null)
        {
            // Check to see if this entity is being imported along with the config table
            Thing sourceThing = (Thing) importedEntityCollections.get(BrilabexRelationshipTypes.Things).get(sourceThingName);
            if(sourceThing == null)
            {
                _logger.warn("Invalid Content Crawler Configuration: Source Thing [ {} ] Was Not Found", sourceThingName);
            }
        }
    }

    @Override
    protected void enrichMetadata(ThingShapeDefinition metadata)
    {
        // The base metadata is built first, so the loop below rewrites service definitions that
        // already exist.
        super.enrichMetadata(metadata);

        // services
        for (ServiceDefinition serviceDefinition : metadata.getServiceDefinitions().values())
        {
            String serviceName = serviceDefinition.getName();
            if (CONTENT_SERVICES.contains(serviceName))
            {
                // The first content service met without a data shape triggers resolution. Any
                // configuration error becomes an unchecked exception, because this method cannot
                // throw checked ones.
                if (_serviceDataShape == null)
                {
                    try
                    {
                        getAndInitializeSourceThing();
                    }
                    catch (Exception e)
                    {
                        throw new RuntimeException("Cannot return enriched metadata as the ContentCrawler is not properly initialized", e);
                    }
                }

                // The definition is cloned and then put back under the same name, so the shared
                // definition is left unchanged. Both GetExternalContent and
                // GetExternalContentDetail get the content service's output shape, not the detail
                // service's.
                serviceDefinition = serviceDefinition.clone();
                serviceDefinition.setOutputDataShape(_serviceDataShape.clone());
                metadata.getServiceDefinitions().put(serviceName, serviceDefinition);
            }
        }
    }

    // Resolves and checks the source thing once, then returns the cached instance. It depends on
    // _contentService and _detailService already being set by initializeCrawler.
    private Thing getAndInitializeSourceThing() throws Exception
    {
        // The lock keeps concurrent callers from resolving and assigning the fields at the same
        // time. The final return reads _sourceThing outside the lock.
        synchronized(this)
        {
            if (_sourceThing == null)
            {
                String sourceThingName = (String) getConfigurationData().getValue(SOURCE_DATA_TABLE, SOURCE_THING_FIELD);
                // With sourceThingName empty, sourceThing becomes this, so the content service is
                // looked up on the crawler itself.
                Thing sourceThing = StringUtilities.isNonEmpty(sourceThingName) ? ThingUtilities.findThingDirect(sourceThingName) : this;
                if (sourceThing == null)
                {
                    throw new InvalidRequestException(
                        "Invalid Content Crawler Configuration: Source Thing [" + sourceThingName + "] Was Not Found", StatusCode.STATUS_NOT_FOUND);
                }

                // The content service must be an instance service of the source thing; its
                // definition supplies the output data shape below.
                ServiceDefinition serviceDefinition = sourceThing.getInstanceServiceDefinition(_contentService);
                if (serviceDefinition == null)
                {
                    throw new Exception("Invalid Content Crawler Configuration: Invalid Content Service [" + _contentService + "]");
                }
                // This is recorded before the detail-service check, so it can already be set when
                // that check throws.
                _serviceDataShape = MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(), serviceDefinition);

                // The detail service is checked only when one is configured.
                if (StringUtilities.isNonEmpty(_detailService) && sourceThing.getInstanceServiceDefinition(_detailService) == null)
                {
                    throw new Exception("Invalid Content Crawler Configuration: Invalid Detail Service [" + _detailService + "]");
                }

                // This is assigned last, so _sourceThing is non-null only after the content and
                // detail services have both been found.
                _sourceThing = sourceThing;
            }
        }
        return _sourceThing;
    }

    // The mappings load before the service names, so they are in place even when the
    // content-service check below throws.
    private void initializeCrawler() throws Exception
    {
        _fieldMappings.loadFromConfigurationTable(getConfigurationData().getConfigurationTable(FIELD_MAPPINGS_TABLE));
        _tagMappings.loadFromConfigurationTable(getConfigurationData().getConfigurationTable(TAG_MAPPINGS_TABLE));

        // The content service is required, the detail service is optional
        _contentService = (String) getConfigurationData().getValue(SOURCE_DATA_TABLE, CONTENT_SERVICE_FIELD);
        _detailService = (String) getConfigurationData().getValue(SOURCE_DATA_TABLE, DETAIL_SERVICE_FIELD);
        // An empty or null content service fails here. The detail service is not checked until
        // getAndInitializeSourceThing runs.
        if (StringUtilities.isNullOrEmpty(_contentService))
        {
            throw new Exception("Invalid Content Crawler Configuration: A Content Service Must Be Configured");
        }
    }

    @Override
    public void initializeEntity(ContextType contextType) throws Exception
    {
        // A configuration error here is swallowed, so the entity still initializes; a later
        // service call or metadata request then fails instead.
        super.initializeEntity(contextType);
        try
        {
            initializeCrawler();
        }
        catch(Exception e)
        {
            // NOP, just means we won't have our mappings ready yet, but will fail if we try and use them
            // later
        }
    }

    @Override
    public void initializeThing(ContextType contextType) throws Exception
    {
        // Unlike initializeEntity, this lets a configuration error propagate and stops thing
        // initialization.
        super.initializeThing(contextType);

        initializeCrawler();
    }

    // The declared result shape is Undefined; enrichMetadata replaces it with the content
    // service's real output shape once the source thing resolves.
    @BrilabexServiceDefinition(name = GET_EXTERNAL_CONTENT_SERVICE, description = "Retrieve all external content",
            category = "Crawl")
    @BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE",
            aspects = { "dataShape:Undefined" })
    public InfoTable GetExternalContent() throws Exception
    {
        // Invoke the configured content service on the source thing
        return getAndInitializeSourceThing().processServiceRequest(_contentService, new ValueCollection());
    }

    // The content key is passed to the detail service unchanged.
    @BrilabexServiceDefinition(name = GET_EXTERNAL_CONTENT_DETAIL_SERVICE, description = "Retrieve a specific external content item by key",
            category = "Crawl")
    @BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE",
            aspects = { "dataShape:Undefined" })
    public InfoTable GetExternalContentDetail(@BrilabexServiceParameter(
            name = "key", description = "Content key", baseType = "STRING") String key) throws Exception
    {
        // Both a configured detail service and a non-empty key are required; otherwise the call
        // falls through to an empty table.
        if (StringUtilities.isNonEmpty(_detailService) && StringUtilities.isNonEmpty(key))
        {
            ValueCollection params = new ValueCollection();
            // The detail service receives the key under the parameter name "key", so it must
            // declare a parameter with that name.
            params.put("key", new StringPrimitive(key));

            // Invoke the configured detail service on the source thing
            return getAndInitializeSourceThing().processServiceRequest(_detailService, params);
        }

        // The empty result uses the Undefined data shape, matching the declared result of this
        // service.
        return InfoTableInstanceFactory.createInfoTableFromDataShape("Undefined");
    }

    // Rebuilds the whole table on each run instead of merging. The purge runs before the content
    // service is called.
    @BrilabexServiceDefinition(
        name = "CrawlEntries",
        description = "Crawl and update the entries",
        category = "Crawl"
    )
    public void CrawlEntries() throws Exception
    {
        // Existing entries should be purged before we crawl
        getEngine().purgeEntries();

        // Retrieve the external content from the source thing
        InfoTable contentEntries = GetExternalContent();

        // Each row returned by the content service becomes exactly one new entry, with its own
        // values and tags.
        for(ValueCollection contentEntry : contentEntries.getRows())
        {
            // Create the list of mapped values that we'll use to populate this entry
            ValueCollection mappedValues = createMappedValues(contentEntry);

            // Create the list of tags, if any
            TagCollection mappedTags = createMappedTags(contentEntry);

            DataTableEntry entry = new DataTableEntry();

            // Initialize the tags and other fields of the entry
            entry.assignValues(getName(), BrilabexRelationshipTypes.Thing.name(), new Location(), new DateTime(), mappedTags);
            // Ties the entry to this data table thing through its ID.
            entry.setContainerID(getID());

            // Assign the values and create the key
            entry.setValues(mappedValues);
            // The key is derived from the mapped values under this thing's data shape, so key
            // fields must be covered by the field mappings or by matching column names.
            entry.createKeyFromValues(getDataShape());
            // Entries are added one at a time as rows are processed.
            getEngine().addEntry(entry);
        }
    }

    /*
     * Create the column mapped values that we'll use to add the column for this entry
     */
    private ValueCollection createMappedValues(ValueCollection values)
    {
        // For example, a mapping title→name and a row with title "A" and body "B" gives {name:
        // "A"}; body is dropped because no mapping names it.
        ValueCollection mappedValues = new ValueCollection();

        // Create the set of mapped values using the configuration (if any) for field mappings
        if(_fieldMappings.size() > 0)
        {
            // Only the mapped columns are copied. A source column the row lacks is skipped, not
            // stored as null.
            for(ContentCrawlerFieldMapping fieldMapping : _fieldMappings.values())
            {
                IPrimitiveType value = values.getPrimitive(fieldMapping.getSourceField());
                if(value != null)
                {
                    mappedValues.put(fieldMapping.getDestinationField(), value);
                }
            }
        }
        else
        {
            // Just copy any values matching the fields of this thing's data shape
            for(FieldDefinition field : getDataShape().getFields().values())
            {
                // Without field mappings, columns are copied only when their names exactly match a
                // field of this thing's data shape.
                IPrimitiveType value = values.getPrimitive(field.getName());
                if(value != null)
                {
                    mappedValues.put(field.getName(), value);
                }
            }
        }

        // Return these
        return mappedValues;
    }

    /**
     * Create the tag collection that we'll use on this entry
     *
     * @param values
     *            Source values
     * @return The tags mapped from the source values
     */
    private TagCollection createMappedTags(ValueCollection values)
    {
        // For example, a mapping from column category to vocabulary Topics and a row with category
        // "Pumps" give one tag with vocabulary Topics and term "Pumps".
        TagCollection mappedTags = new TagCollection();

        // Evaluate any configured tags
        for(ContentCrawlerTagMapping tagMapping : _tagMappings.values())
        {
            IPrimitiveType value = values.getPrimitive(tagMapping.getSourceField());
            if(value != null)
            {
                // The column value is turned into text, so tags can come from non-string columns;
                // a mapping whose column is absent adds no tag.
                mappedTags.add(new TagLink(tagMapping.getVocabularyName(), value.getStringValue()));
            }
        }

        return mappedTags;
    }

    /**
     * The dependencies of a Content Crawler include the configured source thing, if any
     *
     * @return The collection of dependencies for this thing
     */
    @Override
    public EntityReferenceTypeMap getDependencies()
    {
        // The base dependencies are extended here, not replaced.
        EntityReferenceTypeMap dependencies = super.getDependencies();

        String sourceThingName = (String)getConfigurationData().getValue(SOURCE_DATA_TABLE, SOURCE_THING_FIELD);
        if(StringUtilities.isNonEmpty(sourceThingName))
        {
            // An empty source thing name adds no reference, matching the case where the crawler is
            // its own source.
            dependencies.addMember(new EntityReference(sourceThingName, BrilabexRelationshipTypes.Thing));
        }

        return dependencies;
    }

    @Override
    public void scanDependencies(EntityDependencyContext entityDependencyContext) throws Exception
    {
        super.scanDependencies(entityDependencyContext);

        // The base scan runs first; the helper then adds what is specific to the crawler.
        EntityDependencyHelper.scanContentCrawlerThing(this, entityDependencyContext);
    }
}
