/*
 * A ProgressDialog holding one message, which DialogWebPay shows while a page loads.
 */
package com.kt.olleh.inapp.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Shows its message with a spinner while a page loads.
 */
public class DialogProgress extends ProgressDialog {

	public DialogProgress(Context context, String message) {
		super(context);
		setMessage(message);
	}
}
