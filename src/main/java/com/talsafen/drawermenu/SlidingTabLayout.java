package com.talsafen.drawermenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Row of tab titles over a ViewPager, one per page, with a coloured bar under the selected tab
 * that follows the pager while it scrolls, and dividers between the tabs. Tapping a tab shows its
 * page. Each tab is inflated from the layout given to setCustomTabView, whose TextView gets the
 * adapter's page title; the tab layout's own width and weight decide how the row is shared.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	/**
	 * Colours of the selected-tab bar and of the divider after each tab, by position.
	 */
	public interface TabColorizer {

		int getIndicatorColor(int position);

		int getDividerColor(int position);
	}

	private static final int TITLE_OFFSET_DIPS = 24;

	private int mTitleOffset;

	private int mTabViewLayoutId;
	private int mTabViewTextViewId;

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
	private ViewPager.OnPageChangeListener mInternalPageChangeListener;

	private final SlidingTabStrip mTabStrip;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setHorizontalScrollBarEnabled(false);
		// the strip is stretched to the full width when its tabs are narrower
		setFillViewport(true);

		mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

		mTabStrip = new SlidingTabStrip(context);
		addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void setCustomTabColorizer(TabColorizer tabColorizer) {
		mTabStrip.setCustomTabColorizer(tabColorizer);
	}

	/**
	 * The listener hears the pager's events through this layout, which follows them itself first.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mViewPagerPageChangeListener = listener;
	}

	/**
	 * Must be called before setViewPager: the tabs are built from this layout then.
	 */
	public void setCustomTabView(int layoutResId, int textViewId) {
		mTabViewLayoutId = layoutResId;
		mTabViewTextViewId = textViewId;
	}

	/**
	 * Builds one tab per page of the pager's adapter, so the adapter must be set first.
	 */
	public void setViewPager(ViewPager viewPager) {
		mTabStrip.removeAllViews();

		if (mViewPager != null && mInternalPageChangeListener != null) {
			mViewPager.removeOnPageChangeListener(mInternalPageChangeListener);
			mInternalPageChangeListener = null;
		}

		mViewPager = viewPager;
		if (viewPager != null) {
			mInternalPageChangeListener = new InternalViewPagerListener();
			viewPager.addOnPageChangeListener(mInternalPageChangeListener);
			populateTabStrip();
		}
	}

	private void populateTabStrip() {
		final PagerAdapter adapter = mViewPager.getAdapter();
		final View.OnClickListener tabClickListener = new TabClickListener();

		for (int i = 0; i < adapter.getCount(); i++) {
			View tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
			TextView tabTitleView = (TextView) tabView.findViewById(mTabViewTextViewId);

			tabTitleView.setText(adapter.getPageTitle(i));
			tabView.setOnClickListener(tabClickListener);

			mTabStrip.addView(tabView);
		}
		mTabStrip.onViewPagerPageChanged(mViewPager.getCurrentItem(), 0f);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (mViewPager != null) {
			scrollToTab(mViewPager.getCurrentItem(), 0);
		}
	}

	/**
	 * Scrolls the row so that the tab (plus the pager's offset into the next one) sits one title
	 * offset from the left edge; the first tab stays flush left.
	 */
	private void scrollToTab(int tabIndex, int positionOffset) {
		final int tabStripChildCount = mTabStrip.getChildCount();
		if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
			return;
		}

		View selectedChild = mTabStrip.getChildAt(tabIndex);
		if (selectedChild != null) {
			int targetScrollX = selectedChild.getLeft() + positionOffset;

			if (tabIndex > 0 || positionOffset > 0) {
				targetScrollX -= mTitleOffset;
			}

			scrollTo(targetScrollX, 0);
		}
	}

	private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
		private int mScrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			int tabStripChildCount = mTabStrip.getChildCount();
			if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
				return;
			}

			mTabStrip.onViewPagerPageChanged(position, positionOffset);

			View selectedTitle = mTabStrip.getChildAt(position);
			int extraOffset = (selectedTitle != null)
					? (int) (positionOffset * selectedTitle.getWidth())
					: 0;
			scrollToTab(position, extraOffset);

			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageScrolled(position, positionOffset,
						positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			mScrollState = state;

			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// while the pager scrolls, onPageScrolled already moves the bar
			if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
				mTabStrip.onViewPagerPageChanged(position, 0f);
				scrollToTab(position, 0);
			}

			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageSelected(position);
			}
		}

	}

	private class TabClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			for (int i = 0; i < mTabStrip.getChildCount(); i++) {
				if (v == mTabStrip.getChildAt(i)) {
					mViewPager.setCurrentItem(i);
					return;
				}
			}
		}
	}

	/**
	 * The tabs' container. It draws a thin border along the bottom, the selected-tab bar over it
	 * (blended towards the next tab while the pager scrolls) and a divider after every tab but the
	 * last, half the strip high. Bar and dividers need a colorizer.
	 */
	private static class SlidingTabStrip extends LinearLayout {

		private static final int DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS = 2;
		private static final byte DEFAULT_BOTTOM_BORDER_COLOR_ALPHA = 0x26;
		private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 4;
		private static final int DEFAULT_DIVIDER_THICKNESS_DIPS = 1;
		private static final float DEFAULT_DIVIDER_HEIGHT = 0.5f;

		private final int mBottomBorderThickness;
		private final Paint mBottomBorderPaint;

		private final int mSelectedIndicatorThickness;
		private final Paint mSelectedIndicatorPaint;

		private final Paint mDividerPaint;
		private final float mDividerHeight;

		private int mSelectedPosition;
		private float mSelectionOffset;

		private TabColorizer mCustomTabColorizer;

		SlidingTabStrip(Context context) {
			super(context);
			setWillNotDraw(false);

			final float density = getResources().getDisplayMetrics().density;

			TypedValue outValue = new TypedValue();
			context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
			final int themeForegroundColor = outValue.data;

			mBottomBorderThickness = (int) (DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS * density);
			mBottomBorderPaint = new Paint();
			mBottomBorderPaint.setColor(setColorAlpha(themeForegroundColor, DEFAULT_BOTTOM_BORDER_COLOR_ALPHA));

			mSelectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
			mSelectedIndicatorPaint = new Paint();

			mDividerHeight = DEFAULT_DIVIDER_HEIGHT;
			mDividerPaint = new Paint();
			mDividerPaint.setStrokeWidth((int) (DEFAULT_DIVIDER_THICKNESS_DIPS * density));
		}

		void setCustomTabColorizer(TabColorizer customTabColorizer) {
			mCustomTabColorizer = customTabColorizer;
			invalidate();
		}

		void onViewPagerPageChanged(int position, float positionOffset) {
			mSelectedPosition = position;
			mSelectionOffset = positionOffset;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			final int height = getHeight();
			final int childCount = getChildCount();
			final int dividerHeightPx = (int) (Math.min(Math.max(0f, mDividerHeight), 1f) * height);
			final TabColorizer tabColorizer = mCustomTabColorizer;

			canvas.drawRect(0, height - mBottomBorderThickness, getWidth(), height, mBottomBorderPaint);

			if (tabColorizer == null || childCount == 0)
				return;

			View selectedTitle = getChildAt(mSelectedPosition);
			int left = selectedTitle.getLeft();
			int right = selectedTitle.getRight();
			int color = tabColorizer.getIndicatorColor(mSelectedPosition);

			if (mSelectionOffset > 0f && mSelectedPosition < (childCount - 1)) {
				int nextColor = tabColorizer.getIndicatorColor(mSelectedPosition + 1);
				if (color != nextColor) {
					color = blendColors(nextColor, color, mSelectionOffset);
				}

				View nextTitle = getChildAt(mSelectedPosition + 1);
				left = (int) (mSelectionOffset * nextTitle.getLeft() + (1.0f - mSelectionOffset) * left);
				right = (int) (mSelectionOffset * nextTitle.getRight() + (1.0f - mSelectionOffset) * right);
			}

			mSelectedIndicatorPaint.setColor(color);
			canvas.drawRect(left, height - mSelectedIndicatorThickness, right, height, mSelectedIndicatorPaint);

			final int separatorTop = (height - dividerHeightPx) / 2;
			for (int i = 0; i < childCount - 1; i++) {
				View child = getChildAt(i);
				mDividerPaint.setColor(tabColorizer.getDividerColor(i));
				canvas.drawLine(child.getRight(), separatorTop, child.getRight(),
						separatorTop + dividerHeightPx, mDividerPaint);
			}
		}

		private static int setColorAlpha(int color, byte alpha) {
			return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
		}

		/**
		 * ratio 1 gives color1, 0 gives color2.
		 */
		private static int blendColors(int color1, int color2, float ratio) {
			final float inverseRation = 1f - ratio;
			float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRation);
			float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRation);
			float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRation);
			return Color.rgb((int) r, (int) g, (int) b);
		}
	}
}
