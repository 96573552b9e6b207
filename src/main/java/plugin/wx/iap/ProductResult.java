/*
 * A result that also carries the openId that the productList event passes on.
 */
package plugin.wx.iap;

public class ProductResult extends BaseResult {
	public String openId;
	
	public ProductResult(int returnCode, String openId) {
		super(returnCode);
		this.openId = openId;
	}
}
