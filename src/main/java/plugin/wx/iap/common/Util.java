/*
 * Signs parameter maps the WeChat Pay MD5 way, wraps them as XML, and checks a parsed reply's sign
 * by recomputing it.
 */
package plugin.wx.iap.common;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

public class Util {
	// WeChat Pay's MD5 signature: the non-empty parameters but sign, sorted by name, then the API key
	public static String getSign(Map<String, String> params) throws Exception {
		StringBuilder builder = new StringBuilder();
		// TreeMap sorts by key, so {b=2, a=1, c=} yields a=1&b=2& before key=; c is skipped as
		// empty, and sign never counts.
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			if (!entry.getKey().equals("sign") && entry.getValue() != null && !entry.getValue().isEmpty()) {
				builder.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
			}
		}
		builder.append("key=").append(Constants.API_KEY);
		byte[] digest = MessageDigest.getInstance("MD5").digest(builder.toString().getBytes(StandardCharsets.UTF_8));
		// %032X gives 32 uppercase hex digits, restoring leading zeros that BigInteger drops.
		return String.format("%032X", new BigInteger(1, digest));
	}
	
	public static String getSignParamsXmlData(Map<String, String> params) throws Exception {
		// Changes the caller's map by adding sign; since getSign skips sign, signing the same map
		// again gives the same value.
		params.put("sign", getSign(params));
		StringBuilder builder = new StringBuilder("<xml>");
		for (Map.Entry<String, String> entry : params.entrySet()) {
			builder.append('<').append(entry.getKey()).append("><![CDATA[").append(entry.getValue())
					.append("]]></").append(entry.getKey()).append('>');
		}
		return builder.append("</xml>").toString();
	}
	
	public static boolean checkSign(Map<String, String> params) throws Exception {
		// A reply without sign gives false, as equals(null) does.
		return getSign(params).equals(params.get("sign"));
	}
}
