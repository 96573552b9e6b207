// Stand-in for the Corona runtime's CoronaEnvironment: the running CoronaActivity and its application.
package com.ansca.corona;

import android.content.Context;

public final class CoronaEnvironment {
	private static CoronaActivity sActivity;
	
	static void setCoronaActivity(CoronaActivity activity) {
		sActivity = activity;
	}
	
	public static CoronaActivity getCoronaActivity() {
		return sActivity;
	}
	
	public static Context getApplicationContext() {
		return sActivity.getApplicationContext();
	}
}
