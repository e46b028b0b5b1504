package com.xj.anylogic.engine;

import static com.xj.anylogic.engine.TableFunction.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xj.anylogic.engine.internal.support.ErrorReporter;
import com.xj.anylogic.engine.internal.support.Messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * TableFunction on small tables whose values are worked out by hand. The main table is
 * x = [0, 4, 10], y = [0, 2, 5] (linear pieces of slope 1/2 on both sides).
 */
class TableFunctionTest {
	private static final double EPS = 1e-9;

	/**
	 * The arguments are given unsorted, so every test also relies on each value being sorted along
	 * with its argument. The 1 is the approximation order, and the last value is the custom
	 * out-of-range value.
	 */
	private static TableFunction table(int type, int action) {
		return new TableFunction(new double[] { 10, 0, 4 }, new double[] { 5, 0, 2 }, type, 1, action, 7);
	}

	private static void assertRefused(String message, Executable call) {
		assertEquals(message, assertThrows(RuntimeException.class, call).getMessage());
	}

	@Test
	void eachInterpolationTypeGivesTheHandValues() {
		TableFunction f = table(INTERPOLATION_NONE, OUTOFRANGE_NEAREST);
		// Without interpolation only the table's own arguments have values.
		assertEquals(2, f.get(4));
		// no interpolation: an absent argument is refused, whatever the out-of-range action
		assertRefused(String.format(Messages.noValueForArgument, 5.0), () -> f.get(5));
		assertRefused(String.format(Messages.noValueForArgument, -1.0), () -> f.get(-1));

		f.setInterpolationType(INTERPOLATION_STEP);
		// Step gives the value at the last argument not above x: 3.9 gives 0, 9.9 gives 2.
		assertEquals(0, f.get(3.9));
		assertEquals(2, f.get(4));
		assertEquals(2, f.get(9.9));
		assertEquals(5, f.get(10));

		f.setInterpolationType(INTERPOLATION_LINEAR);
		// Halfway through each piece: 2 gives 1, 7 gives 2 + 1.5 = 3.5.
		assertEquals(1, f.get(2), EPS);
		assertEquals(3.5, f.get(7), EPS);
		assertEquals(5, f.get(10), EPS);

		// natural spline on x = [0, 4, 10], y = [0, 2, 0]: M0 = M2 = 0 and
		// 2 * (4 + 6) * M1 = 6 * (-2/6 - 2/4), so M1 = -1/4;
		// f(2) = 1 + (1/8 - 1/2) * M1 * 16/6 = 1.25, f(7) = 1 + (1/8 - 1/2) * M1 * 36/6 = 1.5625
		TableFunction s = new TableFunction(new double[] { 0, 4, 10 }, new double[] { 0, 2, 0 }, INTERPOLATION_LINEAR, 1, OUTOFRANGE_ERROR, 0);
		s.setInterpolationType(INTERPOLATION_SPLINE);
		assertEquals(1.25, s.get(2), EPS);
		assertEquals(1.5625, s.get(7), EPS);
		assertEquals(2, s.get(4), EPS);
		assertEquals(0, s.get(10), EPS);

		// least squares on (0,0), (1,1), (2,0), (3,1): the line is 0.2 + 0.2 x; the quadratic
		// term is 0 (y is orthogonal to (x - 1.5)^2 - 1.25), so order 2 gives the same line
		TableFunction a = new TableFunction(new double[] { 0, 1, 2, 3 }, new double[] { 0, 1, 0, 1 }, INTERPOLATION_APPROXIMATION, 1, OUTOFRANGE_ERROR, 0);
		for (int order = 1; order <= 2; order++) {
			a.setApproximationOrder(order);
			assertEquals(0.2, a.get(0), EPS);
			assertEquals(0.5, a.get(1.5), EPS);
			assertEquals(0.8, a.get(3), EPS);
		}
		// Order 0 fits the mean, (0 + 1 + 0 + 1) / 4 = 0.5, at every argument.
		a.setApproximationOrder(0);
		assertEquals(0.5, a.get(2.7), EPS);
	}

	@Test
	void eachOutOfRangeActionLeftAndRight() {
		TableFunction f = table(INTERPOLATION_LINEAR, OUTOFRANGE_ERROR);
		assertRefused(String.format(Messages.argumentOutOfRange, -3.0), () -> f.get(-3));
		assertRefused(String.format(Messages.argumentOutOfRange, 12.0), () -> f.get(12));
		f.setOutOfRangeAction(OUTOFRANGE_NEAREST);
		assertEquals(0, f.get(-3));
		assertEquals(5, f.get(12));
		f.setOutOfRangeAction(OUTOFRANGE_CUSTOM);
		f.setOutOfRangeDefaultValue(-8);
		assertEquals(-8, f.get(-3));
		assertEquals(-8, f.get(12));
		// period 10: -3 is read at 7, 12 at 2, 25 at 5, -10 at 0
		f.setOutOfRangeAction(OUTOFRANGE_REPEAT);
		// The linear values at 7, 2, 5 and 0 are 3.5, 1, 2.5 and 0.
		assertEquals(3.5, f.get(-3), EPS);
		assertEquals(1, f.get(12), EPS);
		assertEquals(2.5, f.get(25), EPS);
		assertEquals(0, f.get(-10), EPS);
		// extrapolation continues the end pieces of each interpolation type
		f.setOutOfRangeAction(OUTOFRANGE_EXTRAPOLATE);
		// Both end pieces have slope 1/2: -3 gives -1.5, and 12 gives 5 + 2 * 0.5 = 6.
		assertEquals(-1.5, f.get(-3), EPS);
		assertEquals(6, f.get(12), EPS);
		f.setInterpolationType(INTERPOLATION_STEP);
		// Step extrapolation holds the end values.
		assertEquals(0, f.get(-3));
		assertEquals(5, f.get(12));
		// spline of the first test: at -2, a = 1.5, b = -0.5 give -1 + (b^3 - b) * M1 * 16/6 = -1.25;
		// at 12, a = -1/3, b = 4/3 give -2/3 + (a^3 - a) * M1 * 36/6 = -10/9
		TableFunction s = new TableFunction(new double[] { 0, 4, 10 }, new double[] { 0, 2, 0 }, INTERPOLATION_SPLINE, 1, OUTOFRANGE_EXTRAPOLATE, 0);
		assertEquals(-1.25, s.get(-2), EPS);
		assertEquals(-10.0 / 9, s.get(12), EPS);
		TableFunction a = new TableFunction(new double[] { 0, 1, 2, 3 }, new double[] { 0, 1, 0, 1 }, INTERPOLATION_APPROXIMATION, 1, OUTOFRANGE_EXTRAPOLATE, 0);
		assertEquals(-0.2, a.get(-2), EPS);
		assertEquals(1.2, a.get(5), EPS);
		// nearest gives the table's end values, not the fitted curve's
		a.setOutOfRangeAction(OUTOFRANGE_NEAREST);
		assertEquals(0, a.get(-2));
		assertEquals(1, a.get(5));
	}

	@Test
	void polynomialFitThroughTheNumericClasses() {
		// order n-1 passes through all n points: the cubic through (-1,2), (0,-1), (1,3), (2,0)
		double[] x = { -1, 0, 1, 2 }, y = { 2, -1, 3, 0 };
		TableFunction cubic = new TableFunction(x.clone(), y.clone(), INTERPOLATION_APPROXIMATION, 3, OUTOFRANGE_EXTRAPOLATE, 0);
		for (int i = 0; i < x.length; i++)
			assertEquals(y[i], cubic.get(x[i]), EPS);
		// order 1 on points of the line 1 - 3x gives that line, also far off the table
		TableFunction line = new TableFunction(new double[] { 2, -1, 0.5, 4, 3 }, new double[] { -5, 4, -0.5, -11, -8 },
				INTERPOLATION_APPROXIMATION, 1, OUTOFRANGE_EXTRAPOLATE, 0);
		assertEquals(1, line.get(0), EPS);
		// 1 - 3 * 100 = -299 and 1 + 30 = 31.
		assertEquals(-299, line.get(100), EPS);
		assertEquals(31, line.get(-10), EPS);
		// order 2 on two points: the order is too high for the new table and is refused; the old
		// table and fit stay (1.5 is outside the refused table)
		TableFunction f = new TableFunction(new double[] { 0, 1, 2 }, new double[] { 0, 1, 4 }, INTERPOLATION_APPROXIMATION, 2, OUTOFRANGE_ERROR, 0);
		// The points lie on y = x^2, which order 2 fits exactly: 1.5^2 = 2.25.
		assertEquals(2.25, f.get(1.5), EPS);
		assertRefused(String.format(Messages.invalidApproximationOrder, 2), () -> f.setArgumentsAndValues(new double[] { 0, 1 }, new double[] { 1, 3 }));
		assertEquals(2.25, f.get(1.5), EPS);
		assertArrayEquals(new double[] { 0, 1, 4 }, f.getValues());
	}

	@Test
	void nextArgumentPlainAndUnderRepeat() {
		TableFunction f = table(INTERPOLATION_LINEAR, OUTOFRANGE_NEAREST);
		double[] from = { -3, 0, 4, 5, 10, 12 };
		// The next argument is the first table argument strictly above the given one. Past the
		// last argument it is positive infinity.
		assertArrayEquals(new double[] { 0, 4, 10, 10, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY }, next(f, from));
		// under repeat the table recurs with period 10; the last argument is the next period's first
		f.setOutOfRangeAction(OUTOFRANGE_REPEAT);
		assertArrayEquals(new double[] { 0, 4, 10, 10, 14, 14 }, next(f, from));
		// -10 is read at 0, whose next argument 4 maps back to -6. 25 is read at 5, whose next
		// argument 10 maps to 30.
		assertEquals(-6, f.getNextArgument(-10));
		assertEquals(30, f.getNextArgument(25));
	}

	private static double[] next(TableFunction f, double[] from) {
		double[] result = new double[from.length];
		for (int i = 0; i < from.length; i++)
			result[i] = f.getNextArgument(from[i]);
		return result;
	}

	@Test
	void settersRefuseBadInputAndKeepTheFunction() {
		// Order 3 is accepted while the type is linear and is checked only once approximation is
		// chosen.
		TableFunction f = new TableFunction(new double[] { 0, 4, 10 }, new double[] { 0, 2, 5 }, INTERPOLATION_LINEAR, 3, OUTOFRANGE_NEAREST, 0);
		String types = "INTERPOLATION_NONE, INTERPOLATION_STEP, INTERPOLATION_LINEAR, INTERPOLATION_SPLINE, INTERPOLATION_APPROXIMATION";
		String actions = "OUTOFRANGE_ERROR, OUTOFRANGE_NEAREST, OUTOFRANGE_CUSTOM, OUTOFRANGE_REPEAT, OUTOFRANGE_EXTRAPOLATE";
		assertRefused(Messages.lengthMismatch, () -> f.setArgumentsAndValues(new double[] { 0, 1, 2, 3 }, new double[] { 1, 2 }));
		// The message names the repeated argument.
		assertRefused(String.format(Messages.duplicateArgument, 3.0), () -> f.setArgumentsAndValues(new double[] { 3, 1, 3 }, new double[] { 1, 2, 4 }));
		// the stored order 3 is too high for 3 points once the type becomes approximation
		assertRefused(String.format(Messages.invalidApproximationOrder, 3), () -> f.setInterpolationType(INTERPOLATION_APPROXIMATION));
		assertRefused(String.format(Messages.invalidApproximationOrder, 3), () -> f.setApproximationOrder(3));
		assertRefused(String.format(Messages.invalidApproximationOrder, -1), () -> f.setApproximationOrder(-1));
		assertRefused(String.format(Messages.invalidInterpolationType, 5, types), () -> f.setInterpolationType(5));
		assertRefused(String.format(Messages.invalidOutOfRangeAction, -1, actions), () -> f.setOutOfRangeAction(-1));
		assertEquals(INTERPOLATION_LINEAR, f.getInterpolationType());
		assertEquals(OUTOFRANGE_NEAREST, f.getOutOfRangeAction());
		assertEquals(3, f.getLength());
		// After every refusal the function is unchanged: linear 2.5 gives 1.25, and nearest 11
		// gives 5.
		assertEquals(1.25, f.get(2.5), EPS);
		assertEquals(5, f.get(11));
		assertRefused(String.format(Messages.invalidApproximationOrder, 2),
				() -> new TableFunction(new double[] { 0, 1 }, new double[] { 0, 1 }, INTERPOLATION_APPROXIMATION, 2, OUTOFRANGE_ERROR, 0));
		assertRefused(String.format(Messages.invalidInterpolationType, 7, types),
				() -> new TableFunction(new double[] { 0, 1 }, new double[] { 0, 1 }, 7, 1, OUTOFRANGE_ERROR, 0));
		// unsorted arrays are sorted in place, each value staying with its argument
		double[] args = { 3, 1, 2 }, values = { 30, 10, 20 };
		f.setArgumentsAndValues(args, values);
		assertArrayEquals(new double[] { 1, 2, 3 }, f.getArguments());
		// The caller's arrays are reordered, not copies.
		assertArrayEquals(new double[] { 10, 20, 30 }, values);
		assertEquals(25, f.get(2.5), EPS);
	}

	@Test
	void serializedFunctionReadsBackWithTheSameValues() throws Exception {
		// The fitted curve and the spline read back alike. Compared points include out-of-range
		// ones, and equality is exact.
		TableFunction a = new TableFunction(new double[] { 0, 1, 2, 3 }, new double[] { 0, 1, 0, 1 }, INTERPOLATION_APPROXIMATION, 1, OUTOFRANGE_EXTRAPOLATE, 0);
		TableFunction s = new TableFunction(new double[] { 0, 4, 10 }, new double[] { 0, 2, 0 }, INTERPOLATION_SPLINE, 1, OUTOFRANGE_CUSTOM, -8);
		for (TableFunction f : new TableFunction[] { a, s }) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(f);
			}
			TableFunction back = (TableFunction) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
			for (double x : new double[] { -2, 0, 1.5, 2, 7, 12 })
				assertEquals(f.get(x), back.get(x));
		}
	}

	@Test
	void textGivesTitleTypeActionAndPoints() {
		TableFunction f = new TableFunction(new double[] { 10, 0, 4 }, new double[] { 5, 0, 2.5 }, INTERPOLATION_SPLINE, 1, OUTOFRANGE_CUSTOM, 7.5);
		// the separator comes from a property whose name is hidden (the stand-in leaves it null)
		String nl = String.valueOf(ErrorReporter.lineSeparator);
		// Points are listed sorted by argument, tab-separated, with whole numbers printed without
		// a fraction. The text ends with a separator.
		assertEquals(String.join(nl, "Table function", "Spline interpolation", "Out of range: custom value 7.5",
				"3 points:", "0\t0", "4\t2.5", "10\t5", ""), f.toString());
		f.setInterpolationType(INTERPOLATION_APPROXIMATION);
		f.setOutOfRangeAction(OUTOFRANGE_REPEAT);
		String text = f.toString();
		assertTrue(text.contains(nl + "Approximation interpolation" + nl + "Out of range: repeat" + nl), text);
	}
}
