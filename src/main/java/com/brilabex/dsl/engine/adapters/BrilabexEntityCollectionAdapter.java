package com.brilabex.dsl.engine.adapters;

import com.brilabex.dsl.engine.DSLProcessor;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.logging.LogUtilities;

import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;

/**
 * read-only script wrapper for a BrilaBex entity collection
 */

public final class BrilabexEntityCollectionAdapter extends NativeJavaObject {

	private static Logger _logger = LogUtilities.getInstance().getScriptLogger(DSLProcessor.class);

	/**
	 * wraps the given entity collection
	 * 
	 * @param scope
	 * @param javaObject
	 * @param staticType
	 */

	BrilabexEntityCollectionAdapter(Scriptable scope, Object javaObject,
			Class staticType) {
		super(scope, javaObject, staticType);
	}

	/**
	 * method to retrieve the entity collection instance
	 * 
	 * @return the entity collection
	 */

	private RootEntityCollection getList() {
		return (RootEntityCollection) javaObject;
	}

	/**
	 * gets the specified value from the collection
	 */

	public Object get(String name, Scriptable start) {

		// get the result object from the list using the name and then wrap it
		Context cx = Context.getCurrentContext();
		try {
			RootEntityCollection entities = getList();
			
			if (ThreadLocalContext.isTraceActive() && _logger.isDebugEnabled()) {
				_logger.debug("Getting entity collection member " + name + " from " + entities.getClass().getSimpleName());
			}
			
			RootEntity entity = entities.get(name);
			// An entity the user may not see is wrapped as null, exactly as if the name were
			// absent.
			if (null != entity && !entity.isVisible()) {
			    entity = null;
			}
			return cx.getWrapFactory().wrap(cx, this, entity, null);
		} catch (Exception e) {
			// throwAsScriptRuntimeEx always throws; the throw keyword only satisfies the
			// compiler's return check.
			throw Context.throwAsScriptRuntimeEx(e);
		}
	}

	public Object get(int index, Scriptable start) {

		// get the result object from the list using the index as name and then wrap it
		Context cx = Context.getCurrentContext();
		try {
			RootEntityCollection entities = getList();

			if (ThreadLocalContext.isTraceActive() && _logger.isDebugEnabled()) {
				_logger.debug("Getting entity collection member " + index + " from " + entities.getClass().getSimpleName());
			}
			
			// The index is turned into a string key. get(0) finds only an entity whose name is
			// "0", not the first member.
			RootEntity entity = entities.get(Integer.toString(index));
			if (null != entity && !entity.isVisible()) {
				entity = null;
			}
			return cx.getWrapFactory().wrap(cx, this, entity, null);
		} catch (Exception e) {
			throw Context.throwAsScriptRuntimeEx(e);
		}
	}

	/**
	 * returns the class name
	 */

	public String getClassName() {
		return "BrilabexThingCollectionObject";
	}

	/**
	 * returns the list of IDS of the collection
	 */

	public Object[] getIds() {
	    // Only visible names are listed, so enumeration agrees with has and get and never exposes
	    // hidden entities.
	    ArrayList<String> entityNames = new ArrayList<String>();
		RootEntityCollection rootEntityCollection = getList();

        Collection<RootEntity> entities = rootEntityCollection.values();

        for (Iterator<RootEntity> iterator = entities.iterator(); iterator.hasNext();) {
            RootEntity entity = iterator.next();
            if (!entity.isVisible()) {
                // End user doesn't have permission to see this entity, so don't add to names
                continue;
            }
            entityNames.add(entity.getName());
            
        }
		return entityNames.toArray();
	}

	/**
	 * checks to see if the given element is a visible member of the collection
	 */

	public boolean has(String name, Scriptable start) {
		boolean hasEntity = false;
		RootEntityCollection rootEntityCollection = getList();
		RootEntity entity = rootEntityCollection.get(name);
        // Present but invisible entities report false, matching get, which returns them as null.
        if (null != entity && entity.isVisible()) { 
            hasEntity = true;
	          
        }
		return hasEntity;
	}

	/**
	 * puts a value into the collection - not allowed
	 */

	public void put(String name, Scriptable start, Object value) {
		// The collection is read-only from scripts; every put fails with a script error.
		throw Context.throwAsScriptRuntimeEx(new Exception(
				"You cannot add to BrilaBex collections"));
	}

	/**
	 * deletes an object from the collection - not allowed
	 * 
	 * @param name
	 */

	public void delete(String name) {
		throw Context.throwAsScriptRuntimeEx(new Exception(
				"You cannot delete from BrilaBex collections"));
	}

	/**
	 * returns the string form of the wrapped collection
	 */

	public String toString() {
		return javaObject.toString();
	}
}
