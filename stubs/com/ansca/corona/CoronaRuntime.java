// Stand-in for the Corona runtime's CoronaRuntime: the runtime that tasks run on.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaRuntime {
	private final LuaState fLuaState;
	
	CoronaRuntime(LuaState L) {
		fLuaState = L;
	}
	
	public LuaState getLuaState() {
		return fLuaState;
	}
}
