/*
 * Drives the plugin's Lua API under Robolectric, both for run and for LuaLoaderTest. require must
 * come first: it clears events, starts a new CoronaActivity and leaves the library table on top of
 * a new LuaState, which call then reads with getField(-1). Listener events pile up in the static
 * events list, while nextStarted and newIntent play WeChat's side. run goes through the whole
 * flow, printing rather than asserting.
 */
package plugin.wx.iap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import wxpay.WxPayServer;

// The Corona host's part under Robolectric: starts the CoronaActivity, requires the plugin as Corona does,
// calls its Lua functions and hands in WeChat's answers as the app would. The tests join the plugin through it.
@RunWith(RobolectricTestRunner.class)
public class Example {
	static final List<Map<?, ?>> events = new ArrayList<Map<?, ?>>();
	static final JavaFunction listener = L -> {
		// The event table is argument 1; LuaState here keeps tables as HashMaps and numbers as
		// Doubles, so returnCode 0 reads as 0.0.
		events.add(L.toJavaObject(1, Map.class));
		return 0;
	};
	static ActivityController<CoronaActivity> controller;
	
	// Starts the CoronaActivity, whose manifest's meta-data Corona writes, and requires the plugin: the library stays on the stack
	static LuaState require() {
		Application app = RuntimeEnvironment.getApplication();
		Bundle metaData = new Bundle();
		// Set before the activity starts; LuaLoaderTest then expects the WeChat store page to open
		// in com.huawei.appmarket.
		metaData.putString("targetedAppStore", "huawei");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
		events.clear();
		controller = Robolectric.buildActivity(CoronaActivity.class).setup();
		LuaState L = new LuaState();
		L.pushJavaFunction(new LuaLoader());
		L.pushString("plugin.wx.iap");
		// Calls LuaLoader with the module name as its one argument, as require does.
		L.call(1, 1);
		return L;
	}
	
	// Calls the library's function with listeners, strings, integers and tables of them
	static void call(LuaState L, String function, Object... args) {
		// call(args.length, 0) drops the function and its arguments, so the library table stays on
		// top for the next call.
		L.getField(-1, function);
		for (Object arg : args) {
			push(L, arg);
		}
		L.call(args.length, 0);
	}
	
	private static void push(LuaState L, Object value) {
		if (value instanceof JavaFunction) {
			L.pushJavaFunction((JavaFunction) value);
		} else if (value instanceof Integer) {
			L.pushInteger((Integer) value);
		} else if (value instanceof Map) {
			L.newTable();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				push(L, entry.getValue());
				L.setField(-2, (String) entry.getKey());
			}
		} else {
			// null lands here too, and pushString(null) puts nil, as loadProducts' first argument
			// shows.
			L.pushString((String) value);
		}
	}
	
	// Hands WeChat's answer to the Corona activity as the app does: a new intent with resultType 1 or 8
	static void newIntent(int resultType, String key, Object value) {
		// The run and the tests use resultType 1 for a sign-in carrying openId and 8 for a payment
		// carrying errCode.
		Intent intent = new Intent().putExtra("resultType", resultType);
		if (value instanceof Integer) {
			intent.putExtra(key, (Integer) value);
		} else {
			intent.putExtra(key, (String) value);
		}
		// Runs CoronaActivity.onNewIntent, which calls every registered handler, so any event is
		// sent before this returns.
		controller.newIntent(intent);
	}
	
	// Registers the WeChat app with the signature that the WeChat SDK checks
	static void installWechat() throws Exception {
		// Reads the SDK's private expected signature by reflection so the installed package passes
		// its check.
		Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
		signature.setAccessible(true);
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tencent.mm";
		info.signatures = new Signature[] {new Signature((String) signature.get(null))};
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayActivity");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}
	
	// What the plugin sent to WeChat or the app store
	static Intent nextStarted() {
		// Removes and returns the oldest started intent, or null when none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
	
	@Test
	public void run() throws Exception {
		LuaState L = require();
		Map<?, ?> library = L.toJavaObject(-1, Map.class);
		for (String field : new String[] {"canLoadProducts", "canMakePurchase", "isActive", "target"}) {
			System.out.println("library." + field + " = " + library.get(field));
		}
		call(L, "init", listener);
		call(L, "checkWechatSupport", listener);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast() + "\nstore: " + nextStarted());
		installWechat();
		call(L, "checkWechatSupport", listener);
		call(L, "loadProducts", null, listener);
		System.out.println("sent to WeChat: " + nextStarted().getExtras());
		newIntent(1, "openId", "o6_bmjrPTlm6_2sgVt7hMZOPfL2M");
		WxPayServer server = new WxPayServer();
		System.setProperty("plugin.wx.iap.api", server.getUrl());
		// purchase takes no listener; its events reach the one given to init, as LuaLoaderTest
		// checks.
		call(L, "purchase", Map.of("productIdentifier", "2026121600100", "price", 600, "title", "60 gems"));
		System.out.println("sent to WeChat: " + nextStarted().getExtras());
		// errCode 0 reports the payment done; the -2 below is the SDK's user-cancel code.
		newIntent(8, "errCode", 0);
		call(L, "purchase", Map.of("productIdentifier", "2026121600200", "price", 3000, "title", "300 gems"));
		System.out.println("sent to WeChat: " + nextStarted().getExtras());
		newIntent(8, "errCode", -2);
		// Marks the first order paid on the server, so restore finds it.
		server.pay("2026121600100");
		call(L, "restore", "2026121600100");
		server.stop();
		for (Map<?, ?> event : events) {
			System.out.println("event: " + event);
		}
	}
}
