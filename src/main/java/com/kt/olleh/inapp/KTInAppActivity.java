package com.kt.olleh.inapp;

import android.app.Activity;

/**
 * The SDK's Activity: the app's purchase screen is one, and DialogWebPay starts the payment apps from it.
 */
public class KTInAppActivity extends Activity {
}
