package com.mad.ad.simple;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.mad.ad.AdRequest;
import com.mad.ad.AdResponseStatus;
import com.mad.ad.Dimension;

import unnamed.BannerAnimation;
import unnamed.BannerController;
import unnamed.BannerOptions;
import unnamed.BaseBannerLayout;
import unnamed.ControllerListener;
import unnamed.DimensionScaler;
import unnamed.ThreadUtils;

/**
 * The Class BannerLayout.
 */
public class BannerLayout extends BaseBannerLayout {

	/** The m options. */
	public BannerOptions mOptions = new BannerOptions();

	/** The initialized. */
	protected boolean initialized;

	/**
	 * The listener interface for receiving ad callback events.
	 * @see AdListener
	 */
	public interface AdListener {
		/**
		 * On expand.
		 */
		public void onExpand();

		/**
		 * On expand close.
		 */
		public void onExpandClose();

		/**
		 * On resize.
		 */
		public void onResize();

		/**
		 * On resize close.
		 */
		public void onResizeClose();

		/**
		 * On ready.
		 */
		public void onReady();

		/**
		 * On got response.
		 *
		 * @param status representation of the status of the ad response
		 */
		public void onGetResponse(AdResponseStatus status);

		/**
		 * On click.
		 */
		public void onClick();
	}

	/** The m controller. */
	public BannerController mController;

	/**
	 * Instantiates a new banner layout.
	 *
	 * @param context (of the calling Activity)
	 * @param attrs
	 *            the AttributeSet
	 */
	public BannerLayout(Context context, AttributeSet attrs) {
		// Java runs nothing before super(), so the attributes are parsed once here only to hand
		// the superclass a dimension, and parsed again for mOptions.
		super(context, attrs, new BannerOptions(attrs).dimension);
		mOptions = new BannerOptions(attrs);
		mController = new BannerController(this);
		// Loading can only start once mController exists, and only when the attributes ask for
		// autoload.
		if (mOptions.autoload) {
			mController.startLoading(0);
		}
		// Every constructor leaves the banner GONE, so it takes no layout space until something
		// shows it.
		this.setVisibility(View.GONE);
	}

	/**
	 * Instantiates a new banner layout.
	 *
	 * @param context (of the calling Activity)
	 * @param attrs
	 *            the AttributeSet
	 * @param defStyle
	 *            the def style
	 */
	public BannerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle, new BannerOptions(attrs).dimension);
		mOptions = new BannerOptions(attrs);
		mController = new BannerController(this);
		if (mOptions.autoload) {
			mController.startLoading(0);
		}
		this.setVisibility(View.GONE);
	}

	/**
	 * Instantiates a new banner layout.
	 *
	 * @param context (of the calling Activity)
	 * @param dim the Dimension of this form factor
	 * @param partnerId the partner id
	 * @param spaceId the space id
	 * @param testmode enter testmode
	 * @param debugMode enter debugMode
	 */
	public BannerLayout(Context context, Dimension dim, String partnerId, String spaceId, boolean testmode, boolean debugMode) {
		// This constructor never starts loading; the seven-argument constructor adds that step.
		super(context, dim);
		mOptions.partnerId = partnerId;
		mOptions.spaceId = spaceId;
		mOptions.testMode = testmode;
		mOptions.debugMode = debugMode;
		mOptions.dimension = dim;
		mOptions.scaledDimension = DimensionScaler.scale(context, dim);

		mController = new BannerController(this);
		this.setVisibility(View.GONE);
	}

	/**
	 * Instantiates a new banner layout.
	 *
	 * @param context (of the calling Activity)
	 * @param dim the Dimension of this form factor
	 * @param partnerId the partner id
	 * @param spaceId the space id
	 */
	public BannerLayout(Context context, Dimension dim, String partnerId, String spaceId) {
		this(context, dim, partnerId, spaceId, false, false);
	}

	/**
	 * Instantiates a new banner layout.
	 *
	 * @deprecated Do not use.
	 *
	 * @param context (of the calling Activity)
	 * @param dim the Dimension of this form factor
	 * @param partnerId the partner id
	 * @param spaceId the space id
	 * @param urlToLoad the url to load
	 * @param testmode enter testmode
	 */
	@Deprecated
	public BannerLayout(Context context, Dimension dim, String partnerId, String spaceId, String urlToLoad, boolean testmode) {
		// The delegated constructor does not load, so urlToLoad and loadFromServer = false are in
		// place before any loading can start.
		this(context, dim, partnerId, spaceId, testmode, false);
		mOptions.urlToLoad = urlToLoad;

		mOptions.partnerId = partnerId;
		mOptions.spaceId = spaceId;
		mOptions.loadFromServer = false;
	}

	/**
	 * Instantiates a new banner layout.
	 *
	 * @param context (of the calling Activity)
	 * @param dim the Dimension of this form factor
	 * @param partnerId the partner id
	 * @param spaceId the space id
	 * @param enterTestmode enter testmode
	 * @param enterDebugMode enter debugMode
	 * @param autoload the autoload
	 */
	public BannerLayout(Context context, Dimension dim, String partnerId, String spaceId, boolean enterTestmode,
			boolean enterDebugMode, boolean autoload) {
		// Loading starts only after the delegated constructor has built mController.
		this(context, dim, partnerId, spaceId, enterTestmode, enterDebugMode);
		this.mOptions.autoload = autoload;
		if (autoload) {
			mController.startLoading(0);
		}
	}

	/**
	 * Rotate the BannerAd to one out-of-the-four directions: top, bottom, left, right randomly.
	 */
	public final void rotateRandomly() {
		// A fixed animation in the options always wins; a random direction is picked only when
		// none is set.
		if (mOptions.animation == null) {
			BannerAnimation.Type animation;
			// Math.random() is in [0, 1), so this yields 1 to 4, for example 0.6 * 4 + 1 = 3.4,
			// which becomes 3. The default label, sharing case 1, lets the compiler see animation
			// as always assigned.
			switch ((int) (Math.random() * 4 + 1)) {
			default:
			case 1:
				animation = BannerAnimation.Type.ANIMATION_VERTICAL_UP;
				break;

			case 2:
				animation = BannerAnimation.Type.ANIMATION_HORIZONTAL_RIGHT;
				break;

			case 3:
				animation = BannerAnimation.Type.ANIMATION_HORIZONTAL_LEFT;
				break;

			case 4:
				animation = BannerAnimation.Type.ANIMATION_VERTICAL_DOWN;
				break;
			}
			super.rotate(animation,mOptions.animationDuration);
		} else {
			super.rotate(mOptions.animation,mOptions.animationDuration);
		}
	}

	/**
	 * Collapses any kind of up-scaled, expandable BannerAd view
	 * back to its normal size.
	 */
	public void collapse(){
		// Closes both the expand and resize states on both the ad view and its holder.
		this.adView.closeExpand();
		this.adView.closeResize();
		this.adHolder.closeExpand();
		this.adHolder.closeResize();
	}

	/**
	 * Sets the ad request.
	 *
	 * @param request the new ad request
	 */
	public void setAdRequest(AdRequest request){
		this.mOptions.adRequest = request;
	}

	/**
	 * This will return the ad request of this banner layout,
	 * if there is one. If there is no ad request, this
	 * function will return null.
	 *
	 * @return ad request
	 */
	public AdRequest getAdRequest(){
		return this.mOptions.adRequest;
	}

	/**
	 * This will return the options or the settings
	 * used by the Banner Ad associated with this object.
	 *
	 * @return Options
	 */
	public BannerOptions getOptions(){
		return this.mOptions;
	}

	/**
	 * This will add a WrapperListener to the pool of currently registered listeners.
	 *
	 * @param listener the listener
	 */
	public void addWrapperListener(ControllerListener listener){
		// A listener already present is not added twice; contains() compares with equals().
		if (!this.mController.listeners.contains(listener)) {
			this.mController.listeners.add(listener);
		}
	}

	/**
	 * Set this listener to give certain feedback to.
	 *
	 * @param ll the new listener
	 */
	public void setListener(AdListener ll) {
		mController.adListener = ll;
	}

	/**
	 * Clear the listener set with setListener(ll).
	 *
	 * @see BannerLayout#setListener(AdListener ll)
	 */
	public void clearListener() {
		mController.adListener = null;
	}

	/**
	 * To ensure a clean termination of the Ad, Thread
	 * and a save remove from the GUI, this call
	 * kills all remaining Thread, overlays and references.
	 */
	public void dismiss() {
		BannerController controller = this.mController;
		// Clearing running first matters: removeView below can trigger onDetachedFromWindow, which
		// then neither pauses loading nor starts a holding thread.
		controller.running = false;
		Log.d("BannerLayoutController", "MADNET View destroyed");
		// Stops every thread registered with the controller's thread manager.
		for (Thread thread : controller.threadManager.threads.values()) {
			ThreadUtils.stopThread(thread);
		}
		controller.bannerLayout.collapse();
		// The view is removed only when its parent is a ViewGroup.
		if (controller.bannerLayout.getParent() != null && controller.bannerLayout.getParent() instanceof ViewGroup) {
			((ViewGroup) controller.bannerLayout.getParent()).removeView(controller.bannerLayout);
		}
		// After dismiss, no callbacks reach the AdListener or the wrapper listeners.
		controller.adListener = null;
		controller.listeners.clear();
	}

	/* (non-Javadoc)
	 * @see android.view.View#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		// Only a running controller is paused or held; after dismiss, detaching does nothing
		// extra.
		if(this.mController.running){
			if(this.mController.isDemonstrating()){
				//Holding the demonstration thread while detached
				if (!this.mController.demonstrationHeld) {
					// The flag stops a second detach from starting another holding thread.
					this.mController.demonstrationHeld = true;
					this.mController.threadManager.startHoldingThread("MADNET Demostration Thread");
				}
			} else {
				//Pausing the loader while detached
				this.mController.pauseLoading();
			}
		}
		super.onDetachedFromWindow();
	}

	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow() {
		// The superclass is attached first, then loading resumes or the demonstration is released.
		super.onAttachedToWindow();
		if(this.mController.running){
			if(this.mController.isDemonstrating()){
				//Releasing the held demonstration thread
				this.mController.demonstrationHeld = false;
				// Identical string literals are one shared object in Java, so this wakes whatever
				// waits on "hold". The flag is cleared before the notify.
				synchronized ("hold") {
					"hold".notifyAll();
				}
			} else {
				//Resuming the loader
				this.mController.resumeLoading();
			}
		}
	}

	/**
	 * Sets the wrapper listener.
	 *
	 * @param listener the new wrapper listener
	 */
	public void setWrapperListener(WrapperListener listener) {
		// The same listener goes to both the ad view and its holder.
		adView.setWrapperListener(listener);
		adHolder.setWrapperListener(listener);
	}

	/**
	 * Clear wrapper listener.
	 */
	public void clearWrapperListener()
	{
		adView.clearWrapperListener();
		adHolder.clearWrapperListener();
	}
}
