/*
 * Exposes services that export platform entities as formatted XML files, either as a folder tree
 * or as one zip archive inside a file repository, and that import or compare entities from such a
 * folder. Both export services resolve the repository, build a target path, then call
 * getEntitiesToExport to select entities by tags, project, permissions and last-modified range.
 * The resulting map from manager to entity list goes to writeFiles or writeFilesToZip, which
 * serialize each entity into its own document under a folder named after its collection type. The
 * import and diff services share the same repository and path checks and hand the folder to an
 * Importer. Export and import calls finish by writing an audit entry through audit.
 */
package com.brilabex.resources.sourcecontrol;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.interfaces.IRepository;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.PathComponentEncoder;
import com.brilabex.common.utils.PathUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.contentmanagement.Export;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.projects.Project;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.resources.Resource;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.audit.AuditSubsystem;
import com.brilabex.system.subsystems.audit.data.AuditEntry;
import com.brilabex.things.Thing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.structs.Timespan;
import com.brilabex.webservices.Importer;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Resource whose public methods are published as services by the annotations; no instance fields
 * are kept, so each call works only from its arguments and the static constants below.
 */
@BrilabexExtensionApiClass(since={6,6}, canInstantiate=true)
public class SourceControlFunctions extends Resource {
	// Audit keys passed to audit, which files the entry under the ImportExport audit category; one
	// key is used after import, the other after either export form.
	private static final String SOURCE_CONTROL_ENTITY_IMPORT_AUDIT_KEY = "audit.Import.SourceControl";
	private static final String SOURCE_CONTROL_ENTITY_EXPORT_AUDIT_KEY = "audit.Export.SourceControl";
    // One logger shared by all instances; exports log each collection and entity at info and
    // per-entity failures at error.
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(SourceControlFunctions.class);    
    private static final String ZIP_EXT = ".zip";

    // Older signature without exportMatchingModelTags; it forwards true, which is also the value
    // the newer overload substitutes for a null argument, so both entry points select entities the
    // same way.
    @BrilabexExtensionApiMethod(since={6,6}, deprecatedSince={8,5,1})
    public void ExportSourceControlledEntities(String repositoryName, String path, String collection, TagCollection tags, DateTime startDate, DateTime endDate, String projectName, Boolean includeDependents) throws Exception
    {
        ExportSourceControlledEntities(repositoryName, path, collection, tags, startDate, endDate, projectName, includeDependents, true);
    }
    
    @BrilabexExtensionApiMethod(since={8,5,1})
    @BrilabexServiceDefinition(name = "ExportSourceControlledEntities", description = "Export a list of entities for source control", aspects={"isAsync:true"}, category="Exports")
    public void ExportSourceControlledEntities(
        @BrilabexServiceParameter(name = "repositoryName", description = "File repository to which to export the content", baseType = "THINGNAME", aspects = {"thingTemplate:FileRepository"}) String repositoryName, // $NON-NLS-1$
        @BrilabexServiceParameter(name = "path", description = "Path to which to write the content", baseType = "STRING") String path, // $NON-NLS-1$
        @BrilabexServiceParameter(name = "collection", description = "Collection name you wish to export (optional)", baseType = "STRING") String collection, // $NON-NLS-1$
        @BrilabexServiceParameter(name = "tags", description = "Tags (optional)", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags, // $NON-NLS-1$
        @BrilabexServiceParameter(name = "startDate", description = "Date and time from which to export entities by their last modified date (optional)", baseType = "DATETIME") DateTime startDate,
        @BrilabexServiceParameter(name = "endDate", description = "Date and time to which to export entities by their last modified date (optional)", baseType = "DATETIME") DateTime endDate,
        @BrilabexServiceParameter(name = "projectName", description = "Project name (optional)", baseType="PROJECTNAME") String projectName, // $NON-NLS-1$
        @BrilabexServiceParameter(name = "includeDependents", description = "Include dependent projects (optional)", baseType = "BOOLEAN", aspects= { "defaultValue:false" }) Boolean includeDependents,
        @BrilabexServiceParameter(name = "exportMatchingModelTags", description = "Export Matching Model Tags ", baseType = "BOOLEAN", aspects = {"defaultValue:true"}) Boolean exportMatchingModelTags 
        ) throws Exception
    {
        // Repository name is required; null or empty is rejected as a bad request before any
        // lookup.
        if (StringUtilities.isNullOrEmpty(repositoryName)) {
            throw new InvalidRequestException("File Repository Must Be Specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);    // $NON-NLS-1$            
        }

        // The thing is cast to IRepository straight away, so a name that resolves to a thing of
        // another kind fails with a ClassCastException rather than the not-found error below.
        IRepository fileRepo = (IRepository)ThingManager.getInstance().getEntity(repositoryName);        
        if(fileRepo == null)
        {
            throw new InvalidRequestException("File Repository [" + repositoryName + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);    
        }	
		// Null is treated as the declared service default of true, which selects the stricter
		// matches test in getEntitiesToExport.
		if(null == exportMatchingModelTags) {
			exportMatchingModelTags = true;
		}
        
        // The project name is UTF8 path-encoded before setPath appends it, so the folder name is
        // safe as one path component; with no path and project Demo the export folder is the
        // encoded Demo.
        path = setPath(path, PathComponentEncoder.encode(projectName, "UTF8"));
            
        // Every written file lives under the repository root joined with the computed path, and
        // validatePath runs on that result before any directory is created.
        String basePath = PathUtilities.concatPaths(fileRepo.getRootPath(), path);        
        PathUtilities.validatePath(basePath);    
    
        File file = new File(basePath);
        if(!file.exists()) {
            // mkdirs creates any missing parents too; a false result with the folder still missing
            // is reported as an exception, so no entity is written to a folder that failed to
            // appear.
            boolean created = file.mkdirs();
            if(!created) {
                throw new Exception("Failed to make parent directory structure [path: " + file.getAbsolutePath() + "]");    // $NON-NLS-1$ // $NON-NLS-2$
            }
        }
       
        //export entities based on the collection provided
        if(StringUtilities.isNonEmpty(collection)) {
            // The collection argument picks one manager by its collection name; an unknown name
            // becomes a 404 rather than an empty export.
            BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionName(collection);
            if(manager == null) {
                throw new InvalidRequestException("Entity Type [" + collection + "] Not Found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);		            
            }
            
            // Entity selection finishes before any file is written, so a permission failure inside
            // selection leaves the target folder without files from this call.
            Map<BaseManager, List<RootEntity>>managerEntityMap = getEntitiesToExport(manager, tags, startDate, endDate, projectName, includeDependents,exportMatchingModelTags);
            writeFiles(managerEntityMap, basePath);
            
            //audit export
            audit(SOURCE_CONTROL_ENTITY_EXPORT_AUDIT_KEY);
        }
        else {        	
            // With no collection named, every registered manager is scanned and each collection
            // type gets its own subfolder under basePath.
            Map<BaseManager, List<RootEntity>>managerEntityMap = getEntitiesToExport(BrilaBexEntityManager.getInstance().getEntityManagers().values(), tags, startDate, endDate, projectName, includeDependents, exportMatchingModelTags);
            writeFiles(managerEntityMap, basePath);
            
            //audit export
            audit(SOURCE_CONTROL_ENTITY_EXPORT_AUDIT_KEY);
        } 
    }
    
    // Older zip signature without exportMatchingModelTags; it forwards true, matching the default
    // the newer overload applies to null.
    @BrilabexExtensionApiMethod(since={6,6}, deprecatedSince={8,5,1})
    public String ExportSourceControlledEntitiesToZipFile(String repositoryName, String path, String name, String collection, TagCollection tags, DateTime startDate, DateTime endDate, String projectName, Boolean includeDependents) throws Exception
    {
        return ExportSourceControlledEntitiesToZipFile(repositoryName, path, name, collection, tags, startDate, endDate, projectName, includeDependents, true);
    }
    
    @BrilabexExtensionApiMethod(since={8,5,1})
    @BrilabexServiceDefinition(name = "ExportSourceControlledEntitiesToZipFile", description = "Export a list of entities for source control", aspects={"isAsync:true"}, category="Exports")
    @BrilabexServiceResult(name = "result", description = "Path to exported entities", baseType = "HYPERLINK")
    public String ExportSourceControlledEntitiesToZipFile(
        @BrilabexServiceParameter(name = "repositoryName", description = "File repository to which to export the content", baseType = "THINGNAME", aspects = {"thingTemplate:FileRepository"}) String repositoryName, // $NON-NLS-1$
        @BrilabexServiceParameter(name = "path", description = "Path to which to write the content", baseType = "STRING") String path, // $NON-NLS-1$
        @BrilabexServiceParameter(name = "name", description = "File name to which to write the content", baseType = "STRING") String name, // $NON-NLS-1$
        @BrilabexServiceParameter(name = "collection", description = "Collection name you wish to export (optional)", baseType = "STRING") String collection, // $NON-NLS-1$
        @BrilabexServiceParameter(name = "tags", description = "Tags (optional)", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags, // $NON-NLS-1$
        @BrilabexServiceParameter(name = "startDate", description = "Date and time from which to export entities by their last modified date (optional)", baseType = "DATETIME") DateTime startDate,
        @BrilabexServiceParameter(name = "endDate", description = "Date and time to which to export entities by their last modified date (optional)", baseType = "DATETIME") DateTime endDate,
        @BrilabexServiceParameter(name = "projectName", description = "Project name", baseType="PROJECTNAME") String projectName, // $NON-NLS-1$
        @BrilabexServiceParameter(name = "includeDependents", description = "Include dependent projects", baseType = "BOOLEAN", aspects= { "defaultValue:false" }) Boolean includeDependents,
        @BrilabexServiceParameter(name = "exportMatchingModelTags", description = "Export Matching Model Tags ", baseType = "BOOLEAN", aspects = {"defaultValue:true"}) Boolean exportMatchingModelTags
        ) throws Exception
    {
        // Same repository checks as the folder export: empty name gives a bad request, an unknown
        // name gives not found.
        if (StringUtilities.isNullOrEmpty(repositoryName)) {
            throw new InvalidRequestException("File Repository Must Be Specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);    // $NON-NLS-1$            
        }
        
        IRepository fileRepo = (IRepository)ThingManager.getInstance().getEntity(repositoryName);
        if(fileRepo == null)
        {
            throw new InvalidRequestException("File Repository [" + repositoryName + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);    // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$            
        }
        
		if(null == exportMatchingModelTags) {
			exportMatchingModelTags = true;
		}
		
        // Archive name falls back to the project name, else to a timestamp in yyyyMMddHHmmss form;
        // with name empty and project Demo the file becomes Demo.zip.
        if(StringUtilities.isNullOrEmpty(name)) {
       	
            if(StringUtilities.isNonEmpty(projectName)) {
            	//set projectName as the name if name is not provided and projectName is specified
                name = projectName;
            }
            else {
                name = DateUtilities.formatDate(new DateTime(), "yyyyMMddHHmmss");    // $NON-NLS-1$
            }
        }
        
        //do not use path component encoder here
        path = setPath(path, null);
        
        // ZIP_EXT is always appended, so a caller passing Demo.zip gets Demo.zip.zip.
        String zipFileName = name + ZIP_EXT;     
        String basePath = PathUtilities.concatPaths(fileRepo.getRootPath(), path);
        PathUtilities.validatePath(basePath);
        
        // validatePath is applied to both the folder and the full archive path before anything
        // touches the disk.
        String zipFilePath = PathUtilities.concatPaths(basePath, zipFileName);
        PathUtilities.validatePath(zipFilePath);
        File file = new File(zipFilePath);
        // Creating the archive's parent rather than basePath also covers a name that contains
        // separators, since those add folders between basePath and the file.
        File directory = file.getParentFile();
        if(!directory.exists()) {
            boolean created = directory.mkdirs();
            if(!created) {
                throw new Exception("Failed to make parent directory structure [path: " + directory.getAbsolutePath() + "]");    // $NON-NLS-1$ // $NON-NLS-2$
            }
        }
        
        // Selection mirrors the folder export; only the writer differs, producing one archive
        // instead of a tree of files.
        if(StringUtilities.isNonEmpty(collection)) {            
            BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionName(collection);
            if(manager == null) {
                throw new InvalidRequestException("Entity Type [" + collection + "] Not Found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);		            // $NON-NLS-1$ // $NON-NLS-2$
            }
            
            Map<BaseManager, List<RootEntity>>managerEntityMap = getEntitiesToExport(manager, tags, startDate, endDate, projectName, includeDependents, exportMatchingModelTags);
            writeFilesToZip(managerEntityMap, zipFilePath);
            
            // audit export
            audit(SOURCE_CONTROL_ENTITY_EXPORT_AUDIT_KEY);
        }
        else {
            Map<BaseManager, List<RootEntity>>managerEntityMap = getEntitiesToExport(BrilaBexEntityManager.getInstance().getEntityManagers().values(), tags, startDate, endDate, projectName, includeDependents,exportMatchingModelTags);
            writeFilesToZip(managerEntityMap, zipFilePath);
            
            // audit export
            audit(SOURCE_CONTROL_ENTITY_EXPORT_AUDIT_KEY);
        }         
       
        // The returned link is the repository URL prefix, the path and the archive name joined
        // with concatPaths; for repository Repo, path exports and name Demo the pieces are
        // /FileRepositories/Repo, exports and Demo.zip.
        String urlPath = "/FileRepositories/" + repositoryName;
        String extendedPath = PathUtilities.concatPaths(urlPath, path);
        return PathUtilities.concatPaths(extendedPath, zipFileName);
    }
    
    // Wraps the single manager in a one-element list so both export forms share the same selection
    // loop.
    @SuppressWarnings("unchecked")
	private Map<BaseManager, List<RootEntity>> getEntitiesToExport(BaseManager manager, TagCollection tags, DateTime startDate, DateTime endDate, String projectName, Boolean includeDependents, boolean exportMatchingModelTags) throws Exception {
        return getEntitiesToExport(Collections.<BaseManager>singletonList(manager), tags, startDate, endDate, projectName, includeDependents, exportMatchingModelTags);
    }

    // Returns a map from manager to the entities to write, keyed only for managers that end up
    // with at least one entity; tags, project, visibility, model provider and last-modified range
    // must all pass.
    private Map<BaseManager, List<RootEntity>> getEntitiesToExport(Collection<BaseManager> managers, TagCollection tags, DateTime startDate, DateTime endDate, 
                                                                   String projectName, Boolean includeDependents, boolean exportMatchingModelTags) throws Exception 
    {                               
        Map<BaseManager, List<RootEntity>>managerEntityMap = new HashMap<BaseManager, List<RootEntity>>();
        
        for(BaseManager manager : managers) {            
            for(RootEntity rootEntity : manager.getEntityCollection().values()) {
                // A manager without a model provider contributes nothing, since the date check
                // below also requires factory to be non-null.
                IRootEntityModelProvider<?> factory = manager.getModelProvider();
				// exportMatchingModelTags chooses between the tag collection's matches and
				// matchesOR tests for the requested tags.
				boolean match = exportMatchingModelTags?	rootEntity.getTags().matches(tags):rootEntity.getTags().matchesOR(tags);
		        // Project.isProjectMatching decides project membership, taking includeDependents
		        // into account.
		        if (match && Project.isProjectMatching(rootEntity.getProjectName(), projectName, includeDependents)) {
                    try {
                        // Visibility is checked against the security context of the calling
                        // thread; entities the caller cannot see are skipped with only a trace
                        // log, so the export silently shrinks rather than failing.
                        rootEntity.checkVisibilityAuthorization(PermissionTypes.Visibility, com.brilabex.webservices.context.ThreadLocalContext.getSecurityContext());
                    } catch (Exception ex) {
                        _logger.trace("User does not have permissions to view entity {} ", rootEntity.getName());
                        continue;
                    }
                    // A Timespan built from startDate and endDate decides through containsInstant
                    // whether the entity's last modified date is in range.
                    if (factory != null && (new Timespan(startDate, endDate, "")).containsInstant(rootEntity.getLastModifiedDate())) {
                        if(rootEntity instanceof Thing) {
                            Thing thing = (Thing)rootEntity;
                            // For things, read permission is checked on each persistent instance
                            // property; an exception here is not caught in this method, so it ends
                            // the whole export call before writing starts.
                            for (PropertyDefinition propertyDefinition : ((Thing) rootEntity).getInstancePropertyDefinitions().values()) {
                                if (propertyDefinition.isPersistent()) {
                                    thing.checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyDefinition.getName(), com.brilabex.webservices.context.ThreadLocalContext.getSecurityContext(), false);
                                }
                            }
                        }
                        // Lists are created on first match, which is why managers with no selected
                        // entities never appear as keys and get no folder or log line.
                        if(!managerEntityMap.containsKey(manager)) {
                            managerEntityMap.put(manager, new ArrayList<RootEntity>());
                        }
                        managerEntityMap.get(manager).add(rootEntity);
                    }
                }
            }
        }
        return managerEntityMap;
    }    
    
    // Writes one formatted XML file per entity at basePath/collectionType/encodedName.xml; each
    // entity's failures are logged and the loop continues, so one bad entity does not stop the
    // rest.
    private void writeFiles(Map<BaseManager, List<RootEntity>>managerEntityMap, String basePath) throws Exception {

        // HashMap key order is not defined, so the order in which collections are written can vary
        // between runs.
        for(BaseManager manager : managerEntityMap.keySet()) {
            _logger.info("*** Exporting " + manager.getCollectionType().name());	// $NON-NLS-1$
            for(RootEntity rootEntity : managerEntityMap.get(manager)) {
                try {
                    _logger.info("*** Exporting " + rootEntity.getName());	// $NON-NLS-1$
                    Export.optionallyRemoveStreamProcessingAspect(rootEntity);
                
                    // Each entity gets a fresh document with an Entities root and one collection
                    // element, so every file can be read on its own.
                    Document doc = XMLUtilities.createDocument();
                    Element rootElement = createRootElement(doc);   
                    // In the folder export the universal attribute set by createRootElement is
                    // replaced with the PASSWORD option's serialized flag name; the zip writer
                    // keeps the value createRootElement gives it.
                    rootElement.setAttribute("universal", SerializationOptions.UniversalOption.PASSWORD.getSerializedFlagName());
                    doc.appendChild(rootElement);
                
                    Element collectionElement = doc.createElement(manager.getCollectionType().name());
                    rootElement.appendChild(collectionElement);

                    try {
                        // EXPORT mode together with STRIP_SECRETS is the serialization setting
                        // used for every entity, in both writers.
                        SerializationOptions options = new SerializationOptions(new SerializationOption[]{SerializationOptions.ModeOption.EXPORT, SerializationOptions.SecurityOption.STRIP_SECRETS});
                        // toXML returns a value awaited for at most 30 units of
                        // SerializationUtilities.DEFAULT_UNIT; any failure here, including running
                        // out of time, lands in the getXMLErr handler and that entity gets no
                        // file.
                        Element entityElement = rootEntity.toXML(doc, manager.getEntityType().name(), options).get(30L, SerializationUtilities.DEFAULT_UNIT);
                        // the modification timestamp is left out of the exported XML
                        entityElement.removeAttribute("lastModifiedDate");
                        collectionElement.appendChild(entityElement);
                    
                        // The file name is the entity name path-encoded as UTF8 plus .xml;
                        // getFilePath also creates the collection subfolder when it is missing.
                        String filepath = getFilePath(basePath, PathComponentEncoder.encode(rootEntity.getName(), "UTF8") + ".xml", manager.getCollectionType().name());
                        try {
                            // A write failure is logged with the entity name and the loop moves on
                            // to the next entity.
                            XMLUtilities.outputXMLDocFormatted(doc, filepath);
                        } catch (Exception docWriteErr) {
                            _logger.error("Failed to write xml export file for entity [" + rootEntity.getName() + "] : " + docWriteErr.getMessage());    // $NON-NLS-1$
                        }
                    } catch (Exception getXMLErr) {
                        _logger.error("Failed to write xml export file for entity [" + rootEntity.getName() + "] : " + getXMLErr.getMessage());                                                                        // $NON-NLS-1$
                    }
                } catch (Exception readEntityErr) {
                    // The outer handler covers the work before serialization, such as document
                    // creation; here it only logs, unlike the zip writer which rethrows.
                    _logger.error("Entity [" + rootEntity.getName() + "] cannot be loaded : " + readEntityErr.getMessage());
                }
            }
        }               
    }
    
    // Writes every selected entity as one entry collectionType/encodedName.xml in a single
    // archive; a failure before serialization aborts the whole archive, while serialization and
    // write failures only skip that entity.
    private void writeFilesToZip(Map<BaseManager, List<RootEntity>>managerEntityMap, String zipFilePath) throws Exception {
        
        // try-with-resources closes the ZipOutputStream before the FileOutputStream, and closing
        // the zip stream writes the central directory, including when the method leaves by an
        // exception.
        try (FileOutputStream zipTarget = new FileOutputStream(zipFilePath); ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(zipTarget));) {
            // With DEFLATED the entries can be written without setting size and CRC first, which
            // STORED entries would require.
            out.setMethod(ZipOutputStream.DEFLATED);
            for (BaseManager manager : managerEntityMap.keySet()) {
                _logger.info("*** Exporting " + manager.getCollectionType().name());	// $NON-NLS-1$
                for (RootEntity rootEntity : managerEntityMap.get(manager)) {
                    try {
                        _logger.info("*** Exporting " + rootEntity.getName());  // $NON-NLS-1$
                        // Document layout matches writeFiles, so an entry extracted from the
                        // archive looks like a file from the folder export.
                        Export.optionallyRemoveStreamProcessingAspect(rootEntity);
                    
                        Document doc = XMLUtilities.createDocument();
                        Element rootElement = createRootElement(doc);
                        doc.appendChild(rootElement);
                    
                        Element collectionElement = doc.createElement(manager.getCollectionType().name());
                        rootElement.appendChild(collectionElement);
                        
                        try {
                            SerializationOptions options = new SerializationOptions(new SerializationOption[]{SerializationOptions.ModeOption.EXPORT, SerializationOptions.SecurityOption.STRIP_SECRETS});
                            // Waits at most 30 units of DEFAULT_UNIT; because putNextEntry comes
                            // after this call, an entity whose serialization fails adds no entry
                            // to the archive.
                            Element entityElement = rootEntity.toXML(doc, manager.getEntityType().name(), options).get(30L, SerializationUtilities.DEFAULT_UNIT);
                            // the modification timestamp is left out of the exported XML
                            entityElement.removeAttribute("lastModifiedDate");
                            collectionElement.appendChild(entityElement);
                        
                            // Entry names are relative to the archive root and always use forward
                            // slashes, as zip entry names require.
                            String filepath = getZipFilePath(PathComponentEncoder.encode(rootEntity.getName(), "UTF8") + ".xml", manager.getCollectionType().name());
                            
                            ZipEntry entry = new ZipEntry(filepath);
                            
                            // Opening the next entry closes the previous one, so each document's
                            // bytes land in its own entry; if writing the document then fails, the
                            // entry is already open and the loop continues with the next entity.
                            out.putNextEntry(entry);
                            try {
                                XMLUtilities.outputXMLDocFormatted(doc, out);
                            } catch (Exception docWriteErr) {
                                _logger.error("Failed to write xml export file for entity [" + rootEntity.getName() + "] : " + docWriteErr.getMessage());    // $NON-NLS-1$
                            }
                        } catch (Exception getXMLErr) {
                            _logger.error("Failed to write xml export file for entity [" + rootEntity.getName() + "] : " + getXMLErr.getMessage());                                                                        // $NON-NLS-1$
                        }
                    } catch (Exception readEntityErr) {
                        // Unlike writeFiles this rethrows, ending the export; the streams still
                        // close, so the archive on disk keeps the entries written so far.
                        String msg = "Entity [" + rootEntity.getName() + "] cannot be loaded : " + readEntityErr.getMessage();
                        _logger.error(msg);
                        throw new Exception(msg);
                    }
                }
            }
        }
    }
    
    // Builds the Entities root element with majorVersion, minorVersion and universal attributes;
    // callers append it to the document themselves.
    private Element createRootElement(Document doc) {
        Element rootElement = doc.createElement("Entities");

        rootElement.setAttribute("majorVersion", "9");	// $NON-NLS-1$ // $NON-NLS-2$
        rootElement.setAttribute("minorVersion", "3");	// $NON-NLS-1$ // $NON-NLS-2$
        rootElement.setAttribute("universal", "");
        return rootElement;
    }
    
    // Builds basePath/collectionName/fileName with one slash at each join and creates the
    // collection folder on the way; with /repo/out, Pump.xml and Things it returns
    // /repo/out/Things/Pump.xml.
    private String getFilePath(String basePath, String fileName, String collectionName) {
        // Adds a slash only when missing, so /repo/out/ and /repo/out both yield /repo/out/Things.
        if(!basePath.endsWith("/")) {	// $NON-NLS-1$
            basePath += "/";			// $NON-NLS-1$
        }    
    
        basePath += collectionName;
        
        // The result of mkdirs is not checked; if the folder still does not exist, the later XML
        // write fails and is logged for that entity.
        File directory = new File(basePath);
        if(!directory.exists()) {
            directory.mkdirs();
        }
        
        // Handles a collection name that already ends in a slash, so no doubled separator appears
        // before the file name.
        if(basePath.endsWith("/")) {	// $NON-NLS-1$
            basePath += fileName;	
        }
        else {
            basePath += "/" + fileName;	// $NON-NLS-1$
        }
        
        return basePath;
    }
    
    // Builds an archive-relative entry name; Things and Pump.xml give Things/Pump.xml.
    private String getZipFilePath(String fileName, String collectionName) {
        String basePath = collectionName + "/" + fileName;
        
        // A leading slash appears only when collectionName is empty, as in /Pump.xml, and is
        // stripped so the entry sits at the archive root as Pump.xml.
        if(basePath.startsWith("/")) {
            basePath = basePath.substring(1);
        }
        
        return basePath;
    }
    
    // Imports every entity file under an existing repository folder, optionally limited to the
    // names and types listed in entityFilter.
    @BrilabexServiceDefinition(name = "ImportSourceControlledEntities", description = "Import entities from source control", aspects = {"isAsync:true"}, category="Imports")
    public void ImportSourceControlledEntities(
        @BrilabexServiceParameter(name = "repositoryName", description = "File repository from which to import the content", baseType = "THINGNAME", aspects = {"thingTemplate:FileRepository"}) String repositoryName, // $NON-NLS-1$
        @BrilabexServiceParameter(name = "path", description = "Path from which to read the content", baseType = "STRING") String path,									   // $NON-NLS-1$
        @BrilabexServiceParameter(name = "useDefaultDataProvider", description = "Use the default data provider", baseType = "BOOLEAN", aspects = {"defaultValue:true"}) Boolean useDefaultDataProvider,                   // $NON-NLS-1$
        @BrilabexServiceParameter(name = "withSubsystems", description = "Include subsystems in the import", baseType = "BOOLEAN", aspects = {"defaultValue:false"}) Boolean withSubsystems,                              // $NON-NLS-1$
        @BrilabexServiceParameter(name = "entityFilter", description = "Import only these entities", baseType = "INFOTABLE",aspects = {"dataShape:EntityDifference"}) InfoTable entitiesToFilter,                               // $NON-NLS-1$
        @BrilabexServiceParameter(name = "overwritePropertyValues", description = "Overwrite with property values from the import file", baseType = "BOOLEAN", aspects = {"defaultValue:true"}) Boolean overwritePropertyValues	// $NON-NLS-1$
        ) throws Exception
    {        
        // Null arguments take the same defaults the service declares: default data provider on,
        // subsystems off, property values overwritten.
        if(useDefaultDataProvider == null) {
            useDefaultDataProvider = true;
        }

        if(withSubsystems == null) {
            withSubsystems = false;
        }
        
        if(overwritePropertyValues == null) {
            overwritePropertyValues = true;
        }

        if (StringUtilities.isNullOrEmpty(repositoryName)) {
            throw new InvalidRequestException("File Repository Must Be Specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);    // $NON-NLS-1$            
        }
        
        IRepository fileRepo = (IRepository)ThingManager.getInstance().getEntity(repositoryName);        
        if(fileRepo == null)
        {
            throw new InvalidRequestException("File Repository [" + repositoryName + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);    // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$            
        }
        
        // Unlike export, import never creates folders; the path must already exist and be a
        // directory, or the call fails before the Importer is built.
        String basePath = PathUtilities.concatPaths(fileRepo.getRootPath(), path);        
        PathUtilities.validatePath(basePath);    
    
        File file = new File(basePath);
        if(!file.exists()) {
            throw new Exception("Parent directory structure does not exist [path: " + file.getAbsolutePath() + "]");    // $NON-NLS-1$ // $NON-NLS-2$
        }
        if(!file.isDirectory()) {
            throw new Exception("Path is not a directory [path: " + file.getAbsolutePath() + "]");    // $NON-NLS-1$ // $NON-NLS-2$
        }
        
		Importer importer = new Importer();
		
		// An empty filter collection is passed when no table is given, so processFolder always
		// receives a non-null filter.
		EntityReferenceCollection filterEntities = new EntityReferenceCollection();
		if(entitiesToFilter != null) {
			
			for(ValueCollection row : entitiesToFilter.getRows()) {
				
				// The type is read from entityType and falls back to type, so rows in either
				// column layout are accepted; the entity name always comes from the name column.
				String type = row.getStringValue("entityType");
				if(type == null) {
					type = row.getStringValue("type");
				}
				
				filterEntities.add(new EntityReference(row.getStringValue("name"), type));
			}
		}
		
		// The audit entry is written only after processFolder returns, so a failed import leaves
		// no import audit record.
		importer.processFolder(file, useDefaultDataProvider, withSubsystems, filterEntities, overwritePropertyValues);

        // audit import
        audit(SOURCE_CONTROL_ENTITY_IMPORT_AUDIT_KEY);
    }

    // Reads the folder's entities without applying them and returns one row per difference, using
    // the EntityDifference data shape, the same shape the import filter accepts.
    @BrilabexServiceDefinition(name = "DiffSourceControlledEntities", description = "Get the differences of entities from source control", category="Imports")
    @BrilabexServiceResult(name = "result", description = "Entity differences", baseType = "INFOTABLE", aspects = { "dataShape:EntityDifference" })
    public InfoTable DiffSourceControlledEntities(
            @BrilabexServiceParameter(name = "repositoryName", description = "File repository from which to import the content", baseType = "THINGNAME", aspects = {"thingTemplate:FileRepository"}) String repositoryName, // $NON-NLS-1$
            @BrilabexServiceParameter(name = "path", description = "Path from which to read the content", baseType = "STRING") String path,									   // $NON-NLS-1$
            @BrilabexServiceParameter(name = "withSubsystems", description = "Include subsystems in the import", baseType = "BOOLEAN", aspects = {"defaultValue:false"}) Boolean withSubsystems // $NON-NLS-1$
            ) throws Exception
    {
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityDifference");
        ImportedEntityCollection importedEntities = getImportedEntityCollection(repositoryName, path);
        // A null withSubsystems counts as false here; the subsystem group is emptied and stored
        // back so its differences are left out of the result.
        if(!Boolean.TRUE.equals(withSubsystems)) {
            // Remove subsystems
            RootEntityCollection subsystems = importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.Subsystems);
            subsystems.clear();
            importedEntities.put(RelationshipTypes.BrilabexRelationshipTypes.Subsystems, subsystems);
        }
        
        // Rows from every entity group are appended in the map's own order; this result is not
        // sorted.
        for(RootEntityCollection entities : importedEntities.values()) {
            result.addRowsFrom(entities.getEntityDifferences().toInfoTable(), false);
        }
        return result;
    }
    
    // Same comparison as DiffSourceControlledEntities, but each group's differences go through
    // toSimpleInfoTable into the EntityReferenceWithDescription shape and the rows are sorted.
    @BrilabexServiceDefinition(name = "GetSourceControlledEntitiesDiff", description = "Get the differences of entities from source control", category="Imports")
    @BrilabexServiceResult(name = "result", description = "Entity differences", baseType = "INFOTABLE", aspects = { "dataShape:EntityReferenceWithDescription" })
    public InfoTable GetSourceControlledEntitiesDiff(
            @BrilabexServiceParameter(name = "repositoryName", description = "File repository from which to import the content", baseType = "THINGNAME", aspects = {"thingTemplate:FileRepository"}) String repositoryName, // $NON-NLS-1$
            @BrilabexServiceParameter(name = "path", description = "Path from which to read the content", baseType = "STRING") String path,									   // $NON-NLS-1$
            @BrilabexServiceParameter(name = "withSubsystems", description = "Include subsystems in the import", baseType = "BOOLEAN", aspects = {"defaultValue:false"}) Boolean withSubsystems // $NON-NLS-1$
            ) throws Exception
    {
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityReferenceWithDescription");
        ImportedEntityCollection importedEntities = getImportedEntityCollection(repositoryName, path);
        if(!Boolean.TRUE.equals(withSubsystems)) {
            // Remove subsystems
            RootEntityCollection subsystems = importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.Subsystems);
            subsystems.clear();
            importedEntities.put(RelationshipTypes.BrilabexRelationshipTypes.Subsystems, subsystems);
        }

        // Rows from all groups are appended first and sorted once afterwards.
        for(RootEntityCollection entities : importedEntities.values()) {
            result.addRowsFrom(entities.getEntityDifferences().toSimpleInfoTable(), false);
        }
        
        // Sort keys apply in the order added: rows are ordered by type ascending, then by name
        // ascending within a type.
        SortCollection sorters = new SortCollection();
        GenericSorter typeSort = new GenericSorter("type", true);
        sorters.addSort(typeSort);
        GenericSorter nameSort = new GenericSorter("name", true);
        sorters.addSort(nameSort);
        
        result.sortRows(sorters);
        return result;
    }
    
    // Shared front half of the two diff services: same repository, path-validation and directory
    // checks as import, then the Importer only collects the folder's entities and returns them
    // grouped.
    private ImportedEntityCollection getImportedEntityCollection(String repositoryName, String path) throws InvalidRequestException, Exception {
        if (StringUtilities.isNullOrEmpty(repositoryName)) {
            throw new InvalidRequestException("File Repository Must Be Specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);    // $NON-NLS-1$            
        }
        
        IRepository fileRepo = (IRepository)ThingManager.getInstance().getEntity(repositoryName);        
        if(fileRepo == null)
        {
            throw new InvalidRequestException("File Repository [" + repositoryName + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);    // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$            
        }
        
        String basePath = PathUtilities.concatPaths(fileRepo.getRootPath(), path);        
        PathUtilities.validatePath(basePath);    
    
        File file = new File(basePath);
        if(!file.exists()) {
            throw new Exception("Parent directory structure does not exist [path: " + file.getAbsolutePath() + "]");    // $NON-NLS-1$ // $NON-NLS-2$
        }
        if(!file.isDirectory()) {
            throw new Exception("Path is not a directory [path: " + file.getAbsolutePath() + "]");    // $NON-NLS-1$ // $NON-NLS-2$
        }

        Importer importer = new Importer();
        return importer.getEntitiesToImport(file);
    }
    
    // Picks the export folder: with no path it uses the project name, else a timestamp in
    // yyyyMMddHHmmss form; with a path it appends the project when given, so exports plus Demo are
    // joined by concatPaths.
    private String setPath(String path, String projectName) {
        if(StringUtilities.isNullOrEmpty(path)) {
            if(StringUtilities.isNonEmpty(projectName)) {
            	//set projectName as path if path is not provided and projectName is specified
                path = projectName;
            }
            else {
                // The timestamp comes from the current time, so two calls within the same second
                // without path or project choose the same folder.
                path = DateUtilities.formatDate(new DateTime(), "yyyyMMddHHmmss");    // $NON-NLS-1$
            }
        }
        else {
            //append projectName to path
        	if (StringUtilities.isNonEmpty(projectName)) {
        		path = PathUtilities.concatPaths(path, projectName);
        	}
        }
         
        return path;
    }
    
    // Package-private helper that records one ImportExport audit entry for the key, with an empty
    // ValueCollection as details, only when the audit subsystem allows that category and key.
    void audit(String auditKey) {
        if ( AuditSubsystem.isAuditEntryAllowed("audit.AuditCategory.ImportExport", auditKey) ) {
            AuditEntry audit = new AuditEntry("audit.AuditCategory.ImportExport", auditKey, new ValueCollection());
            AuditSubsystem.getSubsystemInstance().insertAudit(audit);
        }
    }
}
