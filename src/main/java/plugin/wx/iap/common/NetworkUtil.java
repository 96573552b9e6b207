/*
 * Posts a string body over HTTP and returns the reply body as text, and lists the device's
 * non-loopback IPv4 addresses so that one can be picked by index.
 */
package plugin.wx.iap.common;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

public class NetworkUtil {
	private static final String API_URL = "https://api.mch.weixin.qq.com";
	
	// Posts to the address that the system property plugin.wx.iap.api gives in place of WeChat Pay's API
	public static String httpURLConnectionPost(String url, String data) throws Exception {
		// Only the API_URL prefix is replaced, keeping paths such as /pay/orderquery; with the
		// property unset the url stays as given.
		URL target = new URL(url.replace(API_URL, System.getProperty("plugin.wx.iap.api", API_URL)));
		HttpURLConnection connection = (HttpURLConnection) target.openConnection();
		connection.setRequestMethod("POST");
		// Must be set before getOutputStream, which opens the connection and sends the request.
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(data.getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws on an HTTP error
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			byte[] buffer = new byte[4096];
			for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
				body.write(buffer, 0, count);
			}
		}
		// Decoded as UTF-8 whatever charset the reply declares.
		return body.toString("UTF-8");
	}
	
	// The index-th non-loopback IPv4 address of the device, 127.0.0.1 when there is none
	public static String getOutNetIP(Context context, int index) {
		ArrayList<String> addresses = new ArrayList<String>();
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					// Four address bytes mean IPv4; 16-byte IPv6 addresses are left out.
					if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
						addresses.add(address.getHostAddress());
					}
				}
			}
		} catch (Exception e) {
			return "127.0.0.1";
		}
		// Index 0 is the first IPv4 address found; an index past the end gives the loopback
		// fallback.
		return index < addresses.size() ? addresses.get(index) : "127.0.0.1";
	}
}
