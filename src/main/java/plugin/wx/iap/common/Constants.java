/*
 * Turns WeChat Pay's code words into negative integers that Lua can compare: a word's number is
 * its list's base minus its place in the list, and all four order getters share one list.
 */
package plugin.wx.iap.common;

import java.util.Arrays;
import java.util.List;

public class Constants {
	// Merchant API key
	public static final String API_KEY = "YOUR_API_KEY";
	
	/**
	 * Returned for any word not in the list, null included.
	 */
	private static final int UNKNOWN_CODE = -30000;
	
	// return_code, result_code and err_code of the unified order and the order query: SUCCESS is -10000
	private static final List<String> ORDER_CODES = Arrays.asList("SUCCESS", "ORDERPAID", "ORDERCLOSED", "SYSTEMERROR",
			"OUT_TRADE_NO_USED", "NOAUTH", "NOTENOUGH", "APPID_NOT_EXIST", "MCHID_NOT_EXIST", "APPID_MCHID_NOT_MATCH",
			"LACK_PARAMS", "SIGNERROR", "XML_FORMAT_ERROR", "REQUIRE_POST_METHOD", "POST_DATA_EMPTY", "NOT_UTF8",
			"ORDERNOTEXIST", "FAIL");
	
	// trade_state of the order query: SUCCESS is -20000
	private static final List<String> TRADE_STATES = Arrays.asList("SUCCESS", "REFUND", "NOTPAY", "CLOSED",
			"USERPAYING", "PAYERROR", "REVOKED");
	
	/**
	 * Example: NOTENOUGH is at index 6 of ORDER_CODES, giving -10000 - 6 = -10006; NOTPAY at index
	 * 2 of TRADE_STATES gives -20002.
	 */
	private static int getCode(List<String> codes, int first, String code) {
		int index = codes.indexOf(code);
		return index < 0 ? UNKNOWN_CODE : first - index;
	}
	
	public static int getOrderReturnCode(String code) {
		return getCode(ORDER_CODES, -10000, code);
	}
	
	public static int getOrderResultCode(String code) {
		return getCode(ORDER_CODES, -10000, code);
	}
	
	public static int getOrderErrCode(String code) {
		return getCode(ORDER_CODES, -10000, code);
	}
	
	public static int getOrderQueryCode(String code) {
		return getCode(ORDER_CODES, -10000, code);
	}
	
	public static int getTradeStateCode(String code) {
		return getCode(TRADE_STATES, -20000, code);
	}
}
