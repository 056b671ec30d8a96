/*
 * Holds two string constants, "Added" and "Edited", declared in one statement.
 */
package com.brilabex.collaboration;

public class CollaborationConstants 
{
	public final static String ADDED = "Added", EDITED = "Edited";
	
}
