/*
 * Builds and drives the Swing user interface for one running experiment, hosted in its own frame,
 * in an applet or inside a caller's component. The constructor inspects the call stack to work out
 * a validation level and only builds the container, tool bar, status bar and panel if that level
 * fits the requested mode. After that, start() lays out the parts and starts rendering. Clicks on
 * the tool bar buttons and menu items arrive in actionPerformed, which compares command strings by
 * reference and then runs the model, changes the view or does file work. Model step, pause, stop
 * and snapshot work go through the engine's command queue. Snapshots are written as a short data
 * header followed by a gzip-compressed object stream, and reading one swaps in a whole new
 * experiment.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.ExperimentOptimization;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.job.BusyOverlay;
import com.xj.anylogic.engine.internal.job.Job;
import com.xj.anylogic.engine.internal.job.JobRunner;
import com.xj.anylogic.engine.internal.support.AccessGuard;
import com.xj.anylogic.engine.internal.support.BrowserLauncher;
import com.xj.anylogic.engine.internal.support.CountingOutputStream;
import com.xj.anylogic.engine.internal.support.ErrorReporter;
import com.xj.anylogic.engine.internal.support.ExtensionFileFilter;
import com.xj.anylogic.engine.internal.support.FileChooser;
import com.xj.anylogic.engine.internal.support.SnapshotVersion;
import com.xj.anylogic.engine.internal.support.Flags;
import com.xj.anylogic.engine.internal.support.Lifecycle;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.StringDecoder;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;

import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * This class handles all presentation tasks of a running experiment.
 */
public final class Presentation implements ActionListener {

	/**
	 * Tool bar push button that fixes its icon, margin, command, listener and tool tip once, at
	 * construction. The public setters for these are overridden to do nothing, so later calls from
	 * layout code or from outside are ignored. Visibility and enabled state can change only
	 * through showInternal and enableInternal.
	 */
	class ToolBarButton extends JButton {

		private static final long serialVersionUID = 4333162980551090461L;

		ToolBarButton( ImageIcon icon, String command, String toolTip ) {
			// Each setup call goes through super because this class's own overrides of these
			// setters ignore their arguments.
			super.setIcon  ( icon );
			super.setMargin( BUTTON_MARGIN );
			super.setActionCommand( command );
			// Clicks go to the enclosing Presentation, whose actionPerformed dispatches on the
			// command set on the line above.
			super.addActionListener( Presentation.this );
			super.setToolTipText( toolTip );
		}

		@Override
		public void setVisible(boolean aFlag) {
			// does nothing: visibility is changed via showInternal
		}

		/**
		 * Way to change visibility from this package, because the public setVisible override
		 * ignores the call.
		 */
		final void showInternal (boolean value) {
			super.setVisible( value );
		}

		/**
		 * Ignored on purpose. Callers that need to enable or disable the button use
		 * enableInternal.
		 */
		@Override
		public void setEnabled(boolean b) {
		}

		final void enableInternal( boolean b ) {
			super.setEnabled( b );
		}

		@Override
		public void setIcon( Icon defaultIcon ) {
			// does nothing: the icon is set in the constructor
		}

		@Override
		public void setText(String text) {
		}

		@Override
		public void setLabel(String label) {
		}

		@Override
		public void setToolTipText(String text) {
		}

		@Override
		public void setActionCommand(String command) {
		}

		@Override
		public void addActionListener(ActionListener l) {
		}

		/**
		 * A JButton constructor installs its model through setModel while the inherited model
		 * field is still null, so that first call goes through. Any later attempt to replace the
		 * model is ignored.
		 */
		@Override
		public void setModel(ButtonModel newModel) {
			if ( model == null )
				super.setModel( newModel );
		}

		@Override
		public void setAction(Action a) {
		}

		@Override
		public void setMargin(Insets m) {
		}

	} // ToolBarButton

	/**
	 * Button that also ignores the old Component.hide and show methods, so showInternal is left as
	 * the only way to change its visibility.
	 */
	final class ToolBarHiddenButton extends ToolBarButton {

		private static final long serialVersionUID = -1842157059154167088L;

		public ToolBarHiddenButton( ImageIcon icon, String command, String toolTip ) {
			super( icon, command, toolTip );
		}

		@Override
		public final void hide() {
		}

		@Override
		public final void show() {
		}

		@Override
		public final void show( boolean value ) {
		}
	}

	/**
	 * Toggle version of ToolBarButton with the same locked, final setters. Its selected state
	 * after a click is read by actionPerformed as the on/off value of the command.
	 */
	final class ToolBarToggleButton extends JToggleButton {

		private static final long serialVersionUID = -4366197616639733732L;

		ToolBarToggleButton( ImageIcon icon, String command, String toolTip ) {
			super.setIcon  ( icon );
			super.setMargin( BUTTON_MARGIN );
			super.setActionCommand( command );
			super.addActionListener( Presentation.this );
			super.setToolTipText( toolTip );
		}

		@Override
		public final void setVisible(boolean aFlag) {
			// does nothing: visibility is changed via showInternal
		}

		final void showInternal (boolean value) {
			super.setVisible( value );
		}

		@Override
		public final void setEnabled(boolean b) {
		}

		final void enableInternal( boolean b ) {
			super.setEnabled( b );
		}

		@Override
		public final void setIcon( Icon defaultIcon ) {
			// does nothing: the icon is set in the constructor
		}

		@Override
		public final void setText(String text) {
		}

		@Override
		public final void setLabel(String label) {
		}

		@Override
		public final void setToolTipText(String text) {
		}

		@Override
		public final void setActionCommand(String command) {
		}

		@Override
		public final void addActionListener(ActionListener l) {
		}

		@Override
		public final void setModel(ButtonModel newModel) {
			// As in ToolBarButton, this lets only the model installed during construction through,
			// while the model field is still null.
			if ( model == null )
				super.setModel( newModel );
		}

		@Override
		public final void setAction(Action a) {
		}

		@Override
		public final void setMargin(Insets m) {
		}

	} // ToolBarToggleButton

	/**
	 * Plain menu item that sends its command to Presentation.actionPerformed. Unlike the tool bar
	 * buttons, its setters are not locked.
	 */
	final class ToolMenuItem extends JMenuItem {

		private static final long serialVersionUID = 5003051668694833607L;

		ToolMenuItem(String text, Icon icon, String command) {
			super(text, icon);
			addActionListener(Presentation.this);
			setActionCommand(command);
		}
	}

	/**
	 * Check box menu item. actionPerformed reads its selected state as the new value of the
	 * command, just as it does for toggle buttons.
	 */
	final class ToolCheckMenuItem extends JCheckBoxMenuItem {

		private static final long serialVersionUID = -3993520023190423164L;

		ToolCheckMenuItem(String text, Icon icon, String command) {
			super(text, icon);
			addActionListener(Presentation.this);
			setActionCommand(command);
		}
	}

	/**
	 * Commands handled by {@link #actionPerformed(ActionEvent)}.
	 */
	final static String exportPictureCommand = new StringDecoder(new long[]{-8099892285126587462L,9052478278372490L,-7043228103580979729L,-7599158614451150466L}).toString();
	/**
	 * These commands are also compared with == in actionPerformed, so a component has to be given
	 * this exact String object as its command. An equal string built somewhere else will not
	 * match.
	 */
	final static String exportCsvCommand     = new StringDecoder(new long[]{-3225638456542406295L,724498540622594170L,3284061224911293952L,9105408805695393403L}).toString();
	final static String openCommand          = new StringDecoder(new long[]{7424368633572767492L,6492903615243720378L,-2499718366949795221L}).toString();
	final static String saveCommand          = new StringDecoder(new long[]{2823619444230683088L,5968771408170724306L,-4097941691632578180L}).toString();

	/**
	 * Parent frame will be used for model presentation.
	 */
	public static final int MODE_APPLICATION = 0;

	/**
	 * Parent applet will be used for model presentation.
	 */
	public static final int MODE_APPLET      = 1;

	/**
	 * Parent embedded component will be used for model presentation.
	 */
	public static final int MODE_COMPONENT   = 2;

	/**
	 * Listeners for snapshot errors. Every access synchronizes on this list object, and it starts
	 * with capacity zero because most runs register none.
	 */
	private final List<SnapshotEventListener> snapshotListeners = new ArrayList<SnapshotEventListener>(0);

	/**
	 * Parent folder of the last file chosen in an open, save or export dialog. initFileChooser
	 * starts the next dialog there; while it is null, the process working directory is used.
	 */
	private String	     lastDirectory = null;
	/**
	 * Created on first use by getDateFormat and then reused for each suggested file name.
	 */
	private DateFormat   dateFormat    = null;

	/**
	 * changeRealTimeScale doubles or halves the scale within [1/512, 512]. Starting from 1, that
	 * allows nine steps in each direction, because 2^9 = 512.
	 */
	private static double minRealTimeScale 	 = 1.0 / 512;
	private static double maxRealTimeScale 	 = 512;
	/**
	 * Value that resetRealTimeScale writes back to the engine.
	 */
	private static double defaultRealTimeScale = 1.0;
	/**
	 * Lower bound for zoomSteps. maxZoom is the upper bound.
	 */
	private static double minZoom 			 = 0.25;
	/**
	 * Bounds for changeFrameBalance together with minFrameBalance. scaleFactor is the multiplier
	 * both the frame balance and the real-time scale use for one step.
	 */
	private static double maxFrameBalance 	 = 16;
	private static double scaleFactor 		 = 2;
	/**
	 * Frame rates are handled as whole tenths of a frame per second. With the values here, the
	 * fixed-rate range is 0.1 / 0.1 = 1 tenth up to 50 / 0.1 = 500 tenths, that is 0.1 to 50
	 * frames per second.
	 */
	private static double frameRateUnit 	 = 0.1;
	private static double frameRateHigh 	 = 50;
	private static double frameRateMedium 	 = 20;
	private static double minFrameBalance	 = 0.25;
	/**
	 * Upper bound for zoomSteps.
	 */
	private static double maxZoom 			 = 10;
	private static double defaultZoom 		 = 1;

	/**
	 * Two pixels on every side, applied by the super.setMargin calls in the tool bar button
	 * constructors.
	 */
	private static final Insets BUTTON_MARGIN = new Insets( 2, 2, 2, 2 );

	/*********************************************************************************
	 * Start of the string constants
	 *********************************************************************************/

	private static String runCommand 				= "Run";
	/**
	 * These are string literals, so the field and the same literal written elsewhere are one
	 * interned object and pass the == test in actionPerformed. A string with the same text built
	 * at run time would not.
	 */
	private static String stepCommand 				= "Step";
	private static String pauseCommand				= "Pause";
	private static String stopCommand 				= "Stop";

	private static String rtScaleOneCommand 		= "RTScaleX1";
	private static String slowDownCommand 			= "SlowDown";
	private static String speedUpCommand 			= "SpeedUp";
	private static String virtualTimeCommand 		= "VT";

	private static String refreshCommand 			= "Refresh";

	private static String adaptiveFrameRateCommand 	= "AdaptiveFR";
	private static String framesRareCommand 		= "FramesRare";
	private static String framesFrequentCommand 	= "FramesFrequent";
	private static String antiAliasingCommand 		= "AntiAliasing";

	private static String zoomOutCommand 			= "ZoomOut";
	private static String zoomInCommand 			= "ZoomIn";
	private static String homeCommand                                              = "Home";
	private static String fullScreenCommand                                        = "FullScreen";

	private static String levelTopCommand 			= "LevelTop";
	private static String levelRootCommand 			= "LevelRoot";
	private static String levelUpCommand 			= "LevelUp";
	private static String showAreaCommand 			= "ShowArea";

	private static String customizeToolBarCommand   = "CustomizeToolBar";
	private static String customizeStatusBarCommand = "CustomizeStatusBar";
	private static String logoCommand               = "Logo";

	private static String gcCommand                 = "GC";

	/*********************************************************************************
	 * End of the string constants
	 *********************************************************************************/

	/*********************************************************************************
	 * Start of the flag constants
	 *********************************************************************************/

	private static final int FLAG_NONE = 0;
	/**
	 * In the constructor, ONE, TWO and FOUR serve as validation levels. FLAG_FOUR and FLAG_EIGHT
	 * are also used as bit masks on the engine's Flags value, where either bit being set enables
	 * the file and snapshot features.
	 */
	private static final int FLAG_ONE = 1;
	private static final int FLAG_TWO = 2;
	private static final int FLAG_FOUR = 4;
	private static final int FLAG_EIGHT = 8;

	/*********************************************************************************
	 * End of the flag constants
	 *********************************************************************************/

	static final Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
	/**
	 * Shared cursors. Long operations set waitCursor on the container and put defaultCursor back
	 * when they finish.
	 */
	static final Cursor waitCursor    = new Cursor(Cursor.WAIT_CURSOR);
	static final Cursor moveCursor    = new Cursor(Cursor.MOVE_CURSOR);
	static final Cursor resizeCursor  = new Cursor(Cursor.SE_RESIZE_CURSOR);

	/**
	 * Small frame icon, loaded at construction. The 32 and 48 pixel versions stay null until
	 * getFrameIcons loads them.
	 */
	ImageIcon  frameIcon = new ImageIcon(getClass().getResource("frame_icon.gif"));
	ImageIcon  frameIcon32 = null;
	ImageIcon  frameIcon48 = null;

	/**
	 * Each resource name is resolved next to this class by getResource. A missing file gives a
	 * null URL, which the ImageIcon(URL) constructor does not accept, so construction would fail.
	 */
	ImageIcon openIcon = new ImageIcon( getClass().getResource( "toolbar_open.gif" ) );
	ImageIcon saveIcon = new ImageIcon( getClass().getResource( "toolbar_save.gif" ) );
	ImageIcon openExperimentIcon = new ImageIcon( getClass().getResource( "toolbar_open_experiment.gif" ) );
	ImageIcon saveExperimentIcon = new ImageIcon( getClass().getResource( "toolbar_save_experiment.gif" ) );

	ImageIcon runIcon        = new ImageIcon( getClass().getResource( "toolbar_run.gif" ) );
	ImageIcon stepIcon       = new ImageIcon( getClass().getResource( "toolbar_step.gif" ) );
	ImageIcon pauseIcon      = new ImageIcon( getClass().getResource( "toolbar_pause.gif" ) );
	ImageIcon stopIcon       = new ImageIcon( getClass().getResource( "toolbar_stop.gif" ) );

	ImageIcon x1Icon         = new ImageIcon( getClass().getResource( "toolbar_x1.gif" ) );
	ImageIcon slowDownIcon   = new ImageIcon( getClass().getResource( "toolbar_slow_down.gif" ) );
	ImageIcon speedUpIcon    = new ImageIcon( getClass().getResource( "toolbar_speed_up.gif" ) );
	ImageIcon virtualTimeIcon = new ImageIcon( getClass().getResource( "toolbar_virtual_time.gif" ) );

	ImageIcon refreshIcon    = new ImageIcon( getClass().getResource( "toolbar_refresh.gif" ) );

	ImageIcon frameRateIcon  = new ImageIcon( getClass().getResource( "toolbar_frame_rate.gif" ) );
	ImageIcon framesDownIcon = new ImageIcon( getClass().getResource( "toolbar_frames_down.gif" ) );
	ImageIcon framesUpIcon   = new ImageIcon( getClass().getResource( "toolbar_frames_up.gif" ) );
	ImageIcon antiAliasingIcon = new ImageIcon( getClass().getResource( "toolbar_anti_aliasing.gif" ) );

	ImageIcon levelTopIcon   = new ImageIcon( getClass().getResource( "toolbar_level_top.gif" ) );
	ImageIcon levelRootIcon   = new ImageIcon( getClass().getResource( "toolbar_level_root.gif" ) );
	ImageIcon levelUpIcon    = new ImageIcon( getClass().getResource( "toolbar_level_up.gif" ) );

	ImageIcon zoomOutIcon    = new ImageIcon( getClass().getResource( "toolbar_zoom_out.gif" ) );
	ImageIcon zoomInIcon     = new ImageIcon( getClass().getResource( "toolbar_zoom_in.gif" ) );
	ImageIcon fullScreenIcon = new ImageIcon( getClass().getResource( "toolbar_full_screen.gif" ) );
	ImageIcon homeIcon       = new ImageIcon( getClass().getResource( "toolbar_home.gif" ) );

	ImageIcon showAreaIcon   = new ImageIcon( getClass().getResource( "toolbar_show_area.gif" ) );
	ImageIcon customizeIcon  = new ImageIcon( getClass().getResource( "toolbar_customize.gif" ) );
	ImageIcon logoIcon = new ImageIcon( getClass().getResource( "toolbar_logo_highlighted.png" ) );

	/**
	 * Status icons with package access, so other classes in this package can read them directly.
	 */
	ImageIcon statusIdleIcon = new ImageIcon( getClass().getResource( "status_idle.gif" ) );
	ImageIcon statusPausedIcon = new ImageIcon( getClass().getResource( "status_paused.gif" ) );
	ImageIcon statusRunningIcon = new ImageIcon( getClass().getResource( "status_running.gif" ) );
	ImageIcon statusFinishedIcon = new ImageIcon( getClass().getResource( "status_finished.gif" ) );
	ImageIcon statusErrorIcon = new ImageIcon( getClass().getResource( "status_error.gif" ) );
	ImageIcon statusPleaseWaitIcon = new ImageIcon( getClass().getResource( "status_please_wait.gif" ) );
	ImageIcon statusRtViolationIcon = new ImageIcon( getClass().getResource( "status_rt_violation.gif" ) );

	ImageIcon statusDiscreteIcon = new ImageIcon( getClass().getResource( "status_discrete.gif" ) );
	ImageIcon statusContinuousIcon = new ImageIcon( getClass().getResource( "status_continuous.gif" ) );
	ImageIcon statusGarbageCollectionIcon = new ImageIcon( getClass().getResource( "status_garbage_collection.gif" ) );

	ImageIcon popupCopyIcon    = new ImageIcon( getClass().getResource( "popup_copy.gif" ) );

	ImageIcon inspectCloseIcon  = new ImageIcon( getClass().getResource( "inspect_close.gif" ) );

	/**
	 * Not final: readExperiment replaces it with the experiment of a loaded snapshot, and later
	 * calls then act on the new model.
	 */
	Experiment<?> experiment;

	private final int mode;

	/**
	 * The frame created by the constructor in application mode, or the applet or component the
	 * caller supplied.
	 */
	private final Container container;

	/**
	 * Validation level chosen by the constructor. isAnimationSupported requires it to be FLAG_ONE.
	 */
	private final int validationFlag;

	/**
	 * Created lazily by setAnimating from the engine. readExperiment stops it and drops it before
	 * switching models.
	 */
	private transient Lifecycle animator = null;

	final ToolBar toolBar;
	final Panel panel;
	private final StatusBar statusBar;

	/**
	 * The saved* fields capture the frame and panel geometry on entering full screen, and
	 * setFullScreen uses them to restore the window on leaving.
	 */
	private boolean fullScreen = false;
	private Point savedLocation;
	private Dimension savedSize;
	private int savedState;
	private Dimension savedPanelSize;

	/**
	 * Checked at the start of zoomSteps. setZoomEnabled changes it.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Creates the presentation of the given experiment in the given mode.
	 * The calling context is validated first; if it is not permitted, a {@link RuntimeException} is thrown.
	 *
	 * @param experiment the experiment to be presented
	 * @param mode one of {@link #MODE_APPLICATION}, {@link #MODE_APPLET} or {@link #MODE_COMPONENT}
	 * @param container <code>null</code> in application mode, the applet in applet mode, the parent component in component mode
	 */
	public Presentation(final Experiment<?> experiment, final int mode, final Container container) {
		// The engine is given this presentation before the caller checks below, so it holds the
		// reference even if the constructor then throws.
		this.experiment = experiment;
		this.experiment.getEngine().setPresentation(this);
		// The stack walk looks for the frame of this class whose method name equals the decoded
		// string. Frames at index + 1 and index + 2 are the callers above that frame, and the last
		// element is the thread's outermost frame.
		final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		int index;
		for (index = 0; index < stackTrace.length; index++) {
			final StackTraceElement element = stackTrace[index];
			if (element.getClassName().equals(getClass().getCanonicalName()) && new StringDecoder(new long[]{9117488397211931330L,-8296739743903375711L}).toString().equals(element.getMethodName())) {
				break;
			}
		}
		// No matching frame was found, so the call is rejected.
		if (index >= stackTrace.length) {
			throw ErrorReporter.keepBottomFrame(new RuntimeException(Messages.callerNotFound));
		}
		else if (index + 2 < stackTrace.length && new StringDecoder(new long[]{1520159578035889228L,-8640016862370172547L}).toString().equals(stackTrace[index + 1].getMethodName())) {
			// The checks below run in order. The first one that matches sets the level, and each
			// later one runs only while the level is still FLAG_NONE.
			int validation = FLAG_NONE;
			// FLAG_ONE requires a specific outermost class and method and also that
			// ErrorReporter.isWithinWindow holds.
			if (new StringDecoder(new long[]{6357237567463627472L,308812531794724659L,-5346703726804200679L,7182617045458380211L}).toString().equals(stackTrace[stackTrace.length - 1].getClassName()) && new StringDecoder(new long[]{-7979951856332124639L,-3695361194168797222L}).toString().equals(stackTrace[stackTrace.length - 1].getMethodName()) && ErrorReporter.isWithinWindow()) {
				validation = FLAG_ONE;
			}
			// FLAG_FOUR is chosen by the method name two frames above the matched frame.
			if (validation == FLAG_NONE && new StringDecoder(new long[]{6887162985964618608L,-5741869871814025570L}).toString().equals(stackTrace[index + 2].getMethodName())) {
				validation = FLAG_FOUR;
			}
			// FLAG_TWO is chosen by another outermost class and method pair.
			if (validation == FLAG_NONE && new StringDecoder(new long[]{-1948315782718632705L,2099514743444967538L,-1260464294008078787L,-5210687566966851195L,4945718224327581234L}).toString().equals(stackTrace[stackTrace.length - 1].getClassName()) && new StringDecoder(new long[]{-8968857435381676250L,-5580599260409466407L}).toString().equals(stackTrace[stackTrace.length - 1].getMethodName())) {
				validation = FLAG_TWO;
			}
			Class guardClass;
			// If no level was found and the guard object is neither AccessGuard nor
			// AccessGuard.Trusted, and checkFlagList holds, a class is loaded by name and one of
			// its methods is invoked with AccessGuard's canonical name as a char array. Any
			// Throwable from this is reported and otherwise ignored. The level stays FLAG_NONE, so
			// the condition below then rejects the call.
			if (validation == FLAG_NONE && !(guardClass = AccessGuard.instance().getClass()).equals(AccessGuard.Trusted.class) && !guardClass.equals(AccessGuard.class) && ErrorReporter.checkFlagList()) {
				try {
					Class targetClass = Class.forName(new StringDecoder(new long[]{3660998556134367775L,-6986695453589622404L,1913351230715712284L,2393400640938738933L,-7746777838907772450L}).toString());
					Method method = targetClass.getMethod(new StringDecoder(new long[]{5255932511783060295L,-7525181349836820639L}).toString(), char[].class);
					method.invoke(targetClass, new Object[]{AccessGuard.class.getCanonicalName().toCharArray()});
				}
				catch (final Throwable exception) {
					ErrorReporter.report(exception);
				}
			}
			// The call is accepted only when a level was found; FLAG_FOUR goes with applet mode
			// and no other level does; FLAG_ONE and FLAG_TWO need application mode; component mode
			// needs FLAG_EIGHT; and FLAG_EIGHT also needs checkFlagList. For example, FLAG_FOUR
			// with MODE_APPLET passes every clause, while FLAG_ONE with MODE_COMPONENT fails the
			// third.
			if (validation != FLAG_NONE &&
				((validation == FLAG_FOUR) == (mode == MODE_APPLET)) &&
				((validation != FLAG_TWO && validation != FLAG_ONE) || mode == MODE_APPLICATION) &&
					 (mode != MODE_COMPONENT || validation == FLAG_EIGHT) && (validation != FLAG_EIGHT || ErrorReporter.checkFlagList())) {
				// Optimization experiments can be presented only at level FLAG_ONE, whatever the
				// mode.
				if (validation != Presentation.FLAG_ONE && this.experiment instanceof ExperimentOptimization) {
					throw ErrorReporter.keepBottomFrame(new RuntimeException(Messages.presentationNotPermitted));
				}
				else if (validation == FLAG_EIGHT) {
					AccessGuard.instance().check();
				}
				// The final fields are assigned only on this accepted path. Every other path
				// throws.
				validationFlag = validation;
				this.mode = mode;
				switch ( mode ) {
					// Application mode creates its own frame titled with the engine header text,
					// so the caller must pass null.
					case MODE_APPLICATION:
						if (container != null) {
							throw new RuntimeException(Messages.containerMustBeNull);
						}
						this.container = new IconLockedFrame(this, this.experiment.getEngine().getHeaderText());
						break;

					// Applet mode needs the JApplet itself and names it after the engine header
					// text.
					case MODE_APPLET:
						if (container instanceof JApplet) {
							this.container = container;
							((JApplet) this.container).setName(this.experiment.getEngine().getHeaderText());
						}
						else {
							throw new RuntimeException(Messages.containerMustBeApplet);
						}
						break;

					// Component mode uses the caller's container as is. Nothing is laid out into
					// it by start().
					case MODE_COMPONENT:
						if (container != null) {
							this.container = container;
						}
						else {
							throw new RuntimeException(Messages.containerIsNull);
						}
						break;

					default:
						throw new RuntimeException( Messages.unsupportedMode );
				} // end of switch

				// JFrame and JApplet are both root pane containers, so in those modes a
				// BusyOverlay becomes the glass pane over the whole content.
				if (this.container instanceof RootPaneContainer) {
					((RootPaneContainer) this.container).setGlassPane(new BusyOverlay());
				}
				// The three parts are created last, after mode and container are set, and each one
				// receives this presentation.
				toolBar   = new ToolBar( this );
				statusBar = new StatusBar( this );
				panel     = new Panel( this );
				AccessGuard.instance();
			}
			else
				throw ErrorReporter.keepBottomFrame(new RuntimeException(Messages.presentationNotPermitted));
		}
		else
			throw ErrorReporter.keepBottomFrame(new RuntimeException( Messages.callerNotFound));
	}

	// start the application
	public final void start() {

		AccessGuard.instance().attach(this, true);

		// configure the container

		if ( mode == MODE_APPLICATION ) {

			// Only in application mode: icons, default size and showing the frame, before the wait
			// cursor is set on it.
			final JFrame frame = (JFrame)container;

			try {

			    // The method is looked up by reflection, by the decoded name, with a List
			    // parameter, and is given all three icon sizes. If the lookup or the call fails,
			    // the error is reported and only the small icon is set through setIconImage.
			    final Method method = frame.getClass().getMethod(new StringDecoder(new long[]{-2652004290216024015L,-773593682822128386L,-2626836087254336845L}).toString(), List.class );
				method.invoke( frame, getFrameIcons() );

			} catch ( final Throwable ex ) {
				ErrorReporter.report(ex);
				frame.setIconImage( frameIcon.getImage() );
			}

			// Starting size only. setPanelSize below resizes the frame from the experiment's
			// window size.
			frame.setSize( 800, 600 ); // set the default size
			frame.setVisible( true );
		} // end of if

		container.setCursor( waitCursor );

		// Tool bar, panel and status bar go into the content pane of the frame or the applet. In
		// component mode nothing is added here.
		if ( mode == MODE_APPLICATION || mode == MODE_APPLET ) {

			Container container;
			if ( mode == MODE_APPLICATION )
				container = ( ( JFrame )this.container ).getContentPane();
			else
				container = ( ( JApplet )this.container ).getContentPane();

			layoutComponents( container );

		} // end of if

		// Order matters here. The panel gets the experiment before the tool bar builds its object
		// list from it, and the render thread is restarted before the size is set and the first
		// refresh runs.
		panel.setPresentable( experiment );
		toolBar.updateObjectList( experiment );
		statusBar.setup();
		panel.restartRenderThread();
		setPanelSize( experiment.getWindowWidth(), experiment.getWindowHeight() );
		refresh();
		container.setCursor( defaultCursor );

		final String popUpText;
		// The pop-up text is shown only in applet and component modes. The assignment inside the
		// condition is evaluated only when the mode test passes.
		if ( mode != MODE_APPLICATION && ( popUpText = experiment.getEngine().getPopUpText() ) != null )
			showMessageDialog( popUpText );

	} // start


	/**
	 * Tool bar at the top, panel filling the centre, status bar at the bottom.
	 */
	private void layoutComponents( Container container ) {
		container.setLayout( new BorderLayout() );
		container.add( toolBar,   BorderLayout.NORTH );
		container.add( panel,     BorderLayout.CENTER );
		container.add( statusBar, BorderLayout.SOUTH );
	} // layoutComponents


	// close the application

	public final void close() {
		// When called off the event dispatch thread, or while holding either model mutex, the work
		// is handed to the command queue as a RefreshTask instead of running the close dialog
		// here.
		if ( !SwingUtilities.isEventDispatchThread() || Thread.holdsLock( experiment.getEngine().mutexModelRead ) || Thread.holdsLock( experiment.getEngine().mutexModelWrite ) ) {
			experiment.getEngine().modelExecutionCommandQueue.execute( new RefreshTask( this ) );
		} else {
			confirmClose();
		}
	} // close


	/**
	 * Applets close directly with no progress task. Other modes run the shutdown as a JobRunner
	 * job under an overlay, with detail text only in application mode, and any exception from the
	 * runner is ignored.
	 */
	final void confirmClose() {
		if ( getMode() == MODE_APPLET ) {
			closeWithProgress( null );
		} else {
			try {
				JobRunner.runWithOverlay( getContainer(), Messages.closingTitle, mode == MODE_APPLICATION ? Messages.closingDetails : null, new Job() {
					@Override
					public final Object run( JobRunner.JobTask task ) {
						closeWithProgress( task );
						return null;
					}

					// If the runner asks for the fallback result, the VM exits with status 0.
					@Override
					public final Object fallbackResult() {
						System.exit( 0 );
						return null;
					}
				} );
			} catch ( Exception ignore ) {
			}
		}
	}

	/**
	 * Shutdown order: animator, model, engine queues, experiment, frame, render thread, status
	 * bar. The task is null on the applet path, so every progress message is guarded.
	 */
	private void closeWithProgress( JobRunner.JobTask task ) {

		AccessGuard.instance();

		// stop the animator

		if ( isAnimating() )
			animator.stop();

		// stop experiment

		if ( experiment.isCommandEnabled( Experiment.STOP ) ) {
			if (task != null ) task.setMessage( Messages.stoppingModel );
			stopModel();
		}

		// shut down the engine queues

		if (task != null ) task.setMessage( Messages.shuttingDownEngine );

		// Passes true here, while readExperiment passes false when it replaces the model.
		experiment.getEngine().modelExecutionCommandQueue.shutdown( true );
		experiment.getEngine().mutexModelActionQueue.shutdown( true );

		// stop experiment

		if ( experiment.isCommandEnabled( Experiment.STOP ) ) {
			if (task != null ) task.setMessage( Messages.stoppingModel );
			stopModel();
		}

		// destroy experiment

		if (task != null ) task.setMessage( Messages.destroyingExperiment );
		experiment.onDestroy();

		// close the frame

		if ( getFrame() != null ) {
			if (task != null ) task.setMessage( Messages.closingFrame );
			getFrame().dispose();
		}

		// shut-down the render thread

		panel.pauseRenderThread();

		// close the status bar

		statusBar.dispose();

		// exit the application
		if ( mode == MODE_APPLICATION )
			System.exit( 0 );
	}


	/**
	 * {@link Presentation#MODE_APPLICATION}, {@link Presentation#MODE_APPLET} or {@link Presentation#MODE_COMPONENT}
	 */

	public final int getMode() {
		return mode;
	} // getMode


	/**
	 * Presentation panel instance for the model.
	 */

	public final Panel getPanel() {
		return panel;
	} // getPanel


	/**
	 * Status bar instance at the bottom of the model presentation.
	 */

	public final StatusBar getStatusBar() {
		return statusBar;
	} // getStatusBar


	/**
	 * Tool bar at the top of the model presentation.
	 */

	public final ToolBar getToolBar() {
		return toolBar;
	} // getToolBar


	/**
	 * Container of the model presentation: the frame, the applet or the embedding component.
	 */

	public final Container getContainer() {
		return container;
	}


	/**
	 * Returns the same as {@link #getContainer()} or <code>null</code> if {@link #getMode()} != {@link #MODE_APPLICATION}.
	 */

	public final JFrame getFrame() {
		// Returns null in applet and component modes. closeWithProgress, setPresentable and
		// isAnimationSupported test for that.
		if ( mode == MODE_APPLICATION )
			return ( JFrame )container;
		else
			return null;
	}


	/**
	 * Returns the same as {@link #getContainer()} or <code>null</code> if {@link #getMode()} != {@link #MODE_APPLET}.
	 */

	public final JApplet getApplet() {
		if ( mode == MODE_APPLET )
			return ( JApplet )container;
		else
			return null;
	}


	/**
	 * Set the presentation object.
	 * You can either pass <code>null</code> or experiment object to return to the top level.
	 */

	public final void setPresentable( final Presentable presentable ) {

		// The identity check runs before null is replaced by the experiment. So passing null while
		// the experiment is already shown still goes through the full reset below.
		final Presentable oldPresentable = panel.getPresentable();

		if ( presentable == oldPresentable )
			return;

		final Presentable newPresentable = ( presentable == null ) ? experiment : presentable;

		AccessGuard.instance().attach( this, true );

		panel      .setPresentable  ( newPresentable );
		toolBar    .updateObjectList( newPresentable );

		// Moving between members of the same replicated collection keeps the current view. Any
		// other change resets it with goHome.
		final boolean isReplicant = sameReplicatedCollection( oldPresentable, newPresentable );

		if ( !isReplicant ) {

			panel.goHome();

			// In full screen the panel is larger than the size goHome is measured against, so the
			// offsets are shifted by half the size difference in model units. For example, frame
			// 1280 wide, saved panel 800 and zoom 2 give dx = 480 / 4 = 120.
			if ( getFrame() != null && isFullScreen() ) {

				// correct offsetX and offsetY

				final double dx = ( getFrame().getWidth()  - savedPanelSize.width  ) / ( 2.0 * panel.getZoom() );
				final double dy = ( getFrame().getHeight() - savedPanelSize.height ) / ( 2.0 * panel.getZoom() );

				final double offsetX = panel.getOffsetX() + dx;
				final double offsetY = panel.getOffsetY() + dy;

				panel.setOffsets( Panel.roundToTenth( offsetX ), Panel.roundToTenth( offsetY ) );
			}
		}

		panel      .refresh    ();
		toolBar    .updateState( true );
	} // setPresentable


	/**
	 * This method must be called when an active object is going to be destroyed explicitly via an action.
	 * If you pass the object which currently has an open presentation, the presentation will look to the top model level.
	 */

	public final void onActiveObjectDestroyed( final ActiveObject activeObject ) {

		// Only the object currently shown triggers a switch to the experiment view. Any other
		// object is ignored.
		if ( activeObject == panel.getPresentable() )
			setPresentable( experiment );
	}


	/**
	 * Returns experiment currently associated with the presentation.
	 */

	public final Experiment<?> getExperiment() {
		return experiment;
	}


	/**
	 * Indicates whether full screen mode on.
	 */

	public final boolean isFullScreen() {
		return fullScreen;
	}


	/**
	 * Tries to compute the frame size via the panel size.
	 */

	public final void setPanelSize( final int width, final int height ) {

		// Does nothing outside application mode, where the host controls the size.
		if ( mode != MODE_APPLICATION ) return;

		final JFrame frame = ( JFrame )container;

		// The first validate lays out the frame so the insets and the bar heights read below are
		// current.
		frame.validate();

		final Insets insets = frame.getInsets();

		// The frame size adds insets and bar heights to the wanted panel size. For example, an 800
		// x 600 panel with side insets of 8, top 30, bottom 8, tool bar 32 and status bar 20 gives
		// a frame of 816 x 690.
		final int w = width    + insets.left + insets.right;

		final int t = toolBar.getHeight();
		final int s = statusBar.getHeight();

		final int h = height + insets.top + t + s + insets.bottom;

		frame.setSize( w, h );
		frame.validate();
	} // setPanelSize



	/**
	 * Shows popup window with the given multi-line message.
	 * Uses the presentation container as a parent for popup window.
	 * Can be safely invoked from any thread.
	 */

	public final void showMessageDialog( final String message ) {
		// Calls from other threads are posted with invokeLater and return at once, without waiting
		// for the modal dialog.
		if ( !SwingUtilities.isEventDispatchThread() ) {
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					showMessageDialog( message );
				}
			} );
		} else {
			JOptionPane.showMessageDialog( getContainer(), message );
		}
	}


	/**
	 * Shows error popup window with the given multi-line message and caption text(if any).
	 * Uses the presentation container as a parent for popup window.
	 * Can be safely invoked from any thread.
	 */

	 public final void showErrorDialog( final String message, final String caption ) {
		// Same threading rule as showMessageDialog, but shown as an error with the given caption.
		if ( !SwingUtilities.isEventDispatchThread() ) {
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					showErrorDialog( message, caption );
				}
			} );
		} else {
			JOptionPane.showMessageDialog( getContainer(), message, caption, JOptionPane.ERROR_MESSAGE );
		}
	 }


	/**
	 * Temporarily disables/enables zoom functionality.
	 * Default value is true.
	 */

	public final void setZoomEnabled( final boolean value ) {
		zoomEnabled = value;
	}


	/**
	 * Indicates whether current implementation allows zooming.
	 */

	public final boolean isZoomEnabled() {
		return zoomEnabled;
	}


	/**
	 * Enables or disables panning.
	 */

	public final void setPanningEnabled( final boolean value ) {
		// The panel keeps this setting, unlike the zoom flag, which is stored here.
		panel.setPanningEnabled( value );
	}


	/**
	 * Indicates whether current implementation allows panning.
	 */

	public final boolean isPanningEnabled() {
		return panel.isPanningEnabled();
	}


	/**
	 * Throws if animation is unsupported in this setup. Turning animation off before it was ever
	 * created does nothing. Turning it on creates the animator from the engine, and a null result
	 * throws as well.
	 */
	final void setAnimating( final boolean value ) {

		if ( !isAnimationSupported() ) {
			throw ErrorReporter.keepBottomFrame( new RuntimeException( Messages.animationNotSupported ) );
		}

		// if animator is not initialized and there is nothing to start then do nothing

		if ( animator == null ) {
			if ( value ) {
				animator = getExperiment().getEngine().ep_xjal();
			} else {
				return;
			}
		}

		if ( animator == null ) {
			throw ErrorReporter.keepBottomFrame( new RuntimeException( Messages.animationNotSupported ) );
		}

		// avoids repetitive calls

		if ( animator.isActive() == value ) {
			return;
		}

		if ( value ) {
			animator.start();
		} else {
			animator.stop();
		}
	}


	final boolean isAnimating() {
		return animator != null && animator.isActive();
	}


	/**
	 * Supported only for a simulation experiment in application mode at level FLAG_ONE, with bit 4
	 * or bit 8 set in the engine flags. vMethods is assigned in the first test of the inner OR,
	 * which always runs before the second test reads it.
	 */
	final boolean isAnimationSupported() {
        Flags vMethods;
        return mode == MODE_APPLICATION &&
			   experiment instanceof ExperimentSimulation &&
			   validationFlag == Presentation.FLAG_ONE && (((vMethods = (Flags)experiment.getEngine().getVMethods()).flags & Presentation.FLAG_FOUR) != Presentation.FLAG_NONE ||
                   (vMethods.flags & Presentation.FLAG_EIGHT) != Presentation.FLAG_NONE) &&
			   getFrame() != null;
	}

	/**
	 * Posts itself to the event dispatch thread when needed. It then redraws the panel, updates
	 * both bars and resets the animator if there is one.
	 */
	public final void refresh() {
		if ( !SwingUtilities.isEventDispatchThread() ) {
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					refresh();
				}
			} );
		} else {
			panel      .refresh    ();
			toolBar    .updateState( true );
			statusBar  .updateState( true );
			if ( animator != null ) animator.reset();
		}
	} // refresh


	/**
	 * Dispatches every command from the tool bar and the menus. stateFlag is the selected state
	 * after the click, for toggle buttons and check menu items, and false for other sources.
	 */
	public final void actionPerformed( final ActionEvent event ) {

		final Object source = event.getSource();
		final String command = event.getActionCommand();

		boolean stateFlag = false;

		if ( source instanceof ToolBarToggleButton )
			stateFlag = ( ( ToolBarToggleButton )source ).isSelected();
		else
			if ( source instanceof ToolCheckMenuItem )
				stateFlag = ( ( ToolCheckMenuItem )source ).isSelected();

		// Commands are compared by reference, which is why every component must use these exact
		// String objects.
		if ( command == exportPictureCommand ) {
			exportPicture();
		} else if ( command == exportCsvCommand ) {
			exportCsv();
		} else if ( command == openCommand ) {
			openExperiment();
		} else if ( command == saveCommand ) {
			saveExperiment();
		} else if ( command == runCommand ) {
			// Run calls the experiment directly on the event thread. Step, pause and stop are
			// queued on the engine's command queue and run there.
			runModel();
		} else if ( command == stepCommand ) {
			experiment.getEngine().modelExecutionCommandQueue.execute( new Runnable() {
				public void run() {
					stepModel();
				} // run
			} );
		} else if ( command == pauseCommand ) {
			experiment.getEngine().modelExecutionCommandQueue.execute( new Runnable() {
				public void run() {
					pauseModel();
				} // run
			} );
		} else if ( command == stopCommand ) {
			experiment.getEngine().modelExecutionCommandQueue.execute( new Runnable() {
				public void run() {
					stopModel();
				} // run
			} );
		} else if ( command == rtScaleOneCommand ) {
			// Turns real time on before setting the scale, so the x1 button works even when
			// virtual time was active.
			setRealTimeMode( true );  // will always turn on the property
			experiment.getEngine().setRealTimeScale( 1.0 );
			toolBar.updateState( true );
		} else if ( command == slowDownCommand ) {
			changeRealTimeScale( false );
		} else if ( command == speedUpCommand ) {
			changeRealTimeScale( true );
		} else if ( command == virtualTimeCommand ) {
			// The virtual time toggle is selected when real time is off, so real time mode gets
			// the inverse of the toggle state.
			setRealTimeMode( !stateFlag );
		} else if ( command == refreshCommand ) {
			refresh();
		} else if ( command == adaptiveFrameRateCommand ) {
			// In application mode, when ErrorReporter.matchesProperty holds, only a notice is
			// shown and the tool bar state is refreshed. The frame management is left unchanged.
			if ( mode == MODE_APPLICATION && ErrorReporter.matchesProperty() ) {
				JOptionPane.showMessageDialog( container, Messages.adaptiveFrameRateNotAvailable, Messages.dialogTitle, JOptionPane.INFORMATION_MESSAGE );
				toolBar.updateState( true );
			} else {
				setAdaptiveFrameRate( stateFlag );
			}
		} else if ( command == framesRareCommand ) {
			// In adaptive mode, fewer frames means a higher frame balance. In fixed mode it means
			// a lower frame rate. The frequent command below reverses both.
			if ( panel.isFrameManagementAdaptive() )
				changeFrameBalance( true );
			else
				changeFrameRate( false );
		} else if ( command == framesFrequentCommand ) {
			if ( panel.isFrameManagementAdaptive() )
				changeFrameBalance( false );
			else
				changeFrameRate( true );
		} else if ( command == antiAliasingCommand ) {
			setAntiAliasing( stateFlag );
		} else if ( command == zoomOutCommand ) {
			zoomSteps( 1, false );
		} else if ( command == zoomInCommand ) {
			zoomSteps( 1, true );
		} else if ( command == homeCommand ) {
			goHome();
		} else if ( command == showAreaCommand ) {
			toolBar.showObjectMenu();
		} else if ( command == fullScreenCommand ) {
			setFullScreen( stateFlag );
		} else if ( command == levelTopCommand ) {
			setPresentable( experiment );
		} else if ( command == levelRootCommand ) {
			setPresentable( experiment.getEngine().getRoot() );
		} else if ( command == levelUpCommand ) {
			// Relies on an ActiveObject being shown; the assert checks this only when assertions
			// are enabled. An object without an owner goes up to the experiment view.
			final Presentable presentable = panel.getPresentable();
			assert presentable instanceof ActiveObject;
			final ActiveObject activeObject = ( ActiveObject )presentable;
			final ActiveObject ownerActiveObject = activeObject.getOwner();
			setPresentable( ownerActiveObject == null ? experiment : ownerActiveObject );
		} else if ( command == customizeToolBarCommand ) {
			toolBar.showToolBarMenu();
		} else if ( command == customizeStatusBarCommand ) {
			statusBar.customize();
		} else if ( command == logoCommand ) {
			openLogoLink();
		} else if ( command == gcCommand ) {
			System.gc();
		}

	} // actionPerformed


	/**
	 * Requires bit 4 or bit 8 in the engine flags. Cancelling the chooser returns before the view
	 * is reset. A failure is shown as an error dialog and then still falls through to the reset
	 * and the cursor restore below.
	 */
	private void exportPicture() {

        Flags vMethods;
		if ( (((vMethods = (Flags)experiment.getEngine().getVMethods()).flags & FLAG_FOUR) == FLAG_NONE) && (vMethods.flags & FLAG_EIGHT) ==
		     FLAG_NONE) {
			showErrorDialog( Messages.featureNotAvailable, Messages.featureNotAvailableTitle );
			return;
		}

		try {

			final FileChooser chooser = new FileChooser();

			initFileChooser( chooser );
			chooser.title = Messages.exportPictureTitle;
			chooser.setAcceptAllFileFilterUsed( false );
			final ExtensionFileFilter imageFilter = new ExtensionFileFilter( Messages.exportFileDescription, new StringDecoder(new long[]{-3990457969496310036L,4112094255465351301L}).toString() );
			chooser.addFilter             ( imageFilter );
			chooser.selectedFilter = imageFilter;

			if ( chooser.showDialog( false, getContainer() ) != 0 ) {
				return;
			}

			File selectedFile     = chooser.getSelectedFile();
			// When the chosen filter is an ExtensionFileFilter, the file name is passed through
			// withExtension.
			if ( chooser.getFileFilter() instanceof ExtensionFileFilter )
				selectedFile = ( ( ExtensionFileFilter )chooser.getFileFilter() ).withExtension( selectedFile );

			lastDirectory = selectedFile.getParent();

			getContainer().setCursor( waitCursor );

			// The model is stopped before writing, and stopModel also returns the view to the
			// experiment level.
			stopModel();

			JobRunner.runWithDialog( getContainer(), Messages.exportingPicture, Messages.dialogTitle, false, -1L, new WriteFileTask( this, selectedFile ) );

		} catch ( Exception ex ) {
			showErrorDialog( describeThrowableChain( ex ), Messages.errorTitle );
		}

		setPresentable( experiment );
		refresh();

		getContainer().setCursor( defaultCursor );

	} // exportPicture


	/**
	 * Suggests "<sanitized experiment name> - <date>.csv" in the chooser's folder. It then loops
	 * until the user picks a file that does not exist yet or agrees to overwrite one.
	 */
	private void exportCsv() {

        Flags vMethods;
		if ( (((vMethods = (Flags)experiment.getEngine().getVMethods()).flags & FLAG_FOUR) == FLAG_NONE) && (vMethods.flags & FLAG_EIGHT) ==
                FLAG_NONE) {
			showErrorDialog( Messages.featureNotAvailable, Messages.featureNotAvailableTitle );
			return;
		}

		try {

			final FileChooser chooser = new FileChooser();

			initFileChooser( chooser );
			chooser.selectedFile = new File(chooser.getCurrentDirectory(), ErrorReporter.sanitizeFileName(getExperiment().getName()) + " - " + getDateFormat().format( new Date() ) + ".csv" );
			chooser.title = Messages.exportCsvTitle;
			chooser.setAcceptAllFileFilterUsed( true );
			final ExtensionFileFilter fileFilter = new ExtensionFileFilter( Messages.exportFileDescription, new StringDecoder(new long[]{161423993371181756L,7062722433982830713L}).toString() );
			chooser.addFilter             ( fileFilter );
			chooser.selectedFilter = fileFilter;

			File selectedFile;

			while ( true ) {

				if ( chooser.showDialog( true, getContainer() ) != 0 ) {
					return;
				}

				selectedFile = chooser.getSelectedFile();

				if ( chooser.getFileFilter() instanceof ExtensionFileFilter )
					selectedFile = ( ( ExtensionFileFilter )chooser.getFileFilter() ).withExtension( selectedFile );

				if ( selectedFile.exists() ) {

					// YES_OPTION and OK_OPTION share the value 0 in JOptionPane, so a Yes answer
					// passes the test below.
					int ok = JOptionPane.showConfirmDialog( getContainer(),
							Messages.confirmOverwrite,
							chooser.getTitle(),
							JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE );

					// Declining to overwrite clears the choice, so the loop opens the chooser
					// again.
					if ( ok != JOptionPane.OK_OPTION )
						selectedFile = null;
				}

				if ( selectedFile != null )
					break;
			} // end of while

			lastDirectory = selectedFile.getParent();

			JobRunner.runWithDialog( getContainer(), Messages.exportingCsv, Messages.dialogTitle, false, -1L, new ReadFileTask( this, selectedFile ) );

		} catch ( Exception ex ) {
			showErrorDialog( describeThrowableChain( ex ), Messages.errorTitle );
		}

	} // exportCsv


	/**
	 * Errors while choosing the file are reported, shown and printed before returning. Errors
	 * while reading are shown with the open failure format, and the extra hint is left out when
	 * the file simply was not found.
	 */
	private void openExperiment() {

        Flags vMethods;
		if (((vMethods = (Flags)experiment.getEngine().getVMethods()).flags & FLAG_FOUR) == FLAG_NONE && (vMethods.flags & FLAG_EIGHT) ==
                FLAG_NONE) {
			showErrorDialog( Messages.featureNotAvailable, Messages.featureNotAvailableTitle );
			return;
		}
		File selectedFile;
		try {

			final FileChooser chooser = new FileChooser();
			initFileChooser( chooser );

			chooser.title = Messages.openExperimentTitle;
			chooser.setAcceptAllFileFilterUsed( false );
			final ExtensionFileFilter fileFilter = new ExtensionFileFilter( Messages.experimentFileDescription, new StringDecoder(new long[]{-8750385364245846796L,5133889899782531451L}).toString() );
			chooser.addFilter             ( fileFilter );
			chooser.selectedFilter = fileFilter;

			if ( chooser.showDialog( false, getContainer() ) != 0 ) {
				return;
			}

			selectedFile = chooser.getSelectedFile();
			if ( chooser.getFileFilter() instanceof ExtensionFileFilter )
				selectedFile = ( ( ExtensionFileFilter )chooser.getFileFilter() ).withExtension( selectedFile );
		} catch ( Throwable t ) {
			ErrorReporter.report( t );
			showErrorDialog( describeThrowableChain( t ), Messages.errorTitle );
			t.printStackTrace();
			return;
		}
		lastDirectory = selectedFile.getParent();
		try {
			// The stream and the file length are passed on. readExperiment runs the reading as a
			// dialog job.
			readExperiment( new FileInputStream( selectedFile ), selectedFile.length() );
		} catch ( Exception ex ) {
			String message = String.format( Messages.openFailedFormat, describeThrowableChain( ex ) );
			if ( !( ex instanceof FileNotFoundException ) ) {
				message += Messages.openFailedHint;
			}
			showErrorDialog( message, Messages.errorTitle );
		}
	}


	/**
	 * Callers must not hold either model mutex. If the loaded snapshot's version differs, the user
	 * is asked first, and declining drops every loaded object. Otherwise the current model is shut
	 * down and replaced by the loaded one.
	 */
	final void readExperiment( final InputStream inputStream, final long filesize ) throws Exception {

		if ( getExperiment() != null && ( Thread.holdsLock( getExperiment().getEngine().mutexModelRead ) || Thread.holdsLock( getExperiment().getEngine().mutexModelWrite ) ) ) {
			throw new IllegalStateException( Messages.modelLockHeld );
		}

		getContainer().setCursor( waitCursor );

		try {

			final String oldName = getExperiment().getClass().getName();

			final AtomicReference<SnapshotVersion> version = new AtomicReference<SnapshotVersion>();

			final AtomicReference<Engine> engineRef        = new AtomicReference<Engine>( getExperiment().getEngine() );
			final AtomicReference<Presentable> currentPresentableRef = new AtomicReference<Presentable>( panel.getPresentable() );
			// One-element arrays and AtomicReferences carry results out of ReadStateTask, which
			// can only receive final references.
			final double[] offsets = new double[ 2 ];
			final double[] zoom = new double[ 1 ];
			final AtomicReference viewAreasRef      = new AtomicReference();
			final AtomicReference dynamicStatesRef = new AtomicReference();

			// show notification job to load experiment
			JobRunner.runWithDialog( getContainer(), Messages.loadingExperiment, Messages.dialogTitle, false, 5000L, new ReadStateTask( this, filesize, inputStream, version, oldName, engineRef, currentPresentableRef, offsets, zoom, viewAreasRef, dynamicStatesRef ) );

			// Any version other than the current one, older or newer, asks for confirmation.
			if ( !version.get().equals( SnapshotVersion.CURRENT ) ) {
				final boolean continueOpening = JOptionPane.showConfirmDialog( getContainer(), String.format( Messages.versionMismatchFormat, version.get(), SnapshotVersion.CURRENT ), Messages.versionMismatchTitle, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE ) == JOptionPane.OK_OPTION;
				if ( !continueOpening ) {
					// Clearing the holders drops the loaded engine and its objects before the gc
					// call.
					engineRef.set( null );
					currentPresentableRef.set( null );
					viewAreasRef.set( null );
					dynamicStatesRef.set( null );
					System.gc();
					return;
				}
			}


			// stop animation if running
			if ( animator != null ) {
				animator.stop();
				animator = null;
			}

			// stop model if running
			if ( experiment.isCommandEnabled( Experiment.STOP ) ) {
				stopModel();
			}

			// shut down current model
			experiment.onDestroy();
			experiment.getEngine().modelExecutionCommandQueue.shutdown( false );
			experiment.getEngine().mutexModelActionQueue.shutdown( false );

			// now change to the loaded model
			experiment = engineRef.get().getExperiment();
			// setPresentable may call goHome, so zoom and offsets are restored after it. Otherwise
			// the home view would overwrite them.
			setPresentable( currentPresentableRef.get() );
			panel.setZoom( zoom[ 0 ] );
			panel.setOffsets( offsets[ 0 ], offsets[ 1 ] );
			panel.restore( ( List )viewAreasRef.get(), ( List )dynamicStatesRef.get() );
			refresh();

			System.gc();

		} finally {
			getContainer().setCursor( defaultCursor );
		}
	}

	/**
	 * Requires bit 4 or bit 8 in the engine flags. The file choice loop is the same as in
	 * exportCsv, with the .als suffix.
	 */
	private void saveExperiment() {

        Flags vMethods;
		if (((vMethods = (Flags)experiment.getEngine().getVMethods()).flags & FLAG_FOUR) == FLAG_NONE && (vMethods.flags & FLAG_EIGHT) ==
                FLAG_NONE) {
			showErrorDialog(Messages.featureNotAvailable, Messages.featureNotAvailableTitle);
			return;
		}

		try {

			final FileChooser chooser = new FileChooser();

			initFileChooser( chooser );
			chooser.selectedFile = new File(chooser.getCurrentDirectory(), ErrorReporter.sanitizeFileName(getExperiment().getName()) + " - " + getDateFormat().format( new Date() ) + ".als" );
			chooser.title = Messages.saveExperimentTitle;
			chooser.setAcceptAllFileFilterUsed( true );
			final ExtensionFileFilter fileFilter = new ExtensionFileFilter( Messages.experimentFileDescription, new StringDecoder(new long[]{-7057547460911900529L,-5986314253598418597L}).toString() );
			chooser.addFilter             ( fileFilter );
			chooser.selectedFilter = fileFilter;

			File selectedFile;

			while ( true ) {

				if ( chooser.showDialog( true, getContainer() ) != 0 ) {
					return;
				}

				selectedFile = chooser.getSelectedFile();

				if ( chooser.getFileFilter() instanceof ExtensionFileFilter )
					selectedFile = ( ( ExtensionFileFilter )chooser.getFileFilter() ).withExtension( selectedFile );

				if ( selectedFile.exists() ) {

					int ok = JOptionPane.showConfirmDialog( getContainer(),
							Messages.confirmOverwrite,
							chooser.getTitle(),
							JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE );

					if ( ok != JOptionPane.OK_OPTION )
						selectedFile = null;
				}

				if ( selectedFile != null )
					break;
			} // end of while

			lastDirectory = selectedFile.getParent();

			writeExperiment( selectedFile );

		} catch ( Exception ex ) {
			ex.printStackTrace();
			String errorMessage = null;
			// For a NotSerializableException, the message (a class name) loses the experiment's
			// package prefix when it has one. For example, with package "model", the message
			// "model.Agent" becomes "Agent" in the model class message.
			if ( ex instanceof NotSerializableException ) {
				final String message = ex.getMessage();
				final String prefix = getExperiment().getClass().getPackage().getName() + '.';
				if ( message.startsWith( prefix ) ) {
					errorMessage = String.format( Messages.notSerializableModelClass, message.substring( prefix.length() ) );
				} else {
					errorMessage = String.format( Messages.notSerializableClass, message );
				}
			}
			if ( errorMessage == null ) {
				errorMessage = describeThrowableChain( ex );
			}
			showErrorDialog( errorMessage, Messages.errorTitle );
		}
	}

	/**
	 * Runs the save as a dialog job with the wait cursor, which the finally block always restores.
	 * Exceptions from the job reach the caller, and saveExperiment turns them into error dialogs.
	 */
	final void writeExperiment( final File file ) throws Exception {
		getContainer().setCursor( waitCursor );
		try {

			JobRunner.runWithDialog( getContainer(), Messages.savingExperiment, Messages.dialogTitle, false, -1L, new Job() {
				@Override
				public final Object run( final JobRunner.JobTask task ) {
					try {
						try {

							Experiment<?> experiment_ = Presentation.this.getExperiment();

							Engine engine = experiment_.getEngine();
							final AtomicBoolean isProgressThresholdExceeded = new AtomicBoolean();

							// Refuses to save if the running thread already holds either model
							// mutex.
							if ( Presentation.this.getExperiment() != null && ( Thread.holdsLock( Presentation.this.getExperiment().getEngine().mutexModelRead ) || Thread.holdsLock( Presentation.this.getExperiment().getEngine().mutexModelWrite ) ) ) {
								throw new IllegalStateException( Messages.modelLockHeld );
							}

							// The engine is paused first. The write mutex is then taken before the
							// read mutex, so the model cannot change while it is serialized.
							engine.pause();
							synchronized ( engine.mutexModelWrite ) {
								synchronized ( engine.mutexModelRead ) {
									DataOutputStream metaStream = null;
									ObjectOutputStream objects = null;
									try {

										FileOutputStream fileStream = new FileOutputStream( file );

										// progress is reported only when a task is available
										OutputStream outputStream = task != null ? new CountingOutputStream( fileStream ) {

											private final static long MEGABYTE = 1024 * 1024;
											private long threshold = 5 * MEGABYTE;

											@Override
											public final void onCount( long count ) {
												// Reports once each time the written byte count
												// passes the threshold, then raises the threshold in
												// 1 MB steps until it is above the count. For
												// example, if the first report happens at 7.3 MB, it
												// shows 7, and the threshold moves from 5 MB to 8
												// MB.
												if ( count >= threshold ) {
													task.setMessage( String.format( Messages.savedMegabytesFormat, count / MEGABYTE ) );
													isProgressThresholdExceeded.set( true );
													while ( count >= threshold ) threshold += MEGABYTE;
												}
											}
										} : fileStream;

										metaStream = new DataOutputStream( outputStream );
										// Uncompressed header: one UTF line made of the snapshot
										// header and the current version, then the major and minor
										// numbers as ints.
										metaStream.writeUTF( ErrorReporter.SNAPSHOT_HEADER + SnapshotVersion.CURRENT + '\n' );
										metaStream.writeInt( SnapshotVersion.CURRENT.major() );
										metaStream.writeInt( SnapshotVersion.CURRENT.minor() );
										metaStream.flush();
										// The catch below closes metaStream only while it is
										// non-null, that is, only if writing the header failed.
										metaStream = null; // do not close

										// All the rest is gzip-compressed on the same underlying
										// stream. Any reader has to consume the fields below in
										// the same order.
										objects = new ObjectOutputStream( new GZIPOutputStream( new BufferedOutputStream( outputStream ) ) );

										Flags vMethods;
										// Feature check repeated inside the job. A failure throws
										// with its stack trace cut down to the outermost frame.
										if ( (((vMethods = (Flags)experiment_.getEngine().getVMethods()).flags & FLAG_FOUR) == FLAG_NONE) && (vMethods
	                                            .flags & FLAG_EIGHT) ==
	                                            FLAG_NONE) {

											final RuntimeException exception = new RuntimeException( Messages.savingNotAvailable );
											final StackTraceElement[] elements = exception.getStackTrace();

											// keep only the outermost stack frame
											exception.setStackTrace( elements.length > 0 ? new StackTraceElement[] { elements[ elements.length-1 ] } : elements );
											throw exception;

										} else {

											objects.writeUTF( experiment_.getClass().getName() );
											objects.writeObject( engine );
											objects.writeObject( experiment_ );
											objects.writeObject( panel.getPresentable() );
											objects.writeDouble( panel.getOffsetX() );
											objects.writeDouble( panel.getOffsetY() );
											objects.writeDouble( panel.getZoom() );

											panel.write( objects );
										}
									} catch ( Throwable t ) {
										// metaStream is nullized if writing is finished
										if ( metaStream != null ) metaStream.close();
										if ( objects != null )    objects.close();
										// The flag can only be set by the counting stream, which
										// exists only when task is non-null, so task is not null
										// here.
										if ( isProgressThresholdExceeded.get() ) task.setMessage( Messages.savingFinished );
										System.gc();
										throw t;
									}

									// Closing the object stream finishes the gzip data and closes
									// the chained buffer and file streams.
									objects.close();
									if ( isProgressThresholdExceeded.get() ) task.setMessage( Messages.savingFinished );
									System.gc();
								}
							}
						} catch ( Exception ex ) {
							ex.printStackTrace();
							throw ex;
						}
						return Boolean.TRUE;
					} catch ( Throwable undeclared ) {
						// Job.run cannot declare checked exceptions, so the original throwable is
						// rethrown unchanged through the unchecked cast below.
						throw sneakyThrow( undeclared );
					}
				}

				// rethrows the given throwable without declaring it
				@SuppressWarnings( "unchecked" )
				private <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
					// The cast to T is erased, so the compiler allows the throw and the real
					// throwable goes through at run time.
					throw ( T )thrown;
				}

			} );
		} finally {
			getContainer().setCursor( defaultCursor );
		}
	}

	/**
	 * Null is rejected and duplicates are ignored. The listener is added before the feature check,
	 * so when the check fails it stays registered while the exception is thrown. On success it
	 * gets a reference to this presentation so it can remove itself.
	 */
	public final void addSnapshotEventListener( SnapshotEventListener listener ) {
		if ( listener == null ) {
			throw new IllegalArgumentException( Messages.listenerIsNull );
		}
		synchronized ( snapshotListeners ) {
			if ( snapshotListeners.contains( listener ) ) {
				return;
			}
			snapshotListeners.add( listener );
            Flags vMethods;
            if (((vMethods = (Flags)getExperiment().getEngine().getVMethods()).flags & FLAG_FOUR) != FLAG_NONE || (vMethods.flags & FLAG_EIGHT) !=
                    FLAG_NONE) {
                listener.presentation = this;
            } else {
                final RuntimeException exception = new RuntimeException( Messages.savingNotAvailable );
                final StackTraceElement[] elements = exception.getStackTrace();

                // keep only the outermost stack frame
                exception.setStackTrace( elements.length > 0 ? new StackTraceElement[] { elements[ elements.length-1 ] } : elements );
                throw exception;
            }
		}
	}

	public final void removeSnapshotEventListener( SnapshotEventListener listener ) {
		synchronized ( snapshotListeners ) {
			snapshotListeners.remove( listener );
		}
	}

	/**
	 * Returns a copy, so callers can loop over it without the lock while listeners remove
	 * themselves.
	 */
	final SnapshotEventListener[] getSnapshotListeners() {
		synchronized ( snapshotListeners ) {
			return snapshotListeners.toArray( new SnapshotEventListener[ snapshotListeners.size() ] );
		}
	}

	/**
	 * Listeners marked removeOnEvent are unregistered through their own presentation before they
	 * receive the error.
	 */
	private void notifySnapshotError( String fileName, Throwable t ) {
		final SnapshotEventListener[] listeners = getSnapshotListeners();
		for ( SnapshotEventListener listener : listeners ) {
			if ( listener.removeOnEvent && listener.presentation != null ) {
				listener.presentation.removeSnapshotEventListener( listener );
			}
			listener.errorOccured( fileName, t );
		}
	}

	/**
	 * Schedules saving of a snapshot of the model to the given file.
	 *
	 * @param fileName the name of the snapshot file.
	 */
	public final void saveSnapshot( String fileName ) {
        // Queues a SaveTask on the engine's command queue and returns before the save runs.
        // Without bit 4 or bit 8 it throws at once, with a trimmed stack trace.
        Flags vMethods;
        if (((vMethods = (Flags)experiment.getEngine().getVMethods()).flags & FLAG_FOUR) != FLAG_NONE || (vMethods.flags & FLAG_EIGHT) !=
                FLAG_NONE) {
            experiment.getEngine().modelExecutionCommandQueue.execute(new SaveTask(this, fileName));
        } else {
            final RuntimeException exception = new RuntimeException( Messages.savingNotAvailable );
            final StackTraceElement[] elements = exception.getStackTrace();

            // keep only the outermost stack frame
            exception.setStackTrace( elements.length > 0 ? new StackTraceElement[] { elements[ elements.length-1 ] } : elements );
            throw exception;
        }
	}


	/**
	 * Schedules loading of a snapshot of the model from the given file.
	 *
	 * @param fileName the name of the snapshot file.
	 */
	public final void loadSnapshot( String fileName ) {
        // Same gating and queueing as saveSnapshot, with a LoadTask.
        Flags vMethods;
        if (((vMethods = (Flags)experiment.getEngine().getVMethods()).flags & FLAG_FOUR) != FLAG_NONE || (vMethods.flags & FLAG_EIGHT) !=
                FLAG_NONE) {
            experiment.getEngine().modelExecutionCommandQueue.execute(new LoadTask(this, fileName));
        } else {
            final RuntimeException exception = new RuntimeException( Messages.savingNotAvailable );
            final StackTraceElement[] elements = exception.getStackTrace();

            // keep only the outermost stack frame
            exception.setStackTrace( elements.length > 0 ? new StackTraceElement[] { elements[ elements.length-1 ] } : elements );
            throw exception;
        }
	}


	/**
	 * The folder is used only if it exists and is a directory. Otherwise the chooser keeps its own
	 * starting folder.
	 */
	private void initFileChooser( final FileChooser chooser ) {
		final File dir = new File( ( lastDirectory != null ) ? lastDirectory : System.getProperty( "user.dir" ) );
		if ( dir.exists() && dir.isDirectory() ) {
			chooser.currentDirectory = dir;
		}
	}


	private DateFormat getDateFormat() {
		if ( dateFormat == null )
			dateFormat = new SimpleDateFormat( Messages.fileDateFormat );
		return dateFormat;
	}


	/**
	 * Returns description of the exception including all messages.
	 *
	 * @param throwable the exception to be described.
	 */
	private static String describeThrowableChain( final Throwable throwable ) {
		// Joins the throwable and each cause with the separator. For example, an IOException "disk
		// full" caused by an exception with no message gives "java.io.IOException: disk full",
		// then the separator, then the cause's class name.
		String result = describeThrowable( throwable );
		Throwable cause = throwable.getCause();
		while ( cause != null ) {
			result += Messages.causeSeparator + describeThrowable( cause );
			cause = cause.getCause();
		}
		return result;
	}

	private static String describeThrowable( final Throwable throwable ) {
		// A null or empty message gives the class name alone.
		if ( throwable.getMessage() != null && throwable.getMessage().length() > 0 ) {
			return throwable.getClass().getName() + ": " + throwable.getMessage();
		} else {
			return throwable.getClass().getName();
		}
	}

	//-------------------------------------------------------------------------

	final void runModel() {
		// Called directly on the event thread by the run command, and followed by a refresh.
		experiment.run();
		refresh();
	}


	/**
	 * Runs from the command queue. The wait cursor stays for the duration of the step.
	 */
	private void stepModel() {
		getContainer().setCursor( waitCursor );
		experiment.step();
		refresh();
		getContainer().setCursor( defaultCursor );
	}


	private void pauseModel() {
		experiment.pause();
		refresh();
	}


	/**
	 * Returns to the experiment level before stopping, so no view remains on an object from the
	 * stopped run.
	 */
	private void stopModel() {
		getContainer().setCursor( waitCursor );
		setPresentable( experiment );
		experiment.stop();
		refresh();
		getContainer().setCursor( defaultCursor );
	} // stopModel

	private void setRealTimeMode( final boolean rtMode ) {
		experiment.getEngine().setRealTimeMode( rtMode );
		toolBar.updateState( true );
	}

	/**
	 * Doubles or halves the scale inside the bounds. Going up from 1 gives 2. Going up from 1/1024
	 * snaps to 1/512. Going up at 512 or above does nothing. Going down from 600 snaps to 512.
	 */
	private void changeRealTimeScale( final boolean increase ) {

		final Engine engine = experiment.getEngine();
		final double current = engine.getRealTimeScale();
		final double minimum = minRealTimeScale;
		final double maximum = maxRealTimeScale;
		double newValue;

		if ( increase ) {

			if ( current >= maximum )
				return;

			if ( current < minimum )
				newValue = minimum;
			else
				newValue = scaleFactor * current;

		} else {

			if ( current <= minimum )
				return;

			if ( current > maximum )
				newValue = maximum;
			else
				newValue = current / scaleFactor;
		}

		engine.setRealTimeScale( newValue );
		toolBar.updateState( true );
	}


	private void resetRealTimeScale() {
		experiment.getEngine().setRealTimeScale( defaultRealTimeScale );
		toolBar.updateState( true );
	}


	private void setAdaptiveFrameRate( final boolean adaptive ) {
		panel.setFrameManagementAdaptive( adaptive );
		toolBar.updateState( true );
	}


	/**
	 * Same stepping as the real-time scale, inside [0.25, 16]: 0.25, 0.5, 1, 2, 4, 8, 16.
	 */
	private void changeFrameBalance( final boolean positive ) {

		final double current = panel.getFrameManagementBalance();
		final double minimum = minFrameBalance;
		final double maximum = maxFrameBalance;
		double newValue;

		if ( positive ) {

			if ( current >= maximum )
				return;

			if ( current < minimum )
				newValue = minimum;
			else
				newValue = scaleFactor * current;

		} else {

			if ( current <= minimum )
				return;

			if ( current > maximum )
				newValue = maximum;
			else
				newValue = current / scaleFactor;
		}

		panel.setFrameManagementBalance( newValue );
		toolBar.updateState( true );
	}


	/**
	 * Steps through a fixed ladder of tenths: 1, 5, 10, 20, 50, then jumps of 50 up to 500. For
	 * example, 12 fps is 120 tenths, which goes up to 170 (17 fps). Values off the ladder below 50
	 * step down to the minimum, since max(1, current - 50) = 1.
	 */
	private void changeFrameRate( final boolean frequent ) {

		// frame rate is handled in tenths of frames per second
		final int current = ( int )Math.round( panel.getFrameRate() * 10.0 );
		final int minimum = ( int )Math.round( frameRateUnit / frameRateUnit );
		final int maximum = ( int )Math.round( frameRateHigh / frameRateUnit );

		int newValue;

		if ( frequent ) {

			if ( current >= maximum )
				return;

			if ( current < minimum )
				newValue = minimum;
			else
				if ( current == 1 )
					newValue = 5;
				else
					if ( current == 5 )
						newValue = 10;
					else
						if ( current == 10 )
							newValue = 20;
						else
							if ( current == 20 )
								newValue = 50;
							else
								newValue = current + 50;
		} else {

			if ( current <= minimum )
				return;

			if ( current > maximum )
				newValue = maximum;
			else
				if ( current == 50 )
					newValue = 20;
				else
					if ( current == 20 )
						newValue = 10;
					else
						if ( current == 10 )
							newValue = 5;
						else
							if ( current == 5 )
								newValue = 1;
							else
								newValue = Math.max( minimum, current - 50 );
		}

		// Converts tenths back to frames per second, so 170 becomes 17.0.
		panel.setFrameRate( newValue / 10.0 );
		toolBar.updateState( true );
	}


	private void setAntiAliasing( final boolean antialiasing ) {
		panel.setAntiAliasingEnabled( antialiasing );
		toolBar.updateState( true );
	}


	/**
	 * Zooms in by 0.5 at or above 1 and by 0.25 below it, and zooms out by 0.25 at or below 1 and
	 * by 0.5 above it. For example, in from 0.75 gives 1.0 and then 1.5, while out from 1 gives
	 * 0.75. The result is clamped to [0.25, 10] and applied around the panel centre.
	 */
	final void zoomSteps( final int steps, final boolean zoomIn ) {

		if ( !zoomEnabled )
			return;

		double z = panel.getZoom();

		final double upperBound = maxZoom;
		final double lowerBound = minZoom;

		for ( int i = 1; i <= steps; i++ ) {
			if ( zoomIn ) {
				if ( z >= upperBound ) {
					return;
				} else if ( z < lowerBound ) {
					z = lowerBound;
				} else {
					z += ( z >= 1 ) ? 0.5 : 0.25;
				}
			} else {
				if ( z <= lowerBound ) {
					return;
				} else if ( z > upperBound ) {
					z = upperBound;
				} else {
					z -= ( z <= 1 ) ? 0.25 : 0.5;
				}
			}
		}

		if ( z > upperBound ) {
			z = upperBound;
		} else if ( z < lowerBound ) {
			z = lowerBound;
		}

		panel.zoomAroundCenter( z, false );

		// At either bound, keyboard focus moves to the tool bar.
		if ( z <= lowerBound || z >= upperBound ) {
			toolBar.requestFocus();
		}

		toolBar.updateState( true );
	}


	final void goHome() {
		panel.goHome();
		toolBar.updateState( true );
	}


	/**
	 * Set presentation to full screen.
	 */

	public final void setFullScreen( final boolean value ) {
		// Application mode only, and always on the event thread. Entering saves the geometry and
		// panel size and shifts the offsets by half the size gained at the current zoom. Leaving
		// first measures that shift from the current frame, then restores the frame and subtracts
		// it.
		if ( mode != MODE_APPLICATION ) return;

		if ( !SwingUtilities.isEventDispatchThread() ) {
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					setFullScreen( value );
				}
			} );
		} else {

			final JFrame frame = ( JFrame )container;

			AccessGuard.instance().setBusy( true );

			if ( value && !fullScreen ) {

				savedLocation  = frame.getLocation();
				savedSize      = frame.getSize();
				savedState     = frame.getExtendedState();
				savedPanelSize = panel.getSize();

				// A frame must not be displayable when setUndecorated is called, so it is disposed
				// first and packed again.
				frame.dispose();
				frame.setUndecorated( true );
				frame.pack();

				// fill the screen manually where maximizing is not supported

				if ( GraphicsEnvironment.isHeadless() || Toolkit.getDefaultToolkit().isFrameStateSupported( Frame.MAXIMIZED_BOTH ) ) {
					frame.setExtendedState( Frame.MAXIMIZED_BOTH );
				} else {
					final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
					frame.setLocation( 0, 0 );
					frame.setSize( screenSize.width, screenSize.height );
				}

				toolBar.setVisible( false );
				statusBar.setVisible( false );
				frame.setVisible( true );

				fullScreen = true;

				if ( ErrorReporter.detectCode() == 789 && frame.getExtendedState() == Frame.MAXIMIZED_BOTH ) {
					try {
						Thread.sleep( 200 );
					} catch ( InterruptedException ignore ) {
					}
				}

				// correct offsetX and offsetY

				final double dx = ( frame.getWidth()  - savedPanelSize.width  ) / ( 2.0 * panel.getZoom() );
				final double dy = ( frame.getHeight() - savedPanelSize.height ) / ( 2.0 * panel.getZoom() );

				final double offsetX = panel.getOffsetX() + dx;
				final double offsetY = panel.getOffsetY() + dy;

				panel.setOffsets( Panel.roundToTenth( offsetX ), Panel.roundToTenth( offsetY ) );

			} else if ( !value && fullScreen ) {

				// the shift that entering full screen added, at the current zoom

				final double dx = ( frame.getWidth()  - savedPanelSize.width  ) / ( 2.0 * panel.getZoom() );
				final double dy = ( frame.getHeight() - savedPanelSize.height ) / ( 2.0 * panel.getZoom() );

				frame.dispose();
				frame.setUndecorated( false );
				frame.pack();
				frame.setLocation( savedLocation );
				frame.setSize( savedSize );
				frame.setExtendedState( savedState );
				frame.setVisible( true );

				toolBar.setVisible( true );
				statusBar.setVisible( true );

				fullScreen = false;

				toolBar.updateState( true );

				panel.setOffsets( Panel.roundToTenth( panel.getOffsetX() - dx ), Panel.roundToTenth( panel.getOffsetY() - dy ) );

			}
		}
	}


	/**
	 * True only when both are active objects and share the same non-null replicated collection.
	 */
	private static boolean sameReplicatedCollection( final Presentable presentable1, final Presentable presentable2 ) {

		if ( presentable1 instanceof ActiveObject && presentable2 instanceof ActiveObject ) {

			final ActiveObject ao1 = ( ActiveObject )presentable1;
			final ActiveObject ao2 = ( ActiveObject )presentable2;

			return ao1.getReplicatedCollection() != null && ao1.getReplicatedCollection() == ao2.getReplicatedCollection();
		}

		return false;
	}


	private void openLogoLink() {
		final String url = Messages.logoUrl;
		// Applets open the link in a new browser window through the applet context. Other modes
		// use BrowserLauncher and print any failure to standard error.
		if ( mode == MODE_APPLET ) {
			URL logoUrl = null;
			try {
				logoUrl = new URL( url );
			} catch ( MalformedURLException e ) {
				System.err.println( Messages.malformedUrl + url );
			}
			( ( JApplet )container ).getAppletContext().showDocument( logoUrl, "_blank" );
		} else {
			try {
				BrowserLauncher.open( url );
			} catch ( Exception e ) {
				System.err.println( e.getMessage() );
			}
		}
	}

	/**
	 * Loads the 32 and 48 pixel icons on first use and returns the three sizes, from the smallest
	 * to the largest.
	 */
	private List<Image> getFrameIcons() {
		if ( frameIcon32 == null ) {
			frameIcon32 = new ImageIcon( getClass().getResource("frame_icon32.gif") );
		}
		if ( frameIcon48 == null ) {
			frameIcon48 = new ImageIcon( getClass().getResource("frame_icon48.gif") );
		}
		final List<Image> imageList = new ArrayList<Image>( 3 );
		imageList.add( frameIcon.      getImage() );
		imageList.add( frameIcon32.getImage() );
		imageList.add( frameIcon48.getImage() );
		return imageList;
	}


	/**
	 * Uses the action queue, not the command queue that the run, step, pause and stop commands
	 * use.
	 */
	final void scheduleOffsets( final double x, final double y, final int zoom ) {
		experiment.getEngine().mutexModelActionQueue.execute( new OffsetsTask( this, x, y, zoom ) );
	}

	/**
	 * Passes the flag to the updateState calls of both bars, always on the event thread.
	 */
	final void setToolsVisible( final boolean flag ) {
		if ( !SwingUtilities.isEventDispatchThread() ) {
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					setToolsVisible( flag );
				}
			} );
		} else {
			toolBar.  updateState( flag );
			statusBar.updateState( flag );
		}
	}

} // Presentation
