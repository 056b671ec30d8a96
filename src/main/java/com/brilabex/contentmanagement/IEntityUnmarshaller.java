package com.brilabex.contentmanagement;

import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.migration.Version;
import com.brilabex.system.managers.BaseManager;

import java.io.Closeable;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

@BrilabexExtensionApiClass(since={6,6})
public interface IEntityUnmarshaller extends Closeable {

    String getModelPersistenceProviderPackageName();
    // These universal options are merged into the set built by getSerializationOptions below.
    Set<SerializationOptions.UniversalOption> getUniversal();

    /**
     * Returns a <code>CompletableFuture<RootEntityCollection></code> representing a RootEntityCollection's
     * contents.
     * The <code>RootEntityCollection</code> value is asynchronously returned and may represent an actual value or
     * <code>null</code> if the RootEntityCollection is not present in the serialized document.
     *
     *
     * @param collectionName    Name of the collection
     * @param manager           BaseManager that asked for the collection name
     *
     * @return  CompletableFuture of RootEntityCollection
     */
    CompletableFuture<RootEntityCollection> getRootEntityCollectionByName( String collectionName, BaseManager manager );

    /**
     * Returns the major version for the document that is currently at the top of the stack.
     *
     * @return  String of the major version.
     */
    @BrilabexExtensionApiMethod(since={6,6})
    String getMajorVersion();

    /**
     * Returns the build version for the document that is currently at the top of the stack.
     *
     * @return  String of the build version.
     */
    @BrilabexExtensionApiMethod(since={6,6})
    String getBuildVersion();

    /**
     * Returns the revision version for the document that is currently at the top of the stack.
     *
     * @return  String of the revision version.
     */
    @BrilabexExtensionApiMethod(since={6,6})
    String getRevisionVersion();

    /**
     * Returns the minor version for the document that is currently at the top of the stack.
     *
     * @return  String of the minor version.
     */
    @BrilabexExtensionApiMethod(since={6,6})
    String getMinorVersion();

    /**
     * Return the serialization options for the source file.
     * @return The serialization options for the source file
     */
    public default SerializationOptions getSerializationOptions() {

        // The document's own version, not the running platform's, decides whether passwords need
        // migrating.
        Version exportFileVersion = new Version(this);

        boolean isPPBPasswordSupported = Version.isProtectedPasswordBasetypeSupported(exportFileVersion);

        // A HashSet, so a universal option listed more than once is kept once; IMPORT mode is
        // always included.
        Set<SerializationOption> options = new HashSet<>();
        options.addAll( getUniversal() );
        options.add(SerializationOptions.ModeOption.IMPORT);

        // MIGRATE_PASSWORDS is added only when the document's version lacks protected-password
        // base type support.
        if(!isPPBPasswordSupported)
            options.add(SerializationOptions.ImportOption.MIGRATE_PASSWORDS);

        // Each call builds a new options object; Import stores the result on the collection it
        // fills.
        return new SerializationOptions("", options);
    }
}
