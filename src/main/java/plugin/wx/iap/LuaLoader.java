/*
 * Exposes a Lua library (init, checkWechatSupport, loadProducts, purchase, restore) that drives
 * WeChat login and in-app payment for a Corona app. invoke registers the functions and hooks an
 * activity new-intent handler and a broadcast receiver. init stores the storeTransaction listener
 * and marks setup done; loadProducts and purchase refuse to run before it. A purchase posts a
 * signed unified order, then hands a signed PayReq to the WeChat app, whose answer comes back
 * through the new-intent handler. Unclear orders are checked with an order query that can retry
 * under an incremented trade number kept in the pay_data preferences, and every result reaches Lua
 * as a task sent through the shared dispatcher.
 */
package plugin.wx.iap;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import plugin.wx.iap.common.Constants;
import plugin.wx.iap.common.NetworkUtil;
import plugin.wx.iap.common.Util;
import plugin.wx.iap.common.WXPayUtil;

public class LuaLoader implements JavaFunction {
	private static String TAG = "Corona.LuaLoader";
	
	/**
	 * Event name a Lua listener must handle for init to keep it as fListener.
	 */
	private static final String EVENT_NAME = "storeTransaction";
	
	/**
	 * Registry reference to the productList listener; -1 means none, and loadProducts frees the
	 * old reference before taking a new one.
	 */
	private int fProductListener = -1;
	
	/**
	 * Created on each invoke from the Lua state; results from this class reach Lua as tasks sent
	 * through it.
	 */
	private CoronaRuntimeTaskDispatcher fDispatcher;
	/**
	 * Set only by a successful init; loadProducts and purchase return early while it is false.
	 */
	private boolean fSetupSuccessful;
	/**
	 * Registry reference to the library table, taken in invoke and handed to InitRuntimeTask.
	 */
	private int fLibRef;
	/**
	 * Reference to the storeTransaction listener from init; it receives purchase, order query and
	 * payment-intent results.
	 */
	private int fListener;
	
	/**
	 * Cached once an authorization result carries an openId, so later loadProducts calls answer at
	 * once without a new auth request.
	 */
	private String fOpenId;
	private IWXAPI fApi;
	private CoronaActivity.OnNewIntentResultHandler fHandler;
	private BroadcastReceiver fReceiver;
	
	/**
	 * The out_trade_no in use; purchase and restore reset it, and updateTradeNo advances it on
	 * each retry.
	 */
	private String fTradeNo;
	/**
	 * The last purchase's parameters, kept so orderQuery can rerun tryPurchase for the same
	 * product under a new trade number.
	 */
	private String fProductPrice;
	private String fProductBody;
	private String fProductDetail;
	private String fProductAttach;
	
	/**
	 * Fails fast when no Corona activity exists, since invoke, init and initTradeNoData all need
	 * one.
	 */
	public LuaLoader() {
		if (CoronaEnvironment.getCoronaActivity() == null) {
			throw new IllegalArgumentException("Activity cannot be null.");
		}
		fListener = -1;
		fHandler = null;
		fReceiver = null;
	}
	
	private boolean initSuccessful() {
		return fSetupSuccessful;
	}
	
	@Override
	public int invoke(LuaState L) {
		Log.d(TAG, "INVOKE");
		// A new dispatcher for each load ties result tasks to this Lua state, and setup is reset
		// so init must be called again.
		fDispatcher = new CoronaRuntimeTaskDispatcher(L);
		fSetupSuccessful = false;
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new InitWrapper(),
				new CheckWechatSupportWrapper(),
				new LoadProductsWrapper(),
				new PurchaseWrapper(),
				new RestoreWrapper()
		};
		// Argument 1 is the library name given to require; register leaves the library table on
		// top of the stack, which the next steps rely on.
		String libName = L.toString(1);
		L.register(libName, luaFunctions);
		
		// Duplicating the table first keeps one copy on the stack: ref pops the copy into the
		// registry, and each setField(-2, ...) below then writes into the remaining table.
		L.pushValue(-1);
		fLibRef = L.ref(LuaState.REGISTRYINDEX);
		
		// Set the field "canLoadProducts" to true.
		L.pushBoolean(true);
		L.setField(-2, "canLoadProducts");
		
		// Set the field "canMakePurchase" to true.
		L.pushBoolean(true);
		L.setField(-2, "canMakePurchase");
		
		// Set the field "isActive" to false.
		L.pushBoolean(false);
		L.setField(-2, "isActive");
		
		// Push the plugin target platform
		L.pushString(Build.BRAND);
		L.setField(-2, "target");
		
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity != null) {
			// Results from the WeChat app arrive as new intents; resultType values other than the
			// two handled below are ignored.
			fHandler = new CoronaActivity.OnNewIntentResultHandler() {
				@Override
				public void onHandleNewIntentResult(Intent intent) {
					int resultType = intent.getIntExtra("resultType", -1);
					Log.d(TAG, "resultType = "+resultType);
					// 1: authorization result
					if (resultType == 1) {
						fOpenId = intent.getStringExtra("openId");
						if (fOpenId != null) {
							Log.d(TAG, "user_openId = "+fOpenId+", length = "+fOpenId.length());
							// Code 0 with the openId, or -1 without one, goes to the productList
							// listener that loadProducts saved.
							ProductResult result = new ProductResult(0, fOpenId);
							ProductListRuntimeTask task = new ProductListRuntimeTask(result, fProductListener);
							fDispatcher.send(task);
						} else {
							ProductResult result = new ProductResult(-1, null);
							ProductListRuntimeTask task = new ProductListRuntimeTask(result, fProductListener);
							fDispatcher.send(task);
						}
					// 8: payment result
					} else if (resultType == 8) {
						// errCode defaults to -1 when the intent lacks it.
						PayResult result = new PayResult();
						result.returnCode = intent.getIntExtra("errCode", -1);
						result.errMessage = intent.getStringExtra("errStr");
						StoreTransactionRuntimeTask task = new StoreTransactionRuntimeTask(result, fListener);
						fDispatcher.send(task);
					}
				}
			};
			activity.registerNewIntentResultHandler(fHandler);
			
			// fApi is set only here, so init reports failure if no activity existed at load time.
			fApi = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID", true);
			fApi.registerApp("YOUR_WECHAT_APP_ID");
			
			// 将该app注册到微信
			fReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					fApi.registerApp("YOUR_WECHAT_APP_ID");
				}
			};
			activity.registerReceiver(fReceiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
		}
		// Returns the library table left on the stack as the value of require.
		return 1;
	}
	
	public int init(LuaState L) {
		// Argument 1 is kept only if it is a storeTransaction listener; otherwise fListener keeps
		// its earlier value.
		if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
			fListener = CoronaLua.newRef(L, 1);
		}
		
		// fApi is null when invoke found no activity; the failure is still reported through
		// InitRuntimeTask, with code -1.
		if (CoronaEnvironment.getCoronaActivity() == null || fApi == null) {
			Log.w(TAG, "Activity ro api cannot be null.");
			BaseResult result = new BaseResult(-1);
			result.exceptionErrorMessage = "Activity ro api cannot be null.";
			InitRuntimeTask task = new InitRuntimeTask(result, fListener, fLibRef);
			fDispatcher.send(task);
		} else {
			fSetupSuccessful = true;
			BaseResult result = new BaseResult(0);
			InitRuntimeTask task = new InitRuntimeTask(result, fListener, fLibRef);
			fDispatcher.send(task);
		}
		// Clearing the stored trade numbers means the next purchase or restore starts from the
		// identifier its caller passes.
		initTradeNoData();
		return 0;
	}
	
	private void sendAuth() {
		// state is "state_" plus the current time in seconds, e.g. 1234567 seconds gives
		// state_1234567; the reply comes back through the new-intent handler as resultType 1.
		String state = Long.toString(System.currentTimeMillis() / 1000);
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "state_"+ state;
		Log.d(TAG, "scope = "+req.scope);
		Log.d(TAG, "state = "+req.state);
		fApi.sendReq(req);
	}
	
	/**
	 * Opens the WeChat details page in an app store chosen by the targetedAppStore manifest
	 * meta-data; a missing or unrecognized value keeps the default store package. Throws when the
	 * package info lookup fails or no activity handles the intent.
	 */
	private void getWechatApp() throws PackageManager.NameNotFoundException, ActivityNotFoundException {
		Context applicationContext = CoronaEnvironment.getApplicationContext();
		// get app meta data
		ApplicationInfo ai = applicationContext.getPackageManager().getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
		String targetedAppStore = ai.metaData.getString("targetedAppStore");
		// target app store package name
		String targetedAppPackage = "com.android.vending";
		if ("huawei".equals(targetedAppStore)) {
			targetedAppPackage = "com.huawei.appmarket";
		} else if ("xiaomi".equals(targetedAppStore)) {
			targetedAppPackage = "com.xiaomi.market";
		} else if ("qihoo".equals(targetedAppStore)) {
			targetedAppPackage = "com.qihoo.appstore";
		} else if ("tencent".equals(targetedAppStore)) {
			targetedAppPackage = "com.tencent.android.qqdownloader";
		} else if ("wandoujia".equals(targetedAppStore)) {
			targetedAppPackage = "com.wandoujia.phoenix2";
		} else if ("taobao".equals(targetedAppStore)) {
			targetedAppPackage = "com.taobao.appcenter";
		} else if ("hiapk".equals(targetedAppStore)) {
			targetedAppPackage = "com.hiapk.marketpho";
		} else if ("goapk".equals(targetedAppStore)) {
			targetedAppPackage = "cn.goapk.market";
		} else if ("baidu".equals(targetedAppStore)) {
			targetedAppPackage = "com.baidu.appsearch";
		} else if ("meizu".equals(targetedAppStore)) {
			targetedAppPackage = "com.meizu.mstore";
		} else if ("oppo".equals(targetedAppStore)) {
			targetedAppPackage = "com.oppo.market";
		} else if ("coolapk".equals(targetedAppStore)) {
			targetedAppPackage = "com.coolapk.market";
		} else if ("vivo".equals(targetedAppStore)) {
			targetedAppPackage = "com.bbk.appstore";
		}
		String marketUri = "market://details?id=com.tencent.mm";
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri));
		intent.setPackage(targetedAppPackage);
		// NEW_TASK is required because the activity is started from the application context rather
		// than from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		applicationContext.startActivity(intent);
	}
	
	/**
	 * The wxCheck listener reference is created on every call and receives whether WeChat is
	 * installed; when it is not, a toast is shown and an app store is opened.
	 */
	private int checkWechatSupport(LuaState L) {
		int listener = -1;
		if (CoronaLua.isListener(L, 1, "wxCheck")) {
			listener = CoronaLua.newRef(L, 1);
		}
		boolean isWechatSupport = fApi.isWXAppInstalled();
		WechatCheckRuntimeTask task = new WechatCheckRuntimeTask(isWechatSupport, listener);
		fDispatcher.send(task);
		Log.d(TAG, "isWXAppInstalled = "+isWechatSupport);
		if (!isWechatSupport) {
			try {
				// Toasts must be shown on the UI thread, so the toast is posted there while the
				// store intent starts from the calling thread.
				CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(CoronaEnvironment.getApplicationContext(), R.string.download_wx, Toast.LENGTH_LONG).show();
					}
				});
				getWechatApp();
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "GetWechatApp error: "+e.getMessage());
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "GetWechatApp error: "+e.getMessage());
			}
		}
		return 0;
	}
	
	private int loadProducts(LuaState L) {
		if (!initSuccessful()) {
			Log.w(TAG, "Please call init before trying to load products.");
			return 0;
		}
		// Argument 2, not 1, is the productList listener; the previous reference is released first
		// so only one is held.
		if (fProductListener != -1) {
			CoronaLua.deleteRef(L, fProductListener);
		}
		fProductListener = -1;
		if (CoronaLua.isListener(L, 2, "productList")) {
			fProductListener = CoronaLua.newRef(L, 2);
		}
		
		// Without a cached openId an authorization request goes out and the listener is answered
		// later by the new-intent handler; otherwise it is answered at once with code 0.
		if (fOpenId == null) {
			sendAuth();
		} else {
			ProductResult result = new ProductResult(0, fOpenId);
			ProductListRuntimeTask task = new ProductListRuntimeTask(result, fProductListener);
			fDispatcher.send(task);
		}
		return 0;
	}
	
	/**
	 * Builds the signed XML body for an order query keyed by out_trade_no, with a fresh random
	 * nonce on each call.
	 */
	private String getOrderQueryParamsXml(String transactionId) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appid", "YOUR_WECHAT_APP_ID");// 应用ID
		params.put("mch_id", "YOUR_MCH_ID");// 商户号
		params.put("nonce_str", WXPayUtil.generateUUID());// 随机字符串
		params.put("out_trade_no", transactionId);

		return Util.getSignParamsXmlData(params);
	}
	
	private int purchase(LuaState L) {
		if (!initSuccessful()) {
			Log.w(TAG, "Please call init before trying to purchase products.");
			return 0;
		}
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			Log.w(TAG, "The Corona Activity was null.");
			return 0;
		}

		String productNo = "";
		String productPrice = "";
		String productBody = "";
		String productDetail = "";
		String productAttach = "";
		fTradeNo = "";

		// Argument 1 is the product table; missing or wrongly typed fields stay empty strings.
		if (L.type(1) == LuaType.TABLE) {
			L.getField(1, "productIdentifier");
			if (L.type(-1) == LuaType.STRING) {
				productNo = L.toString(-1);
				// A trade number saved by an earlier retry overrides productIdentifier; after init
				// clears pay_data, productIdentifier itself is used.
				fTradeNo = activity.getSharedPreferences("pay_data", Context.MODE_PRIVATE).getString("trade_no", productNo);
			}
			// Each getField pushes one value, so each is popped to keep the table at index 1 and
			// the stack balanced.
			L.pop(1);
			
			L.getField(1, "price");
			if (L.type(-1) == LuaType.NUMBER) {
				// price is sent as total_fee in integer form, e.g. 100 becomes "100".
				productPrice = Integer.toString(L.toInteger(-1));
			}
			L.pop(1);
			
			L.getField(1, "title");
			if (L.type(-1) == LuaType.STRING) {
				productBody = L.toString(-1);
			}
			L.pop(1);
			
			L.getField(1, "detail");
			if (L.type(-1) == LuaType.STRING) {
				productDetail = L.toString(-1);
			}
			L.pop(1);
			
			L.getField(1, "attach");
			if (L.type(-1) == LuaType.STRING) {
				productAttach = L.toString(-1);
			}
			L.pop(1);
		}
		Log.d(TAG, "productNo = "+productNo+"\n"+"productPrice = "+productPrice+"\n"+"productBody = "+productBody+"\n"
				+"productDetail = "+productDetail+"\n"+"attach = "+productAttach);
		// Saved so that orderQuery retries can reissue the same order.
		fProductPrice = productPrice;
		fProductBody = productBody;
		fProductDetail = productDetail;
		fProductAttach = productAttach;
		tryPurchase(fTradeNo, productPrice, productBody, productDetail, productAttach);
		return 0;
	}

	/**
	 * Places a unified order and, when both return_code and result_code map to -10000, signs a
	 * PayReq and sends it to WeChat; that payment's outcome arrives later through the new-intent
	 * handler. An err_code mapping to -10004 or -10001 hands over to orderQuery, and every other
	 * outcome goes to fListener as a StoreTransactionRuntimeTask.
	 */
	private void tryPurchase(String outTradeNo, String productPrice, String productBody, String productDetail, String productAttach) {
		Context applicationContext = CoronaEnvironment.getApplicationContext();
		// Whatever NetworkUtil.getOutNetIP returns fills spbill_create_ip.
		String ipResult = NetworkUtil.getOutNetIP(applicationContext, 0);
		Log.d(TAG, "ip_result = "+ipResult);
		Log.d(TAG, "current_trade_no = "+outTradeNo);

		Map<String, String> params = new HashMap<String, String>();
		params.put("appid", "YOUR_WECHAT_APP_ID");// 应用ID
		params.put("mch_id", "YOUR_MCH_ID");// 商户号
		params.put("device_info", "WEB");
		params.put("nonce_str", WXPayUtil.generateUUID());// 随机字符串
		params.put("sign_type", "MD5");
		params.put("body", productBody);
		params.put("detail", productDetail);
		params.put("attach", productAttach);
		params.put("out_trade_no", outTradeNo);
		params.put("total_fee", productPrice);
		params.put("spbill_create_ip", ipResult);
		params.put("notify_url", "https://app.vendor.example/payment_notify/wx");
		params.put("trade_type", "APP");
		try {
			String data = Util.getSignParamsXmlData(params);
			Log.d(TAG, "data = "+data);
			String unifiedOrderResult = NetworkUtil.httpURLConnectionPost("https://api.mch.weixin.qq.com/pay/unifiedorder", data);
			Map<String, String> resultMap = WXPayUtil.xmlToMap(unifiedOrderResult);
			// The reply's signature is checked before any field is used; a mismatch is reported as
			// -99999.
			boolean isValid = Util.checkSign(resultMap);
			Log.d(TAG, "checkSign = "+isValid);
			PayResult result = null;
			if (isValid) {
				int statusCode = Constants.getOrderReturnCode(resultMap.get("return_code"));
				if (statusCode == -10000) {
					statusCode = Constants.getOrderResultCode(resultMap.get("result_code"));
					if (statusCode == -10000) {
						String timeStamp = Long.toString(System.currentTimeMillis() / 1000);
						// payParams mirrors the PayReq fields under the keys that are signed, so
						// req.sign is computed over the same values the request carries.
						Map<String, String> payParams = new HashMap<String, String>();
						payParams.put("appid", resultMap.get("appid"));
						payParams.put("partnerid", resultMap.get("mch_id"));
						payParams.put("prepayid", resultMap.get("prepay_id"));
						payParams.put("package", "Sign=WXPay");
						payParams.put("noncestr", resultMap.get("nonce_str"));
						payParams.put("timestamp", timeStamp);
						PayReq req = new PayReq();
						req.appId = resultMap.get("appid");
						req.partnerId = resultMap.get("mch_id");
						req.prepayId = resultMap.get("prepay_id");
						req.packageValue = "Sign=WXPay";
						req.nonceStr = resultMap.get("nonce_str");
						req.timeStamp = timeStamp;
						req.sign = Util.getSign(payParams);
						Log.d(TAG, "pay appid= " + req.appId);
						Log.d(TAG, "pay partnerId= " + req.partnerId);
						Log.d(TAG, "pay nonceStr= " + req.nonceStr);
						Log.d(TAG, "pay timeStamp= " + req.timeStamp);
						Log.d(TAG, "pay prepayId= " + req.prepayId);
						Log.d(TAG, "pay sign= " + req.sign);
						
						fApi.sendReq(req);
					} else {
						statusCode = Constants.getOrderErrCode(resultMap.get("err_code"));
						if (statusCode == -10004 || statusCode == -10001) {
							// The order is queried under the same trade number with purchase
							// retries enabled; orderQuery reports the outcome itself, leaving
							// result null here.
							orderQuery(outTradeNo, true);
						} else {
							String errorMessage = resultMap.get("err_code_des");
							result = new PayResult();
							result.returnCode = statusCode;
							result.errMessage = errorMessage!=null?errorMessage:"UNKNOWN";
						}
					}
				} else {
					String errorMessage = resultMap.get("return_msg");
					result = new PayResult();
					result.returnCode = statusCode;
					result.errMessage = errorMessage!=null?errorMessage:"UNKNOWN";
				}
			} else {
				result = new PayResult();
				result.returnCode = -99999;
				result.errMessage = "Check sign failed.";
			}
			// result stays null when a PayReq was sent or orderQuery took over, so nothing is
			// reported twice.
			if (result != null) {
				StoreTransactionRuntimeTask task = new StoreTransactionRuntimeTask(result, fListener);
				fDispatcher.send(task);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error = "+e.getMessage());
			PayResult result = new PayResult();
			result.returnCode = -1;
			result.errMessage = e.getMessage();
			StoreTransactionRuntimeTask task = new StoreTransactionRuntimeTask(result, fListener);
			fDispatcher.send(task);
		}
	}
	
	/**
	 * Binds the Lua name init to init(L); the wrappers below map their own names to their methods
	 * the same way.
	 */
	private class InitWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "init";
		}
		
		@Override
		public int invoke(LuaState L) {
			return init(L);
		}
	}
	
	private class CheckWechatSupportWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "checkWechatSupport";
		}
		
		@Override
		public int invoke(LuaState L) {
			return checkWechatSupport(L);
		}
	}
	
	private class LoadProductsWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "loadProducts";
		}
		
		@Override
		public int invoke(LuaState L) {
			return loadProducts(L);
		}
	}
	
	private class PurchaseWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "purchase";
		}
		
		@Override
		public int invoke(LuaState L) {
			return purchase(L);
		}
	}
	
	private class RestoreWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "restore";
		}
		
		@Override
		public int invoke(LuaState L) {
			return restore(L);
		}
	}
	
	/**
	 * Removes both saved trade numbers; apply writes them out in the background.
	 */
	private void initTradeNoData() {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		SharedPreferences data = activity.getSharedPreferences("pay_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = data.edit();
		editor.remove("restore_trade_no");
		editor.remove("trade_no");
		editor.apply();
	}
	
	/**
	 * Advances the two-digit retry suffix of tradeNo, saves the result under name in pay_data and
	 * makes it fTradeNo. For example, "A03" becomes "A04"; "A09", or "A12" clamped to 9, returns
	 * ""; "A-5" parses as -5, is clamped to 0 and becomes "A01". tradeNo needs at least two
	 * characters and a numeric suffix, or an exception is thrown.
	 */
	private String updateTradeNo(String tradeNo, String name) {
		// The last two digits of the trade number are a retry counter clamped to 0..9
		int number = Integer.parseInt(tradeNo.substring(tradeNo.length() - 2));
		if (number > 9) {
			number = 9;
		} else if (number < 0) {
			number = 0;
		}

		if (number == 9) {
			// No retry is left: the caller reports the order's state
			return "";
		}

		// %02d keeps the suffix at two digits, e.g. 4 becomes "04".
		String newTradeNo = tradeNo.substring(0, tradeNo.length()-2)+String.format(Locale.getDefault(), "%02d", number+1);
		Log.d(TAG, name + ", new_trade_no = "+newTradeNo);
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		SharedPreferences data = activity.getSharedPreferences("pay_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = data.edit();
		editor.putString(name, newTradeNo);
		editor.apply();
		fTradeNo = newTradeNo;

		return newTradeNo;
	}

	/**
	 * Queries an order's state and, for trade states other than -20000 and -20005, retries under
	 * the next trade number: a new tryPurchase when tryPurchase is true, otherwise another query.
	 * Retries end once the suffix reaches 09, when updateTradeNo returns "" and the state is
	 * reported.
	 */
	private void orderQuery(String tradeNo, boolean tryPurchase) {
		try {
			String data = getOrderQueryParamsXml(tradeNo);
			Log.d(TAG, "data = "+data);
			String orderQueryResult = NetworkUtil.httpURLConnectionPost("https://api.mch.weixin.qq.com/pay/orderquery", data);
			Map<String, String> resultMap = WXPayUtil.xmlToMap(orderQueryResult);
			boolean isValid = Util.checkSign(resultMap);
			Log.d(TAG, "checkSign = "+isValid);
			PayResult result = null;
			if (isValid) {
				int statusCode = Constants.getOrderQueryCode(resultMap.get("return_code"));
				if (statusCode == -10000) {
					statusCode = Constants.getOrderQueryCode(resultMap.get("result_code"));
					if (statusCode == -10000) {
						// -20000 reports code 0 with the trade number in data; -20005 is reported
						// as is, without a retry.
						statusCode = Constants.getTradeStateCode(resultMap.get("trade_state"));
						if (statusCode == -20000) {
							result = new PayResult();
							result.returnCode = 0;
							result.data = tradeNo;
						} else {
							String errorMessage = resultMap.get("trade_state_desc");
							if (statusCode == -20005) {
								result = new PayResult();
								result.returnCode = statusCode;
								result.errMessage = errorMessage!=null?errorMessage:"UNKNOWN";
							} else {
								String newTradeNo;
								if (tryPurchase) {
									// Purchase and restore keep separate counters under different
									// preference keys.
									newTradeNo = updateTradeNo(tradeNo, "trade_no");
								} else {
									newTradeNo = updateTradeNo(tradeNo, "restore_trade_no");
								}
								if (newTradeNo.equals("")) {
									result = new PayResult();
									result.returnCode = statusCode;
									result.errMessage = errorMessage!=null?errorMessage:"UNKNOWN";
								} else {
									if (tryPurchase) {
										// The recursion between tryPurchase and orderQuery is
										// bounded by the retry suffix.
										tryPurchase(newTradeNo, fProductPrice, fProductBody, fProductDetail, fProductAttach);
									} else {
										orderQuery(newTradeNo, false);
									}
								}
							}
						}
					} else {
						statusCode = Constants.getOrderQueryCode(resultMap.get("err_code"));
						String errorMessage = resultMap.get("err_code_des");
						result = new PayResult();
						result.returnCode = statusCode;
						result.errMessage = errorMessage!=null?errorMessage:"UNKNOWN";
					}
				} else {
					String errorMessage = resultMap.get("return_msg");
					result = new PayResult();
					result.returnCode = statusCode;
					result.errMessage = errorMessage!=null?errorMessage:"UNKNOWN";
				}
			} else {
				result = new PayResult();
				result.returnCode = -99999;
				result.errMessage = "Check sign failed.";
			}
			// Results here go to fListener as a RestoreInfoRuntimeTask, even when the query came
			// from a purchase.
			if (result != null) {
				RestoreInfoRuntimeTask task = new RestoreInfoRuntimeTask(result, fListener);
				fDispatcher.send(task);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error = "+e.getMessage());
			PayResult result = new PayResult();
			result.returnCode = -1;
			result.errMessage = e.getMessage();
			RestoreInfoRuntimeTask task = new RestoreInfoRuntimeTask(result, fListener);
			fDispatcher.send(task);
		}
	}
	
	/**
	 * Argument 1 is the transaction id, and a saved restore_trade_no from an earlier retry takes
	 * its place; unlike purchase, this is not gated on init.
	 */
	private int restore(LuaState L) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			Log.w(TAG, "Activity cannot be null.");
		}
		
		String transactionId = "";
		fTradeNo = "";
		if (L.type(1) == LuaType.STRING) {
			transactionId = L.toString(1);

			// Read data (outTradeNo)
			fTradeNo = activity.getSharedPreferences("pay_data", Context.MODE_PRIVATE).getString("restore_trade_no", transactionId);
			
		}
		// Pops argument 1 before returning no results.
		L.pop(1);
		
		// With no string argument the query runs with an empty trade number.
		orderQuery(fTradeNo, false);
		return 0;
	}
}
