package com.brilabex.diff;

/**
 * An object that can report how another object of its kind differs from it.
 */
public interface IDiffableObject
{
	/**
	 * The changes that turn this object into other: ADD for what only other has, REMOVE for what
	 * only this has, CHANGE for what both have with different values. Never null; empty when
	 * nothing differs or when other is not comparable.
	 */
	DifferenceCollection getDifferences(IDiffableObject other);
}
