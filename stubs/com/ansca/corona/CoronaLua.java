// Stand-in for the Corona runtime's CoronaLua: listener references and events on the stand-in LuaState.
// Listeners are Lua functions.
package com.ansca.corona;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

public final class CoronaLua {
	/**
	 * eventName is ignored; Corona also accepts a table with a method of that name.
	 */
	public static boolean isListener(LuaState L, int index, String eventName) {
		return L.type(index) == LuaType.FUNCTION;
	}
	
	public static int newRef(LuaState L, int index) {
		L.pushValue(index);
		return L.ref(LuaState.REGISTRYINDEX);
	}
	
	public static void deleteRef(LuaState L, int ref) {
		L.unref(LuaState.REGISTRYINDEX, ref);
	}
	
	public static void newEvent(LuaState L, String eventName) {
		L.newTable();
		L.pushString(eventName);
		L.setField(-2, "name");
	}
	
	// Calls the listener with the event on top of the stack, which it pops.
	public static void dispatchEvent(LuaState L, int listenerRef, int numResults) {
		L.rawGet(LuaState.REGISTRYINDEX, listenerRef);
		L.pushValue(-2);
		L.call(1, numResults);
		L.pop(numResults + 1);
	}
}
