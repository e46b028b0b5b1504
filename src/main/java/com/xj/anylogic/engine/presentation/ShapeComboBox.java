package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.ErrorReporter;
import com.xj.anylogic.engine.internal.support.Flags;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Shape of a combo box. Use it to set/get string or numeric values.
 */
public class ShapeComboBox extends ShapeControl implements ActionListener {

    private static final long serialVersionUID = 2861831380777839301L;

    /** A combo box state shadow. */
    public String value;

    private JComboBox    comboBox = new JComboBox();
    private       String[] items;

    /** Value type: 0 - double, 1 - int, 2 - string. */
    private final int valueType;

    /**
     * The last accepted value is restored when user input cannot be normalized; it starts as an
     * empty string.
     */
    private String lastValue = "";

    /**
     * Creates a new combo box.
     *
     * @param presentable presentable that contains this shape.
     * @param clickable   {@code true} to make shape clickable.
     * @param x           the shape center x-coordinate.
     * @param y           the shape center y-coordinate.
     * @param width       the combo box width in pixels.
     * @param height      the combo box height in pixels.
     * @param fillColor   the combo box fill color.
     * @param lineColor   the combo box text color.
     * @param font        the combo box font.
     * @param items       the combo box items.
     * @param editable    {@code true} to allow editing items which may not be included in the {@code items} array.
     */
    @Deprecated
    public ShapeComboBox(Presentable presentable, boolean clickable, int x, int y, int width, int height, Color fillColor, Color lineColor, Font font, String[] items, boolean editable) {
        // The deprecated form always uses the string value type.
        this(presentable, clickable, x, y, width, height, fillColor, lineColor, font, items, editable, TYPE_STRING);
    }

    /**
     * Creates a new combo box.
     *
     * @param presentable presentable that contains this shape.
     * @param clickable   {@code true} to make shape clickable.
     * @param x           the shape center x-coordinate.
     * @param y           the shape center y-coordinate.
     * @param width       the combo box width in pixels.
     * @param height      the combo box height in pixels.
     * @param fillColor   the combo box fill color.
     * @param lineColor   the combo box text color.
     * @param font        the combo box font.
     * @param items       the combo box items.
     * @param editable    {@code true} to allow editing items which may not be included in the {@code items} array.
     * @param valueType   the combo box value type.
     * @throws IllegalArgumentException if {@code valueType} is invalid or {@code items} is not valid.
     */
    public ShapeComboBox(Presentable presentable, boolean clickable, int x, int y, int width, int height,
                         Color fillColor, Color lineColor, Font font, String[] items, boolean editable, int valueType) {
        super(presentable, clickable, x, y, width, height);

        // The value type is validated before setItems, because item validation depends on it.
        this.valueType = checkValueType(valueType);

        applyBackground(comboBox, fillColor);
        applyForeground(comboBox, lineColor);
        comboBox.setFont(font);
        setItems(items);
        comboBox.setEditable(editable);

        // The availability check runs after the items are set; the listener is added only when the
        // check passes.
        Flags vMethods = (Flags) this.presentable.getEngine().getVMethods();
        if ((vMethods.flags & 0xc) == 0) {
            RuntimeException e = new RuntimeException(String.format(Messages.CONTROL_NOT_AVAILABLE, getClass().getSimpleName()));
            StackTraceElement[] stackTrace = e.getStackTrace();
            // Keep only the outermost stack frame
            e.setStackTrace(stackTrace.length > 0 ? new StackTraceElement[]{stackTrace[stackTrace.length - 1]}
                    : stackTrace);
            throw e;
        }
        comboBox.addActionListener(this);
    }

    private static int checkValueType(int valueType) {
        // Only the types 0, 1 and 2 are accepted; anything else throws.
        if (valueType != TYPE_STRING && valueType != TYPE_DOUBLE && valueType != TYPE_INT) {
            throw new IllegalArgumentException(String.format(Messages.INVALID_VALUE_TYPE, valueType, "TYPE_STRING, TYPE_DOUBLE, TYPE_INT"));
        }
        return valueType;
    }

    @Override
    public void action() {
        presentable.executeShapeControlAction(id, index, value);
    }

    @Override
    public JComponent getJComponent() {
        return comboBox;
    }

    @Override
    public void setValueToDefault() {
        setValue(presentable.getShapeControlDefaultValueString(id, index));
    }

    /**
     * Sets the combo box state silently.
     * <p/>
     * This is equivalent to invoking {@code setValue(value, false)}.
     */
    public void setValue(String value) {
        setValue(value, false);
    }

    /**
     * Sets the combo box state and optionally fires action.
     *
     * @param value        the value to be set.
     * @param fireAction {@code true} to fire action.
     */
    public void setValue(String value, boolean fireAction) {
        // A null value is ignored, and an unparseable numeric value leaves the current selection
        // unchanged.
        if (value != null) {
            try {
                value = normalizeValue(value);
                applyValue(value, fireAction);
            } catch (NumberFormatException e) {
                // Invalid numeric value is ignored
            }
        }
    }

    /**
     * Returns the canonical string for the value type: for double, " 3,5 " becomes "3.5"; for int,
     * "2.6" becomes "3" and "1,4" becomes "1"; strings are unchanged. A null value becomes "" for
     * strings and throws for numeric types.
     */
    private String normalizeValue(String value) {
        if (value == null) {
            switch (valueType) {
                case TYPE_DOUBLE:
                case TYPE_INT:
                    throw new NumberFormatException("null");

                default:
                    value = "";
                    break;
            }
        } else {
            switch (valueType) {
                case TYPE_DOUBLE:
                    value = value.trim();
                    try {
                        Double.parseDouble(value);
                    } catch (NumberFormatException e) {
                        try {
                            value = value.replace(',', '.');
                            Double.parseDouble(value);
                        } catch (NumberFormatException e2) {
                            // The original exception is rethrown, not the one from the comma
                            // retry.
                            throw e;
                        }
                    }
                    break;

                case TYPE_INT:
                    value = value.trim();
                    try {
                        Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        double d;
                        try {
                            d = Math.round(Double.parseDouble(value));
                        } catch (NumberFormatException e2) {
                            try {
                                d = Math.round(Double.parseDouble(value.replace(',', '.')));
                            } catch (NumberFormatException e3) {
                                // The first parse failure is rethrown, whichever retry failed.
                                throw e;
                            }
                        }
                        value = formatNumber(d);
                    }
                    break;

                default:
                    break;
            }
        }
        return value;
    }

    /**
     * Sets the combo box numeric state silently.
     * <p/>
     * This is equivalent to invoking {@code setValue(value, false)}.
     */
    public void setValue(double value) {
        setValue(value, false);
    }

    /**
     * Sets the combo box numeric state and optionally fires action.
     *
     * @param value        the value to be set.
     * @param fireAction {@code true} to fire action.
     */
    public void setValue(double value, boolean fireAction) {
        applyValue(formatNumber(value), fireAction);
    }

    private String formatNumber(double value) {
        String strValue;
        if (valueType == TYPE_INT) {
            // Rounds half up, so 2.5 becomes "3" and -2.5 becomes "-2"; doubles keep Java
            // formatting, e.g. 3 becomes "3.0".
            long longValue = Math.round(value);
            strValue = String.valueOf(((int) longValue));
        } else {
            strValue = String.valueOf(value);
        }
        return strValue;
    }

    /**
     * JComboBox fires an ActionEvent on selection, so silent decides whether it reaches the
     * action. lastValue is recorded even when the value is not among the items.
     */
    private void applyValue(String value, boolean fireAction) {
        silent = !fireAction;
        updatingValue = true;
        comboBox.setSelectedItem(value);
        lastValue = value;

        updatingValue = false;
        silent = false;
    }

    /**
     * Returns combo box string state value.
     */
    public String getValue() {
        Object selected = comboBox.getSelectedItem();
        // An editable combo box can return text that is not one of the items.
        return (String) selected;
    }

    /**
     * Returns combo box integer state value.
     *
     * @throws UnsupportedOperationException if combo box has a non-integer type.
     */
    public int getIntValue() {
        if (valueType == TYPE_INT) {
            // Throws NumberFormatException if the current text is not an integer.
            return Integer.parseInt(getValue());
        } else {
            throw new UnsupportedOperationException(String.format(Messages.WRONG_VALUE_TYPE, getName(), "int"));
        }
    }

    /**
     * Returns combo box double state value.
     *
     * @throws UnsupportedOperationException if combo box has a non-numeric type.
     */
    public double getDoubleValue() {
        checkNumeric();
        return Double.parseDouble(getValue());
    }

    private void checkNumeric() {
        if (valueType != TYPE_DOUBLE && valueType != TYPE_INT) {
            throw new UnsupportedOperationException(String.format(Messages.WRONG_VALUE_TYPE, getName(), "numeric (double, int)"));
        }
    }


    ShapeComboBox(Presentable presentable, int id, int index) {
        super(presentable, id, index);

        this.valueType = checkValueType(presentable.getShapeControlValueType(id, index));

        applyBackground(comboBox, presentable.getShapeFillColor(id, index));
        applyForeground(comboBox, presentable.getShapeLineColor(id, index));
        comboBox.setFont(presentable.getShapeFont(id, index));
        setItems(presentable.getShapeControlTexts(id, index), false);
        // Control type 0 makes the combo box non-editable; any other type makes it editable.
        comboBox.setEditable(presentable.getShapeControlType(id, index) != 0);
        setValueToDefault();

        Flags vMethods = (Flags) this.presentable.getEngine().getVMethods();
        if ((vMethods.flags & 0xc) == 0) {
            RuntimeException e = new RuntimeException(String.format(Messages.CONTROL_NOT_AVAILABLE, getClass().getSimpleName()));
            // Same availability check as the public constructor, with the stack trace trimmed by
            // ErrorReporter.
            throw (RuntimeException) ErrorReporter.keepBottomFrame(e);
        }
        comboBox.addActionListener(this);
    }

    @Override
    final void runAction() {
        value = getValue();
        super.runAction();
    }

    public String[] getItems() {
        return items;
    }

    /**
     * Sets combo box items.
     *
     * @param items the combo box items.
     * @throws IllegalArgumentException if {@code items} is not valid.
     */
    public void setItems(String[] items) {
        setItems(items, false);
    }

    /**
     * Sets combo box items.
     *
     * @param items        the combo box items.
     * @param fireAction {@code true} to fire action if selected value has changed.
     * @throws IllegalArgumentException if {@code items} is not valid.
     */
    public void setItems(String[] items, boolean fireAction) {
        // Passing the same array reference returns at once, so editing that array in place and
        // passing it again does not refresh the list.
        if (items == this.items) {
            return;
        }
        // The index is declared outside the loops so the error can report which item failed.
        int i = 0;
        try {
            if (valueType == TYPE_DOUBLE && items != null) {
                for (; i < items.length; i++) {
                    Double.parseDouble(items[i]);
                }
            } else if (valueType == TYPE_INT && items != null) {
                for (; i < items.length; i++) {
                    Integer.parseInt(items[i]);
                }
            }
        } catch (NumberFormatException e) {
            String message = String.format(Messages.invalidItemFormat, i, items[i]);
            NumberFormatException error = new NumberFormatException(message);
            error.setStackTrace(e.getStackTrace());
            throw error;
        }

        updatingValue = true;
        silent = true;
        Object old = comboBox.getSelectedItem(); // Must be before removing items
        // The selection is cleared before the items are removed.
        comboBox.setSelectedIndex(-1);
        comboBox.removeAllItems();
        if (items != null) {
            for (String item : items) {
                comboBox.addItem(item);
            }
        }
        Object value;
        boolean notify;
        // With no earlier selection, whatever the model now selects is taken without notification.
        if (old == null) {
            value = comboBox.getSelectedItem();
            notify = false;
        } else {
            // The earlier selection is reapplied; notification happens only when it was requested
            // and the resulting value differs.
            comboBox.setSelectedItem(old);
            value = comboBox.getSelectedItem();
            if (fireAction && old.equals(value)) {
                notify = false;
            } else {
                notify = fireAction;
            }
        }
        // A null array is stored as an empty array, so getItems never returns null after this.
        this.items = items != null ? items : new String[0];
        // Suppression is lifted before the notifying queueAction call; updatingValue stays true
        // until afterwards.
        silent = false;
        if (notify) {
            queueAction();
        }
        updatingValue = false;
    }

    private void validateItems(String[] items) {
        int i = 0;
        try {
            if (valueType == TYPE_DOUBLE) {
                for (; i < items.length; i++) {
                    Double.parseDouble(items[i]);
                }
            } else if (valueType == TYPE_INT) {
                for (; i < items.length; i++) {
                    Integer.parseInt(items[i]);
                }
            }
        } catch (NumberFormatException e) {
            String message = String.format(Messages.invalidItemFormat, i, items[i]);
            NumberFormatException error = new NumberFormatException(message);
            error.setStackTrace(e.getStackTrace());
            throw error;
        }
    }

    @Override
    final void queueAction() {
        // The current entry is normalized; a changed form is reapplied silently. On failure the
        // last valid value is restored and the action does not run.
        if (!silent) {
            // Fix value if invalid
            String value = getValue();
            try {
                String fixed = normalizeValue(value);
                // For example, "1,5" typed into a double combo box is replaced by "1.5".
                if (!fixed.equals(value)) {
                    applyValue(fixed, false);
                } else {
                    this.lastValue = value;
                }
                super.queueAction();
            } catch (NumberFormatException e) {
                // Restore last valid value
                setValue(lastValue, false);
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // An edit confirmed in an editable box fires "comboBoxEdited" after the "comboBoxChanged" of
        // a changed value; only the latter runs the action, so one edit runs it once.
        if (!"comboBoxEdited".equals(e.getActionCommand()))
            queueAction();
    }
}
