/*
 * Brings the graph database to a usable state at startup. Inside one transaction, a root node with
 * no relationships is treated as a new database: it gets its name, type and version, then the
 * system entities are imported and default permissions are granted. Otherwise a super-user context
 * is set, and the system entities are imported again only when the stored schema version differs
 * from the one this code writes. Both paths log version information. The import step skips
 * collections and accounts that already exist, so it can be repeated on an existing database.
 */
package com.brilabex.system.initialization;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.ResourceLoader;
import com.brilabex.contentmanagement.Import;
import com.brilabex.contentmanagement.ImportProcessor;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.contentmanagement.JSONDataImportProcessor;
import com.brilabex.contentmanagement.XmlEntityUnmarshaller;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.persistence.neo4j.factories.entities.UserFactory;
import com.brilabex.persistence.neo4j.relationships.Neo4JRelationships;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.groups.Group;
import com.brilabex.security.permissions.IDesignTimeSecurable;
import com.brilabex.security.permissions.IVisibilitySecurable;
import com.brilabex.security.permissions.Permission;
import com.brilabex.security.users.User;
import com.brilabex.system.GraphDatabaseServiceManager;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.GroupManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.PasswordPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Transaction;
import org.slf4j.Logger;
import org.w3c.dom.Document;

/**
 * Meant to be used once per startup through checkSystemInitializationStatus; the other public
 * method, checkSchemaVersion, expects an open transaction and a super-user context.
 */
public class GraphDatabaseInitializer {
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(GraphDatabaseInitializer.class);
	/**
	 * Graph service taken from the manager at construction; every node change below runs against
	 * it inside the transaction opened by checkSystemInitializationStatus.
	 */
	private GraphDatabaseService _neo = null;



	/**
	 * Keeps only the graph service; the root node is always read from the
	 * GraphDatabaseServiceManager singleton, not from this argument.
	 */
	public GraphDatabaseInitializer(GraphDatabaseServiceManager gdsm){
		_neo = gdsm.getGraphDatabaseService();
	}
	
	
	/**
	 * Throws when any step fails, with the original message prefixed, so the caller can stop
	 * startup.
	 */
	public void checkSystemInitializationStatus() throws Exception {		
        boolean bIsInitialized = false;
        
		// All writes from initialization or re-import share this transaction, so a failure before
		// tx.success() rolls all of them back in finish().
		Transaction tx = _neo.beginTx();
		try {
			
			Node rootNode = GraphDatabaseServiceManager.getInstance().getRootNode();
			// hasRelationship() with no argument is true if the root has a relationship of any
			// type. A new database has none, while the import creates a relationship for each
			// top-level collection.
			bIsInitialized = rootNode.hasRelationship();
			
			if (!bIsInitialized) {
				initializeSystemData(_neo);
				_logger.info("Brilabex database initialization completed...");
			}
			else {
		        // set system context
		        ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
                // check schema version
                 checkSchemaVersion(_neo);
			}
			
			logVersionInformation(rootNode);
				
			// Marks the transaction for commit; reached only if every step above returned without
			// throwing.
			tx.success();		
		}
		catch (Exception ex) {
			String msg = "ERROR checking system initialization : " + ex.getMessage();
			throw(new Exception(msg));
		}
		finally {
			// In finally so the transaction is always closed; without the success() call above,
			// finish() rolls it back.
			tx.finish();		
		}		
	}
	
	/**
	 * The parameter hides the field of the same name; the root node is read from the singleton, so
	 * callers must have a transaction open.
	 */
	public void checkSchemaVersion(GraphDatabaseService _neo) throws Exception {
        // A database that never stored schemaVersion gives the default 0, so the import below
        // runs. Example: a stored 803 skips it, and a stored 802 or a missing value triggers it.
        int schemaVersion = (Integer) GraphDatabaseServiceManager.getInstance().getRootNode().getProperty("schemaVersion", 0);
        // check the schema version to see if we need to do additional processing
        if(schemaVersion != 803) {
            // Re-import is safe on existing data because importSystemEntities adds only missing
            // collection nodes and accounts. After a complete import, setVersionInformation writes
            // 803, so the next start skips this.
            importSystemEntities(_neo);
        }
	}

	
	/**
	 * The schemaVersion written here must equal the constant checked in checkSchemaVersion, or
	 * every start would run the import again. The major and minor versions are stored as strings,
	 * the schema version as an integer.
	 */
	private void setVersionInformation(Node node) throws Exception{
		node.setProperty("schemaVersion", 803);
		node.setProperty("majorVersion", "6");
		node.setProperty("minorVersion", "0");		
	}
	
	/**
	 * Only schemaVersion comes from the database; the other values are fixed text. After a new
	 * install or a complete import the logged schemaVersion is 803.
	 */
	private void logVersionInformation(Node node) throws Exception{
		_logger.info("majorVersion = 6");
		_logger.info("minorVersion = 0");
		_logger.info("revision = 0");
		_logger.info("build = b452");
		_logger.info("schemaVersion = " + node.getProperty("schemaVersion", 0));
	}
	
	/**
	 * Runs only on a new database, after importSystemEntities has created the Administrator
	 * account. Every error is logged and not rethrown, so initialization still commits without
	 * permissions.
	 */
	private void assignDefaultPermissions(GraphDatabaseService _neo) throws Exception {
		
		try {
	        // Lookups by name. If any of these is null, the first call on it throws and is caught
	        // by the handler below.
	        User xUser = UserUtilities.findUserDirect("Administrator");
	        Group xGroupAdministrator = GroupManager.getInstance().getEntityDirect("Administrators");
	        Group xGroupSecurityAdmins = GroupManager.getInstance().getEntityDirect("SecurityAdministrators");
	        Group xGroupDevelopers = GroupManager.getInstance().getEntityDirect("Developers");
	        Group xGroupUsers = GroupManager.getInstance().getEntityDirect("Users");
	        
	        // Administrator joins three groups but not Users. The SecurityAdministrators group is
	        // used only for this membership and gets no collection permissions.
	        xUser.addGroup(xGroupAdministrator);
	        xUser.addGroup(xGroupSecurityAdmins);
	        xUser.addGroup(xGroupDevelopers);

	        IDesignTimeSecurable collectionDesignTimePermissions;
	        IVisibilitySecurable collectionVisibilityPermissions;
	        

	        // update permissions for all existing collections
	        HashMap<String, BaseManager> entityManagers = BrilaBexEntityManager.getInstance().getEntityManagers();
	        // One pass per registered manager. Each collection is cast to both securable
	        // interfaces; a collection that implements neither throws a ClassCastException and
	        // stops the loop for the remaining managers.
	        for(BaseManager manager : entityManagers.values()) {
	            
	            // Grants per collection: Create, Read and Update to Administrators and Developers,
	            // Delete to Administrators only, and Read to Users for the seven collection types
	            // checked below.
	            collectionDesignTimePermissions = ((IDesignTimeSecurable)manager.getEntityCollection());
	            
	            // add API permissions
	            collectionDesignTimePermissions.addDesignTimePermission(com.brilabex.security.permissions.PermissionTypes.Create, new Permission(new EntityReference(xGroupAdministrator), true));
	            collectionDesignTimePermissions.addDesignTimePermission(com.brilabex.security.permissions.PermissionTypes.Create, new Permission(new EntityReference(xGroupDevelopers), true));
	            collectionDesignTimePermissions.addDesignTimePermission(com.brilabex.security.permissions.PermissionTypes.Read, new Permission(new EntityReference(xGroupAdministrator), true));
	            collectionDesignTimePermissions.addDesignTimePermission(com.brilabex.security.permissions.PermissionTypes.Read, new Permission(new EntityReference(xGroupDevelopers), true));
	            
	            // let the Users group read dashboards, styles, states, media, menus, mashups and data shapes
	            if(manager.getCollectionType() == BrilabexRelationshipTypes.Dashboards || 
	            		manager.getCollectionType() == BrilabexRelationshipTypes.StyleDefinitions || 
	            		manager.getCollectionType() == BrilabexRelationshipTypes.StateDefinitions ||
	            		manager.getCollectionType() == BrilabexRelationshipTypes.MediaEntities ||
	            		manager.getCollectionType() == BrilabexRelationshipTypes.Menus ||
	            		manager.getCollectionType() == BrilabexRelationshipTypes.Mashups ||
	            		manager.getCollectionType() == BrilabexRelationshipTypes.DataShapes) {
	                // Users get Read only on these seven presentation and modelling collections.
	                // Any other collection type stays hidden from that group at design time.
	                collectionDesignTimePermissions.addDesignTimePermission(com.brilabex.security.permissions.PermissionTypes.Read, new Permission(new EntityReference(xGroupUsers), true));
	            }	
	            
	            collectionDesignTimePermissions.addDesignTimePermission(com.brilabex.security.permissions.PermissionTypes.Update, new Permission(new EntityReference(xGroupAdministrator), true));
	            collectionDesignTimePermissions.addDesignTimePermission(com.brilabex.security.permissions.PermissionTypes.Update, new Permission(new EntityReference(xGroupDevelopers), true));
	            
	            // Delete is the one design-time right that Developers do not receive.
	            collectionDesignTimePermissions.addDesignTimePermission(com.brilabex.security.permissions.PermissionTypes.Delete, new Permission(new EntityReference(xGroupAdministrator), true));
	            
	            // add visibility permissions
                collectionVisibilityPermissions = ((IVisibilitySecurable)manager.getEntityCollection());

                // add permissions for the Development organization to Visibility
                collectionVisibilityPermissions.addVisibilityPermission(com.brilabex.security.permissions.PermissionTypes.Visibility, new Permission(new EntityReference("Development", BrilabexRelationshipTypes.Organization), true));
                // add permissions for the Everyone organization to Visibility
                collectionVisibilityPermissions.addVisibilityPermission(com.brilabex.security.permissions.PermissionTypes.Visibility, new Permission(new EntityReference("Everyone", BrilabexRelationshipTypes.Organization), true));

                // add permissions for Everyone to view dashboards, styles, states, media, menus, mashups and data shapes
                if(manager.getCollectionType() == BrilabexRelationshipTypes.Dashboards || 
                		manager.getCollectionType() == BrilabexRelationshipTypes.StyleDefinitions || 
                		manager.getCollectionType() == BrilabexRelationshipTypes.StateDefinitions  ||
                		manager.getCollectionType() == BrilabexRelationshipTypes.MediaEntities ||
                		manager.getCollectionType() == BrilabexRelationshipTypes.Menus ||
                		manager.getCollectionType() == BrilabexRelationshipTypes.Mashups ||
                		manager.getCollectionType() == BrilabexRelationshipTypes.DataShapes) {
                    // Everyone is already added for every collection just above; this branch adds
                    // the same Visibility grant again for the seven listed types.
                    collectionVisibilityPermissions.addVisibilityPermission(com.brilabex.security.permissions.PermissionTypes.Visibility, new Permission(new EntityReference("Everyone", BrilabexRelationshipTypes.Organization), true));
                }                
	            
	        }
	    }


		catch (Exception ePermissions) {
            // Only the message is logged, not the stack trace.
            _logger.error("Unable to assign default permissions: " + ePermissions.getMessage());
		}
	}
	
	/**
	 * Expects a super-user context on the thread; both callers set one first. Each step checks for
	 * existing data, so the method also serves schema upgrades.
	 */
	private void importSystemEntities(GraphDatabaseService _neo) throws Exception {
		// import system entities
        try {
            // create top level collections
            SecurityContext savedContext = SecurityContext.createSuperUserContext();
            RelationshipType dataRelationshipType;
            Node nTopLevelNode;
            Node rootNode = GraphDatabaseServiceManager.getInstance().getRootNode();
            // Creates one collection node for each top-level relationship type, linked from the
            // root by that type. A type the root already has is skipped, so repeated runs add only
            // new collection types.
            for(BrilabexRelationshipTypes relType : BrilabexRelationshipTypes.values()) {
                if(relType.isTopLevelEntityCollection() == true) {
                	dataRelationshipType = Neo4JRelationships.getEntityRelationshipType(relType);
                    if (!rootNode.hasRelationship(dataRelationshipType)) {
                    	nTopLevelNode = _neo.createNode();
                    	nTopLevelNode.setProperty("name", relType.name());
                        nTopLevelNode.setProperty("description", relType.name());
                        nTopLevelNode.setProperty("type", relType.code());
                        nTopLevelNode.setProperty("isTopLevelCollection", Boolean.valueOf(true));
                        rootNode.createRelationshipTo(nTopLevelNode, dataRelationshipType);
                        // Owner is the super-user context serialized to JSON text.
                        nTopLevelNode.setProperty("owner", JSONUtilities.writeJSON(savedContext.toJSON()));
                    }
                }
            }

            // Collections are loaded after the nodes above exist, so a newly added top-level type
            // is included.
            BrilaBexEntityManager.getInstance().initializeCollections(false);
            
            RootEntityCollection entityCollection;
            // Runs in the managers' given order, so entities of earlier managers are prepared
            // before entities of later ones.
            for(BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            	entityCollection = manager.getEntityCollection();
            	for(Object entity : entityCollection.values()) {
                    ((RootEntity)entity).preInitializeEntity();
            	}
            }

            // first create the accounts the system needs
            
            // add system account SuperUser
            if (UserUtilities.findUserDirect("SuperUser") == null) {
                // SuperUser is created only if missing. Its Settings table has password and
                // language fields and one row with an empty password and language "en".
                User u = new User();
                u.setName("SuperUser");
                u.setDescription("SuperUser");
                u.setEnabled(true);
                ConfigurationTable t = new ConfigurationTable();
                t.setName("Settings");
                t.addField(new FieldDefinition("password",BaseTypes.PASSWORD));
                t.addField(new FieldDefinition("language", BaseTypes.STRING));
                u.getConfigurationData().put("Settings", t);
                ValueCollection row = new ValueCollection();
                for(FieldDefinition f : t.getDataShape().getFields().values()) {
                    row.put(f.getName(), new StringPrimitive(""));
                }
                // Each field was first set to an empty StringPrimitive by the loop above; password
                // and language are then replaced with typed values.
                row.put("password",new PasswordPrimitive(""));
                row.put("language", new StringPrimitive("en"));
                t.addRow(row);
                // isSystemObject marks SuperUser and System, while Administrator gets
                // isEditableSystemObject instead.
                u.getAspects().put("isSystemObject", new BooleanPrimitive(true));
                u.setOwner(new EntityReference("SuperUser", BrilabexRelationshipTypes.User));
                UserFactory factory = new UserFactory();
                // Stored in the graph first, then cached by name in the user collection, so later
                // findUserDirect calls and assignDefaultPermissions can see it.
                factory.toStorage(u);
                UserManager.getInstance().getEntityCollection().put(u.getName(), u);
            }

            // create the system admin
            // add system account Administrator
            if (UserUtilities.findUserDirect("Administrator") == null) {
                // Same structure as SuperUser, and also owned by SuperUser.
                User u = new User();
                u.setName("Administrator");
                u.setDescription("Administrator");
                u.setEnabled(true);
                ConfigurationTable t = new ConfigurationTable();
                t.setName("Settings");
                t.addField(new FieldDefinition("password",BaseTypes.PASSWORD));
                t.addField(new FieldDefinition("language", BaseTypes.STRING));
                u.getConfigurationData().put("Settings", t);
                ValueCollection row = new ValueCollection();
                for(FieldDefinition f : t.getDataShape().getFields().values()) {
                    row.put(f.getName(), new StringPrimitive(""));
                }
                // Administrator is the only account given a non-empty initial password: the one of
                // AdministratorUserSettings.InitialPassword in platform-settings.json.
                row.put("password",new PasswordPrimitive(new String(PlatformSettings.getInstance().getInitialAdministratorPassword())));
                row.put("language", new StringPrimitive("en"));
                t.addRow(row);
                u.getAspects().put("isEditableSystemObject", new BooleanPrimitive(true));
                u.setOwner(new EntityReference("SuperUser", BrilabexRelationshipTypes.User));
                UserFactory factory = new UserFactory();
                factory.toStorage(u);
                UserManager.getInstance().getEntityCollection().put(u.getName(), u);
            }

            // add system account System
             if (UserUtilities.findUserDirect("System") == null) {
                // Third built-in account, built like SuperUser with an empty password.
                User u = new User();
                u.setName("System");
                u.setDescription("System");
                u.setEnabled(true);
                ConfigurationTable t = new ConfigurationTable();
                t.setName("Settings");
                t.addField(new FieldDefinition("password",BaseTypes.PASSWORD));
                t.addField(new FieldDefinition("language", BaseTypes.STRING));
                u.getConfigurationData().put("Settings", t);
                ValueCollection row = new ValueCollection();
                for(FieldDefinition f : t.getDataShape().getFields().values()) {
                    row.put(f.getName(), new StringPrimitive(""));
                }
                row.put("password",new PasswordPrimitive(""));
                row.put("language", new StringPrimitive("en"));
                t.addRow(row);
                u.getAspects().put("isSystemObject", new BooleanPrimitive(true));
                u.setOwner(new EntityReference("SuperUser", BrilabexRelationshipTypes.User));
                UserFactory factory = new UserFactory();
                factory.toStorage(u);
                UserManager.getInstance().getEntityCollection().put(u.getName(), u);
            }

            // add pre-build elements from import
            // create doc
            Document docDefaults = ResourceLoader.loadResourceAsXML(this,"/com/brilabex/system/initialization/resources/DefaultEntities.xml");
            // The import-active flag is set only around the XML import and cleared right after it.
            // The JSON data import below runs with the flag cleared.
            ThreadLocalContext.setImportActive(true);
            ImportedEntityCollection importedEntityCollections = Import.parseImportDocument(new XmlEntityUnmarshaller(docDefaults));
            ImportProcessor importer = new ImportProcessor();
            // Processes the entity collections parsed from DefaultEntities.xml.
            importer.processImport(importedEntityCollections,false, true, null, false, false, false);
            ThreadLocalContext.setImportActive(false);

            // Written only after everything above succeeded. If any step throws, the stored
            // version stays unchanged and checkSchemaVersion retries the import on the next start.
            setVersionInformation(rootNode);
        }
        catch (Exception eImport) {
            // Failures here are logged, not rethrown, so the default data below is still
            // attempted.
            _logger.error("Unable to import default entities: " + eImport.getMessage());
        }
        
		// add default data
        try {
            // Runs even if the entity import failed, reading DefaultData.json from the classpath;
            // any error is logged and ignored.
            BufferedReader reader = new BufferedReader(new InputStreamReader(ResourceLoader.loadResourceAsStream(this,"/com/brilabex/system/initialization/resources/DefaultData.json")));
            JSONDataImportProcessor dataImporter = new JSONDataImportProcessor();
            dataImporter.processDataImport(reader);
            reader.close();
        }
        catch (Exception eImport) {
            _logger.error("Unable to import default data: " + eImport.getMessage());
        }

	}
	
	/**
	 * Called only when the root node has no relationships, and within the caller's transaction.
	 */
	private void initializeSystemData(GraphDatabaseService _neo) throws Exception {
		_logger.info("Creating initial Brilabex database structure...");
        Node rootNode = GraphDatabaseServiceManager.getInstance().getRootNode();
        // Marks the root node as the Server entity by name and type code.
        rootNode.setProperty("name", BrilabexRelationshipTypes.Server.name());
        rootNode.setProperty("type", BrilabexRelationshipTypes.Server.code());
        // The version is written before the import. If the import then fails, initialization still
        // leaves schema version 803, so checkSchemaVersion will not retry the import.
        setVersionInformation(rootNode);
		_logger.info("Initial Brilabex database created...");
        
        // set system context
        ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());

        _logger.info("System user account created...");
        
        // Must come before assignDefaultPermissions, which looks up the Administrator account
        // created here.
        importSystemEntities(_neo);
		
		_logger.info("Default Brilabex entities created...");

        // assign default permissions to the entity collections
		assignDefaultPermissions(_neo);
	
		_logger.info("Default permissions assigned...");		

	}	

}
