/*
 * Shows the URL carried in the launching Intent's data in an embedded WebView, with back, forward,
 * refresh, close and open-in-browser buttons; three WVA_ extras control button visibility, and
 * each defaults to visible. The broadcast receiver is registered in onResume and unregistered in
 * onPause, so push messages and the "close_childs" action reach the activity only while it is in
 * the foreground. onStart and onStop report to ActivityLifeCounter. The inner WebViewClient keeps
 * links inside the WebView and spins the refresh button while a page loads, then re-enables it and
 * updates the forward button when loading finishes.
 */
package com.talsafen.promtservicelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.talsafen.push.PromtParseReceiver;
import com.talsafen.push.PromtPush;

public class WebViewActivity extends GAActivity {

	/**
	 * Intent extra keys read in onCreate; a false value makes the matching button INVISIBLE, which
	 * keeps its space in the layout, while a missing extra leaves the button visible.
	 */
	public static final String WVA_SHOW_BROWSER_BUTTON = "WVA_SHOW_BROWSER_BUTTON";
	public static final String WVA_SHOW_REFRESH_BUTTON = "WVA_SHOW_REFRESH_BUTTON";
	public static final String WVA_SHOW_FORWARD_BUTTON = "WVA_SHOW_FORWARD_BUTTON";

	WebView mWebView;
	ImageButton mImgBtnBack, mImgBrowser, mImgBtnRefresh, mImgBtnForward;

	@Override
	protected void onPause() {
		super.onPause();
		unregisterPushReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerPushReceiver();
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifeCounter.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		ActivityLifeCounter.onStop();
	}

	/**
	 * Listens for both the push broadcast and "close_childs"; RECEIVER_NOT_EXPORTED limits
	 * delivery to broadcasts sent from this app. Each registration here is undone by
	 * unregisterPushReceiver in onPause.
	 */
	private void registerPushReceiver() {
		IntentFilter intentFilter = new IntentFilter(PromtParseReceiver.BROADCAST_PUSH_MSG);
		intentFilter.addAction("close_childs");
		registerReceiver(broadcastPushReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
	}

	private void unregisterPushReceiver() {
		unregisterReceiver(broadcastPushReceiver);
	}

	BroadcastReceiver broadcastPushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// "close_childs" finishes this activity; a push broadcast shows a dialog only when it
			// carries a non-null Promt.PushData extra, which is cast to String.
			if(intent.getAction().compareTo("close_childs") == 0){
				finish();
			} else if (intent.getAction().compareTo(PromtParseReceiver.BROADCAST_PUSH_MSG) == 0
					&& intent.getExtras()!=null && intent.getExtras().get("Promt.PushData") != null ) {
				PromtPush.showPushMessageDlg(context, intent, (String) intent.getExtras().get("Promt.PushData"));
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.main_webview);

			Intent intent = getIntent();

			// Missing extras default to true, so callers only need to pass these to hide buttons.
			boolean bHasBrowser = intent.getBooleanExtra(WVA_SHOW_BROWSER_BUTTON, true);
			boolean bHasForward = intent.getBooleanExtra(WVA_SHOW_FORWARD_BUTTON, true);
			boolean bHasRefresh = intent.getBooleanExtra(WVA_SHOW_REFRESH_BUTTON, true);

			mWebView = (WebView) findViewById(R.id.webview_browser);

			if(mWebView != null) {
				mWebView.setWebViewClient(new MyWebViewClient());

				// Built-in pinch zoom stays on, while on API 11 and later the on-screen zoom
				// buttons are hidden.
				mWebView.getSettings().setBuiltInZoomControls(true);
				mWebView.getSettings().setJavaScriptEnabled(true);
				if (PMTUtils.isAPI11plus()) {
					// hide zoom buttons for Android API >= 11
					mWebView.getSettings().setDisplayZoomControls(false);
				}

				// A wide viewport with an initial scale of 1 makes pages open zoomed out to fit
				// their width.
				mWebView.getSettings().setUseWideViewPort(true);
				mWebView.setInitialScale(1);

			}

			mImgBtnBack = (ImageButton) findViewById(R.id.btn_back);

			mImgBrowser = (ImageButton) findViewById(R.id.btn_browser);
			mImgBrowser.setVisibility(bHasBrowser ? View.VISIBLE : View.INVISIBLE);

			mImgBtnForward = (ImageButton) findViewById(R.id.btn_forward);
			mImgBtnForward.setVisibility(bHasForward ? View.VISIBLE : View.INVISIBLE);

			mImgBtnRefresh = (ImageButton) findViewById(R.id.btn_refresh);
			mImgBtnRefresh.setVisibility(bHasRefresh ? View.VISIBLE : View.INVISIBLE);

			// The page URL comes from the Intent's data URI; an exception anywhere in this setup
			// goes to the empty catch below, and the steps after it are skipped.
			Intent i = getIntent();
			if (i != null) {
				String strData = i.getData().toString();
				if (mWebView != null)
					mWebView.loadUrl(strData);
			}

		} catch (Exception e)  {  }
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware Back walks the WebView history first; only when there is no history does the
		// default handling run and close the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			if( mWebView != null ) {
				mWebView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The onNavi* methods take a View, the signature Android requires for android:onClick
	 * handlers. Back goes one page back, or finishes the activity once the start of the history is
	 * reached.
	 */
	public void onNaviBack(View view) {
		if( mWebView == null )
			return;

		if(mWebView.canGoBack())
			mWebView.goBack();
		else
			finish();
	}

	public void onNaviForward(View view) {
		if( mWebView == null )
			return;

		// Forward does nothing when there is no forward history.
		if(mWebView.canGoForward())
			mWebView.goForward();
	}

	public void onNaviRefresh(View view) {
		if( mWebView == null )
			return;

		mWebView.reload();
	}

	public void onNaviClose(View view) {
		finish();
	}

	/**
	 * Stops the current load, then hands mWebView.getUrl() to PMTNetUtils.openURL with the
	 * WebView's user agent, or null if reading the agent throws, and closes this screen.
	 */
	public void onNaviBrowser(View view) {
		if( mWebView == null )
			return;

		mWebView.stopLoading();
		String strUserAgent = null;
		try {
			strUserAgent = mWebView.getSettings().getUserAgentString();
		} catch (Exception excW) {
		}
		PMTNetUtils.openURL(this, mWebView.getUrl(), true, strUserAgent);
		finish();
	}

	//---------------------------------------------------------------------------------------------------------
	private class MyWebViewClient extends WebViewClient {
		/**
		 * Refresh-button spinner: one full turn about its own centre every 1000 ms, repeating
		 * until animEnd lets the listener clear it.
		 */
		Animation anim;
		/**
		 * Set by onPageFinished; once it is true, the listener clears the spinner at the next
		 * repeat or end, so the current turn completes rather than stopping mid-rotation.
		 */
		boolean animEnd = false;

		public MyWebViewClient() {
			anim = new RotateAnimation(0.0f, 360.0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(1000);
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(Animation.INFINITE);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (animEnd)
						outerActivity().mImgBtnRefresh.clearAnimation();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					if (animEnd)
						outerActivity().mImgBtnRefresh.clearAnimation();
				}
			});
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			// Loading every link in this same WebView and returning true keeps navigation inside
			// the activity instead of handing it to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			try {
				// The forward button is enabled only when there is forward history; exceptions in
				// this block are ignored.
				mImgBtnForward.setEnabled(mWebView.canGoForward());
				animEnd = true;
				mImgBtnRefresh.setEnabled(true);
			} catch (Exception excWf) {
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Resetting animEnd before starting keeps the spinner running through this load, even
			// though the previous load's finish set it to true.
			animEnd = false;
			mImgBtnRefresh.setEnabled(false);
			mImgBtnRefresh.startAnimation(anim);
		}

		/**
		 * Gives the anonymous animation listener access to the activity's refresh button.
		 */
		private WebViewActivity outerActivity() {
			return WebViewActivity.this;
		}
	}

}
