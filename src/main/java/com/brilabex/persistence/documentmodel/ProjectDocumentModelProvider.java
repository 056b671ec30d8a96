/*
 * Persists projects through a document model driver. fromStorage and toStorage load or save the
 * whole entity through a ProjectDocumentModel. Each setter writes one property straight to the
 * stored record, under the same key and in the same form that ProjectDocumentModel reads. The
 * class and its constructor are package-private, so only code in this package can create one.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.persistence.provider.IProjectModelProvider;
import com.brilabex.projects.Project;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONObject;

class ProjectDocumentModelProvider extends RootEntityDocumentModelProvider<Project> implements IProjectModelProvider {

    ProjectDocumentModelProvider(IDocumentModelDriver driver) {
        super(driver);
    }

    @Override
    public Project fromStorage(String id) throws Exception {
        // The cast relies on getDocumentModel returning a ProjectDocumentModel for the Project
        // class.
        ProjectDocumentModel dm = (ProjectDocumentModel) getDocumentModel(id, Project.class);

        dm.readEntity();

        return dm.getEntityObject();
    }

    @Override
    public String toStorage(Project Project) throws Exception {
        ProjectDocumentModel doModel = (ProjectDocumentModel) getDocumentModel(Project.getID(), Project);

        doModel.writeEntity();
        // writeEntity fills the property map first and toStorage then saves it.
        doModel.toStorage();

        return doModel.getId();
    }

    @Override
    public void setEntityVersion(String id, String version, String dependsOn) throws Exception {
        // Builds the JSON that setEntityVersionFromJSON reads, with dependsOn and packageVersion
        // keys, and stores it as text under version; org.json drops a key whose value is null, so
        // a null dependsOn leaves that key out.
        JSONObject jsonVersion = new JSONObject();
        jsonVersion.put("dependsOn",dependsOn);
        jsonVersion.put("packageVersion",version);
        getDriver().setProperty(id, "version", new StringPrimitive(jsonVersion.toString()));
    }

    @Override
    public void setGroupId(String id, String groupId) throws Exception {
        getDriver().setProperty(id, "groupId", new StringPrimitive(groupId));
    }

    @Override
    public void setState(String id, Project.ProjectState state) throws Exception {
        // Stored by name() so that valueOf in buildModel maps it back; a null state throws
        // NullPointerException here.
        getDriver().setProperty(id, "state", new StringPrimitive(state.name()));
    }

    @Override
    public void setArtifactId(String id, String artifactId) throws Exception {
        getDriver().setProperty(id, "artifactId", new StringPrimitive(artifactId));
    }

    @Override
    public void setPublishResult(String id, String publishResult) throws Exception {
        getDriver().setProperty(id, "publishResult", new StringPrimitive(publishResult));
    }

    @Override
    public void setMinPlatformVersion(String id, String minPlatformVersion) throws Exception {
        getDriver().setProperty(id, "minPlatformVersion", new StringPrimitive(minPlatformVersion));
    }
}
