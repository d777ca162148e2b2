// Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase, pull-to-refresh library 1.x (served only as an apklib).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A header label above a refreshable view. Pulling the view down while it is at its top shows
 * the label; releasing it past the threshold starts a refresh: the label shows the refreshing
 * text and the listener is called. onRefreshComplete() hides the label again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	private static final int THRESHOLD_DP = 48;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PULLING = 1;
	private static final int STATE_REFRESHING = 2;
	private final TextView header;
	private final T refreshableView;
	private final int threshold;
	private final int touchSlop;
	private int state = STATE_IDLE;
	private String refreshingLabel = "Loading...";
	private OnRefreshListener onRefreshListener;
	private boolean pullStarted;
	private float downY;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		header.setPadding(padding, padding, padding, padding);
		header.setVisibility(GONE);
		addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		threshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, THRESHOLD_DP, getResources().getDisplayMetrics());
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Makes the view that is pulled.
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * Whether the view shows its top, so that a pull down may start.
	 */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/**
	 * The text of the header while refreshing; shown at once when a refresh is running.
	 */
	public void setRefreshingLabel(String refreshingLabel) {
		this.refreshingLabel = refreshingLabel;
		if (state == STATE_REFRESHING)
			header.setText(refreshingLabel);
	}

	/**
	 * Ends the refresh and hides the header.
	 */
	public void onRefreshComplete() {
		state = STATE_IDLE;
		header.setVisibility(GONE);
	}

	/**
	 * Takes the touch from the view once it is dragged down from its top.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (state == STATE_REFRESHING)
			return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pullStarted = isReadyForPull();
			downY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (pullStarted && event.getY() - downY > touchSlop) {
				state = STATE_PULLING;
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Follows the pull: past the threshold the header asks to release, and releasing there
	 * refreshes. It also gets the whole gesture when the view itself takes no touch.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (state == STATE_REFRESHING || !pullStarted)
			return false;
		float pulled = event.getY() - downY;
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (state == STATE_IDLE && pulled > touchSlop)
				state = STATE_PULLING;
			if (state == STATE_PULLING) {
				header.setText(pulled >= threshold ? "Release to refresh..." : "Pull to refresh...");
				header.setVisibility(VISIBLE);
			}
			break;
		case MotionEvent.ACTION_UP:
			pullStarted = false;
			if (state == STATE_PULLING && pulled >= threshold) {
				state = STATE_REFRESHING;
				header.setText(refreshingLabel);
				header.setVisibility(VISIBLE);
				if (onRefreshListener != null)
					onRefreshListener.onRefresh();
			} else if (state == STATE_PULLING) {
				onRefreshComplete();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			pullStarted = false;
			if (state == STATE_PULLING)
				onRefreshComplete();
			break;
		}
		return true;
	}
}
