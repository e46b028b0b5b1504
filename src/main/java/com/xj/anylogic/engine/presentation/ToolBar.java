/*
 * Builds and drives the presentation window's tool bar, whose controls fall into six sections
 * (file, execution, time scale, animation, view, navigation) that can be shown, hidden, enabled or
 * disabled as groups. updateState reads the experiment, engine and panel and sets each control's
 * enabled, selected and text state; it always runs on the event dispatch thread and unforced calls
 * are throttled. updateObjectList takes the engine's model locks, builds a label-sorted tree of
 * the object hierarchy with buildNodeTree and insertSorted, and flattens that tree into the object
 * combo box. Picking a combo entry walks the node path through reflection to the chosen object and
 * shows it. The replica spinner switches between elements of a replicated list, the zoom field
 * accepts typed percentages, and a popup menu toggles section visibility.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.ActiveObjectCollection;
import com.xj.anylogic.engine.ActiveObjectList;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.ActionFactory;
import com.xj.anylogic.engine.internal.support.ErrorReporter;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Main tool bar
 * 
 */
public class ToolBar extends JToolBar implements ActionListener, ChangeListener, PopupMenuListener {
	private static final long serialVersionUID = 5721104171135357188L;

	/**
	 * Section IDs used by setSectionVisible, setSectionEnabled and the customize menu; a value
	 * outside 1..6 matches no case and is ignored.
	 */
	public static final int FILE = 1;
	public static final int EXECUTION = 2;
	public static final int TIME_SCALE = 3;
	public static final int ANIMATION = 4;
	public static final int VIEW = 5;
	public static final int NAVIGATION = 6;

	/**
	 * True only while popupMenuWillBecomeVisible hides and reshows the combo popup. Reshowing
	 * fires that listener again, and the flag makes the nested call return without rebuilding the
	 * list a second time.
	 */
	private boolean popupRefreshing = false;

	/**
	 * handler to visualize the model and experiment
	 */
	private final Presentation presentation;
	/**
	 * real time of the last update of the data
	 */
	private long lastRefreshTime = Long.MIN_VALUE;
	/**
	 * currently selected object in the combo box of active objects
	 */
	private Presentable selectedPresentable = null;

	/**
	 * Each control is created once in the constructor and later handled in groups. Each section's
	 * separator is hidden together with its section.
	 */
	private final Presentation.ToolBarButton newButton;
	private final Presentation.ToolBarButton openButton;
	private final Presentation.ToolBarButton saveButton;
	private final Presentation.ToolBarButton printButton;
	private final Separator fileSeparator;
	private final Presentation.ToolBarButton runButton;
	private final Presentation.ToolBarButton stepButton;
	private final Presentation.ToolBarButton pauseButton;
	private final Presentation.ToolBarButton stopButton;
	private final Separator executionSeparator;
	private final Presentation.ToolBarButton resetSpeedButton;
	private final Presentation.ToolBarButton slowDownButton;
	private final ValueField timeScaleField;
	private final Presentation.ToolBarButton speedUpButton;
	private final Presentation.ToolBarToggleButton virtualTimeToggle;
	private final Separator timeScaleSeparator;
	private final Presentation.ToolBarButton refreshButton;
	private final Presentation.ToolBarToggleButton adaptiveToggle;
	private final Presentation.ToolBarButton framesRareButton;
	private final ValueField frameRateField;
	private final Presentation.ToolBarButton framesFrequentButton;
	private final Presentation.ToolBarToggleButton antiAliasingToggle;
	private final Separator animationSeparator;
	private final Presentation.ToolBarButton homeButton;
	private final Presentation.ToolBarButton showAreaButton;
	private final Presentation.ToolBarButton zoomOutButton;
	private final ValueField zoomField;
	private final Presentation.ToolBarButton zoomInButton;
	private final Presentation.ToolBarToggleButton fullScreenToggle;
	private final Separator viewSeparator;
	private final Presentation.ToolBarButton levelTopButton;
	private final Presentation.ToolBarButton levelRootButton;
	private final Presentation.ToolBarButton levelUpButton;
	private final TreeComboBox objectComboBox;
	private final JSpinner replicaSpinner;
	private final Separator navigationSeparator;
	private final Presentation.ToolBarButton customizeButton;
	private final Presentation.ToolBarButton logoButton;

	/**
	 * The same menu serves as the right-click popup (setComponentPopupMenu) and as the menu behind
	 * the customize button.
	 */
	private final ToolBarMenu toolBarMenu;

	/**
	 * English symbols make the frame-rate pattern always print '.' as the decimal separator,
	 * whatever the default locale is.
	 */
	private static final DecimalFormatSymbols decimalSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
	private static final DecimalFormat frameRateFormat = new DecimalFormat(Messages.frameRateFormatPattern, decimalSymbols);

	/**
	 * Show or hide tool bar section by ID
	 */
	public void setSectionVisible(int section, boolean visible) {
		// Buttons are hidden through showInternal and value fields through applyVisible, because
		// ValueField.setVisible does nothing; separators and the combo use plain setVisible.
		switch (section) {
		case FILE:
			newButton.showInternal(visible);
			openButton.showInternal(visible);
			saveButton.showInternal(visible);
			printButton.showInternal(visible);
			fileSeparator.setVisible(visible);
			break;

		case EXECUTION:
			runButton.showInternal(visible);
			stepButton.showInternal(visible);
			pauseButton.showInternal(visible);
			stopButton.showInternal(visible);
			executionSeparator.setVisible(visible);
			break;

		case TIME_SCALE:
			resetSpeedButton.showInternal(visible);
			slowDownButton.showInternal(visible);
			timeScaleField.applyVisible(visible);
			speedUpButton.showInternal(visible);
			virtualTimeToggle.showInternal(visible);
			timeScaleSeparator.setVisible(visible);
			break;

		case ANIMATION:
			refreshButton.showInternal(visible);
			adaptiveToggle.showInternal(visible);
			framesRareButton.showInternal(visible);
			frameRateField.applyVisible(visible);
			framesFrequentButton.showInternal(visible);
			antiAliasingToggle.showInternal(visible);
			animationSeparator.setVisible(visible);
			break;

		case VIEW:
			homeButton.showInternal(visible);
			showAreaButton.showInternal(visible);
			zoomOutButton.showInternal(visible);
			zoomField.applyVisible(visible);
			zoomInButton.showInternal(visible);
			fullScreenToggle.showInternal(visible);
			viewSeparator.setVisible(visible);
			break;

		case NAVIGATION:
			levelTopButton.showInternal(visible);
			// The root-level button appears only for an ExperimentSimulation, even when the
			// section itself is made visible.
			levelRootButton.showInternal(visible && presentation.getExperiment() instanceof ExperimentSimulation);
			levelUpButton.showInternal(visible);
			objectComboBox.setVisible(visible);
			Panel panel;
			// The replica spinner is shown only when the section is visible, a panel exists and
			// that panel displays a replicated ActiveObject. In every other case it is hidden, so
			// hiding the section always hides the spinner.
			if (visible && (panel = presentation.getPanel()) != null) {
				Presentable presentable = presentation.getPanel().getPresentable();
				if (presentable instanceof ActiveObject) {
					ActiveObject activeObject = (ActiveObject) presentable;
					replicaSpinner.setVisible(activeObject.isReplicated());
				} else
					replicaSpinner.setVisible(false);
			} else
				replicaSpinner.setVisible(false);
			navigationSeparator.setVisible(visible);
			break;

		}
	}

	/**
	 * Enable or disable tool bar section by ID
	 */
	public void setSectionEnabled(int section, boolean enabled) {
		// In TIME_SCALE and ANIMATION the value fields are left untouched, and in VIEW the zoom
		// field is made editable or read-only rather than enabled. updateState sets many of the
		// same controls again from the experiment and panel, so a later refresh can override what
		// is set here.
		switch (section) {
		case FILE:
			newButton.enableInternal(enabled);
			openButton.enableInternal(enabled);
			saveButton.enableInternal(enabled);
			printButton.enableInternal(enabled);
			break;

		case EXECUTION:
			runButton.enableInternal(enabled);
			stepButton.enableInternal(enabled);
			pauseButton.enableInternal(enabled);
			stopButton.enableInternal(enabled);
			break;

		case TIME_SCALE:
			resetSpeedButton.enableInternal(enabled);
			slowDownButton.enableInternal(enabled);
			speedUpButton.enableInternal(enabled);
			virtualTimeToggle.enableInternal(enabled);
			break;

		case ANIMATION:
			refreshButton.enableInternal(enabled);
			adaptiveToggle.enableInternal(enabled);
			framesRareButton.enableInternal(enabled);
			framesFrequentButton.enableInternal(enabled);
			antiAliasingToggle.enableInternal(enabled);
			break;

		case VIEW:
			homeButton.enableInternal(enabled);
			showAreaButton.enableInternal(enabled);
			zoomOutButton.enableInternal(enabled);
			zoomField.setEditable(enabled);
			zoomInButton.enableInternal(enabled);
			fullScreenToggle.enableInternal(enabled);
			break;

		case NAVIGATION:
			levelTopButton.enableInternal(enabled);
			levelRootButton.enableInternal(enabled);
			levelUpButton.enableInternal(enabled);
			objectComboBox.setEnabled(enabled);
			replicaSpinner.setEnabled(enabled);
			break;

		}
	}

	/**
	 * Update the state of the controls according to the experiment, engine and panel
	 */
	final void updateState(final boolean forceUpdate) {
		// Swing components must be touched only on the event dispatch thread. A call from any
		// other thread queues itself there with the same flag and returns at once.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() { @Override
			public final void run() { updateState(forceUpdate); } });
			return;
		}

		long realTime = System.currentTimeMillis();
		// Unforced refreshes that come less than 200 ms after the previous one are dropped, while
		// forced ones always run and restart the interval. Example: after a refresh at 1000 ms, an
		// unforced call at 1150 is skipped and one at 1200 runs.
		if (!forceUpdate && realTime - lastRefreshTime < 200L)
			return;
		lastRefreshTime = realTime;

		Experiment experiment = presentation.getExperiment();
		Engine engine = experiment.getEngine();
		Panel panel = presentation.getPanel();

		// Each file and execution button is enabled from the experiment command queried on its own
		// line, so the experiment alone decides which of them can be used.
		openButton.enableInternal(experiment.isCommandEnabled(Experiment.SAVE_RESULTS));
		newButton.enableInternal(experiment.isCommandEnabled(Experiment.OPEN_RESULTS));
		printButton.enableInternal(experiment.isCommandEnabled(Experiment.SAVE_SNAPSHOT));
		saveButton.enableInternal(experiment.isCommandEnabled(Experiment.OPEN_SNAPSHOT));
		runButton.enableInternal(experiment.isCommandEnabled(Experiment.RUN));
		stepButton.enableInternal(experiment.isCommandEnabled(Experiment.STEP));
		pauseButton.enableInternal(experiment.isCommandEnabled(Experiment.PAUSE));
		stopButton.enableInternal(experiment.isCommandEnabled(Experiment.STOP));

		// Reset is available unless the scale is already 1 in real-time mode. Slow-down stops at
		// 0.001953125 (1/512) and speed-up at 512. Both buttons and the scale field are disabled
		// when real-time mode is off, and the virtual-time toggle shows the inverse of that mode.
		boolean realTimeEnabled = engine.getRealTimeMode();
		double rtScale = engine.getRealTimeScale();
		resetSpeedButton.enableInternal((rtScale != 1.0) || !realTimeEnabled);
		slowDownButton.enableInternal(realTimeEnabled && rtScale > 0.001953125);
		timeScaleField.setText(formatRealTimeScale(rtScale));
		timeScaleField.applyEnabled(realTimeEnabled);
		speedUpButton.enableInternal(realTimeEnabled && rtScale < 512.0);
		virtualTimeToggle.setSelected(!realTimeEnabled);

		adaptiveToggle.setSelected(panel.isFrameManagementAdaptive());
		double frameBalance = panel.getFrameManagementBalance();
		double fps = panel.getFrameRate();
		// Adaptive mode shows the frame balance, with its buttons limited to 0.25..16, and uses
		// the balance tooltip. Fixed mode shows frames per second limited to 0.1..50. Example: at
		// 50 fps the "frequent" button is disabled, and at a balance of 16 the "rare" one is.
		if (panel.isFrameManagementAdaptive()) {
			framesRareButton.enableInternal(frameBalance < 16.0);
			frameRateField.setText(formatFrameBalance(frameBalance));
			frameRateField.setToolTipText(Messages.frameBalanceTooltip);
			framesFrequentButton.enableInternal(frameBalance > 0.25);
		} else {
			framesRareButton.enableInternal(fps > 0.1);
			frameRateField.setText(formatFrameRate(fps));
			frameRateField.setToolTipText(Messages.frameRateTooltip);
			framesFrequentButton.enableInternal(fps < 50.0);
		}
		antiAliasingToggle.setSelected(panel.isAntiAliasingEnabled());

		// Top and up need an ActiveObject to be displayed, not the experiment. Root needs a model
		// root that isn't already the displayed object.
		Presentable presentable = panel.getPresentable();
		levelTopButton.enableInternal(presentable instanceof ActiveObject);
		levelRootButton.enableInternal(experiment.getEngine().getRoot() != null && presentable != experiment.getEngine().getRoot());
		levelUpButton.enableInternal(presentable instanceof ActiveObject);

		// The object menu button is usable only when the displayed object has view areas to list.
		showAreaButton.enableInternal(ViewAreaMenu.hasViewAreas(presentable));

		// Zoom buttons stop at 0.25 and 10, the same bounds ZoomInputHandler clamps typed values
		// to. The text isn't rewritten while the field has focus, so a periodic refresh can't
		// overwrite what the user is typing.
		double zoom = panel.getZoom();
		zoomOutButton.enableInternal(presentation.isZoomEnabled() && zoom > 0.25);
		zoomField.setEditable(presentation.isZoomEnabled());
		if (!zoomField.isFocusOwner())
			zoomField.setText(formatZoom(zoom));
		zoomInButton.enableInternal(presentation.isZoomEnabled() && zoom < 10.0);
		// Full screen can be toggled only when there is a frame and that frame is resizable.
		fullScreenToggle.enableInternal(presentation.getFrame() != null && presentation.getFrame().isResizable());
		fullScreenToggle.setSelected(presentation.isFullScreen());
	}

	/**
	 * Regenerate list of objects and select one
	 */
	final void updateObjectList(final Presentable currentPresentable) {
		// Stored first, so showObjectMenu, combo navigation and the popup refresh all work from
		// this object.
		selectedPresentable = currentPresentable;

		//build new model of active object hierarchy
		Engine engine = presentation.getExperiment().getEngine();

		TreeNode nodes;
		// The model is read while holding both engine locks, taken in the order write then read,
		// the same order actionPerformed uses. This keeps the hierarchy from changing during the
		// walk.
		synchronized (engine.mutexModelWrite) {
			synchronized (engine.mutexModelRead) {
				nodes = buildNodeTree(null, currentPresentable, null, null);
			}
		}

		//update combo box model
		Stack<Enumeration<?>> enumStack = new Stack<Enumeration<?>>();
		Stack<Boolean> flagsStack = new Stack<Boolean>();

		Enumeration<?> enumeration = null;
		TreeNode newNode = nodes;
		DefaultComboBoxModel<Object> newModel = new DefaultComboBoxModel<Object>();
		while (true) {
			//add selected node and bullets
			boolean[] more;
			if (enumeration != null) {
				// One flag per depth plus the current level; the top node gets an empty array.
				// Example: top T with children A (which has child A1) and B gives T→[], A→[true],
				// A1→[true,false], B→[false].
				more = new boolean[flagsStack.size() + 1];

				for (int i = 0; i < flagsStack.size(); i++)
					more[i] = flagsStack.get(i);

				more[more.length - 1] = enumeration.hasMoreElements();
			} else {
				more = new boolean[0];
			}
			newModel.addElement(new TreeComboBox.TreeNodeIcon(newNode, more));

			//select new node
			if (newNode.getChildCount() > 0) {
				//dive down
				if (enumeration != null) {
					enumStack.push(enumeration);
					flagsStack.push(enumeration.hasMoreElements());
				}
				enumeration = newNode.children();
			} else {
				//up-and-dive or finish
				while (enumeration == null || !enumeration.hasMoreElements()) {
					if (enumStack.isEmpty()) {
						//finish
						objectComboBox.setModel(newModel);

						//retrieve selection
						if (currentPresentable instanceof Experiment) {
							//experiment
							replicaSpinner.setVisible(false);
							Experiment experiment = (Experiment) currentPresentable;
							objectComboBox.setToolTipText(experiment.getName());
						} else {
							//active object
							ActiveObject activeObject = (ActiveObject) currentPresentable;
							objectComboBox.setToolTipText(activeObject.getFullName());

							// For a replicated object the spinner range is 0..size-1 and its value
							// is the object's index. The spinner is visible only if the combo is.
							// Example: a list of 5 with index 2 gives maximum 4 and value 2.
							if (activeObject.isReplicated()) {
								replicaSpinner.setVisible(objectComboBox.isVisible());
								SpinnerNumberModel spinnerModel = (SpinnerNumberModel) replicaSpinner.getModel();
								int maximum = activeObject.getReplicatedList().size() - 1;
								spinnerModel.setMaximum(maximum);
								spinnerModel.setValue(activeObject.getIndex());
								replicaSpinner.setToolTipText(String.format(Messages.replicaIndexTooltip, maximum));
							} else
								replicaSpinner.setVisible(false);
						}
						return;
					}

					//up
					enumeration = enumStack.pop();
					flagsStack.pop();
				}
			}
			//move to the next node
			newNode = (TreeNode) enumeration.nextElement();
		}
	}

	/** Show object menu for tool bar button */
	final void showObjectMenu() {
		// Opens just below showAreaButton and lists the view areas of the object last passed to
		// updateObjectList.
		new ObjectMenu(selectedPresentable).show(this, showAreaButton.getX(), showAreaButton.getY() + showAreaButton.getHeight());
	}

	/** Show menu to customize tool bar */
	final void showToolBarMenu() {
		// Opens just below the customize button, with the check states synchronized by
		// ToolBarMenu.show.
		toolBarMenu.show(this, customizeButton.getX(), customizeButton.getY() + customizeButton.getHeight());
	}

	/**
	 * Constructor, its parameter is the parent presentation
	 */
	ToolBar(Presentation presentation) {
		// When detectCode returns exactly 789, the tool bar uses a GridBagLayout and every add
		// below passes cloned constraints. For any other value, components are added without
		// constraints to the default tool bar layout and the filler is a horizontal glue.
		boolean hideComponents = ErrorReporter.detectCode() != 789;

		if (!hideComponents)
			setLayout(new GridBagLayout());

		this.presentation = presentation;
		// The menu is built before the buttons; setComponentPopupMenu attaches it near the end of
		// the constructor.
		toolBarMenu = new ToolBarMenu(presentation);

		//finish initializing
		setFloatable(false);

		Dimension separatorDimension = new Dimension(16, 22);
		putClientProperty("JToolBar.isRollover", Boolean.TRUE);
		setBorder(BorderFactory.createEmptyBorder(3, 8, 2, 4));

		//add controls and preprocess them
		newButton = presentation.new ToolBarButton(presentation.openExperimentIcon, Presentation.exportPictureCommand, Messages.newButtonTooltip);
		openButton = presentation.new ToolBarButton(presentation.saveExperimentIcon, Presentation.exportCsvCommand, Messages.openButtonTooltip);
		saveButton = presentation.new ToolBarButton(presentation.openIcon, Presentation.openCommand, Messages.saveButtonTooltip);
		printButton = presentation.new ToolBarButton(presentation.saveIcon, Presentation.saveCommand, Messages.printButtonTooltip);
		fileSeparator = new Separator(separatorDimension);
		runButton = presentation.new ToolBarButton(presentation.runIcon, "Run", Messages.runButtonTooltip);
		stepButton = presentation.new ToolBarButton(presentation.stepIcon, "Step", Messages.stepButtonTooltip);
		pauseButton = presentation.new ToolBarButton(presentation.pauseIcon, "Pause", Messages.pauseButtonTooltip);
		stopButton = presentation.new ToolBarButton(presentation.stopIcon, "Stop", Messages.stopButtonTooltip);
		executionSeparator = new Separator(separatorDimension);
		resetSpeedButton = presentation.new ToolBarButton(presentation.x1Icon, "RTScaleX1", Messages.resetSpeedButtonTooltip);
		slowDownButton = presentation.new ToolBarButton(presentation.slowDownIcon, "SlowDown", Messages.slowDownButtonTooltip);

		timeScaleField = new ValueField(50, Messages.timeScaleFieldTooltip);
		speedUpButton = presentation.new ToolBarButton(presentation.speedUpIcon, "SpeedUp", Messages.speedUpButtonTooltip);
		virtualTimeToggle = presentation.new ToolBarToggleButton(presentation.virtualTimeIcon, "VT", Messages.virtualTimeToggleTooltip);
		timeScaleSeparator = new Separator(separatorDimension);
		refreshButton = presentation.new ToolBarButton(presentation.refreshIcon, "Refresh", Messages.refreshButtonTooltip);
		adaptiveToggle = presentation.new ToolBarToggleButton(presentation.frameRateIcon, "AdaptiveFR", Messages.adaptiveToggleTooltip);
		framesRareButton = presentation.new ToolBarButton(presentation.framesDownIcon, "FramesRare", Messages.framesRareButtonTooltip);
		frameRateField = new ValueField(50, Messages.frameRateFieldTooltip);
		framesFrequentButton = presentation.new ToolBarButton(presentation.framesUpIcon, "FramesFrequent", Messages.framesFrequentButtonTooltip);
		antiAliasingToggle = presentation.new ToolBarToggleButton(presentation.antiAliasingIcon, "AntiAliasing", Messages.antiAliasingToggleTooltip);
		animationSeparator = new Separator(separatorDimension);
		homeButton = presentation.new ToolBarButton(presentation.homeIcon, "Home", Messages.homeButtonTooltip);
		showAreaButton = presentation.new ToolBarButton(presentation.showAreaIcon, "ShowArea", Messages.showAreaButtonTooltip);
		zoomOutButton = presentation.new ToolBarButton(presentation.zoomOutIcon, "ZoomOut", Messages.zoomOutButtonTooltip);

		zoomField = new ValueField(50, Messages.zoomFieldTooltip);
		// One handler listens for Enter, focus loss and keystrokes. A typed zoom is applied on
		// Enter or when focus leaves the field, and the input is checked while it is being typed.
		ZoomInputHandler zoomInputHandler = new ZoomInputHandler();
		zoomField.addActionListener(zoomInputHandler);
		zoomField.addFocusListener(zoomInputHandler);
		zoomField.addKeyListener(zoomInputHandler);

		zoomInButton = presentation.new ToolBarButton(presentation.zoomInIcon, "ZoomIn", Messages.zoomInButtonTooltip);
		fullScreenToggle = presentation.new ToolBarToggleButton(presentation.fullScreenIcon, "FullScreen", Messages.fullScreenToggleTooltip);
		viewSeparator = new Separator(separatorDimension);
		levelTopButton = presentation.new ToolBarButton(presentation.levelTopIcon, "LevelTop", Messages.levelTopButtonTooltip);
		levelRootButton = presentation.new ToolBarButton(presentation.levelRootIcon, "LevelRoot", Messages.levelRootButtonTooltip);
		levelUpButton = presentation.new ToolBarButton(presentation.levelUpIcon, "LevelUp", Messages.levelUpButtonTooltip);

		objectComboBox = new TreeComboBox(presentation.getContainer());
		// Grays out entries that can't be navigated to, using the same test as
		// TreeNodeInfo.isNavigable. The top node has no parent and is always drawn in the normal
		// colour.
		objectComboBox.setRenderer(new TreeComboBox.TreeNodeRenderer() {
			private static final long serialVersionUID = 2787469906448660645L;

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

				if (component instanceof JComponent) {
					JComponent jcomponent = (JComponent) component;

					//use different color for skipping parts of hierarchy
					boolean shown = true;
					if (value instanceof TreeComboBox.TreeNodeIcon) {
						TreeComboBox.TreeNodeIcon icon = (TreeComboBox.TreeNodeIcon) value;
						DefaultMutableTreeNode node = (DefaultMutableTreeNode) icon.node;
						if (node.getParent() != null) {
							// Every node built by buildNodeTree carries a TreeNodeInfo, so this
							// cast holds for all non-top nodes.
							TreeNodeInfo info = (TreeNodeInfo) node.getUserObject();
							//check that field is defined and is not empty collection
							if ((info.field != null && info.kind != TreeNodeInfo.KIND_EMPTY) || info.kind == TreeNodeInfo.KIND_EXPERIMENT || info.kind == TreeNodeInfo.KIND_ROOT)
								shown = true;
							else
								shown = false;
						}
					}

					jcomponent.setForeground(shown ? (isSelected ? list.getSelectionForeground() : list.getForeground()) : SystemColor.textInactiveText);
				}
				return component;
			}
		});
		// Preferred and maximum size are the same, so the tool bar can't stretch the combo past
		// 120×20.
		Dimension comboBoxDimension = new Dimension(120, 20);
		objectComboBox.setPreferredSize(comboBoxDimension);
		objectComboBox.setMaximumSize(comboBoxDimension);
		// A selection change triggers navigation in actionPerformed, and opening the popup
		// rebuilds the list first.
		objectComboBox.addActionListener(this);
		objectComboBox.addPopupMenuListener(this);

		// Starts with range 0..0. updateObjectList sets the real maximum and value for a
		// replicated object, and stateChanged navigates when the value changes.
		replicaSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 0, 1));
		Dimension spinnerDimension = new Dimension(75, 20);
		replicaSpinner.setPreferredSize(spinnerDimension);
		replicaSpinner.setMaximumSize(spinnerDimension);
		replicaSpinner.addChangeListener(this);

		navigationSeparator = new Separator(separatorDimension);
		customizeButton = presentation.new ToolBarButton(presentation.customizeIcon, "CustomizeToolBar", Messages.customizeButtonTooltip);
		// The logo is the one component the remove overrides refuse to take out.
		logoButton = presentation.new ToolBarHiddenButton(presentation.logoIcon, "Logo", Messages.logoButtonTooltip);

		// add the GUI elements to the toolbar
		GridBagConstraints constraints;
		(constraints = new GridBagConstraints()).weightx = 0.0;
		constraints.weighty = 1.0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.gridy = 0;
		constraints.gridx = 0;
		add(newButton, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(openButton, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(saveButton, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(printButton, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(fileSeparator, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(runButton, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(stepButton, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(pauseButton, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(stopButton, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(executionSeparator, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(resetSpeedButton, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(slowDownButton, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(timeScaleField, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(speedUpButton, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(virtualTimeToggle, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(timeScaleSeparator, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(refreshButton, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(adaptiveToggle, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(framesRareButton, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(frameRateField, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(framesFrequentButton, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(antiAliasingToggle, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(animationSeparator, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(homeButton, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(showAreaButton, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(zoomOutButton, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(zoomField, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(zoomInButton, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(fullScreenToggle, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(viewSeparator, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(levelTopButton, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(levelRootButton, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(levelUpButton, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(objectComboBox, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(replicaSpinner, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(navigationSeparator, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		add(customizeButton, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		// The filler alone has weightx 1, so it takes all spare width and pushes the logo to the
		// right end. In the constraint-free case, the horizontal glue does the same.
		constraints.weightx = 1.0;
		add(hideComponents ? Box.createHorizontalGlue() : new JPanel(), hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;
		constraints.weightx = 0.0;
		add(logoButton, hideComponents ? null : ((GridBagConstraints) constraints.clone()));
		constraints.gridx++;

		//initialize popup menu
		setComponentPopupMenu(toolBarMenu);

		//select initialization components
		fullScreenToggle.enableInternal(presentation.getFrame() != null && presentation.getFrame().isResizable());
		setSectionVisible(FILE, false);
		setSectionVisible(TIME_SCALE, false);
		setSectionVisible(ANIMATION, false);

		// set the alignment
		setAlignmentX(0.0f);
		setAlignmentY(0.0f);
	}

	//the logo can't be removed
	@Override
	public final void remove(Component component) {
		// Removing the logo is silently ignored through either remove overload, while any other
		// component is removed normally.
		if (isRemovable(component))
			super.remove(component);
	}

	//the logo can't be removed
	@Override
	public final void remove(int index) {
		if (isRemovable(getComponent(index)))
			super.remove(index);
	}

	/**
	 * Is removable component.
	 */
	private boolean isRemovable(Component component) {
		if (component != logoButton)
			return true;
		return false;
	}

	//removing all components is ignored
	@Override
	public final void removeAll() {
	}

	/**
	 * Build node tree.
	 */
	private static DefaultMutableTreeNode buildNodeTree(DefaultMutableTreeNode node, Presentable presentable, Field field, String name) {
		//construct node tree
		DefaultMutableTreeNode subTree;

		// Builds the hierarchy recursively: an experiment node over the model root, and
		// ActiveObject nodes over their embedded objects and collections. When node is null the
		// new subtree is returned. Otherwise the subtree is inserted into node in label order and
		// node is returned. A presentable that is neither kind adds nothing and returns node
		// unchanged, which is null at the top level.
		if (presentable instanceof Experiment) {
			Experiment experiment = (Experiment) presentable;
			//process experiment node
			subTree = new DefaultMutableTreeNode(new TreeNodeInfo(TreeNodeInfo.KIND_EXPERIMENT, null, Messages.experimentNodePrefix + experiment.getName()));
			buildNodeTree(subTree, experiment.getEngine().getRoot(), null, null);
		} else if (presentable instanceof ActiveObject) {
			ActiveObject activeObject = (ActiveObject) presentable;

			int kind;
			String nodeObjectName;
			// A null name means a single object, labelled with its own name. When it has no owner
			// it is the model root, labelled "name:SimpleClassName". A given name means the node
			// represents a whole collection through its first element and carries the collection
			// label.
			if (name == null) {
				//model root or embedded object
				kind = TreeNodeInfo.KIND_CHILD;
				nodeObjectName = activeObject.getName();

				//if object is root object, field is undefined
				if (activeObject.getOwner() == null) {
					kind = TreeNodeInfo.KIND_ROOT;
					nodeObjectName += ':' + activeObject.getClass().getSimpleName();
				}
			} else {
				kind = TreeNodeInfo.KIND_COLLECTION;
				nodeObjectName = name;
			}

			subTree = new DefaultMutableTreeNode(new TreeNodeInfo(kind, field, nodeObjectName));

			List<?> embeddedObjects = activeObject.getEmbeddedObjects();
			if (embeddedObjects != null) {
				// Each embedded entry is either a single ActiveObject or, in every other case,
				// cast to an ActiveObjectCollection.
				for (Object embedded : embeddedObjects) {
					if (embedded instanceof ActiveObject) {
						try {
							//retrieve field to activeObject
							ActiveObject child = (ActiveObject) embedded;
							//retrieve field
							Field childField = activeObject.getClass().getField(activeObject.getNameOf(child));
							buildNodeTree(subTree, child, childField, null);
						}
						//reflection can throw an exception of any kind
						catch (Throwable t) {
							ErrorReporter.report(t);
						}
					} else {
						//collection of embedded objects
						ActiveObjectCollection <?> collection = (ActiveObjectCollection <?>) embedded;
						String collectionName = activeObject.getNameOf(collection);
						int collectionSize = collection.size();
						// Example: a collection named "items" with 3 elements is labelled
						// "items[0..2]", and an empty one gets the empty-collection suffix
						// instead.
						String nodeName = collectionName + (collectionSize == 0? Messages.emptyCollectionSuffix : "[0.." + (collectionSize - 1) + "]");

						Field collectionField = null;
						// If the lookup fails, collectionField stays null. The node is still
						// added, but the renderer grays it and actionPerformed can't follow it.
						try {
							//retrieve field to collection
							collectionField = activeObject.getClass().getField(activeObject.getNameOf(collection));
						} catch (Exception ignore) {
						}

						// A non-empty collection recurses on its first element, so that element's
						// embedded objects appear under the collection node. An empty one becomes
						// a KIND_EMPTY leaf.
						if (collectionSize > 0) {
							Object first = collection.iterator().next();
							buildNodeTree(subTree, (Presentable) first, collectionField, nodeName);
						} else {
							DefaultMutableTreeNode emptyNode = new DefaultMutableTreeNode(new TreeNodeInfo(TreeNodeInfo.KIND_EMPTY, collectionField, nodeName));
							insertSorted(subTree, emptyNode);
						}
					}
				}
			}
		} else {
			//return root
			return node;
		}

		// Only the top-level call passes a null node, and it receives the subtree itself as the
		// tree root.
		if (node == null)
			return subTree;

		insertSorted(node, subTree);
		return node;
	}

	/**
	 * Insert a sub-tree into the tree.
	 */
	private static void insertSorted(DefaultMutableTreeNode node, DefaultMutableTreeNode subTree) {
		//binary-search destination
		int l = 0, r;
		int m;
		TreeNodeInfo subTreeInfo = (TreeNodeInfo) subTree.getUserObject();
		// Children are kept in ascending case-insensitive label order. A leaf parent, or a label
		// not above the first child, goes to index 0, and a label not below the last child goes to
		// the end. Otherwise a binary search runs with the new label at or above child l and below
		// child r.
		if (node.isLeaf() || subTreeInfo.compareTo((TreeNodeInfo) ((DefaultMutableTreeNode) node.getFirstChild()).getUserObject()) <= 0) {
			r = 0;
		} else if (subTreeInfo.compareTo((TreeNodeInfo) ((DefaultMutableTreeNode) node.getLastChild()).getUserObject()) >= 0) {
			r = node.getChildCount();
		} else {
			r = node.getChildCount() - 1;
			// The search narrows until r = l+1, then inserts at r, after any equal labels.
			// Example: with children [a, c, e], inserting "d" starts at l=0, r=2; m=1 gives "d" >
			// "c", so l=1, the loop stops and "d" goes to index 2.
			while (r - l > 1) {
				m = (l + r) / 2;
				DefaultMutableTreeNode mNode = (DefaultMutableTreeNode) node.getChildAt(m);
				if (subTreeInfo.compareTo((TreeNodeInfo) mNode.getUserObject()) < 0) {
					r = m;
				} else
					l = m;
			}
		}

		node.insert(subTree, r);
	}

	/*action handlers*/

	/*action listener for combo box*/
	public void actionPerformed(ActionEvent e) {
		// An empty combo or no selection means there is nothing to navigate to.
		TreeComboBox comboBox = (TreeComboBox) e.getSource();
		if (comboBox.getItemCount() == 0 || comboBox.getSelectedItem() == null)
			return;

		Experiment experiment = presentation.getExperiment();
		Engine engine = experiment.getEngine();

		Object selected = comboBox.getSelectedItem();
		TreeNode selectedItem = selected instanceof TreeComboBox.TreeNodeIcon ? ((TreeComboBox.TreeNodeIcon) comboBox.getSelectedItem()).node : null;

		//selected item has changed
		DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) selectedItem;
		// The top node is the object already displayed, so selecting it changes nothing.
		if (selectedNode.getParent() == null)
			return;

		//traverse through the model node and navigate to presentable
		Object[] path = selectedNode.getUserObjectPath();
		synchronized (engine.mutexModelWrite) {
			synchronized (engine.mutexModelRead) {
				//retrieve path to the selected object
				Presentable presentable = null; 
				try {
					for (Object p : path) {
						if (p instanceof TreeNodeInfo) {
							TreeNodeInfo nodeInfo = (TreeNodeInfo) p;
							if (nodeInfo.kind == TreeNodeInfo.KIND_EXPERIMENT)
								presentable = presentation.getExperiment();
							else if (nodeInfo.kind == TreeNodeInfo.KIND_ROOT)
								presentable = engine.getRoot();
							else if (nodeInfo.field == null) {
								if (presentable == null && !(selectedPresentable instanceof Experiment)) {
									presentable = selectedPresentable;
								} else {
									break;
								}
							} else {
								// A field step with no object resolved yet ends the walk with
								// null.
								if (presentable == null)
									break;
	
								// A child step reads the field from the current object. A
								// collection step takes the collection's first element, and an
								// empty collection yields null.
								if (nodeInfo.kind == TreeNodeInfo.KIND_CHILD)
									presentable = (ActiveObject) nodeInfo.field.get(presentable);
								else if (nodeInfo.kind == TreeNodeInfo.KIND_EMPTY) {
									presentable = null;
									break;
								} else if (nodeInfo.kind == TreeNodeInfo.KIND_COLLECTION) {
									ActiveObjectCollection<?> collection = (ActiveObjectCollection<?>) nodeInfo.field.get(presentable);
									//check for collection isn't empty
									if (!collection.isEmpty())
										presentable = (Presentable) collection.iterator().next();
									else {
										presentable = null;
										break;
									}
								}
							}
						}
					}
				} catch (Exception ex) {
					presentable = null;
				}
	
				//set selected item to presentation
				if (presentable != null) {
					presentation.setPresentable(presentable);
				} else {
					objectComboBox.setSelectedIndex(0);
					objectComboBox.repaint();
				}
			}
		}
	}

	public void popupMenuCanceled(PopupMenuEvent e) {
	}

	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
	}

	/**
	 * The list is rebuilt every time the popup opens, so it reflects objects added or removed
	 * since the last rebuild.
	 */
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		if (popupRefreshing)
			return;

		if (selectedPresentable != null) {
			//update list
			int oldSize = objectComboBox.getItemCount();
			updateObjectList(selectedPresentable);

			//refresh combo box
			if (oldSize != objectComboBox.getItemCount()) {
				popupRefreshing = true;
				objectComboBox.hidePopup();
				objectComboBox.showPopup();
			}
			popupRefreshing = false;
		}
	}

	public void stateChanged(ChangeEvent e) {
		// The displayed object is assumed to be replicated here, since the spinner is visible only
		// for such objects.
		JSpinner spinner = (JSpinner) e.getSource();

		//limit to maximum
		ActiveObject activeObject = (ActiveObject) presentation.getPanel().getPresentable();
		ActiveObjectList list = activeObject.getReplicatedList();
		int maximum = list.size() - 1;
		int value = (Integer) spinner.getValue();
		// The list can shrink after the spinner range was set. Example: value 5 with a list of 3
		// becomes 2, and the maximum and tooltip are lowered to 2.
		if (value > maximum) {
			value = maximum;
			((SpinnerNumberModel) spinner.getModel()).setMaximum(maximum);
			spinner.setToolTipText(String.format(Messages.replicaLimitTooltip, maximum));
		}

		//update panel
		presentation.setPresentable((Presentable) list.get(value));
	}

	/*formatting utility methods*/

	/*Return string representation of real time scale*/
	private static String formatRealTimeScale(double scale) {
		// Scales of 1 or above print as "x" plus the truncated scale, and smaller ones as "x1/"
		// plus the truncated reciprocal. Example: 4.0 gives "x4", 0.25 gives "x1/4" and 1.5 gives
		// "x1".
		if (scale >= 1.0) {
			return "x" + (int) scale;
		} else {
			return "x1/" + (int) (1 / scale);
		}
	}

	/*Return string representation of user defined frame rate*/
	private static String formatFrameRate(double fps) {
		// Rates below 1 use the configured decimal pattern. Higher rates are rounded to whole
		// frames with a suffix, e.g. 24.6 becomes "25" plus the suffix.
		if (fps < 1) {
			return frameRateFormat.format(fps);
		} else {
			return "" + (int) Math.round(fps) + Messages.frameRateSuffix;
		}
	}

	/*Return string representation of frame rate balance*/
	private static String formatFrameBalance(double balance) {
		// Example: a balance of 0.25 prints "4 : 1", 4 prints "1 : 4" and 1 prints "1 : 1".
		if (balance < 1) {
			return "" + (int) Math.round(1 / balance) + " : 1";
		} else {
			return "1 : " + (int) Math.round(balance);
		}
	}

	/*Return string representation of zoom in percent*/
	private static String formatZoom(double zoom) {
		// Example: a zoom of 1.5 prints "150%", and 0.333 prints "33%".
		return "" + (int) Math.round(100 * zoom) + "%";
	}

	//state holders

	/*reflection field, node kind and tree node's label*/
	private static final class TreeNodeInfo implements Comparable<TreeNodeInfo> {
		/**
		 * Node kinds: the experiment, the model root, a single embedded object, a collection
		 * represented by its first element, and an empty collection.
		 */
		private static int KIND_EXPERIMENT = 0;
		private static int KIND_ROOT = 1;
		private static int KIND_CHILD = 2;
		private static int KIND_COLLECTION = 3;
		private static int KIND_EMPTY = 4;

		final int kind;
		final Field field;
		private final String label;

		/**
		 * Node info label, presentable kind and field
		 */
		public TreeNodeInfo(int kind, Field field, String label) {
			this.kind = kind;
			this.field = field;
			this.label = label;
		}

		public final int getKind() {
			return kind;
		}

		public final Field getField() {
			return field;
		}

		public final String toString() {
			return label;
		}

		/**
		 * Labels are compared ignoring case, so insertSorted treats "Queue" and "queue" as equal
		 * and places the newer one after the existing one.
		 */
		public final int compareTo(TreeNodeInfo nodeInfo) {
			return this.label.compareToIgnoreCase(nodeInfo.label);
		}

		/**
		 * Navigable
		 */
		public final boolean isNavigable() {
			// True for experiment and root nodes, and for other nodes only when they have a
			// reflection field and aren't an empty collection; the renderer applies the same test.
			return (field != null && kind != KIND_EMPTY) || kind == KIND_EXPERIMENT || kind == KIND_ROOT;
		}
	}

	private final class ObjectMenu extends JPopupMenu {
		private static final long serialVersionUID = 7744684885991768822L;

		private final ViewAreaMenu presentationMenu;

		ObjectMenu(Presentable current) {
			//insert submenu
			presentationMenu = new ViewAreaMenu(presentation, current);
			presentationMenu.addMenuItems(this);
		}
	}

	/**
	 * Listener for manual zoom input.
	 */
	private final class ZoomInputHandler implements ActionListener, FocusListener, KeyListener {
		/**
		 * Accepts optional spaces, 1 to 9 digits, an optional fraction of 1 to 9 digits, an
		 * optional percent sign and trailing spaces. Example: "150", " 37.5 % " match, while "-5",
		 * "1e3" and "" don't.
		 */
		private Pattern zoomPattern = Pattern.compile("\\s*(\\d{1,9}(?:\\.\\d{1,9})?)\\s*\\%?\\s*");
		private boolean updating = false;
		private Color savedBackground = null;

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			applyZoomInput(actionEvent);
		}

		/**
		 * Apply zoom input.
		 */
		private void applyZoomInput(AWTEvent awtEvent) {
			//ignore when already in progress
			if (updating)
				return;
			// The flag stops a nested call from starting while one is in progress.
			updating = true;

			ValueField zoomField = (ValueField) awtEvent.getSource();
			Panel presentationPanel = presentation.getPanel();
			double zoom = parseZoom(zoomField);
			// Unparseable text is replaced with the panel's actual zoom, and any error highlight
			// is removed.
			if (Double.isNaN(zoom)) {
				//invalid input is detected - clear input and revert to actual zoom
				zoomField.setText(formatZoom(presentationPanel.getZoom()));
				if (savedBackground != null) {
					zoomField.setBackground(savedBackground);
					savedBackground = null;
				}
			} else {
				//valid input is detected - update zoom
				zoom = zoom > 10.0 ? 10.0 : zoom < 0.25 ? 0.25 : zoom;
				presentationPanel.zoomAroundCenter(zoom, false);
				updateState(true);
			}

			//in case we have lost the focus
			if (zoomField.isFocusOwner())
				ToolBar.this.requestFocus();

			// Cleared last, so a nested call made during the steps above stays blocked.
			updating = false;
		}

		/**
		 * Parse zoom.
		 */
		private double parseZoom(ValueField zoomField) {
			String inputText = zoomField.getText();
			Matcher matcher = zoomPattern.matcher(inputText);
			if (!matcher.matches())
				//input format doesn't match the pattern
				return Double.NaN;

			String zoomString = matcher.group(1);
			try {
				// The percentage becomes a factor, e.g. "150" gives 1.5 and "37.5" gives 0.375.
				return Double.parseDouble(zoomString) / 100.0;
			} catch (Exception e) {
				return Double.NaN;
			}
		}

		@Override
		public void focusGained(FocusEvent focusEvent) {
		}

		@Override
		public void focusLost(FocusEvent focusEvent) {
			// Leaving the field applies what was typed, just as Enter does.
			applyZoomInput(focusEvent);
		}

		@Override
		public void keyPressed(KeyEvent keyEvent) {
		}

		@Override
		public void keyReleased(KeyEvent keyEvent) {
			// Both key callbacks re-check the full text, so the highlight follows every edit.
			validateZoomKey(keyEvent);
		}

		@Override
		public void keyTyped(KeyEvent keyEvent) {
			validateZoomKey(keyEvent);
		}

		/**
		 * Validate zoom key.
		 */
		private void validateZoomKey(KeyEvent keyEvent) {
			ValueField zoomField = (ValueField) keyEvent.getSource();
			// savedBackground doubles as a flag: non-null means the field is currently
			// highlighted, and the colour to restore is kept there. The original colour is saved
			// only once.
			boolean valid = !Double.isNaN(parseZoom(zoomField));
			if (valid) {
				if (savedBackground != null) {
					zoomField.setBackground(savedBackground);
					savedBackground = null;
				}
			} else if (savedBackground == null) {
				savedBackground = zoomField.getBackground();
				zoomField.setBackground(UtilitiesColor.lightCoral);
			}
		}
	}

	/*control classes*/

	/*value fields*/
	private static final class ValueField extends JTextField {
		private static final long serialVersionUID = 4143748195635903349L;

		//resize fields for defined width and proper behavior
		ValueField(int width, String tip) {
			// Minimum, preferred and maximum size are all 50×20, so the tool bar keeps every value
			// field at exactly that size.
			Dimension dimension = new Dimension(50, 20);
			setMinimumSize(dimension);
			setPreferredSize(dimension);
			setMaximumSize(dimension);
			setHorizontalAlignment(JTextField.CENTER);
			// Fields start read-only; only the zoom field is later made editable, by updateState
			// or setSectionEnabled.
			setEditable(false);
			setToolTipText(tip);
		}

		//visibility is changed only through applyVisible
		@Override
		public final void setVisible(boolean visible) {
		}

		/**
		 * Used by setSectionVisible; this is the only call in the class that changes the field's
		 * visibility.
		 */
		final void applyVisible(boolean visible) {
			super.setVisible(visible);
		}

		//enabled state is changed only through applyEnabled
		@Override
		public final void setEnabled(boolean enabled) {
		}

		/**
		 * updateState calls this only for the time-scale field.
		 */
		final void applyEnabled(boolean enabled) {
			super.setEnabled(enabled);
		}
	}

	//menu classes

	private final class ToolBarMenu extends JPopupMenu implements ActionListener {
		private static final long serialVersionUID = 3134695023516730593L;

		/**
		 * The enclosing tool bar, whose controls show and setSectionVisible read and change.
		 */
		private ToolBar owner;

		//main menu items
		private SectionMenuItem fileItem = new SectionMenuItem(Messages.fileSectionLabel);
		private SectionMenuItem executionItem = new SectionMenuItem(Messages.executionSectionLabel);
		private SectionMenuItem timeScaleItem = new SectionMenuItem(Messages.timeScaleSectionLabel);
		private SectionMenuItem animationItem = new SectionMenuItem(Messages.animationSectionLabel);
		private SectionMenuItem viewItem = new SectionMenuItem(Messages.viewSectionLabel);
		private SectionMenuItem navigationItem = new SectionMenuItem(Messages.navigationSectionLabel);
		private SectionMenuItem extraItem = null;

		private JMenuItem primaryActionItem = null;
		private JMenuItem secondaryActionItem = null;

		ToolBarMenu(Presentation presentation) {
			//initialize menu items
			owner = ToolBar.this;
			// Separators split the items into file, execution/time scale and
			// animation/view/navigation groups.
			add(fileItem);
			addSeparator();
			add(executionItem);
			add(timeScaleItem);
			addSeparator();
			add(animationItem);
			add(viewItem);
			add(navigationItem);

			// The animating checkbox exists only when the presentation supports animation, so
			// later uses of extraItem check it for null.
			if (presentation.isAnimationSupported()) {
				addSeparator();
				extraItem = new SectionMenuItem(Messages.animatingItemLabel);
				add(extraItem);
			}

			//add actions
			Action primaryAction;
			// Either action may be missing. A separator goes before the first action item that is
			// added.
			if ((primaryAction = ActionFactory.getInstance().primaryAction(presentation)) != null) {
				addSeparator();
				primaryActionItem = new JMenuItem(primaryAction);
				add(primaryActionItem);
			}
			Action secondaryAction;
			if ((secondaryAction = ActionFactory.getInstance().secondaryAction(presentation)) != null) {
				// A separator is added here only without a primary action, because the primary one
				// already added one.
				if (primaryAction == null)
					addSeparator();
				secondaryActionItem = new JMenuItem(secondaryAction);
				add(secondaryActionItem);
			}
		}

		/**
		 * Show tool bar menu
		 */
		public final void show(Component invoker, int x, int y) {
			// Check marks are taken from the controls' current visibility each time the menu
			// opens, so they stay right after any other change.
			Experiment experiment = owner.presentation.getExperiment();
			boolean supportRealTime = experiment instanceof ExperimentSimulation;

			//show component visibility
			fileItem.setSelected(owner.saveButton.isVisible());
			executionItem.setSelected(owner.runButton.isVisible());
			// Time-scale and navigation items are unchecked and disabled unless the experiment is
			// an ExperimentSimulation.
			timeScaleItem.setSelected(supportRealTime && owner.resetSpeedButton.isVisible());
			timeScaleItem.setEnabled(supportRealTime);
			animationItem.setSelected(owner.adaptiveToggle.isVisible());
			viewItem.setSelected(owner.homeButton.isVisible());
			navigationItem.setSelected(supportRealTime && owner.objectComboBox.isVisible());
			navigationItem.setEnabled(supportRealTime);
			if (extraItem != null)
				extraItem.setSelected(owner.presentation.isAnimating());

			super.show(invoker, x, y);
		}

		/** Action reaction */
		public final void actionPerformed(ActionEvent event) {
			// Only SectionMenuItem instances register this menu as their listener, so the cast
			// holds.
			SectionMenuItem item = (SectionMenuItem) event.getSource();
			boolean visible = item.isSelected();

			if (item == fileItem)
				owner.setSectionVisible(FILE, visible);
			else if (item == executionItem)
				owner.setSectionVisible(EXECUTION, visible);
			else if (item == timeScaleItem)
				owner.setSectionVisible(TIME_SCALE, visible);
			else if (item == animationItem)
				owner.setSectionVisible(ANIMATION, visible);
			else if (item == viewItem)
				owner.setSectionVisible(VIEW, visible);
			else if (item == navigationItem)
				owner.setSectionVisible(NAVIGATION, visible);
			else if (item == extraItem && extraItem != null)
				owner.presentation.setAnimating(visible);
		}

		/** Checkbox menu item **/
		private final class SectionMenuItem extends JCheckBoxMenuItem {
			private static final long serialVersionUID = -174378769051568888L;

			SectionMenuItem(String name) {
				super(name);
				// Each item reports to its enclosing menu, which maps it to a section.
				addActionListener(ToolBarMenu.this);
			}

			private SectionMenuItem(Action action) {
				super(action);
				addActionListener(ToolBarMenu.this);
			}
		}
	}
}
