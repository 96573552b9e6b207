/*
 * Sets isActive on the library table to whether init's returnCode was 0, then sends the init
 * event.
 */
package plugin.wx.iap;

import com.ansca.corona.CoronaRuntime;
import com.naef.jnlua.LuaState;

public class InitRuntimeTask extends ResultRuntimeTask {
	private final boolean fActive;
	private final int fLibRef;
	
	public InitRuntimeTask(BaseResult result, int listener, int libRef) {
		super("init", result, listener);
		fActive = result.returnCode == 0;
		fLibRef = libRef;
	}
	
	@Override
	public void executeUsing(CoronaRuntime runtime) {
		LuaState L = runtime.getLuaState();
		L.rawGet(LuaState.REGISTRYINDEX, fLibRef);
		L.pushBoolean(fActive);
		L.setField(-2, "isActive");
		// Pops the library table, restoring the stack before the event is built.
		L.pop(1);
		super.executeUsing(runtime);
	}
}
