/*
 * Builds, once per JVM, the persistence metadata for each entity class listed in a static
 * class-to-relationship-type table. The private constructor walks each class plus its
 * superclasses, gathers fields carrying ModelProperty through lookupEntityProperties, and stores
 * the resulting beans in a DocumentModelMetadataContainer under the class's relationship type. It
 * then applies the properties found on RootEntityCollection to every relationship type flagged as
 * a top-level entity collection. getInstance creates the single instance lazily with
 * double-checked locking, and getContainer exposes the container that callers query.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.projects.Project;
import com.brilabex.ux.styles.StyleTheme;
import com.brilabex.thinggroups.ThingGroup;
import com.brilabex.notificationdefinitions.NotificationDefinition;
import com.brilabex.notificationcontent.NotificationContent;
import com.brilabex.dataanalysis.DataAnalysisDefinition;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.datashape.DataShape;
import com.brilabex.datatables.DataTableThing;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.extensibility.ExtensionPackage;
import com.brilabex.localization.LocalizationTable;
import com.brilabex.logging.Log;
import com.brilabex.navigation.Menu;
import com.brilabex.networks.Network;
import com.brilabex.persistence.provider.PersistenceProvider;
import com.brilabex.persistence.provider.PersistenceProviderPackage;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.resources.Resource;
import com.brilabex.scriptfunctionlibraries.ScriptFunctionLibrary;
import com.brilabex.security.applicationkeys.ApplicationKey;
import com.brilabex.security.authentication.Authenticator;
import com.brilabex.security.directoryservices.DirectoryService;
import com.brilabex.security.groups.Group;
import com.brilabex.security.organizations.Organization;
import com.brilabex.security.users.User;
import com.brilabex.streams.StreamThing;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.thingpackages.ThingPackage;
import com.brilabex.things.Thing;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.ux.dashboards.Dashboard;
import com.brilabex.ux.mashups.Mashup;
import com.brilabex.ux.media.MediaEntity;
import com.brilabex.ux.states.StateDefinition;
import com.brilabex.ux.styles.StyleDefinition;
import com.brilabex.ux.widgets.Widget;
import com.brilabex.valuestreams.ValueStreamThing;
import com.brilabex.vocabularies.DataTagVocabulary;
import com.brilabex.vocabularies.ModelTagVocabulary;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ClassUtils;

public class DocumentModelMetadataFactory {

	private DocumentModelMetadataContainer _container;
	/**
	 * volatile makes the double-checked locking in getInstance publish the instance only once
	 * fully constructed, so another thread never sees a half-built factory.
	 */
	private static volatile DocumentModelMetadataFactory singleton;
	/**
	 * Filled by the static block before any instance exists; an entity class needs an entry here
	 * for the constructor to build its metadata.
	 */
	private static Map<Class<? extends RootEntity>, BrilabexRelationshipTypes> entityMap = new HashMap<Class<? extends RootEntity>, BrilabexRelationshipTypes>();
	static {
		entityMap.put(ApplicationKey.class, BrilabexRelationshipTypes.ApplicationKey);
		entityMap.put(ThingShape.class, BrilabexRelationshipTypes.ThingShape);
		entityMap.put(ThingTemplate.class, BrilabexRelationshipTypes.ThingTemplate);
		entityMap.put(ThingPackage.class, BrilabexRelationshipTypes.ThingPackage);
		entityMap.put(Thing.class, BrilabexRelationshipTypes.Thing);
		entityMap.put(DataShape.class, BrilabexRelationshipTypes.DataShape);
		entityMap.put(Network.class, BrilabexRelationshipTypes.Network);
		entityMap.put(PersistenceProvider.class, BrilabexRelationshipTypes.PersistenceProvider);
		entityMap.put(PersistenceProviderPackage.class, BrilabexRelationshipTypes.PersistenceProviderPackage);
		entityMap.put(Mashup.class, BrilabexRelationshipTypes.Mashup);
		entityMap.put(Dashboard.class, BrilabexRelationshipTypes.Dashboard);
		entityMap.put(Menu.class, BrilabexRelationshipTypes.Menu);
		entityMap.put(MediaEntity.class, BrilabexRelationshipTypes.MediaEntity);
		entityMap.put(StyleDefinition.class, BrilabexRelationshipTypes.StyleDefinition);
		entityMap.put(StateDefinition.class, BrilabexRelationshipTypes.StateDefinition);
		entityMap.put(ValueStreamThing.class, BrilabexRelationshipTypes.ValueStream);
		entityMap.put(StreamThing.class, BrilabexRelationshipTypes.Stream);
		entityMap.put(DataTableThing.class, BrilabexRelationshipTypes.DataTable);
		entityMap.put(User.class, BrilabexRelationshipTypes.User);
		entityMap.put(Group.class, BrilabexRelationshipTypes.Group);
		entityMap.put(Organization.class, BrilabexRelationshipTypes.Organization);
		entityMap.put(DirectoryService.class, BrilabexRelationshipTypes.DirectoryService);
		entityMap.put(LocalizationTable.class, BrilabexRelationshipTypes.LocalizationTable);
		entityMap.put(Log.class, BrilabexRelationshipTypes.Log);
		entityMap.put(Subsystem.class, BrilabexRelationshipTypes.Subsystem);
		entityMap.put(Resource.class, BrilabexRelationshipTypes.Resource);
		entityMap.put(Authenticator.class, BrilabexRelationshipTypes.Authenticator);
		entityMap.put(ScriptFunctionLibrary.class, BrilabexRelationshipTypes.ScriptFunctionLibrary);
		entityMap.put(DataTagVocabulary.class, BrilabexRelationshipTypes.DataTagVocabulary);
		entityMap.put(ModelTagVocabulary.class, BrilabexRelationshipTypes.ModelTagVocabulary);
		entityMap.put(ExtensionPackage.class, BrilabexRelationshipTypes.ExtensionPackage);
		entityMap.put(Widget.class,BrilabexRelationshipTypes.Widget);
		entityMap.put(Project.class, BrilabexRelationshipTypes.Project);
		entityMap.put(StyleTheme.class, BrilabexRelationshipTypes.StyleTheme);
		entityMap.put(ThingGroup.class, BrilabexRelationshipTypes.ThingGroup);
		entityMap.put(NotificationDefinition.class, BrilabexRelationshipTypes.NotificationDefinition);
		entityMap.put(NotificationContent.class, BrilabexRelationshipTypes.NotificationContent);
		entityMap.put(DataAnalysisDefinition.class, BrilabexRelationshipTypes.DataAnalysisDefinition);
	}

	/**
	 * The outer check skips locking once the instance exists; the inner check stops two threads
	 * that both passed the outer one from each building a factory.
	 */
	public static DocumentModelMetadataFactory getInstance() {
		if (singleton == null) {
			synchronized (DocumentModelMetadataFactory.class) {
				if (singleton == null) {
					singleton = new DocumentModelMetadataFactory();
				}
			}

		}
		return singleton;
	}

	@SuppressWarnings("unchecked")
	private DocumentModelMetadataFactory() {
		this._container = new DocumentModelMetadataContainer();

		// scan all classes for @ModelProperty annotations
		// Reflectively load entity key->field mappings
		Iterator<?> it = entityMap.keySet().iterator();
		while (it.hasNext()) {

			@SuppressWarnings("rawtypes")
			Class entity = (Class) it.next();
			// commons-lang returns the superclasses (not interfaces) up to Object; adding the
			// entity itself means annotated fields declared anywhere in the class chain are
			// collected.
			List<Class<?>> allClasses = ClassUtils.getAllSuperclasses(entity);
			allClasses.add(entity);
			// A fresh set per entity keeps one type's properties from leaking into another's.
			Set<ModelPropertyBean> propertyBeanList = new HashSet<ModelPropertyBean>();
			this.lookupEntityProperties(allClasses, propertyBeanList);
			// If no annotated field was found the set is empty and the container leaves this type
			// unregistered.
			this._container.addPropertySetForEntity(entityMap.get(entity), propertyBeanList);
		}
		
		//Add the RootEntityCollection fields.
		List<Class<?>> c = new ArrayList<Class<?>>();
		c.add(RootEntityCollection.class);
		Set<ModelPropertyBean> pbl = new HashSet<ModelPropertyBean>();
		lookupEntityProperties(c,pbl);
		// Runs after the entity loop, so for a type that is both in entityMap and flagged
		// top-level, these collection properties replace the entity's own, since
		// addPropertySetForEntity overwrites. Passing the same set to each type is harmless
		// because the container copies the beans into new sets.
		for (BrilabexRelationshipTypes type :BrilabexRelationshipTypes.values()){
			if (type.isTopLevelEntityCollection()){
				_container.addPropertySetForEntity(type, pbl);				
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void lookupEntityProperties(List<Class<?>> allClasses, Set<ModelPropertyBean> propertyBeanList) {
		for (Class c : allClasses) {
			Field[] fields = c.getDeclaredFields();
			for (Field field : fields) {
				Class type = field.getType();
				String name = field.getName();
				ModelProperty modelProperty = field.getAnnotation(ModelProperty.class);
				if (modelProperty != null) {
					String propertyKey = modelProperty.key();
					// Empty key with a ref other than Class.class marks a reference; for example
					// key="" ref=Foo.class scans Foo and its superclasses, while key="name" on
					// field nm yields a bean mapping name to nm.
					if (StringUtilities.isNullOrEmpty(propertyKey) && !modelProperty.ref().equals(Class.class)) {
						Class clz = modelProperty.ref();
						List<Class<?>> allClazz = ClassUtils.getAllSuperclasses(clz);
						allClazz.add(clz);
						this.lookupEntityProperties(allClazz, propertyBeanList);
					} else {
						ModelPropertyBean bean = new ModelPropertyBean();
						bean.setPropertyName(propertyKey);
						bean.setFieldName(name);
						bean.setFieldType(type);
						bean.setDBType(modelProperty.dbtype());
						// The bean is built before this check, so a field with an empty key and
						// the default ref is simply dropped.
						if (StringUtilities.isNonEmpty(propertyKey)) {
							propertyBeanList.add(bean);
						}
					}
				}
			}
		}
	}

	/**
	 * The container is shared, not copied, so changes made through it are seen by every caller.
	 */
	public DocumentModelMetadataContainer getContainer() {
		return this._container;
	}
}
