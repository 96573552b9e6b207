/*
 * Sends a wxCheck event carrying isWechatSupport; its fresh BaseResult has code 0, so isError is
 * always false.
 */
package plugin.wx.iap;

import com.naef.jnlua.LuaState;

public class WechatCheckRuntimeTask extends ResultRuntimeTask {
	private final boolean fWechatSupport;
	
	public WechatCheckRuntimeTask(boolean isWechatSupport, int listener) {
		super("wxCheck", new BaseResult(), listener);
		fWechatSupport = isWechatSupport;
	}
	
	@Override
	protected void pushFields(LuaState L) {
		L.pushBoolean(fWechatSupport);
		L.setField(-2, "isWechatSupport");
	}
}
