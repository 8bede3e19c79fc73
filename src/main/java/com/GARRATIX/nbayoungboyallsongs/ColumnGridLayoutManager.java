package com.GARRATIX.nbayoungboyallsongs;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On tablets, calculates the number of columns so that the column width is as close as possible
 * to the screen width divided by the requested span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * No initializer, on purpose. GridLayoutManager's constructor calls setSpanCount before
	 * subclass field initializers run, and an initializer would reset the value to 0.
	 */
	protected int spanCount;
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	@Override public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	@Override public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<>(view);
		// The calculated count is set on the grid only. spanCount keeps the requested count, so each
		// recalculation starts from it.
		super.setSpanCount(calculateSpanCount(spanCount));
	}

	@Override public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	/**
	 * Calculates the column count using the optimal estimate for parameter spanCount
	 *
	 * @param spanCount This value is returned when the actual width is not available or the device
	 *                  is not a tablet. If the width is not available yet, the span count is
	 *                  calculated again after layout.
	 * @return The calculated span count
	 */
	final protected int calculateSpanCount(int spanCount) {
		RecyclerView parent = recyclerViewRef.get();
		if (parent == null) {
			return spanCount;
		}
		int actualWidth = parent.getWidth();
		if (actualWidth == 0) {
			ViewTreeObserver vto = parent.getViewTreeObserver();
			// The listener removes itself after the first layout, so the count is recalculated
			// once the width is known.
			vto.addOnGlobalLayoutListener(new GlobalLayoutListener(parent));
			return spanCount;
		}

		Context context = parent.getContext();
		if (!DisplayUtils.isTablet(context)) {
			return spanCount;
		}
		// Example: screen width 1200 and spanCount 2 give an ideal of 600. With a view width of
		// 1000, two columns are 500 wide (distance 100). Three columns are 333 wide (distance
		// 267), so the loop stops and 2 is returned.
		int idealWidth = DisplayUtils.getScreenWidth(context) / spanCount;
		int lastDistance = Integer.MAX_VALUE;
		final int OFFSET_MAX = 9;
		int bestSpanCount = spanCount;
		int bestDistance = Integer.MAX_VALUE;
		// Only counts from spanCount up to spanCount + 8 are tried. Column width falls as the
		// count rises, so the distance grows once the best count is passed.
		for (int offset = 0; offset < OFFSET_MAX; offset++) {
			int candidateSpanCount = spanCount + offset;
			int actualColumnWidth = actualWidth / candidateSpanCount;
			int distance = Math.abs(actualColumnWidth - idealWidth);
			// This may not be the best possible column width.
			if (distance < bestDistance) {
				bestDistance = distance;
				bestSpanCount = candidateSpanCount;
			}
			// We surely passed the best column width.
			else if (distance > lastDistance) {
				break;
			}
			lastDistance = distance;
		}
		return bestSpanCount;
	}

	protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public GlobalLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		// Remove the listener before proceeding
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@SuppressWarnings("deprecation")
		@Override public final void onGlobalLayout() {
			// removeOnGlobalLayoutListener exists only from API 16. Older versions use the
			// deprecated name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			// As in onAttachedToWindow, the requested count in spanCount stays.
			ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
		}
	}
}
