/*
 * Parses and formats date strings, mostly in the "yyyy-MM-dd HH:mm:ss" form. Three shared
 * formatter fields serve the fixed-pattern methods, while methods that take a pattern build a new
 * SimpleDateFormat on each call. The friendly-format methods parse through parseDate, compare the
 * result with the current time field by field using sameMonth, and build Chinese labels through
 * formatDateWithPattern. Parse errors are caught and logged, so callers get a fallback value
 * instead: zero, the current time or the input string.
 */
package igs.android.protocol.other;

import igs.android.protocol.tool.LogTool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
	/**
	 * Used by secondsBetween, formatMillis and elapsedSeconds; the same pattern is the expected
	 * input of the friendly-format methods.
	 */
	private static SimpleDateFormat sdfTime_ALL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	private static SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	/**
	 * 24-hour hours and minutes, so 14:05 stays 14:05.
	 */
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

	/**
	 * 计算时间差值
	 *
	 * @return 秒
	 */
	public static int secondsBetween(String from, String to) {
		int between = 0;
		try {
			Date fromDate = sdfTime_ALL.parse(from);
			Date toDate = sdfTime_ALL.parse(to);
			// Each time is cut to whole seconds before subtracting, so the result is positive when
			// from is later than to; from 10:00:30 and to 10:00:00 give 30. Spans beyond about 68
			// years do not fit the int cast.
			between = (int) (fromDate.getTime() / 1000 - toDate.getTime() / 1000);
		} catch (Exception e1) {
			LogTool.printException("计算时间差值发生异常！", e1);
		}
		// Stays 0 when either string fails to parse, so 0 can mean equal times or an error.
		return between;
	}
	
	/**
	 * 将时间搓 转换成时间串
	 */
	public static String formatMillis(long millis) {
		Calendar cd = Calendar.getInstance();
		// The millis are epoch milliseconds, printed in the default time zone.
		cd.setTimeInMillis(millis);
		return sdfTime_ALL.format(cd.getTime());
	}

	public static String formatDay(Date date) {
		return sdfDate.format(date);
	}

	public static String formatTime(Date date) {
		return timeFormat.format(date);
	}

	public static Date parseDate(String dateString, String format) {
		// Starts as the current time and is returned unchanged when parsing fails, so bad input
		// reads as now.
		Date date = new Date();
		try {
			// Built per call because the pattern is a parameter.
			SimpleDateFormat mFormat = new SimpleDateFormat(format, Locale.getDefault());
			date = mFormat.parse(dateString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	public static String formatDateWithPattern(Date date, String pattern) {
		SimpleDateFormat mFormat = new SimpleDateFormat(pattern, Locale.getDefault());
		return mFormat.format(date);
	}

	/***
	 * 时间转换
	 */
	public static String convertDateFormat(String timeStr, String timeSrcPattern,
			String timeDestPattern) {
		String destTime;
		try {
			SimpleDateFormat mFormat = new SimpleDateFormat(timeSrcPattern, Locale.getDefault());
			Date date = mFormat.parse(timeStr);
			destTime = new SimpleDateFormat(timeDestPattern, Locale.getDefault()).format(date);
		} catch (Exception e) {
			LogTool.printException("时间转换发生异常！" + timeStr + "==" + timeSrcPattern + "=="
							+ timeDestPattern);
			// On failure the input string is returned as it was.
			destTime = timeStr;
		}
		return destTime;
	}

	/**
	 * Builds a Chinese label relative to now: an earlier year shows the full date, today shows
	 * only 上午/下午 and the time, and other cases show month and day before the time. Null or empty
	 * input is returned unchanged.
	 */
	public static String formatFriendlyTime(String dateStr) {
		String resultTime = dateStr;
		if (dateStr != null && !dateStr.equals("")) {

			Calendar c1 = Calendar.getInstance();
			Calendar today = Calendar.getInstance();

			// An unparseable string yields the current time here, so it lands in the today branch.
			c1.setTime(parseDate(dateStr, "yyyy-MM-dd HH:mm:ss"));

			if (c1.get(Calendar.YEAR) < today.get(Calendar.YEAR)) {
				// AM_PM is 0 before noon and 1 after, and "hh" is the 12-hour clock, so 14:30
				// becomes 下午02:30.
				if (c1.get(Calendar.AM_PM) > 0) {
					resultTime = formatDateWithPattern(c1.getTime(), "yyyy年M月d日") + " 下午"
							+ formatDateWithPattern(c1.getTime(), "hh:mm");
				} else {
					resultTime = formatDateWithPattern(c1.getTime(), "yyyy年M月d日") + " 上午"
							+ formatDateWithPattern(c1.getTime(), "hh:mm");
				}

			} else if (c1.get(Calendar.MONTH) < today.get(Calendar.MONTH)) {
				if (c1.get(Calendar.AM_PM) > 0) {
					resultTime = formatDateWithPattern(c1.getTime(), "M月d日") + " 下午"
							+ formatDateWithPattern(c1.getTime(), "hh:mm");
				} else {
					resultTime = formatDateWithPattern(c1.getTime(), "M月d日") + " 上午"
							+ formatDateWithPattern(c1.getTime(), "hh:mm");
				}

			} else if (sameMonth(c1, today) && c1.get(Calendar.DATE) < today.get(Calendar.DATE)) {
				// Reached only for an earlier day of the current month; a difference of exactly
				// -1, such as day 9 against day 10, reads as 昨天, and a day from the previous month
				// never does.
				if (c1.get(Calendar.DATE) - today.get(Calendar.DATE) == -1) {
					if (c1.get(Calendar.AM_PM) > 0) {
						resultTime = "昨天 下午" + formatDateWithPattern(c1.getTime(), "hh:mm");
					} else {
						resultTime = "昨天 上午" + formatDateWithPattern(c1.getTime(), "hh:mm");
					}
				} else {
					if (c1.get(Calendar.AM_PM) > 0) {
						resultTime = formatDateWithPattern(c1.getTime(), "M月d日") + " 下午"
								+ formatDateWithPattern(c1.getTime(), "hh:mm");
					} else {
						resultTime = formatDateWithPattern(c1.getTime(), "M月d日") + " 上午"
								+ formatDateWithPattern(c1.getTime(), "hh:mm");
					}
				}

			} else if (sameMonth(c1, today) && c1.get(Calendar.DATE) == today.get(Calendar.DATE)) {
				if (c1.get(Calendar.AM_PM) > 0) {
					resultTime = "下午" + formatDateWithPattern(c1.getTime(), "hh:mm");
				} else {
					resultTime = "上午" + formatDateWithPattern(c1.getTime(), "hh:mm");
				}
			} else {
				// Remaining cases, such as a later day than today, show month and day with the
				// time.
				if (c1.get(Calendar.AM_PM) > 0) {
					resultTime = formatDateWithPattern(c1.getTime(), "M月d日") + " 下午"
							+ formatDateWithPattern(c1.getTime(), "hh:mm");
				} else {
					resultTime = formatDateWithPattern(c1.getTime(), "M月d日") + " 上午"
							+ formatDateWithPattern(c1.getTime(), "hh:mm");
				}
			}
		}
		return resultTime;

	}

	/**
	 * Same branching as formatFriendlyTime, but the time appears only for today.
	 */
	public static String formatFriendlyDate(String dateStr) {
		String resultTime = dateStr;
		if (dateStr != null && !dateStr.equals("")) {

			Calendar c1 = Calendar.getInstance();
			Calendar today = Calendar.getInstance();

			c1.setTime(parseDate(dateStr, "yyyy-MM-dd HH:mm:ss"));

			if (c1.get(Calendar.YEAR) < today.get(Calendar.YEAR)) {
				resultTime = formatDateWithPattern(c1.getTime(), "yyyy年M月d日");

			} else if (c1.get(Calendar.MONTH) < today.get(Calendar.MONTH)) {
				resultTime = formatDateWithPattern(c1.getTime(), "M月d日");

			} else if (sameMonth(c1, today) && c1.get(Calendar.DATE) < today.get(Calendar.DATE)) {
				if (c1.get(Calendar.DATE) - today.get(Calendar.DATE) == -1) {
					// The pattern holds no ASCII letters, so SimpleDateFormat prints 昨天 and its
					// trailing space literally.
					resultTime = formatDateWithPattern(c1.getTime(), "昨天 ");
				} else {
					resultTime = formatDateWithPattern(c1.getTime(), "M月d日");
				}

			} else if (sameMonth(c1, today) && c1.get(Calendar.DATE) == today.get(Calendar.DATE)) {
				if (c1.get(Calendar.AM_PM) > 0) {
					resultTime = "下午" + formatDateWithPattern(c1.getTime(), "hh:mm");
				} else {
					resultTime = "上午" + formatDateWithPattern(c1.getTime(), "hh:mm");
				}
			} else {
				resultTime = formatDateWithPattern(c1.getTime(), "M月d日");
			}
		}
		return resultTime;

	}
	
	/**
	 * Whether both times lie in the same month of the same year.
	 */
	private static boolean sameMonth(Calendar c1, Calendar c2) {
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH);
	}

	/**
	 * A null date leaves the calendar at the current moment, not truncated.
	 */
	public static Calendar startOfDay(Date date) {
		Calendar result = Calendar.getInstance(Locale.getDefault());
		if ( date != null ) {
			result.setTime(date);
			result.set(Calendar.HOUR_OF_DAY, 0);
			result.set(Calendar.MINUTE, 0);
			result.set(Calendar.SECOND, 0);
			result.set(Calendar.MILLISECOND, 0);
		}
		return result;
	}

	/**
	 * truncPattern must be non-null. "yyyy-MM-dd" truncates to midnight. Any other pattern without
	 * "SSS" only clears the milliseconds.
	 */
	public static Calendar parseToCalendar(String date, String format, String truncPattern) {
		Calendar result = Calendar.getInstance(Locale.getDefault());
		// Bad input becomes the current time through parseDate before truncation; with
		// "yyyy-MM-dd" as truncPattern, 13:45:10.500 becomes 00:00:00.000.
		result.setTime(parseDate(date, format));
		if (truncPattern.equals("yyyy-MM-dd")) {
			result.set(Calendar.HOUR_OF_DAY, 0);
			result.set(Calendar.MINUTE, 0);
			result.set(Calendar.SECOND, 0);
			result.set(Calendar.MILLISECOND, 0);
		}
		else if ( !truncPattern.contains("SSS")) {
			result.set(Calendar.MILLISECOND, 0);
		}
		return result;
	}
	
	/**
	 * 获取以秒为单位的与当前时间的差值
	 * @param datetime yyyy-MM-dd HH:mm:ss 
	 */
	public static float elapsedSeconds(String datetime) {
		float result = 0;
		try {
			// Positive for past times; dividing by 1000.0f keeps fractions, so a gap of 1500 ms
			// gives 1.5.
			result = (System.currentTimeMillis() - sdfTime_ALL.parse(datetime).getTime()) / 1000.0f;
		} catch (ParseException e) {
			LogTool.printException("时间转换发生异常！" + datetime);
		}
		return result;
	}

}
