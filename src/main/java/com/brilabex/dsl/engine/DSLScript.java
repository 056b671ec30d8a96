/*
 * Holds a named DSL script compiled through the shared Rhino context factory. Compiling first
 * makes sure the expanded scope exists, and getScopeTemplate returns that same shared scope.
 */
package com.brilabex.dsl.engine;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

public final class DSLScript
{
	static final int OPTIMIZATION_LEVEL_COMPILE = 0;
	static final int OPTIMIZATION_LEVEL_INTERPRET = -1;
	private String name = null;
	private Script compiledScript;

	public DSLScript(String name){
		this.name = name;
	}

	public void setScriptContent(String value){
		RhinoContextFactory.getInstance().call((cx) -> {
		    DSLScopeBuilder.createExpandedScope(cx);
		    // The name becomes the source name in error locations, and line numbering starts at 1.
		    compiledScript = cx.compileString(value, name, 1, null);
		    return null;
        });
	}

	public Scriptable getScopeTemplate(Context cx){
		return DSLScopeBuilder.createExpandedScope(cx);
	}

	public Script getCompiledScript(){
		return this.compiledScript;
	}

	public String getName(){
		return this.name;
	}
}
