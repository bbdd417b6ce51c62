/*
 * Shows a dimmed, translucent dialog holding a WebView that POSTs payment data to a page and
 * watches every navigation the page makes. Payment-app schemes are handed to external apps or to
 * the store page for installing them. Completion URLs end the dialog and report back through
 * Purchase: either PurchaseEnd with the parsed result fields, or SendMessage(1009) for
 * cancellation. setUrl and setPostData must be called before show(), because show() builds the
 * layout and sends the POST. dismiss() resets Purchase.Dialog_Mode, while close() only hides the
 * dialog.
 */
package com.kt.olleh.inapp.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kt.olleh.inapp.Config.Config;
import com.kt.olleh.inapp.KTInAppActivity;
import com.kt.olleh.inapp.Purchase;
import com.kt.olleh.inapp.util.UIParser;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;

import org.apache.http.util.EncodingUtils;

public class DialogWebPay extends Dialog{
	/**
	 * Set as the WebView's default text encoding; the POST body itself is encoded as UTF-8 in
	 * webViewInit.
	 */
	final String encoding = "EUC-KR";
	private Context mContext = null;
	private WebView webView = null;
	private String url = "";
	private String postData = "";
	private Purchase purchase = null;
	private KTInAppActivity activity = null;
	public final String TAG = "DialogWebPay";
	
	UIParser mParser;
	
	private DialogOnClickListener[] mListener = null;
	
	public DialogWebPay(Context mContext, KTInAppActivity activity, Purchase purchase) {
        super(mContext,android.R.style.Theme_Translucent_NoTitleBar);
        this.mContext = mContext;
        this.purchase = purchase;
        this.activity = activity;
    }
	
	/**
	 * Called from show() on every show. parseLayout must run before webViewInit because it creates
	 * the mParser used for the view id lookup, and mDialog_progress must exist before the first
	 * page callbacks use it.
	 */
	private void createContent() {
		setContentView(parseLayout("/layout-hdpi/web_pay.xml"));
       	WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
        lpWindow.dimAmount = 0.7f;
        getWindow().setAttributes(lpWindow);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mDialog_progress = new DialogProgress(mContext, "로딩중");
        webViewInit();
	}
	
	/**
	 * For the two known methods, getPackageInfo throws when the package is absent, which lands in
	 * the catch and returns false. Any other paymethod performs no lookup and so returns true.
	 */
	private boolean installCheck(String paymethod)
	{
		boolean installCheck = false;
		try
		{
			PackageManager pManager = mContext.getPackageManager();
			if ("ISP".equals(paymethod)) pManager.getPackageInfo("kvp.jjy.MispAndroid320", PackageManager.GET_META_DATA);
			else if ("KFTC".equals(paymethod)) pManager.getPackageInfo("com.kftc.bankpay.android", PackageManager.GET_META_DATA);
		}
		catch (Exception e) {
			if (Config.DEBUG) Config.LogD(TAG, "installCheck = " + installCheck);
			return installCheck;
		}

		installCheck = true;
		if (Config.DEBUG) Config.LogD(TAG, "installCheck = " + installCheck);
		return installCheck;
	}
	
	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				// The URL is decoded once here, so every prefix test below and the field parsing
				// work on decoded text. If decoding throws the encoding exception, the raw URL is
				// kept.
				url = URLDecoder.decode(url, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			

			if (Config.DEBUG) Config.LogD(TAG, "shouldOverrideUrlLoading url = " + url);            
			boolean result = false;

			if (url.startsWith("mbf://")) {
				 
				if (url.startsWith("mbf://wn_closePayment/0"))
				{

					// Each field is cut from its key to the start of the next key. For
					// "...tr_id=T1&pub_coupon=N&pub_coupon_msg=&payAmount=1000&paySale=0&payResultInfo=OK",
					// the first cut gives "tr_id=T1" and the text after '=' gives "T1". All six
					// keys must be present in this order: a missing key makes indexOf return -1,
					// and substring then throws.
					String tr_id = url.substring(url.lastIndexOf("tr_id="), url.indexOf("&pub_coupon="));
					tr_id = tr_id.substring(tr_id.indexOf("=")+1);
					String pub_coupon = url.substring(url.lastIndexOf("pub_coupon="), url.indexOf("&pub_coupon_msg="));
					pub_coupon = pub_coupon.substring(pub_coupon.indexOf("=")+1);
					String pub_coupon_msg = url.substring(url.lastIndexOf("pub_coupon_msg="), url.indexOf("&payAmount="));
					pub_coupon_msg = pub_coupon_msg.substring(pub_coupon_msg.indexOf("=")+1);
					String payAmount = url.substring(url.lastIndexOf("payAmount="), url.indexOf("&paySale="));
					payAmount = payAmount.substring(payAmount.indexOf("=")+1);
					String paySale = url.substring(url.lastIndexOf("paySale="), url.indexOf("&payResultInfo="));
					paySale = paySale.substring(paySale.indexOf("=")+1);
					String payResultInfo = url.substring(url.lastIndexOf("payResultInfo="));
					payResultInfo = payResultInfo.substring(payResultInfo.indexOf("=")+1);
					// The dialog is hidden with close(), not dismiss(), so Dialog_Mode is not
					// reset here before the result is handed to Purchase.
					close();
					purchase.PurchaseEnd(tr_id,pub_coupon,pub_coupon_msg, payAmount, paySale, payResultInfo);
				}
				else if (url.startsWith("mbf://wn_closePayment/1"))
				{
					close();
					// Marks the payment as cancelled; 1009 is the same code sent by ispFail and
					// payCancel.
					purchase.SendMessage(1009);
				}
				result = true;
			} 

			else if (url.startsWith("tel:")) {
				// Telephone links are swallowed: nothing is dialled and the page does not
				// navigate.
				result = true;
			} 
			else if (url.startsWith("ispmobile")) {
				if (installCheck("ISP"))
				{
					Intent ispIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
					// Result code 10001 lets the activity's onActivityResult tell the ISP app's
					// reply apart from the bank-pay reply, which uses 10002.
					activity.startActivityForResult(ispIntent, 10001);
					
				}
				else
				{
					// When the app is missing, its store page is opened instead, and the payment
					// page stays as it is.
					Uri uri = Uri.parse("market://details?id=kvp.jjy.MispAndroid320");
					Intent ispIntent = new Intent("android.intent.action.VIEW", uri);
					activity.startActivity(ispIntent);
				}
				result = true;
				
			} 

			else if (url != null
					&& (url.contains("http://market.android.com")
							|| url.contains("vguard")
							|| url.contains("droidxantivirus")
							|| url.contains("smhyundaiansimclick://")
							|| url.contains("smshinhanansimclick://")
							|| url.contains("smshinhancardusim://")
							|| url.contains("kebcard")
							|| url.contains("smartwall://")
							|| url.contains("appfree://")
							|| url.contains("market://")
							|| url.contains("v3mobile")
							|| url.endsWith(".apk")
							|| url.contains("shinhan-sr-ansimclick://")
							|| url.contains("hanaansim://")
							|| url.contains("ansinclick")
							|| url.contains("ansimclick")
							|| url.contains("market://details?id=com.shcard.smartpay")
							|| url.contains("http://m.ahnlab.com/kr/site/download") ||url.contains("cloudpay"))) 
			{
				// Stays false if the URL cannot be parsed, so the WebView then tries to load it
				// itself.
				result = false;

				final Intent intent;
				try {
					try {
						intent = Intent.parseUri(url,
								Intent.URI_INTENT_SCHEME);
					} catch (URISyntaxException e) {
						return result;
					}

					if (!url.startsWith("intent")) {
						Uri uri = Uri.parse(url);
						Intent view_intent = new Intent(
								Intent.ACTION_VIEW, uri);
						activity.startActivity(view_intent);
						return true;
					}

					// If no installed activity handles the intent: URI but it names a package, a
					// store search for that package is opened so the user can install it.
					if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
						String packagename = intent.getPackage();
						if (packagename != null) {
							Uri uri = Uri
									.parse("market://search?q=pname:"
											+ packagename);
							Intent market_intent = new Intent(
									Intent.ACTION_VIEW, uri);
							activity.startActivity(market_intent);
							return true;
						}
					}

					// Otherwise the intent's data string is reopened as a plain ACTION_VIEW, and
					// the URL is reported as handled.
					if (43 == 43) {
						Uri uri_universal = Uri.parse(intent.getDataString());
						Intent market_intent_universal = new Intent(
								Intent.ACTION_VIEW, uri_universal);
						activity.startActivity(market_intent_universal);
						return true;
					}

					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					if (activity.startActivityIfNeeded(intent, -1)) {
						return true;
					}
				} 
				catch (ActivityNotFoundException e) 
				{
					e.printStackTrace();
					// Returning false after a failed launch lets the WebView try the URL itself.
					return false;
				}
				 
				result = true;
			} 

			else if (url.startsWith("kftc-bankpay")) 
			{
				
				if (installCheck("KFTC"))
				{
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setComponent(new ComponentName(
							"com.kftc.bankpay.android",
							"com.kftc.bankpay.android.activity.MainActivity"));
					result = false;
					try {
						// The URL was already decoded once at the top of the method, so the
						// requestInfo extra receives it decoded a second time.
						intent.putExtra("requestInfo", URLDecoder.decode(url,
								"UTF-8"));
					} catch (UnsupportedEncodingException e) {
						return result;
					}
					// Result code 10002 marks the bank-pay app's reply in the host activity.
					activity.startActivityForResult(intent, 10002);
				}
				else
				{
					Uri uri = Uri.parse("market://details?id=com.kftc.bankpay.android");
					Intent marketIntent = new Intent("android.intent.action.VIEW", uri);
					activity.startActivity(marketIntent);
				}
			
				result = true;
			}
			else if (url.startsWith("about:blank")) {
				result = true;
			} 
			else if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("javascript:")) {
				// Web pages and scripts load inside the WebView.
				result = false;
			} else {
				// Any other scheme is offered to the system. If no app handles it, result falls
				// back to false and the WebView attempts the load.
				Uri uri = Uri.parse(url);
				Intent internatintent = new Intent("android.intent.action.VIEW", uri);
				try 
				{
					result = false;
					activity.startActivity(internatintent);
					result = true;
				} 
				catch (ActivityNotFoundException e) 
				{

				}
			}
			return result;


		}
		@Override
		public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error)
		{
			if (Config.DEBUG) Config.LogD(TAG, "onReceivedSslError SslError = " + error);
			// Any certificate error cancels that load rather than proceeding.
			handler.cancel();
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (Config.DEBUG) Config.LogD(TAG, "onPageStarted url = " + url);
			// mDialog_progress is created in createContent, so after show() the spinner appears on
			// each page start and is dismissed in onPageFinished.
			if (mDialog_progress != null) mDialog_progress.show();
			super.onPageStarted(view, url, favicon);
		}
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			if (Config.DEBUG) Config.LogD(TAG, "onReceivedError errorCode = " + errorCode+ " description = " +description+ " failingUrl = " +failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			if (mDialog_progress != null) mDialog_progress.dismiss();
			super.onPageFinished(view, url);
		}
	}
	
	private DialogProgress mDialog_progress = null;
	/**
	 * Replaces mParser on every call; webViewInit relies on this latest parser for id lookups.
	 */
	private View parseLayout(String name) {
		mParser = new UIParser(mContext);
		return mParser.Start(name);
	}	
	
	/**
	 * Ends the payment the same way as a user cancel: hides the dialog and reports 1009.
	 */
	public void ispFail()
	{
		close();
		purchase.SendMessage(1009);
	}
	
	private void webViewInit()
	{
		// The view id comes from the parser that inflated the layout, so this must run after
		// parseLayout.
		webView = findViewById(mParser.getID("webView"));
		if (Config.DEBUG) Config.LogD(TAG, "DialogWebPay url = " + url);
		if (Config.DEBUG) Config.LogD(TAG, "DialogWebPay postData = " + postData);
		// Spaces are stripped from the URL before the POST, and the stored url field keeps the
		// stripped form.
		url = url.replaceAll(" ", "");
		// postData is sent as a UTF-8 body; an empty string sends an empty body.
		webView.postUrl(url, EncodingUtils.getBytes(postData, "UTF-8"));
		webView.setWebViewClient(new MyWebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
	        @Override
	        public void onExceededDatabaseQuota(String url,
	        	String databaseIdentifier, long currentQuota, long estimatedSize,
	        	long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
	        	// update to double quota
	        	quotaUpdater.updateQuota(estimatedSize * 2);
	        }
	        // 자바스크립트 alert창 띄우기
	        @Override
	        public boolean onJsAlert(WebView view, String url, String message, final JsResult res) {
	            AlertDialog.Builder b = new AlertDialog.Builder(mContext);
	            b.setMessage(message)
	             .setPositiveButton(android.R.string.ok,
	                     new AlertDialog.OnClickListener() {
	                         public void onClick(DialogInterface dialog, int which) {
	                             res.confirm();
	                         }
	                     });
	            b.show();
	            return true;
	        }
	        @Override
	        public boolean onJsConfirm(WebView view, String url, String message, final JsResult res) {

	            AlertDialog.Builder b = new AlertDialog.Builder(mContext);
	            b.setMessage(message)
	             .setPositiveButton(android.R.string.ok,
	                     new AlertDialog.OnClickListener() {
	                         public void onClick(DialogInterface dialog, int which) {
	                             res.confirm();
	                         }
	                     })
	             .setNegativeButton(android.R.string.cancel,
	                     new AlertDialog.OnClickListener() {
	                         public void onClick(DialogInterface dialog, int which) {
	                             res.cancel();
	                         }
	                     });
	            b.show();
	            return true;
	        }
	        @Override
	        public void onProgressChanged(WebView view, int newProgress) {
	            super.onProgressChanged(view, newProgress);

	        }
	    });
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setDefaultTextEncodingName(encoding);
		webView.requestFocusFromTouch();
		webView.setHorizontalScrollBarEnabled(true);
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalFadingEdgeEnabled(false);
	  	webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	}

	/**
	 * Returns null until show() has run webViewInit, unless setWebView supplied a view.
	 */
	public WebView getWebView() {
		return webView;
	}

	public void setWebView(WebView webView) {
		this.webView = webView;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPostData() {
		return postData;
	}

	public void setPostData(String postData) {
		this.postData = postData;
	}
	
	 /**
	  * Unlike close(), this also clears the listeners and resets Purchase.Dialog_Mode to -1 before
	  * hiding.
	  */
	 @Override
     public void dismiss() {
         unBind();
         Purchase.Dialog_Mode = -1;
         super.dismiss();
     }
	 
	public void close(){
		super.dismiss();
	}
    
    /**
     * Each slot is nulled before the array is dropped, so nothing keeps references to the
     * listeners after dismissal.
     */
    public void unBind(){
        if(mListener!=null){
            for(int i=0;i<mListener.length;i++)
                mListener[i] = null;
            mListener = null;
        }
    }
    
	
	/**
	 * webView is only assigned in webViewInit or setWebView, so this must not be called before
	 * show().
	 */
	public void loadUrl(String url)
	{
		if (Config.DEBUG) Config.LogD(TAG, "loadUrl = " + url);
		webView.loadUrl(url);
	}
	
	/**
	 * Out-of-range indexes are ignored, and nothing is stored while mListener is null.
	 */
	public void setButton(final int index,final DialogOnClickListener listener){
        if(mListener !=null){
            if(mListener.length>index&&index>=0){
                mListener[index] = listener;
            }
        }
    }

	public void callPayWebView(String reservedID, String txid, String extInfo) {
		
	}
	
	@Override
	public boolean onSearchRequested() {
        return false;
    }

	@Override
	public void show() {
		// The content is rebuilt on every show, so showing the dialog again re-inflates the layout
		// and POSTs postData again.
		createContent();
		super.show();
	}

	@Override
	public void onBackPressed() {
		if (Config.DEBUG) Config.LogD(TAG, "onBackPressed");
		// Back does not close the page directly: it asks for confirmation in a dialog that cannot
		// be cancelled with Back, and only the positive button calls payCancel.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		
		// 다이얼로그 메시지를 설정합니다.
		alertDialogBuilder.setMessage("결제를 취소하시겠습니까?")
		.setCancelable(false)
		// 확인 버튼 리스너 등록
		.setPositiveButton("확인",
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	payCancel();
            }
        })
		// 취소 버튼 리스너 등록
		.setNegativeButton("취소",
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Only the question dialog closes; the payment page stays open.
                dialog.cancel();
            }
        });
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Hides the dialog without resetting Dialog_Mode, then reports cancellation with code 1009.
	 */
	public void payCancel() {
    	close();
    	purchase.SendMessage(1009);
    }

}
