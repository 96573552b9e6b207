/*
 * Sends a PayResult's fields under the restore event name instead of storeTransaction.
 */
package plugin.wx.iap;

public class RestoreInfoRuntimeTask extends StoreTransactionRuntimeTask {
	public RestoreInfoRuntimeTask(PayResult result, int listener) {
		super("restore", result, listener);
	}
}
