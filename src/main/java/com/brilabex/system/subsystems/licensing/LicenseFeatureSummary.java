/*
 * Keeps an in-memory table of licensed features, one row per product and feature with total,
 * in-use and available counts, an enforcement flag and an expiration date, and adjusts it as
 * licenses are issued, released or checked in. Count changes go through the synchronized check and
 * issue methods, which update the row, move the transient counters in the usage data and, when
 * database writes are enabled, queue a transaction on a per-thread list. commit drains that
 * thread's list, handing each entry to a single-thread executor that writes it under the recorded
 * user's security context and syncs the usage counts; rollback resets the transient counters
 * instead. Expiry helpers compute days remaining, with the earliest expiry cached per clock hour,
 * and close shuts the executor down so later writes are dropped.
 */
package com.brilabex.system.subsystems.licensing;

import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.ExecutorServiceUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.resources.sessioninfo.SessionInfo;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.users.User;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.slf4j.Logger;

public class LicenseFeatureSummary {

	private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(LicenseFeatureSummary.class);

	private InfoTable licenseInfoTable;
	private LicenseUsageData licenseUsageData;
	/**
	 * Cleared only by the package-private constructor; when false, count changes still update the
	 * table but queue no transactions.
	 */
	private boolean shouldWriteToDB = true;
	private Integer daysToExpiration = null;
	/**
	 * Hours since the epoch, compared by hasHourChanged so the cached daysToExpiration is
	 * recomputed at most once per clock hour.
	 */
	private long currentHour = TimeUnit.HOURS.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	private ExecutorService executorService;
	/**
	 * Static, so pending transactions are kept per thread and shared by all instances; commit or
	 * rollback must run on the same thread that queued them.
	 */
	private static final ThreadLocal<List<LicenseUsageTransaction>> licenseUsageTransactionsThreadLocal = new ThreadLocal<>();

	public LicenseFeatureSummary(LicenseUsageData licenseUsageData) throws Exception {

		// Starts from an empty table built from the named data shape, with database writes left
		// enabled.
		licenseInfoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("LicenseInfoTableDataShape");
		this.licenseUsageData = licenseUsageData;
		this.executorService = Executors.newSingleThreadExecutor();
	}

	/**
	 * Wraps an existing table with database writes disabled, so the count-changing methods queue
	 * no transactions.
	 */
	LicenseFeatureSummary(InfoTable infoTable, LicenseUsageData licenseUsageData) {
		this.licenseInfoTable = infoTable;
		this.shouldWriteToDB = false;
		this.licenseUsageData = licenseUsageData;
		this.executorService = Executors.newSingleThreadExecutor();
	}

	public InfoTable getLicenseInfoTable() throws Exception {
		return licenseInfoTable;
	}

	public Boolean addRow(ValueCollection row) {
		// add a row
		licenseInfoTable.addRow(row);
		// sort infotable
		SortCollection sorters = new SortCollection();
		// Re-sorted after every insert so rows stay ordered by product name, then feature name,
		// both ascending.
		sorters.addSort(new GenericSorter("ProductName", true));
		sorters.addSort(new GenericSorter("FeatureName", true));
		licenseInfoTable.sortRows(sorters);
		return true;
	}

	public Boolean deleteRows() {
		if (licenseInfoTable.getRowCount() >= 0)
			this.licenseInfoTable.removeAllRows();
		return true;
	}
	
	/**
	 * This method checks in the license for the model-type(Extension,App etc.) and featureName that
	 * is being imported. The in-use and available counts are set from the last in-use count; no
	 * availability check is made.
 	 * @param modelType
	 * @param featureName
	 * @throws Exception
	 */
	public synchronized void checkInLicenseForExtensionImport(String modelType, String featureName) throws Exception {
		// enumerate to see if feature is already present
		ValueCollectionList rows = licenseInfoTable.getRows();
		// Every row with a matching feature name is updated, not only the first, and rows are
		// skipped when the last in-use count is zero or below.
		for (ValueCollection row : rows) {
			String productName = (String) row.getValue("ProductName");
			String fName = (String) row.getValue("FeatureName");
			if (fName.contentEquals(featureName)) {

				String totalCountStr = (String) row.getValue("TotalFeatureCount");
				int inUseCount = licenseUsageData.getLastInUseCount(featureName);
				if (inUseCount > 0) {
					// determine available
					if (!totalCountStr.contentEquals("uncounted")) {
						// A total of "uncounted" leaves the available column alone; otherwise, for
						// example, a total of 10 and a last in-use count of 3 set available to 7,
						// even when the result is zero or negative.
						int totalCount = Integer.parseInt(totalCountStr);
						// no check for available count
						// just check out to the value reported by the server
						row.SetStringValue("AvailableFeatureCount", totalCount - inUseCount);
					}

					// set in-use count on infotable
					row.SetIntegerValue("InUseFeatureCount", inUseCount);

					// update DB
					if (shouldWriteToDB) {
						// Queued as a check-in with no entity name, using the row's own product
						// name.
						writeToDB(modelType, featureName, false, null,
								productName, inUseCount);
					}
				}
			}
		}
	}

	/**
	 * This method checks out the license for the model-type(Extension,App etc.) and featureName that
	 * is being imported.If, licenses are unavailable and enforcement flag is enabled, then false is
	 * returned else true is returned.
	 * @param modelType
	 * @param featureName
	 * @return whether the license can be checked out
	 */
	public synchronized boolean checkOutLicenseForExtensionImport(String modelType, String featureName) {
		// enumerate to see if feature is already present
		ValueCollectionList rows = licenseInfoTable.getRows();
		// Only the first matching row decides the result.
		for (ValueCollection row : rows) {
			String fName = (String) row.getValue("FeatureName");
			if (fName.contentEquals(featureName)) {

				String totalCountStr = (String) row.getValue("TotalFeatureCount");

				Integer inUseCount = licenseUsageData.getLastInUseCount(featureName);
				// determine available
				if (!totalCountStr.contentEquals("uncounted")) {
					int totalCount = Integer.parseInt(totalCountStr);
					int availableCount = totalCount - inUseCount;
					// Refused only when the feature is counted, nothing is left (a total of 5 with
					// 5 in use gives 0) and the row's IsEnforced text parses as true; an
					// unenforced feature passes even when exhausted.
					if (availableCount <= 0 && isEnforcedFeature(row)) {
						return false;
					}
				}

				return true;
			}
		}
		// return based on licenseModelType
		return !isNotInternalLicenseModelType(modelType);
	}

	private boolean isNotInternalLicenseModelType(String modelType) {
		return !LicenseManagerConstants.LicenseModelType.INTERNAL.toString().equalsIgnoreCase(modelType);
	}

	// returns null when the row does not belong to the requested feature
	private Boolean updateEntityCounterIncrement(String modelType, String featureName, Boolean issue,
			String entityName, String productName, ValueCollection row, String fName) throws Exception {
		if (fName.contentEquals(featureName)) {

			String totalCountStr = (String) row.getValue("TotalFeatureCount");
			Integer inUseCount = licenseUsageData.getLastInUseCount(featureName);
			// determine available
			if (!totalCountStr.contentEquals("uncounted")) {
				int totalCount = Integer.parseInt(totalCountStr);
				int availableCount = totalCount - inUseCount;
				// An exhausted counted feature refuses an issue only when it is enforced; an
				// unenforced one is logged and still issued, and a release is never refused here.
				if (availableCount <= 0) {
					if (issue) {
						if (isEnforcedFeature(row)) {
							LOG.info(
									"Insufficient licenses available for Product: " + productName + " Feature: " + featureName);
							return false;
						} else {
							LOG.info("Allowable limit for licensed feature {} is reached. Still allowing feature creation.", featureName);
						}
					}
				}
			}
			// increment or decrement count on infotable
			if (issue) {
				// The local count and the usage data's transient counter move together; rollback
				// later resets those counters from the queued transactions.
				inUseCount++;
				licenseUsageData.incrementEntityCounter(featureName);
			} else {
				// A release at zero returns true without touching the counters, the row or the
				// transaction list, so the count never goes below zero.
				if (inUseCount <= 0) {
					return true;
				}
				inUseCount--;
				licenseUsageData.decrementEntityCounter(featureName);
			}
			// update values in infotable

			updateValueCollection(row, totalCountStr, inUseCount);

			// update DB
			if (shouldWriteToDB) {
				// The queued transaction carries the new in-use count, for example 4 after an
				// issue against 3.
				writeToDB(modelType, featureName, issue, entityName, productName, inUseCount);
			}
			return true;
		}
		return null;
	}

	/**
	 * Sets the in-use count and, for counted features, available as total minus in-use, stored as
	 * a string.
	 */
	private void updateValueCollection(ValueCollection row, String totalCountStr, Integer inUseCount)
			throws Exception {
		if (!totalCountStr.contentEquals("uncounted")) {
			int totalCount = Integer.parseInt(totalCountStr);
			row.SetStringValue("AvailableFeatureCount", totalCount - inUseCount);
		}

		row.SetIntegerValue("InUseFeatureCount", inUseCount);
	}

	private void writeToDB(String modelType, String featureName, Boolean issue, String entityName, String productName,
			Integer inUseCount) throws Exception {
		// update final used count
		Long finalUsedCount = inUseCount.longValue();
		SessionInfo sessionInfo = new SessionInfo();
		String userName = sessionInfo.GetCurrentUser();
		User userEntity = UserUtilities.findUser(userName);
		// false maps to a check-in and true to a check-out; issue must not be null, as unboxing it
		// would throw.
		LicenseTransactionType transactionType = LicenseTransactionType.CHECK_IN;
		if (issue) {
			transactionType = LicenseTransactionType.CHECK_OUT;
		}
		getTransactionList().add(new LicenseUsageTransaction(userEntity, modelType, productName, featureName, finalUsedCount, 
                transactionType, entityName));
	}

	public synchronized boolean issueOrReleaseLicense(String modelType, String featureName, Boolean issue,
			String entityName) throws Exception {
		// enumerate to see if feature is already present
		ValueCollectionList rows = licenseInfoTable.getRows();
		String productName = null;
		for (ValueCollection row : rows) {
			productName = (String) row.getValue("ProductName");
			String fName = (String) row.getValue("FeatureName");
			// The helper returns null for rows of other features, so the loop stops at the first
			// matching row and returns its verdict.
			Boolean hasUpdatedEntityCounter = updateEntityCounterIncrement(modelType, featureName, issue, entityName,
					productName, row, fName);
			if (hasUpdatedEntityCounter != null) {
				return hasUpdatedEntityCounter;
			}
		}
		// With no matching row, an issue throws LicensingException, whose message carries the
		// product name of the last row scanned (null for an empty table), while a release succeeds
		// only for the internal model type.
		if (issue)
			throw new LicensingException("License is not available for Product: " + 
					productName + " Feature: " + featureName);
		else
			return !isNotInternalLicenseModelType(modelType);
	}

	/**
	 * Creates this thread's list on first use; the same list object is returned for as long as the
	 * thread lives, since commit and rollback clear it rather than remove it.
	 */
	List<LicenseUsageTransaction> getTransactionList() {
		if (licenseUsageTransactionsThreadLocal.get() == null) {
			List<LicenseUsageTransaction> licenseUsageTransactions = new ArrayList<>();
			licenseUsageTransactionsThreadLocal.set(licenseUsageTransactions);
		}
		return licenseUsageTransactionsThreadLocal.get();
	}

	private boolean isEnforcedFeature(ValueCollection row) {
		// Any IsEnforced text other than "true", in any letter case, counts as not enforced.
		return Boolean.parseBoolean(row.getStringValue("IsEnforced"));
	}

	public void writeLicenseInfoToDB(
			final String productName,
			final String modelType, 
			final String featureName, 
			final User userEntity,
			final Long finalUsedCount, 
			final LicenseTransactionType transactionType) {

		// Once close has run, writes are silently dropped.
		if (executorService.isShutdown()) {
			return;
		}

		executorService.submit(() -> {
			// The write runs under the recorded user's context, or a superuser context when no
			// user was found; the finally clears it so the executor thread carries no context into
			// its next task.
			if (userEntity != null) {
				ThreadLocalContext.setSecurityContext(SecurityContext.createUserContext(userEntity));
			} else {
				ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
			}
			try {
				Boolean result = licenseUsageData.writeLicenseUsageData(productName, modelType, featureName, finalUsedCount, transactionType);
				// A false result is only logged, and exceptions are logged too, so the caller
				// never learns whether the write succeeded.
				if (!result) {
					LOG.warn("Error in writing to Data Table for Feature : {}, Product: {}", featureName, productName);
				}
			} catch (Exception e) {
				LOG.error("Error in writing to Data Table for Feature : {}, Product: {} Error : {}", featureName, productName, e.getMessage(), e);
			} finally {
				ThreadLocalContext.clearSecurityContext();
			}
		});
	}

	/**
	 * Updates the number of days remaining until the expiration date for every
	 * feature that is not permanent.
	 */
	void updateDaysRemainingField() throws Exception {
		// Taken once so that every row is measured from the same instant.
		DateTime now = DateTime.now();
		ValueCollectionList rows = licenseInfoTable.getRows();
		for (ValueCollection row : rows) {
			String expiry = row.getStringValue("ExpirationDate");
			// Permanent rows keep whatever DaysRemaining value they already had.
			if (expiry.contentEquals("permanent")) {
				continue;
			}
			int days = getDaysToExpiry(expiry, now);
			row.SetIntegerValue("DaysRemaining", days);
		}
	}
	
	/**
	 * Updates the in-use and available server counts of the cluster feature
	 * from the current number of peers in the cluster.
	 */
	void updateServerNumberFields() throws Exception{
		for(ValueCollection valueCollection: licenseInfoTable.getRows()) {
		   
			if(valueCollection.containsKey("FeatureName")) {
				String infoTableFeatureName = (String) valueCollection.getValue("FeatureName");
				// Only the first cluster feature row is updated, and then the method returns.
				if("twx_cluster".equals(infoTableFeatureName)) {
					// Counts this server plus its peers: two peers give 3 in use, and with a total
					// of 4, available becomes 1.
					int currentServerNumber = BrilaBexServer.getInstance().getPeers(false).size()+1;
					valueCollection.SetIntegerValue("InUseFeatureCount", currentServerNumber);
					String totalFeatureCount = (String) valueCollection.getValue("TotalFeatureCount");
					if(!StringUtilities.isNullOrEmpty(totalFeatureCount) && !"uncounted".equals(totalFeatureCount)) {
						int maxAllowedServers = Integer.valueOf(totalFeatureCount);
						int availableFeatureCount = maxAllowedServers - currentServerNumber;
						valueCollection.SetStringValue("AvailableFeatureCount", availableFeatureCount);
					}
					return;
				}
			}
		}
	}

	private int getDaysToExpiry(String expiry, DateTime fromDate) throws Exception {
		// Parsed as yyyy-MM-dd, and both ends are reduced to the start of their day, so only
		// calendar days count: an expiry of today gives 0 and one of yesterday gives -1.
		DateTime expiredDateTime = DateUtilities.parseDateTime(expiry, "yyyy-MM-dd");

		expiredDateTime = expiredDateTime.millisOfDay().withMaximumValue();
		return Days.daysBetween(fromDate.withTimeAtStartOfDay(), expiredDateTime.withTimeAtStartOfDay()).getDays();
	}

	public Integer getDaysToExpiry() throws Exception {
		// hasHourChanged also stores the new hour, so it reports true only once per change; when
		// every feature is permanent or the table is empty, the result stays null and is
		// recomputed on every call.
		if ((daysToExpiration == null) || hasHourChanged()) {
			daysToExpiration = getExpirationDaysOfTheEarliestExpiringFeature();
		}
		return daysToExpiration;
	}

	private boolean hasHourChanged() {
		long currentHour = TimeUnit.HOURS.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
		boolean retValue = this.currentHour != currentHour;
		this.currentHour = currentHour;
		return retValue;
	}

	private Integer getExpirationDaysOfTheEarliestExpiringFeature() throws Exception {
		Integer daysToExpiration = null;
		DateTime now = DateTime.now();
		ValueCollectionList rows = licenseInfoTable.getRows();
		for (ValueCollection row : rows) {
			String expiry = row.getStringValue("ExpirationDate");
			if (expiry.contentEquals("permanent")) {
				continue;
			}
			String featureExpirationDate = row.getStringValue("ExpirationDate");
			int daysToExpireFeature = getDaysToExpiry(featureExpirationDate, now);
			// Keeps the smallest count, so an already-expired feature, with a negative count, wins
			// over any future one.
			if (daysToExpiration == null || daysToExpiration > daysToExpireFeature) {
				daysToExpiration = daysToExpireFeature;
			}
		}
		return daysToExpiration;
	}

	public void close() {
		ExecutorServiceUtilities.attemptShutdown(executorService);
		LOG.info("Executor service shut down");
	}

	public InfoTable getUniqueAppNames() throws Exception {

		InfoTable uniqueFeatures = new InfoTable();
		uniqueFeatures.addField(new FieldDefinition("AppName", "AppName", BaseTypes.STRING));
		ValueCollectionList rows = licenseInfoTable.getRows();
		ValueCollectionList list = new ValueCollectionList();
		for (ValueCollection row : rows) {
			String featureName = (String) row.getValue("FeatureName");
			int lastIndex = featureName.lastIndexOf('_');
			// Skips names with no underscore, or whose last underscore is at the start or the end;
			// for example, "myapp_named" splits at its last underscore into app "myapp" and group
			// "named".
			if (lastIndex <= 0 || lastIndex == (featureName.length() - 1)) {
				continue;
			}

			String appName = featureName.substring(0, lastIndex);
			String licensedGroupString = featureName.substring(lastIndex + 1);

			if (licensedGroupString.contentEquals("concurrent") || licensedGroupString.contentEquals("named")) {
				boolean alreadyExist = false;
				// A linear scan over the names collected so far, compared with areEquivalent,
				// keeps each app name once.
				for (ValueCollection each : list) {
					String name = (String) each.getValue("AppName");
					if (StringUtilities.areEquivalent(name, appName)) {
						alreadyExist = true;
					}
				}
				if (alreadyExist)
					continue;

				ValueCollection outRow = new ValueCollection();
				outRow.SetStringValue("AppName", appName);
				list.add(outRow);
			}
		}

		// With no matches, the result has only its AppName field and no rows.
		if (!list.isEmpty())
			uniqueFeatures.setRows(list);
		return uniqueFeatures;
	}

	public void updateAvailableCount(LicensedGroup licensedGroup) throws Exception {
		String featureName = licensedGroup.getFeatureName();
		boolean updated = false;
		for (ValueCollection valueCollection : licenseInfoTable.getRows()) {
			if (valueCollection.containsKey("FeatureName")) {
				String infoTableFeatureName = (String) valueCollection.getValue("FeatureName");
				// Every matching row takes the group's counts, not only the first.
				if (featureName.equals(infoTableFeatureName)) {
					valueCollection.SetStringValue("AvailableFeatureCount",
							licensedGroup.getAvailableLicenses());
					valueCollection.SetIntegerValue("InUseFeatureCount",
							licensedGroup.getInUseLicenses());
					updated = true;
				}
			}
		}
		if (!updated) {
			LOG.info("Unable to find feature {} in license file", featureName);
		}
	}

	public void resetLicenseFeatures(String licenseName, String modelType) throws Exception {
		ValueCollectionList rows = licenseInfoTable.getRows();
		for (ValueCollection row : rows) {
			String featureName = (String) row.getValue("FeatureName");
			// Substring match: every feature whose name contains licenseName is reset to full
			// availability and zero in use, but only the row whose name matches exactly (by
			// areEquivalent) gets a check-in of 0 sent straight to the executor, bypassing the
			// transaction list.
			if (!featureName.contains(licenseName))
				continue;
			String totalFeatureCount = row.getStringValue("TotalFeatureCount");
			row.SetStringValue("AvailableFeatureCount", totalFeatureCount);
			row.SetIntegerValue("InUseFeatureCount", 0);

			// Update available count in Database
			if (StringUtilities.areEquivalent(featureName, licenseName)) {
				SessionInfo sInfo = new SessionInfo();
				String userName = sInfo.GetCurrentUser();
				User userEntity = UserUtilities.findUser(userName);
				String pName = (String) row.getValue("ProductName");
				writeLicenseInfoToDB(pName, modelType, featureName, userEntity, 0L, LicenseTransactionType.CHECK_IN);
			}
		}
	}

	public void commit() {
		List<LicenseUsageTransaction> licenseUsageTransactionList = getTransactionList();
		if (licenseUsageTransactionList.isEmpty()) {
			return;
		}
		try {
			// Each entry is submitted to the executor and the usage data's count is set to its
			// recorded value; the finally clears the list even if a step throws, so entries are
			// never sent twice.
			for (LicenseUsageTransaction licenseUsageTransaction : licenseUsageTransactionList) {
				writeLicenseInfoToDB(licenseUsageTransaction.productName, licenseUsageTransaction.modelType, licenseUsageTransaction.featureName,
						licenseUsageTransaction.userEntity, licenseUsageTransaction.finalUsedCount, licenseUsageTransaction.transactionType);
				licenseUsageData.updateCountFeature(licenseUsageTransaction.featureName, licenseUsageTransaction.finalUsedCount.intValue());
			}
		} finally {
			licenseUsageTransactionList.clear();
		}
	}
	
	/**
	 * Reverts only the transient counters moved by the queued transactions; the table rows changed
	 * earlier are not touched here.
	 */
	public void rollback() {
		List<LicenseUsageTransaction> licenseUsageTransactionList = getTransactionList();
		if (licenseUsageTransactionList.isEmpty()) {
			return;
		}

		// rollback transient counters
		licenseUsageData.resetEntityCounter(licenseUsageTransactionList);

		// clear used queue
		getTransactionList().clear();
	}

	public void setLicenseInfoTable(InfoTable licenseInfoTable) {
		this.licenseInfoTable = licenseInfoTable;
	}

	/**
	 * Immutable record of one queued count change: the user, model type, product, feature,
	 * resulting in-use count and direction; entityName is stored but commit does not pass it on.
	 */
	static class LicenseUsageTransaction {
		final User userEntity;
		final String modelType;
		final String productName;
		final String featureName;
		final Long finalUsedCount;
		final LicenseTransactionType transactionType;
		final String entityName;

		public LicenseUsageTransaction(User userEntity, String modelType, String productName, String featureName, Long finalUsedCount,
                LicenseTransactionType transactionType, String entityName) {
			this.userEntity = userEntity;
			this.modelType = modelType;
			this.productName = productName;
			this.featureName = featureName;
			this.finalUsedCount = finalUsedCount;
			this.transactionType = transactionType;
			this.entityName = entityName;
		}
	}
}
