/*
 * Holds one deployment record as a ValueCollection keyed by SCMDeploymentFieldDefinition fields,
 * together with the name of the table it belongs to. Data comes in through the two-argument
 * constructor or fromValueCollection, which store the result of clone() and run the ID adjustment.
 * Typed getters and setters then read or write one field each through the get/set helpers
 * inherited from ISCMEntry. toValueCollection builds a fresh collection back out of those getters.
 * The only state is entryValues and scmTableName; the table-only constructor leaves entryValues
 * null until fromValueCollection is called.
 */
package com.brilabex.persistence.scm;

import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.scm.SCMEnums.SCMDeploymentFieldDefinition;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import org.joda.time.DateTime;
import org.slf4j.Logger;

public class SCMDeploymentEntry implements ISCMEntry {
	/**
	 * Only debug-level messages go here, written when loading values or setting ID or timestamp
	 * fails; those failures are swallowed rather than thrown.
	 */
	private static final Logger APPLICATION_LOGGER = LogUtilities.getInstance().getApplicationLogger(SCMDeploymentEntry.class);

	/**
	 * Backing store for every field accessor below; it is replaced wholesale by setEntryValues,
	 * never merged.
	 */
	private ValueCollection entryValues;
	/**
	 * Reported through getSource and changed through setSource; no field accessor reads it.
	 */
	private String scmTableName;

	@Override
	public void fromValueCollection(ValueCollection valueCollection) {
		try {
			setEntryValues(valueCollection);
		} catch (Exception e) {
			APPLICATION_LOGGER.debug("Error in getting values {}",e.getMessage());
		}
	}

	/**
	 * The table name is assigned first and stays set even if loading the values fails inside
	 * fromValueCollection.
	 */
	public SCMDeploymentEntry(ValueCollection values,String tableName) {
		this.scmTableName = tableName;
		this.fromValueCollection(values);
	}

	/**
	 * entryValues stays null here, so call fromValueCollection before using the field accessors.
	 */
	public SCMDeploymentEntry(String tableName) {
		this.scmTableName = tableName;
	}

	@Override
	public ValueCollection getEntryValues() {
		return this.entryValues;
	}

	/**
	 * Stores the result of clone() rather than the caller's collection, then applies the ID
	 * base-type adjustment, matching getID, which reads ID as a Long.
	 */
	private void setEntryValues(ValueCollection valueCollection) throws Exception {
		this.entryValues = valueCollection.clone();
		ISCMEntry.adjustValueByBaseType(entryValues, SCMDeploymentFieldDefinition.ID);
	}

	@Override
	public ValueCollection toValueCollection() throws Exception {
		// Builds a new collection from exactly the 23 fields listed below, so any other entries in
		// entryValues are not carried over. Each value goes through its getter, so ID is written
		// as a String: a stored Long 42 comes out as "42".
		ValueCollection valueCollectionEntry = new ValueCollection();

		ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeploymentFieldDefinition.ID, getID());
		ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeploymentFieldDefinition.DEFINITION_ID, getDefinitionID());
		ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeploymentFieldDefinition.STATUS, getStatus());
		ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeploymentFieldDefinition.NAME, getName());
		ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeploymentFieldDefinition.DESCRIPTION, getDescription());
		ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeploymentFieldDefinition.CREATED_BY, getCreatedBy());
		ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeploymentFieldDefinition.DUE_DATE, getDueDate());
		ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeploymentFieldDefinition.NOTIFICATION_DATE, getNotificationDate());
		ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeploymentFieldDefinition.DATE_CREATED, getDateCreated());
		ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeploymentFieldDefinition.TIMESTAMP, getTimestamp());
		ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeploymentFieldDefinition.SCHEDULED_DOWNLOAD_DATE, getScheduledDownloadDate());
		ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeploymentFieldDefinition.SCHEDULED_INSTALL_DATE, getScheduledInstallDate());
		ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeploymentFieldDefinition.ENABLE_NOTIFICATIONS, isEnableNotifications());
		ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeploymentFieldDefinition.ENABLE_ERROR_NOTIFICATIONS, isEnableErrorNotifications());
		ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeploymentFieldDefinition.INSTALL_IMMEDIATELY, isInstallImmediately());
		ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeploymentFieldDefinition.DOWNLOAD_IMMEDIATELY, isDownloadImmediately());
		ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeploymentFieldDefinition.IS_TEST, isTest());
		ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeploymentFieldDefinition.COMPLETED_WITH_ISSUES, isCompletedWithIssues());
		ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeploymentFieldDefinition.USER_NOTIFICATION_LIST, getUserNotificationList());
		ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeploymentFieldDefinition.USER_GROUP_NOTIFICATION_LIST, getUserGroupNotificationList());
		ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeploymentFieldDefinition.EMAIL_ADDRESS_NOTIFICATION_LIST,
				getEmailAddressNotificationList());
		// Package name and maximum auto retries have private getters, so this method and
		// getEntryValues are the only ways callers see them.
		ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeploymentFieldDefinition.PACKAGE_NAME, getPackageName());
		ISCMEntry.setValueInValueCollection(valueCollectionEntry, SCMDeploymentFieldDefinition.MAX_AUTO_RETRIES, getMaxAutoRetries());

		return valueCollectionEntry;
	}

	@Override
	public String getSource(){
		return this.scmTableName;
	}

	@Override
	public void setSource(String tableName){
		this.scmTableName = tableName;
	}

	@Override
	public String getID() {
		Long val = getValueFromEntryValues(SCMDeploymentFieldDefinition.ID, Long.class);
		return  val != null ? val.toString() : null;
	}

	@Override
	public void setID(String value) {
		setID(Long.valueOf(value));
	}

	/**
	 * Errors from the store are caught and logged at debug level, so a failed set leaves the
	 * previous ID in place without telling the caller.
	 */
	public void setID(Long value)  {
		try {
			setValueInEntryValues(SCMDeploymentFieldDefinition.ID, value);
		}catch(Exception ex) {
			APPLICATION_LOGGER.debug("Error in setting Id {}",ex.getMessage());
		}
	}

	@Override
	public DateTime getTimestamp() {
		return getValueFromEntryValues(SCMDeploymentFieldDefinition.TIMESTAMP, DateTime.class);
	}

	@Override
	public void setTimestamp(DateTime timestamp)  {
		try {setValueInEntryValues(SCMDeploymentFieldDefinition.TIMESTAMP, timestamp);
		}catch(Exception ex) {
			APPLICATION_LOGGER.debug("Error in setting timestamp {}",ex.getMessage());

		}
	}

	public String getDefinitionID() {
		return getValueFromEntryValues(SCMDeploymentFieldDefinition.DEFINITION_ID, String.class);
	}

	/**
	 * From here on, every setter passes exceptions from the store straight to the caller.
	 */
	public void setDefinitionID(String definitionID) throws SCMDataValueException, Exception  {
		setValueInEntryValues(SCMDeploymentFieldDefinition.DEFINITION_ID, definitionID);
	}

	public String getStatus() {
		return getValueFromEntryValues(SCMDeploymentFieldDefinition.STATUS, String.class);
	}

	public void setStatus(String status) throws Exception {
		setValueInEntryValues(SCMDeploymentFieldDefinition.STATUS, status);
	}

	public String getName() {
		return getValueFromEntryValues(SCMDeploymentFieldDefinition.NAME, String.class);
	}

	public void setName(String name) throws SCMDataValueException, Exception {
		setValueInEntryValues(SCMDeploymentFieldDefinition.NAME, name);
	}

	public String getDescription() {
		return getValueFromEntryValues(SCMDeploymentFieldDefinition.DESCRIPTION, String.class);
	}

	public void setDescription(String description) throws SCMDataValueException, Exception {
		setValueInEntryValues(SCMDeploymentFieldDefinition.DESCRIPTION, description);
	}

	public String getCreatedBy() {
		return getValueFromEntryValues(SCMDeploymentFieldDefinition.CREATED_BY, String.class);
	}

	public void setCreatedBy(String createdBy) throws SCMDataValueException, Exception {
		setValueInEntryValues(SCMDeploymentFieldDefinition.CREATED_BY, createdBy);
	}

	public DateTime getDueDate() {
		return getValueFromEntryValues(SCMDeploymentFieldDefinition.DUE_DATE, DateTime.class);
	}

	public void setDueDate(DateTime dueDate) throws SCMDataValueException, Exception {
		setValueInEntryValues(SCMDeploymentFieldDefinition.DUE_DATE, dueDate);
	}

	public DateTime getNotificationDate() {
		return getValueFromEntryValues(SCMDeploymentFieldDefinition.NOTIFICATION_DATE, DateTime.class);
	}

	public void setNotificationDate(DateTime notificationDate) throws SCMDataValueException, Exception {
		setValueInEntryValues(SCMDeploymentFieldDefinition.NOTIFICATION_DATE, notificationDate);
	}

	public DateTime getDateCreated() {
		return getValueFromEntryValues(SCMDeploymentFieldDefinition.DATE_CREATED, DateTime.class);
	}

	public void setDateCreated(DateTime dateCreated) throws SCMDataValueException, Exception {
		setValueInEntryValues(SCMDeploymentFieldDefinition.DATE_CREATED, dateCreated);
	}

	public DateTime getScheduledDownloadDate() {
		return getValueFromEntryValues(SCMDeploymentFieldDefinition.SCHEDULED_DOWNLOAD_DATE, DateTime.class);
	}

	public void setScheduledDownloadDate(DateTime scheduledDownloadDate) throws SCMDataValueException, Exception {
		setValueInEntryValues(SCMDeploymentFieldDefinition.SCHEDULED_DOWNLOAD_DATE, scheduledDownloadDate);
	}

	public DateTime getScheduledInstallDate() {
		return getValueFromEntryValues(SCMDeploymentFieldDefinition.SCHEDULED_INSTALL_DATE, DateTime.class);
	}

	public void setScheduledInstallDate(DateTime scheduledInstallDate) throws SCMDataValueException, Exception {
		setValueInEntryValues(SCMDeploymentFieldDefinition.SCHEDULED_INSTALL_DATE, scheduledInstallDate);
	}

	/**
	 * The return type is boxed because the read can yield null, so unboxing it directly into a
	 * boolean can throw NullPointerException; the setter takes a primitive, so it cannot store
	 * null.
	 */
	public Boolean isEnableNotifications() {
		return getValueFromEntryValues(SCMDeploymentFieldDefinition.ENABLE_NOTIFICATIONS, Boolean.class);
	}

	/**
	 * The primitive argument is autoboxed before storage, so any later read yields a non-null
	 * Boolean.
	 */
	public void setEnableNotifications(boolean enableNotifications) throws SCMDataValueException, Exception {
		setValueInEntryValues(SCMDeploymentFieldDefinition.ENABLE_NOTIFICATIONS, enableNotifications);
	}

	public Boolean isEnableErrorNotifications() {
		return getValueFromEntryValues(SCMDeploymentFieldDefinition.ENABLE_ERROR_NOTIFICATIONS, Boolean.class);
	}

	public void setEnableErrorNotifications(boolean enableErrorNotifications) throws SCMDataValueException, Exception {
		setValueInEntryValues(SCMDeploymentFieldDefinition.ENABLE_ERROR_NOTIFICATIONS, enableErrorNotifications);
	}

	public Boolean isInstallImmediately() {
		return getValueFromEntryValues(SCMDeploymentFieldDefinition.INSTALL_IMMEDIATELY, Boolean.class);
	}

	public void setInstallImmediately(boolean installImmediately) throws SCMDataValueException, Exception {
		setValueInEntryValues(SCMDeploymentFieldDefinition.INSTALL_IMMEDIATELY, installImmediately);
	}

	public Boolean isDownloadImmediately() {
		return getValueFromEntryValues(SCMDeploymentFieldDefinition.DOWNLOAD_IMMEDIATELY, Boolean.class);
	}

	public void setDownloadImmediately(boolean downloadImmediately) throws SCMDataValueException, Exception {
		setValueInEntryValues(SCMDeploymentFieldDefinition.DOWNLOAD_IMMEDIATELY, downloadImmediately);
	}

	public Boolean isTest() {
		return getValueFromEntryValues(SCMDeploymentFieldDefinition.IS_TEST, Boolean.class);
	}

	public void setTest(boolean test) throws SCMDataValueException, Exception {
		setValueInEntryValues(SCMDeploymentFieldDefinition.IS_TEST, test);
	}

	public Boolean isCompletedWithIssues() {
		return getValueFromEntryValues(SCMDeploymentFieldDefinition.COMPLETED_WITH_ISSUES, Boolean.class);
	}

	public void setCompletedWithIssues(boolean completedWithIssues) throws SCMDataValueException, Exception {
		setValueInEntryValues(SCMDeploymentFieldDefinition.COMPLETED_WITH_ISSUES, completedWithIssues);
	}

	/**
	 * The table is returned as read from the store; this class does not check its rows or columns.
	 */
	public InfoTable getUserNotificationList() {
		return getValueFromEntryValues(SCMDeploymentFieldDefinition.USER_NOTIFICATION_LIST, InfoTable.class);
	}

	public void setUserNotificationList(InfoTable userNotificationList) throws SCMDataValueException, Exception {
		setValueInEntryValues(SCMDeploymentFieldDefinition.USER_NOTIFICATION_LIST, userNotificationList);
	}

	public InfoTable getUserGroupNotificationList() {
		return getValueFromEntryValues(SCMDeploymentFieldDefinition.USER_GROUP_NOTIFICATION_LIST, InfoTable.class);
	}

	public void setUserGroupNotificationList(InfoTable userGroupNotificationList) throws SCMDataValueException, Exception {
		setValueInEntryValues(SCMDeploymentFieldDefinition.USER_GROUP_NOTIFICATION_LIST, userGroupNotificationList);
	}

	public InfoTable getEmailAddressNotificationList() {
		return getValueFromEntryValues(SCMDeploymentFieldDefinition.EMAIL_ADDRESS_NOTIFICATION_LIST, InfoTable.class);
	}

	public void setEmailAddressNotificationList(InfoTable emailAddressNotificationList) throws SCMDataValueException, Exception {
		setValueInEntryValues(SCMDeploymentFieldDefinition.EMAIL_ADDRESS_NOTIFICATION_LIST, emailAddressNotificationList);
	}

	/**
	 * Private, so package name can be written from outside but only read here or through
	 * toValueCollection.
	 */
	private String getPackageName() {
		return getValueFromEntryValues(SCMDeploymentFieldDefinition.PACKAGE_NAME, String.class);
	}

	public void setPackageName(String packageName) throws Exception {
		setValueInEntryValues(SCMDeploymentFieldDefinition.PACKAGE_NAME, packageName);
	}

	/**
	 * Read as Integer, matching the int that setMaxAutoRetries autoboxes; it is null when the
	 * field has not been set.
	 */
	private Integer getMaxAutoRetries() {
		return getValueFromEntryValues(SCMDeploymentFieldDefinition.MAX_AUTO_RETRIES, Integer.class);
	}

	/**
	 * Takes a primitive int, so this setter cannot clear the field to null.
	 */
	public void setMaxAutoRetries(int maxAutoRetries) throws Exception {
		setValueInEntryValues(SCMDeploymentFieldDefinition.MAX_AUTO_RETRIES, maxAutoRetries);
	}
}
