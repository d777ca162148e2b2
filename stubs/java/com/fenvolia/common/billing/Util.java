// Stand-in for the maker's purchase-state check (com.fenvolia.common.billing.Util) and the billing service it asks.
package com.fenvolia.common.billing;

import android.content.Context;

import com.fenvolia.common.action.Action;

/**
 * Whether the user has bought the full version. Nothing can be bought here, so the answer is
 * unpaid (lite), unless a test has said otherwise through setPaidForTests.
 */
public class Util {
	private static volatile boolean paid = false;

	/**
	 * For tests only: what the purchase check answers from now on.
	 */
	public static void setPaidForTests(boolean paid) {
		Util.paid = paid;
	}

	/**
	 * True while the full version is not bought.
	 */
	public static boolean isLite(Context context, String publicKey) {
		return !paid;
	}

	/**
	 * The same check, answered to isLite at once on the calling thread.
	 */
	public static void isLite(Context context, String publicKey, Action<Boolean> isLite) {
		isLite.run(isLite(context, publicKey));
	}
}
