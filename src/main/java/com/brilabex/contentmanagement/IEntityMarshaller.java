package com.brilabex.contentmanagement;

import com.brilabex.entities.RootEntity;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;

import java.io.Closeable;

/*/Collections/Export
<Export>
    <RootEntityCollection name="ScriptFunctionLibraries">
        <EntityDocument collectionType="ScriptFunctionLibraries" name="Functions">
            <RootEntity etype="AbstractEntity" name="Functions" ... />
            ...
            <RootEntity etype="AbstractEntity" name="Module.SampleModule" ... />
            ...
            <Permissions>
                <Permission name="Users (down)" permission="Read" />
            </Permissions>
        </EntityDocument>
        ...
    </RootEntityCollection>
    ...
</Export>

*/

/**
 * Interface to handle the marshalling of BrilaBex root entities,
 * collections of entities, and root collections of entities into
 * a persistence format.
 */
public interface IEntityMarshaller extends Closeable
{
    /**
     * Three export variants; the name of the last says it leaves the marshaller open, so close()
     * still has to be called after it.
     */
    void marshallExport() throws Exception;

    void marshallExportFormatted() throws Exception;

    void marshallExportFormattedWithoutClose() throws Exception;

    /** Adds an entity to the extract with ENTITY tag */
    public void addEntityToCollection(String entityTag, RootEntity entityToExtract) throws Exception;

    /** Adds the entity element under the current entity collection in the current extract and sets focus to the entity element */
    public void addCollectionToRoot(String entityCollectionName) throws Exception;

    /** Creates the entity collection tag with the specified tag */
    public void createCollection(String entityCollectionName, String collectionType) throws Exception;

    /**
     * Permission adders apply to the collection currently in focus and appear as a Permissions
     * element under the EntityDocument, as in the sample above.
     */
    public void addRunTimePermissionsToCollection(RunTimePermissionCollection rtPerms) throws Exception;

    public void addDesignTimePermissionsToCollection(DesignTimePermissionCollection dtPerms) throws Exception;

    public void addVisibilityPermissionsToCollection(VisibilityPermissionCollection vPerms) throws Exception;

    void createRootNode() throws Exception;

    /**
     * The caller names the expected node class, so the concrete node type depends on the format of
     * the implementing marshaller.
     */
    public <T> T getRootNode(Class<T> rootNodeClazz);

    /**
     * Redeclared without a throws clause, so callers need not catch the IOException that
     * Closeable.close() declares.
     */
    public void close();
}
