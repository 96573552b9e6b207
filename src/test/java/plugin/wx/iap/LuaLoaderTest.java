/*
 * Tests the plugin's Lua functions under Robolectric. setUp gets a new library table from
 * Example.require and starts a WxPayServer whose address goes into plugin.wx.iap.api, so the
 * plugin's HTTP posts reach it; tearDown stops it. Checks read the last listener event, the
 * pay_data preferences that hold trade numbers, and the intents the plugin starts. Numbers in
 * events are Doubles, as LuaState here stores them.
 */
package plugin.wx.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.naef.jnlua.LuaState;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import plugin.wx.iap.common.Constants;
import wxpay.WxPayServer;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	private final List<Map<?, ?>> events = Example.events;
	private LuaState L;
	private WxPayServer server;
	
	@Before
	public void setUp() throws Exception {
		L = Example.require();
		server = new WxPayServer();
		System.setProperty("plugin.wx.iap.api", server.getUrl());
	}
	
	@After
	public void tearDown() {
		server.stop();
	}
	
	private Object last(String field) {
		// Throws if no event has arrived yet.
		return events.get(events.size() - 1).get(field);
	}
	
	private SharedPreferences payData() {
		// Mode 0 is MODE_PRIVATE; the tests find trade_no and restore_trade_no here.
		return RuntimeEnvironment.getApplication().getSharedPreferences("pay_data", 0);
	}
	
	private void purchase(String tradeNo, int price) {
		Example.call(L, "purchase", Map.of("productIdentifier", tradeNo, "price", price, "title", "60 gems"));
	}
	
	@Test
	public void requireRegistersTheLibraryAndTheWechatReceiver() {
		Map<?, ?> library = L.toJavaObject(-1, Map.class);
		assertTrue(library.keySet().containsAll(List.of("init", "checkWechatSupport", "loadProducts", "purchase", "restore")));
		assertEquals(true, library.get("canLoadProducts"));
		assertEquals(true, library.get("canMakePurchase"));
		assertEquals(false, library.get("isActive"));
		assertEquals(Build.BRAND, library.get("target"));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")));
	}
	
	@Test
	public void initActivatesTheLibraryAndClearsTradeNumbers() {
		// commit writes at once, so both numbers are present when init runs.
		payData().edit().putString("trade_no", "2026121600101").putString("restore_trade_no", "2026121600101").commit();
		Example.call(L, "init", Example.listener);
		assertEquals("init", last("name"));
		assertEquals(false, last("isError"));
		// isActive is read from the library table, still on top of the stack after call.
		assertEquals(true, L.toJavaObject(-1, Map.class).get("isActive"));
		assertTrue(payData().getAll().isEmpty());
	}
	
	@Test
	public void checkWechatSupportOpensTheStoreUntilWechatIsInstalled() throws Exception {
		Example.call(L, "checkWechatSupport", Example.listener);
		assertEquals(false, last("isWechatSupport"));
		assertEquals("Please install WeChat first.", ShadowToast.getTextOfLatestToast());
		Intent store = Example.nextStarted();
		// The store intent names WeChat's package and is limited to the huawei store that
		// require's meta-data sets.
		assertEquals("market://details?id=com.tencent.mm", store.getDataString());
		assertEquals("com.huawei.appmarket", store.getPackage());
		Example.installWechat();
		Example.call(L, "checkWechatSupport", Example.listener);
		assertEquals(true, last("isWechatSupport"));
		assertNull(Example.nextStarted());
	}
	
	@Test
	public void loadProductsSignsInThroughWechatAfterInit() throws Exception {
		Example.installWechat();
		Example.call(L, "loadProducts", null, Example.listener);
		assertNull(Example.nextStarted());
		Example.call(L, "init", Example.listener);
		Example.call(L, "loadProducts", null, Example.listener);
		assertEquals("snsapi_userinfo", Example.nextStarted().getStringExtra("_wxapi_sendauth_req_scope"));
		// A null openId arrives as an error productList event.
		Example.newIntent(1, "openId", null);
		assertEquals("productList", last("name"));
		assertEquals(true, last("isError"));
		Example.newIntent(1, "openId", "o6_bmjrPTlm6");
		assertEquals("o6_bmjrPTlm6", last("openId"));
		events.clear();
		// With an openId already known, loadProducts answers at once and starts nothing.
		Example.call(L, "loadProducts", null, Example.listener);
		assertEquals("o6_bmjrPTlm6", last("openId"));
		assertNull(Example.nextStarted());
	}
	
	@Test
	public void purchaseSendsASignedPayReqAfterInit() throws Exception {
		Example.installWechat();
		purchase("2026121600100", 600);
		assertNull(Example.nextStarted());
		Example.call(L, "init", Example.listener);
		purchase("2026121600100", 600);
		PayReq req = new PayReq();
		// fromBundle reads back the PayReq that the plugin put in the started intent's extras.
		req.fromBundle(Example.nextStarted().getExtras());
		// WxPayServer's prepay_id is wx plus the trade number, tying the request to the server's
		// answer.
		assertEquals("wx2026121600100", req.prepayId);
		// The sign covers the six fields in key order plus the API key, built the way Util.getSign
		// builds it.
		String signed = "appid=" + req.appId + "&noncestr=" + req.nonceStr + "&package=Sign=WXPay&partnerid=" + req.partnerId
				+ "&prepayid=" + req.prepayId + "&timestamp=" + req.timeStamp + "&key=" + Constants.API_KEY;
		byte[] digest = MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8));
		assertEquals(String.format("%032X", new BigInteger(1, digest)), req.sign);
		Example.newIntent(8, "errCode", -2);
		assertEquals("storeTransaction", last("name"));
		// Lua numbers come back as Doubles, so errCode -2 reads as -2.0.
		assertEquals(-2.0, last("returnCode"));
	}
	
	@Test
	public void purchaseAnswersErrors() throws Exception {
		Example.call(L, "init", Example.listener);
		// Without price the server's parameter check fails with LACK_PARAMS, which reaches Lua as
		// -10010.
		Example.call(L, "purchase", Map.of("productIdentifier", "2026121600100", "title", "60 gems"));
		assertEquals((double) Constants.getOrderErrCode("LACK_PARAMS"), last("returnCode"));
		assertEquals("LACK_PARAMS", last("errMessage"));
		// Answers SUCCESS with a sign of 0, which no 32-digit MD5 sign equals, so the plugin
		// reports -99999.
		HttpServer forger = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		forger.createContext("/", exchange -> {
			byte[] body = "<xml><return_code>SUCCESS</return_code><sign>0</sign></xml>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		forger.start();
		System.setProperty("plugin.wx.iap.api", "http://127.0.0.1:" + forger.getAddress().getPort());
		purchase("2026121600100", 600);
		assertEquals(-99999.0, last("returnCode"));
		assertEquals("Check sign failed.", last("errMessage"));
		forger.stop(0);
		// With the forger stopped the post fails, which the plugin reports as -1.
		purchase("2026121600100", 600);
		assertEquals(-1.0, last("returnCode"));
	}
	
	@Test
	public void purchaseOfAUsedTradeNumberQueriesTheOrder() throws Exception {
		Example.installWechat();
		Example.call(L, "init", Example.listener);
		purchase("2026121600100", 600);
		Example.nextStarted();
		// The server refuses the used number at a new price; the plugin then orders the number
		// ending 101 and keeps it in trade_no.
		purchase("2026121600100", 900);
		assertEquals("2026121600101", payData().getString("trade_no", null));
		assertEquals("wx2026121600101", Example.nextStarted().getStringExtra("_wxapi_payreq_prepayid"));
		server.pay("2026121600101");
		// Once that order is paid, buying again returns its number as data without error.
		purchase("2026121600100", 900);
		assertEquals(false, last("isError"));
		assertEquals("2026121600101", last("data"));
		Example.call(L, "init", Example.listener);
		// After a new init, the same steps with the number ending 109 end in -20002, NOTPAY's
		// code.
		purchase("2026121600109", 600);
		purchase("2026121600109", 900);
		assertEquals((double) Constants.getTradeStateCode("NOTPAY"), last("returnCode"));
	}
	
	@Test
	public void restoreQueriesTheOrderAndTheNextNumbers() {
		Example.call(L, "init", Example.listener);
		purchase("2026121600100", 600);
		// The order ending 100 is still unpaid and restore has moved on to the one ending 101,
		// which the server never got: the event carries -10016, ORDERNOTEXIST's code, and 101 is
		// kept in restore_trade_no.
		Example.call(L, "restore", "2026121600100");
		assertEquals("2026121600101", payData().getString("restore_trade_no", null));
		assertEquals("restore", last("name"));
		assertEquals((double) Constants.getOrderQueryCode("ORDERNOTEXIST"), last("returnCode"));
		server.pay("2026121600100");
		Example.call(L, "init", Example.listener);
		// init cleared restore_trade_no, so restore starts again from the order ending 100, now
		// paid, and returns it as data.
		Example.call(L, "restore", "2026121600100");
		assertEquals(false, last("isError"));
		assertEquals("2026121600100", last("data"));
		server.stop();
		// With the server stopped the query fails and restore reports -1.
		Example.call(L, "restore", "2026121600100");
		assertEquals(-1.0, last("returnCode"));
	}
}
