/*
 * Holds one mapping between an entity member and a storage column: the member's name and Java
 * type, and the column's property name and database type, each set through a setter that rejects
 * null with an IllegalArgumentException.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.types.BaseTypes;

/**
 * This class is a bean-like object designed to associate mappings between entity properties / members and database table columns
 */
public class ModelPropertyBean {
	/**
	 * Fields stay null until their setters run, so any getter can return null on a bean that has
	 * not been fully populated.
	 */
	private String _fieldName;
	private String _propertyName;
	private BaseTypes _dbType;
	private Class<?> _fieldType;
	
	public String getFieldName() {
		return _fieldName;
	}
	public void setFieldName(String fieldName) {
		if(fieldName == null) {
			throw new IllegalArgumentException("fieldName was null");
		}
		this._fieldName = fieldName;
	}
	
	public Class<?> getFieldType() {
		return _fieldType;
	}
	public void setFieldType(Class<?> fieldType) {
		if(fieldType == null) {
			throw new IllegalArgumentException("fieldType was null");
		}
		this._fieldType = fieldType;
	}
	public String getPropertyName() {
		return _propertyName;
	}
	public void setPropertyName(String propertyName) {
		if(propertyName == null) {
			throw new IllegalArgumentException("propertyName was null");
		}
		this._propertyName = propertyName;
	}
	public BaseTypes getDBType() {
		return _dbType;
	}
	public void setDBType(BaseTypes DBType) {
		if(DBType == null) {
			throw new IllegalArgumentException("dbType was null");
		}
		this._dbType = DBType;
	}
}
