package com.talsafen.promtservicelib.passport;

import org.json.JSONObject;

/**
 * The account as the passport token describes it:
 * {"user_id":..,"email":..,"display_name":..,"pay_product_info":{"pay_provider":"Google",
 * "product_id":..,"expiration_date":<ms since 1970>}}. Without "pay_product_info" the account has
 * no subscription.
 */
public class PromtUserInfo {

	/**
	 * The subscription bought with the account.
	 */
	public static class PayProductInfo {
		/**
		 * The store it was bought in; "" without a subscription.
		 */
		public String payProvider = "";
		public String productId = "";
		public long expirationDate = 0;

		/**
		 * A subscription to a product that has not expired yet.
		 */
		public boolean isActive() {
			return productId.length() > 0 && expirationDate > System.currentTimeMillis();
		}
	}

	public String userId = "";
	public String email = "";
	public String displayName = "";
	public PayProductInfo payProductInfo = new PayProductInfo();

	public PromtUserInfo() {
	}

	/**
	 * The user of a token's JSON text; an empty user for null or a text that is not JSON.
	 */
	public static PromtUserInfo fromToken(String token) {
		PromtUserInfo info = new PromtUserInfo();
		if (token == null || token.isEmpty())
			return info;
		try {
			JSONObject jo = new JSONObject(token);
			info.userId = jo.optString("user_id");
			info.email = jo.optString("email");
			info.displayName = jo.optString("display_name");
			JSONObject pay = jo.optJSONObject("pay_product_info");
			if (pay != null) {
				info.payProductInfo.payProvider = pay.optString("pay_provider");
				info.payProductInfo.productId = pay.optString("product_id");
				info.payProductInfo.expirationDate = pay.optLong("expiration_date", 0);
			}
		} catch (Exception e) {
		}
		return info;
	}
}
