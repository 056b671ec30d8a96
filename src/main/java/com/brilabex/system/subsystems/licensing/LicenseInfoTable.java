/*
 * Keeps an in-memory table of licensed features, with product, feature, available, in-use and
 * total counts, expiry date and enforcement flag, and adjusts those counts as licenses are issued,
 * released, overwritten or reset. Changes from issueOrReleaseLicense and resetLicenseFeatures are
 * queued on a single-thread executor that calls LicenseUsageData.writeLicenseUsageData off the
 * caller's thread. Reading the table refreshes each row's DaysRemaining first. The earliest expiry
 * is cached and recomputed once the wall-clock hour changes. After close shuts the executor down,
 * later writes are silently dropped.
 */
package com.brilabex.system.subsystems.licensing;

import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.ExecutorServiceUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datatables.DataTableThing;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.resources.sessioninfo.SessionInfo;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.users.User;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;

public class LicenseInfoTable {

    private static Logger LOG = LogUtilities.getInstance().getApplicationLogger(LicenseInfoTable.class);
    private InfoTable licenseInfoTable = null;
    private LicenseUsageData licenseUsageData;
    /**
     * True from the public constructor and false from the package one; only issueOrReleaseLicense
     * checks it, so resetLicenseFeatures still queues writes when it is false.
     */
    private boolean writeToDB = true;
    /**
     * Cached result of getExpirationDaysOfTheEarliestExpiringFeature; it stays null until first
     * computed and also when no row has a dated expiry.
     */
    private Integer daysToExpiration = null;
    /**
     * Whole hours since the epoch, compared and replaced by hasHourChanged.
     */
    private long currentHour = TimeUnit.HOURS.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
 
    /**
     * One worker thread, so queued usage writes run one at a time in the order they were
     * submitted.
     */
    private ExecutorService executorService;
    
	/**
	 * Starts with an empty table built from the data shape, which rows are later added to.
	 */
	public LicenseInfoTable(LicenseUsageData licenseUsageData) throws Exception{
		licenseInfoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("LicenseInfoTableDataShape");
		this.licenseUsageData = licenseUsageData;
		executorService = Executors.newSingleThreadExecutor();
	}

	/**
	 * Wraps a table supplied by the caller and turns off the database write in
	 * issueOrReleaseLicense.
	 */
	LicenseInfoTable (InfoTable infoTable) {
		this.licenseInfoTable = infoTable;
		writeToDB = false;
		executorService = Executors.newSingleThreadExecutor();
	}

	/**
	 * Recomputes DaysRemaining on every dated row, then returns this instance's own table object,
	 * so callers see and can change live state.
	 */
	public InfoTable getLicenseInfoTable () throws Exception{
	    updateDaysRemainingField();
		return this.licenseInfoTable;
	}

    /**
     * The whole table is re-sorted after each insert, by ProductName and then FeatureName, both
     * ascending, so row order stays stable for callers. Always returns true.
     */
    public Boolean addRow (ValueCollection row) {
		licenseInfoTable.addRow(row);
        SortCollection sorters = new SortCollection();
        sorters.addSort(new GenericSorter("ProductName", true));
        sorters.addSort(new GenericSorter("FeatureName", true));
        licenseInfoTable.sortRows(sorters);
		return true;
	}

    public Boolean deleteRows () {
        if (licenseInfoTable.getRowCount() >= 0) {
            licenseInfoTable.removeAllRows();
        }
        return true;
    }

    /**
     * Deletes usage entries whose timestamp is more than two years before now. It then re-records
     * the last count for any feature left without entries.
     */
    public void purgeLicenseHistory (String modelType) throws Exception {
        final DateTime curDate = DateTime.now();
        final DateTime toDate = curDate.minusYears(2);
        final DataTableThing licenseDT = (DataTableThing) ThingManager.getInstance().getEntityDirect("LicenseUsageDataTable");
        JSONObject filters = new JSONObject().put("filters", new JSONObject().put("type", "LT").put("fieldName", "timestamp").put("value", toDate.toString()));
        licenseDT.DeleteDataTableEntriesWithQuery(null, null, null, null, null, filters);
        /**
        Now verify if any of the features have no usage entries left after the purge.
        If true, we need to write its current usage count again to make sure it stays correct.
         */
        ValueCollectionList rows = licenseInfoTable.getRows();
        for (ValueCollection row : rows) {
            final String feature = row.getStringValue("FeatureName");
            // Looks up the feature with a LIKE filter whose value is the plain feature name.
            JSONObject currentFilter = new JSONObject().put("filters", new JSONObject().put("type", "LIKE").put("fieldName", "FeatureName").put("value", feature));
            InfoTable rowsFromUsageTable = licenseDT.QueryDataTableEntries(null, null, null, null, currentFilter);
            if (rowsFromUsageTable.getRowCount() == 0) {
                long inUseCount = licenseUsageData.getLastInUseCount(row);
                // Features whose last in-use count is zero are not rewritten.
                if (inUseCount > 0) {
                    final String productName = row.getStringValue("ProductName");
                    licenseUsageData.writeLicenseUsageData(productName, modelType, feature, inUseCount,LicenseTransactionType.UPDATE);
                }
            }
        }
    }

	/**
	 * Synchronized so that concurrent issue and release calls cannot interleave their
	 * read-modify-write of a row's counts. Acts on the first row whose FeatureName equals
	 * featureName exactly. A release against a row whose in-use count is already zero skips that
	 * row and keeps scanning, so with no other match the call ends in the LicensingException.
	 */
	public synchronized Boolean issueOrReleaseLicense (String modelType, String featureName, Boolean issue) throws Exception {
		ValueCollectionList rows = licenseInfoTable.getRows();
		// Holds the ProductName of the last row scanned, so the exception message names that
		// product; it stays null for an empty table.
		String pName = null;
		for (ValueCollection row : rows) {
			pName = (String)row.getValue("ProductName");
			String fName = (String)row.getValue("FeatureName");
			if (fName.contentEquals(featureName)) {
				String value = (String)row.getValue("AvailableFeatureCount");
				Long inUseCount = Long.valueOf((String)row.getValue("InUseFeatureCount"));

				if (issue) {
					inUseCount++;
				}
				else {
					if (inUseCount <= 0) {
						continue;
					}
					inUseCount--;
				}

				// Counts are stored as strings. For an "uncounted" feature only the in-use count
				// moves, and available is never checked.
				if (value.contentEquals("uncounted")) {
                    row.SetStringValue("InUseFeatureCount", inUseCount);
				}
				else {
                    // With availability at zero or below, an issue is refused only for enforced
                    // features, which return false with nothing changed. Otherwise it proceeds and
                    // availability goes negative; for example, available 0 with in-use 3 becomes
                    // available -1 with in-use 4.
                    int availableCount = Integer.parseInt((String)row.getValue("AvailableFeatureCount"));
                    if (availableCount <= 0 && issue) {
                        if (isEnforcedFeature(row)) {
                            LOG.info("Insufficient licenses available for Product: " + pName + " Feature: " + featureName);
                            return false;
                        } else {
                            LOG.info("Allowable limit for licensed feature {} is reached. Still allowing feature creation.", featureName);
                        }
                    }
					if (issue) {
						row.SetStringValue("AvailableFeatureCount", availableCount - 1);
					}
					else {
						row.SetStringValue("AvailableFeatureCount", availableCount + 1);
					}
                    row.SetStringValue("InUseFeatureCount", inUseCount);
				}
                final Long finalUsedCount = new Long(inUseCount);
                final SessionInfo sInfo = new SessionInfo();
                // Only the public-constructor instance persists. Issuing records CHECK_OUT and
                // releasing records CHECK_IN, carrying the new in-use count.
                if (sInfo != null && writeToDB) {
                    final String userName = sInfo.GetCurrentUser();
                    User userEntity = UserUtilities.findUser(userName);
                    LicenseTransactionType transactionType = LicenseTransactionType.CHECK_IN;
                    if (issue) {
                        transactionType = LicenseTransactionType.CHECK_OUT;
                    }

                    writeLicenseInfoToDB(pName, modelType, featureName, userEntity, finalUsedCount, transactionType);
                }
				return true;
			}
		}
		throw new LicensingException("License is not available for Product: " + pName + " Feature: " + featureName);
	}

	private boolean isEnforcedFeature(ValueCollection row) {
		return Boolean.parseBoolean(row.getStringValue("IsEnforced"));
	}

    /**
     * Returns at once after close. Otherwise it queues a task that sets the worker thread's
     * security context, the user's or a superuser one when no user entity is given, before
     * writing. Each task replaces the context left by the previous one. Failures are only logged
     * and never reach the caller.
     */
    public void writeLicenseInfoToDB(final String productName, final String modelType, final String featureName, final User userEntity, final Long finalUsedCount, LicenseTransactionType transactionType) {
        if(executorService.isShutdown()){
            return;
        }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                if (userEntity != null) {
                    ThreadLocalContext.setSecurityContext(SecurityContext.createUserContext(userEntity));
                }else{
                    ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
                }
                try {
                    Boolean result = licenseUsageData.writeLicenseUsageData(productName, modelType, featureName, finalUsedCount, transactionType);
                    if(!result) {
                        LOG.info("Error in writing to Data Table for Feature : {}, Product: {}",featureName,productName);
                    }
                }catch(Exception e) {
                    LOG.error("Error in writing to Data Table for Feature : {}, Product: {} Error : {}", featureName,productName,e.getMessage());
                }
            }
        });
    }

    /**
     * Rows whose expiry is "permanent" are skipped and keep whatever DaysRemaining they had.
     * Always returns true.
     */
    public Boolean updateDaysRemainingField () throws Exception {

        ValueCollectionList rows = licenseInfoTable.getRows();
        for (ValueCollection row : rows) {
            String expiry = row.getStringValue("ExpirationDate");
            if(expiry.contentEquals("permanent")) {
                continue;
            }

            double days = getDaysToExpiry(expiry);
            row.SetLongValue("DaysRemaining", days);
        }
        return true;
    }

	/**
	 * Counts whole days from now to the last millisecond of the expiry date. TimeUnit.convert
	 * truncates toward zero before Math.ceil runs, so the ceil changes nothing. For example, at
	 * noon with expiry tomorrow the difference is 1.5 days, giving 1. With expiry today the result
	 * is 0, and it is also 0 at noon the day after expiry, because -0.5 days truncates to 0.
	 */
	public Double getDaysToExpiry(String expiry) throws Exception {

        DateTime expiredDateTime = DateUtilities.parseDateTime(expiry, "yyyy-MM-dd");
        // Moves the parsed date to 23:59:59.999 of that day, so the license counts as valid
        // through its whole expiry date.
        expiredDateTime = expiredDateTime.millisOfDay().withMaximumValue();
        long difference = expiredDateTime.getMillis() - System.currentTimeMillis();
        double days = Math.ceil(TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS));
        return days;

    }

    /**
     * Recomputed when nothing is cached or an hour boundary has passed. When the result is null,
     * because there are no dated rows, every call recomputes.
     */
    public Integer getDaysToExpiry () throws Exception {
		if (daysToExpiration == null || hasHourChanged()) {
			daysToExpiration = getExpirationDaysOfTheEarliestExpiringFeature();
		}
		return daysToExpiration;
	}
	
	/**
	 * Stores the new hour while comparing, so only the first call after an hour boundary returns
	 * true.
	 */
	private boolean hasHourChanged() {
		long currentHour = TimeUnit.HOURS.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
		boolean retValue = this.currentHour != currentHour;
		this.currentHour = currentHour;
		return retValue;
	}

	/**
	 * Returns the smallest day count over all non-permanent rows, or null when the table is empty
	 * or every row is permanent.
	 */
	private Integer getExpirationDaysOfTheEarliestExpiringFeature () throws Exception {
        Integer daysToExpiration = null;
        ValueCollectionList rows = licenseInfoTable.getRows();
        for (ValueCollection row : rows) {
            String expiry = row.getStringValue("ExpirationDate");
            if(expiry.contentEquals("permanent")) {
                continue;
            }
            String featureExpirationDate = row.getStringValue("ExpirationDate");
            // Rounding only narrows the already whole-number double to int.
            int daysToExpireFeature = (int) Math.round(getDaysToExpiry(featureExpirationDate));
            if (daysToExpiration == null || daysToExpiration > daysToExpireFeature) {
                daysToExpiration = daysToExpireFeature;
            }
        }
        return daysToExpiration;
    }

	/**
	 * Shutdown makes isShutdown true, so writeLicenseInfoToDB drops every later write.
	 */
	public void close() throws Exception{
		ExecutorServiceUtilities.attemptShutdown(executorService);
		LOG.info("Excecutor service shut down");
	}

    /**
     * Returns the distinct prefixes before the last underscore of feature names ending in
     * "_concurrent" or "_named". For example, "Designer_named" and "Designer_concurrent" both
     * yield one "Designer", and "A_B_named" yields "A_B".
     */
    public InfoTable getUniqueAppNames() throws Exception {
        InfoTable uniqueFeatures = new InfoTable();
        uniqueFeatures.addField(new FieldDefinition("AppName", "AppName",BaseTypes.STRING));
        ValueCollectionList rows = licenseInfoTable.getRows();
        ValueCollectionList list = new ValueCollectionList();

        for(ValueCollection row: rows) {
            String featureName = (String) row.getValue("FeatureName");

            int lastIndex = featureName.lastIndexOf('_');
            // Skips names with no underscore, a leading one, or a trailing one, since each of
            // those leaves an empty prefix or suffix.
            if(lastIndex <= 0) {
                continue;
            }else if(lastIndex == featureName.length() -1) {
                continue;
            }
            String appName = featureName.substring(0,lastIndex);
            String licensedGroupString = featureName.substring(lastIndex+1);

            if(!licensedGroupString.contentEquals("concurrent") && !licensedGroupString.contentEquals("named")) {
                continue;
            }

            boolean alreadyExist = false;

            // Linear scan of the names collected so far; equality is decided by
            // StringUtilities.areEquivalent.
            for(ValueCollection each : list) {
                String name = (String) each.getValue("AppName");
                if (StringUtilities.areEquivalent(name,appName)) {
                    alreadyExist = true;
                }
            }

            if(alreadyExist) {
                continue;
            }
            ValueCollection outRow = new ValueCollection();
            outRow.SetStringValue("AppName",appName);
            list.add(outRow);
        }
        // With no matches, the returned table has the AppName field but no rows set.
        if (!list.isEmpty()) {
            uniqueFeatures.setRows(list);
        }

        return uniqueFeatures;
    }

    /**
     * Overwrites the counts on every row whose name matches exactly, not only the first one.
     * Nothing is persisted. A miss is only logged.
     */
    public void updateAvailableCount(LicensedGroup licensedGroup) throws Exception {
        String featureName = licensedGroup.getFeatureName();
        boolean updated = false;
        for (ValueCollection valueCollection : licenseInfoTable.getRows()) {
            if (valueCollection.containsKey("FeatureName")) {
                String infoTableFeatureName = (String)valueCollection.getValue("FeatureName");
                if (featureName.equals(infoTableFeatureName)) {
                    valueCollection.SetStringValue("AvailableFeatureCount", licensedGroup.getAvailableLicenses());
                    valueCollection.SetStringValue("InUseFeatureCount", licensedGroup.getInUseLicenses());
                    updated = true;
                }
            }
        }
        if (!updated) {
            LOG.info("Unable to find feature {} in license file", featureName);
        }
    }

    /**
     * Resets every row whose FeatureName contains licenseName as a substring to full availability
     * and zero in use. Only a row that StringUtilities.areEquivalent judges equal to licenseName
     * also queues a CHECK_IN write with count 0. For example, "Designer" resets "Designer_named"
     * but writes nothing for it.
     */
    public void resetLicenseFeatures(String licenseName, String modelType) throws Exception {
        ValueCollectionList rows = licenseInfoTable.getRows();

        for(ValueCollection row : rows) {
            String featureName = (String)row.getValue("FeatureName");
            if(featureName.contains(licenseName)) {
                String totalFeatureCount = row.getStringValue("TotalFeatureCount");
                row.SetStringValue("AvailableFeatureCount", totalFeatureCount);
                row.SetStringValue("InUseFeatureCount", 0);
                if (StringUtilities.areEquivalent(featureName, licenseName)) {
                    final SessionInfo sInfo = new SessionInfo();
                    final String userName = sInfo.GetCurrentUser();
                    User userEntity = UserUtilities.findUser(userName);
                    String pName = (String)row.getValue("ProductName");
                    writeLicenseInfoToDB(pName, modelType, featureName, userEntity, 0L, LicenseTransactionType.CHECK_IN);
                }
            }
        }

    }
}
