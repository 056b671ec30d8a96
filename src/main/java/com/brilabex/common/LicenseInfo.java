/*
 * Holds license limits in static state shared across the process. loadLicenseInfo decrypts a
 * built-in payload, parses it as JSON, and fills an evaluation flag and per-type maximum counts.
 * Until a load succeeds, isEvaluation is false and every type is unlimited. If decryption or
 * parsing fails, the method returns false and leaves the state unchanged.
 */
package com.brilabex.common;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexEntityTypes;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.encryption.SecureData;

import java.util.HashMap;

import org.json.JSONObject;

public class LicenseInfo 
{
	public static final String LICENSE_LEVEL = "ZJ64kIc0XWs9a4P0uJ7nJD6VWBgtmfpZYl0bhwgeqCc=";
	
	private static boolean _isEvaluation = false;
	private static HashMap<BrilabexRelationshipTypes, Integer> _maxEntities = new HashMap<BrilabexRelationshipTypes, Integer>();
	
	public static boolean loadLicenseInfo()
	{
		JSONObject jsonLicense = JSONUtilities.createJSON();
		
		// decrypt the license data
		try
		{
			String jsonData = SecureData.decryptBase64("a4a19123a9b90a41cd82a325432acad366990d1b3b41012e4f2cacf2", LICENSE_LEVEL);
			jsonLicense = JSONUtilities.readJSON(jsonData);
		}
		catch (Exception e)
		{
			return false;
		} 
		
		// get the evaluation value
		_isEvaluation = jsonLicense.optBoolean("evaluation", false);
	
		// parse all the props and build up a map
		for (BrilabexEntityTypes entityName : BrilabexEntityTypes.values())
		{
			try
			{
				// An entity type that is absent, holds a value that is not an integer, or has no
				// relationship type of the same name throws here and is skipped, so that type
				// stays unlimited.
				int count = jsonLicense.getInt(entityName.name());
				_maxEntities.put(BrilabexRelationshipTypes.valueOf(entityName.name()), count);
			}
			catch (Exception ex)
			{ }
		}
		
		// we succeeded
		return true;
	}
	
	public static boolean isEvaluation()
	{
		return _isEvaluation;
	}

	public static int getMaxEntities(BrilabexRelationshipTypes entityType)
	{
		if (_maxEntities.containsKey(entityType))
			return _maxEntities.get(entityType); 
		
		// A type with no entry in the map has no limit.
		return Integer.MAX_VALUE;
	}
}
