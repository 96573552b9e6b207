// Stand-in for WeChat Pay's API (a billing service): an HTTP server on 127.0.0.1 at a free port serving
// /pay/unifiedorder and /pay/orderquery as WeChat Pay documents them. It checks each request's sign with
// the merchant key and answers signed XML. Orders stay unpaid (NOTPAY) unless the caller's pay() marks one paid.
package wxpay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import plugin.wx.iap.common.Util;
import plugin.wx.iap.common.WXPayUtil;

public class WxPayServer {
	private static final String[] ORDER_PARAMS = {"appid", "mch_id", "nonce_str", "body", "out_trade_no",
			"total_fee", "spbill_create_ip", "notify_url", "trade_type"};
	
	private static class Order {
		String fee;
		String body;
		boolean paid;
	}
	
	private final Map<String, Order> fOrders = new ConcurrentHashMap<String, Order>();
	private final HttpServer fServer;
	
	public WxPayServer() throws IOException {
		fServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		fServer.createContext("/pay/unifiedorder", exchange -> answer(exchange, true));
		fServer.createContext("/pay/orderquery", exchange -> answer(exchange, false));
		fServer.start();
	}
	
	public String getUrl() {
		return "http://127.0.0.1:" + fServer.getAddress().getPort();
	}
	
	public void pay(String tradeNo) {
		fOrders.get(tradeNo).paid = true;
	}
	
	public void stop() {
		fServer.stop(0);
	}
	
	private void answer(HttpExchange exchange, boolean unifiedOrder) throws IOException {
		Map<String, String> answer = new HashMap<String, String>();
		byte[] body;
		try {
			Map<String, String> request = WXPayUtil.xmlToMap(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			answer.put("return_code", "SUCCESS");
			answer.put("return_msg", "OK");
			answer.put("appid", request.get("appid"));
			answer.put("mch_id", request.get("mch_id"));
			answer.put("nonce_str", WXPayUtil.generateUUID());
			// Only the sign is checked; WeChat Pay also refuses an unknown appid or mch_id.
			String error = !Util.checkSign(request) ? "SIGNERROR" : unifiedOrder ? order(request, answer) : query(request, answer);
			answer.put("result_code", error == null ? "SUCCESS" : "FAIL");
			if (error != null) {
				answer.put("err_code", error);
				answer.put("err_code_des", error);
			}
			body = Util.getSignParamsXmlData(answer).getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			body = "<xml><return_code>FAIL</return_code></xml>".getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
	
	private String order(Map<String, String> request, Map<String, String> answer) {
		for (String name : ORDER_PARAMS) {
			if (request.get(name) == null || request.get(name).isEmpty()) {
				return "LACK_PARAMS";
			}
		}
		String tradeNo = request.get("out_trade_no");
		Order order = fOrders.get(tradeNo);
		if (order == null) {
			order = new Order();
			order.fee = request.get("total_fee");
			order.body = request.get("body");
			fOrders.put(tradeNo, order);
		} else if (order.paid) {
			return "ORDERPAID";
		} else if (!order.fee.equals(request.get("total_fee")) || !order.body.equals(request.get("body"))) {
			return "OUT_TRADE_NO_USED";
		}
		answer.put("trade_type", "APP");
		// WeChat Pay issues its own prepay_id; here it is wx plus the trade number.
		answer.put("prepay_id", "wx" + tradeNo);
		return null;
	}
	
	private String query(Map<String, String> request, Map<String, String> answer) {
		String tradeNo = request.get("out_trade_no");
		Order order = fOrders.get(tradeNo);
		if (order == null) {
			return "ORDERNOTEXIST";
		}
		answer.put("out_trade_no", tradeNo);
		// WeChat Pay's answer for a paid order also carries fields such as transaction_id and
		// total_fee; this one gives only the state.
		answer.put("trade_state", order.paid ? "SUCCESS" : "NOTPAY");
		return null;
	}
}
