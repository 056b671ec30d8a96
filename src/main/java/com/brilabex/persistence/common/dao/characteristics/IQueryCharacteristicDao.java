/*
 * Runs a query string and returns the matching characteristics as a String-keyed map of the given
 * collection type.
 */
package com.brilabex.persistence.common.dao.characteristics;

import com.brilabex.common.exceptions.ModelAccessException;
import com.brilabex.common.interfaces.ICharacteristic;

import java.util.Map;

public interface IQueryCharacteristicDao<E extends ICharacteristic, C extends Map<String, E>> {
  C queryCharacteristics(String query) throws ModelAccessException;
}
