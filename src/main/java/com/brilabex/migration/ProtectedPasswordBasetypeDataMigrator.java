package com.brilabex.migration;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.security.encryption.SecureShared;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.PasswordPrimitive;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Data migrator for rows from versions without the protected password basetype. Each password
 * field is decrypted with SecureShared and replaced by the encrypted value of a PasswordPrimitive.
 * Nested InfoTable rows are migrated recursively and in place.
 */
public class ProtectedPasswordBasetypeDataMigrator extends DataMigratorBase
{
	private static final Logger _logger = LogUtilities.getInstance().getApplicationLogger(ProtectedPasswordBasetypeDataMigrator.class.getName());
	
	private static final String MIGRATOR_NAME = "Protected Password Basetype Migrator";
	
	ProtectedPasswordBasetypeDataMigrator()
    {
	}

	@Override
	public String getMigratorName()
	{
		return MIGRATOR_NAME;
	}
	
	@Override
	public boolean shouldMigrateGivenVersion(Version version)
	{
		// True for any version below the introducing versions listed in Version, and also when a
		// component is non-numeric.
		boolean shouldMigrate = !Version.isProtectedPasswordBasetypeSupported(version);
		if(_logger.isInfoEnabled() && shouldMigrate)
			_logger.info("[{}] detected that version [{}] should be migrated.", MIGRATOR_NAME, version.toString());
		return shouldMigrate;
	}
	

	@Override
	public void doMigration(JSONObject itemJSONObj, DataShapeDefinition dsd, String universalFlags) throws Exception
	{
		// Universal flags are not expected for data that needs this migration
		if(StringUtilities.isNotBlank(universalFlags))
		{
			// This check is outside the try, so this exception reaches the caller. Failures inside
			// the try are logged and rethrown.
			throw new InvalidRequestException("Universal flags did not exist for the version imported", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		try
		{
			if(itemJSONObj != null)
			{
				// A null dsd throws here; the exception is caught below, logged and rethrown.
				for(FieldDefinition field : dsd.getFields().values())
				{
					if(BaseTypes.PASSWORD.equals(field.getBaseType()))
					{
						Object oValue = itemJSONObj.opt(field.getName());
						// Absent fields and JSON null values are left as they are.
						if(oValue != null && oValue != JSONObject.NULL)
						{
							// The stored value must be a String. Anything else throws; the catch
							// below then stops the rest of this row, and fields already migrated
							// keep their new values.
							String decryptedValue = SecureShared.decrypt((String)oValue);
							PasswordPrimitive plainTextValue = new PasswordPrimitive(decryptedValue);
							String encryptedValue = plainTextValue.getEncryptedValue();
							itemJSONObj.put(field.getName(), encryptedValue);
							
							//Primary key fields are migrated as well, but they are reported in the log.
							if(field.getAspects().containsKey("isPrimaryKey"))
							{
								_logger.warn("Migrated primary key field for DataShapeDefinition {} with field named {}", dsd.getName(), field.getName());
							}
						}
					}
					else if(BaseTypes.INFOTABLE.equals(field.getBaseType()))
					{
						Object oValue = itemJSONObj.opt(field.getName());
						// Non-object InfoTable values are skipped without change.
						if(oValue != null && oValue != JSONObject.NULL && oValue instanceof JSONObject)
						{
							JSONObject itJSON = (JSONObject)oValue;
							// With org.json, a missing or non-object dataShape makes getJSONObject
							// throw JSONException, which is caught and logged below.
							JSONObject jsonDataShape = itJSON.getJSONObject("dataShape");
							if(jsonDataShape == null)
								throw new IllegalStateException("The InfoTable json did not contain a datashape");
							DataShapeDefinition dataShapeWithPwdFields = DataShapeDefinition.fromJSON(jsonDataShape, new SerializationOptions(new SerializationOption[0]));
							
							//Only nested InfoTables whose DataShape has password fields are migrated.
							if(DataMigrationProcessor.getInstance().hasPasswordFields(dataShapeWithPwdFields))
							{
								JSONArray itJSONRows = itJSON.optJSONArray("rows");
								if(itJSONRows != null)
								{
									final int nRows = itJSONRows.length();
									for(int rowNo = 0; rowNo < nRows; rowNo++)
									{
										// migrating the nested JSON.
										JSONObject itJSONRow = itJSONRows.getJSONObject(rowNo);
										// The row is migrated in place.
										doMigration(itJSONRow, dataShapeWithPwdFields, universalFlags);
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// The error is logged and passed on: the row may be partly migrated.
			_logger.error("Failed to migrate the jsonRow");
			LogUtilities.logExceptionDetails(this.getClass(), e);
			throw e;
		}
	}

}
