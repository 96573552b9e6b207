/*
 * Sends the productList event with the result's openId, which is left out when it is null.
 */
package plugin.wx.iap;

import com.naef.jnlua.LuaState;

public class ProductListRuntimeTask extends ResultRuntimeTask {
	private final ProductResult fResult;
	
	public ProductListRuntimeTask(ProductResult result, int listener) {
		super("productList", result, listener);
		fResult = result;
	}
	
	@Override
	protected void pushFields(LuaState L) {
		pushField(L, "openId", fResult.openId);
	}
}
