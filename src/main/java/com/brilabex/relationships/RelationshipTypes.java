/*
 * Defines the numeric codes for node kinds. Entity types carry byte codes. Relationship types
 * carry short codes, and each one is tagged with a node kind and, for members of a collection, the
 * type that contains them. Codes map back to constants through linear fromCode scans that fall
 * back to Unknown. An entity type finds its relationship type by name: it pairs with the
 * Entity-kind constant whose container has the same name, and it caches that match on the
 * constant. Both enums are fixed tables; only that cached link changes after class loading.
 */
package com.brilabex.relationships;

/**
 * Contains all of the different actual and virtual node types currently within the system
 *
 */
public final class RelationshipTypes {
	
	/**
	 * Same value as the codes of BrilabexRelationshipTypes.Unknown and
	 * BrilabexEntityTypes.Unknown, so -1 means unknown in all three numberings.
	 */
	public static final short UNKNOWN_NODE_TYPE = -1;
	/**
	 * Equals the code of BrilabexRelationshipTypes.Server (0).
	 */
	public static final short SERVER_NODE_TYPE = 0;
	
	/**
	 * The kind of node a relationship type stands for. The is* tests on BrilabexRelationshipTypes
	 * are driven by this value.
	 */
	public enum BrilabexNodeTypes {
		Entity,
		EntityCollection,
		DataContainer,
		Data,
		CollaborationContainer,
		Collaboration,
		SubEntity,
		/**
		 * The kind given by the one-argument relationship constructor. SubEntity and Other have no
		 * is* test of their own, so constants of these kinds answer false to every test.
		 */
		Other;
	}
	
	/**
	 * Byte codes for entity categories. Each name must match a relationship collection constant
	 * exactly, because getRelationshipType links the two enums through name().
	 */
	public enum BrilabexEntityTypes {
		
		/**
		 * Code -1 is also the fallback of fromCode, so an unmatched code and an explicit -1 give
		 * the same constant.
		 */
		Unknown((byte)-1),
		Things((byte)10),
		ThingShapes((byte)11),
		ThingTemplates((byte)12),
		ThingPackages((byte)13),
		Networks((byte)14),
		DataShapes((byte)15),
		ThingGroups((byte)16),
		ModelTags((byte)20),
		DataTags((byte)21),
		Mashups((byte)30),
		Widgets((byte)31),
		StyleDefinitions((byte)32),
		StateDefinitions((byte)33),
		/**
		 * Declared out of numeric order (37 before 34). fromCode does not depend on declaration
		 * order because every code in this enum is distinct.
		 */
		StyleThemes((byte)37),
		Menus((byte)34),
		MediaEntities((byte)35),
		LocalizationTables((byte)36),
		Dashboards((byte) 39),
		Logs((byte)40),
		Users((byte)50),
		Groups((byte)51),
		Organizations((byte)52),
		ApplicationKeys((byte)53),
		DirectoryServices((byte)54),
		Authenticators((byte)55),
		Resources((byte)60),
		ScriptFunctionLibraries((byte)61),
		ExtensionPackages((byte)70),
		Projects((byte)71),
		NotificationDefinitions((byte)72),
		NotificationContents((byte)73),
		DataAnalysisDefinitions((byte)74),
		Subsystems((byte)80),
		PersistenceProviderPackages((byte)90),
		/**
		 * Codes are byte casts, so any new code must stay within -128 to 127. A literal such as
		 * 200 would wrap to -56 and could collide with another code.
		 */
		PersistenceProviders((byte)100);
		
		private byte _code;
		
		/** Found on first use by getRelationshipType. */
		private BrilabexRelationshipTypes _relationshipType = null;
		
		BrilabexEntityTypes(byte code) { 
			
			_code = code;
			
		}
		
		/**
		 * Get the value of the entity type
		 */
		public byte code() { return _code; }
		
		/**
		 * The relationship type of one entity of this kind: the entity type whose container is the
		 * collection of the same name (Things gives Thing, ModelTags gives ModelTagVocabulary).
		 * Null when there is none, as for Unknown.
		 */
		public BrilabexRelationshipTypes getRelationshipType() {
			// Only a non-null match is cached. For Unknown the scan finds nothing, so it runs
			// again on every call.
			if (_relationshipType == null) {
				for (BrilabexRelationshipTypes type : BrilabexRelationshipTypes.values()) {
					// isEntity excludes the collection constants themselves; Things is an
					// EntityCollection with no container. The null check skips Entity constants
					// that have no container. Example: for Networks the loop reaches Network,
					// whose container Networks has the same name, and stops there.
					if (type.isEntity() && type.getContainerType() != null && type.getContainerType().name().equals(name())) {
						_relationshipType = type;
						break;
					}
				}
			}
			return _relationshipType;
		}
		
		/**
		 * Returns the entity type that matches the provided value, or the Unknown type (-1)
		 */
		public static BrilabexEntityTypes fromCode(final byte code) {

			// values() returns a new array on each call, so each lookup allocates one and walks at
			// most 36 constants.
			for(BrilabexEntityTypes type : BrilabexEntityTypes.values()) {
				if(type.code() == code) {
					return type;
				}
			}
			
			return BrilabexEntityTypes.Unknown;			
		}
	}
	
	/**
	 * Relationship types with short codes. Many come in pairs: a collection coded N00 and a member
	 * coded N01 that names the collection as its container.
	 */
	public enum BrilabexRelationshipTypes {

		/**
		 * Returned by fromCode when no constant matches. Its kind is Other and its container is
		 * null.
		 */
		Unknown((short)-1),
		Server((short)0),
		
		RootEntities((short)100),
		RootEntity((short)101),
			
		Logs((short)200, BrilabexNodeTypes.EntityCollection),
		/**
		 * A container argument must name a constant declared earlier, as Logs is here. Naming a
		 * later constant in an enum constant's arguments is an illegal forward reference.
		 */
		Log((short)201, BrilabexNodeTypes.Entity, Logs),
		
		LogEntries((short)202, BrilabexNodeTypes.DataContainer),
		LogEntry((short)203, BrilabexNodeTypes.Data, LogEntries),
			
		ConfigurationChanges((short)300),
		ConfigurationChange((short)301),
			
		Vocabulary((short)500, BrilabexNodeTypes.Other),
		VocabularyTerms((short)501, BrilabexNodeTypes.Other),
		VocabularyTerm((short)502, BrilabexNodeTypes.Other),
			
		ModelTags((short)510, BrilabexNodeTypes.EntityCollection),
		ModelTagVocabulary((short)511, BrilabexNodeTypes.Entity, ModelTags),
			
		DataTags((short)520, BrilabexNodeTypes.EntityCollection),
		DataTagVocabulary((short)521, BrilabexNodeTypes.Entity, DataTags),
			
		Mashups((short)600, BrilabexNodeTypes.EntityCollection),
		Mashup((short)601, BrilabexNodeTypes.Entity, Mashups),
			
		Widgets((short)700, BrilabexNodeTypes.EntityCollection),
		Widget((short)701, BrilabexNodeTypes.Entity, Widgets),
			
		StyleDefinitions((short)710, BrilabexNodeTypes.EntityCollection),
		StyleDefinition((short)711, BrilabexNodeTypes.Entity, StyleDefinitions),
			
		StateDefinitions((short)720, BrilabexNodeTypes.EntityCollection),
		StateDefinition((short)721, BrilabexNodeTypes.Entity, StateDefinitions),
			
		StyleThemes((short)730, BrilabexNodeTypes.EntityCollection),
		StyleTheme((short)731, BrilabexNodeTypes.Entity, StyleThemes),
         
        Dashboards((short)740, BrilabexNodeTypes.EntityCollection),
        Dashboard((short)741, BrilabexNodeTypes.Entity, Dashboards),
        /**
         * DashboardGroup and DashboardItem use the one-argument constructor, so they are kind
         * Other and every is* test returns false for them.
         */
        DashboardGroup((short)742),
        DashboardItem((short)743),
			
		Blog((short)800, BrilabexNodeTypes.Other),
		Blogs((short)801, BrilabexNodeTypes.Other),
		BlogEntries((short)802, BrilabexNodeTypes.CollaborationContainer),
		BlogEntry((short)803, BrilabexNodeTypes.Collaboration, BlogEntries),
		
		CollaborationEntries((short)900),
		CollaborationEntry((short)901),
			
		Wiki((short)1000, BrilabexNodeTypes.Other),
		Wikis((short)1001, BrilabexNodeTypes.Other),
		WikiPages((short)1002, BrilabexNodeTypes.CollaborationContainer),
		WikiPage((short)1003, BrilabexNodeTypes.Collaboration, WikiPages),
		/**
		 * WikiHistories takes the default kind Other even though WikiHistory names it as its
		 * container. A container reference does not change the container's own kind, so
		 * isContainer is false for WikiHistories.
		 */
		WikiHistories((short)1004),
		WikiHistory((short)1005, BrilabexNodeTypes.Collaboration, WikiHistories),	
			
		Comments((short)1100),
		Comment((short)1101, BrilabexNodeTypes.Collaboration, Comments),
		
		Stream((short)1200, BrilabexNodeTypes.Other),
		Streams((short)1201, BrilabexNodeTypes.Other),
		StreamEntries((short)1202, BrilabexNodeTypes.DataContainer),
		StreamEntry((short)1203, BrilabexNodeTypes.Data, StreamEntries),
		
		ThingTemplates((short)1300, BrilabexNodeTypes.EntityCollection),
		ThingTemplate((short)1301, BrilabexNodeTypes.Entity, ThingTemplates),
		
		DataTable((short)1400, BrilabexNodeTypes.Other),
		DataTables((short)1401, BrilabexNodeTypes.Other),
		DataTableEntries((short)1402, BrilabexNodeTypes.DataContainer),
		DataTableEntry((short)1403, BrilabexNodeTypes.Data, DataTableEntries),
			
		ValueStream((short)1500, BrilabexNodeTypes.Other),
		ValueStreams((short)1501, BrilabexNodeTypes.Other),
		ValueStreamEntries((short)1502, BrilabexNodeTypes.DataContainer),
		ValueStreamEntry((short)1503, BrilabexNodeTypes.Data, ValueStreamEntries),
			
		DataShapes((short)1600, BrilabexNodeTypes.EntityCollection),
		DataShape((short)1601, BrilabexNodeTypes.Entity, DataShapes),
		
		/**
		 * Categories and Roles have no counterpart in BrilabexEntityTypes, so no entity type
		 * resolves to Category or Role.
		 */
		Categories((short)1800, BrilabexNodeTypes.EntityCollection),
		Category((short)1801, BrilabexNodeTypes.Entity, Categories),
		
		LocalizationTables((short)1900, BrilabexNodeTypes.EntityCollection),
		LocalizationTable((short)1901, BrilabexNodeTypes.Entity, LocalizationTables),
			
		ApplicationKeys((short)2000, BrilabexNodeTypes.EntityCollection),
		ApplicationKey((short)2001, BrilabexNodeTypes.Entity, ApplicationKeys),
			
		Things((short)2400, BrilabexNodeTypes.EntityCollection),
		Thing((short)2401, BrilabexNodeTypes.Entity, Things),
		
		ThingGroups((short)2450, BrilabexNodeTypes.EntityCollection),
		ThingGroup((short)2451, BrilabexNodeTypes.Entity, ThingGroups),
		
		ThingShapes((short)2500, BrilabexNodeTypes.EntityCollection),
		ThingShape((short)2501, BrilabexNodeTypes.Entity, ThingShapes),
		
		ThingPackages((short)2600, BrilabexNodeTypes.EntityCollection),
		ThingPackage((short)2601, BrilabexNodeTypes.Entity, ThingPackages),
		
		Users((short)2700, BrilabexNodeTypes.EntityCollection),
		User((short)2701, BrilabexNodeTypes.Entity, Users),
		
		Groups((short)2800, BrilabexNodeTypes.EntityCollection),
		Group((short)2801, BrilabexNodeTypes.Entity, Groups),
		
		Roles((short)2900, BrilabexNodeTypes.EntityCollection),
		Role((short)2901, BrilabexNodeTypes.Entity, Roles),
		
		MediaEntities((short)3000, BrilabexNodeTypes.EntityCollection),
		MediaEntity((short)3001, BrilabexNodeTypes.Entity, MediaEntities),
		
		DirectoryServices((short)4000, BrilabexNodeTypes.EntityCollection),
		DirectoryService((short)4001, BrilabexNodeTypes.Entity, DirectoryServices),
		
		Authenticators((short)4300, BrilabexNodeTypes.EntityCollection),
		Authenticator((short)4301, BrilabexNodeTypes.Entity, Authenticators),
		
		Networks((short)4600, BrilabexNodeTypes.EntityCollection),
		Network((short)4601, BrilabexNodeTypes.Entity, Networks),
		Connections((short)4610),
		Connection((short)4611),
		
		ScriptFunctionLibraries((short)4800, BrilabexNodeTypes.EntityCollection),
		ScriptFunctionLibrary((short)4801, BrilabexNodeTypes.Entity, ScriptFunctionLibraries),
		
		Resources((short)4900, BrilabexNodeTypes.EntityCollection),
		Resource((short)4901, BrilabexNodeTypes.Entity, Resources),	
		
		ExtensionPackages((short)5000, BrilabexNodeTypes.EntityCollection),
		ExtensionPackage((short)5001, BrilabexNodeTypes.Entity, ExtensionPackages),
		
		Projects((short)5100, BrilabexNodeTypes.EntityCollection),
		Project((short)5101, BrilabexNodeTypes.Entity, Projects),
			
		Menus((short)5200, BrilabexNodeTypes.EntityCollection),
		Menu((short)5201, BrilabexNodeTypes.Entity, Menus),
		MenuItems((short)5210),
		MenuItem((short)5211),	
		GroupReferences((short)5230),
		GroupReference((short)5231),
		
		NotificationDefinitions((short)5300, BrilabexNodeTypes.EntityCollection),
		NotificationDefinition((short)5301, BrilabexNodeTypes.Entity, NotificationDefinitions),
		NotificationContents((short)5310, BrilabexNodeTypes.EntityCollection),
		NotificationContent((short)5311, BrilabexNodeTypes.Entity, NotificationContents),
		
		DataAnalysisDefinitions((short)5400, BrilabexNodeTypes.EntityCollection),
		DataAnalysisDefinition((short)5401, BrilabexNodeTypes.Entity, DataAnalysisDefinitions),
		
		AuditEntries((short)5500, BrilabexNodeTypes.DataContainer),
		AuditEntry((short)5501, BrilabexNodeTypes.Data, AuditEntries),
		
		/**
		 * ScmEntry is Data with no container, so isData is true while getContainerType returns
		 * null.
		 */
		ScmEntry((short)5601, BrilabexNodeTypes.Data),
			
		Subsystems((short)7000, BrilabexNodeTypes.EntityCollection),
		Subsystem((short)7001, BrilabexNodeTypes.Entity, Subsystems),
		
	    Organizations((short)8010, BrilabexNodeTypes.EntityCollection),
	    Organization((short)8011, BrilabexNodeTypes.Entity, Organizations),
	    OrganizationalUnits((short)8100),
	    /**
	     * A SubEntity whose container is an Entity rather than a collection. isEntity is false for
	     * it, so getRelationshipType never picks it.
	     */
	    OrganizationalUnit((short)8101, BrilabexNodeTypes.SubEntity, Organization),
			
		FieldDefinitions((short)10000),
		FieldDefinition((short)10001),
		
		ImplementedShapes((short)10100),
		ImplementedShape((short)10101),
		
		ThingProperties((short)10200),
		ThingProperty((short)10201),
		
		ParameterDefinitions((short)10300),
		
		ResultType((short)10400),
		ResultTypes((short)10401),
		Inputs((short)10402),
		Outputs((short)10403),
		EventData((short)10404),
		Properties((short)10405),
		
		PropertyDefinitions((short)10500),
		PropertyDefinition((short)10501),
		
		AlertConfigurations((short)10550),
		AlertDefinitions((short)10560),
		AlertDefinition((short)10561),
		AlertAttributes((short)10570),
		
		ServiceDefinitions((short)10600),
		ServiceDefinition((short)10601),
		ServiceMappings((short)10602),
		ServiceMapping((short)10603),
		
		EventDefinitions((short)10700),
		EventDefinition((short)10701),
		
		PropertyBindings((short)10800),
		PropertyBinding((short)10801),
		ServiceBindings((short)10810),
		ServiceBinding((short)10811),
		RemotePropertyBindings((short)10820),
		RemotePropertyBinding((short)10821),
		RemoteServiceBindings((short)10830),
		RemoteServiceBinding((short)10831),
		GenericBinding((short)10840),
		RemoteEventBindings((short)10850),
		RemoteEventBinding((short)10851),
		
		HandlerDefinitions((short)10900),
		HandlerDefinition((short)10901),
		
		ServiceImplementations((short)11000),
		ServiceImplementation((short)11001),

		ConfigurationTables((short)11100),
		ConfigurationTable((short)11101),
		SharedConfigurationTables((short)11102),
		ConfigurationTableDefinitions((short)11103),
		
		Subscriptions((short)11200),
		Subscription((short)11201),
		
		FunctionDefinitions((short)11500),
		FunctionDefinition((short)11501),
		
		DesignTimePermissions((short)12000),
		
		RunTimePermissions((short)12100),
		Permissions((short)12200),
		Permission((short)12201),
		
		DataShapeDefinitions((short)12300),
		DataShapeDefinition((short)12301),

		ThingShapeDefinitions((short)12400),
		ThingShapeDefinition((short)12401),

		ThingDefinitions((short)12500),
		ThingDefinition((short)12501),

		PropertyReadPermissions((short)13000),
		PropertyWritePermissions((short)13001),
		ServiceExecutePermissions((short)13002),
		EventExecutePermissions((short)13003),
		EventSubscribePermissions((short)13004),

		CreatePermissions((short)14000),
		ReadPermissions((short)14001),
		UpdatePermissions((short)14002),
		DeletePermissions((short)14003),

		InstanceRunTimePermissions((short)15000),
		InstanceDesignTimePermissions((short)15001),
		InstanceVisibilityPermissions((short)15002),

		VisibilityPermissions((short)16000),
		VisibilityPermission((short)16001),

		Members((short)20000),
		Member((short)20001),
		Owner((short)20100),
		DashboardOwner((short)20101),
		Principal((short)20200),
       
	    PersistenceProviderPackages((short)20300, BrilabexNodeTypes.EntityCollection),
	    
	    PersistenceProviderPackage((short)20301, BrilabexNodeTypes.Entity, PersistenceProviderPackages),
	    
	    PersistenceProviders((short)20400, BrilabexNodeTypes.EntityCollection),
	    
	    /**
	     * The highest code, 20401, is within short range. New codes must stay at or below 32767
	     * because of the short cast.
	     */
	    PersistenceProvider((short)20401, BrilabexNodeTypes.Entity, PersistenceProviders);
	    
		private short _code;
		private BrilabexNodeTypes _nodeType;
		/**
		 * Stays null for every constant built through the one- or two-argument constructors.
		 */
		private BrilabexRelationshipTypes _containerType = null;
		
		/**
		 * Constants given only a code get kind Other and no container.
		 */
		BrilabexRelationshipTypes(short code) { 
			
			_code = code;
			_nodeType = BrilabexNodeTypes.Other;
			_containerType = null;
			
		}
		
		BrilabexRelationshipTypes(short code, BrilabexNodeTypes nodeType) { 

			_code = code;
			_nodeType = nodeType;
			_containerType = null;
			
		}
		
		BrilabexRelationshipTypes(short code, BrilabexNodeTypes nodeType, BrilabexRelationshipTypes containerType) { 

			_code = code;
			_nodeType = nodeType;
			_containerType = containerType;
			
		}
		
		/**
		 * Returns the constant passed as the third constructor argument: the collection or parent
		 * node that holds nodes of this type.
		 */
		public BrilabexRelationshipTypes getContainerType() { return _containerType; }
		
		public BrilabexNodeTypes getNodeType() { return _nodeType; }
		
		public short code() { return _code; }
		
		/**
		 * EntityCollection does not count as a container here; it has its own test,
		 * isTopLevelEntityCollection.
		 */
		public boolean isContainer() { return _nodeType == BrilabexNodeTypes.DataContainer || _nodeType == BrilabexNodeTypes.CollaborationContainer; }
		
		public boolean isTopLevelEntityCollection() { return _nodeType == BrilabexNodeTypes.EntityCollection; }
		
		/**
		 * True only for the Entity kind. SubEntity constants such as OrganizationalUnit return
		 * false.
		 */
		public boolean isEntity() { return _nodeType == BrilabexNodeTypes.Entity; }
		
		public boolean isData() { return _nodeType == BrilabexNodeTypes.Data; }
		
		public boolean isCollaboration() { return _nodeType == BrilabexNodeTypes.Collaboration; }
		
		/**
		 * Same first-match scan as BrilabexEntityTypes.fromCode. Unknown comes back for any
		 * unmatched code, never null.
		 */
		public static BrilabexRelationshipTypes fromCode(final short code) {

			// Codes are distinct, so the first match is the only match. For example,
			// fromCode((short)2401) returns Thing and fromCode((short)2402) returns Unknown.
			for(BrilabexRelationshipTypes type : BrilabexRelationshipTypes.values()) {
				if(type.code() == code) {
					return type;
				}
			}
			
			return BrilabexRelationshipTypes.Unknown;			
		}
	}
}
