/*
 * Sends a PayResult as a storeTransaction event carrying its data; the package-private constructor
 * lets RestoreInfoRuntimeTask reuse it under another event name.
 */
package plugin.wx.iap;

import com.naef.jnlua.LuaState;

public class StoreTransactionRuntimeTask extends ResultRuntimeTask {
	private final PayResult fResult;
	
	public StoreTransactionRuntimeTask(PayResult result, int listener) {
		this("storeTransaction", result, listener);
	}
	
	StoreTransactionRuntimeTask(String eventName, PayResult result, int listener) {
		super(eventName, result, listener);
		fResult = result;
	}
	
	@Override
	protected void pushFields(LuaState L) {
		pushField(L, "data", fResult.data);
	}
}
