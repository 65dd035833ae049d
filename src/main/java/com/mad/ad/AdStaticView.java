/*
 * Shows server-built banners in a WebView and drives their rotation and size changes. showBanners
 * loads the URL from AdRequest; BannerClient reports OK or ERROR to the listener, and after a page
 * that loads without error it posts nextBanner on the main-thread handler, which calls showBanners
 * again with the stored request. The mraid links switch the layout params between MATCH_PARENT and
 * the saved size, with the expanded and resized flags and normalWidth/normalHeight shared between
 * enlarge, restoreSize and the close methods.
 */
package com.mad.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import unnamed.BaseBannerLayout;
import unnamed.DimensionScaler;

/**
 * Shows the HTML banners the server returns for a partner and space id. After each shown banner
 * the next one is loaded when the duration has passed, while the view is attached. Links open in
 * the browser; the banner page asks to expand, resize or close itself through mraid://expand,
 * mraid://resize and mraid://close links.
 */
@SuppressLint("SetJavaScriptEnabled")
public class AdStaticView extends WebView {

	private static final String TAG = "MADNET";

	public interface AdListener {
		public void onReady();

		public void onResize();

		public void onExpand();

		public void onResizeClose();

		public void onExpandClose();

		public void onClick();

		public void onGetResponse(AdResponseStatus status);
	}

	public AdRequest mRequest;
	public boolean mIsAttached = false;

	private Dimension dimension;
	private String partnerId;
	private String spaceId;
	private boolean testMode;
	private boolean debugMode;
	/**
	 * Time in ms each banner stays before the next is loaded; 0 keeps the banner.
	 */
	private long duration = 30000;
	/**
	 * Set on the first page that finishes without error and not cleared anywhere here;
	 * getmBannersRotationStarts exposes it.
	 */
	private boolean mBannersRotationStarts = false;
	/**
	 * Set by onReceivedError and cleared by each showBanners, so the onPageFinished that follows a
	 * failed load reports nothing and schedules no next banner.
	 */
	private boolean loadFailed = false;
	/**
	 * Expanded and resized can both be true at once; the size comes back only when both are false.
	 */
	private boolean expanded = false;
	private boolean resized = false;
	/**
	 * Saved by enlarge only when the banner is neither expanded nor resized, so a second expand or
	 * resize does not overwrite it with MATCH_PARENT.
	 */
	private int normalWidth;
	private int normalHeight;

	private AdListener listener;
	private BaseBannerLayout.WrapperListener wrapperListener;
	private AdWhirlMadAdapter adWhirlAdapter;
	/**
	 * Main-looper handler, so nextBanner and the load it starts run on the UI thread that the
	 * WebView needs.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	private Runnable nextBanner = new Runnable() {
		@Override
		public void run() {
			if (mIsAttached && mRequest != null)
				showBanners(mRequest);
		}
	};

	public AdStaticView(Context context, Dimension dimension, String partnerId, String spaceId, boolean testMode, boolean debugMode) {
		super(context);
		this.dimension = dimension;
		this.partnerId = partnerId;
		this.spaceId = spaceId;
		this.testMode = testMode;
		this.debugMode = debugMode;
		getSettings().setJavaScriptEnabled(true);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setBackgroundColor(0);
		setWebViewClient(new BannerClient());
		if (dimension != null) {
			Dimension scaled = DimensionScaler.scale(context, dimension);
			setLayoutParams(new ViewGroup.LayoutParams(scaled.getWidth(), scaled.getHeigth()));
		}
	}

	/**
	 * Requests a banner with the given request and shows it when it arrives.
	 */
	public void showBanners(AdRequest request) {
		mRequest = request;
		// Drops any pending rotation, so a direct call does not leave a second load queued behind
		// it.
		handler.removeCallbacks(nextBanner);
		loadFailed = false;
		String url = request.getUrl(getContext(), dimension, partnerId, spaceId, testMode, debugMode);
		if (debugMode)
			Log.d(TAG, "request " + url);
		loadUrl(url);
	}

	public boolean getmBannersRotationStarts() {
		return mBannersRotationStarts;
	}

	public boolean isCurrentlyAnimated() {
		Animation animation = getAnimation();
		// True only between the animation's start and its end; no animation counts as not
		// animated.
		return animation != null && animation.hasStarted() && !animation.hasEnded();
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		// Any value of 0 or below makes onPageFinished skip scheduling the next banner.
		this.duration = duration;
	}

	public void setAdWhirlAdapter(AdWhirlMadAdapter adapter) {
		this.adWhirlAdapter = adapter;
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public void setWrapperListener(BaseBannerLayout.WrapperListener listener) {
		this.wrapperListener = listener;
	}

	public void clearWrapperListener() {
		this.wrapperListener = null;
	}

	public String getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(String spaceId) {
		this.spaceId = spaceId;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	public void setTestmode(boolean testMode) {
		this.testMode = testMode;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	/**
	 * Brings an expanded banner back to its normal size.
	 */
	public void closeExpand() {
		if (expanded) {
			expanded = false;
			// Runs after the flag is cleared; if the banner is still resized, restoreSize returns
			// and the enlarged size stays.
			restoreSize();
			if (listener != null)
				listener.onExpandClose();
			if (wrapperListener != null)
				wrapperListener.onExpandClose();
		}
	}

	/**
	 * Brings a resized banner back to its normal size.
	 */
	public void closeResize() {
		if (resized) {
			resized = false;
			restoreSize();
			if (listener != null)
				listener.onResizeClose();
			if (wrapperListener != null)
				wrapperListener.onResizeClose();
		}
	}

	private void enlarge() {
		ViewGroup.LayoutParams params = getLayoutParams();
		// Saving only from the normal state keeps the original size when expand follows resize or
		// the reverse.
		if (!expanded && !resized) {
			normalWidth = params.width;
			normalHeight = params.height;
		}
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		setLayoutParams(params);
	}

	private void restoreSize() {
		// Keeps the enlarged size while the other mode is still on.
		if (expanded || resized)
			return;
		ViewGroup.LayoutParams params = getLayoutParams();
		params.width = normalWidth;
		params.height = normalHeight;
		setLayoutParams(params);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mIsAttached = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		mIsAttached = false;
		// With the callback removed, no rotation fires while detached; a later showBanners is
		// needed to resume.
		handler.removeCallbacks(nextBanner);
		super.onDetachedFromWindow();
	}

	private class BannerClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// A failed load has already reported ERROR, so no OK and no next banner.
			if (loadFailed)
				return;
			mBannersRotationStarts = true;
			if (listener != null) {
				listener.onGetResponse(AdResponseStatus.OK);
				listener.onReady();
			}
			if (duration > 0)
				handler.postDelayed(nextBanner, duration);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			loadFailed = true;
			if (debugMode)
				Log.d(TAG, "error " + errorCode + ": " + description);
			if (listener != null)
				listener.onGetResponse(AdResponseStatus.ERROR);
			// Without a banner the AdWhirl slot goes on to the next network.
			if (adWhirlAdapter != null)
				adWhirlAdapter.rolloverIfDetached();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("mraid://expand")) {
				// enlarge runs before the flag is set so it still sees the previous state when
				// deciding whether to save the size.
				enlarge();
				expanded = true;
				if (listener != null)
					listener.onExpand();
				if (wrapperListener != null)
					wrapperListener.onExpand();
			} else if (url.startsWith("mraid://resize")) {
				enlarge();
				resized = true;
				if (listener != null)
					listener.onResize();
				if (wrapperListener != null)
					wrapperListener.onResize();
			} else if (url.startsWith("mraid://close")) {
				// With both modes on, closeExpand's restoreSize returns early because resized is
				// still true; closeResize then clears it and restores the saved size.
				closeExpand();
				closeResize();
			} else {
				if (listener != null)
					listener.onClick();
				try {
					// FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity; a
					// failure to open the link is only logged.
					getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				} catch (Exception e) {
					Log.w(TAG, e);
				}
			}
			// Returning true for every URL keeps the WebView on the banner page instead of
			// navigating itself.
			return true;
		}
	}
}
