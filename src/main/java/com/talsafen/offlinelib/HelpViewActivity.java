/*
 * Shows help pages in a WebView, starting from the URI in the launching intent's data. Every link
 * is loaded in the same WebView, and the toolbar subtitle is updated from HelpData.getPageTitle
 * each time a page starts. Hardware Back steps through the WebView history, while the toolbar's up
 * button finishes at once. While the activity is resumed, it listens for a "close_childs"
 * broadcast, which finishes it, and for push broadcasts, which it shows as a dialog.
 */
package com.talsafen.offlinelib;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.talsafen.promtservicelib.ActivityLifeCounter;
import com.talsafen.promtservicelib.GAActivity;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.push.PromtParseReceiver;
import com.talsafen.push.PromtPush;

@SuppressLint("SetJavaScriptEnabled")
public class HelpViewActivity extends GAActivity {
	WebView					mWebView;
	Toolbar						mToolbar;

	/**
	 * This is the intent extra key for the first subtitle, read in setupActionBar before any page
	 * title is known.
	 */
	public static final String TITLE_DATA = "title";

	/**
	 * Finishes directly without walking the WebView history; only onKeyDown goes back through
	 * pages.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.main_helpview);
			setupActionBar();

			final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
			mWebView = (WebView) findViewById(R.id.webview_browser);
			if (null != mWebView) {
				mWebView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
						updateTitle(url);
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url){
						// Returning true after loading the URL keeps every link inside this
						// WebView, so no external app is asked to open it.
						view.loadUrl(url);
				        return true;
				    }
					}
				);

				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
				if (PMTUtils.isAPI11plus())
					mWebView.getSettings().setDisplayZoomControls(false);
				mWebView.getSettings().setLoadWithOverviewMode(true);
				// Local help pages are file:// pages, which WebView refuses by default from API 30.
				mWebView.getSettings().setAllowFileAccess(true);
				mWebView.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onProgressChanged(WebView view, int progress) {
						// Only 0 and 100 change the bar, so values in between leave it as it was.
						if (progress == 100) {
							progressBar.setVisibility(View.GONE);
						} else if (progress == 0) {
							progressBar.setVisibility(View.VISIBLE);
							progressBar.bringToFront();
						}
					}

				});
			}

			//	load the page passed in the intent data
			Intent intent = this.getIntent();
			if (intent != null) {
				Uri data = intent.getData();
				String uri = data.toString();
				if (mWebView != null) {
					// The subtitle is set for the first page here as well. An empty title from
					// HelpData keeps the TITLE_DATA subtitle.
					updateTitle(uri);
					mWebView.loadUrl(uri);
				}
			}
		}
		catch(Exception e) {
		}
	}

	private void setupActionBar() {
		mToolbar = findViewById(R.id.help_toolbar);
		setSupportActionBar(mToolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				HelpViewActivity.this.onBackPressed();
			}
		});
		// The fixed title is set first. The intent's TITLE_DATA subtitle is shown until
		// updateTitle finds a non-empty page title.
		getSupportActionBar().setTitle(R.string.help_view_title);

		Intent intent = this.getIntent();
		if (intent != null) {
			String title = intent.getStringExtra(TITLE_DATA);
			if (title != null && !title.isEmpty())
				getSupportActionBar().setSubtitle(title);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only when the WebView has history; otherwise the default handling runs,
		// which reaches onBackPressed and finishes.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack() && mWebView != null) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event); 
	}

	/**
	 * getPageTitle must return a non-null string. An empty result leaves the current subtitle in
	 * place.
	 */
	private void updateTitle(String url) {
		String title = HelpData.getPageTitle(HelpViewActivity.this, url);
		if (!title.isEmpty())
			getSupportActionBar().setSubtitle(title);
	}

	BroadcastReceiver broadcastPushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
    		// compareTo returning 0 means the action string equals "close_childs". Each received
    		// intent needs a non-null action.
    		if (intent.getAction().compareTo("close_childs") == 0) {
    			finish();
    		}
    		else if (intent.getAction().compareTo(PromtParseReceiver.BROADCAST_PUSH_MSG) == 0) {
				// The push payload is read from the "Promt.PushData" extra and cast to String
				// before being passed to PromtPush.
				if ((intent.getExtras() != null) && (intent.getExtras().get("Promt.PushData") != null)) {
					PromtPush.showPushMessageDlg(context, intent, (String) intent.getExtras().get("Promt.PushData"));
				}
    		}
		}
	};

	private void registerPushReceiver() {
		IntentFilter filter = new IntentFilter(PromtParseReceiver.BROADCAST_PUSH_MSG);
		filter.addAction("close_childs");
		// App-own broadcasts: from Android 13 the receiver is registered as not exported.
		if (android.os.Build.VERSION.SDK_INT >= 33)
			registerReceiver(broadcastPushReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(broadcastPushReceiver, filter);
	}

	private void unregisterPushReceiver() {
		unregisterReceiver(broadcastPushReceiver);
	}

	/**
	 * ActivityLifeCounter gets one onStart call here, matched by one onStop call in onStop.
	 */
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
	 * Registering in onResume and unregistering in onPause pairs each registration with exactly
	 * one unregistration, so broadcasts are handled only while the activity is in the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		registerPushReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterPushReceiver();
	}

}
