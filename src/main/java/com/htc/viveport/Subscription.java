/*
 * Static facade over the SubscriptionManager singleton for readiness, platform subscriber flags
 * and the transaction type, which is offered both as a raw int and as a TransactionType constant.
 */
package com.htc.viveport;

import android.content.Context;

import com.htc.viveport.internal.SubscriptionManager;

public class Subscription {
	public static enum TransactionType {
		Unknown(0), Paid(1), Redeem(2), FreeTrial(3);

		private final int value;

		private TransactionType(int i) {
			this.value = i;
		}

		public int getValue() {
			return this.value;
		}
	}

	public static void isReady(Context context, Api.StatusCallback callback) {
		if (callback == null) {
			return;
		}
		SubscriptionManager.getInstance().isReady(context, callback);
	}

	public static boolean isAndroidSubscriber() {
		return SubscriptionManager.getInstance().isAndroidSubscriber();
	}

	public static boolean isWindowsSubscriber() {
		return SubscriptionManager.getInstance().isWindowsSubscriber();
	}

	public static int getTransactionTypeInt() {
		return SubscriptionManager.getInstance().getTransactionType();
	}

	public static TransactionType getTransactionType() {
		// Indexes the enum by ordinal, which equals each constant's value here; a code outside
		// 0..3 throws ArrayIndexOutOfBoundsException.
		return TransactionType.values()[SubscriptionManager.getInstance().getTransactionType()];
	}
}
