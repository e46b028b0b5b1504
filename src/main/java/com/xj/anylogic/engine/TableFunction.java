package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.ErrorReporter;
import com.xj.anylogic.engine.internal.numeric.DenseMatrix;
import com.xj.anylogic.engine.internal.numeric.PolynomialApproximation;
import com.xj.anylogic.engine.internal.numeric.SingularDecomposition;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * <p>
 * Класс, реализующий табличные функции.
 * </p>
 * <p>
 * Табличная функция — это функция одной переменной, заданная таблицей значений.
 * Кроме того, один из видов табличной функции — аппроксимирующий — строит
 * полином заданной степени, наилучшим образом приближающий набор значений.
 * </p>
 * <p>
 * Наборы значений табличной функции задаются в виде двух равных по длине массивов —
 * аргументов и значений, при чем аргументы в этой паре могут идти в любом порядке.
 * В этом случае при создании табличной функции аргументы и значения автоматически
 * будут отсортированы. 
 * </p>
 */
public class TableFunction implements Serializable {

	/**
	 * Версия класса для сериализации
	 */
	private static final long serialVersionUID = 1850888821115257512L;

	/**
	 * Тип интерполяции табличной функции: без интерполяции. 
	 * В этом режиме функция не может выдавать значения, если
	 * аргумента нет в наборе аргументов.  
	 */
	public static final int INTERPOLATION_NONE = 0;	
	/**
	 * Тип интерполяции табличной функции: ступенчатая. В этом случае
	 * аргументы табличной функции сортируются по возрастанию.
	 * Если аргумент находится между двумя табличными аргументами, то возвращается
	 * значение, соответствующее левой границе интервала.
	 */
	public static final int INTERPOLATION_STEP = 1;

	/**
	 * Тип интерполяции табличной функции: линейная. В этом случае
	 * аргументы табличной функции сортируются по возрастанию.
	 * При этом производится линейное соединение табличных значений.
	 */
	public static final int INTERPOLATION_LINEAR = 2;

	/**
	 * Тип интерполяции табличной функции: кубические сплайны. В этом случае
	 * аргументы табличной функции сортируются по возрастанию.
	 */
	public static final int INTERPOLATION_SPLINE = 3;
	
	/**
	 * Тип интерполяции табличной функции: аппроксимация. 
	 * В этом случае для наборов аргументов и значений производится поиск
	 * коэффициентов полинома заданной пользователем степени.
	 */
	public static final int INTERPOLATION_APPROXIMATION = 4;

	/**
	 * Это действие срабатывает при попытке вычисления значения табличной функции с аргументом, 
	 * который вышел за границы набора аргументов. Вызывается ошибка.
	 */
	public static final int OUTOFRANGE_ERROR			= 0;
	/**
	 * Это действие срабатывает при попытке вычисления значения табличной функции с аргументом, 
	 * который вышел за границы набора аргументов. В этом случае работает следующее правило:
	 * при вычислении значения табличной функции с аргументом меньшим, чем минимальный, 
	 * будет взято значение Y, соответствующее минимальному аргументу, 
	 * при вычислении значения табличной функции с аргументом большим, чем максимальный,
	 * будет взято значение Y, соответствующее максимальному аргументу. 
	 */
	public static final int OUTOFRANGE_NEAREST			= 1;
	/**
	 * Это действие срабатывает при попытке вычисления значения табличной функции с аргументом, 
	 * который вышел за границы набора аргументов. В этом случае возвращаемое табличной
	 * функцией значение явно задается пользователем при помощи
	 * метода {@link com.xj.anylogic.engine.TableFunction#setOutOfRangeDefaultValue(double)} 
	 */
	public static final int OUTOFRANGE_CUSTOM			= 2;
	/**
	 * Если это действие задано, аргумент считается периодическим, то есть,
	 * период функции равен разности между минимальным и максимальным 
	 * аргументом в наборе. Значение табличной
	 * функции при выходе за границы набора аргументов вычисляется исходя из предыдущей посылки,  
	 * то есть, например, значение табличной функции при аргументе, который меньше минимального,
	 * равняется ее значению при аргументе, который на период больше, и т.д.
	 */
	public static final int OUTOFRANGE_REPEAT			= 3;

	/**
	 * При задании этого действия табличная функция в случае, если аргумент
	 * выходит за границы набора аргументов, продолжает крайний интервал
	 * заданным способом интерполяции (экстраполирует значение).
	 */
	public static final int OUTOFRANGE_EXTRAPOLATE		= 4;

	/**
	 * Тип интерполяции данной табличной функции
	 */
	private int interpolationType;

	/**
	 * Значение по умолчанию при выходе аргумента за пределы набора данных.
	 */
	private double outOfRangeDefaultValue;

	/**
	 * Действие, производимое при выходе аргумента за пределы набора данных.
	 * (OUTOFRANGE_ERROR, OUTOFRANGE_NEAREST, OUTOFRANGE_CUSTOM,
	 * OUTOFRANGE_REPEAT, OUTOFRANGE_EXTRAPOLATE)
	 */
	private int outOfRangeAction;

	/**
	 * Массив аргументов табличной функции.
	 * Должен иметь такую же длину, как массив значений.
	 */
	private double[] arguments;

	/**
	 * Массив значений табличной функции, соответствует массиву
	 * аргументов. Должен иметь точно такую же длину, как массив аргументов.
	 */
	private double[] values;
	
	/**
	 * Вторые производные табличной функции в узлах. Нужны для
	 * сплайн интерполяции.
	 */
	private double[] secondDerivatives;
	
	/**
	 * Аппроксимирующий полином. Нужен для аппроксимационной интерполяции;
	 * не сериализуется и пересчитывается при чтении объекта.
	 */
	private transient PolynomialApproximation approximation;
	
	/**
	 * Степень аппроксимирующего полинома, используется только для аппроксимационной
	 * интерполяции.
	 */
	private int approximationOrder;

	/**
	 * Создает новую табличную функцию.
	 * 
	 * @param arguments аргументы функции
	 * @param values соответствующие аргументам значения функции
	 * @param interpolation тип интерполяции
	 * @param outOfRangeAction действие, производимое при выходе аргумента за пределы
	 * набора аргументов
	 * @param outOfRangeDefaultValue значение по умолчанию табличной функции при выходе
	 * аргумента за пределы набора аргументов (должно быть задано только при использовании
	 * действия OUTOFRANGE_CUSTOM)
	 * 
	 * @deprecated вместо него используйте конструктор, принимающий степень
	 * аппроксимирующего полинома
	 */
	@Deprecated
	public TableFunction(double[] arguments, double[] values, int interpolation, int outOfRangeAction, double outOfRangeDefaultValue) {
		// Passes order 1. The order is stored for every type but is checked only for
		// approximation, where order 1 needs at least two points.
		this(arguments, values, interpolation, 1, outOfRangeAction, outOfRangeDefaultValue);
	}

	/**
	 * Создает новую табличную функцию с заданным типом интерполяции.
	 * Если заданы неверные значения для параметров, то бросает ошибку, пример такого значения -
	 * в случае использования {@link #INTERPOLATION_APPROXIMATION} степень аппроксимирующего полинома
	 * не меньше, чем количество точек.
	 * 
	 * @param arguments аргументы табличной функции
	 * @param values значения табличной функции
	 * @param interpolation тип интерполяции, значения, которые может принимать
	 * параметр <code>interpolation</code> - INTERPOLATION_NONE, 
	 * INTERPOLATION_STEP, INTERPOLATION_LINEAR, INTERPOLATION_SPLINE,
	 * и INTERPOLATION_APPROXIMATION
	 * @param approximationOrder в случае использовании аппроксимационной
	 * интерполяции, степень полинома, параметр игнорируется в случае
	 * использования всех остальных видов интерполяций
	 * @param outOfRangeAction действие, производимое при выходе аргумента за пределы
	 * набора аргументов, значения, которые может принимать параметр <code>action</code> - 
	 * OUTOFRANGE_ERROR, OUTOFRANGE_NEAREST, OUTOFRANGE_CUSTOM,
	 * OUTOFRANGE_REPEAT и OUTOFRANGE_EXTRAPOLATE
	 * @param outOfRangeDefaultValue значение по умолчанию, которое выдает табличная функция, если
	 * ей передан аргумент, выходящий за границы набора аргументов, параметр
	 * игнорируется, если <code>action</code> не равен OUTOFRANGE_CUSTOM
	 */
	public TableFunction(double[] arguments, double[] values, int interpolation, int approximationOrder, int outOfRangeAction, double outOfRangeDefaultValue) {
		super();

		checkInterpolationType(interpolation);
		// The type is set before setArgumentsAndValues because that method reads it to decide
		// whether to compute spline derivatives or fit the polynomial.
		this.interpolationType = interpolation;
		
		// The order is validated only for approximation. For other types any value is stored, and
		// it is checked later if the type is switched to approximation.
		if (interpolationType == INTERPOLATION_APPROXIMATION)
			checkApproximationOrder(approximationOrder, arguments);
		this.approximationOrder = approximationOrder;

		checkOutOfRangeAction(outOfRangeAction);

		this.outOfRangeAction = outOfRangeAction;

		this.outOfRangeDefaultValue = outOfRangeDefaultValue;
		
		// This must come last because it reads interpolationType and approximationOrder. It sorts
		// the caller's arrays in place and keeps references to them.
		setArgumentsAndValues(arguments, values);
	}

	/**
	 * Вычисляет значение табличной функции при заданном аргументе.
	 * 
	 * @param argument переданный аргумент
	 * @return вычисленное значение
	 */
	public double get(double argument) {

		// Первый случай, интерполяция не задана -
		// ищем аргумент в списке, возвращаем его значение. Если аргумента
		// нет в списке, то бросаем ошибку.
		if (interpolationType==INTERPOLATION_NONE) {
			// This mode ignores outOfRangeAction and matches arguments by exact ==, so 0.1+0.2
			// does not find a stored 0.3. findIndex gives the largest argument not above the one
			// passed, so any difference means the argument is absent.
			if (arguments.length>=2) {
				int ind = findIndex(argument);
				if (argument!=arguments[ind])
					throw new RuntimeException(String.format(Messages.noValueForArgument, argument));
				return values[ind];
			}
			// A single point answers only its own argument. An empty table always throws.
			if (arguments.length==1 && argument==arguments[0])
				return values[0];
			throw new RuntimeException(String.format(Messages.noValueForArgument, argument));
		}

		// Второй случай: в таблице меньше двух точек. Если точка одна и аргумент
		// с ней совпадает, возвращаем ее значение, иначе выполняем заданное
		// действие при выходе за границы.
		if (arguments.length<2) {

			// NaN stays for an empty table, so NEAREST, REPEAT and EXTRAPOLATE return NaN there,
			// and the single value when there is one point. The action is validated, so the switch
			// always returns or throws.
			double single = Double.NaN;
			if (arguments.length==1) {
				single = values[0];
				if (argument==arguments[0])
					return single; 
			}

			switch (outOfRangeAction) {
			case OUTOFRANGE_ERROR: throw new RuntimeException(String.format(Messages.argumentOutOfRange, argument));
			case OUTOFRANGE_CUSTOM: return outOfRangeDefaultValue;
			case OUTOFRANGE_NEAREST: return single;
			case OUTOFRANGE_REPEAT:	return single;
			case OUTOFRANGE_EXTRAPOLATE: return single;
			}
		}
		
		// Общий случай, два аргумента или больше. Сначала обрабатываем выход
		// аргумента за границы набора, затем интерполируем.
		if (argument<arguments[0] || arguments[arguments.length-1]<argument) {
			// EXTRAPOLATE has no case here. It falls through to interpolation with the argument
			// unchanged.
			switch (outOfRangeAction) {
			case OUTOFRANGE_ERROR: throw new RuntimeException(String.format(Messages.argumentOutOfRange, argument));
			case OUTOFRANGE_CUSTOM: return outOfRangeDefaultValue;
			case OUTOFRANGE_NEAREST:
				if (argument<arguments[0])
					return values[0];
				return values[values.length-1];
			case OUTOFRANGE_REPEAT:
				// Example with arguments [0, 10]: period 10. 25 gives last 2 and maps to 5. -3
				// gives last 0, since the int cast truncates toward zero, and maps to 7. -13 gives
				// last -1 and maps to 7.
				double period = arguments[arguments.length-1]-arguments[0];				
				double diff = argument-arguments[0];
				int last = (int) (diff/period);
				if (last<=0)
					argument = argument+(1-last)*period;
				else
					argument = argument-last*period;
				// Results outside [first, last) map to the first argument. For example, -10 shifts
				// to 10, which equals the last argument, so it becomes 0.
				if (argument < arguments[0] || argument >= arguments[arguments.length-1])
					argument = arguments[0];
				break;
			}
		}

		switch (interpolationType) {
		case INTERPOLATION_STEP : 
			// Under EXTRAPOLATE, findIndex clamps to the first or last index, so step mode keeps
			// the edge values outside the table.
			int ind = findIndex(argument);
			return values[ind];
		case INTERPOLATION_LINEAR : 
			ind = findIndex(argument);
			// ind is the last index only when the argument equals the last table argument or lies
			// beyond it under EXTRAPOLATE. Extrapolation then reuses the last interval. On the
			// left, findIndex already gives 0. Example: arguments [0, 10], values [0, 5], argument
			// 12 gives 6.
			if (ind==arguments.length-1) {
				if (outOfRangeAction==OUTOFRANGE_EXTRAPOLATE)
					ind--;
				else
					return values[arguments.length-1];
			}
			return values[ind]+(values[ind+1]-values[ind])*(argument-arguments[ind])/(arguments[ind+1]-arguments[ind]);
		case INTERPOLATION_SPLINE :
			ind = findIndex(argument);
			if (ind==arguments.length-1) {
				if (outOfRangeAction==OUTOFRANGE_EXTRAPOLATE)
					ind--;
				else
					return values[arguments.length-1];
			}
			// h is positive because arguments are sorted and distinct. Inside the interval a+b=1
			// with both in [0, 1]. Under extrapolation one of them goes negative, extending the
			// end cubic.
			double h = arguments[ind+1]-arguments[ind];
			double a = (arguments[ind+1]-argument)/h;
			double b = (argument-arguments[ind])/h;
			return a*values[ind] +
					b*values[ind+1] +
					((a*a*a-a)*secondDerivatives[ind]+(b*b*b-b)*secondDerivatives[ind+1])*(h*h)/6.0;
		case INTERPOLATION_APPROXIMATION :
			// The polynomial is evaluated for any argument that reaches here, including
			// out-of-range ones under EXTRAPOLATE.
			return approximation.valueAt(argument);
		// Unreachable while interpolationType passes checkInterpolationType.
		default : throw new RuntimeException(String.format(Messages.unsupportedInterpolationType, interpolationType));
		}
	}

	
	/**
	 * Устанавливает аргументы и значения функции. Массивы сортируются на месте
	 * по возрастанию аргументов. Параметры <code>arguments</code>
	 * и <code>values</code> должны быть различны ({@code ==}).
	 * 
	 * @param arguments аргументы
	 * @param values значения, соответствующие аргументам
	 */
	public void setArgumentsAndValues(double[] arguments, double[] values) {

		if (arguments.length!=values.length)
			throw new RuntimeException(Messages.lengthMismatch);
		
		if (arguments.length>1) {
			// Bubble sort that swaps each argument together with its value. If both parameters are
			// one array, every exchange is undone by the second one and the loop never ends. Cost
			// grows as n squared.
			boolean done = false;
			while (!done) {
				done = true;
				for (int i=0; i<arguments.length-1; i++) {
					if (arguments[i+1]<arguments[i]) {
						double temp = arguments[i];
						arguments[i] = arguments[i+1];
						arguments[i+1] = temp;
						temp = values[i];
						values[i] = values[i+1];
						values[i+1] = temp;
						done = false;
					}
				}
			}
			// After sorting, equal arguments are adjacent. They are rejected because interpolation
			// divides by differences between neighbouring arguments.
			for (int i=0; i<arguments.length-1; i++) {
				if (arguments[i]==arguments[i+1])
					throw new RuntimeException(String.format(Messages.duplicateArgument, arguments[i]));
			}
		}

		// Derived data must be built after sorting, since it is indexed by the sorted order.
		if (interpolationType==INTERPOLATION_APPROXIMATION) {
			checkApproximationOrder(approximationOrder, arguments);
			fitApproximation(arguments, values);
		}

		// Both arrays are kept by reference and sorted in place. getArguments and getValues return
		// these same arrays. They are stored only once checked and fitted, so a refused table
		// leaves the old one.
		this.arguments = arguments;
		this.values = values;

		if (interpolationType==INTERPOLATION_SPLINE)
			computeSplineSecondDerivatives();
	}

	/**
	 * Возвращает массив аргументов данной табличной функции,
	 * отсортированный по возрастанию.
	 * 
	 * @return массив аргументов
	 */
	public double[] getArguments() {
		return arguments;
	}

	/**
	 * Возвращает массив значений данной табличной функции,
	 * соответствующий массиву аргументов.
	 * 
	 * @return массив значений
	 */
	public double[] getValues() {
		return values;
	}

	/**
	 * Возвращает число аргументов функции. Эквивалентно
	 * {@code getArguments().length}.
	 * 
	 * @return число аргументов функции
	 */
	public int getLength() {
		return arguments.length;
	}

	/**
	 * Возвращает ближайший табличный аргумент, больший данного. При действии
	 * {@link #OUTOFRANGE_REPEAT} учитывается периодичность аргумента.
	 *   
	 * @param argument текущее значение аргумента
	 * 
	 * @return ближайшее следующее значение аргумента или бесконечность, если такового
	 * нет
	 */
	public double getNextArgument(double argument) {

		// With one point, only arguments before it have a next argument. An empty table always
		// yields infinity.
		if (arguments.length<2) {

			if (arguments.length==1 && argument<arguments[0]) {
				return arguments[0];
			}

			return Double.POSITIVE_INFINITY;
		}

		// Example with arguments [0, 4, 10] (period 10): 12 gives shift -10 and argument 2, so the
		// result is 4+10=14. -3 gives shift 10 and argument 7, so the result is 10-10=0.
		if (outOfRangeAction==OUTOFRANGE_REPEAT) {
			double shift = 0;
			if (argument<arguments[0] || arguments[arguments.length-1]<=argument) {
				double period = arguments[arguments.length-1]-arguments[0];				
				double diff = argument-arguments[0];
				int last = (int) (diff/period);
				if (last<=0)
					shift = (-last+1)*period;
				else
					shift = -last*period;
				argument = Utilities.limit(arguments[0], argument+shift, arguments[arguments.length-1]);
				// The last argument coincides with the first of the next period, so it is moved
				// there. Example: -10 shifts to 10, becomes 0 with shift 10, and yields 4-10=-6.
				if (argument==arguments[arguments.length-1]) {
					argument = arguments[0];
					shift -= period; 
				}
			}
			// The node after the wrapped argument is mapped back to the caller's period by
			// subtracting shift.
			return arguments[findIndex(argument)+1]-shift;
		}

		if (argument<arguments[0])
			return arguments[0]; 

		// An argument equal to the last node gives infinity. One equal to an inner node gives the
		// following node, never itself.
		if (arguments[arguments.length-1]<=argument)
			return Double.POSITIVE_INFINITY; 

		return arguments[findIndex(argument)+1];
	}

	/**
	 * Задает тип интерполяции табличной функции, может использоваться в любой момент,
	 * пересчитывает используемые для вычислений внутренние данные (если это необходимо).
	 * 
	 * @param interpolation тип интерполяции, значения, которые может принимать
	 * параметр <code>interpolation</code> - INTERPOLATION_NONE, 
	 * INTERPOLATION_STEP, INTERPOLATION_LINEAR, INTERPOLATION_SPLINE
	 * и INTERPOLATION_APPROXIMATION
	 */
	public void setInterpolationType(int interpolation) {
		// An unchanged type means the derived data is already current.
		if (interpolation==interpolationType)
			return;

		checkInterpolationType(interpolation);
		// The order may have been stored unchecked under another type, so it is validated
		// against the current point count before the type changes.
		if (interpolation==INTERPOLATION_APPROXIMATION)
			checkApproximationOrder(approximationOrder, arguments);
		
		this.interpolationType = interpolation;

		// Only spline and approximation need derived data. Switching away leaves the old data
		// unused.
		if (arguments != null) {
			if (interpolationType==INTERPOLATION_SPLINE)
				computeSplineSecondDerivatives();
		}
		
		if (interpolationType==INTERPOLATION_APPROXIMATION)
			fitApproximation(arguments, values);
	}
	
	/**
	 * Задает новую степень аппроксимирующего полинома. Имеет эффект для типа
	 * интерполяции {@link #INTERPOLATION_APPROXIMATION},
	 * пересчитывает используемые для вычислений внутренние данные.
	 * 
	 * @param order новая степень
	 */
	public void setApproximationOrder(int order) {
		// Validation runs before the equality return and in every mode, so the order must always
		// be below the point count.
		checkApproximationOrder(order, arguments);
		if (order==approximationOrder)
			return;
		
		approximationOrder = order;
		// For other types the order is only stored; the fit is built when the type changes to
		// approximation.
		if (interpolationType==INTERPOLATION_APPROXIMATION)
			fitApproximation(arguments, values);
	}
	
	/**
	 * Возвращает степень используемой для вычислений аппроксимирующей функции.
	 * 
	 * @return степень аппроксимирующей функции
	 */
	public int getApproximationOrder() {
		return approximationOrder;
	}

	/**
	 * Строит аппроксимирующий полином заданной степени методом наименьших
	 * квадратов, решая систему через сингулярное разложение.
	 */
	private void fitApproximation(double[] arguments, double[] values) {
		// Least-squares fit solved through the singular value decomposition of the design matrix.
		// It needs order+1 points at most equal to the point count; for example, 3 points with
		// order 1 give a 3 by 2 system. The fit replaces the current one only once solved.
		PolynomialApproximation fit = new PolynomialApproximation(approximationOrder, arguments, values);
		int order = approximationOrder;
		DenseMatrix design = new DenseMatrix(fit.designMatrix);
		fit.valueColumn = new double[fit.pointCount][1];
		fit.solution = new double[order + 1][1];
		fit.coefficients = new double[order + 1];
		for (int i = 0; i < fit.pointCount; i++)
			fit.valueColumn[i][0] = fit.values[i];
		DenseMatrix y = new DenseMatrix(fit.valueColumn);

		// коэффициенты = V * S^-1 * U^T * y
		SingularDecomposition svd = new SingularDecomposition(design);
		DenseMatrix inverseS = new DenseMatrix(order + 1, order + 1);
		for (int i = 0; i <= order; i++) {
			DenseMatrix s = new DenseMatrix(svd.columns, svd.columns);
			double[][] sArray = s.array;
			for (int row = 0; row < svd.columns; row++) {
				for (int col = 0; col < svd.columns; col++)
					sArray[row][col] = 0.0;
				sArray[row][row] = svd.singularValues[row];
			}
			double singularValue = s.array[i][i];
			// Only an exact zero singular value is rejected; very small ones are inverted as they
			// are.
			if (singularValue == 0.0)
				throw new IllegalArgumentException("The matrix of normal system is singular.");
			inverseS.array[i][i] = 1.0 / singularValue;
		}
		DenseMatrix v = new DenseMatrix(svd.v, svd.columns, svd.columns);
		DenseMatrix u = new DenseMatrix(svd.u, svd.rows, Math.min(svd.rows + 1, svd.columns));
		// Coefficients = V * S^-1 * U^T * y, one coefficient per power from 0 to order.
		DenseMatrix result = v.times(inverseS.times(u.transpose().times(y)));
		fit.solution = result.array;
		for (int i = 0; i <= order; i++)
			fit.coefficients[i] = fit.solution[i][0];
		approximation = fit;
	}	
	
	/**
	 * Проверяет передаваемый тип интерполяции, если он некорректен,
	 * выбрасывает ошибку. Тип передаваемой интерполяции должен быть одним
	 * из указанных в этом классе констант INTERPOLATION_*
	 * 
	 * @param interpolation проверяемый тип интерполяции
	 */
	private static void checkInterpolationType(int interpolation) {
		if (interpolation != INTERPOLATION_NONE &&
				interpolation != INTERPOLATION_STEP &&
				interpolation != INTERPOLATION_LINEAR &&
				interpolation != INTERPOLATION_SPLINE && 
				interpolation != INTERPOLATION_APPROXIMATION)
			throw ErrorReporter.trimTopFrame(new IllegalArgumentException(String.format(
					Messages.invalidInterpolationType, interpolation, 
					"INTERPOLATION_NONE, INTERPOLATION_STEP, INTERPOLATION_LINEAR, " +
					"INTERPOLATION_SPLINE, INTERPOLATION_APPROXIMATION")));		
	}

	/**
	 * Проверяет корректность переданного порядка аппроксимирующего полинома.
	 * Выбрасывает ошибку при некорректном значении.
	 * 
	 * @param order порядок полинома
	 */
	private static void checkApproximationOrder(int order, double[] arguments) {
		// The order ranges from 0 to length-1. For example, 4 points allow orders 0 to 3, and an
		// empty table allows none.
		if (order<0 || order>=arguments.length)
			throw ErrorReporter.trimTopFrame(new IllegalArgumentException(String.format(
					Messages.invalidApproximationOrder, order)));		
	}
	
	/**
	 * Возвращает тип интерполяции этой табличной функции.
	 * 
	 * @return одно из <code>INTERPOLATION_XXX</code>
	 */
	public int getInterpolationType() {
		return interpolationType;
	}

	/**
	 * Задает действие, которое должно производиться табличной функцией при 
	 * вычислении значения при аргументе, выходящем за границы набора аргументов.
	 * 
	 * @param action действие, производимое при выходе аргумента за пределы
	 * набора аргументов, значения, которые может принимать параметр <code>action</code> - 
	 * OUTOFRANGE_ERROR, OUTOFRANGE_NEAREST, OUTOFRANGE_CUSTOM, 
	 * OUTOFRANGE_REPEAT и OUTOFRANGE_EXTRAPOLATE
	 */
	public void setOutOfRangeAction(int action) {
		checkOutOfRangeAction(action);
		this.outOfRangeAction = action;
	}

	/**
	 * Проверяет передаваемое действие при выходе аргумента за пределы набора
	 * аргументов, если действие некорректное, выбрасывает ошибку. Действие
	 * должно быть одним из указанных в этом классе констант OUTOFRANGE_*.
	 * 
	 * @param outOfRangeAction проверяемое действие
	 */
	private static void checkOutOfRangeAction(int outOfRangeAction) {
		if (outOfRangeAction != OUTOFRANGE_ERROR && 
			outOfRangeAction != OUTOFRANGE_NEAREST &&
			outOfRangeAction != OUTOFRANGE_CUSTOM &&
			outOfRangeAction != OUTOFRANGE_REPEAT &&
			outOfRangeAction != OUTOFRANGE_EXTRAPOLATE)
			throw ErrorReporter.trimTopFrame(new IllegalArgumentException(String.format(
					Messages.invalidOutOfRangeAction, outOfRangeAction, 
					"OUTOFRANGE_ERROR, OUTOFRANGE_NEAREST, OUTOFRANGE_CUSTOM, " +
					"OUTOFRANGE_REPEAT, OUTOFRANGE_EXTRAPOLATE")));		
	}

	/**
	 * Возвращает действие, которое должно производиться в случае вычисления
	 * табличной функции с аргументом, выходящим за границы набора значений.
	 * 
	 * @return одно из <code>OUTOFRANGE_XXX</code>
	 */
	public int getOutOfRangeAction() {
		return outOfRangeAction;
	}

	/**
	 * Задает значение по умолчанию, которое должно возвращать табличная функция
	 * в случае, если ее вычисляют с аргументом, выходящим за пределы набора значений.
	 * Это значение учитывается только в случае если действие {@link #getOutOfRangeAction()}
	 * указано как {@link #OUTOFRANGE_CUSTOM}
	 * 
	 * @param outOfRangeDefaultValue значение по умолчанию
	 */
	public void setOutOfRangeDefaultValue(double outOfRangeDefaultValue) {
		this.outOfRangeDefaultValue = outOfRangeDefaultValue;
	}

	/**
	 * Возвращает значение табличной функции по умолчанию.
	 * 
	 * @return значение по умолчанию 
	 */
	public double getOutOfRangeDefaultValue() {
		return outOfRangeDefaultValue;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(Messages.tableFunctionTitle);
		result.append(ErrorReporter.lineSeparator);
		switch (interpolationType) {
		case INTERPOLATION_APPROXIMATION  : result.append(Messages.interpolationApproximation); break;
		case INTERPOLATION_LINEAR  : result.append(Messages.interpolationLinear); break;
		case INTERPOLATION_SPLINE  : result.append(Messages.interpolationSpline); break;
		case INTERPOLATION_STEP  : result.append(Messages.interpolationStep); break;
		case INTERPOLATION_NONE  : result.append(Messages.interpolationNone); break;
		}
		result.append(Messages.interpolationSuffix);
		result.append(ErrorReporter.lineSeparator);
		result.append(Messages.outOfRangeLabel);
		switch (outOfRangeAction) {
		case OUTOFRANGE_ERROR : result.append(Messages.outOfRangeError); break;
		case OUTOFRANGE_NEAREST : result.append(Messages.outOfRangeNearest); break;
		case OUTOFRANGE_CUSTOM : result.append(String.format(Messages.outOfRangeCustomFormat, outOfRangeDefaultValue)); break;
		case OUTOFRANGE_REPEAT : result.append(Messages.outOfRangeRepeat); break;
		case OUTOFRANGE_EXTRAPOLATE : result.append(Messages.outOfRangeExtrapolate); break;
		}
		result.append(ErrorReporter.lineSeparator);

		result.append(arguments.length).append(Messages.pointsLabel).append(ErrorReporter.lineSeparator);
		for (int i = 0; i < arguments.length; i++) {
			result.append(Utilities.format(arguments[i]))
			.append('\t')
			.append(Utilities.format(values[i]))
			.append(ErrorReporter.lineSeparator);
		}

		return result.toString();
	}

	/**
	 * Находит индекс указанного аргумента с помощью бинарного поиска.
	 * Если аргумент не найден, то возвращается индекс наибольшего из меньших
	 * чисел в массиве arguments (или 0). Например (в массиве [0, 1, 3]):<ul>
	 * <li>0 вернет индекс 0;
	 * <li>1 вернет индекс 1; 
	 * <li>3 вернет индекс 2; 
	 * <li>2 вернет индекс 1;
	 * <li>100 вернет индекс 2;
	 * <li>-100 вернет индекс 0.
	 * </ul>
	 * Аргументы не проверяются - их корректность обеспечивается кодом,
	 * вызывающим метод.
	 * 
	 * @param arg искомый аргумент
	 * @return найденный индекс
	 */
	private int findIndex(double arg) {
		// Requires arguments sorted ascending. For a missing key binarySearch returns
		// -(insertionPoint)-1, so -i-2 is insertionPoint-1. In [0, 1, 3], 2 gives -3, which maps
		// to 1. -100 gives -1, which maps to -1 and is clamped to 0.
		int i = Arrays.binarySearch(arguments, arg);
		if (i<0) {
			i = -i-2;
			if (i<0)
				i =0;
		}
		return i;
	}


	/**
	 * Вычисляет вторые производные кубического сплайна в узлах таблицы
	 * (на правом краю вторая производная равна нулю), решая трехдиагональную
	 * систему прогонкой.
	 * Предполагается, что arguments проверены на корректность (каждое значение 
	 * встречается один раз).
	 */
	private void computeSplineSecondDerivatives() {
		// Natural spline: the second derivatives at both ends are zero. With two points both are
		// zero and the spline equals linear interpolation.
		int n = arguments.length;
		double[] x = arguments;
		double[] y = values;
		secondDerivatives = new double[n];
		if (n<2) {
			if (n==1)
				secondDerivatives[0]=0;
			return;
		}
		
		double sig, p;
		double[] u = new double[n];
		u[0] = 0;
		secondDerivatives[0] = u[0];
		// Forward sweep of the tridiagonal solve. secondDerivatives temporarily holds the
		// elimination factors and u the transformed right-hand side; the back substitution below
		// replaces them with the derivatives.
		for (int i = 1; i <= n-2; i++) {
			sig = (x[i]-x[i-1])/(x[i+1]-x[i-1]);
			p = sig*secondDerivatives[i-1]+2;
			secondDerivatives[i] = (sig-1)/p;
			u[i] = (y[i+1]-y[i])/(x[i+1]-x[i])-(y[i]-y[i-1])/(x[i]-x[i-1]);
			u[i] = (6*u[i]/(x[i+1]-x[i-1])-sig*u[i-1])/p;
		}

		// Evaluates to 0 for finite inputs, giving the zero right-end derivative.
		secondDerivatives[n-1] = (0-0*u[n-2])/(0*secondDerivatives[n-2]+1);
		for (int i = n-2; i>=0; i--)  {
			secondDerivatives[i] = secondDerivatives[i]*secondDerivatives[i+1]+u[i];
		}
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		// The approximation is transient and is rebuilt here. secondDerivatives is restored with
		// the default fields.
		stream.defaultReadObject();
		// аппроксимация не сериализуется, строим ее заново
		if (interpolationType==INTERPOLATION_APPROXIMATION)
			fitApproximation(arguments, values);
	}
}
