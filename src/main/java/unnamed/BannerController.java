package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mad.ad.AdRequest;
import com.mad.ad.AdResponseStatus;
import com.mad.ad.AdStaticView;
import com.mad.ad.simple.BannerLayout;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads banners into a BannerLayout one after another. Each banner loads in the layout's hidden
 * view and is rotated in when ready; the next load starts when the banner's duration has passed
 * (the demonstration). While the layout is detached, loading pauses, or a running demonstration
 * is held on the "hold" monitor until the layout is attached again.
 */
public class BannerController {

	public final ArrayList<ControllerListener> listeners = new ArrayList<ControllerListener>();
	public BannerLayout.AdListener adListener;
	public boolean running = false;
	public boolean demonstrationHeld = false;
	public final BannerLayout bannerLayout;
	public final ThreadManager threadManager = new ThreadManager();

	private static final long DEMONSTRATION_TIME = 30000;

	private boolean demonstrating = false;
	/**
	 * Set when the demonstration time ended while it was held.
	 */
	private boolean demonstrationEndPending = false;
	private Handler handler = new Handler(Looper.getMainLooper());

	private Runnable loader = new Runnable() {
		@Override
		public void run() {
			if (running)
				loadBanner();
		}
	};

	private Runnable demonstrationEnd = new Runnable() {
		@Override
		public void run() {
			if (demonstrationHeld) {
				demonstrationEndPending = true;
				return;
			}
			demonstrationEndPending = false;
			demonstrating = false;
			if (running)
				loadBanner();
		}
	};

	public BannerController(BannerLayout bannerLayout) {
		this.bannerLayout = bannerLayout;
	}

	public void startLoading(int delay) {
		running = true;
		handler.removeCallbacks(loader);
		handler.postDelayed(loader, delay);
	}

	public void pauseLoading() {
		handler.removeCallbacks(loader);
	}

	public void resumeLoading() {
		handler.removeCallbacks(loader);
		handler.post(loader);
	}

	/**
	 * True while a banner is on show and its duration runs.
	 */
	public boolean isDemonstrating() {
		return demonstrating;
	}

	private void loadBanner() {
		BannerOptions options = bannerLayout.getOptions();
		AdStaticView next = bannerLayout.adHolder;
		next.setPartnerId(options.partnerId);
		next.setSpaceId(options.spaceId);
		next.setTestmode(options.testMode);
		next.setDebugMode(options.debugMode);
		// The controller times the demonstration itself.
		next.setDuration(0);
		next.setListener(new AdStaticView.AdListener() {
			@Override
			public void onReady() {
				bannerLayout.setVisibility(View.VISIBLE);
				bannerLayout.rotateRandomly();
				demonstrating = true;
				if (adListener != null)
					adListener.onReady();
				handler.postDelayed(demonstrationEnd, DEMONSTRATION_TIME);
			}

			@Override
			public void onResize() {
				if (adListener != null)
					adListener.onResize();
			}

			@Override
			public void onExpand() {
				if (adListener != null)
					adListener.onExpand();
			}

			@Override
			public void onResizeClose() {
				if (adListener != null)
					adListener.onResizeClose();
			}

			@Override
			public void onExpandClose() {
				if (adListener != null)
					adListener.onExpandClose();
			}

			@Override
			public void onClick() {
				if (adListener != null)
					adListener.onClick();
			}

			@Override
			public void onGetResponse(AdResponseStatus status) {
				if (adListener != null)
					adListener.onGetResponse(status);
				for (ControllerListener listener : new ArrayList<ControllerListener>(listeners))
					listener.onGetResponse(status);
				if (status != AdResponseStatus.OK && running)
					startLoading((int) DEMONSTRATION_TIME);
			}
		});
		if (!options.loadFromServer && options.urlToLoad != null) {
			next.loadUrl(options.urlToLoad);
		} else {
			AdRequest request = (options.adRequest != null) ? options.adRequest : new AdRequest.Builder().getRequest();
			next.showBanners(request);
		}
	}

	/**
	 * Threads of the controller by name; dismiss stops them all.
	 */
	public class ThreadManager {
		public final Map<String, Thread> threads = new ConcurrentHashMap<String, Thread>();

		/**
		 * Holds the demonstration: the thread waits on "hold" while demonstrationHeld is set, then
		 * ends the demonstration if its time ran out meanwhile.
		 */
		public void startHoldingThread(final String name) {
			Thread thread = new Thread(name) {
				@Override
				public void run() {
					try {
						synchronized ("hold") {
							while (demonstrationHeld)
								"hold".wait();
						}
						if (demonstrationEndPending)
							handler.post(demonstrationEnd);
					} catch (InterruptedException e) {
					}
					threads.remove(name);
				}
			};
			threads.put(name, thread);
			thread.start();
		}
	}
}
