/*
 * Authenticates users against an Active Directory server over LDAP and creates or updates matching
 * local users from what it finds. The class annotation declares seven configuration tables.
 * initializeEntity copies their settings into fields, and validateConfiguration rereads and checks
 * them, storing fresh values in the same fields. A credential check fetches the directory user,
 * either through an admin bind followed by a user bind or through the user's own bind. It resolves
 * the user's groups, extension attributes and control flags, may provision the local user with
 * mapped groups, then rejects disabled or locked-out accounts. The GetDomainGroups, IsValidGroup
 * and TestConnection services reuse the same connection properties and a paged attribute search.
 */
package com.brilabex.security.directoryservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidConfigurationRequestException;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.SimplifiedConcurrentHashMap;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.entities.utils.MashupUtilities;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.groups.Group;
import com.brilabex.security.organizations.Organization;
import com.brilabex.security.users.User;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.DirectoryServiceManager;
import com.brilabex.system.managers.GroupManager;
import com.brilabex.system.managers.ModelTagManager;
import com.brilabex.system.managers.OrganizationManager;
import com.brilabex.things.Thing;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.TagLink;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.PasswordPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.ux.mashups.Mashup;
import com.brilabex.vocabularies.Vocabulary;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.naming.ldap.Rdn;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * Declares seven configuration tables, ordered by ordinal: Connection, SchemaMappings,
 * GroupMappings, UserProvisioning, UserDefaults, UserProvisioningExclusionList and
 * UserExtensionPropertyMapping. GroupMappings, the exclusion list and the extension mapping are
 * multi-row; the others hold one row of settings. Field names come from the nested name classes
 * below, so renaming a constant changes the key under which a setting is stored and read. The
 * hideWhenEnabled aspect on dynamicUserLogin hides the admin principal, the admin password and the
 * UserProvisioning table's userDeletionEnabled field. This matches the code, which skips admin
 * checks and deletion handling when dynamic login is on.
 */
@BrilabexConfigurationTableDefinitions(
        tables = {
                @BrilabexConfigurationTableDefinition(
                        name = ActiveDirectoryDirectoryService.ConnectionConfigNames.TABLE,
                        description = ActiveDirectoryDirectoryService.ConnectionConfigDescriptions.LDAP,
                        isMultiRow = false,
                        ordinal = 0,
                        dataShape = @BrilabexDataShapeDefinition(
                                fields = { @BrilabexFieldDefinition(
                                        name = ActiveDirectoryDirectoryService.ConnectionConfigNames.PROTOCOL,
                                        description = ActiveDirectoryDirectoryService.ConnectionConfigDescriptions.PROTOCOL,
                                        baseType = "STRING",
                                        aspects = {
                                                "defaultValue:" + ActiveDirectoryDirectoryService.ConnectionConfigDefaultValues.PROTOCOL_LDAP,
                                                "friendlyName:" + ActiveDirectoryDirectoryService.ConnectionConfigDescriptions.PROTOCOL
                                        },
                                        ordinal = 0
                                ),
                                        @BrilabexFieldDefinition(
                                                name = ActiveDirectoryDirectoryService.ConnectionConfigNames.SERVER,
                                                description = ActiveDirectoryDirectoryService.ConnectionConfigDescriptions.SERVER,
                                                baseType = "STRING",
                                                aspects = {
                                                        "defaultValue:" + ActiveDirectoryDirectoryService.ConnectionConfigDefaultValues.SERVER,
                                                        "friendlyName:" + ActiveDirectoryDirectoryService.ConnectionConfigDescriptions.SERVER
                                                },
                                                ordinal = 1
                                        ),
                                        @BrilabexFieldDefinition(
                                                name = ActiveDirectoryDirectoryService.ConnectionConfigNames.PORT,
                                                description = ActiveDirectoryDirectoryService.ConnectionConfigDescriptions.PORT,
                                                baseType = "INTEGER",
                                                aspects = {
                                                        "defaultValue:" + ActiveDirectoryDirectoryService.ConnectionConfigDefaultValues.PORT,
                                                        "friendlyName:" + ActiveDirectoryDirectoryService.ConnectionConfigDescriptions.PORT
                                                },
                                                ordinal = 2
                                        ),
                                        @BrilabexFieldDefinition(
                                                name = ActiveDirectoryDirectoryService.ConnectionConfigNames.DOMAIN,
                                                description = ActiveDirectoryDirectoryService.ConnectionConfigDescriptions.DOMAIN,
                                                baseType = "STRING",
                                                aspects = {
                                                        "friendlyName:" + ActiveDirectoryDirectoryService.ConnectionConfigDescriptions.DOMAIN
                                                },
                                                ordinal = 3
                                        ),
                                        @BrilabexFieldDefinition(
                                                name = ActiveDirectoryDirectoryService.ConnectionConfigNames.DYNAMIC_USER_LOGIN,
                                                description = ActiveDirectoryDirectoryService.ConnectionConfigDescriptions.DYNAMIC_USER_LOGIN,
                                                baseType = "BOOLEAN",
                                                aspects = {
                                                        "defaultValue:" + ActiveDirectoryDirectoryService.ConnectionConfigDefaultValues.DYNAMIC_USER_LOGIN,
                                                        "friendlyName:" + ActiveDirectoryDirectoryService.ConnectionConfigDescriptions.DYNAMIC_USER_LOGIN,
                                                        "hideWhenEnabled:" + ActiveDirectoryDirectoryService.ConnectionConfigNames.ADMIN_PRINCIPAL + ","
                                                                + ActiveDirectoryDirectoryService.ConnectionConfigNames.ADMIN_PASSWORD + ","
                                                                + ActiveDirectoryDirectoryService.UserProvisioningConfigNames.TABLE + "::"
                                                                + ActiveDirectoryDirectoryService.UserProvisioningConfigNames.USER_DELETION_ENABLED
                                                },
                                                ordinal = 4
                                        ),
                                        @BrilabexFieldDefinition(
                                                name = ActiveDirectoryDirectoryService.ConnectionConfigNames.ADMIN_PRINCIPAL,
                                                description = ActiveDirectoryDirectoryService.ConnectionConfigDescriptions.ADMIN_PRINCIPAL,
                                                baseType = "STRING",
                                                aspects = {
                                                        "friendlyName:" + ActiveDirectoryDirectoryService.ConnectionConfigDescriptions.ADMIN_PRINCIPAL
                                                },
                                                ordinal = 5
                                        ),
                                        @BrilabexFieldDefinition(
                                                name = ActiveDirectoryDirectoryService.ConnectionConfigNames.ADMIN_PASSWORD,
                                                description = ActiveDirectoryDirectoryService.ConnectionConfigDescriptions.ADMIN_PASSWORD,
                                                baseType = "PASSWORD",
                                                aspects = {
                                                        "friendlyName:" + ActiveDirectoryDirectoryService.ConnectionConfigDescriptions.ADMIN_PASSWORD
                                                },
                                                ordinal = 6
                                        ) }
                        )
                ),
                @BrilabexConfigurationTableDefinition(
                        name = ActiveDirectoryDirectoryService.SchemaMappingsConfigNames.TABLE,
                        description = ActiveDirectoryDirectoryService.SchemaMappingsConfigDesc.TABLE,
                        isMultiRow = false,
                        ordinal = 1,
                        dataShape = @BrilabexDataShapeDefinition(
                                fields = { @BrilabexFieldDefinition(
                                        name =
          ActiveDirectoryDirectoryService.SchemaMappingsConfigNames.ATTRIBUTE_USER_ID_NAME,
                                        description =
          ActiveDirectoryDirectoryService.SchemaMappingsConfigDesc.ATTRIBUTE_USER_ID_NAME,
                                        baseType = "STRING",
                                        aspects = {
                                                "defaultValue:"
                                                        + ActiveDirectoryDirectoryService
                                                        .SchemaMappingsConfigDefaultValues.ATTRIBUTE_USER_ID_NAME,
                                                "friendlyName:"
                                                        +
                  ActiveDirectoryDirectoryService.SchemaMappingsConfigDesc.ATTRIBUTE_USER_ID_NAME
                                        },
                                        ordinal = 0
                                ),
                                        @BrilabexFieldDefinition(
                                                name =
                ActiveDirectoryDirectoryService.SchemaMappingsConfigNames.USER_BASE_DN,
                                                description =
                ActiveDirectoryDirectoryService.SchemaMappingsConfigDesc.USER_BASE_DN,
                                                baseType = "STRING",
                                                aspects = {
                                                        "defaultValue:"
                                                                + ActiveDirectoryDirectoryService
                                                                .SchemaMappingsConfigDefaultValues.USER_BASE_DN,
                                                        "friendlyName:"
                                                                +
                    ActiveDirectoryDirectoryService.SchemaMappingsConfigDesc.USER_BASE_DN
                                                },
                                                ordinal = 1
                                        ),
                                        @BrilabexFieldDefinition(
                                                name =
                ActiveDirectoryDirectoryService.SchemaMappingsConfigNames.GROUP_OBJECT_CLASS,
                                                description =
                ActiveDirectoryDirectoryService.SchemaMappingsConfigDesc.GROUP_OBJECT_CLASS,
                                                baseType = "STRING",
                                                aspects = {
                                                        "defaultValue:"
                                                                + ActiveDirectoryDirectoryService
                                                                .SchemaMappingsConfigDefaultValues.GROUP_OBJECT_CLASS,
                                                        "friendlyName:"
                                                                +
                    ActiveDirectoryDirectoryService.SchemaMappingsConfigDesc.GROUP_OBJECT_CLASS
                                                },
                                                ordinal = 2
                                        ),
                                        @BrilabexFieldDefinition(
                                                name =
                    ActiveDirectoryDirectoryService.SchemaMappingsConfigNames.GROUP_LDAP_FILTER,
                                                description =
                    ActiveDirectoryDirectoryService.SchemaMappingsConfigDesc.GROUP_LDAP_FILTER,
                                                baseType = "STRING",
                                                aspects = {
                                                        "friendlyName:"
                                                                +
                      ActiveDirectoryDirectoryService.SchemaMappingsConfigDesc.GROUP_LDAP_FILTER
                                                },
                                                ordinal = 3
                                        ),
                                        @BrilabexFieldDefinition(
                                                name =
                ActiveDirectoryDirectoryService.SchemaMappingsConfigNames.MEMBER_OF_ATTRIBUTE,
                                                description =
                ActiveDirectoryDirectoryService.SchemaMappingsConfigDesc.MEMBER_OF_ATTRIBUTE,
                                                baseType = "STRING",
                                                aspects = {
                                                        "defaultValue:"
                                                                + ActiveDirectoryDirectoryService
                                                                .SchemaMappingsConfigDefaultValues.MEMBER_OF_ATTRIBUTE,
                                                        "friendlyName:"
                                                                +
                    ActiveDirectoryDirectoryService.SchemaMappingsConfigDesc.MEMBER_OF_ATTRIBUTE
                                                },
                                                ordinal = 4
                                        ),
                                        @BrilabexFieldDefinition(
                                                name =
          ActiveDirectoryDirectoryService.SchemaMappingsConfigNames.GROUP_ATTRIBUTE,
                                                description =
          ActiveDirectoryDirectoryService.SchemaMappingsConfigDesc.GROUP_ATTRIBUTE,
                                                baseType = "STRING",
                                                aspects = {
                                                        "defaultValue:"
                                                                + ActiveDirectoryDirectoryService
                                                                .SchemaMappingsConfigDefaultValues.GROUP_ATTRIBUTE,
                                                        "friendlyName:"
                                                                +
                    ActiveDirectoryDirectoryService.SchemaMappingsConfigDesc.GROUP_ATTRIBUTE
                                                },
                                                ordinal = 5
                                        ),
                                        @BrilabexFieldDefinition(
                                                name =
        ActiveDirectoryDirectoryService.SchemaMappingsConfigNames.USER_CONTROL_ATTRIBUTE,
                                                description =
        ActiveDirectoryDirectoryService.SchemaMappingsConfigDesc.USER_CONTROL_ATTRIBUTE,
                                                baseType = "STRING",
                                                aspects = {
                                                        "defaultValue:"
                                                                + ActiveDirectoryDirectoryService
                                                                .SchemaMappingsConfigDefaultValues.USER_CONTROL_ATTRIBUTE,
                                                        "friendlyName:"
                                                                +
                    ActiveDirectoryDirectoryService.SchemaMappingsConfigDesc.USER_CONTROL_ATTRIBUTE
                                                },
                                                ordinal = 6
                                        ),
                                        @BrilabexFieldDefinition(
                                                name =
        ActiveDirectoryDirectoryService.SchemaMappingsConfigNames.USER_DISABLE_BIT,
                                                description =
        ActiveDirectoryDirectoryService.SchemaMappingsConfigDesc.USER_DISABLE_BIT,
                                                baseType = "INTEGER",
                                                aspects = {
                                                        "defaultValue:"
                                                                + ActiveDirectoryDirectoryService
                                                                .SchemaMappingsConfigDefaultValues.USER_DISABLE_BIT,
                                                        "friendlyName:"
                                                                +
                    ActiveDirectoryDirectoryService.SchemaMappingsConfigDesc.USER_DISABLE_BIT
                                                },
                                                ordinal = 7
                                        ),
                                        @BrilabexFieldDefinition(
                                                name =
        ActiveDirectoryDirectoryService.SchemaMappingsConfigNames.USER_LOCKOUT_BIT,
                                                description =
        ActiveDirectoryDirectoryService.SchemaMappingsConfigDesc.USER_LOCKOUT_BIT,
                                                baseType = "INTEGER",
                                                aspects = {
                                                        "defaultValue:"
                                                                + ActiveDirectoryDirectoryService
                                                                .SchemaMappingsConfigDefaultValues.USER_LOCKOUT_BIT,
                                                        "friendlyName:"
                                                                +
                    ActiveDirectoryDirectoryService.SchemaMappingsConfigDesc.USER_LOCKOUT_BIT
                                                },
                                                ordinal = 8
                                        ),
                                        @BrilabexFieldDefinition(
                                                name =
        ActiveDirectoryDirectoryService.SchemaMappingsConfigNames.FOREST_NAME_IDENTIFIER,
                                                description =
        ActiveDirectoryDirectoryService.SchemaMappingsConfigDesc.FOREST_NAME_IDENTIFIER,
                                                baseType = "STRING",
                                                aspects = {
                                                        "friendlyName:"
                                                                +
                    ActiveDirectoryDirectoryService.SchemaMappingsConfigDesc.FOREST_NAME_IDENTIFIER
                                                },
                                                ordinal = 9
                                        ),
                                        @BrilabexFieldDefinition(
                                                name =
            ActiveDirectoryDirectoryService.SchemaMappingsConfigNames.NESTED_GROUP_MEMBERSHIP,
                                                description =
            ActiveDirectoryDirectoryService.SchemaMappingsConfigDesc.NESTED_GROUP_MEMBERSHIP,
                                                baseType = "BOOLEAN",
                                                aspects = {
                                                        "defaultValue:"
                                                                + ActiveDirectoryDirectoryService
                                                                .SchemaMappingsConfigDefaultValues.NESTED_GROUP_MEMBERSHIP,
                                                        "friendlyName:"
                                                                +
                    ActiveDirectoryDirectoryService.SchemaMappingsConfigDesc.NESTED_GROUP_MEMBERSHIP
                                                },
                                                ordinal = 10
                                        ) }
                        )
                ),
                @BrilabexConfigurationTableDefinition(
                        name = ActiveDirectoryDirectoryService.GroupMappingsConfigNames.TABLE,
                        description = ActiveDirectoryDirectoryService.GroupMappingsConfigDesc.TABLE,
                        isMultiRow = true,
                        ordinal = 2,
                        dataShape = @BrilabexDataShapeDefinition(
                                fields = { @BrilabexFieldDefinition(
                                        name =
                  ActiveDirectoryDirectoryService.GroupMappingsConfigNames.ACTIVEDIRECTORY_GROUP_NAME,
                                        description =
                  ActiveDirectoryDirectoryService.GroupMappingsConfigDesc.ACTIVEDIRECTORY_GROUP_NAME,
                                        baseType = "STRING",
                                        aspects = {
                                                "friendlyName:"
                                                        +
                      ActiveDirectoryDirectoryService.GroupMappingsConfigDesc.ACTIVEDIRECTORY_GROUP_NAME
                                        },
                                        ordinal = 0
                                ),
                                        @BrilabexFieldDefinition(
                                                name =
                        ActiveDirectoryDirectoryService.GroupMappingsConfigNames.BRILABEX_GROUP_NAME,
                                                description =
                        ActiveDirectoryDirectoryService.GroupMappingsConfigDesc.BRILABEX_GROUP_NAME,
                                                baseType = "GROUPNAME",
                                                aspects = {
                                                        "friendlyName:"
                                                                +
                        ActiveDirectoryDirectoryService.GroupMappingsConfigDesc.BRILABEX_GROUP_NAME
                                                },
                                                ordinal = 1
                                        ) }
                        )
                ),
                @BrilabexConfigurationTableDefinition(
                        name = ActiveDirectoryDirectoryService.UserProvisioningConfigNames.TABLE,
                        description = ActiveDirectoryDirectoryService.UserProvisioningConfigDesc.TABLE,
                        isMultiRow = false,
                        ordinal = 3,
                        dataShape = @BrilabexDataShapeDefinition(
                                fields = { @BrilabexFieldDefinition(
                                        name =
                  ActiveDirectoryDirectoryService.UserProvisioningConfigNames.USER_CREATION_ENABLED,
                                        description =
                  ActiveDirectoryDirectoryService.UserProvisioningConfigDesc.USER_CREATION_ENABLED,
                                        ordinal = 0,
                                        baseType = "BOOLEAN",
                                        aspects = {
                                                "defaultValue:" +
                    ActiveDirectoryDirectoryService.UserProvisioningConfigDefValues.USER_CREATION_ENABLED,
                                                "friendlyName:" +
                      ActiveDirectoryDirectoryService.UserProvisioningConfigDesc.USER_CREATION_ENABLED
                                        }
                                ),
                                        @BrilabexFieldDefinition(
                                                name =
                ActiveDirectoryDirectoryService.UserProvisioningConfigNames.USER_MODIFICATION_ENABLED,
                                                description =
                ActiveDirectoryDirectoryService.UserProvisioningConfigDesc.USER_MODIFICATION_ENABLED,
                                                ordinal = 1,
                                                baseType = "BOOLEAN",
                                                aspects = {
                                                        "defaultValue:" +
                    ActiveDirectoryDirectoryService.UserProvisioningConfigDefValues.USER_MODIFICATION_ENABLED,
                                                        "friendlyName:" +
                      ActiveDirectoryDirectoryService.UserProvisioningConfigDesc.USER_MODIFICATION_ENABLED
                                                }
                                        ),
                                        @BrilabexFieldDefinition(
                                                name =
                ActiveDirectoryDirectoryService.UserProvisioningConfigNames.USER_DELETION_ENABLED,
                                                description =
                ActiveDirectoryDirectoryService.UserProvisioningConfigDesc.USER_DELETION_ENABLED,
                                                ordinal = 2,
                                                baseType = "BOOLEAN",
                                                aspects = {
                                                        "defaultValue:" +
                    ActiveDirectoryDirectoryService.UserProvisioningConfigDefValues.USER_DELETION_ENABLED,
                                                        "friendlyName:" +
                      ActiveDirectoryDirectoryService.UserProvisioningConfigDesc.USER_DELETION_ENABLED
                                                }
                                        ) }
                        )
                ),
                @BrilabexConfigurationTableDefinition(
                        name = ActiveDirectoryDirectoryService.UserDefaultsConfigNames.TABLE,
                        description = ActiveDirectoryDirectoryService.UserDefaultsConfigDesc.TABLE,
                        isMultiRow = false,
                        ordinal = 4,
                        dataShape = @BrilabexDataShapeDefinition(
                                fields = { @BrilabexFieldDefinition(
                                        name =
                    ActiveDirectoryDirectoryService.UserDefaultsConfigNames.USER_DEFAULTS_DOMAIN_PREFIX,
                                        description =
                    ActiveDirectoryDirectoryService.UserDefaultsConfigDesc.USER_DEFAULTS_DOMAIN_PREFIX,
                                        ordinal = 0,
                                        baseType = "STRING",
                                        aspects = {
                                                "friendlyName:"
                                                        +
                        ActiveDirectoryDirectoryService.UserDefaultsConfigDesc.USER_DEFAULTS_DOMAIN_PREFIX
                                        }
                                ),
                                        @BrilabexFieldDefinition(
                                                name =
            ActiveDirectoryDirectoryService.UserDefaultsConfigNames.USER_DEFAULTS_DESCRIPTION,
                                                description =
            ActiveDirectoryDirectoryService.UserDefaultsConfigDesc.USER_DEFAULTS_DESCRIPTION,
                                                ordinal = 1,
                                                baseType = "STRING",
                                                aspects = {
                                                        "friendlyName:"
                                                                +
                      ActiveDirectoryDirectoryService.UserDefaultsConfigDesc.USER_DEFAULTS_DESCRIPTION
                                                }
                                        ),
                                        @BrilabexFieldDefinition(
                                                name =
            ActiveDirectoryDirectoryService.UserDefaultsConfigNames.USER_DEFAULTS_HOMEMASHUPNAME,
                                                description =
            ActiveDirectoryDirectoryService.UserDefaultsConfigDesc.USER_DEFAULTS_HOMEMASHUPNAME,
                                                ordinal = 2,
                                                baseType = "MASHUPNAME",
                                                aspects = {
                                                        "friendlyName:"
                                                                +
                      ActiveDirectoryDirectoryService.UserDefaultsConfigDesc.USER_DEFAULTS_HOMEMASHUPNAME
                                                }
                                        ),
                                        @BrilabexFieldDefinition(
                                                name =
            ActiveDirectoryDirectoryService.UserDefaultsConfigNames.USER_DEFAULTS_MOBILEMASHUPNAME,
                                                description =
            ActiveDirectoryDirectoryService.UserDefaultsConfigDesc.USER_DEFAULTS_MOBILEMASHUPNAME,
                                                ordinal = 3,
                                                baseType = "MASHUPNAME",
                                                aspects = {
                                                        "friendlyName:"
                                                                +
                      ActiveDirectoryDirectoryService.UserDefaultsConfigDesc.USER_DEFAULTS_MOBILEMASHUPNAME
                                                }
                                        ),
                                        @BrilabexFieldDefinition(
                                                name =
                    ActiveDirectoryDirectoryService.UserDefaultsConfigNames.USER_DEFAULTS_TAGS,
                                                description =
                    ActiveDirectoryDirectoryService.UserDefaultsConfigDesc.USER_DEFAULTS_TAGS,
                                                ordinal = 4,
                                                baseType = "TAGS",
                                                aspects = {
                                                        "friendlyName:"
                                                                +
                      ActiveDirectoryDirectoryService.UserDefaultsConfigDesc.USER_DEFAULTS_TAGS,
                                                        "tagType:ModelTags"
                                                }
                                        ) }
                        )
                ),
                @BrilabexConfigurationTableDefinition(
                        name =
      ActiveDirectoryDirectoryService.UserProvisioningExclusionListConfigNames.TABLE,
                        description =
      ActiveDirectoryDirectoryService.UserProvisioningExclusionListConfigDesc.TABLE,
                        isMultiRow = true,
                        ordinal = 5,
                        dataShape = @BrilabexDataShapeDefinition(
                                fields =
                                    @BrilabexFieldDefinition(
                                        name =
                  ActiveDirectoryDirectoryService.UserProvisioningExclusionListConfigNames.BRILABEX_USER_NAME,
                                        description =
                  ActiveDirectoryDirectoryService.UserProvisioningExclusionListConfigDesc.BRILABEX_USER_NAME,
                                        baseType = "USERNAME",
                                        aspects = {
                                                "friendlyName:"
                                                        +
                      ActiveDirectoryDirectoryService.UserProvisioningExclusionListConfigDesc.BRILABEX_USER_NAME
                                        },
                                        ordinal = 0
                                )
                        )
                ),
                @BrilabexConfigurationTableDefinition(
                        name = ActiveDirectoryDirectoryService.UserExtensionPropertyMapping.TABLE,
                        description =
      ActiveDirectoryDirectoryService.UserExtensionPropertyMappingDesc.TABLE,
                        isMultiRow = true,
                        ordinal = 6,
                        dataShape = @BrilabexDataShapeDefinition(
                                fields = { @BrilabexFieldDefinition(
                                        name =
                  ActiveDirectoryDirectoryService.UserExtensionPropertyMapping.AD_ATTRIBUTE_NAME,
                                        description =
                  ActiveDirectoryDirectoryService.UserExtensionPropertyMappingDesc.AD_ATTRIBUTE_NAME,
                                        ordinal = 0,
                                        baseType = "STRING",
                                        aspects = {
                                                "friendlyName:"
                                                        +
                  ActiveDirectoryDirectoryService.UserExtensionPropertyMappingDesc.AD_ATTRIBUTE_NAME
                                        }
                                ),
                                        @BrilabexFieldDefinition(
                                                name =
                ActiveDirectoryDirectoryService.UserExtensionPropertyMapping.USEREXTENSION_PROPERTY_NAME,
                                                description =
                ActiveDirectoryDirectoryService.UserExtensionPropertyMappingDesc.USEREXTENSION_PROPERTY_NAME,
                                                ordinal = 1,
                                                baseType = "STRING",
                                                aspects = {
                                                        "friendlyName:"
                                                                +
                  ActiveDirectoryDirectoryService.UserExtensionPropertyMappingDesc.USEREXTENSION_PROPERTY_NAME,
                                                        "isRequired:true",
                                                        "isPrimaryKey:true"
                                                }
                                        ),
                                        @BrilabexFieldDefinition(
                                                name =
                ActiveDirectoryDirectoryService.UserExtensionPropertyMapping.USEREXTENSION_DEFAULTVAL,
                                                description =
                ActiveDirectoryDirectoryService.UserExtensionPropertyMappingDesc.USEREXTENSION_DEFAULTVAL,
                                                ordinal = 2,
                                                baseType = "STRING",
                                                aspects = {
                                                        "friendlyName:"
                                                                +
               ActiveDirectoryDirectoryService.UserExtensionPropertyMappingDesc.USEREXTENSION_DEFAULTVAL
                                                }
                                        ) }
                        )
                ) }
)
public class ActiveDirectoryDirectoryService extends DirectoryService {
    // Authentication, credential and provisioning events go to this security logger.
    // validateConnection also sends admin bind failures here, while its other failures go to the
    // application logger.
    private static Logger _securityLogger = LogUtilities.getInstance().getSecurityLogger(
            ActiveDirectoryDirectoryService.class);
    // Configuration errors reported through markConfigurationError, search diagnostics and missing
    // extension attributes are logged here.
    private static Logger _appLogger = LogUtilities.getInstance().getApplicationLogger(
            ActiveDirectoryDirectoryService.class);
    // getReturningAttributes requests this attribute on every user search. In dynamic login the
    // user is also looked up by it, using the value the WhoAmI operation reports for the bound
    // account.
    private static final String SAM_ACCOUNT_NAME_ATTRIBUTE = "samAccountName";
    /**
     * Matching rule that walks the chain of ancestry, used to find all groups a user is a member of,
     * directly or through nested groups
     */
    public static final String LDAP_MATCHING_RULE_IN_CHAIN = "1.2.840.113556.1.4.1941";

    // Protocol, server and port form the LDAP URL in buildProperties. initializeEntity sets them
    // and the validate methods rewrite them, so the next connection uses whatever was validated
    // last.
    private String _protocol;
    private String _server;
    private int _port;
    // Search base for group lookups in IsValidGroup, getDomainGroups and findAllAncestorADGroups.
    // It may be null after initializeEntity, and getListOfAttributeEntries treats a null base as a
    // request to search every naming context of the server.
    private String _domain;
    // Set only in initializeEntity and not refreshed by validateConfiguration, unlike
    // isDynamicUserLoginEnabled, which reads the setting on each call. This field decides prefix
    // stripping at login and the blank-credential fallbacks of the service methods.
    private boolean _dynamicUserLogin;
    // Admin bind principal. It is also the user name substituted by determineUsername when a
    // service call arrives with blank credentials while dynamic login is off.
    private String _adminPrincipal;
    // Attribute compared with the login name in the admin-context search filter. It is also
    // requested in search results and copied into the user's ID by finishUser.
    private String _userIdAttributeName;
    // Base DN under which doUserSearchForFetchUsers looks for users, using subtree scope.
    private String _userBaseDn;

    // Setting keys of the Connection table. The annotation and the configuration getters share
    // them, so stored data and code stay aligned only through these constants.
    public static final class ConnectionConfigNames {
        public static final String TABLE = "Connection";
        public static final String PROTOCOL = "protocol";
        public static final String SERVER = "server";
        public static final String DOMAIN = "domain";
        public static final String PORT = "port";
        public static final String DYNAMIC_USER_LOGIN = "dynamicUserLogin";
        public static final String ADMIN_PRINCIPAL = "adminPrincipal";
        public static final String ADMIN_PASSWORD = "adminPassword";
    }

    // Friendly names and descriptions shown for the Connection fields. Several validation messages
    // quote them, so changing one also changes the error text users see.
    public static final class ConnectionConfigDescriptions {
        public static final String LDAP = "Connection Settings";
        public static final String PROTOCOL = "URI Scheme";
        public static final String SERVER = "Server FQDN or IP address";
        public static final String PORT = "Server Network port";
        public static final String DOMAIN = "Domain";
        public static final String DYNAMIC_USER_LOGIN = "Dynamic User Login";
        public static final String ADMIN_PRINCIPAL = "Administrative Principal Name";
        public static final String ADMIN_PASSWORD = "Administrative Password";
    }

    // Fallbacks used when a Connection setting is absent. The empty domain, admin principal and
    // admin password defaults make the matching validate methods report an error, because those
    // checks treat an empty string as missing.
    public static class ConnectionConfigDefaultValues {
        public static final String PROTOCOL_LDAP = "LDAP";
        public static final String PROTOCOL_LDAPS = "LDAPS";
        public static final String SERVER = "localhost";
        public static final int PORT = 389;
        public static final String DOMAIN = "";
        public static final boolean DYNAMIC_USER_LOGIN = false;
        public static final String ADMIN_PRINCIPAL = "";
        public static final String ADMIN_PASSWORD = "";
    }

    // Setting keys of the SchemaMappings table. These tell the service which attributes and object
    // classes carry user IDs, group membership, group names and account flags.
    public static final class SchemaMappingsConfigNames {
        public static final String TABLE = "SchemaMappings";
        public static final String ATTRIBUTE_USER_ID_NAME = "attributeUserIdName";
        public static final String USER_BASE_DN = "userBaseDN";
        public static final String GROUP_OBJECT_CLASS = "groupObjectClass";
        public static final String GROUP_LDAP_FILTER = "groupLdapFilter";
        public static final String MEMBER_OF_ATTRIBUTE = "memberOfAttribute";
        public static final String GROUP_ATTRIBUTE = "groupAttribute";
        public static final String USER_CONTROL_ATTRIBUTE = "userControlAttribute";
        public static final String USER_DISABLE_BIT = "userDisableBit";
        public static final String USER_LOCKOUT_BIT = "userLockoutBit";
        public static final String FOREST_NAME_IDENTIFIER = "forestNameIdentifier";
        public static final String NESTED_GROUP_MEMBERSHIP = "nestedGroupMembership";
    }

    // Descriptions for the schema settings. NESTED_GROUP_MEMBERSHIP is the switch that makes
    // finishUser use the ancestor-group search instead of immediate groups.
    public static final class SchemaMappingsConfigDesc {
        public static final String TABLE = "Schema Mappings";
        public static final String ATTRIBUTE_USER_ID_NAME = "User ID Attribute Name";
        public static final String USER_BASE_DN = "User Base Distinguished Name";
        public static final String GROUP_OBJECT_CLASS = "Group objectClass Name";
        public static final String GROUP_LDAP_FILTER = "Group LDAP filter to filter domain groups";
        public static final String MEMBER_OF_ATTRIBUTE = "Group memberOf Attribute Name";
        public static final String GROUP_ATTRIBUTE = "Group Attribute Name";
        public static final String USER_CONTROL_ATTRIBUTE = "User flags Attribute Name";
        public static final String USER_DISABLE_BIT = "User Control Attribute's Disabled bit";
        public static final String USER_LOCKOUT_BIT = "User Control Attribute's Lockout bit";
        public static final String FOREST_NAME_IDENTIFIER = "Forest Name Identifier";
        public static final String NESTED_GROUP_MEMBERSHIP = "Add users to mapped ancestor groups";
    }

    // Schema defaults. Both bit masks are tested with a bitwise AND against the user's control
    // attribute: 0b10 is 2 and 0b10000 is 16. A control value of 514 (512 + 2) therefore counts as
    // disabled, 528 (512 + 16) as locked out, and 512 as neither.
    public static class SchemaMappingsConfigDefaultValues {
        public static final String ATTRIBUTE_USER_ID_NAME = "cn";
        public static final String USER_BASE_DN = "ou=people";
        public static final String GROUP_OBJECT_CLASS = "group";
        public static final String MEMBER_OF_ATTRIBUTE = "memberOf";
        public static final String GROUP_ATTRIBUTE = "cn";
        public static final String USER_CONTROL_ATTRIBUTE = "userAccountControl";
        public static final int USER_DISABLE_BIT = 0b10;
        public static final int USER_LOCKOUT_BIT = 0b10000;
        public static final boolean NESTED_GROUP_MEMBERSHIP = false;
    }

    // Keys of the multi-row GroupMappings table. Each row pairs one directory group name, compared
    // against names resolved through the group attribute, with one platform group name.
    public static final class GroupMappingsConfigNames {
        public static final String TABLE = "GroupMappings";
        public static final String ACTIVEDIRECTORY_GROUP_NAME = "activeDirectoryGroupName";
        public static final String BRILABEX_GROUP_NAME = "brilabexGroupName";
    }

    public static final class GroupMappingsConfigDesc {
        public static final String TABLE = "Group Mappings";
        public static final String ACTIVEDIRECTORY_GROUP_NAME = "Active Directory Group Name";
        public static final String BRILABEX_GROUP_NAME = "Brilabex Group Name";
    }

    // Keys of the UserProvisioning table. Its flags switch creation, modification and the
    // deletion-related rethrow on or off in validateCredentialsBasedOnRequest.
    protected static class UserProvisioningConfigNames {
        public static final String TABLE = "UserProvisioning";
        public static final String USER_CREATION_ENABLED = "userCreationEnabled";
        public static final String USER_MODIFICATION_ENABLED = "userModificationEnabled";
        public static final String USER_DELETION_ENABLED = "userDeletionEnabled";
    }

    protected static class UserProvisioningConfigDesc {
        public static final String TABLE = "User Provisioning";
        public static final String USER_CREATION_ENABLED = "User Creation Enabled";
        public static final String USER_MODIFICATION_ENABLED = "User Modification Enabled";
        public static final String USER_DELETION_ENABLED = "User Deletion Enabled";
    }

    // Defaults declared in the annotation for the provisioning flags. initializeEntity reads these
    // flags through a getter without a default argument and does not refer to these constants.
    protected static class UserProvisioningConfigDefValues {
        public static final boolean USER_CREATION_ENABLED = false;
        public static final boolean USER_MODIFICATION_ENABLED = false;
        public static final boolean USER_DELETION_ENABLED = false;
    }

    // Keys of the UserDefaults table. Its values fill the description, home and mobile mashups and
    // tags of users this service creates or updates. The domain prefix also gates which login
    // names this service accepts.
    protected static class UserDefaultsConfigNames {
        public static final String TABLE = "UserDefaults";
        public static final String USER_DEFAULTS_DOMAIN_PREFIX = "userDefaultDomainPrefix";
        public static final String USER_DEFAULTS_DESCRIPTION = "userDefaultDescription";
        public static final String USER_DEFAULTS_HOMEMASHUPNAME = "userDefaultHomeMashupName";
        public static final String USER_DEFAULTS_MOBILEMASHUPNAME = "userDefaultMobileMashupName";
        public static final String USER_DEFAULTS_TAGS = "userDefaultTags";
    }

    public static final class UserDefaultsConfigDesc {
        public static final String TABLE = "User Default Settings";
        public static final String USER_DEFAULTS_DOMAIN_PREFIX = "Provisioned User's Default Domain Prefix";
        public static final String USER_DEFAULTS_DESCRIPTION = "Provisioned User's Default Description";
        public static final String USER_DEFAULTS_HOMEMASHUPNAME = "Provisioned User's Default Home Mashup";
        public static final String USER_DEFAULTS_MOBILEMASHUPNAME = "Provisioned User's Default Mobile Mashup";
        public static final String USER_DEFAULTS_TAGS = "Provisioned User's Default Tags";
    }

    // Key of the multi-row exclusion table. Listed platform user names are neither created nor
    // modified at login, and they are left out of the deletion rethrow for missing directory
    // users.
    public static final class UserProvisioningExclusionListConfigNames {
        public static final String TABLE = "UserProvisioningExclusionList";
        public static final String BRILABEX_USER_NAME = "brilabexUserName";
    }

    public static final class UserProvisioningExclusionListConfigDesc {
        public static final String TABLE = "User Provisioning Exclusion List";
        public static final String BRILABEX_USER_NAME = "Brilabex User Name";
    }

    // Keys of the multi-row extension mapping table. Each row maps one directory attribute to one
    // user extension property with an optional default. The annotation marks the property name as
    // required and as primary key.
    public static final class UserExtensionPropertyMapping {
        public static final String TABLE = "UserExtensionPropertyMapping";
        public static final String USEREXTENSION_PROPERTY_NAME = "userExtensionPropertyName";
        public static final String USEREXTENSION_DEFAULTVAL = "userExtensionDefaultValue";
        public static final String AD_ATTRIBUTE_NAME = "activeDirectoryAttributeName";
    }

    public static final class UserExtensionPropertyMappingDesc {
        public static final String TABLE = "User Extension Property Mapping Configuration Table";
        public static final String USEREXTENSION_PROPERTY_NAME = "Provisioned User's User Extension Property Name";
        public static final String USEREXTENSION_DEFAULTVAL = "Provisioned User's User Extension Property Default Value";
        public static final String AD_ATTRIBUTE_NAME = "Active Directory Attribute Name";
    }

    // Maps a directory group name to a platform group name. Both loaders build a new map and then
    // assign it, rather than filling this map in place, so getMappedBrilabexGroup reads either the
    // previous table or the new one.
    private SimplifiedConcurrentHashMap<String, String> _groupMappings = new SimplifiedConcurrentHashMap<>();
    private String _groupObjectClass;
    private String _groupLDAPFilter;
    private String _memberOfAttribute;
    private String _groupAttribute;
    // When true, finishUser replaces the immediate group names with the ancestor groups found by
    // the in-chain matching-rule search.
    private boolean _nestedGroupMembership;
    private String _userControlAttribute;
    // Masks tested against the control attribute value. They are boxed because the validate
    // methods assign whatever the integer getter returns, null included.
    private Integer _userDisableBit;
    private Integer _userLockoutBit;
    // A non-blank forest identifier routes GetDomainGroups through DirectoryServiceManager instead
    // of this service's own search. getDomainIdentifier returns it as-is.
    private String _forestNameIdentifier;
    private boolean _userCreationEnabled;
    private boolean _userModificationEnabled;
    private boolean _userDeletionEnabled;
    // When set, login names must start with this prefix. With dynamic login off, the prefix is
    // stripped before the directory search.
    private String _userDefaultDomainPrefix;
    private String _userDefaultDescription;
    private String _userDefaultHomeMashupName;
    private String _userDefaultMobileMashupName;
    private TagCollection _userDefaultTags;
    // Platform user names exempt from provisioning, held in a set backed by a ConcurrentHashMap.
    // validateUserProvisioningExclusionSetConfiguration adds Administrator to it whenever the
    // exclusion table exists.
    private Set<String> _userProvisioningExclusionSet;
    // Page size for the paged search behind getDomainGroups. It is 1000 unless
    // setLdapRetrievalBatchSize changes it.
    private int _ldapRetrievalBatchSize = 1000; /*Paginated retrieval size*/



    // One row of the extension mapping table. The class does not override equals or hashCode, so
    // each row becomes its own element of _userExtensionProperties even when two rows hold the
    // same values.
    private class UserExtensionConfigurationEntry {
        private String userExtensionPropertyName;
        private String userExtensionDefaultValue;
        private String activeDirectoryAttributeName;

        public UserExtensionConfigurationEntry(String userExtensionPropertyName,
                                          String userExtensionDefaultValue, String activeDirectoryAttributeName) {
            this.userExtensionPropertyName = userExtensionPropertyName;
            this.userExtensionDefaultValue = userExtensionDefaultValue;
            this.activeDirectoryAttributeName = activeDirectoryAttributeName;
        }
    }

    // Configured mappings of AD attributes to user extension properties
    private Set<UserExtensionConfigurationEntry> _userExtensionProperties;

    // No-argument constructor. All settings are loaded later by initializeEntity.
    @BrilabexExtensionApiMethod(since = {7, 3})
    public ActiveDirectoryDirectoryService() {
    }

    // Loads settings into fields in a fixed order: base initialization, connection settings,
    // schema mappings, group mappings, provisioning flags, user defaults, the exclusion set and
    // finally the extension mappings. Nothing here rejects values; checking is left to
    // validateConfiguration, which reads the same settings again.
    @Override
    @BrilabexExtensionApiMethod(since = {9, 0})
    public void initializeEntity(ContextType contextType) throws Exception {
        super.initializeEntity(contextType);

        _protocol = getStringConfigurationSettingWithDefault(ConnectionConfigNames.TABLE,
                ConnectionConfigNames.PROTOCOL,
                ConnectionConfigDefaultValues.PROTOCOL_LDAP);

        _server = getStringConfigurationSettingWithDefault(ConnectionConfigNames.TABLE,
                ConnectionConfigNames.SERVER,
                ConnectionConfigDefaultValues.SERVER);

        _port = getIntegerConfigurationSettingWithDefault(ConnectionConfigNames.TABLE,
                ConnectionConfigNames.PORT,
                ConnectionConfigDefaultValues.PORT);

        // Read with no default, so an unset domain stays null here. validateDomainConfiguration
        // later substitutes the empty default and reports it.
        _domain = getStringConfigurationSetting(ConnectionConfigNames.TABLE,
                ConnectionConfigNames.DOMAIN);

        _dynamicUserLogin = getBooleanConfigurationSettingWithDefault(ConnectionConfigNames.TABLE,
                ConnectionConfigNames.DYNAMIC_USER_LOGIN,
                ConnectionConfigDefaultValues.DYNAMIC_USER_LOGIN);

        // Also read with no default; a null principal reaches buildProperties unchanged unless
        // validation has stored a value first.
        _adminPrincipal =
                getStringConfigurationSetting(ConnectionConfigNames.TABLE, ConnectionConfigNames.ADMIN_PRINCIPAL);

        _userBaseDn = getStringConfigurationSettingWithDefault(SchemaMappingsConfigNames.TABLE, SchemaMappingsConfigNames.USER_BASE_DN,
                SchemaMappingsConfigDefaultValues.USER_BASE_DN);

        _userIdAttributeName = getStringConfigurationSettingWithDefault(SchemaMappingsConfigNames.TABLE, SchemaMappingsConfigNames.ATTRIBUTE_USER_ID_NAME,
                SchemaMappingsConfigDefaultValues.ATTRIBUTE_USER_ID_NAME);

        _groupObjectClass = getStringConfigurationSettingWithDefault(SchemaMappingsConfigNames.TABLE,
                SchemaMappingsConfigNames.GROUP_OBJECT_CLASS,
                SchemaMappingsConfigDefaultValues.GROUP_OBJECT_CLASS);

        _groupLDAPFilter = getStringConfigurationSettingWithDefault(SchemaMappingsConfigNames.TABLE,
                SchemaMappingsConfigNames.GROUP_LDAP_FILTER,
                "");

        _memberOfAttribute = getStringConfigurationSettingWithDefault(SchemaMappingsConfigNames.TABLE,
                SchemaMappingsConfigNames.MEMBER_OF_ATTRIBUTE,
                SchemaMappingsConfigDefaultValues.MEMBER_OF_ATTRIBUTE);

        _groupAttribute = getStringConfigurationSettingWithDefault(SchemaMappingsConfigNames.TABLE,
                SchemaMappingsConfigNames.GROUP_ATTRIBUTE,
                SchemaMappingsConfigDefaultValues.GROUP_ATTRIBUTE);

        _nestedGroupMembership = getBooleanConfigurationSettingWithDefault(SchemaMappingsConfigNames.TABLE,
                SchemaMappingsConfigNames.NESTED_GROUP_MEMBERSHIP,
                SchemaMappingsConfigDefaultValues.NESTED_GROUP_MEMBERSHIP);

        _userControlAttribute = getStringConfigurationSettingWithDefault(SchemaMappingsConfigNames.TABLE,
                SchemaMappingsConfigNames.USER_CONTROL_ATTRIBUTE,
                SchemaMappingsConfigDefaultValues.USER_CONTROL_ATTRIBUTE);

        // A stored value that cannot be parsed as an integer is logged and replaced by the default
        // mask, 2 for disable and 16 for lockout. Initialization then continues instead of
        // failing.
        try {
            _userDisableBit = getIntegerConfigurationSettingWithDefault(SchemaMappingsConfigNames.TABLE,
                    SchemaMappingsConfigNames.USER_DISABLE_BIT,
                    SchemaMappingsConfigDefaultValues.USER_DISABLE_BIT);
        } catch (NumberFormatException ex) {
            Thing._logger.error("Disable bit is not valid because {}", ex.getMessage());
            _userDisableBit = SchemaMappingsConfigDefaultValues.USER_DISABLE_BIT;
        }
        try {
            _userLockoutBit = getIntegerConfigurationSettingWithDefault(SchemaMappingsConfigNames.TABLE,
                    SchemaMappingsConfigNames.USER_LOCKOUT_BIT,
                    SchemaMappingsConfigDefaultValues.USER_LOCKOUT_BIT);
        } catch (NumberFormatException ex) {
            Thing._logger.error("Lockout bit is not valid because {}", ex.getMessage());
            _userLockoutBit = SchemaMappingsConfigDefaultValues.USER_LOCKOUT_BIT;
        }
        _forestNameIdentifier = getStringConfigurationSettingWithDefault(SchemaMappingsConfigNames.TABLE,
                SchemaMappingsConfigNames.FOREST_NAME_IDENTIFIER,
                "");

        ConfigurationTableCollection tableCollection = getConfigurationData();

        // Load for group mappings
        ConfigurationTable table = tableCollection.getConfigurationTable(GroupMappingsConfigNames.TABLE);
        // Rows go into a new map that replaces _groupMappings in one assignment. A repeated
        // directory group name overwrites the earlier row here, whereas
        // validateGroupMappingConfiguration rejects the duplicate. A missing table leaves an empty
        // map, so no directory group maps to anything.
        SimplifiedConcurrentHashMap<String, String> tempGroupMappings = new SimplifiedConcurrentHashMap<>();
        if (table != null) {
            for (ValueCollection values : table.getRows()) {
                String activeDirectoryGroupName =
                        values.getStringValue(GroupMappingsConfigNames.ACTIVEDIRECTORY_GROUP_NAME);
                String brilabexGroupName =
                        values.getStringValue(GroupMappingsConfigNames.BRILABEX_GROUP_NAME);

                tempGroupMappings.put(activeDirectoryGroupName, brilabexGroupName);
            }
        }
        _groupMappings = tempGroupMappings;

        // Load user creation/modification/deletion settings
        _userCreationEnabled = getBooleanConfigurationSetting(UserProvisioningConfigNames.TABLE,
                UserProvisioningConfigNames.USER_CREATION_ENABLED);

        _userModificationEnabled = getBooleanConfigurationSetting(
                UserProvisioningConfigNames.TABLE,
                UserProvisioningConfigNames.USER_MODIFICATION_ENABLED);

        _userDeletionEnabled = getBooleanConfigurationSetting(UserProvisioningConfigNames.TABLE,
                UserProvisioningConfigNames.USER_DELETION_ENABLED);

        _userDefaultDomainPrefix = getStringConfigurationSetting(UserDefaultsConfigNames.TABLE,
                UserDefaultsConfigNames.USER_DEFAULTS_DOMAIN_PREFIX);
        _userDefaultDescription = getStringConfigurationSetting(UserDefaultsConfigNames.TABLE,
                UserDefaultsConfigNames.USER_DEFAULTS_DESCRIPTION);
        _userDefaultHomeMashupName = getStringConfigurationSetting(UserDefaultsConfigNames.TABLE,
                UserDefaultsConfigNames.USER_DEFAULTS_HOMEMASHUPNAME);
        _userDefaultMobileMashupName = getStringConfigurationSetting(UserDefaultsConfigNames.TABLE,
                UserDefaultsConfigNames.USER_DEFAULTS_MOBILEMASHUPNAME);
        // The tag string may be unset; TagCollection.fromString turns whatever is stored into the
        // default tags handed to createUser and updateUser.
        _userDefaultTags = TagCollection
                .fromString(getStringConfigurationSetting(UserDefaultsConfigNames.TABLE,
                        UserDefaultsConfigNames.USER_DEFAULTS_TAGS));

        // Load user provisioning exclusion list
        ConfigurationTable userExclusionTable = tableCollection.getConfigurationTable(
                UserProvisioningExclusionListConfigNames.TABLE);
        // Exclusion names are collected into a fresh concurrent set and then assigned, matching
        // the swap used for the group map. Unlike
        // validateUserProvisioningExclusionSetConfiguration, this load neither adds Administrator
        // nor reports blank or duplicate names.
        Set<String> tempUserProvisioningExclusionSet =
                Collections.newSetFromMap(new ConcurrentHashMap<>());

        for (ValueCollection values : userExclusionTable.getRows()) {
            String brilabexUserName =
                    values.getStringValue(UserProvisioningExclusionListConfigNames.BRILABEX_USER_NAME);

            tempUserProvisioningExclusionSet.add(brilabexUserName);
        }

        _userProvisioningExclusionSet = tempUserProvisioningExclusionSet;

        // A new empty set is assigned before loading because initializeUserExtensions only adds
        // entries. Reusing the old set would keep rows from an earlier initialization next to the
        // current ones.
        _userExtensionProperties = new HashSet<UserExtensionConfigurationEntry>();
        initializeUserExtensions();
    }

    // Appends one entry per extension mapping row to _userExtensionProperties, which must already
    // exist. Blank attribute names and default values are kept as read.
    // parseUserExtensionPropertiesForFetchUser skips blank attribute names, and
    // buildUserCRUDOptions falls back to the default for them.
    private void initializeUserExtensions() {
        ConfigurationTableCollection tableCollection = getConfigurationData();
        ConfigurationTable userExtensionPropertyMappingTable =
                tableCollection.getConfigurationTable(UserExtensionPropertyMapping.TABLE);
        for (ValueCollection values : userExtensionPropertyMappingTable.getRows()) {
            String propertyName = values.getStringValue(UserExtensionPropertyMapping.USEREXTENSION_PROPERTY_NAME);
            String defaultValue = values.getStringValue(UserExtensionPropertyMapping.USEREXTENSION_DEFAULTVAL);
            String adAttribute = values.getStringValue(UserExtensionPropertyMapping.AD_ATTRIBUTE_NAME);
            _userExtensionProperties.add(new UserExtensionConfigurationEntry(propertyName, defaultValue, adAttribute));
        }
    }



    /**
     * Validates the service configuration: connection, schema mappings, group mappings and user
     * provisioning settings and, when dynamic user login is disabled, the admin settings and the
     * admin connection.
     *
     * @param importedEntityCollections imported entities
     * @throws Exception
     */
    @Override
    @BrilabexExtensionApiMethod(since = {7, 3})
    public void validateConfiguration(ImportedEntityCollection importedEntityCollections) throws Exception {
        // 1st validate generic ad service settings
        super.validateConfiguration(importedEntityCollections);

        // 2nd validate ad service connection settings
        validateProtocolConfiguration();
        // Each connection and schema check here rereads its setting and reports a problem through
        // markConfigurationError. It then stores the value in its field even when the value is
        // invalid, so validation also refreshes what initializeEntity loaded. The group mapping
        // check further down instead throws on its first bad row, which stops every check after
        // it.
        validateServerConfiguration();
        validatePortConfiguration();
        validateDomainConfiguration();


        // 3rd validate ad service schema settings
        validateUserBaseDistinquishedName();
        validateUserIdAttributeName();
        validateGroupObjectClassConfiguration();
        validateMemberOfConfiguration();
        validateGroupConfiguration();
        validateUserControlConfiguration();
        validateUserDisableBitConfiguration();
        validateUserLockoutBitConfiguration();

        // 4th validate ad group mapping settings
        validateGroupMappingConfiguration();

        // 5th validate ad user provisioning settings
        validateHomeMashupConfiguration();
        validateMobileMashupConfiguration();
        validateTagsConfiguration();
        validateUserProvisioningExclusionSetConfiguration();


        // In dynamic login mode users bind with their own credentials, so the admin principal and
        // password are neither checked nor used for a test bind. The test bind also runs only
        // while the service is enabled.
        if (!isDynamicUserLoginEnabled()) {
            // validate admin settings
            validateAdminPrincipalConfiguration();
            validateAdminPassword();

            if (isEnabled()) {
                // validate connection as admin
                validateConnection();
            }
        }
    }

    // Performs one bind with the admin principal and password, with referrals ignored. Each
    // failure type becomes a configuration error naming the fields its message points at:
    // communication problems point at server and port, bad names at the domain, and authentication
    // failures at the admin credentials. Only the authentication case is logged to the security
    // logger.
    private void validateConnection() {
        String errorMessage = "";
        try {
            Properties props = getAdminConnectionProperties(false);
            // The context exists only for the bind it performs. Reaching the next line means the
            // admin settings connected and authenticated.
            new InitialLdapContext(props, null);
        } catch (CommunicationException commEx) {
            // A CommunicationException carries the underlying cause, such as a refused or
            // unresolved connection, and its explanation is appended after the server and port
            // hint.
            errorMessage += commEx.getCause() + " to 'Server FQDN or IP address' and 'Server Network Port' "
                    + commEx.getExplanation();

            markConfigurationError(_appLogger, errorMessage);
        } catch (NameNotFoundException | InvalidNameException nameEx) {
            // NameNotFoundException and InvalidNameException share one message because both come
            // from a DN the server rejects.
            errorMessage +=
                    nameEx.getMessage() + ". Review configuration field 'Domain Distinguished Name'";
            markConfigurationError(_appLogger, errorMessage);
        } catch (AuthenticationException authEx) {
            errorMessage += authEx.getMessage() +
                    ". 'Administrative Principal Name' or 'Administrative Password' is incorrect.";
            markConfigurationError(_securityLogger, errorMessage);
        } catch (Exception ex) {
            // Any other failure reports its cause and message together, since either may be null
            // for a given exception type.
            errorMessage += ex.getCause() + " " + ex.getMessage();
            markConfigurationError(_appLogger, errorMessage);
        }
    }

    /**
     * Creates default SearchControls used for <code>fetchUsers</code> call
     *
     * @return default SearchControls
     */
    private SearchControls getSearchControlsForFetchUser() {
        // getReturningAttributes supplies the attribute list, so the control attribute, user ID,
        // memberOf, samAccountName and each mapped extension attribute arrive with the search
        // result. Subtree scope reaches users in containers nested below the base.
        SearchControls ctrls = new SearchControls();
        String[] returningAttributes = getReturningAttributes();
        ctrls.setReturningAttributes(returningAttributes);
        ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        return ctrls;
    }

    /**
     * Executes the AD user querying for <code>fetchUsers</code>
     *
     * @param context The context used in the query
     * @param controls The reuturned attributes and matching groups required in the query
     * @param filter The filter used in the query
     * @return the first SearchResult from the AD Query
     * @throws UserNotExistInADException If the returning results does not have at least one more user
     * @throws Exception If some ldap error occured
     */
    private SearchResult doUserSearchForFetchUsers(InitialLdapContext context, SearchControls controls,
                                                   String filter) throws Exception {
        // Searches under _userBaseDn and keeps only the first match. A PartialResultException,
        // which JNDI can raise when referrals are ignored, is reported the same way as no match.
        // The enumeration is closed in finally whether or not a result was found.
        SearchResult result = null;
        NamingEnumeration<SearchResult> answers = null;
        try {
            answers = context.search(_userBaseDn, filter, controls);
            // An empty result gives the same message as a bad password or a wrong ID attribute
            // mapping, so callers cannot tell these causes apart from the message.
            if (!answers.hasMore()) {
                throw new UserNotExistInADException("User does not exist in AD, the credentials are invalid, or the User ID Attribute Name Schema Mapping is incorrect.");
            }
            result = answers.next();
        } catch(PartialResultException e) {
            _appLogger.trace("Suppressing partial result exception. Assuming user does not exist");
            throw new UserNotExistInADException("User does not exist in AD, the credentials are invalid, or the User ID Attribute Name Schema Mapping is incorrect.");
        } finally {
            if (answers != null) {
                answers.close();
            }
        }
        return result;
    }
    /**
     * Parses <code>user</code> for groups based on the assigned attributes on the AD user object and
     * sets usersGroups to the user
     *
     * @param user The created user object which should be filled in
     * @param context The context used in the query
     * @param attributes The attributes from the AD query which the groups should be found in
     * @throws Exception
     */
    private void parseGroupsForFetchUser (ActiveDirectoryUser user, InitialLdapContext context,
                                          Attributes attributes) throws Exception{
        // Stores each memberOf value as a full group DN in the user's group list, then resolves
        // those DNs to group names with getUsersImmediateGroupNames. finishUser sets the group
        // names again right after this call, so the names set here are replaced.
        List<String> groupNames = new ArrayList<String>();
        Attribute memberOfAttribute = attributes.get(_memberOfAttribute);
        if (memberOfAttribute != null) {
            // memberOf is multi-valued; each value is one group DN and is kept unparsed here.
            for (int i = 0; i < memberOfAttribute.size(); i++) {
                String dnOfGroup = memberOfAttribute.get(i).toString();
                groupNames.add(dnOfGroup);
                _securityLogger.debug("User {} adding group at dn {}", user.getUsername(), dnOfGroup);
            }
        }
        user.setGroups(groupNames);
        user.setGroupCommonNames(getUsersImmediateGroupNames(context, user));
    }
    /**
     * Parses <code>user</code> for the 'User Extension Data Property' based on the assigned attributes
     * on the AD user object and adds it to the user
     *
     * @param user The created user object which should be filled in
     * @param attributes the attributes from the AD query which the user extension properties should be found
     * @throws Exception
     */
    private void parseUserExtensionPropertiesForFetchUser(ActiveDirectoryUser user, Attributes attributes) throws Exception{
        // Copies each mapped attribute into the user under the attribute's own name. Rows with a
        // blank attribute name are skipped here and reach buildUserCRUDOptions through their
        // default value. An attribute missing from the entry is only logged as a warning.
        for(UserExtensionConfigurationEntry entry : _userExtensionProperties) {
            String attributeName = entry.activeDirectoryAttributeName;
            if (StringUtilities.isBlank(attributeName)) {
                continue;
            }
            Attribute attribute = attributes.get(attributeName);
            if (attribute != null) {
                // Attribute.get() returns the first value, so a multi-valued attribute contributes
                // one string.
                String value = attribute.get().toString();
                user.addAttribute(attributeName, value);
            } else {
                _appLogger.warn("Active Directory Attribute: {} not found", attributeName);
            }
        }
    }
    /**
     * Parses <code>user</code> for lockout and disabled control bits based on the assigned
     * attributes on the AD user object
     *
     * @param user The created user object which should be filled in
     * @param attributes the attributes from the AD query which the bits should be found in
     * @throws Exception
     */
    private void parseUserControlBitForFetchUser(ActiveDirectoryUser user,
                                                 Attributes attributes) throws Exception{
        // Reads the control attribute as a string and parses it as a decimal integer. A missing
        // attribute, which causes a null dereference, or a non-numeric value becomes a generic
        // Exception. validateCredentialsBasedOnRequest reports that as user not found.
        Attribute controlBitAttr = attributes.get(_userControlAttribute);
        int controlBit = 0;
        try{
            controlBit = Integer.parseInt((String) controlBitAttr.get());
        } catch(NullPointerException | NumberFormatException ex){
            throw new Exception(
                    "Verify the 'User Flags Attribute Name' attribute on the AD User object exists and is a numerical value.");
        }
        // The whole integer is handed to both setters. The masks are applied later in
        // isActiveDirectoryUserDisabled and isActiveDirectoryUserLockedOut, which read the values
        // back.
        user.setLockedOutBit(controlBit);
        user.setDisableBit(controlBit);
    }
    /**
     * Creates if possible the ActiveDirectoryUser object based on the userName and password parameters.
     * This method has 2 different methods in order to fetch the user.
     *
     * fetchADUserInAdminContext(String, String)
     * fetchADUserInUserContext(String, String)
     *
     * @param username User name of the user
     * @param password Password of the user
     * @return The ActiveDirectoryUser User object configured with the settings via the provided values
     * @throws Exception If not able to get user information
     */
    private ActiveDirectoryUser fetchADUser(String username, String password) throws Exception {
        // Chooses the lookup by the current dynamic-login setting: the user's own bind when
        // enabled, otherwise an admin bind followed by a separate credential bind.
        if(isDynamicUserLoginEnabled()){
            return fetchADUserInUserContext(username, password);
        }
        else{
            return fetchADUserInAdminContext(username, password);
        }
    }

    // Binds as admin, finds the user by the configured ID attribute, then verifies the password
    // with a second bind as the found DN. The admin bind proves nothing about the user's password,
    // which is why the second bind is needed. finishUser reuses the admin context for group and
    // attribute resolution, and the context is closed in finally on success and failure alike.
    private ActiveDirectoryUser fetchADUserInAdminContext(String username, String password) throws Exception {
        ActiveDirectoryUser user = new ActiveDirectoryUser();
        user.setUsername(username);
        user.setPassword(password);

        // With ID attribute cn and user jdoe the filter has the shape
        // (&(cn=jdoe)(objectClass=User)). Both the attribute name and the user name pass through
        // encodeFilterString before being placed in it.
        String filter = "(&(" + encodeFilterString(_userIdAttributeName) + "=" + encodeFilterString(username) + ")"
                + "(objectClass=User))";

        InitialLdapContext adminContext = null;
        try {
            _securityLogger.debug("Establishing Admin context to validate user {}", username);

            // Passing false makes the admin bind ignore referrals, so a user entry reachable only
            // through a referral ends the search with PartialResultException.
            adminContext = new InitialLdapContext(getAdminConnectionProperties(false), null);

            _securityLogger.debug("Querying for user {} using filter {}", username, filter);
            SearchResult result = doUserSearchForFetchUsers(adminContext, getSearchControlsForFetchUser(), filter);
            // The full DN from the result is kept because the credential bind below and the
            // ancestor group search both need it.
            user.setDistinguishedName(result.getNameInNamespace());

            _securityLogger.debug("Found user {} at DN {}", username, user.getDistinguishedName());
            Attributes attributes = result.getAttributes();

            _securityLogger.debug("Veerifying user credentials for user {}", username);
            // A wrong password makes this throw a NamingException such as AuthenticationException
            // before finishUser runs; the caller turns it into user not found.
            validateActiveDirectoryCredentials(user.getDistinguishedName(), username, password);

            return finishUser(user, adminContext, attributes);
        } finally {
            if (adminContext != null) {
                adminContext.close();
            }
        }
    }

    // Binds directly with the login name and password, so a successful bind is itself the
    // credential check and no admin account is involved. The WhoAmI extended operation then
    // reports which account the bind authenticated as. Its samAccountName is used to find the
    // user's entry, and the search and finishUser run in the user's own context.
    private ActiveDirectoryUser fetchADUserInUserContext(String username, String password) throws Exception {
        InitialLdapContext userContext = null;
        ActiveDirectoryUser user = new ActiveDirectoryUser();
        user.setUsername(username);
        user.setPassword(password);

        try {
            _securityLogger.debug("Establishing User context to validate user {}", username);
            // The login name reaches the bind as given, domain prefix included, so it must be a
            // form the server accepts as a bind principal.
            userContext = new InitialLdapContext(getConnectionProperties(username, password), null);

            _securityLogger.debug("Querying for WhoAmI for user {}", username);
            WhoAmIExtendedResponse whoAmI = (WhoAmIExtendedResponse) userContext.extendedOperation(new WhoAmIExtendedRequest());
            // A missing response, or an empty value or samAccountName, stops the lookup here,
            // since without the account name there is nothing to search by.
            if(whoAmI == null
                    || StringUtilities.isNullOrEmpty(whoAmI.getValue())
                    || StringUtilities.isNullOrEmpty(whoAmI.getSamAccountName())){
                throw new Exception("Unable to determine samAccountName of current user");
            }
            _securityLogger.debug("Found user {} to be {}", username, whoAmI.getValue());

            // Searches by samAccountName rather than the configured ID attribute, because that is
            // the name the WhoAmI response supplies.
            String filter =
                    "(&(" + encodeFilterString(SAM_ACCOUNT_NAME_ATTRIBUTE) + "=" + encodeFilterString(whoAmI.getSamAccountName()) + ")"
                            + "(objectClass=User))";
            _securityLogger.debug("Querying for user {} using filter {}", username, filter);
            // The search runs with the user's own rights, so its result depends on what that
            // account may read under the user base DN.
            SearchResult result = doUserSearchForFetchUsers(userContext, getSearchControlsForFetchUser(), filter);
            user.setDistinguishedName(result.getNameInNamespace());

            _securityLogger.debug("Found user {} at DN {}", username, user.getDistinguishedName());
            Attributes attributes = result.getAttributes();

            return finishUser(user, userContext, attributes);
        } finally {
            if (userContext != null) {
                userContext.close();
            }
        }
    }
    /**
     * Uses the configured attributes to determine the returning attributes of the fetchUser AD query
     *
     * @return String array containing the attributes which will be returned
     */
    private String[] getReturningAttributes() {
        // Returns four fixed attributes plus one per extension entry, so two mapping rows give six
        // names. Names are added as configured, without removing repeats.
        ArrayList<String> result = new ArrayList<String>();
        result.add(_userControlAttribute);
        result.add(_userIdAttributeName);
        result.add(_memberOfAttribute);
        result.add(SAM_ACCOUNT_NAME_ATTRIBUTE);

        for(UserExtensionConfigurationEntry entry : _userExtensionProperties){
            result.add(entry.activeDirectoryAttributeName);
        }

        return result.toArray(new String[result.size()]);
    }

    /*This validates credentials based on request*/
    @Override
    public void validateCredentials(String userName, String password, HttpServletRequest req) throws Exception {
        // Passing the request lets validateCredentialsBasedOnRequest check organization
        // authorization on login requests for users who have no local account yet.
        validateCredentialsBasedOnRequest(userName, password, req);
    }

    /**
     * This validates credentials not based on request
     */
    @Override
    public void validateCredentials(String userName, String password) throws Exception {
        // Without a request the authorization check is skipped, so provisioning decisions rest on
        // the provisioning flags and account state alone.
        validateCredentialsBasedOnRequest(userName, password, null);
    }

    /**
     * Authenticate the given credentials against this directory service.
     *
     * @param userName The user name, which must not be <code>null</code>.
     * @param password The password, which must not be <code>null</code>.
     * @param req The servlet request, or <code>null</code> if there is none.
     * @throws Exception Thrown if the credentials are invalid.
     */

    private void validateCredentialsBasedOnRequest(String userName, String password, HttpServletRequest req) throws Exception {
        // An empty user name or password is refused up front with a not-acceptable status, before
        // any directory call.
        if (!StringUtilities.isNullOrEmpty(userName) && !StringUtilities.isNullOrEmpty(password)) {
            // twxUserName keeps the name as entered and is used for the exclusion check and the
            // local user lookup. adUserName is the form sent to the directory.
            String twxUserName = userName;
            String adUserName = userName;

            // only process the user if matches the configured domain prefix
            if (!StringUtilities.isNullOrEmpty(this._userDefaultDomainPrefix)) {
                // A name without the configured prefix is rejected with
                // ValidationNotSupportedDirectoryServiceException instead of a credential error.
                if (!adUserName.startsWith(this._userDefaultDomainPrefix)) {
                    throw new ValidationNotSupportedDirectoryServiceException(
                            "Could not validate user from another domain. user=" + userName + ", domain=" +
                                    this._userDefaultDomainPrefix);
                }
                // Only the admin-context search drops the prefix. With prefix corp/ the login
                // corp/jdoe becomes jdoe, the substring from index 5. In dynamic login the full
                // name is kept for the user's own bind.
                if(!_dynamicUserLogin){
                    int length = this._userDefaultDomainPrefix.length();
                    adUserName = adUserName.substring(length);
                }
            }
            try {
                _securityLogger.debug("Validating {} using ActiveDirectoryDirectoryService {}", twxUserName, getName());

                // Throws on bad credentials, a missing user or an unreadable control attribute.
                // The catch blocks below turn each failure into a status.
                ActiveDirectoryUser userToValidate = fetchADUser(adUserName, password);

                _securityLogger.debug("Found {} using ActiveDirectoryDirectoryService {}.  Set username to {} and samAccountName to {}",
                        twxUserName,
                        getName(),
                        userToValidate.getUsername(),
                        userToValidate.getSamAccountName());

                // Disabled and locked-out states are only logged at this point. The rejections
                // come after provisioning, so modifyUser can first copy these states onto an
                // existing local user.
                boolean userIsDisabled = isActiveDirectoryUserDisabled(userToValidate);

                if (userIsDisabled) {
                    if (_securityLogger.isDebugEnabled()) {
                        _securityLogger.debug("User " + userToValidate.getUsername()
                                + " is disabled in ActiveDirectoryDirectoryService " + getName());
                    }
                }

                boolean userIsLockedOut = isActiveDirectoryUserLockedOut(userToValidate);
                if (userIsLockedOut) {
                    if (_securityLogger.isDebugEnabled()) {
                        _securityLogger.debug("User " + userToValidate.getUsername()
                                + " is locked out in ActiveDirectoryDirectoryService " + getName());
                    }
                }

                // Excluded names skip creation and modification entirely. The check uses the name
                // as entered, prefix included.
                if (!_userProvisioningExclusionSet.contains(twxUserName)) {
                    // Looks up the local user by the name as entered. Null means no local account
                    // yet, which drives the authorization and creation branches.
                    User user = UserUtilities.findUserDirect(twxUserName);
                    boolean authorized = true;

                    // authorization can only be checked when a servlet request is available
                    if (req != null) {
                        // Authorization is checked only when the request URL contains action-login
                        // and the user has no local account yet; in every other case authorized
                        // stays true.
                        boolean isLoginRequest = req.getRequestURL().toString().contains("action-login");

                        // Validate authorization only on login of a user which is not provisioned yet
                        if (isLoginRequest && user == null) {
                            authorized = validateAuthorization(req, userToValidate);
                        }
                    }

                    // Creation needs all of the following: no local user, creation enabled, an
                    // account that is neither disabled nor locked out, and authorization.
                    if (user == null && this._userCreationEnabled && !userIsDisabled && !userIsLockedOut && authorized) {
                        createUser(twxUserName, userToValidate);
                    }

                    // Modification runs for existing users even when the directory account is
                    // disabled or locked out, and passes those states into the update.
                    if (user != null && this._userModificationEnabled) {
                        // user already exists and is subject to update
                        modifyUser(user, userToValidate, userIsDisabled, userIsLockedOut);
                    }
                }

                // Once provisioning is done, a disabled account is refused first and a locked-out
                // account second.
                if (userIsDisabled) {
                    throw new InvalidRequestException(
                            "User was disabled in ActiveDirectoryDirectoryService with name = " + getName(),
                            RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
                }

                if (userIsLockedOut) {
                    throw new InvalidRequestException(
                            "User was locked out in ActiveDirectoryDirectoryService with name = " + getName(),
                            RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
                }

            } catch (AuthenticationException e) {
                // AuthenticationException is a subclass of NamingException, so it has to be caught
                // first. Both end as user not found and differ only in the log line.
                _securityLogger.error("Active Directory authentication for user [{}] failed. [reason: {}]", twxUserName,
                        removeNullFromLdapMessage(e.toString(false)));
                throw new InvalidRequestException(
                        "User not found in ActiveDirectoryDirectoryService with name = " + getName(),
                        RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
            } catch (NamingException e) {
                _securityLogger.error("Active Directory error occurred. [explanation: {}]",
                        removeNullFromLdapMessage(e.toString(false)));
                throw new InvalidRequestException(
                        "User not found in ActiveDirectoryDirectoryService with name = " + getName(),
                        RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
            } catch (UserNotExistInADException e) {
                // A missing directory user is rethrown as UserNotExistInADException, rather than
                // the usual not-found status, only when dynamic login is off, deletion is enabled
                // and the name is not excluded. Every other combination gets the not-found status.
                if(!isDynamicUserLoginEnabled()) {
                    if (_userDeletionEnabled) {
                        if (!_userProvisioningExclusionSet.contains(twxUserName)) {
                            _securityLogger.error("Active Directory failed to find user [{}].", twxUserName);
                            throw e;
                        }
                    }
                }
                throw new InvalidRequestException(
                        "User not found in ActiveDirectoryDirectoryService with name = " + getName(),
                        RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
            } catch (Exception e) {
                // Any other failure is logged and reported as user not found. This includes a
                // control attribute that cannot be parsed and an error while creating or updating
                // the local user.
                _securityLogger.error("General error occurred. [explanation: {}]", removeNullFromLdapMessage(e.toString()));
                throw new InvalidRequestException(
                        "User not found in ActiveDirectoryDirectoryService with name = " + getName(),
                        RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
            }
        } else {
            throw new InvalidRequestException(
                    "Invalid credentials provided.",
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
    }

    // Removes NUL characters, which can appear in LDAP error text, so the log lines stay
    // printable.
    private String removeNullFromLdapMessage(String message) {
        return message.replace("\0", "");
    }

    // Reads the organization name from the request after HTML-unescaping it. Everyone admits any
    // directory user. Otherwise the user's directory group names are mapped to platform groups,
    // and the user is authorized if a mapped group is among the organization's group members or
    // the groups nested in them. Directory groups without a mapping are ignored, and an empty
    // group name makes getMappedBrilabexGroup throw.
    private boolean validateAuthorization(HttpServletRequest req, ActiveDirectoryUser userToValidate)
            throws Exception {
        String orgName = StringEscapeUtils.unescapeHtml(req.getParameter("OrganizationName"));

        if ("Everyone".equals(orgName)) {
            _securityLogger.debug("User authorized through {} organization", "Everyone");
            return true; // only Everyone allow any AD user
        }

        Organization orgInstance = OrganizationManager.getInstance().getEntityDirect(orgName);
        EntityReferenceTypeMap topLevelMembers = orgInstance.getAllMembers();
        // Only group members of the organization are expanded; users listed directly in the
        // organization play no part in this check.
        HashSet<String> members = getAllNestedGroups(topLevelMembers.getEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.Group));

        List<String> userGroups = userToValidate.getGroupCommonNames();
        for (String group : userGroups) {
            // Names here are the group attribute values resolved in finishUser, so they must match
            // the directory side of the group mapping table.
            String twxGroupName = getMappedBrilabexGroup(group);

            if (twxGroupName != null) {
                EntityReference reference = new EntityReference(twxGroupName, RelationshipTypes.BrilabexRelationshipTypes.Group);

                if (members.contains(reference.getName())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Collects the names of the given groups and of all groups nested in them
     *
     * @param groups the top level groups
     * @return names of the given groups and all their nested groups
     */
    private HashSet<String> getAllNestedGroups(EntityReferenceCollection groups){
        // Walks group membership breadth-first. The result set doubles as the visited set, so a
        // cycle terminates: if A contains B and B contains A, starting from A gives {A, B}. Names
        // that GroupManager cannot resolve are still added, just not expanded.
        HashSet<String> result = new HashSet<>();
        LinkedList<String> queue = new LinkedList<>();
        groups.forEach(group ->{queue.add(group.getName());});

        while(!queue.isEmpty()) {
            String q = queue.removeFirst();
            if(!result.contains(q)) {
                result.add(q);
                Group g = GroupManager.getInstance().getEntityDirect(q);
                if(g != null){
                    EntityReferenceCollection adjacentGroups = g.getGroupMembers(RelationshipTypes.BrilabexRelationshipTypes.Group);
                    if(adjacentGroups != null){
                        adjacentGroups.forEach(adjacentGroup->{queue.add(adjacentGroup.getName());});
                    }
                }
            }
        }
        return result;
    }

    @BrilabexExtensionApiMethod(since = {7, 3})
    @BrilabexServiceDefinition(name = "GetDomainGroups", description = "Gets groups of a domain", category = "ActiveDirectoryUserProvisioning")
    @BrilabexServiceResult(
            name = "result",
            description = "An infotable with an unsorted list of all " + "the groups in the domain",
            baseType = "INFOTABLE",
            aspects = "dataShape:ActiveDirectoryDomainGroups")
    public InfoTable GetDomainGroups(
            @BrilabexServiceParameter(name = "userName", baseType = "STRING") String username,
            @BrilabexServiceParameter(name = "password", baseType = "STRING") String password) throws Exception {

        // Checks the credential pair first and only then swaps a blank user name for the admin
        // principal. Blank credentials therefore become the admin principal paired with the admin
        // password.
        String decryptedPassword = validateAndDecryptPasswordArgument(username, password);
        username = determineUsername(username);

        try {
            List<String> groups;
            // A configured forest identifier hands the search to DirectoryServiceManager;
            // otherwise this service searches its own domain.
            if (StringUtilities.isBlank(_forestNameIdentifier)) {
                groups = getDomainGroups(username, decryptedPassword);
            } else {
                groups = DirectoryServiceManager.getInstance().getDomainGroups(_forestNameIdentifier, username,
                        decryptedPassword);
            }
            // Sorting ignores case and is stable, so Admins and admins keep their input order
            // relative to each other. Each group becomes one row, stored in the data shape's first
            // field by ordinal.
            Collections.sort(groups, String.CASE_INSENSITIVE_ORDER);
            InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("ActiveDirectoryDomainGroups");
            List<FieldDefinition> fieldDefinitions = result.getDataShape().getFields().getOrderedFieldsByOrdinal();
            for(String group : groups){
                ValueCollection values = new ValueCollection();
                values.put(fieldDefinitions.get(0).getName(), new StringPrimitive(group));
                result.addRow(values);
            }
            return result;
        } catch (Exception e) {
            // Every failure is replaced by a short friendly message, and the original exception is
            // not attached as the cause.
            throw new Exception(getFriendlyErrorMsg(e));
        }
    }

    @BrilabexServiceDefinition(name = "IsValidGroup", description = "Validates a User Group against Active Directory")
    @BrilabexServiceResult(
            name = "result",
            description = "A boolean indicating if a group exists in Active Directory",
            baseType = "BOOLEAN")
    public Boolean IsValidGroup(
            @BrilabexServiceParameter(name = "groupName", baseType = "STRING") String groupName,
            @BrilabexServiceParameter(name = "userName", baseType = "STRING") String username,
            @BrilabexServiceParameter(name = "password", baseType = "STRING") String password) throws Exception {
        // A name containing * returns false without any connection or search.
        if (StringUtils.isNotBlank(groupName) && groupName.contains("*")) {
            return false;
        }

        String decryptedPassword = validateAndDecryptPasswordArgument(username, password);
        username = determineUsername(username);

        boolean validGroup = false;
        SearchControls ctrls = new SearchControls();
        ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // Connects with the caller's credentials or, when both are blank and dynamic login is off,
        // with the admin pair.
        Properties props = getConnectionProperties(username, decryptedPassword);

        InitialLdapContext context = null;
        NamingEnumeration<SearchResult> answers = null;
        try {
            context = new InitialLdapContext(props, null);
            String filter = "";
            // A name containing = is treated as a DN and searched as the base for entries of the
            // group object class, for example cn=Admins,ou=Groups,dc=example,dc=com. A plain name
            // such as Admins is matched against the group attribute under the domain.
            if (StringUtils.containsIgnoreCase(groupName, "=")) {
                filter = "(objectClass=" + encodeFilterString(_groupObjectClass) + ")";
                answers = context.search(groupName, filter, ctrls);
            } else {
                filter = "(&(" + encodeFilterString(_groupAttribute) + "=" + encodeFilterString(groupName) + ")"
                        + "(objectClass=" + encodeFilterString(_groupObjectClass) + "))";
                answers = context.search(_domain, filter, ctrls);
            }
            // The group counts as valid once the search returns one entry; further entries are not
            // read.
            if (answers.hasMore()) {
                validGroup = true;
            }
        } catch(PartialResultException pre) {
            // A partial result, such as one caused by an ignored referral, is treated as group not
            // found rather than as an error.
            _appLogger.trace("Suppressing partial result exception. Assuming search failed");
            validGroup = false;
        }catch (Exception e) {
            _appLogger.info("Error Validating Active Directory Group: {}, {}", groupName, e.getMessage());
            throw new Exception(getFriendlyErrorMsg(e));
        } finally {
            if (context != null) {
                context.close();
            }
            if (answers != null) {
                answers.close();
            }
        }

        return validGroup;
    }

    @BrilabexServiceDefinition(name = "TestConnection", description = "Test connection to Active Directory")
    @BrilabexServiceResult(name = "result", baseType = "INFOTABLE", aspects = {"dataShape:GenericResult"})
    public InfoTable TestConnection(
            @BrilabexServiceParameter(name = "userName", baseType = "STRING") String username,
            @BrilabexServiceParameter(name = "password", baseType = "STRING") String password,
            @BrilabexServiceParameter(name = "protocol", baseType = "STRING") String protocol,
            @BrilabexServiceParameter(name = "server", baseType = "STRING") String server,
            @BrilabexServiceParameter(name = "port", baseType = "INTEGER") Integer port) throws Exception {
        // Tests the protocol, server and port passed in, not the stored settings, and changes no
        // field. A blank user name or password, or a password that cannot be decrypted, is
        // reported in the result rather than thrown. The user name is bound as given, with no
        // admin fallback.
        String ldapServerURL = buildLDAPServerURL(protocol, server, port);

        Properties properties = new Properties();
        // Uses the JDK's LDAP context factory, the same one buildProperties sets for regular
        // connections.
        properties.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        properties.put(Context.PROVIDER_URL, ldapServerURL);
        properties.put(Context.REFERRAL, "ignore");

        String decryptedPassword = null;
        if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
            return buildResultForTestConnection(false, "Username or Password is Invalid");
        } else {
            try {
                decryptedPassword = PasswordPrimitive.getDecryptedValue(password);
            } catch (Exception e){
                return buildResultForTestConnection(false, "Unable to decrypt password");
            }
        }

        boolean status = false;
        String message = "";
        try {
            properties.put(Context.SECURITY_PRINCIPAL, username);
            properties.put(Context.SECURITY_CREDENTIALS, decryptedPassword);
            // A successful bind sets status true. Any exception becomes a friendly message with
            // status false, so this method returns a result instead of throwing for connection
            // problems.
            new InitialLdapContext(properties, null);
            status = true;
        } catch (Exception e) {
            message = getFriendlyErrorMsg(e);
        }

        return buildResultForTestConnection(status, message);
    }

    // Returns a GenericResult table with one row holding the status flag and the message.
    private InfoTable buildResultForTestConnection(boolean status, String message) throws Exception {
        InfoTable resultInfoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("GenericResult");
        ValueCollection result = new ValueCollection();
        result.SetBooleanValue("status", status);
        result.SetStringValue("message", message);
        resultInfoTable.addRow(result);
        return resultInfoTable;
    }

    // AuthenticationException, CommunicationException and ServiceUnavailableException all extend
    // NamingException. They have to be tested before the general NamingException branch to get
    // their own text.
    private String getFriendlyErrorMsg(Exception exception) {
        String message;
        if (exception instanceof AuthenticationException) {
            message = "Username or Password is Invalid";
        } else if (exception instanceof CommunicationException) {
            message = "Invalid Configuration Setting";
        } else if (exception instanceof ServiceUnavailableException) {
            message = "Service Unavailable Exception";
        } else if (exception instanceof NamingException) {
            message = "Invalid Configuration Setting";
        } else {
            message = "Unknown Failure";
        }
        return message;
    }

    // Verifies a password by binding as the user's DN. The context is closed at once because only
    // the bind's success matters. An empty password is refused before the bind, since an LDAP
    // simple bind with a DN and no password is an unauthenticated bind that servers can accept.
    private void validateActiveDirectoryCredentials(String distinguishedNameForUser, String username, String password)
            throws Exception {
        InitialLdapContext context = null;
        try {
            if (StringUtilities.isNullOrEmpty(password)) {
                throw new NamingException("Password cannot be blank");
            }

            context = new InitialLdapContext(getConnectionProperties(distinguishedNameForUser, password), null);
        } finally {
            if (context != null) {
                context.close();
            }
        }
    }

    // Returns the platform group mapped to a directory group name, or null when none is mapped. A
    // null or empty name throws instead of returning null.
    private String getMappedBrilabexGroup(String activeDirectoryGroupName) throws Exception {
        if (StringUtilities.isNullOrEmpty(activeDirectoryGroupName)) {
            StringBuilder sb = new StringBuilder();
            sb.append("The ").append(GroupMappingsConfigNames.ACTIVEDIRECTORY_GROUP_NAME)
                    .append(" cannot be null or empty");

            throw new Exception(sb.toString());
        }

        return _groupMappings.get(activeDirectoryGroupName);
    }

    // The memberOf DNs must be stored before group names can be resolved from them. With nested
    // membership on, the in-chain search replaces the names; otherwise they are resolved again
    // from the immediate DNs. Parsing the control attribute can throw and end the lookup.
    // samAccountName and the user ID are set only when present.
    private ActiveDirectoryUser finishUser(ActiveDirectoryUser user, InitialLdapContext context, Attributes attributes) throws Exception{
        parseGroupsForFetchUser(user, context, attributes);
        if(_nestedGroupMembership){
            user.setGroupCommonNames(findAllAncestorADGroups(context, user));
        }
        else{
            user.setGroupCommonNames(getUsersImmediateGroupNames(context, user));
        }
        parseUserExtensionPropertiesForFetchUser(user, attributes);
        parseUserControlBitForFetchUser(user, attributes);
        Attribute samAccountName = attributes.get(SAM_ACCOUNT_NAME_ATTRIBUTE);
        if(samAccountName != null){
            user.setSamAccountName((String) samAccountName.get());
        }
        // set the AD Username property
        Attribute uidAttr = attributes.get(_userIdAttributeName);
        if (uidAttr != null) {
            user.setUserID((String) uidAttr.get());
        }
        return user;
    }

    /**
     * Searches up the tree to find all ancestor groups if the userDN is a member of those groups
     * @param context
     * @param user
     * @return A list of all ancestor groups that this user is also a member of
     */
    public List<String> findAllAncestorADGroups(InitialLdapContext context, ActiveDirectoryUser user) {
        // Runs one search under the domain with the in-chain matching rule on the member
        // attribute. It returns the groups containing the user directly or through nested groups,
        // each reported by its group attribute. A NamingException midway keeps the names already
        // gathered and is logged, not thrown.
        List<String> answer = new ArrayList<>();
        String userDN = user.getDistinguishedName();
        try {
            SearchControls ctrls = new SearchControls();
            ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            ctrls.setReturningAttributes(new String[] {_groupAttribute});
            // With DN cn=jdoe,ou=people,dc=example,dc=com the filter has the shape
            // (member:rule:=cn=jdoe,ou=people,dc=example,dc=com), where rule is the in-chain rule
            // identifier. Both parts pass through encodeFilterString.
            String filter = "(member:" + encodeFilterString(LDAP_MATCHING_RULE_IN_CHAIN) + ":="
                    + encodeFilterString(userDN) + ")";
            NamingEnumeration<SearchResult> results = context.search(_domain, filter, ctrls);
            while (results.hasMore()) {
                SearchResult result = results.next();
                // Reads the first value of the group attribute of each matching group.
                String group = (String) result.getAttributes().get(_groupAttribute).get();
                answer.add(group);
            }
        } catch (NamingException e) {
            _appLogger.warn("{} occurred while searching for nested groups. Returning the {} results", e.getClass().getSimpleName() , answer.size());
        }
        return answer;
    }


    // Turns the memberOf DNs stored on the user into values of the group attribute through
    // findAttributeValues.
    private List<String> getUsersImmediateGroupNames(InitialLdapContext context, ActiveDirectoryUser userToValidate)
            throws Exception {
        List<String> distinguishedNameImmediateGroups = userToValidate.getGroups();
        return findAttributeValues(context, distinguishedNameImmediateGroups, _groupAttribute);
    }

    // True when every bit of the mask is set in the control value: 514 & 2 = 2 is disabled, and
    // 512 & 2 = 0 is not. A mask of 0 makes the test true for every user, and a mask with several
    // bits needs all of them set.
    private boolean isActiveDirectoryUserDisabled(ActiveDirectoryUser userToValidate) {
        int userDisableBit = _userDisableBit;
        int userControlValue = userToValidate.getDisabledBit();
        return ((userControlValue & userDisableBit) == userDisableBit);
    }

    // Applies the same mask test for lockout. With the default 16, 528 & 16 = 16 is locked out,
    // while 514 & 16 = 0 is not.
    private boolean isActiveDirectoryUserLockedOut(ActiveDirectoryUser userToValidate) {
        int userLockoutBit = _userLockoutBit;
        int userControlValue = userToValidate.getLockedOutBit();
        return ((userControlValue & userLockoutBit) == userLockoutBit);
    }

    // Runs creation under a super-user security context inside a required transaction. The finally
    // block ends the transaction and clears the thread's security context whether or not creation
    // succeeded.
    private void createUser(String twxUserName, ActiveDirectoryUser userToCreate) throws Exception {
        // switch context to super user
        // this will allow use of the createUser call and allow group membership to be
        // modified
        ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
        try {
            TransactionFactory.beginTransactionRequired();

            UserUtilities.createUser(buildUserCRUDOptions(twxUserName, userToCreate));

            if (_securityLogger.isDebugEnabled()) {
                _securityLogger.debug("Created " + twxUserName + " using ActiveDirectoryDirectoryService");
            }
        } finally {
            TransactionFactory.endTransactionRequired();
            ThreadLocalContext.clearSecurityContext();
        }
    }

    // Updates an existing user under the same super-user context and transaction handling as
    // createUser. Unlike creation, the options also carry the directory's disabled and locked-out
    // states and set removeSelfFromExistingGroups, which createUser leaves unset.
    private void modifyUser(User twxUser, ActiveDirectoryUser userToModify, boolean disabled, boolean lockedOut)
            throws Exception {
        // switch context to super user
        // this will allow use of the updateUser call and allow group membership
        // to be modified
        ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
        try {
            TransactionFactory.beginTransactionRequired();

            UserUtilities.UserCRUDOptions options = buildUserCRUDOptions(twxUser.getName(), userToModify);

            options.disabled = disabled;
            options.lockedOut = lockedOut;
            options.removeSelfFromExistingGroups = true;

            UserUtilities.updateUser(options);

            if (_securityLogger.isDebugEnabled()) {
                _securityLogger.debug("Updated user {} using ActiveDirectoryDirectoryService", twxUser.getName());
            }
        } finally {
            TransactionFactory.endTransactionRequired();
            ThreadLocalContext.clearSecurityContext();
        }
    }

    // Starts from the user defaults, with groups taken from the mapped directory group names, then
    // applies the extension mappings. A row with no directory attribute contributes its default if
    // that is non-blank. A mapped attribute supplies its value, falling back to the row's default
    // when the user lacks it. The value goes to the description instead of extension data when the
    // property is description (default-only rows) or the directory attribute is description
    // (mapped rows).
    private UserUtilities.UserCRUDOptions buildUserCRUDOptions(String twxUserName, ActiveDirectoryUser userToCreate)
            throws Exception {
        List<String> adGroupList = userToCreate.getGroupCommonNames();
        UserUtilities.UserCRUDOptions options = new UserUtilities.UserCRUDOptions();

        options.userName = twxUserName;
        options.description = this._userDefaultDescription;
        options.groupNames = getBrilabexGroups(adGroupList).toArray(new String[] {});
        options.homeMashupName = this._userDefaultHomeMashupName;
        options.mobileMashupName = this._userDefaultMobileMashupName;
        options.tags = this._userDefaultTags;

        if(CollectionUtilities.isNonEmpty(_userExtensionProperties)) {
            // The set is a HashSet, so iteration order is unspecified; if several rows write the
            // description, which one wins is not fixed.
            for (UserExtensionConfigurationEntry configEntry : _userExtensionProperties) {
                String attributeName = configEntry.activeDirectoryAttributeName;
                if(StringUtilities.isBlank(attributeName)) {
                    String defaultValue = configEntry.userExtensionDefaultValue;
                    if(StringUtilities.isBlank(defaultValue)) {
                        continue;
                    }
                    if(configEntry.userExtensionPropertyName.equals("description")){
                        options.description = defaultValue;
                        continue;
                    }
                    options.userExtensionData.put(configEntry.userExtensionPropertyName, defaultValue);
                    continue;
                }

                // Example: a row mapping title to jobTitle with user value Manager puts
                // jobTitle=Manager. If the user has no title and the default is Staff,
                // jobTitle=Staff. With a blank default the row is skipped.
                String value = userToCreate.getAttributeValue(attributeName);
                if(value == null){
                    value = configEntry.userExtensionDefaultValue;
                    if(StringUtilities.isBlank(value)) {
                        continue;
                    }
                }
                if(attributeName.equals("description")){
                    options.description = value;
                    continue;
                }
                options.userExtensionData.put(configEntry.userExtensionPropertyName, value);
            }
        }
        return options;
    }

    // Keeps the order of the directory groups and drops those without a mapping, logging them at
    // debug level. Repeats are kept when two directory groups map to the same platform group.
    private List<String> getBrilabexGroups(List<String> adGroupList) throws Exception {
        List<String> twxGroupList = new ArrayList<String>();
        for (String adGroupName : adGroupList) {
            String twxGroupName = getMappedBrilabexGroup(adGroupName);
            if (twxGroupName == null) {
                if (_securityLogger.isDebugEnabled()) {
                    _securityLogger.debug("No brilabex group mapping found for {}", adGroupName);
                }
            } else {
                twxGroupList.add(twxGroupName);
            }
        }
        return twxGroupList;
    }

    // Reads the setting on each call, so the result can differ from _dynamicUserLogin, which is
    // set only during initialization.
    private boolean isDynamicUserLoginEnabled() {
        return getBooleanConfigurationSettingWithDefault(ConnectionConfigNames.TABLE, ConnectionConfigNames.DYNAMIC_USER_LOGIN, ConnectionConfigDefaultValues.DYNAMIC_USER_LOGIN);
    }

    // Accepts LDAP or LDAPS in any letter case, so ldaps passes. Any other value is reported but
    // still stored and later used to build the server URL.
    private void validateProtocolConfiguration() {
        String protocol =
                getStringConfigurationSettingWithDefault(ConnectionConfigNames.TABLE, ConnectionConfigNames.PROTOCOL,
                        ConnectionConfigDefaultValues.PROTOCOL_LDAP);

        if (!protocol.equalsIgnoreCase(ConnectionConfigDefaultValues.PROTOCOL_LDAP)
                && !protocol.equalsIgnoreCase(ConnectionConfigDefaultValues.PROTOCOL_LDAPS)) {
            StringBuilder sb = new StringBuilder();

            sb.append("The ").append(ConnectionConfigDescriptions.PROTOCOL)
                    .append(" must be ")
                    .append(ConnectionConfigDefaultValues.PROTOCOL_LDAP)
                    .append(" or ")
                    .append(ConnectionConfigDefaultValues.PROTOCOL_LDAPS);

            markConfigurationError(_appLogger, sb.toString());
        }
        _protocol = protocol;
    }

    // An empty or missing server is reported; the value is stored either way and becomes part of
    // the next URL.
    private void validateServerConfiguration() {
        String server =
                getStringConfigurationSettingWithDefault(ConnectionConfigNames.TABLE, ConnectionConfigNames.SERVER,
                        ConnectionConfigDefaultValues.SERVER);
        if (StringUtilities.isNullOrEmpty(server)) {
            StringBuilder sb = new StringBuilder();

            sb.append("The ").append(ConnectionConfigDescriptions.SERVER).append(" cannot be null or empty");

            markConfigurationError(_appLogger, sb.toString());
        }
        _server = server;
    }

    // Accepts 0 to 65535 inclusive. A value of 70000 or -1 is reported but still stored.
    private void validatePortConfiguration() {
        int port =
                getIntegerConfigurationSettingWithDefault(ConnectionConfigNames.TABLE, ConnectionConfigNames.PORT,
                        ConnectionConfigDefaultValues.PORT);
        if ((port < 0) || (port > 65535)) {
            StringBuilder sb = new StringBuilder();

            sb.append("The ").append(ConnectionConfigDescriptions.PORT).append(" must be in the range of 0 to 65535");

            markConfigurationError(_appLogger, sb.toString());
        }
        _port = port;
    }

    // The default here is empty, so an unset domain is reported. The field then holds an empty
    // string instead of the null initializeEntity may have left.
    private void validateDomainConfiguration() {
        String domain =
                getStringConfigurationSettingWithDefault(ConnectionConfigNames.TABLE, ConnectionConfigNames.DOMAIN,
                        ConnectionConfigDefaultValues.DOMAIN);
        if (StringUtilities.isNullOrEmpty(domain)) {
            StringBuilder sb = new StringBuilder();

            sb.append("The ").append(ConnectionConfigDescriptions.DOMAIN).append(" cannot be null");

            markConfigurationError(_appLogger, sb.toString());
        }
        _domain = domain;
    }

    // Runs only when dynamic login is off. The stored principal is also the blank-credential
    // fallback in determineUsername.
    private void validateAdminPrincipalConfiguration() {
        String adminPrincipal =
                getStringConfigurationSettingWithDefault(ConnectionConfigNames.TABLE,
                        ConnectionConfigNames.ADMIN_PRINCIPAL, ConnectionConfigDefaultValues.ADMIN_PRINCIPAL);
        if (StringUtilities.isNullOrEmpty(adminPrincipal)) {
            StringBuilder sb = new StringBuilder();

            sb.append("The ").append(ConnectionConfigDescriptions.ADMIN_PRINCIPAL).append(" cannot be null");

            markConfigurationError(_appLogger, sb.toString());
        }

        _adminPrincipal = adminPrincipal;
    }

    // Only checks presence. The password is not kept in a field; getAdminPassword reads it from
    // configuration on each use.
    private void validateAdminPassword() {
        String adminPassword = getStringConfigurationSettingWithDefault(ConnectionConfigNames.TABLE,
                ConnectionConfigNames.ADMIN_PASSWORD, ConnectionConfigDefaultValues.ADMIN_PASSWORD);
        if (StringUtilities.isNullOrEmpty(adminPassword)) {
            StringBuilder sb = new StringBuilder();

            sb.append("The ").append(ConnectionConfigDescriptions.ADMIN_PASSWORD).append(" cannot be null");

            markConfigurationError(_appLogger, sb.toString());
        }
    }

    // The object class appears in the group filters of IsValidGroup and getDomainGroups. An empty
    // value is reported, with the message naming the setting key rather than its description.
    private void validateGroupObjectClassConfiguration() {
        String groupObjectClass =
                getStringConfigurationSettingWithDefault(SchemaMappingsConfigNames.TABLE,
                        SchemaMappingsConfigNames.GROUP_OBJECT_CLASS, SchemaMappingsConfigDefaultValues.GROUP_OBJECT_CLASS);
        if (StringUtilities.isNullOrEmpty(groupObjectClass)) {
            StringBuilder sb = new StringBuilder();

            sb.append("The ").append(SchemaMappingsConfigNames.GROUP_OBJECT_CLASS)
                    .append(" cannot be null or empty");

            markConfigurationError(_appLogger, sb.toString());
        }

        _groupObjectClass = groupObjectClass;
    }

    // Names the attribute whose DNs feed group resolution in parseGroupsForFetchUser. An empty
    // value is reported but stored.
    private void validateMemberOfConfiguration() {
        String memberOfAttributeKey =
                getStringConfigurationSettingWithDefault(SchemaMappingsConfigNames.TABLE,
                        SchemaMappingsConfigNames.MEMBER_OF_ATTRIBUTE, SchemaMappingsConfigDefaultValues.MEMBER_OF_ATTRIBUTE);
        if (StringUtilities.isNullOrEmpty(memberOfAttributeKey)) {
            StringBuilder sb = new StringBuilder();
            sb.append("The ").append(SchemaMappingsConfigNames.MEMBER_OF_ATTRIBUTE)
                    .append(" cannot be null or empty");
            markConfigurationError(_appLogger, sb.toString());
        }
        _memberOfAttribute = memberOfAttributeKey;
    }

    // The group attribute names groups in immediate resolution, the ancestor search, IsValidGroup
    // and getDomainGroups, so changing it changes which names the group mapping table must
    // contain.
    private void validateGroupConfiguration() {
        String groupAttributeKey =
                getStringConfigurationSettingWithDefault(SchemaMappingsConfigNames.TABLE,
                        SchemaMappingsConfigNames.GROUP_ATTRIBUTE, SchemaMappingsConfigDefaultValues.GROUP_ATTRIBUTE);
        if (StringUtilities.isNullOrEmpty(groupAttributeKey)) {
            StringBuilder sb = new StringBuilder();
            sb.append("The ").append(SchemaMappingsConfigNames.GROUP_ATTRIBUTE)
                    .append(" cannot be null or empty");
            markConfigurationError(_appLogger, sb.toString());
        }
        _groupAttribute = groupAttributeKey;
    }

    // Names the attribute parsed for the disable and lockout flags. A user entry without it fails
    // at login in parseUserControlBitForFetchUser.
    private void validateUserControlConfiguration() {
        String userControlKey =
                getStringConfigurationSettingWithDefault(SchemaMappingsConfigNames.TABLE,
                        SchemaMappingsConfigNames.USER_CONTROL_ATTRIBUTE,
                        SchemaMappingsConfigDefaultValues.USER_CONTROL_ATTRIBUTE);
        if (StringUtilities.isNullOrEmpty(userControlKey)) {
            StringBuilder sb = new StringBuilder();
            sb.append("The ").append(SchemaMappingsConfigNames.USER_CONTROL_ATTRIBUTE)
                    .append(" cannot be null or empty");
            markConfigurationError(_appLogger, sb.toString());
        }
        _userControlAttribute = userControlKey;
    }

    // Only a null from the getter is reported. The value, null or not, becomes the disable mask.
    private void validateUserDisableBitConfiguration() {
        Integer userDisableBit =
                getIntegerConfigurationSettingWithDefault(SchemaMappingsConfigNames.TABLE,
                        SchemaMappingsConfigNames.USER_DISABLE_BIT,
                        SchemaMappingsConfigDefaultValues.USER_DISABLE_BIT);
        if (userDisableBit == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("The ").append(SchemaMappingsConfigNames.USER_DISABLE_BIT)
                    .append(" cannot be null and must be an integer");
            markConfigurationError(_appLogger, sb.toString());
        }
        _userDisableBit = userDisableBit;
    }

    // Only a null from the getter is reported. The value, null or not, becomes the lockout mask.
    private void validateUserLockoutBitConfiguration() {
        Integer userLockoutBit =
                getIntegerConfigurationSettingWithDefault(SchemaMappingsConfigNames.TABLE,
                        SchemaMappingsConfigNames.USER_LOCKOUT_BIT,
                        SchemaMappingsConfigDefaultValues.USER_LOCKOUT_BIT);
        if (userLockoutBit == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("The ").append(SchemaMappingsConfigNames.USER_LOCKOUT_BIT)
                    .append(" cannot be null and must be an integer");
            markConfigurationError(_appLogger, sb.toString());
        }
        _userLockoutBit = userLockoutBit;
    }

    // An empty ID attribute is reported. The stored value is used in the admin-context filter and
    // requested in every user search.
    private void validateUserIdAttributeName() {
        String userIdAttribute =
                getStringConfigurationSettingWithDefault(SchemaMappingsConfigNames.TABLE,
                        SchemaMappingsConfigNames.ATTRIBUTE_USER_ID_NAME,
                        SchemaMappingsConfigDefaultValues.ATTRIBUTE_USER_ID_NAME);
        if (StringUtilities.isNullOrEmpty(userIdAttribute)) {
            StringBuilder sb = new StringBuilder();
            sb.append("The ").append(SchemaMappingsConfigNames.ATTRIBUTE_USER_ID_NAME)
                    .append(" cannot be null or empty");
            markConfigurationError(_appLogger, sb.toString());
        }
        _userIdAttributeName = userIdAttribute;
    }

    // An empty user base DN is reported. The stored value is the base of the user search.
    private void validateUserBaseDistinquishedName() {
        String userBaseDN =
                getStringConfigurationSettingWithDefault(SchemaMappingsConfigNames.TABLE,
                        SchemaMappingsConfigNames.USER_BASE_DN, SchemaMappingsConfigDefaultValues.USER_BASE_DN);
        if (StringUtilities.isNullOrEmpty(userBaseDN)) {
            StringBuilder sb = new StringBuilder();
            sb.append("The ").append(SchemaMappingsConfigNames.USER_BASE_DN)
                    .append(" cannot be null or empty");
            markConfigurationError(_appLogger, sb.toString());
        }
        _userBaseDn = userBaseDN;
    }

    // Stricter than the load in initializeEntity. A missing configuration collection, a blank name
    // on either side, or a repeated directory group name throws
    // InvalidConfigurationRequestException after the problem is reported. Only a fully valid table
    // replaces _groupMappings.
    private void validateGroupMappingConfiguration() throws InvalidConfigurationRequestException {
        ConfigurationTableCollection tableCollection = getConfigurationData();

        if (tableCollection == null) {
            throw new InvalidConfigurationRequestException(getName() + " does not have a configuration data",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Load for group mappings
        SimplifiedConcurrentHashMap<String, String> tempGroupMappings = new SimplifiedConcurrentHashMap<>();
        ConfigurationTable table = tableCollection.getConfigurationTable(GroupMappingsConfigNames.TABLE);
        if (table != null) {
            for (ValueCollection values : table.getRows()) {
                String activeDirectoryGroupName =
                        values.getStringValue(GroupMappingsConfigNames.ACTIVEDIRECTORY_GROUP_NAME);
                if (StringUtilities.isBlank(activeDirectoryGroupName)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("The ").append(GroupMappingsConfigNames.ACTIVEDIRECTORY_GROUP_NAME)
                            .append(" cannot be null or empty");
                    markConfigurationError(_appLogger, sb.toString());

                    throw new InvalidConfigurationRequestException(sb.toString(),
                            RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
                }

                String brilabexGroupName = values.getStringValue(GroupMappingsConfigNames.BRILABEX_GROUP_NAME);
                if (StringUtilities.isBlank(brilabexGroupName)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("The ").append(GroupMappingsConfigNames.BRILABEX_GROUP_NAME)
                            .append(" cannot be null or empty");
                    markConfigurationError(_appLogger, sb.toString());

                    throw new InvalidConfigurationRequestException(sb.toString(),
                            RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
                }

                // Example: rows Admins to Administrators and Admins to Operators fail on the
                // second row, and the message names both platform groups.
                if (tempGroupMappings.containsKey(activeDirectoryGroupName)) {
                    String existingBrilabexGroupName = tempGroupMappings.get(activeDirectoryGroupName);
                    StringBuilder sb = new StringBuilder();
                    sb.append("Duplicate Active Directory Group Mapping found! ");
                    sb.append("Attempted mapping [Active Directory Group = " + activeDirectoryGroupName
                            + ", Brilabex Group = " + brilabexGroupName + "]. ");
                    sb.append("Existing mapping [Active Directory Group = " + activeDirectoryGroupName
                            + ", Brilabex Group = " + existingBrilabexGroupName + "].");

                    markConfigurationError(_appLogger, sb.toString());
                    throw new InvalidConfigurationRequestException(sb.toString(),
                            RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
                }

                // Entries are added only after all three checks pass for the row, so the duplicate
                // test sees only earlier valid rows.
                tempGroupMappings.put(activeDirectoryGroupName, brilabexGroupName);
            }
        }
        _groupMappings = tempGroupMappings;
    }

    // A blank name is normalized to null, so no mashup is looked up. A name that resolves to no
    // mashup is reported but still stored.
    private void validateHomeMashupConfiguration() throws InvalidRequestException {
        String userDefaultHomeMashupName =
                getStringConfigurationSettingWithDefault(UserDefaultsConfigNames.TABLE,
                        UserDefaultsConfigNames.USER_DEFAULTS_HOMEMASHUPNAME, "");

        if (StringUtilities.isBlank(userDefaultHomeMashupName)) {
            userDefaultHomeMashupName = null;
        }

        if (!StringUtilities.isNullOrEmpty(userDefaultHomeMashupName)) {
            Mashup userDefaultHomeMashup = MashupUtilities.findMashupDirect(userDefaultHomeMashupName);
            if (userDefaultHomeMashup == null) {
                StringBuilder sb = new StringBuilder();
                sb.append("The ").append(UserDefaultsConfigNames.USER_DEFAULTS_HOMEMASHUPNAME)
                        .append(" cannot be an invalid mashup name");
                markConfigurationError(_appLogger, sb.toString());
            }
        }
        _userDefaultHomeMashupName = userDefaultHomeMashupName;
    }

    // Same rules as the home mashup check: blank becomes null, and an unknown name is reported but
    // stored.
    private void validateMobileMashupConfiguration() throws InvalidRequestException {
        String userDefaultMobileMashupName =
                getStringConfigurationSettingWithDefault(UserDefaultsConfigNames.TABLE,
                        UserDefaultsConfigNames.USER_DEFAULTS_MOBILEMASHUPNAME, "");

        if (StringUtilities.isBlank(userDefaultMobileMashupName)) {
            userDefaultMobileMashupName = null;
        }

        if (!StringUtilities.isNullOrEmpty(userDefaultMobileMashupName)) {
            Mashup userDefaultMobileMashup = MashupUtilities.findMashupDirect(userDefaultMobileMashupName);
            if (userDefaultMobileMashup == null) {
                StringBuilder sb = new StringBuilder();
                sb.append("The ").append(UserDefaultsConfigNames.USER_DEFAULTS_MOBILEMASHUPNAME)
                        .append(" cannot be an invalid mashup name");
                markConfigurationError(_appLogger, sb.toString());
            }
        }
        _userDefaultMobileMashupName = userDefaultMobileMashupName;
    }

    // Parses the tag string and checks each tag. The vocabulary name goes through
    // validateEntityName, the vocabulary must exist, and the first row of its term lookup must
    // equal the tag's term ignoring case. Problems are reported, and the parsed tags are stored
    // regardless.
    private void validateTagsConfiguration() throws Exception {
        String sTags = getStringConfigurationSettingWithDefault(UserDefaultsConfigNames.TABLE,
                UserDefaultsConfigNames.USER_DEFAULTS_TAGS, "");
        if (StringUtilities.isBlank(sTags)) {
            sTags = null;
        }

        TagCollection userDefaultTags = TagCollection.fromString(sTags);

        for (TagLink tagLink : userDefaultTags) {
            EntityUtilities.validateEntityName(tagLink.getVocabulary());

            Vocabulary tag = ModelTagManager.getInstance().getEntityDirect(tagLink.getVocabulary());
            if (tag != null) {
                InfoTable t = tag.GetVocabularyTerm(tagLink.getVocabularyTerm());
                String term = t.getRows().getFirstRow().getStringValue("name");
                if (!term.equalsIgnoreCase(tagLink.getVocabularyTerm())) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("The ").append(UserDefaultsConfigNames.USER_DEFAULTS_TAGS)
                            .append(" cannot have invalid tag name");
                    markConfigurationError(_appLogger, sb.toString());
                }
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("The ").append(UserDefaultsConfigNames.USER_DEFAULTS_TAGS)
                        .append(" cannot have invalid tags");
                markConfigurationError(_appLogger, sb.toString());
            }
        }
        _userDefaultTags = userDefaultTags;
    }

    // Reports blank and duplicate names without stopping; duplicates collapse in the set. When the
    // table exists, Administrator is added to both the table and the set if absent. A missing
    // configuration collection throws.
    private void validateUserProvisioningExclusionSetConfiguration() throws Exception {
        ConfigurationTableCollection tableCollection = getConfigurationData();
        if (tableCollection == null) {
            throw new InvalidRequestException(getName() + " does not have a configuration data",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        Set<String> tempUserProvisioningExclusionSet =
                Collections.newSetFromMap(new ConcurrentHashMap<>());
        ConfigurationTable table =
                tableCollection.getConfigurationTable(UserProvisioningExclusionListConfigNames.TABLE);

        if (table != null) {
            for (ValueCollection values : table.getRows()) {
                String brilabexUserName = values.getStringValue(
                        UserProvisioningExclusionListConfigNames.BRILABEX_USER_NAME);
                if (StringUtilities.isBlank(brilabexUserName)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("The ").append(UserProvisioningExclusionListConfigNames.BRILABEX_USER_NAME)
                            .append(" cannot be null or empty");
                    markConfigurationError(_appLogger, sb.toString());
                }

                if (tempUserProvisioningExclusionSet.contains(brilabexUserName)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Duplicate User Name found! User Name = " + brilabexUserName);
                    markConfigurationError(_appLogger, sb.toString());
                }

                tempUserProvisioningExclusionSet.add(brilabexUserName);
            }

            // the built-in Administrator is always excluded from user provisioning
            if (!tempUserProvisioningExclusionSet.contains("Administrator")) {
                // Adding the row changes the configuration table itself, so Administrator appears
                // among the table's rows as well as in the set.
                ValueCollection vc = new ValueCollection();
                vc.put(UserProvisioningExclusionListConfigNames.BRILABEX_USER_NAME,
                        new StringPrimitive("Administrator"));
                table.addRow(vc);

                tempUserProvisioningExclusionSet.add("Administrator");
            }
        }
        _userProvisioningExclusionSet = tempUserProvisioningExclusionSet;
    }

    /**
     * Builds the LDAP connection properties using the configured protocol, server, and port.
     *
     * @param principal
     * @param password
     * @param referral specifies the follow referral policy
     * @return LDAP connection properties
     */
    private Properties buildProperties(String principal, String password, String referral) {
        // Builds the JNDI environment from the current protocol, server and port fields plus the
        // given principal and password. The referral value is the follow or ignore string chosen
        // by the callers.
        String ldapServerURL = buildLDAPServerURL(_protocol, _server, _port);

        Properties props = new Properties();
        props.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        props.put(Context.PROVIDER_URL, ldapServerURL);
        props.put(Context.REFERRAL, referral);
        props.put(Context.SECURITY_PRINCIPAL, principal);
        props.put(Context.SECURITY_CREDENTIALS, password);

        return props;
    }

    // Uses the admin principal from the field and reads the admin password from configuration on
    // each call. Referrals are ignored when followReferrals is false.
    private Properties getAdminConnectionProperties(boolean followReferrals) {
        String username = _adminPrincipal;
        String password = getAdminPassword();

        return buildProperties(username, password, followReferrals ? "follow" : "ignore");
    }

    /**
     * @param username
     * @param password
     * @return Properties with specified values and referral specified as "ignore".
     */
    private Properties getConnectionProperties(String username, String password) {
        // Referrals are ignored for connections built through this overload.
        return getConnectionProperties(username, password, false);
    }

    /**
     * @param authUser
     * @param authUserPassword
     * @param followReferrals follow all referrals if true. ignore if false
     * @return Properties
     */
    private Properties getConnectionProperties(String authUser, String authUserPassword, boolean followReferrals) {
        return buildProperties(authUser, authUserPassword, followReferrals ? "follow" : "ignore");
    }

    public int getLdapRetrievalBatchSize() {
        return _ldapRetrievalBatchSize;
    }

    /**
     * Sets the paginated result set retrieval size for attributes that it retrieves from Active Directory. By default the value
     * is 1000.
     *
     * @param ldapRetrievalBatchSize
     */
    public void setLdapRetrievalBatchSize(int ldapRetrievalBatchSize) {
        // The value is not checked; getDomainGroups passes it to the paged search as the page
        // size.
        this._ldapRetrievalBatchSize = ldapRetrievalBatchSize;
    }

    /**
     * Get the LDAP groups that this service can see.
     *
     * @return List of groups that this service can see, or an empty list if there are no groups.
     * @throws javax.naming.NamingException If it encounters a naming exception while searching for groups.
     * @throws java.io.IOException          If it encounters an I/O error while searching for groups.
     */
    @Override
    public List<String> getDomainGroups(String username, String password) throws NamingException, IOException {
        // The custom group filter is inserted unencoded inside an OR, so it should be one or more
        // parenthesized filters. For example, object class group and filter (cn=App*)(cn=Ops*)
        // give (&(objectClass=group)(|(cn=App*)(cn=Ops*))). The search follows no referrals and
        // starts at _domain, where null means every naming context.
        String ldapDomainFilter = "(objectClass=" + encodeFilterString(_groupObjectClass) + ")";
        if (StringUtils.isNotBlank(_groupLDAPFilter)) {
            ldapDomainFilter = "(&" + ldapDomainFilter + "(|" + _groupLDAPFilter + "))";
        }

        Properties props = getConnectionProperties(username, password);

        return getListOfAttributeEntries(props, ldapDomainFilter, _groupAttribute, _domain, false, getLdapRetrievalBatchSize());
    }

    // First parses each DN locally and collects the value of every RDN whose type matches,
    // ignoring case: CN=Admins,OU=Groups,DC=example,DC=com with type cn gives Admins. Only when no
    // DN yields a match does it ask the server for each DN's attribute. Per-DN failures are
    // collected, deduplicated and logged as warnings instead of thrown. A malformed DN still
    // throws from LdapName.
    private ArrayList<String> findAttributeValues(InitialLdapContext context, List<String> objectDistinguishedNames, String rdnType)
            throws Exception{
        ArrayList<String> cnForGroups = new ArrayList<String>();

        //First try to get the rdnvalues locally, from the distinguished names
        for(String objectDN : objectDistinguishedNames) {
            LdapName ldapName = new LdapName(objectDN);
            List<Rdn> rdnList;
            if (!((rdnList = ldapName.getRdns()).isEmpty())) {
                // getRdns lists RDNs starting from the rightmost, so a DN with several matching
                // RDNs contributes each of them, rightmost first.
                for (Rdn rdn : rdnList) {
                    if (rdn.getType().equalsIgnoreCase(rdnType)) {
                        cnForGroups.add(rdn.getValue().toString());
                        _securityLogger.debug("Found local groupname mapping {} : {}", objectDN, rdn.getValue().toString());
                    }
                }
            }
        }
        //If we were unable to get it, remotely fetch it
        HashSet<String> securityErrorMessages = new HashSet<String>();
        // The remote fallback is all or nothing: one local match anywhere in the list suppresses
        // the server lookups for the remaining DNs.
        if(cnForGroups.isEmpty()) {
            for (String objectDN : objectDistinguishedNames) {
                try{
                    String attr = getAttributeValue(context, objectDN, rdnType);
                    if(attr != null){
                        cnForGroups.add(attr);
                        _securityLogger.debug("Found remote groupname mapping {} : {}", objectDN, attr);
                    }
                }
                catch(Exception e){
                    securityErrorMessages.add(e.getMessage());
                }
            }
        }
        if(securityErrorMessages != null){
            securityErrorMessages.forEach(msg -> _securityLogger.warn(msg));
        }
        return cnForGroups;
    }

    // Reads one attribute of one entry. JNDI parses a string name as a composite name, where slash
    // separates components and backslash escapes, so both are escaped to keep the DN whole:
    // CN=A/B,DC=x becomes CN=A\/B,DC=x. The filter (attribute=*) matches only entries that have
    // the attribute. No result throws, otherwise the first result's first value is returned.
    private String getAttributeValue(InitialLdapContext context, String objectDistinguishedName, String attributeName) throws Exception{
        SearchOptions options = new SearchOptions();
        options.returnedAttibutes = new String[] {attributeName};
        options.searchScope = SearchControls.SUBTREE_SCOPE;
        options.nameToSearch = objectDistinguishedName.replace("\\","\\\\").replace("/","\\/");
        options.filter = "(" + encodeFilterString(attributeName) + "=*)";

        NamingEnumeration<SearchResult> answers = null;
        SearchResult result;

        try {
            answers = search(context, options);
            if (!answers.hasMore()) {
                String errorString = "Attribute " + attributeName + " did not return a value.";
                throw new Exception(errorString);
            }
            result = answers.next();
        } finally {
            if (answers != null) {
                answers.close();
            }
        }

        if (result != null) {
            Attributes attrs = result.getAttributes();
            Attribute attr = attrs.get(attributeName);
            return (String) attr.get();
        }
        return null;
    }

    // Bundles the settings for search(); the caller fills each field before use.
    private class SearchOptions{
        String[] returnedAttibutes;
        int searchScope;
        String nameToSearch;
        String filter;
    }

    // Translates SearchOptions into SearchControls and searches the given context; the caller
    // closes the returned enumeration.
    private NamingEnumeration<SearchResult> search(InitialLdapContext context, SearchOptions options) throws NamingException{

        SearchControls ctrls = new SearchControls();
        ctrls.setReturningAttributes(options.returnedAttibutes);
        ctrls.setSearchScope(options.searchScope);

        return context.search(options.nameToSearch, options.filter, ctrls);
    }

    /**
     * @param props connection properties
     * @param filter search filter
     * @param returnAttribute attribute whose values are collected
     * @param baseDn base to search, or <code>null</code> to search all naming contexts
     * @param followLinks follow referrals if true, ignore them if false
     * @param ldapRetrievalBatchSize page size, or <code>null</code> for no paging
     * @return values of the returned attribute
     * @throws NamingException
     */
    private static List<String> getListOfAttributeEntries(Properties props, String filter, String returnAttribute,
                                                          String baseDn, boolean followLinks, Integer ldapRetrievalBatchSize) throws NamingException, IOException {
        // Opens a context after overwriting the referral policy in props, which changes the
        // caller's Properties object. With a base DN it searches there only. With null it reads
        // the root entry's namingContexts and searches each one, concatenating the results. A
        // PartialResultException returns whatever was gathered so far.
        List<String> retList = new ArrayList<String>();
        InitialLdapContext context = null;
        NamingEnumeration<?> allAnswers = null;
        try {
            if (followLinks) {
                props.put(Context.REFERRAL, "follow");
            } else {
                props.put(Context.REFERRAL, "ignore");
            }
            context = new InitialLdapContext(props, null);

            if (baseDn != null) {
                return getListOfAttributeEntries(context, baseDn, filter, returnAttribute, ldapRetrievalBatchSize);
            }

            // An empty name addresses the server's root entry, whose namingContexts values are the
            // base DNs the server holds.
            Attributes attributes2 = context.getAttributes("", new String[] { "namingContexts" });
            Attribute attribute = attributes2.get("namingContexts");
            allAnswers = attribute.getAll();
            while (allAnswers.hasMore()) {
                Object baseDnObject = allAnswers.next();
                retList.addAll(getListOfAttributeEntries(context, baseDnObject.toString(), filter, returnAttribute, ldapRetrievalBatchSize));
            }
        } catch(PartialResultException pre) {
            _appLogger.trace("Suppressing partial result exception while getting list of attributes. Returning attributes currently found");
            return retList;
        } finally {
            if (context != null) {
                context.close();
            }

            if (allAnswers != null) {
                allAnswers.close();
            }
        }

        return retList;
    }

    // A null batch size means one unpaged search. Otherwise each request carries a critical
    // paged-results control, and pages repeat until a page is shorter than the batch size, no
    // paging response arrives, or the cookie is null. With 1000 per page, 2500 entries take pages
    // of 1000, 1000 and 500, and the short last page ends the loop.
    private static List<String> getListOfAttributeEntries(LdapContext ldapContext, String baseDn, String filter, String returnAttribute, Integer ldapRetrievalBatchSize)
            throws NamingException, IOException {
        if (ldapRetrievalBatchSize == null) {
            return getListOfAttributeEntries(ldapContext, baseDn, filter, returnAttribute);
        }
        List<String> retList = new ArrayList<String>();
        byte[] cookie = null;
        PagedResultsResponseControl prrc;
        do {
            // The request controls stay set on the context, so the search on the next line sends
            // the cookie from the previous page.
            ldapContext.setRequestControls(new Control[] { getPagedResultsControl(cookie, ldapRetrievalBatchSize) });
            List<String> partialRetList = getListOfAttributeEntries(ldapContext, baseDn, filter, returnAttribute);
            retList.addAll(partialRetList);
            _securityLogger.debug("Paginated retrival of {} LDAP entries, total list size is {} ", partialRetList.size(), retList.size());
            // A short page means the server has no more entries, which saves a final request. When
            // the entry count is an exact multiple of the batch size, the null cookie is what
            // stops the loop.
            if (partialRetList.size() < ldapRetrievalBatchSize) {
                break;
            }
        } while (((prrc = getFirstAndOnlyPageControl(ldapContext)) != null) && ((cookie = prrc.getCookie()) != null));
        return retList;
    }

    /**
     * @param ldapContext context to search in
     * @param baseDn base to search
     * @param filter search filter
     * @param returnAttribute attribute whose values are collected
     * @return values of the returned attribute
     * @throws NamingException
     */
    private static List<String> getListOfAttributeEntries(LdapContext ldapContext, String baseDn, String filter, String returnAttribute)
            throws NamingException {
        // Collects every value of the returned attribute from each entry, so a multi-valued
        // attribute adds several strings. Entries lacking the attribute are skipped.
        List<String> retList = new ArrayList<String>();
        SearchControls ctrls = new SearchControls();
        ctrls.setReturningAttributes(new String[] { returnAttribute });
        ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration<SearchResult> answers = null;

        try {
            answers = ldapContext.search(baseDn, filter, ctrls);
            while (answers.hasMoreElements()) {
                SearchResult result = answers.nextElement();
                Attributes attributes = result.getAttributes();
                if (attributes.get(returnAttribute) == null) {
                    continue;
                }
                for (int ii = 0; ii < attributes.get(returnAttribute).size(); ii++) {
                    String dn = attributes.get(returnAttribute).get(ii).toString();
                    retList.add(dn);
                }
            }
        } finally {
            if (answers != null) {
                answers.close();
            }
        }
        return retList;
    }

    // Scans the response controls of the last operation and keeps the last paged-results control
    // found, or null when there is none.
    private static PagedResultsResponseControl getFirstAndOnlyPageControl(LdapContext ldapContext) throws NamingException {
        PagedResultsResponseControl prrc = null;
        Control[] controls = ldapContext.getResponseControls();
        if (controls != null) {
            for (Control control : controls) {
                if (control instanceof PagedResultsResponseControl) {
                    prrc = (PagedResultsResponseControl) control;
                }
            }
        }
        return prrc;
    }

    // The first page carries no cookie; later pages pass the server's cookie back. Marking the
    // control critical makes a server that cannot page reject the search rather than ignore the
    // control.
    private static PagedResultsControl getPagedResultsControl(byte[] cookie, int batchSize) throws IOException {
        if (cookie != null) {
            return new PagedResultsControl(batchSize, cookie, Control.CRITICAL);
        }
        return new PagedResultsControl(batchSize, Control.CRITICAL);
    }

    // A blank user name becomes the admin principal while dynamic login is off. Otherwise the name
    // passes through unchanged, blank included.
    private String determineUsername(String username) {
        if (!_dynamicUserLogin && StringUtils.isBlank(username)) {
            // blank credentials fall back to the admin principal while dynamic user login is disabled
            return _adminPrincipal;
        } else {
            return username;
        }
    }

    // Accepts a user name and password only together: one blank and one set is invalid. Both blank
    // returns the admin password when dynamic login is off and fails when it is on. Both set
    // decrypts the password, and a decryption failure is reported without its cause.
    private String validateAndDecryptPasswordArgument(String username, String password) throws Exception {
        boolean blankUser = StringUtils.isBlank(username);
        boolean blankPass = StringUtils.isBlank(password);

        if (blankUser != blankPass) {
            throw new Exception("Username or Password is Invalid");
        }

        String decryptedPassword;
        if (blankUser) {
            if (!_dynamicUserLogin) {
                // blank credentials fall back to the admin password while dynamic user login is disabled
                decryptedPassword = getAdminPassword();
            } else {
                throw new Exception("Username or Password is Invalid");
            }
        } else {
            try {
                decryptedPassword = PasswordPrimitive.getDecryptedValue(password);
            } catch(Exception e) {
                throw new Exception("Unable to decrypt password");
            }
        }

        return decryptedPassword;
    }

    // Returns the forest identifier, which is empty when unset because both loaders default it to
    // an empty string.
    @Override
    public String getDomainIdentifier() {
        return _forestNameIdentifier;
    }

    // Read from configuration on each call rather than kept in a field, so a changed admin
    // password takes effect on the next bind.
    private String getAdminPassword() {
        return getStringConfigurationSetting(ConnectionConfigNames.TABLE, ConnectionConfigNames.ADMIN_PASSWORD);
    }
}
