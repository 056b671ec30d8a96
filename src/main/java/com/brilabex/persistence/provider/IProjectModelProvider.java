/*
 * Extends the project root-entity provider with name-keyed setters for a project's group id,
 * artifact id, state, publish result and minimum platform version. It also sets an entity version
 * by entity name and type.
 */
package com.brilabex.persistence.provider;

import com.brilabex.projects.Project;

public interface IProjectModelProvider extends IRootEntityModelProvider<Project> {

	void setEntityVersion(String entityName, String entityType, String version) throws Exception;

	void setGroupId(String name, String groupId) throws Exception;

	void setState(String name, Project.ProjectState state) throws Exception;

	void setArtifactId(String name, String artifactId) throws Exception;

	void setPublishResult(String name, String publishResult) throws Exception;

	void setMinPlatformVersion(String name, String minPlatformVersion) throws Exception;
}
