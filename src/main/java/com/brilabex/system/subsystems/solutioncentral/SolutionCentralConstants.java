/*
 * Holds only string constants for the Solution Central code: field and property names, data shape
 * names, REST path segments, certificate key names, and action and reason codes. Several values
 * appear under two different names, so either name yields the same string and both must be changed
 * together.
 */
package com.brilabex.system.subsystems.solutioncentral;

public class SolutionCentralConstants {
    /**
     * Same value as DEPENDENCIES_DATASHAPE; both resolve to SolutionDependency.
     */
    public static final String SOLUTION_DEPENDENCY_DATA_SHAPE = "SolutionDependency";

    /**
     * Field names are camelCase strings, and the code matches them exactly, including their case.
     */
    public static final String DEPLOY_STATUS = "deployStatus";
    public static final String DEPLOYED_VERSION = "deployedVersion";
    public static final String ALSO_USED_BY = "alsoUsedBy";
    public static final String SOLUTIONS_DATASHAPE = "SolutionInfo";
    public static final String DEPENDENCIES_DATASHAPE = "SolutionDependency";
    public static final String REPOSITORY_DATASHAPE = "SolutionCentralRepository";
    /**
     * The value includes its leading dot, so it can be appended straight onto a file name with no
     * separator added.
     */
    public static final String SHA_EXT = ".sha";
    public static final String FILES = "files";
    public static final String SOLUTION_DELIVERY_ID = "solutionDeliveryId";
    public static final String OTHER_VERSION_COUNT = "otherVersionsCount";
    public static final String PUBLISHEDBY = "publishedBy";
    public static final String PACKAGED_AT = "packagedAt";
    public static final String MINIMUM_PLATFORM_VERSION = "minPlatformVersion";
    public static final String EXTENSION_EXCEPTION = "extensionException";
    public static final String EXTENSION_REPORT_STATUS = "extensionReportStatus";
    public static final String REPORT_MESSAGE = "reportMessage";
    public static final String EXTENSION_DEPENDENCIES = "extensionDependencies";
    public static final String PUBLISHED_VERSION = "publishedVersion";
    public static final String PACKAGED_VERSION = "packagedVersion";
    public static final String LASTMODIFIEDDATE = "lastModifiedDate";
    public static final String SOLUTION = "solution";
    /**
     * PROP_-prefixed entries are short property names: state, size and name.
     */
    public static final String PROP_STATE = "state";
    public static final String PROP_SIZE = "size";
    public static final String PROP_NAME = "name";
    public static final String SOLUTION_CENTRAL_INFORMATION = "SolutionCentralInfo";
    public static final String APPLICATION_ID_FIELD = "applicationId";
    public static final String ISENABLED = "isEnabled";
    public static final String DISPLAY_NAME = "displayName";
    /**
     * Same value as SOLUTION_DELIVERY_ID.
     */
    public static final String DELIVERY_ID = "solutionDeliveryId";
    public static final String DELIVERY_CREATED_BY = "createdBy";
    public static final String DELIVERY_CREATED_AT = "creationDate";
    public static final String DELIVERY_UPDATED_AT = "lastUpdateDate";
    public static final String SC_APP_ID_FIELD = "solutionCentralAppId";
    public static final String TENANT_DOMAIN_NAME_FIELD = "tenantDomainName";
    public static final String OAUTH_ORIGIN_FIELD = "oAuthOrigin";
    public static final String SC_ARTIFACTORY_FIELD = "solutionCentralArtifactory";
    /**
     * SOLUTION_CENTRAL_CERTIFICATE_NEW_KEY below differs from this key only by a trailing .new, so
     * the two are distinct keys.
     */
    public static final String SOLUTION_CENTRAL_CERTIFICATE_KEY = "solution-central.certificate";
    public static final String SOLUTION_CENTRAL_CERTIFICATE_NEW_KEY = "solution-central.certificate.new";
    /**
     * The flag name differs from OTHER_VERSIONS_COUNT by its return prefix, so the two keys never
     * collide.
     */
    public static final String RETURN_OTHER_VERSIONS_COUNT = "returnOtherVersionsCount";
    public static final String SORT_BY = "sortBy";
    public static final String TOP_RESULT = "topResult";
    public static final String LIMIT = "limit";
    public static final String FROM = "from";
    public static final String PACKAGE_METADATA = "packageMetadata";
    public static final String PACKAGE_METADATA_DATASHAPE = "PackageMetadata";
    public static final String SOLUTION_ID = "solutionId";
    public static final String TARGET_PLATFORM = "targetPlatform";
    public static final String TARGET_PLATFORM_MIN_VERSION = "targetPlatformMinVersion";
    public static final String DOWNLOAD_URL = "downloadURL";
    /**
     * These three status values are upper-case literals, unlike the camelCase field names around
     * them.
     */
    public static final String SOLUTION_PUBLISHED = "SOLUTION_PUBLISHED";
    public static final String SOLUTION_NOT_PUBLISHED = "SOLUTION_NOT_PUBLISHED";
    public static final String NO_SOLUTION = "NO_SOLUTION";
    public static final String DEPENDENCIES = "dependencies";
    public static final String PUBLISHED_AT = "publishedAt";
    /**
     * Duplicates PUBLISHEDBY; both resolve to publishedBy.
     */
    public static final String PUBLISHED_BY = "publishedBy";
    /**
     * Duplicates OTHER_VERSION_COUNT, whose name lacks the plural s; both resolve to
     * otherVersionsCount.
     */
    public static final String OTHER_VERSIONS_COUNT = "otherVersionsCount";
    public static final String HREF = "href";
    public static final String CYCLIC = "cyclic";
    /**
     * Duplicates LASTMODIFIEDDATE; both resolve to lastModifiedDate.
     */
    public static final String LAST_MODIFIED_DATE = "lastModifiedDate";
    public static final String INSTALLATION_DATE = "installationDate";
    /**
     * REST segments carry no leading or trailing slash. The delivery path has three segments,
     * including the literal me.
     */
    public static final String SOLUTIONS_REST_END_POINT = "solutions";
    public static final String SOLUTION_DELIVERIES_REST_END_POINT = "instances/me/solution_deliveries";
    public static final String SOLUTION_DELIVERIES_DATASHAPE = "SolutionDelivery";
    public static final String PUBLISH_RESOURCE = "publish";
    /**
     * The charset is given as a name string, for APIs that accept encoding names rather than
     * Charset objects.
     */
    public static final String UTF_8_ENCODING = "UTF-8";
    public static final String LEGACY_GROUPID = "legacy";
    public static final String PLATFORM_VALUE = "BrilaBex";

    /**
     * These availability values are human-readable text rather than codes, and they are meant for
     * AVAILABILITY_FIELD.
     */
    public static final String AVAILABILITY_YES = "Available in Solution Central";
    public static final String AVAILABILITY_NO = "Not Available";
    public static final String AVAILABILITY_UNKNOWN = "Unknown";
    public static final String AVAILABILITY_FIELD = "availability";
    /**
     * ANTICIPATED_ACTION and ANTICIPATED_ACTION_REASON are field names, while the six *_ACTION
     * constants after them are camelCase action values.
     */
    public static final String ANTICIPATED_ACTION = "anticipatedAction";
    public static final String ANTICIPATED_ACTION_REASON = "reason";
    public static final String DEPLOY_ACTION = "deployAction";
    public static final String UPGRADE_ACTION = "upgradeAction";
    public static final String UPGRADE_WITH_WARNING_ACTION = "upgradeWithWarningAction";
    public static final String NO_CHANGE_ACTION = "noChangeAction";
    public static final String NO_CHANGE_WITH_WARNING_ACTION = "noChangeWithWarningAction";
    public static final String CANNOT_PROCEED_ACTION = "cannotProceedAction";

    /**
     * Reason codes are upper-case; the two NO_CHANGE reasons resolve to NO_ACTION and
     * NO_ACTION_WITH_WARNINGS, which differ from their constant names.
     */
    public static final String DEPLOY_REASON = "DEPLOY";
    public static final String UPGRADE_REASON = "UPGRADE";
    public static final String UPGRADE_DUE_TO_MAJOR_VERSION_CHANGE_REASON = "UPGRADE_DUE_TO_MAJOR_VERSION_CHANGE";
    public static final String UPGRADE_DUE_TO_MINOR_VERSION_CHANGE_REASON = "UPGRADE_DUE_TO_MINOR_VERSION_CHANGE";
    public static final String UPGRADE_DUE_TO_PATCH_VERSION_CHANGE_REASON = "UPGRADE_DUE_TO_PATCH_VERSION_CHANGE";
    public static final String NO_CHANGE_REASON = "NO_ACTION";
    public static final String NO_CHANGE_WITH_WARNING_REASON = "NO_ACTION_WITH_WARNINGS";
    public static final String CANNOT_PROCEED_REASON = "CANNOT_PROCEED";
    public static final String CANNOT_PROCEED_DUE_TO_CYCLIC_REASON = "CANNOT_PROCEED_DUE_TO_CYCLIC_DEPENDENCY";
    /**
     * Same value as REPOSITORY_ID_FIELD; both resolve to repositoryId.
     */
    public static final String SC_REPOSITORY_IDENTIFIER = "repositoryId";
    public static final String REPOSITORY_ID_FIELD = "repositoryId";
    public static final String IS_PTC_GLOBAL = "isPtcGlobal";
    public static final String REPOSITORY_FIELD = "repository";
}
