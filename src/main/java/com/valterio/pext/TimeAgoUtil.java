/*
 * Turns a past date into a short readable age string, either through Android's relative date
 * formatter or as a compact number-plus-unit form built from localized unit suffixes. Both methods
 * read the application's default context, so the application must already be set up when they are
 * called.
 */
package com.valterio.pext;

import android.content.res.Resources;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimeAgoUtil {
	/**
	 * Delegates to DateUtils with minute resolution; a gap older than one week gets an absolute
	 * date and time instead of a relative phrase.
	 */
	public static String getTimeAgoString(Date pastDate) {

		long pastDateMillis = pastDate.getTime();
		CharSequence relDate = DateUtils.getRelativeDateTimeString(Application.getDefaultApplicationContext(), pastDateMillis, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
		return relDate.toString();
	}

	/**
	 * Picks the first unit range the gap falls into and truncates toward zero: 45 days is 64800
	 * minutes, which passes the 31-day week limit and gives 64800 / 43200 = 1 month.
	 */
	public static String getTimeAgoSimple(Date pastDate) {
		String simpleTimeAgo;

		Date now = Calendar.getInstance().getTime();

		// The difference is absolute, so a future date gives the same text as a past date equally
		// far away.
		long difference = intervalInMillis(pastDate, now);

		long seconds = TimeUnit.MILLISECONDS.toSeconds(difference);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(difference);

		// Minutes per period
		final long minUnitDay = 60 * 24;
		// Weeks and 30-day months are the divisors; the range limits below use separate day
		// counts.
		final long minUnitWeek = minUnitDay * 7;
		final long minUnitMonth = minUnitDay * 30;

		// Get units and strings
		Resources resources = Application.getDefaultApplicationContext().getResources();
		String unitSeconds = resources.getString(R.string.second_shortest);
		String unitMinutes = resources.getString(R.string.minute_shortest);
		String unitHours = resources.getString(R.string.hour_shortest);
		String unitDays = resources.getString(R.string.day_shortest);
		String unitWeeks = resources.getString(R.string.week_shortest);
		String unitMonths = resources.getString(R.string.month_shortest);
		String unitYears = resources.getString(R.string.year_shortest);

		// Weeks run up to 31 days, so 30 days shows as 4 weeks; the year limit compares against a
		// double (365.25 days), while the year count divides by whole 365-day years.
		if (seconds < 60)
			simpleTimeAgo = String.format("%d%s", seconds, unitSeconds);
		else if (minutes < 60)
			simpleTimeAgo = String.format("%d%s", minutes, unitMinutes);
		else if (minutes < minUnitDay)
			simpleTimeAgo = String.format("%d%s", TimeUnit.MINUTES.toHours(minutes), unitHours);
		else if (minutes < minUnitWeek)
			simpleTimeAgo = String.format("%d%s", minutes / minUnitDay, unitDays);
		else if (minutes < minUnitDay * 31)
			simpleTimeAgo = String.format("%d%s", minutes / minUnitWeek, unitWeeks);
		else if (minutes < minUnitDay * 365.25)
			simpleTimeAgo = String.format("%d%s", minutes / minUnitMonth, unitMonths);
		else
			simpleTimeAgo = String.format("%d%s", minutes / (minUnitDay * 365), unitYears);

		return simpleTimeAgo;
	}

	private static long intervalInMillis(Date olderDate, Date newerDate) {
		return Math.abs(olderDate.getTime() - newerDate.getTime());
	}
}
