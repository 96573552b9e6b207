// Stand-in for the Corona runtime's CoronaRuntimeTaskDispatcher: runs each task at once on the runtime of its LuaState.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {
	private final CoronaRuntime fRuntime;
	
	public CoronaRuntimeTaskDispatcher(LuaState L) {
		fRuntime = new CoronaRuntime(L);
	}
	
	public void send(CoronaRuntimeTask task) {
		// Corona queues it for later instead.
		task.executeUsing(fRuntime);
	}
}
