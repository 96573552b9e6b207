/*
 * Payment outcome for Lua; data holds the trade number on success.
 */
package plugin.wx.iap;

public class PayResult extends BaseResult {
	// returnCode:
	/* 
		-99999: Security check error
		-20005: The payment error
	*/
	public String data = "";
}
