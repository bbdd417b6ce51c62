/*
 * Extends Robolectric's WebView shadow so postUrl only records its URL and bytes, which tests read
 * from the public fields.
 */
package com.kt.olleh.inapp.dialog;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView shadow, which also records what postUrl was given. */
@Implements(WebView.class)
public class ShadowPostWebView extends ShadowWebView {
    public String postedUrl;
    public byte[] postedData;

    /**
     * Loads nothing; a later call overwrites the earlier values.
     */
    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedData = postData;
    }
}
