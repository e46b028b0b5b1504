package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.support.ErrorReporter;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.StringDecoder;

import java.awt.Color;
import java.awt.Dimension;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 *  A shape used to display a slider control on the agent's panel.
 *
 */
public class ShapeSlider extends ShapeControl implements ChangeListener {

	private static final long serialVersionUID = 9158151635131743046L;

	/**
	 * Snapshot taken in runAction and passed to the action.
	 */
	public double value;
	
	private final JSlider slider = new JSlider();
	private final int valueType;
	private double minimum;
	private double maximum;
	private int steps;
	private int precision;
	
	{
		// When ErrorReporter.detectCode() returns 789, the slider uses a BasicSliderUI.
		if(ErrorReporter.detectCode() == 789)
			slider.setUI(new BasicSliderUI(slider));
		// These defaults stand until the first setRange call replaces them.
		steps = 100;
		precision = 2;
	}
	
	/**
	 * Constructs a ShapeSlider object (of a double value type).
	 *
	 * @param presentable  Presentable object owning this control.
     *
     * @param visible  A boolean indicating whether the slider should be visible.
	 * @param x  Horizontal coordinate of slider's position
	 * @param y  Vertical coordinate of slider's position
	 * @param width  Minimum slider panel width
	 * @param height  Minimum slider panel height
	 * @param fillColor  Slider fill color
	 * @param vertical  Vertical slider if true, horizontal otherwise
	 * @param min  Minimum slider range
	 * @param max  Maximum slider range
	 */
	@Deprecated
	public ShapeSlider(Presentable presentable, boolean visible, int x, int y, int width, int height, Color fillColor, boolean vertical, double min, double max) {
		// Delegates with TYPE_DOUBLE.
		this(presentable, visible, x, y, width, height, fillColor, vertical, min, max, TYPE_DOUBLE);
	}

	/**
	 * Constructs a ShapeSlider object of the given value type.
	 *
	 * @param presentable  Presentable object owning this control.
     *
     * @param visible  A boolean indicating whether the slider should be visible.
	 * @param x  Horizontal coordinate of slider's position
	 * @param y  Vertical coordinate of slider's position
	 * @param width  Minimum slider panel width
	 * @param height  Minimum slider panel height
	 * @param fillColor  Slider fill color
	 * @param vertical  Vertical slider if true, horizontal otherwise
	 * @param min  Minimum slider range (double or integer according to the "valueType" field)
	 * @param max  Maximum slider range (double or integer according to the "valueType" field)
	 * @param valueType  Slider value type. It can be TYPE_DOUBLE or TYPE_INT.
	 * 		For example, if "min" and "max" values are 0.5 and 3.35, and the value type is TYPE_INT, the effective "min"
	 * 		and "max" values will be rounded to 1 and 3.
	 */
	public ShapeSlider(Presentable presentable, boolean visible, int x, int y, int width, int height, Color fillColor, boolean vertical, double min, double max, int valueType) {
		super(presentable, visible, x, y, width, height);
		// Checked first, because every later step branches on valueType.
		this.valueType = checkValueType(valueType);
		applyBackground(slider,fillColor);
		// A double slider moves over integer positions 0..steps. An int slider uses the range
		// itself, which setRange sets.
		if(valueType == TYPE_DOUBLE) {
			slider.setMinimum(0);
		}
		slider.setOrientation(vertical ? JSlider.VERTICAL : JSlider.HORIZONTAL);
		// The range is set before the listener is added, so setup queues no action.
		setRange(min, max);
		applyWindowsSliderFix(slider);
		slider.addChangeListener(this);
	}

	// value type 0 is double, 1 is int
	private static int checkValueType(int valueType) {
		if(valueType == TYPE_DOUBLE || valueType == TYPE_INT)
			return valueType;
		throw new IllegalArgumentException(String.format(Messages.INVALID_VALUE_TYPE, valueType, "TYPE_DOUBLE, TYPE_INT"));
	}
	
	@Override
	public void action() {
		presentable.executeShapeControlAction(id, index, value);
	}
	
	@Override
	public JComponent getJComponent() {
		return slider;
	}

	@Override
	public void setValueToDefault() {
		// The default passes through Utilities.limit with the current bounds.
		setValue(Utilities.limit(minimum, presentable.getShapeControlDefaultValueDouble(id, index), maximum));
	}

	/**
	 * Sets a new value for this slider.
	 * @param value  A new value for the slider.
	 */
	public void setValue(double value) {
		setValue(value, false);
	}

	/**
	 * Sets a new value for this slider.
	 * @param value  A new value for the slider.
	 * @param muteUpdate  Whether or not the update should be muted
	 */
	public void setValue(double value, boolean muteUpdate) {
		silent = muteUpdate;
		updatingValue = true;
		if(valueType == TYPE_DOUBLE) {
			// Example: range 0..50 gives 500 steps, so 12.34 maps to position 123.
			slider.setValue((int)Math.round((value - minimum) / (maximum - minimum) * steps));
		} else {
			// The value is rounded half up, so 2.5 gives 3 and -2.5 gives -2.
			slider.setValue((int)Math.round(value));
		}
		updatingValue = false;
		silent = false;
	}
	
	/**
	 * Returns the current slider's value.
	 * @return  Current slider value.
	 */
	public double getValue() {
		if(valueType == TYPE_DOUBLE) {
			double value = minimum  + (maximum - minimum) * slider.getValue() / steps;
			// Inverse of the mapping in setValue, rounded to precision places. For example, 123 of
			// 500 on 0..50 gives 12.3.
			return Math.round(value * Math.pow(10, precision)) / Math.pow(10, precision);
		} else {
			return slider.getValue();
		}
	}
	
	/**
	 * Returns the current slider value as int
	 * @return current slider value as int
	 */
	public int getIntValue() {
		if(valueType == TYPE_INT) {
			// Valid only for TYPE_INT sliders; others throw.
			return (int) getValue();
		} else {
			throw new UnsupportedOperationException(String.format(Messages.WRONG_VALUE_TYPE, getName(), "int"));
		}
	}
	
	public void setRange(double minimum, double maximum) {
		setRange(minimum, maximum, false);
	}
	
	/**
	 * Sets a new range for the slider.
	 *
	 * @param minimum  New minimum value
	 * @param maximum  New maximum value
	 * @param muteUpdate  Whether or not the update should be muted
	 */
	public void setRange(double minimum, double maximum, boolean muteUpdate) {
		if(valueType == TYPE_INT) {
			// Narrowing toward the inside can empty the range: 0.2..0.8 becomes 1..0 and throws
			// below.
			minimum = Math.ceil(minimum);
			maximum = Math.floor(maximum);
		}
		// A 0..0 range is read as 0..100.
		if(minimum == 0 && maximum == 0)
			maximum = 100;
		if(minimum >= maximum)
			throw new RuntimeException(String.format(Messages.INVALID_SLIDER_RANGE, minimum, maximum));
		// The fields start at 0 and 0..0 is replaced, so the first call always recomputes.
		if(minimum != this.minimum || maximum != this.maximum) {
			// a double slider keeps the value it holds; one with no range yet holds none
			double held = this.maximum > this.minimum ? getValue() : Double.NaN;
			this.minimum = minimum;
			this.maximum = maximum;
			// silent and updatingValue cover the slider changes below and are always cleared
			// afterwards.
			silent = muteUpdate;
			updatingValue = true;
			if(valueType == TYPE_DOUBLE) {
				// For example, 0..20: log10(20) is 1.3, which truncates to 1, so precision = 1 and
				// steps = 200.
				int precision = (int)( Math.log( this.maximum - this.minimum ) / Math.log(10) );
				this.precision = 2 - precision;
				// Enough decimals are kept to show the bounds themselves; 0.25 needs 2.
				this.precision = Math.max(this.precision, Math.max(decimalPlaces(this.minimum), decimalPlaces(this.maximum)));
				for(;;) {
					int value = (int)((this.maximum - this.minimum) * Math.pow(10, this.precision));
					// A product beyond int range casts to Integer.MAX_VALUE, so precision drops
					// until the step count fits.
					if(value == Integer.MAX_VALUE) {
						this.precision -= 1;
					} else {
						this.steps = value;
						break;
					}
				}
				slider.setMaximum(steps);
				if(!Double.isNaN(held))
					slider.setValue((int)Math.round((held - this.minimum) / (this.maximum - this.minimum) * steps));
			} else {
				// The int position is kept as is; Swing clamps it into the new bounds.
				slider.setMinimum((int)minimum);
				slider.setMaximum((int)maximum);
			}
			updatingValue = false;
			silent = false;
		}
	}
	
	/**
	 * Returns the minimum value allowed for this slider.
	 * @return  The minimum value allowed for this slider.
	 */
	public double getMin() {
		return minimum;
	}
	
	/**
	 * Returns the maximum value allowed for this slider.
	 * @return  The maximum value allowed for this slider.
	 */
	public double getMax() {
		return maximum;
	}

	/**
	 * Constructs a shape control based on given ID and index.
	 *
	 * @param presentable  Presentable object owning this control.
	 * @param id  ID of a shape.
	 * @param index  Ordinal number of building block instance.
	 */
	ShapeSlider(Presentable presentable, int id, int index) {
		super(presentable, id, index);
		valueType = checkValueType(presentable.getShapeControlValueType(id, index));
		applyBackground(slider,presentable.getShapeFillColor(id,index));
		applyForeground(slider,presentable.getShapeLineColor(id, index));
		if(valueType == TYPE_DOUBLE) {
			slider.setMinimum(0);
		}
		slider.setOrientation(presentable.isShapeControlVertical(id,index) ? JSlider.VERTICAL : JSlider.HORIZONTAL);
		setRange(presentable.getShapeControlMinimum(id,index),presentable.getShapeControlMaximum(id, index));
		applyWindowsSliderFix(slider);
		// The default is applied before the listener is added, so it queues no action.
		setValueToDefault();
		slider.addChangeListener(this);
	}
	
	@Override
	final void runAction() {
		// The value is refreshed from the slider before the action reads it.
		value = getValue();
		super.runAction();
	}

	@Override
	public void update() {
		// Only the range is refreshed, with actions muted; the value is not reset to the default.
		setRange(presentable.getShapeControlMinimum(id,index), presentable.getShapeControlMaximum(id, index), true);
	}
	
	/**
	 * Non-integers give their count of decimal places (0.25 gives 2). Integers give minus their
	 * trailing zeros (50 gives -1), and 0 gives -20.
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

	@Override
	public void stateChanged(ChangeEvent e) {
		// Intermediate drag events are ignored, so one action is queued when the knob is released.
		if(slider.getValueIsAdjusting())
			return;
		queueAction();
	}
	/**
	 * On a specific platform and OS version, inspects the slider's UI through reflection
	 * and sets a client property on the slider when the check requires it.
	 */
	private static void applyWindowsSliderFix(JSlider slider) {
		// This acts only when detectCode() is 123, os.version is "6.0" and the UI class name
		// matches. The property is set unless the reflected Dimension is wider than 6. A failed
		// reflection call is reported and leaves needFix true.
		if(ErrorReporter.detectCode() == 123 && "6.0".equals(System.getProperty("os.version"))) {
			if(slider.getUI().getClass().getCanonicalName().equals(new StringDecoder(new long[] {-9055999019312899558L, 1285446194713757505L, -526015322612274476L, -125969094045753096L, -6391030924135076545L, 3784364462905925486L, 6477378123631438716L}).toString())) {
				boolean needFix = true;
				
				try {
					Method declaredMethod = slider.getUI().getClass().getDeclaredMethod(new StringDecoder(new long[] {-897200733077760265L, -6875121097400939089L, 7524369130534895780L}).toString());
					declaredMethod.setAccessible(true);
					try {
						Dimension dim = (Dimension) declaredMethod.invoke(slider.getUI());
						if(dim.width > 6) {
							needFix = false;
						}
					} finally {
						// Accessibility is restored even when invoke throws.
						declaredMethod.setAccessible(false);
					}
				} catch(Throwable t) {
					ErrorReporter.report(t);
				}
				
				if(needFix) {
					slider.putClientProperty(new StringDecoder(new long[] {1806896107792807860L, 5131867427830796680L, -7806768633366665826L, -1091076609887120651L, 9195279531774725219L}).toString(), Boolean.TRUE);
				}
			}
		}
	}

}
