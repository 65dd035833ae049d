package com.talsafen.content;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * ListView with a pull-to-refresh header. Pulling the list down while it is scrolled to the top
 * uncovers the header ("pull" label); pulled past the header's height it asks to be released
 * ("release" label); released there it shows the "refreshing" label with a spinner and calls the
 * OnRefreshListener. onRefreshComplete hides the header again.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private enum EState {
		Done,
		Pull,
		Release,
		Refreshing
	}

	private OnRefreshListener onRefreshListener;

	private LinearLayout header;
	private ProgressBar headerProgress;
	private TextView headerLabel;
	private int headerPadding;
	private int headerHeight;

	private EState state = EState.Done;
	/**
	 * Y where the current pull started, or -1 when no pull is under way.
	 */
	private float startY = -1;

	private int labelPull = 0;
	private int labelRelease = 0;
	private int labelRefreshing = 0;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		headerPadding = (int) (12 * getResources().getDisplayMetrics().density);

		header = new LinearLayout(context);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER);
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

		headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		headerProgress.setIndeterminate(true);
		headerProgress.setVisibility(View.GONE);
		header.addView(headerProgress);

		headerLabel = new TextView(context);
		headerLabel.setPadding(headerPadding, 0, headerPadding, 0);
		header.addView(headerLabel);

		// The header's height with its paddings; a top padding of headerPadding - headerHeight
		// hides it completely.
		header.setPadding(0, headerPadding, 0, headerPadding);
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = header.getMeasuredHeight();

		addHeaderView(header, null, false);
		resetHeader();
	}

	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
	}

	private void setHeaderTop(int top) {
		header.setPadding(header.getPaddingLeft(), top, header.getPaddingRight(), header.getPaddingBottom());
	}

	private void setLabel(int resId) {
		if (resId != 0)
			headerLabel.setText(resId);
	}

	private void resetHeader() {
		state = EState.Done;
		headerProgress.setVisibility(View.GONE);
		setLabel(labelPull);
		setHeaderTop(headerPadding - headerHeight);
	}

	/**
	 * The header follows half of the finger's way down.
	 */
	private void pull(float distance) {
		int top = (int) (distance / 2) + headerPadding - headerHeight;
		setHeaderTop(top);

		EState newState = top >= headerPadding ? EState.Release : EState.Pull;
		if (newState != state) {
			state = newState;
			setLabel(state == EState.Release ? labelRelease : labelPull);
		}
	}

	public void onRefreshComplete() {
		resetHeader();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startY = -1;
				break;

			case MotionEvent.ACTION_MOVE:
				if (state != EState.Refreshing && isAtTop()) {
					if (startY < 0)
						startY = ev.getY();
					float distance = ev.getY() - startY;
					if (distance > 0) {
						pull(distance);
						return true;
					}
					if (state != EState.Done)
						resetHeader();
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				startY = -1;
				if (state == EState.Release || state == EState.Pull) {
					// The list itself saw no move, so it must not take the release for a click.
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();

					if (state == EState.Release && ev.getAction() == MotionEvent.ACTION_UP) {
						setRefreshed();
						if (onRefreshListener != null)
							onRefreshListener.onRefresh();
					} else {
						resetHeader();
					}
					return true;
				}
				break;
		}
		return super.onTouchEvent(ev);
	}

	public void setLabelPull(int resId) {
		labelPull = resId;
		if (state == EState.Done || state == EState.Pull)
			setLabel(resId);
	}

	public void setLabelRefreshing(int resId) {
		labelRefreshing = resId;
		if (state == EState.Refreshing)
			setLabel(resId);
	}

	public void setLabelRelease(int resId) {
		labelRelease = resId;
		if (state == EState.Release)
			setLabel(resId);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	/**
	 * Shows the header in its refreshing state without calling the listener, for a reload started
	 * by the program.
	 */
	public void setRefreshed() {
		state = EState.Refreshing;
		headerProgress.setVisibility(View.VISIBLE);
		setLabel(labelRefreshing);
		setHeaderTop(headerPadding);
		setSelection(0);
	}
}
