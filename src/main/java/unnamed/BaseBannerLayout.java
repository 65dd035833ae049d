package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.mad.ad.AdStaticView;
import com.mad.ad.Dimension;

/**
 * Holds two banner views of the given size (dp): adView is the one shown, adHolder loads the next
 * banner. rotate() slides the holder in over the shown one and swaps their roles.
 */
public class BaseBannerLayout extends RelativeLayout {

	/**
	 * Hears a banner view grow (expand, resize) and come back.
	 */
	public interface WrapperListener {
		public void onExpand();

		public void onExpandClose();

		public void onResize();

		public void onResizeClose();
	}

	protected AdStaticView adView;
	protected AdStaticView adHolder;

	public BaseBannerLayout(Context context, AttributeSet attrs, Dimension dimension) {
		super(context, attrs);
		addBannerViews(context, dimension);
	}

	public BaseBannerLayout(Context context, AttributeSet attrs, int defStyle, Dimension dimension) {
		super(context, attrs, defStyle);
		addBannerViews(context, dimension);
	}

	public BaseBannerLayout(Context context, Dimension dimension) {
		super(context);
		addBannerViews(context, dimension);
	}

	private void addBannerViews(Context context, Dimension dimension) {
		Dimension scaled = DimensionScaler.scale(context, dimension);
		adView = new AdStaticView(context, dimension, null, null, false, false);
		adHolder = new AdStaticView(context, dimension, null, null, false, false);
		LayoutParams viewParams = new LayoutParams(scaled.getWidth(), scaled.getHeigth());
		viewParams.addRule(CENTER_IN_PARENT);
		LayoutParams holderParams = new LayoutParams(scaled.getWidth(), scaled.getHeigth());
		holderParams.addRule(CENTER_IN_PARENT);
		addView(adView, viewParams);
		addView(adHolder, holderParams);
		adHolder.setVisibility(View.INVISIBLE);
	}

	protected void rotate(BannerAnimation.Type type, long duration) {
		AdStaticView shown = adHolder;
		adHolder = adView;
		adView = shown;
		adView.setVisibility(View.VISIBLE);
		adView.startAnimation(BannerAnimation.in(type, duration));
		adHolder.startAnimation(BannerAnimation.out(type, duration));
		adHolder.setVisibility(View.INVISIBLE);
	}
}
