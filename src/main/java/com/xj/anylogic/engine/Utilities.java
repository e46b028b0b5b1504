package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.ErrorReporter;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.lang.reflect.Array;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Functions for model code: formatting, calendar fields, tracing, the clipboard and random numbers
 * drawn from the engine's default random generator.
 */
public abstract class Utilities extends Presentable {
	private static final long serialVersionUID = 5185618924418744730L;

	// Random numbers

	/**
	 * Uniformly distributed in [0, 1).
	 */
	public double uniform() {
		// All random functions here draw from this one generator, so a seeded generator repeats
		// the whole sequence.
		return getEngine().getDefaultRandomGenerator().nextDouble();
	}

	/**
	 * Uniformly distributed in [0, max).
	 */
	public double uniform(double max) {
		return uniform() * max;
	}

	/**
	 * Uniformly distributed in [min, max).
	 */
	public double uniform(double min, double max) {
		// uniform(2, 5) gives 2 + u * 3, in [2, 5). With min above max the result lies in (max,
		// min].
		return min + uniform() * (max - min);
	}

	/**
	 * Uniformly distributed integer in [0, max], both ends included.
	 */
	public int uniform_discr(int max) {
		return uniform_discr(0, max);
	}

	/**
	 * Uniformly distributed integer in [min, max], both ends included.
	 */
	public int uniform_discr(int min, int max) {
		// The double cast keeps max - min + 1 from overflowing int. uniform_discr(1, 6): u * 6
		// floors to 0..5, plus 1 gives 1..6.
		return min + (int) Math.floor(uniform() * ((double) max - min + 1));
	}

	/**
	 * true with the given probability.
	 */
	public boolean randomTrue(double p) {
		// As uniform() is below 1, p of 1 or more always gives true and p of 0 or less never does.
		return uniform() < p;
	}

	// Formatting

	/**
	 * Whole numbers are written without a fraction, others with at most 6 decimals; very large or
	 * very small magnitudes in scientific notation. The decimal separator is always '.'.
	 */
	public static String format(double value) {
		double abs = Math.abs(value);
		// NaN and infinities come out as Java writes them: "NaN", "Infinity", "-Infinity".
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return String.valueOf(value);
		}
		// 3.0 gives "3"; -0.0 gives "0" since the long cast drops the sign. Whole values of 1e15
		// or more take the patterns below.
		if (value == Math.rint(value) && abs < 1e15) {
			return Long.toString((long) value);
		}
		// 2.5 gives "2.5", 1/3 gives "0.333333", 0.0001234 gives "1.234E-4". Locale.ROOT keeps the
		// separator '.' in every default locale.
		String pattern = abs >= 1e-3 && abs < 1e15 ? "0.######" : "0.#####E0";
		return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value);
	}

	public static String format(int value) {
		return Integer.toString(value);
	}

	public static String format(long value) {
		return Long.toString(value);
	}

	public static String format(boolean value) {
		return String.valueOf(value);
	}

	public static String format(char value) {
		return String.valueOf(value);
	}

	public static String format(Date date) {
		// In the default locale and time zone, unlike the numbers above.
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
	}

	/**
	 * The text of a value as a watch window shows it: arrays element by element, other values as
	 * ErrorReporter.formatValue writes them.
	 */
	public static String inspectOf(Object value) {
		// null and non-arrays go straight to formatValue; arrays recurse, so nested arrays print
		// as [[a, b], [c]].
		if (value == null || !value.getClass().isArray()) {
			return ErrorReporter.formatValue(value);
		}
		StringBuilder b = new StringBuilder("[");
		for (int i = 0, n = Array.getLength(value); i < n; i++) {
			if (i > 0) {
				b.append(", ");
			}
			b.append(inspectOf(Array.get(value, i)));
		}
		return b.append(']').toString();
	}

	/**
	 * Returns x clamped to [min, max]. A NaN bound leaves that side open.
	 */
	public static double limit(double min, double x, double max) {
		// A NaN x passes both tests and comes back as NaN. With min above max, a small x returns
		// min.
		if (x < min) {
			return min;
		}
		if (x > max) {
			return max;
		}
		return x;
	}

	public static void traceln(String text) {
		System.out.println(text);
	}

	public static void copyToClipboard(String text) {
		StringSelection selection = new StringSelection(text);
		// The selection is also its own clipboard owner. Where no display is available, AWT throws
		// HeadlessException here.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
	}

	// Calendar fields of a date given in milliseconds since 1970, in the default time zone

	private static int fieldOf(long millis, int field) {
		// A new Calendar on each call, in the default time zone, so the same millis can give other
		// fields on another machine.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		return calendar.get(field);
	}

	public static int millisecondOf(long millis) {
		return fieldOf(millis, Calendar.MILLISECOND);
	}

	public static int secondOf(long millis) {
		return fieldOf(millis, Calendar.SECOND);
	}

	public static int minuteOf(long millis) {
		return fieldOf(millis, Calendar.MINUTE);
	}

	/**
	 * Hour of the morning or afternoon, 0 to 11.
	 */
	public static int hourOf(long millis) {
		return fieldOf(millis, Calendar.HOUR);
	}

	/**
	 * Calendar.AM or Calendar.PM.
	 */
	public static int amPmOf(long millis) {
		return fieldOf(millis, Calendar.AM_PM);
	}

	public static int hourOfDayOf(long millis) {
		return fieldOf(millis, Calendar.HOUR_OF_DAY);
	}

	/**
	 * Calendar.SUNDAY to Calendar.SATURDAY.
	 */
	public static int dayOfWeekOf(long millis) {
		return fieldOf(millis, Calendar.DAY_OF_WEEK);
	}

	public static int dayOfMonthOf(long millis) {
		return fieldOf(millis, Calendar.DAY_OF_MONTH);
	}

	/**
	 * Calendar.JANUARY (0) to Calendar.DECEMBER.
	 */
	public static int monthOf(long millis) {
		return fieldOf(millis, Calendar.MONTH);
	}

	public static int yearOf(long millis) {
		return fieldOf(millis, Calendar.YEAR);
	}
}
