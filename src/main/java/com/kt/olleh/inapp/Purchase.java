/*
 * Reports a payment's outcome to the app's Handler: SendMessage sends a bare code, while
 * PurchaseEnd sends what 0 with the six result strings in a Bundle keyed by their parameter names.
 */
package com.kt.olleh.inapp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Hands the outcome of a payment to the app through the Handler that the app gives it.
 */
public class Purchase {
	/**
	 * Static, so shared by every instance; DialogWebPay's dismiss sets it back to -1.
	 */
	public static int Dialog_Mode = -1;

	private Handler mHandler = null;

	public Purchase(Handler handler) {
		this.mHandler = handler;
	}

	public void SendMessage(int what) {
		mHandler.sendEmptyMessage(what);
	}

	public void PurchaseEnd(String tr_id, String pub_coupon, String pub_coupon_msg, String payAmount, String paySale, String payResultInfo) {
		Bundle data = new Bundle();
		data.putString("tr_id", tr_id);
		data.putString("pub_coupon", pub_coupon);
		data.putString("pub_coupon_msg", pub_coupon_msg);
		data.putString("payAmount", payAmount);
		data.putString("paySale", paySale);
		data.putString("payResultInfo", payResultInfo);
		Message msg = mHandler.obtainMessage(0);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
}
