/*
 * Checks that ColumnGridLayoutManager sets its span count from the grid's width. On each of two
 * screens, a grid twice the screen width is put in a plain activity, and the count is read before
 * layout, after the first layout, and after the grid is detached and attached again.
 */
package com.GARRATIX.nbayoungboyallsongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	/**
	 * A grid twice as wide as a 1200px tablet screen, asked for 2 columns, takes 4 columns of 600px
	 * once it is laid out, and again when it is put back on the screen; on a phone it keeps 2.
	 */
	@Test public void tabletTakesTheCountNearestTheIdealWidthAfterLayoutAndPhoneKeepsTheRequestedOne() {
		// Each pair holds a Robolectric qualifier string and the span count expected after layout.
		String[][] screens = {{"sw800dp-w1200dp-h800dp-mdpi", "4"}, {"sw400dp-w400dp-h700dp-mdpi", "2"}};
		for (String[] screen : screens) {
			RuntimeEnvironment.setQualifiers(screen[0]);
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			RecyclerView grid = new RecyclerView(activity);
			ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
			grid.setLayoutManager(manager);
			FrameLayout frame = new FrameLayout(activity);
			// At mdpi a dp is a pixel, so the tablet grid is 2 × 1200 = 2400px and the phone grid
			// is 2 × 400 = 800px.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(2 * DisplayUtils.getScreenWidth(activity), ViewGroup.LayoutParams.MATCH_PARENT);
			frame.addView(grid, params);
			activity.setContentView(frame);
			// Attached with no width yet: the requested count until the first layout.
			assertEquals(2, manager.getSpanCount());
			// Runs the pending layout pass; only then does the manager see the grid's width.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(Integer.parseInt(screen[1]), manager.getSpanCount());
			// Counted from the requested 2 again, not from the last result.
			frame.removeView(grid);
			frame.addView(grid, params);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(Integer.parseInt(screen[1]), manager.getSpanCount());
		}
	}
}
