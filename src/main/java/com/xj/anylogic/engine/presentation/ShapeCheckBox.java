package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.ErrorReporter;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * Shape of a checkbox. Use it to set/get Boolean values.
 */
public class ShapeCheckBox extends ShapeControl implements ActionListener {

    private static final long serialVersionUID = -169005508825031116L;

    /** A checkbox state shadow. */
    public boolean value;

    private JCheckBox checkBox = new JCheckBox();

    /**
     * Creates a new checkbox.
     *
     * @param presentable presentable that contains this shape.
     * @param clickable   {@code true} to make shape clickable.
     * @param x           the shape center x-coordinate.
     * @param y           the shape center y-coordinate.
     * @param width       the checkbox width in pixels.
     * @param height      the checkbox height in pixels.
     * @param fillColor   the checkbox fill color.
     * @param lineColor   the checkbox text color.
     * @param font        the checkbox font.
     * @param text        the checkbox text.
     */
    public ShapeCheckBox(Presentable presentable, boolean clickable, int x, int y, int width, int height, Color fillColor, Color lineColor, Font font, String text) {
        super(presentable, clickable, x, y, width, height);

        applyBackground(checkBox, fillColor);
        applyForeground(checkBox, lineColor);
        checkBox.setFont(font);
        checkBox.setText(text);
        checkBox.addActionListener(this);
    }

    @Override
    public void action() {
        // Passes the stored shadow value, not the checkbox's current selection.
        presentable.executeShapeControlAction(id, index, value);
    }

    @Override
    public JComponent getJComponent() {
        return checkBox;
    }

    @Override
    public void setValueToDefault() {
        boolean value = presentable.getShapeControlDefaultValueBoolean(id, index);
        setSelected(value);
    }

    /**
     * Sets the checkbox state silently.
     * <p/>
     * This is equivalent to invoking {@code setSelected(selected, false)}.
     */
    public void setSelected(boolean selected) {
        setSelected(selected, false);
    }

    /**
     * Sets the checkbox state and optionally fires action.
     *
     * @param selected    {@code true} to select the checkbox.
     * @param fireActions {@code true} to fire action.
     */
    public void setSelected(boolean selected, boolean fireActions) {
        // Swing's setSelected fires no ActionEvent, so queueAction is called explicitly;
        // silent decides whether the action runs, and updatingValue marks the change as
        // programmatic.
        silent = !fireActions;
        updatingValue = true;
        checkBox.setSelected(selected);
        queueAction();
        // Both flags are reset afterwards, so later user clicks fire normally.
        updatingValue = false;
        silent = false;
    }

    /**
     * Returns {@code true} if the checkbox is selected, otherwise false.
     */
    public boolean isSelected() {
        return checkBox.isSelected();
    }

    /**
     * @see #getText()
     */
    public void setText(Object text) {
        checkBox.setText(ErrorReporter.formatValue(text));
    }

    /**
     * Returns checkbox text.
     */
    public String getText() {
        return checkBox.getText();
    }

    ShapeCheckBox(Presentable presentable, int id, int index) {
        super(presentable, id, index);

        applyBackground(checkBox, presentable.getShapeFillColor(id, index));
        applyForeground(checkBox, presentable.getShapeLineColor(id, index));
        checkBox.setFont(presentable.getShapeFont(id, index));
        checkBox.setText(ErrorReporter.formatValue(presentable.getShapeText(id, index)));
        // The default is applied before the listener is added, so it triggers no user event.
        setValueToDefault();
        checkBox.addActionListener(this);
    }

    @Override
    final void runAction() {
        // The shadow must be refreshed before the superclass runs the action.
        value = isSelected();
        super.runAction();
    }

    @Override
    public void update() {
        String text = ErrorReporter.formatValue(presentable.getShapeText(id, index));

        // Set the text only if it was changed
        String old = checkBox.getText();
        if (old == null && text != null || !old.equals(text)) {
            checkBox.setText(text);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        queueAction();
    }
}
