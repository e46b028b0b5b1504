package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.ErrorReporter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * Shape of a button.
 */
public class ShapeButton extends ShapeControl implements ActionListener {

    private static final long serialVersionUID = 8471526751261391566L;

    private JButton button = new JButton();

    /**
     * Creates a new button.
     *
     * @param presentable presentable that contains this shape.
     * @param clickable   {@code true} to make shape clickable.
     * @param x           the shape center x-coordinate.
     * @param y           the shape center y-coordinate.
     * @param width       the button width in pixels.
     * @param height      the button height in pixels.
     * @param fillColor   the button fill color.
     * @param lineColor   the button text color.
     * @param font        the button font.
     * @param text        the button text.
     */
    public ShapeButton(Presentable presentable, boolean clickable, int x, int y, int width, int height, Color fillColor, Color lineColor, Font font, String text) {
        super(presentable, clickable, x, y, width, height);

        applyBackground(button, fillColor);
        applyForeground(button, lineColor);
        // Margins are derived from the button's current insets, so this runs after colors are
        // applied and before text is set.
        applyCompactMargins();
        button.setFont(font);
        button.setText(text);
        // The listener is registered last, so it sees only events after construction is complete.
        button.addActionListener(this);
    }

    @Override
    public void action() {
        // The action is forwarded to the owning presentable, keyed by id and index.
        presentable.executeShapeControlAction(id, index);
    }

    @Override
    public JComponent getJComponent() {
        return button;
    }

    /**
     * @see #getText()
     */
    public void setText(Object text) {
        button.setText(ErrorReporter.formatValue(text));
    }

    /**
     * Returns button text.
     */
    public String getText() {
        return button.getText();
    }

    /**
     * This constructor reads all appearance from the presentable by id and index instead of taking
     * it as arguments.
     */
    ShapeButton(Presentable presentable, int id, int index) {
        super(presentable, id, index);

        applyBackground(button, presentable.getShapeFillColor(id, index));
        applyForeground(button, presentable.getShapeLineColor(id, index));
        applyCompactMargins();
        button.setFont(presentable.getShapeFont(id, index));
        button.setText(ErrorReporter.formatValue(presentable.getShapeText(id, index)));
        button.addActionListener(this);
    }

    @Override
    public void update() {
        String text = ErrorReporter.formatValue(presentable.getShapeText(id, index));

        String old = button.getText();
        // Text is reset only when it differs, to avoid needless relayout of the button.
        if (old == null && text != null || !old.equals(text)) {
            button.setText(text);
        }
    }

    /**
     * Uses the smaller of the top and left insets on all four sides, e.g. top 5 and left 14 give a
     * margin of 5 all round.
     */
    private void applyCompactMargins() {
        Insets insets = button.getInsets();
        int m = Math.min(insets.top, insets.left);
        insets.set(m, m, m, m);
        button.setMargin(insets);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Clicks go through queueAction rather than calling action directly.
        queueAction();
    }
}
