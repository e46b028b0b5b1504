/*
 * Shows a TreeNode hierarchy as a flat combo box list whose items draw tree guide lines.
 * populateModel walks the tree depth-first and wraps each node in a TreeNodeIcon that records, for
 * each depth, whether more siblings follow. TreeNodeRenderer paints that icon beside the node text
 * in the popup, and TreeNodeEditor shows the selected node's text in a plain label. Pressing the
 * mouse on that label opens the popup, and getSelectedNode unwraps the chosen item back to its
 * TreeNode.
 */
package com.xj.anylogic.engine.presentation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Stack;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreeNode;

final class TreeComboBox extends ExtendedComboBox implements MouseListener {

	private static final long serialVersionUID = 3366047976824691543L;

	public TreeComboBox(Component component) {
		super(component);
		setRenderer(new TreeNodeRenderer());
		// Editable so that the combo shows TreeNodeEditor's label; the label accepts no typing,
		// and mouse presses on it reach mousePressed.
		setEditable(true);
		final TreeNodeEditor editor = new TreeNodeEditor();
		editor.getEditorComponent().addMouseListener(this);
		setEditor(editor);
	}

	/**
	 * Iterative pre-order walk: nodes holds the child enumerations of the parent levels, and
	 * hasMore holds whether each had more elements when pushed. Example: a root with children A
	 * (which has child A1) and B gives root [], A [true], A1 [true, false], B [false].
	 */
	public final void populateModel(TreeNode root) {
		Stack<Boolean> hasMore = new Stack<Boolean>();
		Stack<Enumeration<? extends TreeNode>> nodes = new Stack<Enumeration<? extends TreeNode>>();
		TreeNode node = root;
		Enumeration<? extends TreeNode> siblings = null;
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		while (true) {
			boolean[] icon;
			// Only the root has no sibling enumeration, so it gets an empty flag array and no
			// guide lines.
			if (siblings != null) {
				icon = new boolean[hasMore.size() + 1];
				for (int i = 0; i < hasMore.size(); i++) {
					icon[i] = hasMore.get(i);
				}
				icon[icon.length - 1] = siblings.hasMoreElements();
			} else {
				icon = new boolean[0];
			}
			model.addElement(new TreeNodeIcon(node, icon));
			if (node.getChildCount() > 0) {
				if (siblings != null) {
					nodes.push(siblings);
					// Sampled before descending, because that enumeration's state decides whether
					// a later sibling's line must pass down beside this whole subtree.
					hasMore.push(siblings.hasMoreElements());
				}
				siblings = node.children();
			} else {
				// On a leaf, climb levels until one still has siblings; once every level is
				// exhausted, the model is complete and is installed.
				while ((siblings == null) || (!siblings.hasMoreElements())) {
					if (nodes.isEmpty()) {
						setModel(model);
						return;
					}
					siblings = nodes.pop();
					hasMore.pop();
				}
			}
			node = siblings.nextElement();
		}
	}

	/**
	 * Returns null when nothing is selected or the selection is not one of the model's wrapped
	 * nodes.
	 */
	public final TreeNode getSelectedNode() {
		final Object selectedItem = getSelectedItem();
		if (selectedItem instanceof TreeNodeIcon) {
			TreeNodeIcon treeNodeIcon = (TreeNodeIcon) selectedItem;
			return treeNodeIcon.node;
		}
		return null;
	}

	private static final class TreeNodeEditor implements ComboBoxEditor {

		private final JLabel label;
		private Object item = null;

		public TreeNodeEditor() {
			label = new JLabel();
			label.setBorder(new EmptyBorder(0, 2, 0, 0));
			updateLabel();
		}

		public final void selectAll() {}

		public final Component getEditorComponent() {
			updateLabel();
			return label;
		}

		public final void addActionListener(ActionListener l) {}

		public final void removeActionListener(ActionListener l) {}

		public final Object getItem() {
			return item;
		}

		public final void setItem(Object anObject) {
			this.item = anObject;
			updateLabel();
		}

		private void updateLabel() {
			label.setText((item instanceof TreeNodeIcon) ? ((TreeNodeIcon) item).node.toString() : "");
		}

	}

	static class TreeNodeRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = -9105385935430074322L;

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			// Values that are not wrapped nodes render as their plain string.
			if (!(value instanceof TreeNodeIcon)) {
				value = value.toString();
				return super.getListCellRendererComponent(list, value, index, isSelected,
						cellHasFocus);
			}

			TreeNodeIcon treeNodeIcon = (TreeNodeIcon) value;

			Component c = super.getListCellRendererComponent(list, treeNodeIcon.node.toString(),
					index, isSelected, cellHasFocus);

			if (c instanceof JLabel) {
				JLabel l = (JLabel) c;
				l.setIcon(treeNodeIcon);
				l.setBorder(BorderFactory.createEmptyBorder());
			}

			return c;
		}

	}

	/**
	 * One 16-pixel column per entry of hasMoreSiblings, so the root's empty array draws nothing
	 * and takes no width.
	 */
	static final class TreeNodeIcon implements Icon {
		private static final int ICON_SIZE = 16;
		final TreeNode node;
		private final boolean[] hasMoreSiblings;

		public TreeNodeIcon(TreeNode node, boolean[] hasMoreSiblings) {
			this.node = node;
			this.hasMoreSiblings = hasMoreSiblings;
		}

		public final int getIconHeight() {
			return ICON_SIZE;
		}

		public final int getIconWidth() {
			return (ICON_SIZE * hasMoreSiblings.length) + 0;
		}

		public final void paintIcon(Component c, Graphics g, int x, int y) {
			if (hasMoreSiblings.length > 0) {
				Color save = g.getColor();
				final SystemColor controlShadow = SystemColor.controlShadow;
				g.setColor((controlShadow != null) ? controlShadow : Color.LIGHT_GRAY);
				int minY = y;
				int maxY = y + ICON_SIZE - 1;
				int mx = x + (ICON_SIZE / 2);
				final int len = hasMoreSiblings.length - 1;
				// Ancestor columns draw a full-height vertical line only where that ancestor level
				// continues below.
				for (int i = 0; i < len; i++) {
					final boolean hasMore = hasMoreSiblings[i];
					if (hasMore) {
						g.drawLine(mx, minY, mx, maxY);
					}
					mx += ICON_SIZE;
				}
				final boolean hasMore = hasMoreSiblings[len];
				// The node's own column draws a full line when a later sibling follows, and
				// otherwise stops at mid-height to form an elbow. A horizontal stroke then runs
				// right from the column center.
				g.drawLine(mx, minY, mx, hasMore ? maxY : minY + (ICON_SIZE / 2));
				g.drawLine(mx, y + (ICON_SIZE / 2), mx + (ICON_SIZE / 2) - 1, y
						+ (ICON_SIZE / 2));
				g.setColor(save);
			}
		}

		public final TreeNode getNode() {
			return node;
		}

	}

	public final void mouseClicked(MouseEvent e) {}

	public final void mouseEntered(MouseEvent e) {}

	public final void mouseExited(MouseEvent e) {}

	/**
	 * Consumes the press and opens the popup straight from the editor label; nothing happens while
	 * the combo is disabled.
	 */
	public final void mousePressed(MouseEvent e) {
		if (isEnabled()) {
			e.consume();
			showPopup();
		}
	}

	public final void mouseReleased(MouseEvent e) {}

}
