/*
 * Describes four SQL tables, their columns and the named, typed fields that stand for those
 * columns, and resolves between them. SCMTable pairs each table name with a key and folds history
 * tables onto their main table. SCMTableField ties a column key to the main table that owns it.
 * The two field-definition enums tie a public field name to a column and a BaseTypes value, plus a
 * flag that marks delivery-target fields stored in the deployment table.
 * SCMFieldDefinition.getFieldDefinitionName reduces a table to its main variety and then searches
 * the matching enum by name.
 */
package com.brilabex.persistence.scm;

import com.brilabex.types.BaseTypes;

import java.util.Arrays;

public class SCMEnums {
    /**
     * Shared by the lookups by table key and by table name: the first %s gets the enum's simple
     * name, the second the value that was searched for.
     */
    private static final String NO_ENTRY_FOUND_IN_ENUM_FOR_THE_TABLE_KEY = "No entry found in enum %s for the table key: [%s]";

    /**
     * These keys must stay compile-time constants because getInstanceOfEntry uses them as case
     * labels in a switch on a String.
     */
    private static final String DEPLOYMENTS_TABLE_KEY = "deployments";
    private static final String DELIVERY_TARGETS_TABLE_KEY = "delivery_targets";
    private static final String DEPLOYMENTS_HISTORY_TABLE_KEY = "deployments_history";
    private static final String DELIVERY_TARGETS_HISTORY_TABLE_KEY = "delivery_targets_history";

    /**
     * Each main table has a history twin with the same key stem, and the helpers below pair them
     * up.
     */
    public enum SCMTable {

        SCM_DEPLOYMENT("scm_deployment", DEPLOYMENTS_TABLE_KEY),
        SCM_DELIVERY_TARGET("scm_delivery_target", DELIVERY_TARGETS_TABLE_KEY),
        SCM_DEPLOYMENT_HISTORY("scm_deployment_history", DEPLOYMENTS_HISTORY_TABLE_KEY),
        SCM_DELIVERY_TARGET_HISTORY("scm_delivery_target_history", DELIVERY_TARGETS_HISTORY_TABLE_KEY);

        private final String table;
        private final String tableKey;

        SCMTable(String table, String tableKey) {
            this.table = table;
            this.tableKey = tableKey;
        }

        public String getTableName() {
            return this.table;
        }

        public String getTableKey() {
            return this.tableKey;
        }

        /**
         * A history table and its main table build the same entry class, which is given this
         * constant's own table name, so SCM_DEPLOYMENT_HISTORY yields an SCMDeploymentEntry for
         * "scm_deployment_history". Every key in use hits a case, so the default only throws if a
         * constant is added with another key.
         */
        public ISCMEntry getInstanceOfEntry() {
            ISCMEntry entry;
            switch (this.tableKey) {
                case DEPLOYMENTS_TABLE_KEY:
                case DEPLOYMENTS_HISTORY_TABLE_KEY:
                    entry = new SCMDeploymentEntry(this.table);
                    break;
                case DELIVERY_TARGETS_TABLE_KEY:
                case DELIVERY_TARGETS_HISTORY_TABLE_KEY:
                    entry = new SCMDeliveryTargetEntry(this.table);
                    break;
                default:
                    throw new IllegalArgumentException(String.format("tableKey %s has no ISCMEntry type", this.tableKey));

            }
            return entry;
        }

        /**
         * The key match ignores case, so "Deployments" returns SCM_DEPLOYMENT. An unknown key or a
         * null one matches nothing and throws IllegalArgumentException.
         */
        public static SCMTable getEnumFromTableKey(String tableKey) {
            return Arrays.stream(SCMTable.values())
                    .filter(v -> v.getTableKey().equalsIgnoreCase(tableKey)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(String.format(NO_ENTRY_FOUND_IN_ENUM_FOR_THE_TABLE_KEY, SCMTable.class.getSimpleName(), tableKey)));
        }

        /**
         * Same search over physical table names, so "SCM_Deployment_History" gives
         * SCM_DEPLOYMENT_HISTORY. The error text still calls the value a table key.
         */
        public static SCMTable getEnumFromTableName(String table) {
            return Arrays.stream(SCMTable.values())
                    .filter(v -> v.getTableName().equalsIgnoreCase(table))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(String.format(NO_ENTRY_FOUND_IN_ENUM_FOR_THE_TABLE_KEY, SCMTable.class.getSimpleName(), table)));
        }

        /**
         * Unlike the lookups above, a null argument does not yield false: the bound reference
         * tableKey::equalsIgnoreCase throws NullPointerException when it is built.
         */
        public static boolean isValidEnumEntry(String tableKey) {
            return Arrays.stream(SCMTable.values())
                    .map(SCMTable::getTableKey)
                    .anyMatch(tableKey::equalsIgnoreCase);
        }

        /**
         * Maps a table to the main table whose columns it shares. Every constant has a case here,
         * so the default cannot be reached by the current constants, and a null argument fails in
         * the switch before it.
         */
        public static SCMTable getMainVarietyOf(SCMTable scmTable) {
            switch (scmTable) {
                case SCM_DEPLOYMENT:
                case SCM_DEPLOYMENT_HISTORY:
                    return SCM_DEPLOYMENT;
                case SCM_DELIVERY_TARGET:
                case SCM_DELIVERY_TARGET_HISTORY:
                    return SCM_DELIVERY_TARGET;
                default:
                    throw new IllegalArgumentException(String.format("tableName %s has no valid variant", scmTable));

            }

        }

        /**
         * Gives the deployment table that a delivery-target table joins at the same level: main to
         * main, history to history. Passing a deployment table throws, which also makes
         * getFullName(table, true) throw for it.
         */
        public static SCMTable getJoinedVarietyOf(SCMTable scmTable) {
            switch (scmTable) {
                case SCM_DELIVERY_TARGET:
                    return SCM_DEPLOYMENT;
                case SCM_DELIVERY_TARGET_HISTORY:
                    return SCM_DEPLOYMENT_HISTORY;
                default:
                    throw new IllegalArgumentException(String.format("scmTable %s is no valid name for joining", scmTable));
            }
        }
    }

    /**
     * Several keys repeat across tables ("entry_id", "status", "package_id", "timestamp"), so the
     * owning table tells apart constants that share a key. DEPLOYMENT_ID is a column of the
     * delivery-target table, and the scheduled dates and MAX_AUTO_RETRIES are deployment-table
     * columns even where delivery-target fields use them.
     */
    public enum SCMTableField {


        DELIVERY_TARGET_ENTRY_ID("entry_id", SCMTable.SCM_DELIVERY_TARGET),
        DELIVERY_TARGET_TIMESTAMP("timestamp", SCMTable.SCM_DELIVERY_TARGET),
        DELIVERY_TARGET_NAME("delivery_target_name", SCMTable.SCM_DELIVERY_TARGET),
        DELIVERY_TARGET_STATUS("status", SCMTable.SCM_DELIVERY_TARGET),
        DEPLOYMENT_ID("deployment_id", SCMTable.SCM_DELIVERY_TARGET),
        RESERVATION_ID("reservation_id",SCMTable.SCM_DELIVERY_TARGET),
        TRANSFER_ID("transfer_id",SCMTable.SCM_DELIVERY_TARGET),
        AUTO_RETRIES_REMAINING("auto_retries_remaining",SCMTable.SCM_DELIVERY_TARGET),
        STATUS_UPDATED("status_updated",SCMTable.SCM_DELIVERY_TARGET),
        STATUS_MESSAGE("status_message",SCMTable.SCM_DELIVERY_TARGET),
        PARAMETERS("parameters",SCMTable.SCM_DELIVERY_TARGET),
        DEPLOYMENT_ENTRY_ID("entry_id",SCMTable.SCM_DEPLOYMENT),
        DEPLOYMENT_TIMESTAMP("timestamp",SCMTable.SCM_DEPLOYMENT),
        DEPLOYMENT_NAME("deployment_name",SCMTable.SCM_DEPLOYMENT),
        DEPLOYMENT_PACKAGE_NAME("package_name",SCMTable.SCM_DEPLOYMENT),
        DESCRIPTION("description",SCMTable.SCM_DEPLOYMENT),
        DEPLOYMENT_STATUS("status",SCMTable.SCM_DEPLOYMENT),
        DEPLOYMENT_PACKAGE_ID("package_id",SCMTable.SCM_DEPLOYMENT),
        DELIVERY_PACKAGE_ID("package_id",SCMTable.SCM_DELIVERY_TARGET),
        CREATED_BY("created_by",SCMTable.SCM_DEPLOYMENT),
        MAX_AUTO_RETRIES("max_auto_retries",SCMTable.SCM_DEPLOYMENT),
        ENABLE_NOTIFICATIONS("enable_notifications",SCMTable.SCM_DEPLOYMENT),
        ENABLE_ERROR_NOTIFICATIONS("enable_error_notifications",SCMTable.SCM_DEPLOYMENT),
        INSTALL_IMMEDIATELY("install_immediately",SCMTable.SCM_DEPLOYMENT),
        DOWNLOAD_IMMEDIATELY("download_immediately",SCMTable.SCM_DEPLOYMENT),
        IS_TEST("is_test",SCMTable.SCM_DEPLOYMENT),
        COMPLETED_WITH_ISSUES("completed_with_issues",SCMTable.SCM_DEPLOYMENT),
        DUE_DATE("due_date",SCMTable.SCM_DEPLOYMENT),
        NOTIFICATION_DATE("notification_date",SCMTable.SCM_DEPLOYMENT),
        SCHEDULED_DOWNLOAD_DATE("scheduled_download_date",SCMTable.SCM_DEPLOYMENT),
        SCHEDULED_INSTALL_DATE("scheduled_install_date",SCMTable.SCM_DEPLOYMENT),
        USER_NOTIFICATION_LIST("user_notification_list",SCMTable.SCM_DEPLOYMENT),
        USER_GROUP_NOTIFICATION_LIST("user_group_notification_list",SCMTable.SCM_DEPLOYMENT),
        EMAIL_ADDRESS_NOTIFICATION_LIST("email_address_notification_list",SCMTable.SCM_DEPLOYMENT);


        private final String key;
        private final SCMTable table;

        SCMTableField(String key, SCMTable table) {
            this.key = key;
            this.table = table;
        }

        /**
         * Qualifies the column with its owning main table, for example
         * "scm_delivery_target.status".
         */
        public String getFullName() {
            return getFullName(table);
        }

        /**
         * The given table is not checked against the field's own, which lets callers aim at a
         * history table: DELIVERY_TARGET_STATUS with SCM_DELIVERY_TARGET_HISTORY gives
         * "scm_delivery_target_history.status".
         */
        public String getFullName(SCMTable tableName) {
            return String.format("%s.%s", tableName.getTableName(), key);
        }

        /**
         * When joined, the delivery-target table is first swapped for its deployment partner:
         * SCHEDULED_INSTALL_DATE with SCM_DELIVERY_TARGET_HISTORY and true gives
         * "scm_deployment_history.scheduled_install_date".
         */
        public String getFullName(SCMTable scmTable, boolean isJoined) {
            if (isJoined) {
                scmTable = SCMTable.getJoinedVarietyOf(scmTable);
            }
            return getFullName(scmTable);
        }

        public String getKey() {
            return this.key;
        }

        /**
         * Returns the main table's name even when the field is queried through a history table.
         */
        public String getTableName() {
            return this.table.getTableName();
        }
        public SCMTable getTable(){return this.table;}

    }

    /**
     * A field as seen by callers: its public name, the column that stores it, its value type and
     * whether reading it needs the joined deployment table.
     */
    public interface SCMFieldDefinition {
        SCMTableField getTableField();

        String getFieldName();

        BaseTypes getType();
        Boolean getJoin();

        /**
         * History tables reduce to their main variety, so both levels search the same enum. Names
         * match exactly with case, unlike the table lookups, and an unknown name returns null
         * rather than throwing. Only two main varieties exist, so the default branch is not
         * reached by the current constants.
         */
        static SCMFieldDefinition getFieldDefinitionName(SCMTable scmTable, String fieldName) {
            SCMTable mainVariety = SCMTable.getMainVarietyOf(scmTable);
            switch (mainVariety) {
                case SCM_DEPLOYMENT:
                    return SCMDeploymentFieldDefinition.getDeploymentFieldDefinitionName(fieldName);
                case SCM_DELIVERY_TARGET:
                    return SCMDeliveryTargetFieldDefinition.getDeliveryTargetFieldDefinitionName(fieldName);
                default:
                    throw new IllegalArgumentException(String.format("Table name [%s] is not defined",
                            scmTable));
            }
        }

    }

    /**
     * All of these columns are on the deployment table. DATE_CREATED and TIMESTAMP both point at
     * DEPLOYMENT_TIMESTAMP, so two names read the same column.
     */
    public enum SCMDeploymentFieldDefinition implements SCMFieldDefinition {

        ID("ID",SCMTableField.DEPLOYMENT_ENTRY_ID,BaseTypes.LONG),
        DEFINITION_ID("DefinitionID",SCMTableField.DEPLOYMENT_PACKAGE_ID,BaseTypes.STRING),
        STATUS("Status",SCMTableField.DEPLOYMENT_STATUS,BaseTypes.STRING),
        DUE_DATE("DueDate",SCMTableField.DUE_DATE,BaseTypes.DATETIME),
        NOTIFICATION_DATE("NotificationDate",SCMTableField.NOTIFICATION_DATE,BaseTypes.DATETIME),
        NAME("Name",SCMTableField.DEPLOYMENT_NAME,BaseTypes.STRING),
        DESCRIPTION("Description",SCMTableField.DESCRIPTION,BaseTypes.STRING),
        CREATED_BY("CreatedBy",SCMTableField.CREATED_BY,BaseTypes.STRING),
        ENABLE_NOTIFICATIONS("EnableNotifications",SCMTableField.ENABLE_NOTIFICATIONS,BaseTypes.BOOLEAN),
        ENABLE_ERROR_NOTIFICATIONS("EnableErrorNotifications",SCMTableField.ENABLE_ERROR_NOTIFICATIONS,BaseTypes.BOOLEAN),
        INSTALL_IMMEDIATELY("InstallImmediately",SCMTableField.INSTALL_IMMEDIATELY,BaseTypes.BOOLEAN),
        DOWNLOAD_IMMEDIATELY("DownloadImmediately",SCMTableField.DOWNLOAD_IMMEDIATELY,BaseTypes.BOOLEAN),
        USER_NOTIFICATION_LIST("UserNotificationList",SCMTableField.USER_NOTIFICATION_LIST,BaseTypes.INFOTABLE),
        USER_GROUP_NOTIFICATION_LIST("UserGroupNotificationList",SCMTableField.USER_GROUP_NOTIFICATION_LIST,BaseTypes.INFOTABLE),
        EMAIL_ADDRESS_NOTIFICATION_LIST("EmailAddressNotificationList",SCMTableField.EMAIL_ADDRESS_NOTIFICATION_LIST,BaseTypes.INFOTABLE),
        DATE_CREATED("DateCreated",SCMTableField.DEPLOYMENT_TIMESTAMP,BaseTypes.DATETIME),
        TIMESTAMP("timestamp", SCMTableField.DEPLOYMENT_TIMESTAMP,BaseTypes.DATETIME),
        IS_TEST("IsTest",SCMTableField.IS_TEST,BaseTypes.BOOLEAN),
        PACKAGE_NAME("PackageName",SCMTableField.DEPLOYMENT_PACKAGE_NAME,BaseTypes.STRING),
        SCHEDULED_DOWNLOAD_DATE("ScheduledDownloadDate",SCMTableField.SCHEDULED_DOWNLOAD_DATE,BaseTypes.DATETIME),
        SCHEDULED_INSTALL_DATE("ScheduledInstallDate",SCMTableField.SCHEDULED_INSTALL_DATE,BaseTypes.DATETIME),
        COMPLETED_WITH_ISSUES("CompletedWithIssues",SCMTableField.COMPLETED_WITH_ISSUES,BaseTypes.BOOLEAN),
        MAX_AUTO_RETRIES("MaxAutoRetries",SCMTableField.MAX_AUTO_RETRIES,BaseTypes.INTEGER);

        private final String fieldName;
        private final SCMTableField tableField;
        private final BaseTypes type;

        SCMDeploymentFieldDefinition(String fieldName, SCMTableField tableField,BaseTypes type) {
            this.fieldName = fieldName;
            this.tableField = tableField;
            this.type = type;
        }

        public SCMTableField getTableField(){ return this.tableField;}
        public String getFieldName(){ return this.fieldName;}
        public BaseTypes getType(){ return this.type;}
        /**
         * Always false, since every column used here belongs to the deployment table itself.
         */
        public Boolean getJoin(){ return false;}

        /**
         * Scans the constants in declaration order and returns the first whose name equals the
         * argument exactly, or null. A null name matches nothing and also returns null.
         */
        public static SCMFieldDefinition getDeploymentFieldDefinitionName(String fieldName){
            return Arrays.stream(SCMDeploymentFieldDefinition.values())
                    .filter(def -> def.fieldName.equals(fieldName))
                    .findFirst()
                    .orElse(null);
        }
    }

    /**
     * Constants flagged with join read a deployment-table column, so a query over delivery targets
     * has to bring in the deployment table to fetch them.
     */
    public enum SCMDeliveryTargetFieldDefinition implements SCMFieldDefinition{

        ID("ID",SCMTableField.DELIVERY_TARGET_ENTRY_ID,BaseTypes.LONG),
        NAME("Name",SCMTableField.DELIVERY_TARGET_NAME,BaseTypes.STRING),
        CAMPAIGN_ID("CampaignID",SCMTableField.DEPLOYMENT_ID,BaseTypes.LONG),
        STATUS("Status",SCMTableField.DELIVERY_TARGET_STATUS,BaseTypes.STRING),
        /**
         * SCHEDULED_DOWNLOAD_DATE belongs to SCM_DEPLOYMENT, which is why this field carries the
         * join flag; getFullName(table, true) then qualifies it with the deployment table.
         */
        DOWNLOAD_DATE("DownloadDate",SCMTableField.SCHEDULED_DOWNLOAD_DATE,BaseTypes.DATETIME,true),
        INSTALL_DATE("InstallDate",SCMTableField.SCHEDULED_INSTALL_DATE,BaseTypes.DATETIME,true),
        PARAMETERS("Parameters",SCMTableField.PARAMETERS,BaseTypes.INFOTABLE),
        DEFINITION_ID("DefinitionID",SCMTableField.DELIVERY_PACKAGE_ID,BaseTypes.STRING),
        STATUS_UPDATED("StatusUpdated",SCMTableField.STATUS_UPDATED,BaseTypes.DATETIME),
        STATUS_MESSAGE("StatusMessage",SCMTableField.STATUS_MESSAGE,BaseTypes.STRING),
        AUTO_RETRIES_REMAINING("AutoRetriesRemaining",SCMTableField.AUTO_RETRIES_REMAINING,BaseTypes.LONG),
        MAX_NUM_AUTO_RETRIES("MaxNumAutoRetries",SCMTableField.MAX_AUTO_RETRIES,BaseTypes.LONG,true),
        RESERVATION_ID("ReservationId",SCMTableField.RESERVATION_ID,BaseTypes.STRING),
        TIMESTAMP("timestamp", SCMTableField.DELIVERY_TARGET_TIMESTAMP,BaseTypes.DATETIME),
        TRANSFER_ID("TransferId",SCMTableField.TRANSFER_ID,BaseTypes.STRING);

        private final String fieldName;
        private final SCMTableField tableField;
        private final BaseTypes type;
        private final Boolean join;

        /**
         * Fields that live on the delivery-target table itself use this form, which sets join to
         * false.
         */
        SCMDeliveryTargetFieldDefinition(String fieldName, SCMTableField tableField,BaseTypes type) {
            this(fieldName,tableField,type,false);
        }

        SCMDeliveryTargetFieldDefinition(String fieldName, SCMTableField tableField,BaseTypes type,Boolean join){
            this.fieldName = fieldName;
            this.tableField = tableField;
            this.type = type;
            this.join = join;
        }

        public SCMTableField getTableField(){ return this.tableField;}
        public String getFieldName(){ return this.fieldName;}
        public BaseTypes getType(){ return this.type;}
        public Boolean getJoin(){ return this.join;}


        /**
         * Same exact, case-sensitive search as the deployment lookup, over delivery-target
         * constants, giving null for no match; "ID" here returns the delivery-target ID, never the
         * deployment one.
         */
        public static SCMFieldDefinition getDeliveryTargetFieldDefinitionName(String fieldName){
            return Arrays.stream(SCMDeliveryTargetFieldDefinition.values())
                    .filter(def -> def.fieldName.equals(fieldName))
                    .findFirst()
                    .orElse(null);
        }
    }


}
