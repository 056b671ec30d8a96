/*
 * Maps a Project entity to and from the document property map: version, group and artifact ids,
 * state, publish result and minimum platform version. Reading sets every field with no presence
 * check, while writing adds each property only when its entity value is non-null. The version is
 * stored as JSON text and the state as its enum constant name.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.projects.Project;
import com.brilabex.types.primitives.IPrimitiveType;

import org.json.JSONObject;

public class ProjectDocumentModel extends DocumentModel 
{

    public ProjectDocumentModel(String id, Class<? extends RootEntity> cEntity) throws Exception {
        super(id, cEntity);
    }

    public ProjectDocumentModel(String id, RootEntity entity) {
    	super(id, entity);
    }
    
	@Override
	public DocumentModel buildModel(EntityValueCollection vc, boolean bModel) throws Exception
	{
		super.buildModel(vc, bModel);
		setBuildModelInitialized(bModel);
		
		Project ProjectEntity = (Project) getEntity();
		ProjectEntity.setID(this._id);
		readRootEntityProperties(vc, ProjectEntity);

		// The version is parsed as a JSON object and handed to the entity, which reads its own
		// version fields out of it.
		JSONObject jsonVersion = JSONUtilities.getJSONObjectValue(vc.get("version"), true);
		ProjectEntity.setEntityVersionFromJSON(jsonVersion);
		ProjectEntity.setGroupId(vc.getStringValue("groupId"));
		ProjectEntity.setArtifactId(vc.getStringValue("artifactId"));

		// A missing or empty state defaults to DRAFT; for example "" becomes "DRAFT" and then
		// ProjectState.DRAFT. A non-empty name that matches no constant makes valueOf throw
		// IllegalArgumentException and fails the whole read.
		String state = vc.getStringValue("state");
		if(StringUtilities.isNullOrEmpty(state)){
			state = Project.ProjectState.DRAFT.name();
		}
		ProjectEntity.setState(Project.ProjectState.valueOf(state));
		ProjectEntity.setPublishResult(vc.getStringValue("publishResult"));

		ProjectEntity.setMinPlatformVersion(vc.getStringValue("minPlatformVersion"));

		return this;
	}
	
	@Override
	public DocumentModel readEntity() throws Exception
	{		
		return buildModel(getValueCollection(), false);
	}

	@Override
	public DocumentModel writeEntity() throws Exception 
	{		
		writeRootEntity();
		Project ProjectEntity = (Project) getEntity();
		JSONObject jsonVersion;
		// A null version writes nothing; otherwise the entity fills a new JSON object, which is
		// stored as a string.
		if (ProjectEntity.getEntityVersion() != null){
			jsonVersion = new JSONObject();
			ProjectEntity.putEntityVersionInJSON(jsonVersion);
			_propMap.add("version", JSONUtilities.writeJSON(jsonVersion));
		}
		if(ProjectEntity.getGroupId() != null){
			_propMap.add("groupId", ProjectEntity.getGroupId());
		}
		if(ProjectEntity.getArtifactId() != null){
			_propMap.add("artifactId", ProjectEntity.getArtifactId());
		}
		if(ProjectEntity.getState() != null){
			// Stored by name() so that valueOf in buildModel maps it back to the same constant.
			_propMap.add("state", ProjectEntity.getState().name());
		}
		if(ProjectEntity.getPublishResult() != null){
			_propMap.add("publishResult", ProjectEntity.getPublishResult());
		}
		if(ProjectEntity.getMinPlatformVersion() != null){
			_propMap.add("minPlatformVersion",ProjectEntity.getMinPlatformVersion());
		}

		return this;
	}
		
	@Override
	public Project getEntityObject() 
	{		
		this._entity.setID(this.getId());
	
		return (Project) this._entity;
	}
}
