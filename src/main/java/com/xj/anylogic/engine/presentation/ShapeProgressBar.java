package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.Flags;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JProgressBar;

/**
 * A shape used to display a progress bar on the agent's panel.
 *
 */
public class ShapeProgressBar extends ShapeControl {

	private static final long serialVersionUID = -5011873141082970311L;
	
	/**
	 * The bar holds integers from 0 to scale; setValue and getValue map between that and the
	 * double range minimum..maximum.
	 */
	private JProgressBar progressBar = new JProgressBar();
	private double minimum, maximum;
	private int scale;
	private int decimals;
	
	{
		// These defaults stand until the first setRange call replaces them.
		this.scale = 100;
		this.decimals = 2;
	}
	
	
	/**
	 * Constructs a ShapeProgressBar object.
	 *
	 * @param presentable  Presentable object owning this control.
     *
     * @param visible  A boolean indicating whether the progress bar should be visible.
	 * @param x  Horizontal coordinate of progress bar's position
	 * @param y  Vertical coordinate of progress bar's position
	 * @param width  Progress bar width
	 * @param height  Progress bar height
	 * @param fillColor  Progress bar initial color
	 * @param vertical  Vertical progress bar if true
	 * @param min  Minimum value
	 * @param max  Maximum value
	 */
	public ShapeProgressBar(Presentable presentable, boolean visible, int x, int y, int width, int height, Color fillColor,
						    boolean vertical, double min, double max) {
		super(presentable, visible, x, y, width, height);
		applyBackground(progressBar,fillColor);
		progressBar.setMinimum(0);
		progressBar.setOrientation(vertical ? JProgressBar.VERTICAL : JProgressBar.HORIZONTAL);
		// setRange sets the bar's maximum to scale; the minimum stays fixed at 0.
		setRange(min, max);
		// fail when the engine flags do not allow this control
		Flags vMethods = (Flags) this.presentable.getEngine().getVMethods();
		// Construction fails unless at least one bit of mask 0xc is set in the engine flags.
		if((vMethods.flags & 0xc) == 0) {
			RuntimeException e = new RuntimeException(String.format(Messages.CONTROL_NOT_AVAILABLE, getClass().getSimpleName()));
			StackTraceElement[] stackTrace = e.getStackTrace();
			// The thrown exception keeps only the outermost frame of its stack trace.
			e.setStackTrace(stackTrace.length > 0 ? new StackTraceElement[]{stackTrace[stackTrace.length - 1]} : stackTrace);
			throw e;
		}
	}
	
	@Override
	public final void action() {
		// No default action
	}

	@Override
	public JComponent getJComponent() {
		return progressBar;
	}
	
	@Override
	public final void setValueToDefault() {
		// No default value
	}
	
	/**
	 * Sets a new value to the progress bar.
	 * @param value  A new value for the progress bar.
	 */
	public void setValue(double value) {
		updatingValue = true;
		// Example: range 0..50 gives scale 500, so 12.34 maps to round(123.4) = 123. Values
		// outside the range are clamped by the Swing model to 0..scale.
		progressBar.setValue((int)Math.round((value - minimum) / (maximum - minimum) * scale));
		updatingValue = false;
	}
	
	/**
	 * Sets a new string for the progress bar.
	 *
	 * The string is painted on the progress bar; if it is null, no string is painted.
	 *
	 * @param value  A new string for the progress bar.
	 */
	public void setProgressString(String value) {
		updatingValue = true;
		// String painting is turned on only for a non-null string.
		progressBar.setStringPainted(value != null);
		progressBar.setString(value);
		updatingValue = false;
	}
	
	/**
	 * Sets progress bar's mode to indeterminate, or restores it to determinate.
	 *
	 * @param value  Determinate mode flag.
	 */
	public void setDeterminate(boolean value) {
		// The mode is changed only when it differs; true means determinate.
		if(value != !progressBar.isIndeterminate())
			progressBar.setIndeterminate(!value);
	}

	/**
	 * Returns the current progress bar value.
	 * @return  Current progress bar value.
	 */
	public double getValue() {
		// Inverse of setValue, rounded to decimals places. For example, 123 of 500 on 0..50 gives
		// 12.3.
		double value = minimum  + (maximum - minimum) * progressBar.getValue() / scale;
		return Math.round(value * Math.pow(10, decimals)) / Math.pow(10, decimals);
	}
	
	/**
	 * Returns the current progress bar value in percent.
	 * @return  Current progress bar value in percent.
	 */
	public int getPercent() {
		// The long cast keeps value * 100 from overflowing int, since scale can approach
		// Integer.MAX_VALUE. For example, 123 of 500 gives 24.
		return (int)((long)progressBar.getValue() * 100 / progressBar.getMaximum());
	}
	
	/**
	 * Sets a new range for the progress bar.
	 * @param minimum  New minimum value.
	 * @param maximum  New maximum value.
	 */
	public void setRange(double minimum, double maximum) {
		// A 0..0 range is read as 0..100.
		if(minimum == 0 && maximum == 0)
			maximum = 100;
		if(minimum >= maximum)
			throw new RuntimeException(String.format(Messages.INVALID_PROGRESS_BAR_RANGE,minimum,maximum));
		// The fields start at 0 and 0..0 is replaced, so the first call always recomputes. The
		// bar's integer position is kept as is (clamped by Swing), so a setValue must follow a
		// range change to show a value on the new scale; update() does this.
		if(minimum != this.minimum || maximum != this.maximum) {
			this.minimum = minimum;
			this.maximum = maximum;
			// For example, 0..50: log10(50) is 1.69, which truncates to 1, so decimals = 1, scale
			// = 500, and each step is 0.1.
			int precision = (int)( Math.log( this.maximum - this.minimum ) / Math.log(10) );
			decimals = 2 - precision;
			// Enough decimals are kept to show the bounds themselves; 0.25 needs 2.
			decimals = Math.max(decimals, Math.max(decimalPlaces(this.minimum), decimalPlaces(this.maximum)));
			for(;;) {
				int value = (int)((this.maximum - this.minimum) * Math.pow(10, decimals));
				// A product beyond int range casts to Integer.MAX_VALUE, so precision drops until
				// the step count fits.
				if(value == Integer.MAX_VALUE) {
					decimals -= 1;
				} else {
					scale = value;
					break;
				}
			}
			
			updatingValue = true;
			progressBar.setMaximum(scale);
			updatingValue = false;
		}
	}
	
	/**
	 * Returns the minimum progress bar value.
	 * @return  Minimum progress bar value.
	 */
	public double getMin() {
		return minimum;
	}

	/**
	 * Returns the maximum progress bar value.
	 * @return  Maximum progress bar value.
	 */
	public double getMax() {
		return maximum;
	}

	/**
	 * Creates and initializes a shape control based on given ID and index.
	 * @param presentable  Presentable object owning this control.
	 * @param id  Shape ID.
	 * @param index  Ordinal number of building block instance.
	 */
	ShapeProgressBar(Presentable presentable, int id, int index) {
		super(presentable, id, index);
		applyBackground(progressBar,presentable.getShapeFillColor(id,index));
		progressBar.setMinimum(0);
		progressBar.setOrientation(presentable.isShapeControlVertical(id,index) ? JProgressBar.VERTICAL : JProgressBar.HORIZONTAL);
		setRange(presentable.getShapeControlMinimum(id,index),presentable.getShapeControlMaximum(id, index));
		setValue(presentable.getShapeControlDefaultValueDouble(id, index));
		// The string is computed from the value set just above, so setValue must come first.
		setProgressString(presentable.getShapeControlProgressString(id, index, getValue(), getPercent()));
		setDeterminate(presentable.getShapeControlDefaultValueBoolean(id,index));
		// fail when the engine flags do not allow this control
		Flags vMethods = (Flags) this.presentable.getEngine().getVMethods();
		if((vMethods.flags & 0xc) == 0) {
			RuntimeException e = new RuntimeException(String.format(Messages.CONTROL_NOT_AVAILABLE, getClass().getSimpleName()));
			StackTraceElement[] stackTrace = e.getStackTrace();
			e.setStackTrace(stackTrace.length > 0 ? new StackTraceElement[]{stackTrace[stackTrace.length - 1]} : stackTrace);
			throw e;
		}
	}

	@Override
	final void runAction() {
		// A progress bar has no action.
		throw new UnsupportedOperationException();
	}

	@Override
	public void update() {
		double min = presentable.getShapeControlMinimum(id, index);
		double max = presentable.getShapeControlMaximum(id, index);
		// The range is reapplied only when it changed. Then the value, string and mode follow in
		// the same order as in the constructor.
		if(min != minimum || max != maximum)
			setRange(min, max);
		setValue(presentable.getShapeControlDefaultValueDouble(id, index));
		setProgressString(presentable.getShapeControlProgressString(id, index, getValue(), getPercent()));
		setDeterminate(presentable.getShapeControlDefaultValueBoolean(id,index));
	}

	/**
	 * Non-integers give their count of decimal places (0.25 gives 2). Integers give minus their
	 * trailing zeros (50 gives -1, 7 gives 0), and 0 gives -20.
	 */
	private static int decimalPlaces(double d) {
		if(d == (int)d) {
			int power = 0;
			while(--power >= -20) {
				double val = d * Math.pow(10, power);
				if(val != (int)val)
					break;
			}
			return power + 1;
		} else {
			int power = 0;
			while(true) {
				double val = d * Math.pow(10, power);
				if(++power > 20 || val == (int)val) 
					break;
			}
			return power - 1;
		}
	}

}
