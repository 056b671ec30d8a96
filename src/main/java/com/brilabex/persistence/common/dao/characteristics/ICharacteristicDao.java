/*
 * Access to one owner's single characteristic: read, replace, create (returning the result) and
 * delete, failing with ModelAccessException.
 */
package com.brilabex.persistence.common.dao.characteristics;

import com.brilabex.common.exceptions.ModelAccessException;
import com.brilabex.common.interfaces.ICharacteristic;
import com.brilabex.entities.EntityReference;

public interface ICharacteristicDao<T extends ICharacteristic> {
  EntityReference getOwner() throws ModelAccessException;

  T get() throws ModelAccessException;

  void put(T characteristic) throws ModelAccessException;

  T create(T characteristic) throws ModelAccessException;

  void delete() throws ModelAccessException;
}
