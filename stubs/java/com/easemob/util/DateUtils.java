/* Stand-in for the chat SDK's DateUtils (the SDK is not served): the time labels of the chat
 * list and whether two messages are close enough in time to share one label. */
package com.easemob.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
	/** Messages less than this many seconds apart share one time label. */
	private static final long CLOSE_ENOUGH_SECONDS = 30;

	private DateUtils() {
	}

	/**
	 * "HH:mm" for today, "昨天 HH:mm" for yesterday, "M月d日 HH:mm" for an earlier day of this
	 * year and "yyyy年M月d日 HH:mm" before that.
	 */
	public static String getTimestampString(Date date) {
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		Calendar today = Calendar.getInstance();
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);

		String pattern;
		if (sameDay(then, today)) {
			pattern = "HH:mm";
		} else if (sameDay(then, yesterday)) {
			pattern = "昨天 HH:mm";
		} else if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
			pattern = "M月d日 HH:mm";
		} else {
			pattern = "yyyy年M月d日 HH:mm";
		}
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	/** time1 and time2 are in seconds: true when they are less than 30 seconds apart. */
	public static boolean isCloseEnough(long time1, long time2) {
		return Math.abs(time1 - time2) < CLOSE_ENOUGH_SECONDS;
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
