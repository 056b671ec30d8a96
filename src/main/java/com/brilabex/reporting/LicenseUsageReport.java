/*
 * Builds a one-row snapshot of who produced a license report, when, on which host and hardware
 * address, the platform version, and the licensing subsystem's usage data, and converts it to JSON
 * and to an InfoTable. generate fills every field from live sources, while fromJSON fills them
 * from an object written by toJSON under the same keys, so the two must stay in step. toJSON and
 * toInfoTable read the fields directly and need generate or fromJSON to have run first.
 */
package com.brilabex.reporting;

import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.LongPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseUsageReport extends EncryptedJSONReport {

    private String userName;
    private DateTime dateGenerated;
    private String localHostName;
    private String localHardwareAddress;
    private String brilabexVersion;
    /**
     * Holds the licensing subsystem's usage table in serialized JSON form; toInfoTable expects it
     * to contain a rows array.
     */
    private JSONObject licenseUsageData;
    private static final String USER_NAME_KEY = "userName";
    private static final String DATE_GENERATED_KEY = "dateGenerated";
    private static final String LOCALHOST_NAME_KEY = "localHostName";
    private static final String LOCAL_HARDWARE_ADDRESS_KEY = "localHardwareAddress";
    private static final String BRILABEX_VERSION_KEY = "brilabexVersion";
    private static final String LICENSE_USAGE_DATA = "licenseUsageData";

    public LicenseUsageReport(){
        super(LicenseUsageReport.class.getSimpleName());
    }

    @Override
    public String writeReport() throws Exception {
        return super.writeReport();
    }

    @Override
    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(USER_NAME_KEY, userName);
        // Joda's toString writes an ISO 8601 timestamp with offset, the form fromJSON parses back
        // with new DateTime(String); a null dateGenerated throws a NullPointerException here.
        jsonObject.put(DATE_GENERATED_KEY, dateGenerated.toString());
        jsonObject.put(LOCALHOST_NAME_KEY, localHostName);
        jsonObject.put(LOCAL_HARDWARE_ADDRESS_KEY, localHardwareAddress);
        jsonObject.put(BRILABEX_VERSION_KEY, brilabexVersion);
        // The usage data is nested as an object, not a string; org.json drops a key whose value is
        // null, and fromJSON would then fail in getJSONObject.
        jsonObject.put(LICENSE_USAGE_DATA, licenseUsageData);
        return jsonObject;
    }

    @Override
    public void generate() throws Exception {
        // The name comes from the security context bound to the calling thread, so the report
        // records whoever runs generate.
        userName = ThreadLocalContext.getSecurityContext().getName();
        dateGenerated = new DateTime();
        // super is needed here: this class overrides getLocalHostName and getLocalHardwareAddress
        // to return the stored fields, so calling them on this would return the still-unset values
        // instead of asking the superclass.
        localHostName = super.getLocalHostName();
        localHardwareAddress = super.getLocalHardwareAddress();
        brilabexVersion = PlatformSubsystem.getSubsystemInstance().GetBrilabexVersion();
        // An empty option array means the usage table is serialized with no options.
        SerializationOptions serializationOptions = new SerializationOptions(new SerializationOption[0]);
        licenseUsageData =  LicensingSubsystem.getSubsystemInstance().GetLicenseUsageData().toJSON(serializationOptions);
    }

    public static LicenseUsageReport fromJSON(JSONObject jsonObject) throws Exception {
        LicenseUsageReport licenseUsageReport = new LicenseUsageReport();
        // getString and getJSONObject throw a JSONException when their key is missing, so a stored
        // report must carry all six keys.
        licenseUsageReport.setUserName(jsonObject.getString(USER_NAME_KEY));
        licenseUsageReport.setDateGenerated(new DateTime(jsonObject.getString(DATE_GENERATED_KEY)));
        licenseUsageReport.setLocalHostName(jsonObject.getString(LOCALHOST_NAME_KEY));
        licenseUsageReport.setLocalHardwareAddress(jsonObject.getString(LOCAL_HARDWARE_ADDRESS_KEY));
        licenseUsageReport.setBrilabexVersion(jsonObject.getString(BRILABEX_VERSION_KEY));
        licenseUsageReport.setLicenseUsageData(jsonObject.getJSONObject(LICENSE_USAGE_DATA));
        return licenseUsageReport;
    }

    @Override
    public InfoTable toInfoTable() throws Exception {
        InfoTable infoTable = new InfoTable();

        InfoTable licenseUsageInfoTable = new InfoTable();
        // Each row must hold all eight fields below with values convertible to the stated types;
        // one missing field or bad value throws and no table is returned, while an empty rows
        // array gives an empty nested table.
        JSONArray rows = licenseUsageData.getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            ValueCollection valueCollection = new ValueCollection();
            valueCollection.put("LicenseModel", new StringPrimitive(rows.getJSONObject(i).getString("LicenseModel")));
            valueCollection.put("TransactionType", new IntegerPrimitive(rows.getJSONObject(i).getInt("TransactionType")));
            valueCollection.put("ProductName", new StringPrimitive(rows.getJSONObject(i).getString("ProductName")));
            valueCollection.put("InUseFeatureCount", new LongPrimitive(rows.getJSONObject(i).getLong("InUseFeatureCount")));
            valueCollection.put("UsageID", new IntegerPrimitive(rows.getJSONObject(i).getInt("UsageID")));
            valueCollection.put("FeatureName", new StringPrimitive(rows.getJSONObject(i).getString("FeatureName")));
            valueCollection.put("source", new StringPrimitive(rows.getJSONObject(i).getString("source")));
            valueCollection.put("timestamp", new LongPrimitive(rows.getJSONObject(i).getLong("timestamp")));
            licenseUsageInfoTable.addRow(valueCollection);
        }

        // The outer table has exactly one row, with the per-usage table nested in its
        // licenseUsageData column.
        ValueCollection valuesCollection = new ValueCollection();
        valuesCollection.put("userName", new StringPrimitive(userName));
        valuesCollection.put("dateGenerated", new DatetimePrimitive(dateGenerated));
        valuesCollection.put("localHostName", new StringPrimitive(localHostName));
        valuesCollection.put("localHardwareAddress", new StringPrimitive(localHardwareAddress));
        valuesCollection.put("brilabexVersion", new StringPrimitive(brilabexVersion));
        valuesCollection.put("licenseUsageData", new InfoTablePrimitive(licenseUsageInfoTable));
        infoTable.addRow(valuesCollection);
        return infoTable;
    }

    public JSONObject getLicenseUsageData() {
        return licenseUsageData;
    }

    public void setLicenseUsageData(JSONObject licenseUsageData) {
        this.licenseUsageData = licenseUsageData;
    }

    public Object getDateGenerated() {
        return dateGenerated;
    }

    public void setDateGenerated(DateTime dateGenerated) {
        this.dateGenerated = dateGenerated;
    }

    public Object getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Object getBrilabexVersion() {
        return brilabexVersion;
    }

    public void setBrilabexVersion(String brilabexVersion) {
        this.brilabexVersion = brilabexVersion;
    }

    /**
     * Returns the stored value, so a report rebuilt by fromJSON keeps the host it was generated on
     * rather than the current one.
     */
    @Override
    public String getLocalHostName() {
        return localHostName;
    }

    public void setLocalHostName(String localHostName) {
        this.localHostName = localHostName;
    }

    @Override
    public String getLocalHardwareAddress() {
        return localHardwareAddress;
    }

    public void setLocalHardwareAddress(String localHardwareAddress) {
        this.localHardwareAddress = localHardwareAddress;
    }
}
