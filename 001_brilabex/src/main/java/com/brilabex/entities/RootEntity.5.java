package com.brilabex.entities;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.interfaces.IConfigurableObject;
import com.brilabex.common.interfaces.INotScriptFriendly;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.interfaces.IAvatar;
import com.brilabex.entities.interfaces.IEntityLifeCycleEvent;
import com.brilabex.entities.interfaces.ITaggableObject;
import com.brilabex.entities.scan.IDependencyScannableObject;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.logging.ConfigurationChangeAction;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.IEntityDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.persistence.common.PersistableNamedObject;
import com.brilabex.security.permissions.IDesignTimeSecurableEntity;
import com.brilabex.security.permissions.IRunTimeSecurableEntity;
import com.brilabex.security.permissions.IVisibilitySecurableEntity;
import com.brilabex.system.managers.ModelTagManager;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.IAspectContainer;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.TagLink;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.ImagePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.utils.ImageUtilities;
import com.brilabex.vocabularies.Vocabulary;
import com.brilabex.vocabularies.VocabularyTerm;
import java.util.Collection;

import org.joda.time.DateTime;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.errors.EncodingException;
import org.slf4j.Logger;

/**
 * Each mapping names the list service that supplies the named collection; none define query or
 * delete services.
 */
@BrilabexServiceMappings(mappings = {
		@BrilabexServiceMapping(name = "ConfigurationChanges", description = "Configuration change history", queryService = "", deleteService = "", listService = "GetConfigurationChangeHistory"),
		@BrilabexServiceMapping(name = "OutgoingDependencies",
				description = "Outgoing dependencies", queryService = "",
				deleteService = "", listService = "GetOutgoingDependencies"),
				@BrilabexServiceMapping(name = "OutgoingDependencyNetwork",
						description = "Outgoing dependency network", queryService = "",
						deleteService = "",
						listService = "GetOutgoingDependenciesAsNetwork"),
						@BrilabexServiceMapping(name = "IncomingDependencies",
								description = "Incoming dependencies", queryService = "",
								deleteService = "",
								listService = "GetIncomingDependencies"),
								@BrilabexServiceMapping(name = "IncomingDependencyNetwork",
										description = "Incoming dependency network", queryService = "",
										deleteService = "",
										listService = "GetIncomingDependenciesAsNetwork") })

@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public abstract class RootEntity extends PersistableNamedObject implements INotScriptFriendly, IEntityDefinition,
       IConfigurableObject, IDesignTimeSecurableEntity, IRunTimeSecurableEntity, IVisibilitySecurableEntity, IAvatar,
       IAspectContainer, ITaggableObject, IDiffableObject, IEntityLifeCycleEvent, IDependencyScannableObject {
    @ModelProperty(key = "tags", dbtype = BaseTypes.STRING)
    private TagCollection _modelTags;
    @ModelProperty(key = "owner", dbtype = BaseTypes.JSON)
    private EntityReference _owner = new EntityReference();
    // New entities start in tenant "0" until setTenantId is called.
    @ModelProperty(key = "tenantId", dbtype = BaseTypes.STRING)
    private String _tenantId = "0";
    @ModelProperty(key = "configurationTables", dbtype = BaseTypes.JSON)
    private ConfigurationTableCollection _configurationTables = new ConfigurationTableCollection();
    @ModelProperty(key = "avatar", dbtype = BaseTypes.BLOB)
    private byte[] _importedAvatar = new byte[0];
    // This field has no @ModelProperty, so it is not one of the mapped model fields, unlike the
    // avatar above.
    private byte[] _importedContent = new byte[0];
    @ModelProperty(key = "homeMashup", dbtype = BaseTypes.STRING)
    private String _homeMashup = "";
    @ModelProperty(key = "documentationContent", dbtype = BaseTypes.STRING)
    private String _documentationContent = "";
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(RootEntity.class);

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(
                                isLocalOnly = true,
                                name = "GetConfigurationChangeHistory",
                                description = "Get the configuration change history",
                                category = "Editing")
    @BrilabexServiceResult(name = "result",
                            description = "Configuration changes",
                            baseType = "INFOTABLE",
                            aspects = { "dataShape:ConfigurationChange" })
    public InfoTable GetConfigurationChangeHistory() throws Exception {
        return EntityUtilities.getConfigurationChangeHistory(this);
    }

    // Always returns a new, empty InfoTable.
    public InfoTable toInfoTable() {
        return new InfoTable();
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public boolean isOwner(EntityReference principal) {
        return _owner.matches(principal);
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public void setOwner(EntityReference principal) {
        _owner = principal;
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public EntityReference getOwner() {
        return _owner;
    }

    public String getTenantId() {
        return _tenantId;
    }

    public void setTenantId(String tenantId) {
        _tenantId = tenantId;
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public TagCollection getTags() {
        // Created on first access, so callers never receive null.
        if (_modelTags == null) {
            _modelTags = new TagCollection();
        }
        return _modelTags;
    }

    @Override
    public void setTags(TagCollection value) {
        // A null value is stored as an empty collection, which keeps the non-null rule of getTags.
        if (value == null) {
            value = new TagCollection();
        }
        _modelTags = value;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public String getDocumentationContent() {
        return _documentationContent;
    }

    // Scans each "<figure><img src=" block and URL-decodes the text between the src prefix and the
    // first closing "\"></figure>" after it. If decoding changes that text, the whole block is
    // replaced with "Wrong image link!". For example, src="a%20b.png" decodes to "a b.png", so it
    // is replaced, while src="a.png" is left unchanged. value must not be null, because indexOf is
    // called on it straight away.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public void setDocumentationContent(String value) {
        String imgPrefix = "<figure><img src=\"";
        int imgPrefixLength = imgPrefix.length();
        String endOfImg = "\"></figure>";
        int endOfImgLength = endOfImg.length();
        // Reset to true for each prefix match, so only the nearest closing marker after that
        // prefix bounds the link.
        boolean findOnlyFirst = true;
        String decodedValue;
        // Each iteration continues searching from just after the previous prefix match, so every
        // image block in the string is visited in turn.
        for (int i = -1; ((i = value.indexOf(imgPrefix, i + 1)) != -1); i++) {
            for (int j = i; ((j = value.indexOf(endOfImg, j + 1)) != -1); j++) {
                if (findOnlyFirst) {
                    try {
                        decodedValue = ESAPI.encoder()
                                .decodeFromURL(value.substring(i + imgPrefixLength, j));
                        // Only a change after decoding counts. Links that have no escape sequences
                        // pass through untouched.
                        if (!decodedValue.equals(value.substring(i + imgPrefixLength, j))) {
                            // replace() removes every copy of this exact block, not only the one
                            // at index i.
                            value = value.replace(value.substring(i, j + endOfImgLength), "Wrong image link!");
                        }
                    } catch (EncodingException e) {
                        // When decoding fails, the error is logged and the link is kept as
                        // written.
                        _logger.error("Error while encoding image link: {}", e.toString());
                    }
                    findOnlyFirst = false;
                }
            }
            findOnlyFirst = true;
        }
        // The stored documentation holds the filtered text, not the caller's original.
        _documentationContent = value;
    }

    public void changeDescription(String value) throws Exception {
        setDescription(value);
        // Without an ID only the in-memory description changes; the model provider is updated only
        // for entities that are already stored.
        if (hasID()) {
            getEntityModelProvider().setDescription(getID(), getDescription());
        }
    }

    private void changeTags(TagCollection value) throws Exception {
        setTags(value);
        persistTags();
    }

    public void persistTags() throws Exception {
        getEntityModelProvider().setModelTags(this);
    }

    public String getHomeMashup() {
        return _homeMashup;
    }

    public void setHomeMashup(String name) {
        // A null name is kept as "", so getHomeMashup never returns null through this setter.
        if (name == null) {
            name = "";
        }
        _homeMashup = name;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true,
                                name = "GetSummaryInformation",
                                description = "Get summary information",
                                category = "Metadata")
    @BrilabexServiceResult(name = "Summary",
                            description = "Summary information",
                            baseType = "INFOTABLE",
                            aspects = { "dataShape:EntitySummary" })
    public InfoTable GetSummaryInformation() throws Exception {

        // A single row made from toValueCollection, shaped by the EntitySummary data shape.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntitySummary");
        ValueCollection values = this.toValueCollection();
        it.addRow(values);

        return it;

    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true,
                                name = "GetDescription",
                                description = "Get the description for an entity",
                                category = "Metadata")
    @BrilabexServiceResult(name = "description",
                            description = "description",
                            baseType = "STRING")
    public String GetDescription() {
        return getDescription();
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true,
                                name = "SetDescription",
                                description = "Overwrite/set the description for an entity",
                                category = "Metadata")
    public void SetDescription(@BrilabexServiceParameter(
                                                          name = "description",
                                                          description = "Description for an entity",
                                                          baseType = "STRING") String description)
            throws Exception {
        // A null description is stored as an empty string and is written to history as "[]".
        if (description == null) {
            description = "";
        }
        changeDescription(description);
        updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, String.format("SetDescription : [%s]", description),
                                       DateTime.now());
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true,
                                name = "GetTags",
                                description = "Get the tags for an entity",
                                category = "Metadata")
    @BrilabexServiceResult(name = "tags",
                            description = "tags",
                            baseType = "TAGS",
                            aspects = { "tagType:ModelTags" })
    public TagCollection GetTags() {
        return getTags();
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true,
                                name = "SetTags",
                                description = "Overwrite/set the tags for an entity",
                                category = "Metadata")
    public void SetTags(@BrilabexServiceParameter(
                                                   name = "tags",
                                                   description = "Tags for an entity",
                                                   baseType = "TAGS",
                                                   aspects = { "tagType:ModelTags" }) TagCollection tags) throws Exception {
        // A null argument clears all tags instead of being ignored.
        if (tags == null) {
            tags = new TagCollection();
        }

        // changeTags persists the new tags before relationships are rebuilt and history is
        // written.
        changeTags(tags);
        RelationshipSubsystem.initializeRelationshipsForEntity(this);
        updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, String.format("SetTags : [%s]", tags.toString()),
                                       DateTime.now());
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true,
                                name = "GetTagsAsInfoTable",
                                description = "Get the tags for an entity as an InfoTable",
                                category = "Metadata")
    @BrilabexServiceResult(name = "tags",
                            description = "tags",
                            baseType = "INFOTABLE",
                            aspects = { "dataShape:VocabularyTermList" })
    public InfoTable GetTagsAsInfoTable() throws Exception {
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("VocabularyTermList");
        // One row per tag; an entity without tags gives an empty table.
        for (TagLink tag : getTags()) {
            it.addRow(tag.toValueCollection());
        }
        return it;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true,
                                name = "AddTags",
                                description = "Append additional tags to an entity",
                                category = "Metadata")
    public void AddTags(@BrilabexServiceParameter(
                                                   name = "tags",
                                                   description = "Tags for an entity",
                                                   baseType = "TAGS",
                                                   aspects = { "tagType:ModelTags" }) TagCollection tags) throws Exception {

        // All tags are validated before any change is made, so one bad tag leaves the entity's
        // tags untouched. tags must not be null here, unlike in RemoveTags.
        for (TagLink tag : tags) {
            try {
                Vocabulary vocabulary = ModelTagManager.getInstance().getEntity(tag.getVocabulary());
                if (vocabulary == null) {
                    throw new Exception("Invalid Vocabulary");
                }

                VocabularyTerm term = PlatformSubsystem.getModelProvider().getModelTagVocabularyModelProvider().getTerm(vocabulary,
                                                                                                                        tag.getVocabularyTerm());
                // Dynamic vocabularies accept terms that do not exist yet; only non-dynamic ones
                // require the term to be present.
                if (term == null && !vocabulary.isDynamic()) {
                    throw new Exception("Invalid Vocabulary Term");
                }
            } catch (Exception eInvalidTerm) {
                throw new InvalidRequestException("Invalid Tag Link : Vocabulary [" + tag.getVocabulary() + "] Term ["
                        + tag.getVocabularyTerm() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
            }
        }

        // Tags are merged into the live collection, then persisted, and only then are
        // relationships rebuilt from the saved tags.
        getTags().addTags(tags);
        persistTags();
        RelationshipSubsystem.initializeRelationshipsForEntity(this);
        updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, String.format("AddTags : [%s]", tags.toString()),
                                       DateTime.now());
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true,
                                name = "RemoveTags",
                                description = "Remove tags from an entity",
                                category = "Metadata")
    public void RemoveTags(@BrilabexServiceParameter(
                                                      name = "tags",
                                                      description = "Tags to remove from the entity",
                                                      baseType = "TAGS",
                                                      aspects = { "tagType:ModelTags" }) TagCollection tags) throws Exception {
        // A null argument is a no-op and writes no change-history entry.
        if (tags == null) {
            return;
        }

        //validate tags
        for (TagLink tag : tags) {
            try {
                //validate term
                Vocabulary vocabulary = ModelTagManager.getInstance().getEntity(tag.getVocabulary());
                if (vocabulary == null) {
                    throw new Exception("Invalid Vocabulary");
                }
                VocabularyTerm term = PlatformSubsystem.getModelProvider().getModelTagVocabularyModelProvider().getTerm(vocabulary,
                                                                                                                        tag.getVocabularyTerm());
                if (term == null && !vocabulary.isDynamic()) {
                    throw new Exception("Invalid Vocabulary Term");
                }
            } catch (Exception eInvalidTerm) {
                throw new InvalidRequestException("Invalid Tag Link : Vocabulary [" + tag.getVocabulary() + "] Term ["
                        + tag.getVocabularyTerm() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
            }
        }

        TagCollection existingTags = getTags();
        for (TagLink tag : tags) {
            existingTags.removeTag(tag);
        }

        // Relationships are rebuilt from the in-memory tags before they are persisted, which is
        // the reverse of the order used in AddTags.
        RelationshipSubsystem.initializeRelationshipsForEntity(this);

        persistTags();

        // Removal is recorded as a DELETE action, while additions and overwrites are recorded as
        // MODIFY.
        updateEntityModelChangeHistory(ConfigurationChangeAction.DELETE,
                                       String.format("RemoveTags : [%s]", tags.toString()), DateTime.now());

    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true,
                                name = "GetHomeMashup",
                                description = "Get home mashup",
                                category = "Mashups")
    @BrilabexServiceResult(name = "HomeMashup",
                            description = "Home mashup",
                            baseType = "MASHUPNAME")
    public String GetHomeMashup() {
        String homeMashup = getHomeMashup();
        // A null or empty value is returned as "".
        if (StringUtilities.isNullOrEmpty(homeMashup)) {
            return "";
        } else {
            return homeMashup;
        }
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true,
                                name = "SetHomeMashup",
                                description = "Set home mashup",
                                category = "Mashups")
    public void SetHomeMashup(@BrilabexServiceParameter(
                                                         name = "name",
                                                         description = "Home mashup name",
                                                         baseType = "MASHUPNAME") String name) throws Exception {
        // The in-memory value is updated even when the entity has no ID yet. In that case nothing
        // reaches the model provider.
        setHomeMashup(name);
        if (hasID()) {
            // A null or empty name removes the stored home mashup instead of saving an empty
            // string.
            if (StringUtilities.isNullOrEmpty(name)) {

                // Failures while removing are swallowed, so clearing a mashup that was never
                // stored does not fail the call.
                try {
                    getEntityModelProvider().removeHomeMashup(getID());
                } catch (Exception e) {
                    //Failures while removing the home mashup are ignored.
                }
            } else {
                getEntityModelProvider().setHomeMashup(getID(), getHomeMashup());
            }
        }
        // History is written whether or not the entity has an ID.
        updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, String.format("SetHomeMashup : [%s]", name),
                                       DateTime.now());
    }

    public DateTime GetAvatarDate() throws Exception {
        return this.getLastModifiedDate();
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true,
                                name = "GetAvatar",
                                description = "Get avatar image",
                                category = "Metadata")
    @BrilabexServiceResult(name = "Avatar",
                            description = "Entity avatar",
                            baseType = "IMAGE")
    public ImagePrimitive GetAvatar() throws Exception {
        // getAvatarContent returns an empty array when there is no ID or no stored avatar; both
        // cases fall back to the manager's default image.
        byte[] content = getAvatarContent();
        if (content.length == 0) {

            //
            // Default content not set. Get it from the getManager()
            //
            content = getManager().getAvatarContent();
        }

        return (new ImagePrimitive(content));
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true,
                                name = "GetAvatarURL",
                                description = "Get avatar image url",
                                category = "Metadata")
    @BrilabexServiceResult(name = "result",
                            description = "Entity avatar URL",
                            baseType = "IMAGELINK")
    public String GetAvatarURL() {
        // The path is built from the entity type's container name plus the name after
        // StringUtilities.doubleEncode.
        return String.format("/Brilabex/%s/%s/Avatar", getEntityType().getContainerType().name(),
                             StringUtilities.doubleEncode(getName()));
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true,
                                name = "SetAvatar",
                                description = "Set the avatar icon for the entity",
                                category = "Metadata")
    public void SetAvatar(@BrilabexServiceParameter(
                                                     name = "content",
                                                     description = "Base 64 Encoded Content",
                                                     baseType = "IMAGE") byte[] content) throws Exception {

        if (hasID()) {
            // The image is resized to 48x48 before it is stored. Without an ID nothing is stored,
            // but the change is still logged.
            getEntityModelProvider().setImportedAvatar(getID(), ImageUtilities.resizeImage(content, 48, 48));
        }
        updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "SetAvatar", DateTime.now());
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public byte[] getAvatarContent() throws Exception {
        // Without an ID this returns an empty array, never null, so callers can check the length
        // directly.
        if (this.hasID()) {
            return getEntityModelProvider().getAvatar(getID());
        }
        return new byte[0];
    }

    @Override
    public byte[] getImportedAvatar() {
        return _importedAvatar;
    }

    @Override
    public void setImportedAvatar(byte[] value) {
        _importedAvatar = value;

    }

    @Override
    public void clearImportedAvatar() {
        // Reset to an empty array rather than null, so length checks on the field stay valid.
        _importedAvatar = new byte[0];
    }

    public byte[] getImportedContent() {
        return _importedContent;
    }

    public void setImportedContent(byte[] value) {
        _importedContent = value;
    }

    public void clearImportedContent() {
        _importedContent = new byte[0];
    }

    @Override
    public ValueCollection toValueCollection() {
        // Adds summary fields on top of whatever the superclass provides. GetSummaryInformation
        // turns this into its one row.
        ValueCollection values = super.toValueCollection();
        values.put("tags", new TagCollectionPrimitive(getTags()));
        values.put("isSystemObject", new BooleanPrimitive(this.isSystemObject()));
        values.put("homeMashup", new StringPrimitive(this.GetHomeMashup()));
        values.put("avatar", new StringPrimitive(this.GetAvatarURL()));
        values.put("projectName", new StringPrimitive(this.getProjectName()));
        return values;
    }

    // Builds the same summary keys from scratch, without the superclass values.
    public ValueCollection toEntityValueCollection() {
        ValueCollection values = new ValueCollection();
        values.put("name", new StringPrimitive(this.getName()));
        values.put("description", new StringPrimitive(this.getDescription()));
        values.put("tags", new TagCollectionPrimitive(getTags()));
        values.put("isSystemObject", new BooleanPrimitive(this.isSystemObject()));
        values.put("homeMashup", new StringPrimitive(this.GetHomeMashup()));
        values.put("avatar", new StringPrimitive(this.GetAvatarURL()));
        values.put("projectName", new StringPrimitive(this.getProjectName()));

        return values;
    }

    // A null list returns the full set. Names not handled by getBasicPropertyValue are skipped,
    // and a repeated name leaves one entry.
    public ValueCollection toEntityValueCollection(Collection<String> basicPropertyNameCollection) {
        if (basicPropertyNameCollection == null) {
            return this.toEntityValueCollection();
        }
        ValueCollection valueCollection = new ValueCollection();
        for (String basicPropertyName : basicPropertyNameCollection) {
            IPrimitiveType<?, ?> value = getBasicPropertyValue(basicPropertyName);
            if (value != null) {
                valueCollection.put(basicPropertyName, value);
            }
        }
        return valueCollection;
    }

    public IPrimitiveType<?, ?> getBasicPropertyValue(String basicPropertyName) {
        // Switching on a null string throws NullPointerException. Unknown names return null, which
        // callers use to skip them.
        switch (basicPropertyName) {
        case "name":
            return (IPrimitiveType<?, ?>) new StringPrimitive(this.getName());
        case "description":
            return (IPrimitiveType<?, ?>) new StringPrimitive(this.getDescription());
        case "isSystemObject":
            return (IPrimitiveType<?, ?>) new BooleanPrimitive(this.isSystemObject());
        case "tags":
            return (IPrimitiveType<?, ?>) new TagCollectionPrimitive(getTags());
        case "homeMashup":
            return (IPrimitiveType<?, ?>) new StringPrimitive(this.GetHomeMashup());
        case "avatar":
            return (IPrimitiveType<?, ?>) new StringPrimitive(this.GetAvatarURL());
        case "projectName":
            return (IPrimitiveType<?, ?>) new StringPrimitive(this.getProjectName());
        default:
            return null;
        }
    }

    @Override
    public ConfigurationTableCollection getConfigurationData() {
        // Returns the live collection, so changes made by the caller affect this entity directly.
        return _configurationTables;
    }

    @Override
    public void setConfigurationData(ConfigurationTableCollection configuration) {
        _configurationTables = configuration;
    }
}
