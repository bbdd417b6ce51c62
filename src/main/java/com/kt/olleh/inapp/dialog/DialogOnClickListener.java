package com.kt.olleh.inapp.dialog;

/**
 * A button listener of the SDK's dialogs (DialogWebPay.setButton).
 */
public interface DialogOnClickListener {
}
