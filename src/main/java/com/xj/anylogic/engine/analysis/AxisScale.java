/*
 * Computes and draws the scale of one chart axis. setRange and setSize store the data range and
 * the pixel size, and each change calls computeTicks. computeTicks picks a tick step of 1, 2 or 5
 * times a power of ten and, unless fixed, widens min and max to whole steps. draw walks those
 * steps, maps each to a fraction of the axis, and formats its label with the setPattern format or
 * Utilities.format. drawTick then places the grid line, tick mark and label by position and
 * direction. reset, setRange, setSize and draw are synchronized, and computeTicks runs only inside
 * them.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Utilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

class AxisScale implements Serializable {
	private static final long serialVersionUID = 6104180726731539925L;

	private int position;
	private int direction;
	Font font;
	private Color gridColor;
	private Color tickColor;
	private boolean dashed;
	int width;
	int height;
	double dataMin;
	double dataMax;
	/** A fixed range keeps its bounds; the ticks are the steps within them. */
	boolean fixed;

	/**
	 * Displayed bounds: they start from dataMin and dataMax but may be widened by computeTicks.
	 */
	double min;
	double max;
	private double step;

	private final static BasicStroke solidStroke = new BasicStroke();
	private final static BasicStroke dashedStroke = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10.0f, new float[] { 4f, 3f }, 0.0f);
	private static final DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
	private DecimalFormat format;
	/**
	 * Turns a natural logarithm into a base-10 one in computeTicks.
	 */
	private static double ln10 = Math.log(10.0);

	AxisScale(int position, int direction, Font font, Color gridColor, Color tickColor, boolean dashed) {
		min = -1;
		max = 1;
		step = 1;
		this.position = position;
		this.direction = direction;
		this.font = font;
		if (gridColor == null)
			this.gridColor = null;
		else
			this.gridColor = new Color(gridColor.getRed(), gridColor.getGreen(), gridColor.getBlue(), 100);
		this.tickColor = tickColor;
		this.dashed = dashed;
		reset();
	}

	synchronized void reset() {
		dataMax = dataMin = 0;
		min = -1;
		max = 1;
		step = 1;
	}

	final synchronized void setRange(double dataMin, double dataMax) {
		// NaN fails every comparison, so NaN, infinite or reversed bounds fall through to reset.
		if (Double.NEGATIVE_INFINITY < dataMin && dataMin <= dataMax && dataMax < Double.POSITIVE_INFINITY) {
			// An unchanged range skips recomputing the ticks.
			if (dataMin == this.dataMin && dataMax == this.dataMax)
				return;
			this.dataMin = dataMin;
			this.dataMax = dataMax;
			computeTicks();
		} else {
			reset();
		}
	}

	final synchronized void setSize(int width, int height) {
		if (width == this.width && height == this.height)
			return;
		this.width = width;
		this.height = height;
		computeTicks();
	}

	final double getMin() {
		return min;
	}

	final double getMax() {
		return max;
	}

	final void setPattern(String pattern) {
		format = new DecimalFormat(pattern, symbols);
	}

	synchronized void draw(Graphics2D g2) {
		// Before setSize gives a nonzero size nothing is drawn.
		if (width == 0 || height == 0)
			return;
		applyStyle(g2);
		FontMetrics fontMetrics;
		int ascent = (fontMetrics = g2.getFontMetrics()).getAscent();
		// The ticks are the whole steps from min to max; the 1e-9 absorbs floating-point error in
		// the divisions. For 0..40 with step 5 this gives 9 ticks, both ends included.
		double first = Math.ceil(min / step - 1e-9) * step;
		int n = (int) Math.floor((max - first) / step + 1e-9) + 1;
		for (int i = 0; i < n; i++) {
			double value;
			// pos is 0 at min and 1 at max.
			double pos = ((value = first + i * step) - min) / (max - min);
			// format stays null until setPattern is called.
			String label = format == null ? Utilities.format(value) : format.format(value);
			drawTick(g2, pos, label, fontMetrics.stringWidth(label), ascent);
		}
	}

	final void applyStyle(Graphics2D g2) {
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g2.setFont(font);
		g2.setStroke(dashed ? dashedStroke : solidStroke);
	}

	// WEST and EAST are horizontal axes, SOUTH and NORTH vertical ones; WEST and NORTH run reversed
	final void drawTick(Graphics2D g2, double pos, String text, int textWidth, int ascent) {
		switch (position) {
		case Chart.EAST: {
			// pos grows to the right; GRID_DEFAULT puts labels below the axis, other directions
			// above it.
			int x = (int) (width * pos);
			if (gridColor != null) {
				g2.setColor(gridColor);
				g2.drawLine(x, 0, x, height);
			}
			if (tickColor != null) {
				g2.setColor(tickColor);
				if (direction == Chart.GRID_DEFAULT) {
					g2.drawLine(x, height, x, height + 4);
					g2.drawString(text, x - textWidth / 2 + 2, height + 8 + ascent);
				} else {
					g2.drawLine(x, 0, x, -4);
					g2.drawString(text, x - textWidth / 2 + 2, -8);
				}
			}
			break;
		}
		case Chart.WEST: {
			int x = (int) (width * (1 - pos));
			if (gridColor != null) {
				g2.setColor(gridColor);
				g2.drawLine(x, 0, x, height);
			}
			if (tickColor != null) {
				g2.setColor(tickColor);
				if (direction == Chart.GRID_DEFAULT) {
					g2.drawLine(x, height, x, height + 4);
					g2.drawString(text, x - textWidth / 2 + 2, height + 8 + ascent);
				} else {
					g2.drawLine(x, 0, x, -4);
					g2.drawString(text, x - textWidth / 2 + 2, -8);
				}
			}
			break;
		}
		case Chart.NORTH: {
			// Screen y grows downward, so this puts min at the bottom; GRID_DEFAULT labels go on
			// the left.
			int y = (int) (height * (1 - pos));
			if (gridColor != null) {
				g2.setColor(gridColor);
				g2.drawLine(0, y, width, y);
			}
			if (tickColor != null) {
				g2.setColor(tickColor);
				if (direction == Chart.GRID_DEFAULT) {
					g2.drawLine(-4, y, 0, y);
					g2.drawString(text, -textWidth - 8, y + ascent / 2);
				} else {
					g2.drawLine(width, y, width + 4, y);
					g2.drawString(text, width + 8, y + ascent / 2);
				}
			}
			break;
		}
		case Chart.SOUTH: {
			// min is at the top edge here.
			int y = (int) (height * pos);
			if (gridColor != null) {
				g2.setColor(gridColor);
				g2.drawLine(0, y, width, y);
			}
			if (tickColor != null) {
				g2.setColor(tickColor);
				if (direction == Chart.GRID_DEFAULT) {
					g2.drawLine(-4, y, 0, y);
					g2.drawString(text, -textWidth - 8, y + ascent / 2);
				} else {
					g2.drawLine(width, y, width + 4, y);
					g2.drawString(text, width + 8, y + ascent / 2);
				}
			}
			break;
		}
		}
	}

	// picks a step of 1, 2 or 5 times a power of ten so that ticks keep a minimum pixel spacing
	void computeTicks() {
		// Starts from the data range each time, so earlier snapping never accumulates.
		min = dataMin;
		max = dataMax;
		// A single-value range like 5..5 becomes 4..6 so the logarithm and divisions below stay
		// finite.
		if (min == max) {
			min -= 1;
			max += 1;
		}
		int dimension;
		int minTickSpace;
		// Horizontal axes need 45 pixels per tick because their labels sit side by side; vertical
		// ones need 25.
		if (position != Chart.NORTH && position != Chart.SOUTH) {
			dimension = width;
			minTickSpace = 45;
		} else {
			dimension = height;
			minTickSpace = 25;
		}
		// Integer division: below 45 (or 25) pixels the divisor is 0 and stepmin is infinite, so
		// the cascade ends at stepmax * 5. For 0..37 on 450 pixels, stepmin is 37 / 10 = 3.7.
		double stepmin = (max - min) / (dimension / minTickSpace);
		// The power of ten just below the range's magnitude: for a range of 37, ceil(1.57) - 1 =
		// 1, giving 10.
		double stepmax = Math.pow(10, Math.ceil(Math.log(max - min) / ln10) - 1);
		// Candidates go from smallest to largest, so the first that reaches stepmin wins. For 37:
		// 2 < 3.7, then 5 is taken.
		step = stepmax / 5.0;
		if (step < stepmin) {
			step = stepmax / 2.0;
			if (step < stepmin) {
				step = stepmax;
				if (step < stepmin) {
					step = stepmax * 2.0;
					if (step < stepmin)
						step = stepmax * 5.0;
				}
			}
		}
		// Snaps the bounds outward to whole steps, so 3..40 with step 5 becomes 0..40, unless the
		// range is fixed.
		if (!fixed) {
			min = Math.floor(min / step) * step;
			max = Math.ceil(max / step) * step;
		}
	}
}
