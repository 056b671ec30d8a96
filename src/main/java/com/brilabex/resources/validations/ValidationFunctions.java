/*
 * Validates a string value against a named base type and exposes this as a service. The base type
 * must be present and must appear in the platform's base type list. It is then normalised to a
 * capitalised form that picks a validator. Only the schedule type has a validator, which checks
 * the value as a Quartz cron expression. Every other outcome ends in a bad-request
 * InvalidRequestException.
 */
package com.brilabex.resources.validations;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.resources.Resource;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.types.BaseTypes;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.quartz.CronExpression;
import org.slf4j.Logger;

public class ValidationFunctions extends Resource
{
	private static final String MISSING_BASETYPE_ERROR_MSG = "Must supply a base type for Validation";
	private static Logger APP_LOGGER = LogUtilities.getInstance().getApplicationLogger(ValidationFunctions.class);

	public ValidationFunctions()
	{
		
	}
	
	@BrilabexServiceDefinition(name = "ValidateByBaseType", description = "Validates the input value based on the base type", category = "Validations")
    @BrilabexServiceResult(name = "result", description = "Result", baseType = "BOOLEAN")
	public Boolean ValidateByBaseType(		
			@BrilabexServiceParameter(name = "baseType", description = "The BaseType associated with the value", baseType = "BASETYPENAME", aspects = 
			{ "isRequired:true" }) String baseType,
			@BrilabexServiceParameter(name = "value", description = "The value that requires validation", baseType = "STRING", aspects = 
			{ "isRequired:true" }) String value)
					throws Exception
	{
		if(StringUtilities.isNullOrEmpty(baseType))
		{
			throw new InvalidRequestException(MISSING_BASETYPE_ERROR_MSG, RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		
		ArrayList<String> baseTypesList = BaseTypes.GetBaseTypeList();
    	// Membership is tested on the upper-cased name, so callers may pass the type in any letter
    	// case, for example schedule or Schedule.
    	if (!baseTypesList.contains(baseType.toUpperCase())) 
    	{
    		throw new InvalidRequestException("The base type " + baseType + " is not valid", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
    	}
    	
    	// Capitalize the first character
    	String bsType = StringUtils.capitalize(baseType.toLowerCase());
		
		// The lower-then-capitalise step turns SCHEDULE into Schedule. A listed type with no case
		// here, such as STRING becoming String, falls through to the not-supported exception
		// below.
		switch (bsType)
		{
			case "Schedule":
				return validateCronExpression(value);
		}
    	
    	throw new InvalidRequestException("The base type " + baseType + " is valid but not supported for validation", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
	}
	
	
	public boolean validateCronExpression(String cron) 
	{

        try 
        {
            // Quartz reports a malformed expression as false rather than throwing. The catch turns
            // any exception it does raise into a logged warning and a false result.
            return CronExpression.isValidExpression(cron);
        }
        catch (Exception e)
        {
            APP_LOGGER.warn("Invalid cron expression: " + cron);
            return false;
        }

    }
}
