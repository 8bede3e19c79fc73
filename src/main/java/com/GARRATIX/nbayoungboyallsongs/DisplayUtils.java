/*
 * Both values come from the Context's current resources, so they reflect the configuration at call
 * time. For example, widthPixels changes on rotation, while smallestScreenWidthDp does not.
 */
package com.GARRATIX.nbayoungboyallsongs;

import android.content.Context;

public class DisplayUtils {

	/**
	 * A tablet is a screen whose smallest width is 600dp or more.
	 */
	static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * The screen's current width in pixels.
	 */
	static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
