/*
 * Provides local-only services that check whether an entity is visible or holds a design-time or
 * runtime permission, plus services that sanitize HTML under a named policy. The permission
 * services turn the type string into a relationship type enum, then delegate either to entity
 * utilities or to the entity that was found. The sanitizing services validate their input and map
 * the policy name to an HtmlSanitizer policy through a shared helper. They return sanitized text
 * as table rows that carry the policy name and a sanitization id.
 */
package com.brilabex.resources.security;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.resources.Resource;
import com.brilabex.security.utils.sanitizer.html.HtmlSanitizer;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

@BrilabexExtensionApiClass(since = {8, 5, 1})
public class SecurityServices extends Resource
{
    @BrilabexServiceDefinition(
            name="EvaluateVisibilityPermission",
            description="Checks if the specified entity is visible and/or exists",
            isLocalOnly=true
    )
    @BrilabexServiceResult(
            baseType="BOOLEAN",
            name="permitted"
    )
    public boolean EvaluateVisibilityPermission(
            @BrilabexServiceParameter(name="type", baseType="STRING") String type,
            @BrilabexServiceParameter(name="name", baseType="STRING") String name
    )
    {
        // typeFromString needs the exact enum constant name, so an unknown type throws instead of
        // returning false.
        return EntityUtilities.isVisible(name, typeFromString(type));
    }

    @BrilabexServiceDefinition(
            name="EvaluateDesignTimePermission",
            description="Evaluates the specified design-time permission",
            isLocalOnly=true
    )
    @BrilabexServiceResult(
            baseType="BOOLEAN",
            name="permitted"
    )
    public boolean EvaluateDesignTimePermission(
            @BrilabexServiceParameter(name="type", baseType="STRING") String type,
            @BrilabexServiceParameter(name="name", baseType="STRING") String name,
            @BrilabexServiceParameter(name="permission", baseType="STRING") String permission
    ) throws Exception
    {
        // The entity found for this name and type answers the check itself, and the permission
        // string is passed through unchanged.
        RootEntity entity = EntityUtilities.findEntity(name, typeFromString(type));
        return entity.CheckDesignTimePermission(permission);
    }

    @BrilabexServiceDefinition(
            name="EvaluateRuntimePermission",
            description="Evaluates the specified runtime permission",
            isLocalOnly=true
    )
    @BrilabexServiceResult(
            baseType="BOOLEAN",
            name="permitted"
    )
    public boolean EvaluateRuntimePermission(
            @BrilabexServiceParameter(name="type", baseType="STRING") String type,
            @BrilabexServiceParameter(name="name", baseType="STRING") String name,
            @BrilabexServiceParameter(name="permission", baseType="STRING") String permission,
            @BrilabexServiceParameter(name="resource", baseType="STRING") String resource
    ) throws Exception
    {
        RootEntity entity = EntityUtilities.findEntity(name, typeFromString(type));
        // Unlike the design-time check, the runtime check also hands the resource string to the
        // entity.
        return entity.CheckPermission(permission, resource);
    }

    /**
     * Validates the HTML Sanitizer policy parameter value provided by a requesting Service and returns the corresponding Enum.
     */
    private static final HtmlSanitizer.Policy validateHtmlSanitizerPolicyName(String policy) {

        // The blank check comes first because a switch on a null String throws
        // NullPointerException. It also rejects whitespace-only names such as "  ".
        ArgumentValidator.validateNotBlank(policy, "Argument [policy] can not be null, empty or contain only whitespace.");

        final HtmlSanitizer.Policy actualPolicy;

        // Matching is exact and case-sensitive: "wiki" maps to WIKI, while "Wiki" or " wiki" reach
        // the default branch and throw.
        switch (policy) {
            case "default":
                actualPolicy = HtmlSanitizer.Policy.DEFAULT;
                break;
            case "blog":
                actualPolicy = HtmlSanitizer.Policy.BLOG;
                break;
            case "wiki":
                actualPolicy = HtmlSanitizer.Policy.WIKI;
                break;
            case "none":
                actualPolicy = HtmlSanitizer.Policy.NONE;
                break;
            default:
                throw new IllegalArgumentException("Argument [policy] must exactly match a valid Policy name (e.g. \"default\", \"blog\", \"wiki\", \"none\", etc).");
        }

        return actualPolicy;
    }

    @BrilabexExtensionApiMethod(since = {8, 5, 1})
    @BrilabexServiceDefinition(
            name = "SanitizeHtml",
            description = "Sanitizes the specified HTML string using the rules defined by the specified Policy. Valid Policy names are: \"default\", \"blog\", \"wiki\", \"none\"."
    )
    @BrilabexServiceResult(
            baseType = "INFOTABLE",
            aspects = {"dataShape:HtmlSanitizationResult"}
    )
    public InfoTable SanitizeHtml(
            @BrilabexServiceParameter(name = "html",  baseType = "STRING", description = "The non-null HTML string to be sanitized.") String html,
            @BrilabexServiceParameter(name = "policy", baseType = "STRING", description = "The name of the Policy defining the rules by which the specified HTML string is to be sanitized.") String policy
    ) throws Exception {
        // html is checked before the policy, so a null html is reported even when the policy is
        // also invalid.
        ArgumentValidator.validateNotNull(html, "Argument [html] can not be null.");
        final HtmlSanitizer.Policy actualPolicy = validateHtmlSanitizerPolicyName(policy);

        // Sanitize the HTML and return the result.
        final HtmlSanitizer.Result<Void> result = HtmlSanitizer.sanitize(html, actualPolicy);
        final InfoTable infoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("HtmlSanitizationResult");
        final ValueCollection valueCollection = new ValueCollection(1);
        // The policy column echoes the caller's string rather than the enum, e.g. "blog" rather
        // than BLOG.
        valueCollection.put("policy", new StringPrimitive(policy));
        valueCollection.put("sanitizationId", new StringPrimitive(result.getSanitizationId()));
        valueCollection.put("sanitizedHtml", new StringPrimitive(result.getSanitizedHtml()));
        // A single input always yields a table with exactly one row.
        infoTable.addRow(valueCollection);

        return infoTable;
    }

    @BrilabexExtensionApiMethod(since = {8, 5, 4})
    @BrilabexServiceDefinition(
            name = "SanitizeBatchHtml",
            description = "Sanitizes the specified batch of HTML strings using the rules defined by the specified Policy. Valid Policy names are: \"default\", \"blog\", \"wiki\", \"none\". The keys within the \"batch\" parameter are arbitrary, but must be unique to the batch. The expected JSON syntax for the \"batch\" parameter is: {\"key-1\":\"html-string-to-sanitize-1\", \"key-2\":\"html-string-to-sanitize-2\", ... }"
    )
    @BrilabexServiceResult(
            baseType = "INFOTABLE",
            aspects = {"dataShape:HtmlSanitizationBatchResult"},
            description = "a non-null InfoTable, defined by the \"HtmlSanitizationBatchResult\" DataShape, containing the sanitized results"
    )
    public InfoTable SanitizeBatchHtml(
            @BrilabexServiceParameter(name = "batch",  baseType = "JSON", description = "A JSON Object containing arbitrary keys (but unique to the batch) whose corresponding values are the non-null HTML Strings to sanitized.") JSONObject batch,
            @BrilabexServiceParameter(name = "policy", baseType = "STRING", description = "The name of the Policy defining the rules by which the specified HTML string is to be sanitized.") String policy
    ) throws Exception {
        // Validate batch of HTML Strings to be sanitized.
        ArgumentValidator.validateNotNull(batch, "Argument [batch] can not be null.");

        // The keys in the batch must be unique and the HTML Strings not null.
        Set<String> keys = Collections.unmodifiableSet(batch.keySet());
        if (keys.size() != batch.length()) {
            ArgumentValidator.validateNotNullOrEmpty("", "Argument [batch] can not contain duplicate keys.");
        }

        // Every value is checked before any sanitizing starts, so one JSON null fails the whole
        // batch and no partial result is produced.
        keys.forEach(key -> {
            if (batch.isNull(key)) {
                ArgumentValidator.validateNotNull(null, "Argument [batch] can not contain null HTML Strings.");
            }
        });

        // The policy is validated only after the batch checks, so batch errors are reported first.
        // An empty object passes both and yields a table with no rows.
        final HtmlSanitizer.Policy actualPolicy = validateHtmlSanitizerPolicyName(policy);

        // Sanitize the HTML Strings in parallel and collect the results.
        final String batchId = UUID.randomUUID().toString();
        final InfoTable infoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("HtmlSanitizationBatchResult");
        // The list is synchronized because the parallel stream's worker threads add to it
        // concurrently, and it is sized to the number of keys.
        final Collection<ValueCollection> valueCollections = Collections.synchronizedList(new ArrayList<>(batch.length()));

        // Each key is sanitized independently on the common fork-join pool, so rows arrive in
        // completion order, not the JSON object's order. Callers must match results by the key
        // column.
        keys.parallelStream().forEach(key -> {
            String html = batch.getString(key);
            HtmlSanitizer.Result<Void> result = HtmlSanitizer.sanitize(html, actualPolicy);
            ValueCollection valueCollection = new ValueCollection(1);
            valueCollection.put("batchId", new StringPrimitive(batchId));
            valueCollection.put("key", new StringPrimitive(key));
            valueCollection.put("policy", new StringPrimitive(policy));
            valueCollection.put("sanitizationId", new StringPrimitive(result.getSanitizationId()));
            valueCollection.put("sanitizedHtml", new StringPrimitive(result.getSanitizedHtml()));
            valueCollections.add(valueCollection);
        });
        // Rows are copied into the table on the calling thread after the stream finishes, so the
        // table itself is only touched sequentially.
        valueCollections.forEach(valueCollection -> infoTable.addRow(valueCollection));

        return infoTable;
    }

    private RelationshipTypes.BrilabexRelationshipTypes typeFromString(String typeName) {
        // Enum.valueOf throws IllegalArgumentException for an unmatched name and
        // NullPointerException for null. Neither is caught here, so the failure reaches the caller
        // of the permission services.
        return RelationshipTypes.BrilabexRelationshipTypes.valueOf(typeName);
    }
}
