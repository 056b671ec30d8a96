/*
 * Defines the permission kinds, each carrying an integer code whose thousands band gives its
 * category: 1000s are run time, 2000s design time and 3000s visibility. The name and code lookups
 * return null or false instead of throwing. The three arrays group the constants by category so
 * callers can loop over one category at a time.
 */
package com.brilabex.security.permissions;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

@BrilabexExtensionApiClass(since = { 6, 6 })
public enum PermissionTypes {

	PropertyRead(1000),
	PropertyWrite(1001),
	ServiceInvoke(1002),
	EventInvoke(1003),
	EventSubscribe(1004),
	Create(2000),
	Read(2001),
	Update(2002),
	Delete(2003),
	Metadata(2004),
	Visibility(3000);
	
	// The category checks test this code against fixed ranges, so a new constant needs a code
	// inside its category's range.
	private int _code;
	
	private PermissionTypes(int code) {
		_code = code;
	}
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public int code() {
		return _code;
	}
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static PermissionTypes fromString(String name){
		try{
			// valueOf throws on an unknown or null name and is case-sensitive, so "propertyRead"
			// gives null.
			return PermissionTypes.valueOf(name);
		} catch (Exception eParse){
			return null;
		}
	}
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static boolean isRunTimePermission(String name){
		try{
			PermissionTypes permission = PermissionTypes.valueOf(name);
			// Example: "ServiceInvoke" maps to 1002, which lies within 1000 to 1004, so the result
			// is true; an unknown name ends in the catch and gives false.
			return isRunTimePermission(permission.code());
		} catch(Exception eParse){
			return false;
		}
	}
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static boolean isRunTimePermission(int code){
		if (code < 1000 || code > 1004){
			return false;
		}
		return true;
	}
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static boolean isDesignTimePermission(String name){
		try{
			PermissionTypes permission = PermissionTypes.valueOf(name);
			return isDesignTimePermission(permission.code());
		} catch(Exception eParse){
			return false;
		}
	}	
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static boolean isDesignTimePermission(int code){
		if (code < 2000 || code > 2004){
			return false;
		}
		return true;
	}
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static boolean isVisibilityPermission(int code){
		if (code < 3000 || code > 3001){
			return false;
		}
		return true;
	}
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static PermissionTypes fromCode(int code){
		// Linear scan of every constant; a code with no constant, such as 1005, returns null.
		for (PermissionTypes type : values()){
			if (type.code() == code){
				return type;
			}
		}
		
		return null;
	}
	
	// The permission filter and append methods loop over these arrays to visit each type of one
	// category.
	public static PermissionTypes[] RUNTIME_PERMISSIONS = new PermissionTypes[]{
		PermissionTypes.PropertyRead,
		PermissionTypes.PropertyWrite,
		PermissionTypes.ServiceInvoke,
		PermissionTypes.EventInvoke,
		PermissionTypes.EventSubscribe
	};
	
	public static PermissionTypes[] DESIGNTIME_PERMISSIONS = new PermissionTypes[]{
		PermissionTypes.Create,
		PermissionTypes.Read,
		PermissionTypes.Update,
		PermissionTypes.Delete,
		PermissionTypes.Metadata
	};
	
	public static PermissionTypes[] VISIBILITY_PERMISSIONS = new PermissionTypes[]{
		PermissionTypes.Visibility
	};
}
