package com.brilabex.common.utils;

import java.util.ArrayList;

/** A version of ArrayList that is more friendly to javascript */
public final class ScriptFriendlyArrayList<T> extends ArrayList<T> {

	/** Returns the length of the array list */
	public int getLength() {
		return this.size();
	}
	
	/** Appends an item to the end. Javascript "Array" methods compat. */
	public void push( T value )
    {
        this.add(value);
    }
	
	/** Removes the last item and returns it. Javascript "Array" methods compat. */
    public T pop()
    {
        // On an empty list this throws IndexOutOfBoundsException instead of returning undefined as
        // JavaScript does.
        T value = this.get( this.size() - 1 );
        this.remove( this.size() - 1 );
        return value;
    }
}
