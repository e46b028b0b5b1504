package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Shape of a list box: a scrollable list of texts with one selected item. The owner's action
 * receives the selected text, or null when nothing is selected.
 */
public class ShapeListBox extends ShapeControl implements ListSelectionListener {

    private static final long serialVersionUID = -4197262515393012867L;

    /** A list box state shadow. */
    public String value;

    private JList<String> list = new JList<String>();

    /**
     * Returned as the control's component; setEnabled passes the state on to the list.
     */
    private JScrollPane scrollPane = new JScrollPane(list) {
        private static final long serialVersionUID = 5309116377318512860L;

        @Override
        public final void setEnabled(boolean b) {
            super.setEnabled(b);
            // The list and scroll bars are switched along with the pane, because enabling a
            // JComponent does not change its children.
            for (Component c : new Component[] {list, getVerticalScrollBar(), getHorizontalScrollBar()})
                c.setEnabled(b);
        }
    };

    ShapeListBox(Presentable presentable, int id, int index) {
        super(presentable, id, index);

        applyBackground(list, presentable.getShapeFillColor(id, index));
        applyForeground(list, presentable.getShapeLineColor(id, index));
        list.setFont(presentable.getShapeFont(id, index));
        // Single selection means getValue yields at most one item.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setListData(presentable.getShapeControlTexts(id, index));
        // The default is applied before the listener is added, so it triggers no user event.
        setValueToDefault();
        list.addListSelectionListener(this);
    }

    @Override
    public void action() {
        presentable.executeShapeControlAction(id, index, value);
    }

    @Override
    public JComponent getJComponent() {
        return scrollPane;
    }

    @Override
    public void setValueToDefault() {
        setValue(presentable.getShapeControlDefaultValueString(id, index));
    }

    /**
     * Selects the item silently.
     * <p/>
     * This is equivalent to invoking {@code setValue(value, false)}.
     */
    public void setValue(String value) {
        setValue(value, false);
    }

    /**
     * Selects the item equal to value, or clears the selection if there is none, and optionally
     * fires action.
     */
    public void setValue(String value, boolean fireAction) {
        // The flags are raised around the change so that the selection event it causes can be told
        // apart from a user's. Both are reset afterwards.
        silent = !fireAction;
        updatingValue = true;
        // Passing true scrolls the item into view. If value is not in the list, the old selection
        // would stay, so it is cleared below.
        list.setSelectedValue(value, true);
        if (value == null || !value.equals(list.getSelectedValue()))
            list.clearSelection();
        updatingValue = false;
        silent = false;
    }

    /**
     * Returns the selected item, or null.
     */
    public String getValue() {
        return list.getSelectedValue();
    }

    @Override
    final void runAction() {
        // value is taken from the list just before the action, so action passes the current
        // selection.
        value = getValue();
        super.runAction();
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Intermediate events, for example while dragging through the list, are skipped; only the
        // final selection queues the action.
        if (e.getValueIsAdjusting())
            return;
        queueAction();
    }
}
