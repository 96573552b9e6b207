// Stand-in for the Corona runtime's CoronaActivity: the app's activity, which hands each
// new intent to the handlers that plugins register.
package com.ansca.corona;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class CoronaActivity extends Activity {
	public interface OnNewIntentResultHandler {
		void onHandleNewIntentResult(Intent intent);
	}
	
	private final ArrayList<OnNewIntentResultHandler> fHandlers = new ArrayList<OnNewIntentResultHandler>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CoronaEnvironment.setCoronaActivity(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		for (OnNewIntentResultHandler handler : fHandlers) {
			handler.onHandleNewIntentResult(intent);
		}
	}
	
	public void registerNewIntentResultHandler(OnNewIntentResultHandler handler) {
		fHandlers.add(handler);
	}
}
