// Stand-in for JNLua's LuaType: the Lua types that the stand-in LuaState holds.
package com.naef.jnlua;

public enum LuaType {
	/**
	 * JNLua also has LIGHTUSERDATA, USERDATA and THREAD.
	 */
	NIL, BOOLEAN, NUMBER, STRING, TABLE, FUNCTION
}
