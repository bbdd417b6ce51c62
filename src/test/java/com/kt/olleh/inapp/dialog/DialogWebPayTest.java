/*
 * Drives DialogWebPay inside a Robolectric KTInAppActivity, with a Handler that stores each result
 * message. It checks each way the dialog reacts: the initial POST, the progress spinner and the
 * closePayment links. It also covers the back-key question, links to payment apps, JavaScript
 * confirms, loadUrl and dismiss.
 */
package com.kt.olleh.inapp.dialog;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kt.olleh.inapp.KTInAppActivity;
import com.kt.olleh.inapp.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * ShadowPostWebView replaces the WebView shadow so the test can read what postUrl received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostWebView.class)
public class DialogWebPayTest {
    private KTInAppActivity activity;
    private final List<Message> received = new ArrayList<>();
    private DialogWebPay dialog;
    private WebView webView;
    private WebViewClient client;

    /**
     * Each test starts from a shown dialog whose WebView and WebViewClient are cached for the page
     * helper.
     */
    @Before
    public void open() {
        activity = Robolectric.buildActivity(KTInAppActivity.class).setup().get();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The Looper recycles a message after handleMessage returns, so a copy is kept to
                // read what and data later.
                received.add(Message.obtain(msg));
            }
        };
        dialog = new DialogWebPay(activity, activity, new Purchase(handler));
        // The spaces are there on purpose: the first test expects them stripped from the posted
        // URL.
        dialog.setUrl("https://pay.test/ web pay");
        dialog.setPostData("tr_id=7&item=검");
        dialog.show();
        webView = dialog.getWebView();
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * Feeds a URL to the dialog's client as if the page navigated to it, then idles the main
     * looper so any Handler message is delivered; true means the dialog took the URL itself
     * instead of the WebView.
     */
    private boolean page(String url) {
        boolean handled = client.shouldOverrideUrlLoading(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    @Test
    public void showPostsDataToUrlWithoutSpacesAndShowsProgressWhileLoading() {
        ShadowPostWebView shadow = Shadow.extract(webView);
        assertEquals("https://pay.test/webpay", shadow.postedUrl);
        // The form data must be posted as its UTF-8 bytes, including the non-ASCII character.
        assertArrayEquals("tr_id=7&item=검".getBytes(UTF_8), shadow.postedData);
        assertTrue(dialog.isShowing());

        client.onPageStarted(webView, "https://pay.test/webpay", null);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof DialogProgress && progress.isShowing());
        client.onPageFinished(webView, "https://pay.test/webpay");
        assertFalse(progress.isShowing());
    }

    @Test
    public void closePaymentHandsOnTheResultAndCloses() {
        // Code 0 with a query hands every parameter to PurchaseEnd, with the percent-encoded UTF-8
        // coupon message decoded, and closes the dialog.
        assertTrue(page("mbf://wn_closePayment/0?tr_id=T1&pub_coupon=C2&pub_coupon_msg=%EC%BF%A0%ED%8F%B0"
                + "&payAmount=1000&paySale=100&payResultInfo=OK"));
        assertFalse(dialog.isShowing());
        assertEquals(1, received.size());
        assertEquals(0, received.get(0).what);
        Bundle data = received.get(0).getData();
        assertEquals("T1", data.getString("tr_id"));
        assertEquals("C2", data.getString("pub_coupon"));
        assertEquals("쿠폰", data.getString("pub_coupon_msg"));
        assertEquals("1000", data.getString("payAmount"));
        assertEquals("100", data.getString("paySale"));
        assertEquals("OK", data.getString("payResultInfo"));

        dialog.show();
        // Code 1 is reported as what 1009 and also closes the dialog.
        assertTrue(page("mbf://wn_closePayment/1"));
        assertFalse(dialog.isShowing());
        assertEquals(1009, received.get(1).what);
    }

    @Test
    public void backKeyAsksAndOnlyConfirmedCancelSends1009() {
        dialog.onBackPressed();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("결제를 취소하시겠습니까?", shadowOf(question).getMessage().toString());
        // Declining leaves the payment in progress, so nothing reaches the handler.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertTrue(received.isEmpty());

        dialog.onBackPressed();
        // Only the positive answer cancels, closing the dialog and sending 1009.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(1009, received.get(0).what);
    }

    @Test
    public void paymentAppLinksStartTheAppOrItsMarketPage() {
        ShadowActivity shadowActivity = shadowOf(activity);
        // A tel: link is swallowed without starting anything, while an ordinary https link returns
        // false so the WebView loads it.
        assertTrue(page("tel:0101234567"));
        assertFalse(page("https://pay.test/next"));
        assertNull(shadowActivity.getNextStartedActivity());

        // With the app missing, the dialog opens its market details page instead.
        assertTrue(page("ispmobile://TID=1"));
        assertEquals("market://details?id=kvp.jjy.MispAndroid320",
                shadowActivity.getNextStartedActivity().getDataString());

        install("kvp.jjy.MispAndroid320");
        // Once the package is installed, the link goes to it with request code 10001 and the URL
        // as data.
        assertTrue(page("ispmobile://TID=1"));
        ShadowActivity.IntentForResult isp = shadowActivity.getNextStartedActivityForResult();
        assertEquals(10001, isp.requestCode);
        assertEquals("ispmobile://TID=1", isp.intent.getDataString());

        install("com.kftc.bankpay.android");
        // The bank link is sent to the explicit package with request code 10002 and its URL
        // decoded into the requestInfo extra: "a%20b" arrives as "a b".
        assertTrue(page("kftc-bankpay://eftpay?callbackparam=a%20b"));
        ShadowActivity.IntentForResult bank = shadowActivity.getNextStartedActivityForResult();
        assertEquals(10002, bank.requestCode);
        assertEquals("com.kftc.bankpay.android", bank.intent.getComponent().getPackageName());
        assertEquals("kftc-bankpay://eftpay?callbackparam=a b", bank.intent.getStringExtra("requestInfo"));

        // For an intent: URL whose package is missing, the package= value is searched for in the
        // market.
        assertTrue(page("intent://pay#Intent;scheme=shinhan-sr-ansimclick;package=com.card.app;end"));
        assertEquals("market://search?q=pname:com.card.app", shadowActivity.getNextStartedActivity().getDataString());
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void javaScriptConfirmAnswersThePage() {
        boolean[] confirmed = new boolean[1];
        // The receiver records the answer the page would get back.
        JsResult ok = new JsResult(r -> confirmed[0] = r.getResult());
        confirm(ok, DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmed[0]);

        JsResult cancel = new JsResult(r -> { });
        confirm(cancel, DialogInterface.BUTTON_NEGATIVE);
        // Cancel reaches the page as JsResult.cancel, which the shadow records.
        assertTrue(shadowOf(cancel).wasCancelled());
    }

    /**
     * Raises the page's confirm through the WebChromeClient, presses one button of the dialog it
     * opens, and idles so the answer is delivered.
     */
    private void confirm(JsResult result, int button) {
        shadowOf(webView).getWebChromeClient().onJsConfirm(webView, "https://pay.test", "결제할까요?", result);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadUrlLoadsIntoTheDialogAndDismissResetsDialogMode() {
        dialog.loadUrl("https://pay.test/other");
        assertEquals("https://pay.test/other", shadowOf(webView).getLastLoadedUrl());
        // A non-default value, so the reset to -1 by dismiss is visible.
        Purchase.Dialog_Mode = 3;
        dialog.dismiss();
        assertFalse(dialog.isShowing());
        assertEquals(-1, Purchase.Dialog_Mode);
    }
}
