/*
 * Formats a count of seconds as minutes and two-digit seconds; for example, 135 gives 2:15.
 */
package com.lanbelia.subway;

import android.content.Context;

public class MusicUtils {

	/**
	 * @return the time as m:ss
	 */
	public static String makeTimeString(Context context, long secs) {
		return String.format("%d:%02d", secs / 60, secs % 60);
	}
}
