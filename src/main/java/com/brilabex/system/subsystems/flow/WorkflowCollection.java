/*
 * Gathers the workflow services defined on things and exposes them as a list of Workflow objects.
 * getWorkflows scans service implementations whose handler is "Workflow", either on one thing or
 * across all things through a thing model provider set up once at class load. On request, it keeps
 * only flows the current user may invoke. The collection can then be turned into a paged info
 * table or a map of service definitions keyed by workflow name.
 */
package com.brilabex.system.subsystems.flow;

import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.implementation.collections.ServiceImplementationCollection;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.persistence.common.dao.characteristics.IQueryCharacteristicDao;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.PagedInfoTable;

import java.util.ArrayList;

import org.slf4j.Logger;

public class WorkflowCollection extends ArrayList<Workflow> {

	private static final Logger LOGGER =
			LogUtilities.getInstance().getApplicationLogger(WorkflowCollection.class);

	/**
	 * Column names added to the info table by getInfoTable and dropped again by
	 * removeFilterFields.
	 */
	public static final String[] CONNECTIONS_AUTHS_FIELD_NAMES = new String[] {"Connections", "Auths"};

	private static final long serialVersionUID = 1L;

	private static IRootEntityModelProvider<?> THING_PROVIDER;

	static {
		try {
			THING_PROVIDER = PlatformSubsystem.getModelProvider()
					.getRootEntityModelProvider(RelationshipTypes.BrilabexRelationshipTypes.Thing);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Get all workflows from the specified flowThing or for all flowThings.
	 *
	 * @param flowThing
	 *            Workflow Thing.
	 * @param isGetFlowsForGrantPage
	 *            user permission filter.
	 * @return Workflow collection of Workflow objects.
	 * @throws Exception
	 */
	public static WorkflowCollection getWorkflows(Thing flowThing, boolean isGetFlowsForGrantPage) throws Exception {

		WorkflowCollection workflows = new WorkflowCollection();

		ServiceImplementationCollection serviceImplementations;

		// Get all service implementations from flowThing
		if (flowThing != null) {
			serviceImplementations = flowThing.getInstanceShape().getServiceImplementations();
		} else {
			// Get all service implementations from all flowThings
			IQueryCharacteristicDao<ServiceImplementation, ServiceImplementationCollection> queryCharacteristicDao =
					THING_PROVIDER.getQueryCharacteristic(RelationshipTypes.BrilabexRelationshipTypes.ServiceImplementation);
			// Queries service implementations across every thing; the handler check below is still
			// applied to each result.
			serviceImplementations = queryCharacteristicDao.queryCharacteristics("Workflow");
		}

		for (ServiceImplementation serviceImplementation : serviceImplementations.values()) {

			// With a given flowThing every flow belongs to it; otherwise the owner is looked up
			// from each implementation's source name and type, and flows whose owner is not found
			// are skipped.
			RootEntity orchestrationThing = flowThing;

			if ("Workflow".equals(serviceImplementation.getHandlerName())) {
				if (flowThing == null) {
					orchestrationThing = EntityUtilities.findEntity(serviceImplementation.getSourceName(),
							serviceImplementation.getSourceType());
				}

				if (orchestrationThing != null) {
					// The grant-page mode keeps only flows the current user holds ServiceInvoke
					// permission on.
					if (isGetFlowsForGrantPage) {
						if (isFlowAccessible(orchestrationThing, serviceImplementation.getName()))
							workflows.add(Workflow.getWorkflow(Workflow.getFlowId(orchestrationThing,
									serviceImplementation)));
					} else {
						workflows.add(Workflow.getWorkflow(Workflow.getFlowId(orchestrationThing, serviceImplementation)));
					}
				}
			}
		}
		return workflows;

	}

	/**
	 * Columns are name, uid, flow (JSON), Connections and Auths, in that order, and each workflow
	 * supplies one row.
	 */
	public PagedInfoTable getInfoTable() throws Exception {

		PagedInfoTable resultInfoTable = new PagedInfoTable();
		resultInfoTable.addField(new FieldDefinition("name", BaseTypes.STRING));
		resultInfoTable.addField(new FieldDefinition("uid", BaseTypes.STRING));
		resultInfoTable.addField(new FieldDefinition("flow", BaseTypes.JSON));
		for (String field: CONNECTIONS_AUTHS_FIELD_NAMES) {
			resultInfoTable.addField(new FieldDefinition(field, BaseTypes.STRING));
		}

		for (Workflow workFlow : this) {
			resultInfoTable.addRow(workFlow.getInfoTableRow());
		}

		return resultInfoTable;
	}

	/**
	 * Strips the Connections and Auths columns from a table produced by getInfoTable.
	 */
	public static void removeFilterFields(InfoTable workflowInfoTable) throws Exception {
		for (String field: CONNECTIONS_AUTHS_FIELD_NAMES) {
			workflowInfoTable.RemoveField(field);
		}
	}

	public ServiceDefinitionCollection getServiceDefinitions() {
		ServiceDefinitionCollection serviceDefinitons = new ServiceDefinitionCollection();
		for (Workflow workflow : this) {
			// Workflows are keyed by name.
			serviceDefinitons.put(workflow.getName(), workflow.getServiceDefinition());
		}

		return serviceDefinitons;
	}

	/**
	 * A failed permission check is logged and counted as no permission, so errors hide a flow
	 * rather than expose it.
	 */
	private static boolean isFlowAccessible(RootEntity entity, String flowName) {

		boolean hasRunTimePermission = false;

		try {

			hasRunTimePermission = entity.CheckPermission(PermissionTypes.ServiceInvoke.toString(), flowName);
			LOGGER.debug("User has" + (hasRunTimePermission ? "" : " NO") + " Service execution permission on "
					+ flowName);
		} catch (Exception e) {

			hasRunTimePermission = false;
			LOGGER.error("Failed to get run time permission for flow " + flowName);
		}
		return hasRunTimePermission;
	}
}
