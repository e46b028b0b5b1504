package com.xj.anylogic.engine;

import com.xj.anylogic.engine.analysis.Chart;
import com.xj.anylogic.engine.internal.presentation.PresentationStyle;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.Presentation;
import com.xj.anylogic.engine.presentation.ShapeControlManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An object that can be shown on the presentation panel: an experiment or an active object.
 * Generated model code overrides the drawing methods and the per-shape members below for the
 * shape ids it declares; the defaults describe a shape with no settings of its own.
 */
public abstract class Presentable implements Serializable {
	private static final long serialVersionUID = -3617239812386504118L;

	/**
	 * Every other default here that reaches the model goes through this engine.
	 */
	public abstract Engine getEngine();

	public Presentation getPresentation() {
		return getEngine().getPresentation();
	}

	public Experiment<?> getExperiment() {
		return getEngine().getExperiment();
	}

	/**
	 * Draws the static part of the presentation. Called by the panel before drawModel.
	 */
	public void drawPresentation(Panel panel, Graphics2D g, boolean publicOnly) {
	}

	/**
	 * Draws the dynamic (model) part of the presentation.
	 */
	public void drawModel(Panel panel, Graphics2D g, boolean publicOnly) {
	}

	public ShapeControlManager getShapeControlManager() {
		// Reached through the presentation and its panel on every call, so nothing is held between
		// calls.
		return getPresentation().getPanel().getShapeControlManager();
	}

	// Shape properties by shape id and list index.

	/**
	 * The type code of the shape, which decides the control class the panel creates for it.
	 */
	public int getShapeType(int id) {
		// 0 for every id; a subclass returns the code of each shape it declares and falls back to
		// this for the rest.
		return 0;
	}

	public double getShapeX(int id, int index) {
		return 0;
	}

	public double getShapeY(int id, int index) {
		return 0;
	}

	public double getShapeWidth(int id, int index) {
		return 0;
	}

	public double getShapeHeight(int id, int index) {
		return 0;
	}

	/**
	 * null means no colour of the shape's own.
	 */
	public Color getShapeFillColor(int id, int index) {
		return null;
	}

	/**
	 * null means no colour of the shape's own.
	 */
	public Color getShapeLineColor(int id, int index) {
		return null;
	}

	/**
	 * The presentation default font (a control needs a font: a text field cannot lay out its text
	 * without one).
	 */
	public Font getShapeFont(int id, int index) {
		return PresentationStyle.getDefaultFont();
	}

	public String getShapeText(int id, int index) {
		// Empty rather than null, so callers can use the text without a null check.
		return "";
	}

	// Controls.

	public boolean isShapeControlEnabled(int id, int index) {
		// Controls are enabled unless a subclass says otherwise for that id and index.
		return true;
	}

	/**
	 * Runs the action of a button.
	 */
	public void executeShapeControlAction(int id, int index) {
	}

	/**
	 * Runs the action of a check box with its new state.
	 */
	public void executeShapeControlAction(int id, int index, boolean value) {
	}

	/**
	 * Runs the action of a radio button group with the selected position.
	 */
	public void executeShapeControlAction(int id, int index, int value) {
	}

	/**
	 * Runs the action of a slider with its new value.
	 */
	public void executeShapeControlAction(int id, int index, double value) {
	}

	/**
	 * Runs the action of a text field, combo box or file chooser with its new text.
	 */
	public void executeShapeControlAction(int id, int index, String value) {
	}

	/**
	 * The default values below are the settings a control starts from; a subclass gives them per
	 * id and index.
	 */
	public boolean getShapeControlDefaultValueBoolean(int id, int index) {
		return false;
	}

	public int getShapeControlDefaultValueInt(int id, int index) {
		return 0;
	}

	public double getShapeControlDefaultValueDouble(int id, int index) {
		return 0;
	}

	public String getShapeControlDefaultValueString(int id, int index) {
		return "";
	}

	/**
	 * 0 double, 1 int, 2 String.
	 */
	public int getShapeControlValueType(int id, int index) {
		// The default 0 makes every control a double control.
		return 0;
	}

	/**
	 * The variant of the control: editable combo box (not 0), save file chooser (not 0).
	 */
	public int getShapeControlType(int id, int index) {
		// 0 gives the plain variant: a combo box that cannot be edited, a file chooser for
		// opening.
		return 0;
	}

	public boolean isShapeControlVertical(int id, int index) {
		return false;
	}

	/**
	 * A range of 0 to 0 is read by the controls as unset.
	 */
	public double getShapeControlMinimum(int id, int index) {
		// Both this and getShapeControlMaximum return 0, so by default the range is unset.
		return 0;
	}

	public double getShapeControlMaximum(int id, int index) {
		return 0;
	}

	public String[] getShapeControlTexts(int id, int index) {
		// An empty array rather than null, so callers can loop without a check.
		return new String[0];
	}

	/**
	 * Rows of {label, extensions} for a file chooser.
	 */
	public String[][] getShapeControlTexts2D(int id, int index) {
		// No rows by default: the file chooser gets no {label, extensions} pairs.
		return new String[0][];
	}

	/**
	 * null shows the progress bar's own percentage text.
	 */
	public String getShapeControlProgressString(int id, int index, double value, int percent) {
		return null;
	}

	// Charts.

	public Chart.Properties getShapeChartProperties(int id, int index) {
		// A new Properties on each call, so a chart that changes its copy leaves other shapes'
		// defaults untouched.
		return new Chart.Properties();
	}

	public List<String> getShapeChartDataTitles(int id, int index) {
		// A new list on each call, owned by the caller.
		return new ArrayList<String>();
	}

	/**
	 * Does nothing by default; subclasses react to a changed selection of the shape's items.
	 */
	public void onSelectionChanged(int id, int index, int[] selectedIndices, boolean unprotected) {
	}

	/**
	 * Does nothing by default; fromUI tells a removal through the user interface from one made by
	 * model code.
	 */
	public void onItemRemoved(int id, int index, int removedIndex, boolean fromUI) {
	}
}
