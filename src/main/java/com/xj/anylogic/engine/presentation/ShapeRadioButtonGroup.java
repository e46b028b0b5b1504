package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A group of radio buttons representing a ShapeRadioButtonGroup instance.
 *
 */
public class ShapeRadioButtonGroup extends ShapeControl implements ActionListener {

	private static final long serialVersionUID = 810861226341955834L;
	
	/**
	 * Index of the selected button; -1 when a click's source was not found among the buttons.
	 */
	public int value;
	
	/**
	 * setBounds revalidates so the BoxLayout lays out the buttons again after a resize. setEnabled
	 * passes the state on to every button, because disabling a Swing panel leaves its children
	 * enabled.
	 */
	private JPanel buttonPanel = new JPanel() {
		private static final long serialVersionUID = 1206736101331865405L;
		
		@Override
		public final void setBounds(int x, int y, int width, int height) {
			super.setBounds(x, y, width, height);
			validate();
		}
		
		@Override
		public final void setEnabled(boolean value) {
			super.setEnabled(value);
			for(Component c : getComponents())
				c.setEnabled(value);
		}
	};
	private ButtonGroup buttonGroup = new ButtonGroup();
		
	private String[] labels;
	
	/**
	 * Constructs a ShapeRadioButtonGroup object.
	 *
	 * @param presentable  Presentable object owning this control.
     *
     * @param visible  A boolean indicating whether the radio group should be visible.
	 * @param x  Horizontal coordinate of radio group's position
	 * @param y  Vertical coordinate of radio group's position
	 * @param width  Minimum radio group panel width
	 * @param height  Minimum radio group panel height
	 * @param fillColor  Color of a radio group panel
	 * @param borderColor  Line color applied to the radio buttons
	 * @param font  Font used to label the radio group buttons
	 * @param vertical  Vertical radio group if true
	 * @param values  String values for the radio group buttons
	 */
	public ShapeRadioButtonGroup(Presentable presentable, boolean visible, int x, int y, int width, int height, Color fillColor, Color borderColor, Font font, boolean vertical, String[] values) {
		super(presentable, visible, x, y, width, height);
		applyBackground(buttonPanel, fillColor);
		buttonPanel.setLayout(new BoxLayout(buttonPanel, vertical ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
		// Button 0 starts selected, matching the field's default value of 0.
		this.buildButtons(values,fillColor,borderColor,font,0);
	}
	
	@Override
	public void action() {
		presentable.executeShapeControlAction(id, index, value);
	}

	@Override
	public JComponent getJComponent() {
		return buttonPanel;
	}
	
	@Override
	public void setValueToDefault() {
		setValue(presentable.getShapeControlDefaultValueInt(id, index));
	}
	
	/**
	 * Sets a new value for this radio group.
	 * @param value  A new value for the radio group (number of the corresponding string in the values list)
	 */
	public void setValue(int value) {
		setValue(value, false);
	}

	/**
	 * Sets a new value for this radio group.
	 * @param value  A new value for the radio group (number of the corresponding string in the values list)
	 * @param muteUpdate  Whether or not the update should be muted
	 */
	public void setValue(int value, boolean muteUpdate) {
		// silent applies only to this queueAction call and is always cleared afterwards.
		silent = muteUpdate;
		// Stored before selecting, so the queued action sees the new index.
		this.value = value;
		updatingValue = true;
		((JRadioButton) buttonPanel.getComponent(value)).setSelected(true);
		queueAction();
		updatingValue = false;
		silent = false;
	}
	
	/**
	 * Returns the currently selected value.
	 * @return  The currently selected value.
	 */
	public int getValue() {
		return value;
	}
	
	/**
	 * Constructs a shape control based on given ID and index.
	 *
	 * @param presentable  Presentable object owning this control.
	 * @param id  ID of a shape.
	 * @param index  Ordinal number of building block instance.
	 */
	ShapeRadioButtonGroup(Presentable presentable, int id, int index) {
		super(presentable, id, index);
		Color color = presentable.getShapeFillColor(id, index);
		applyBackground(buttonPanel, color);
		boolean vertical = presentable.isShapeControlVertical(id,index);
		buttonPanel.setLayout(new BoxLayout(buttonPanel, vertical ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
		this.buildButtons(presentable.getShapeControlTexts(id, index),color,presentable.getShapeLineColor(id, index),presentable.getShapeFont(id, index),presentable.getShapeControlDefaultValueInt(id, index));
		// Read again here because the constructor above does not assign the field.
		value = presentable.getShapeControlDefaultValueInt(id, index);
	}

	private void buildButtons(String[] values, Color fillColor, Color lineColor, Font font, int defaultValue) {
		// This is an identity check: the same array skips the rebuild, while a new array with
		// equal contents still rebuilds.
		if(values == labels)
			return;
		// Buttons leave the group before the panel is cleared, so the group keeps no stale
		// members.
		for(Component radioButton : buttonPanel.getComponents())
			buttonGroup.remove((JRadioButton)radioButton);
		buttonPanel.removeAll();
		labels = values;
		if(values != null)
			for(int i = 0; i < values.length; ++i) {
				String label = values[i];
				JRadioButton button = new JRadioButton(label);
				applyBackground(button, fillColor);
				applyForeground(button, lineColor);
				button.setFont(font);
				// A defaultValue outside the index range leaves no button selected.
				button.setSelected(i == defaultValue);
				button.addActionListener(this);
				buttonPanel.add(button);
				buttonGroup.add(button);
			}
		buttonPanel.validate();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Find the index of the clicked button; two buttons may carry the same label
		value = -1;
		for (int i=0; i<labels.length;i++) {
			if (buttonPanel.getComponent(i) == e.getSource()) {
				value = i;
				break;
			}
		}
		// The action is queued even when value stays -1.
		queueAction();
	}
}
