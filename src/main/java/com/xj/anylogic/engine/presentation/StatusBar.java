package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.internal.support.ErrorReporter;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Status bar at the bottom of the model presentation: the experiment state with the real-time
 * violation and model type marks, the model time, steps and events, the frame rate and the memory
 * use. Its sections are shown or hidden through the customize menu.
 */
public class StatusBar extends JPanel {

	private static final long serialVersionUID = -2907391046157203516L;

	/**
	 * handler to visualize the model and experiment
	 */
	private final Presentation presentation;

	/**
	 * real time of the last update of the data
	 */
	private long lastRefreshTime = Long.MIN_VALUE;

	/**
	 * real time and frame counter of the last frame rate sample
	 */
	private long frameSampleTime;
	private long frameSampleCount;

	private final Presentation.ToolBarButton customizeButton;
	private final JLabel stateLabel;
	private final JLabel realTimeLabel;
	private final JLabel discreteLabel;
	private final JLabel continuousLabel;
	private final JLabel timeLabel;
	private final JLabel stepLabel;
	private final JLabel eventsLabel;
	private final JLabel frameRateLabel;
	private final JLabel memoryLabel;
	private final Presentation.ToolBarButton gcButton;

	private final JPopupMenu statusBarMenu = new JPopupMenu();

	/**
	 * refreshes the bar while no frames are drawn (memory use, frame rate)
	 */
	private final Timer timer;

	/**
	 * Constructor, its parameter is the parent presentation
	 */
	StatusBar(Presentation presentation) {
		this.presentation = presentation;

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));

		// The customize button sits at the left end; customize() opens the menu just above it.
		customizeButton = presentation.new ToolBarButton(presentation.customizeIcon, "CustomizeStatusBar", Messages.customizeStatusBarTooltip);
		stateLabel = createLabel(presentation.statusIdleIcon);
		// The marks start hidden and are shown by updateState only while they apply.
		realTimeLabel = createMark(presentation.statusRtViolationIcon, Messages.realTimeViolationTooltip);
		discreteLabel = createMark(presentation.statusDiscreteIcon, Messages.discreteModelTooltip);
		continuousLabel = createMark(presentation.statusContinuousIcon, Messages.continuousModelTooltip);
		timeLabel = createLabel(null);
		stepLabel = createLabel(null);
		eventsLabel = createLabel(null);
		frameRateLabel = createLabel(null);
		memoryLabel = createLabel(null);
		gcButton = presentation.new ToolBarButton(presentation.statusGarbageCollectionIcon, "GC", Messages.gcLabel);

		add(customizeButton);
		add(stateLabel);
		add(realTimeLabel);
		add(discreteLabel);
		add(continuousLabel);
		add(timeLabel);
		add(stepLabel);
		add(eventsLabel);
		add(frameRateLabel);
		// the memory use and its button keep to the right end
		add(Box.createHorizontalGlue());
		add(memoryLabel);
		add(gcButton);

		//sections of the customize menu
		addSection(Messages.stateSectionLabel, stateLabel);
		addSection(Messages.timeSectionLabel, timeLabel);
		addSection(Messages.stepSectionLabel, stepLabel);
		addSection(Messages.eventsSectionLabel, eventsLabel);
		addSection(Messages.frameRateSectionLabel, frameRateLabel);
		// The memory section hides the label and the GC button together.
		addSection(Messages.memorySectionLabel, memoryLabel, gcButton);
		statusBarMenu.addSeparator();
		// Below the section items, the menu also offers the GC command itself.
		statusBarMenu.add(presentation.new ToolMenuItem(Messages.gcLabel, presentation.statusGarbageCollectionIcon, "GC"));
		setComponentPopupMenu(statusBarMenu);

		// The Swing Timer calls its listener on the event dispatch thread. Its updates are forced,
		// so they pass the 200 ms limit. At 1000 ms each tick can also take a new frame rate
		// sample.
		timer = new Timer(1000, new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				updateState(true);
			}
		});
	}

	private static JLabel createLabel(Icon icon) {
		final JLabel label = new JLabel(icon);
		label.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
		return label;
	}

	private static JLabel createMark(Icon icon, String toolTip) {
		final JLabel label = createLabel(icon);
		label.setToolTipText(toolTip);
		label.setVisible(false);
		return label;
	}

	/**
	 * Adds a check item that shows or hides the given components
	 */
	private void addSection(String name, final Component... components) {
		// Items start checked because every section is visible at first.
		final JCheckBoxMenuItem item = new JCheckBoxMenuItem(name, true);
		item.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				for (Component component : components) {
					if (component instanceof Presentation.ToolBarButton)
						((Presentation.ToolBarButton) component).showInternal(item.isSelected());
					else
						component.setVisible(item.isSelected());
				}
				// Relayout so the remaining sections close up or make room.
				revalidate();
				repaint();
			}
		});
		statusBarMenu.add(item);
	}

	/**
	 * Prepares the bar for the started presentation
	 */
	final void setup() {
		// Frame counting starts now, so the first rate covers only frames drawn since setup. Until
		// a sample at least 1 s later, the rate shows 0.0.
		frameSampleTime = System.currentTimeMillis();
		frameSampleCount = presentation.getPanel().getFrameCounter();
		frameRateLabel.setText(String.format(Messages.statusFrameRateFormat, 0.0));
		updateState(true);
		// The timer starts only after the first values are shown.
		timer.start();
	}

	/**
	 * Update the shown values according to the experiment, engine and panel
	 */
	final void updateState(final boolean forceUpdate) {
		// Swing components may only be touched on the event dispatch thread.
		if (!SwingUtilities.isEventDispatchThread()) {
			// Reposted with the same flag, so a forced update stays forced.
			SwingUtilities.invokeLater(new Runnable() {
				public final void run() {
					updateState(forceUpdate);
				}
			});
			return;
		}

		// unforced updates come with every frame; they are taken at most every 200 ms
		final long realTime = System.currentTimeMillis();
		// Example: the last update was at 900 and an unforced one comes at 1000, so 100 < 200 and
		// it is dropped. Forced updates always pass and restart the window.
		if (!forceUpdate && realTime - lastRefreshTime < 200L)
			return;
		lastRefreshTime = realTime;

		final Experiment<?> experiment = presentation.getExperiment();
		final Engine engine = experiment.getEngine();

		final int state = experiment.getState();
		switch (state) {
			case Experiment.IDLE:
				showState(presentation.statusIdleIcon, Messages.statusIdleText);
				break;
			case Experiment.PAUSED:
				showState(presentation.statusPausedIcon, Messages.statusPausedText);
				break;
			case Experiment.RUNNING:
				showState(presentation.statusRunningIcon, Messages.statusRunningText);
				break;
			case Experiment.FINISHED:
				showState(presentation.statusFinishedIcon, Messages.statusFinishedText);
				break;
			case Experiment.ERROR:
				showState(presentation.statusErrorIcon, Messages.statusErrorText);
				break;
			// Any other state shows the please-wait icon and text.
			default:
				showState(presentation.statusPleaseWaitIcon, Messages.statusPleaseWaitText);
		}

		// the real-time mark is kept while the engine has no new measurement
		boolean violated = false;
		// The mark is only tested while running in real-time mode; otherwise it is hidden.
		if (state == Experiment.RUNNING && engine.getRealTimeMode()) {
			try {
				violated = !engine.isRealTimeMaintained();
			} catch (Exception notMeasuredYet) {
				violated = realTimeLabel.isVisible();
			}
		}
		realTimeLabel.setVisible(violated);

		final int modelType = engine.getModelType();
		// The model type holds bit flags, so both marks can show at once.
		discreteLabel.setVisible((modelType & Engine.MODEL_TYPE_DISCRETE) != 0);
		continuousLabel.setVisible((modelType & Engine.MODEL_TYPE_CONTINUOUS) != 0);

		timeLabel.setText(String.format(Messages.statusTimeFormat, ErrorReporter.formatValue(engine.time())));
		stepLabel.setText(String.format(Messages.statusStepFormat, engine.getStep()));
		eventsLabel.setText(String.format(Messages.statusEventsFormat, engine.getEventCount()));

		// the frame rate is sampled at most once a second
		final long frames = presentation.getPanel().getFrameCounter();
		if (realTime - frameSampleTime >= 1000L) {
			// Example: 45 frames over 1500 ms give 45 * 1000 / 1500 = 30. The span is at least
			// 1000 ms, never zero.
			final double frameRate = (frames - frameSampleCount) * 1000.0 / (realTime - frameSampleTime);
			frameRateLabel.setText(String.format(Messages.statusFrameRateFormat, frameRate));
			// The next rate is measured from this update.
			frameSampleTime = realTime;
			frameSampleCount = frames;
		}

		final Runtime runtime = Runtime.getRuntime();
		final long used = runtime.totalMemory() - runtime.freeMemory();
		// Shifting by 20 turns bytes into whole mebibytes, rounded down: 157286400 bytes show as
		// 150.
		memoryLabel.setText(String.format(Messages.statusMemoryFormat, used >> 20, runtime.maxMemory() >> 20));
	}

	private void showState(Icon icon, String text) {
		stateLabel.setIcon(icon);
		stateLabel.setText(text);
	}

	/** Show menu to customize the status bar */
	final void customize() {
		// The y is above the button by the menu height, so the menu opens upward over the bar.
		statusBarMenu.show(this, customizeButton.getX(), customizeButton.getY() - statusBarMenu.getPreferredSize().height);
	}

	/**
	 * Stops the updates of the closed presentation
	 */
	final void dispose() {
		// Once stopped, the timer no longer calls updateState for the closed presentation.
		timer.stop();
		statusBarMenu.setVisible(false);
	}
}
