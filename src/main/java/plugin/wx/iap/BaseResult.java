/*
 * Outcome that the runtime tasks send to Lua: a return code and two messages that start empty.
 */
package plugin.wx.iap;

public class BaseResult {
	// returnCode: 0 on success
	public int returnCode;
	public String errMessage = "";
	public String exceptionErrorMessage = "";
	
	public BaseResult() {
		this(0);
	}
	
	public BaseResult(int returnCode) {
		this.returnCode = returnCode;
	}
}
