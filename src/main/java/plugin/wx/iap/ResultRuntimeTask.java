/*
 * Each task builds one Lua event from a BaseResult and dispatches it to the listener reference;
 * subclasses add their own fields through pushFields.
 */
package plugin.wx.iap;

import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.LuaState;

// On the Lua side, dispatches an event holding isError and the result's fields to the listener.
abstract class ResultRuntimeTask implements CoronaRuntimeTask {
	private final String fEventName;
	private final BaseResult fResult;
	private final int fListener;
	
	ResultRuntimeTask(String eventName, BaseResult result, int listener) {
		fEventName = eventName;
		fResult = result;
		fListener = listener;
	}
	
	@Override
	public void executeUsing(CoronaRuntime runtime) {
		// With no listener nothing is built, though work that a subclass does before calling this,
		// as InitRuntimeTask does, still happens.
		if (fListener == -1) {
			return;
		}
		LuaState L = runtime.getLuaState();
		CoronaLua.newEvent(L, fEventName);
		L.pushBoolean(fResult.returnCode != 0);
		L.setField(-2, "isError");
		L.pushInteger(fResult.returnCode);
		L.setField(-2, "returnCode");
		pushField(L, "errMessage", fResult.errMessage);
		pushField(L, "exceptionErrorMessage", fResult.exceptionErrorMessage);
		// Runs with the event table on top, so a subclass's setField(-2) writes into it.
		pushFields(L);
		CoronaLua.dispatchEvent(L, fListener, 0);
	}
	
	protected void pushFields(LuaState L) {
	}
	
	protected static void pushField(LuaState L, String name, String value) {
		// A null value leaves the field nil instead of pushing it.
		if (value != null) {
			L.pushString(value);
			L.setField(-2, name);
		}
	}
}
