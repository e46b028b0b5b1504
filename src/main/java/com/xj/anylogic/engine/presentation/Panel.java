package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.ActiveObjectCollection;
import com.xj.anylogic.engine.ActiveObjectList;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.BufferHolder;
import com.xj.anylogic.engine.internal.support.ErrorReporter;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.ModelSupport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

@SuppressWarnings("serial")
public class Panel extends JPanel implements ComponentListener, MouseListener, MouseMotionListener, MouseWheelListener {

	private static final long serialVersionUID = 8087775592426778010L;

	private static final String zoomInKey = "Zoom In";
	private static final String zoomOutKey = "Zoom Out";
	private static final String goHomeKey = "Go Home";
	private static final String exitFullScreenKey = "Exit full screen";

	/** Presentation containing this panel. */
	private final Presentation presentation;

	/** Object of current presentation. */
	private Presentable presentable;

	/** If true, use anti-aliasing while painting the AnyLogic models animation. */
	private boolean antiAliasingEnabled = true;

	/** Frontmost image (the one displayed on screen). */
	private BufferedImage displayImage;

	/** Backing image (the one on which the model drawing is carried out). */
	private BufferedImage backImage;

	/** Image storing filled background (for faster clearing of backImage). */
	private BufferedImage backgroundImage;

	/** Current zoom of the presentation. */
	private double zoom = 1.0;

	/**
	 * Current horizontal offset of the presentation. You can access it via {@link Panel#xToScreen}
	 */
	private double offsetX = 0.0;

	/**
	 * Current vertical offset of the presentation. You can access it via {@link Panel#yToScreen}
	 */
	private double offsetY = 0.0;

	/**
	 * Last mouse point (needed to calculate the shift during dragging).
	 */
	private Point lastMousePoint = null;

	/** Renderer used to paint the models animation. */
	private volatile RenderThread renderThread;

	/** Lock for managing render thread. */
	private final Object renderLock = new Object();

	/**
	 * The flag determines whether dragging the mouse pans the presentation.
	 */
	private boolean panningEnabled = true;

	/** Popup menu */
	private JPopupMenu popupMenu = new JPopupMenu();

	/** Popup menu items */
	private Presentation.ToolMenuItem runItem, pauseItem, stopItem;
	private Presentation.ToolCheckMenuItem vtItem;
	private Presentation.ToolMenuItem levelUpItem;
	private Presentation.ToolCheckMenuItem fullScreenItem;
	private Presentation.ToolMenuItem homeItem;

	/** Object tasked with managing controls of shapes. */
	private ShapeControlManager shapeControlManager = new ShapeControlManager(Panel.this);

	private Runnable updateShapeControls = new Runnable() {
		public final void run() {
			// Controls not confirmed while drawing leave the panel; new ones are added.
			shapeControlManager.syncComponents();
		}
	};

	/** Image cache, cleared when the presentable changes */
	private ImageCache imageCache = new ImageCache();

	private List<FieldWatchPanel.WatchState> inspectorStates = new ArrayList<FieldWatchPanel.WatchState>();

	public final BufferHolder internals = new BufferHolder();

	public Presentable getPresentable() {
		return presentable;
	}

	public void setFrameManagementAdaptive(boolean value) {
		if (presentation.getMode() == Presentation.MODE_APPLICATION && ErrorReporter.isHeadlessMode())
			value = false;
		// This early exit reads the flag without renderLock. The notify wakes the renderer so the
		// new mode applies to the next wait.
		if (renderThread.adaptiveManagement == value)
			return;
		synchronized (renderLock) {
			renderThread.adaptiveManagement = value;
			renderThread.wakeRequested = true;
			renderLock.notify();
		}
	}

	public boolean isFrameManagementAdaptive() {
		return renderThread.adaptiveManagement;
	}

	public void setFrameRate(double value) {
		synchronized (renderLock) {
			renderThread.targetFrameRate = value;
		}
	}

	public double getFrameRate() {
		return renderThread.targetFrameRate;
	}

	public void setFrameManagementBalance(double value) {
		synchronized (renderLock) {
			renderThread.balance = value;
		}
	}

	public double getFrameManagementBalance() {
		return renderThread.balance;
	}

	/**
	 * This method rounds real values to tenth - to display correct coordinates when scaling and
	 * moving presentation, i.e. to avoid the incorrect values like 21.111111545, when you can see
	 * only 21.1
	 * 
	 * @param value
	 *            real value that needs rounding
	 */
	static double roundToTenth(double value) {
		// The value is snapped only when it already lies within 1e-9 of a tenth. For example,
		// 21.100000000001 becomes 21.1, but 21.111 is returned unchanged.
		final double x = Math.abs(value * 10 - Math.round(value * 10));
		return x < 1e-9 ? Math.round(value * 10) / 10. : value;
	}

	public void setZoomEnabled(boolean v) {
		presentation.setZoomEnabled(v);
	}

	public boolean isZoomEnabled() {
		return presentation.isZoomEnabled();
	}

	final void zoomAroundCenter(double targetZoom, boolean smooth) {
		final int x = getWidth() / 2;
		final int y = getHeight() / 2;
		// This keeps the model point under the panel centre fixed. Centre x = 400 at zoom 1 going
		// to zoom 2 adds 400 * (1 - 2) / 2 = -200 to offsetX.
		offsetX = roundToTenth(offsetX + x * (zoom - targetZoom) / (zoom * targetZoom));
		offsetY = roundToTenth(offsetY + y * (zoom - targetZoom) / (zoom * targetZoom));
		zoom = targetZoom;
		requestRedraw();
	}

	public void setZoom(double value) {
		zoom = value;
		requestRedraw();
	}

	public double getZoom() {
		return zoom;
	}

	public void setOffsets(double dx, double dy) {
		offsetX = dx;
		offsetY = dy;
		requestRedraw();
	}

	public void setOffsetX(int dx) {
		setOffsets(dx, offsetY);
	}

	public double getOffsetX() {
		return offsetX;
	}

	public void setOffsetY(int dy) {
		setOffsets(offsetX, dy);
	}

	public double getOffsetY() {
		return offsetY;
	}

	public void goHome() {
		zoom = 1;
		offsetX = 0.;
		offsetY = 0.;
		requestRedraw();
	}

	public int xToScreen(double value) {
		return (int) ((value + offsetX) * zoom);
	}

	public int yToScreen(double value) {
		return (int) ((value + offsetY) * zoom);
	}

	public double xFromScreen(int value) {
		return value / zoom - offsetX;
	}

	public double yFromScreen(int value) {
		return value / zoom - offsetY;
	}

	public void setPanningEnabled(boolean v) {
		panningEnabled = v;
	}

	public boolean isPanningEnabled() {
		return panningEnabled;
	}

	public void setAntiAliasingEnabled(boolean v) {
		antiAliasingEnabled = v;
		requestRedraw();
	}

	public boolean isAntiAliasingEnabled() {
		return antiAliasingEnabled;
	}

	/** Returns the buffered image for dynamic model animation that is currently being drawn. */
	public BufferedImage getBufferedImage() {
		return backImage;
	}

	public ShapeControlManager getShapeControlManager() {
		return shapeControlManager;
	}

	public ImageCache getImageCache() {
		return imageCache;
	}

	public void addInspect(final double x, final double y, final Presentable object,
			final String fieldName) {
		if (!SwingUtilities.isEventDispatchThread()) { //run on the event dispatch thread
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					addInspect(x, y, object, fieldName);
				}
			});
			return;
		}

		for (final Component component : getComponents()) { //find same watch
			if (component instanceof FieldWatchPanel) {
				final FieldWatchPanel watch = (FieldWatchPanel) component;
				// An existing watch for the same object and field is brought to the front instead
				// of being duplicated.
				if (watch.getPresentable() == object && watch.getName().equals(fieldName)) {
					watch.markUserPositioned();
					setComponentZOrder(watch, 0);
					repaint();
					return;
				}
			}
		}

		//create new watch
		new FieldWatchPanel(this, x, y, object, fieldName);
	}

	public void browseEmbeddedObject(double x, double y, ActiveObject owner, final String fieldName) {
		Object child;
		try {
			child = FieldWatchPanel.getFieldValue(owner, fieldName);
		} catch (Exception e) {
			return;
		}

		//if the watch already exists, remove it
		for (final Component component : getComponents()) {
			if (component instanceof FieldWatchPanel) {
				final FieldWatchPanel watch = (FieldWatchPanel) component;
				if (watch.getPresentable() == owner && watch.getName().equals(fieldName)) {
					// A matching watch is removed only if it is at the given point. The loop stops
					// at the first match either way.
					if (watch.isAt(x, y)) {
						remove(watch);
					}
					break;
				}
			}
		}

		//try to get at least one object you can create watches for
		Presentable target = null;
		if (child instanceof Presentable) {
			target = (Presentable) child;
		} else {
			if (child instanceof ActiveObjectCollection) {
				ActiveObjectCollection<?> collection = (ActiveObjectCollection<?>) child;
				if (!collection.isEmpty()) {
					if (collection instanceof ActiveObjectList) {
						target = ((ActiveObjectList<?>) collection).get(0);
					} else {
						// An empty collection leaves target null, so the presentable does not change.
						target = collection.iterator().next();
					}
				}
			}
		}

		if (target != null) {
			//switch to the found object
			presentation.setPresentable(target);
		}
	}

	/** Creates a new panel displaying the model animation and user controls. */
	Panel(Presentation presentation) {
		this.presentation = presentation;

		runItem = presentation.new ToolMenuItem(Messages.runLabel, presentation.runIcon, "Run");
		pauseItem = presentation.new ToolMenuItem(Messages.pauseLabel, presentation.pauseIcon, "Pause");
		stopItem = presentation.new ToolMenuItem(Messages.stopLabel, presentation.stopIcon, "Stop");
		vtItem = presentation.new ToolCheckMenuItem(Messages.virtualTimeLabel, presentation.virtualTimeIcon, "VT");
		levelUpItem = presentation.new ToolMenuItem(Messages.levelUpLabel, presentation.levelUpIcon, "LevelUp");
		fullScreenItem = presentation.new ToolCheckMenuItem(Messages.fullScreenLabel, presentation.fullScreenIcon,
				"FullScreen");
		homeItem = presentation.new ToolMenuItem(Messages.homeLabel, presentation.homeIcon, "Home");

		popupMenu.add(runItem);
		popupMenu.add(pauseItem);
		popupMenu.add(stopItem);
		popupMenu.addSeparator();
		popupMenu.add(vtItem);
		popupMenu.addSeparator();
		popupMenu.add(levelUpItem);
		popupMenu.add(fullScreenItem);
		popupMenu.add(homeItem);
		final JMenu viewMenu = new JMenu(Messages.viewAreasLabel);
		viewMenu.setIcon(presentation.showAreaIcon);
		viewMenu.addMenuListener(new MenuListener() {
			public void menuCanceled(MenuEvent e) {}

			public void menuDeselected(MenuEvent e) {
				viewMenu.removeAll();
			}

			public void menuSelected(MenuEvent e) {
				final ViewAreaMenu contents = new ViewAreaMenu(Panel.this.presentation, presentable);
				contents.addMenuItems(viewMenu);
			}
		});
		popupMenu.add(viewMenu);
		popupMenu.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuCanceled(PopupMenuEvent e) {}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				viewMenu.setVisible(ViewAreaMenu.hasViewAreas(presentable));
			}
		});

		addComponentListener(this);

		addMouseWheelListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);

		KeyStroke zoomIn = KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, InputEvent.CTRL_MASK);
		getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).put(zoomIn, zoomInKey);
		getActionMap().put(zoomInKey, new ZoomInAction());

		KeyStroke zoomOut = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, InputEvent.CTRL_MASK);
		getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).put(zoomOut, zoomOutKey);
		getActionMap().put(zoomOutKey, new ZoomOutAction());

		KeyStroke goHome = KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.CTRL_MASK);
		getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).put(goHome, goHomeKey);
		getActionMap().put(goHomeKey, new GoHomeAction());

		KeyStroke exitFullScreen = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).put(exitFullScreen, exitFullScreenKey);
		getActionMap().put(exitFullScreenKey, new ExitFullScreenAction());

		setBorder(new LineBorder(new Color(0xa9a9a9)));
		setLayout(null);

		synchronized (renderLock) {
			renderThread = new RenderThread();
		}
	}

	/**
	 * Sets the new presentable to render and recreates the watches saved for its class
	 */
	final void setPresentable(Presentable newPresentable) {
		imageCache.clear();

		//remove watch panels of current visible object
		for (final Component component : getComponents()) {
			if (component instanceof FieldWatchPanel) {
				// Watches of the outgoing object are kept in inspectorStates. Those whose class
				// matches the new presentable are taken out again below and recreated.
				inspectorStates.add(((FieldWatchPanel) component).saveState());
				remove(component);
			}
		}

		presentable = newPresentable;
		String presentableClass = presentable.getClass().getName();
		List<FieldWatchPanel.WatchState> stateToCreate = new ArrayList<FieldWatchPanel.WatchState>(
				inspectorStates.size());
		for (int i = 0; i < inspectorStates.size(); i++) {
			FieldWatchPanel.WatchState state = inspectorStates.get(i);
			if (state.className.equals(presentableClass)) {
				stateToCreate.add(state);
				// Decrementing i after remove keeps the next element from being skipped.
				inspectorStates.remove(i);
				i--;
			}
		}

		createWatches(stateToCreate);
	}

	public void write(ObjectOutputStream s) {
		//save inspector states for all classes
		try {
			s.writeObject(inspectorStates);
		} catch (IOException e) {
			throw Panel.<RuntimeException>sneakyThrow(e);
		}
		//save inspector states for the current class
		List<FieldWatchPanel.WatchState> stateToSave = new ArrayList<FieldWatchPanel.WatchState>(
				getComponents().length);
		for (Component c : getComponents()) {
			if (c instanceof FieldWatchPanel) {
				stateToSave.add(((FieldWatchPanel) c).saveState());
			}
		}
		try {
			s.writeObject(stateToSave);
		} catch (IOException e) {
			throw Panel.<RuntimeException>sneakyThrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	public void restore(List<?> allWatches, List<?> visibleWatches) {
		// The list is used as given, not copied, and its elements are assumed to be WatchState.
		inspectorStates = (List<FieldWatchPanel.WatchState>) allWatches;
		for (final Component component : getComponents()) {
			if (component instanceof FieldWatchPanel) {
				remove(component);
			}
		}

		String presentableClass = presentable.getClass().getName();
		List<FieldWatchPanel.WatchState> stateToCreate = new ArrayList<FieldWatchPanel.WatchState>(
				visibleWatches.size());
		for (FieldWatchPanel.WatchState state : (List<? extends FieldWatchPanel.WatchState>) visibleWatches) {
			if (state.className.equals(presentableClass)) {
				stateToCreate.add(state);
			}
		}
		createWatches(stateToCreate);
	}

	private final void createWatches(final List<FieldWatchPanel.WatchState> states) {
		// Watch panels are Swing components, so they are created only on the event dispatch
		// thread; other callers are redirected there.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					createWatches(states);
				}
			});
			return;
		}

		for (FieldWatchPanel.WatchState state : states) {
			FieldWatchPanel.create(this, presentable, state);
		}
	}

	/** Call this method to start the render thread (after the pause) */
	final void restartRenderThread() {
		// This unlocked check is a quick exit. The check is repeated under renderLock because
		// another thread may restart the renderer in between.
		if (!renderThread.stopRequested)
			return;
		synchronized (renderLock) {
			if (!renderThread.stopRequested)
				return;
			// The replacement is still in state NEW; requestRedraw starts it.
			renderThread = new RenderThread(renderThread);
			requestRedraw();
		}
	}

	/** Call this method to pause the render thread */
	final void pauseRenderThread() {
		// As in restart, the flag is read without the lock first and checked again under it.
		if (renderThread.stopRequested)
			return;
		synchronized (renderLock) {
			if (renderThread.stopRequested)
				return;
			renderThread.stopRequested = true;
			renderLock.notify();
		}
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// In application mode the engine queues and render thread stay untouched when the panel is
		// attached or detached.
		if (presentation.getMode() == Presentation.MODE_APPLICATION)
			return;
		final Experiment experiment = presentation.getExperiment();
		if (experiment != null) {
			experiment.getEngine().modelExecutionCommandQueue.resume();
			experiment.getEngine().mutexModelActionQueue.resume();
		}
		restartRenderThread();
	}

	@Override
	public void removeNotify() {
		try {
			if (presentation.getMode() == Presentation.MODE_APPLICATION) {
				return;
			}
			ModelSupport.quiesce();

			pauseRenderThread();

			final Experiment experiment = presentation.getExperiment();
			if (experiment != null) {
				experiment.getEngine().modelExecutionCommandQueue.shutdown(false);
				experiment.getEngine().mutexModelActionQueue.shutdown(false);
			}
		} finally {
			// super.removeNotify runs even if quiescing or pausing throws.
			super.removeNotify();
		}
	}

	final void refresh() {
		requestRedraw();
	}

	final long getFrameCounter() {
		return renderThread.frameCount;
	}

	final Presentation getPresentation() {
		return presentation;
	}

	/**
	 * Request redrawing of the panel, by either waking up already started render thread or starting
	 * the render thread if it is not yet started
	 */
	private void requestRedraw() {
		synchronized (renderLock) {
			// A NEW thread is started rather than notified. The empty catch handles a second start
			// from a race; a TERMINATED thread cannot be restarted here, so the request is
			// dropped.
			final Thread.State state = renderThread.getState();
			if (state == Thread.State.NEW) {
				try {
					renderThread.start();
				} catch (IllegalThreadStateException e) {}
			} else {
				if (!(state != Thread.State.TERMINATED)) {
					assert false : "Cannot refresh model animation: experiment is closed";
					return;
				}
				// Setting wakeRequested before notify matters: if the render thread is busy
				// drawing and not yet waiting, the flag makes its next wait return at once, so the
				// request is not lost.
				renderThread.wakeRequested = true;
				renderLock.notify();
			}
		}
	}

	/**
	 * Actually repaint the AnyLogic model animation. This is called every frame.
	 */
	private void renderFrame() {
		final Dimension size = getSize();
		if (!(size.width > 0 && size.height > 0))
			return;
		// All three buffers are reallocated together whenever the panel size changes, so every
		// image always matches the current panel size.
		if (displayImage == null || size.width != displayImage.getWidth()
				|| size.height != displayImage.getHeight()) {
			displayImage = ErrorReporter.createImage(size.width, size.height, false);
			backImage = ErrorReporter.createImage(size.width, size.height, false);
			backgroundImage = ErrorReporter.createImage(size.width, size.height, false);

			final Color fillColor = presentable
					.getShapeFillColor(0, 0);
			final Graphics2D g2d = backgroundImage.createGraphics();
			g2d.setColor(fillColor == null ? UtilitiesColor.WHITE : fillColor);
			g2d.fillRect(0, 0, size.width, size.height);
			g2d.dispose();
			// The background is filled only on reallocation, so a later change of the
			// presentable's fill colour shows only after the next resize.
			backgroundImage.flush();
		}
		if (displayImage == null || backImage == null)
			return;

		// Painting of anylogic model begins here

		// Copy pre-generated image containing background color.
		final Graphics2D g2d = backImage.createGraphics();
		// Copying the prefilled background clears the previous frame from the back buffer before
		// drawing.
		g2d.drawImage(backgroundImage, null, 0, 0);

		final AffineTransform oldTransform = g2d.getTransform();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				antiAliasingEnabled ? RenderingHints.VALUE_ANTIALIAS_ON
						: RenderingHints.VALUE_ANTIALIAS_OFF);

		// Scale is applied before translate, so a model point p lands at (p + offset) * zoom, the
		// same mapping as xToScreen and yToScreen.
		g2d.scale(zoom, zoom);
		g2d.translate(offsetX, offsetY);

		final Experiment experiment = presentation.getExperiment();

		// Drawing confirms the controls that are still shown.
		shapeControlManager.unconfirmAll();

		try {
			// Hold the model read lock while drawing the model.
			synchronized (experiment.getEngine().mutexModelRead) {
				final long startTime = System.currentTimeMillis();
				presentable.drawPresentation(this, g2d, false);
				presentable.drawModel(this, g2d, false);
				synchronized (renderLock) {
					renderThread.lastModelTime = System.currentTimeMillis() - startTime;
				}
				for (final Component component : getComponents()) {
					if (component instanceof FieldWatchPanel) {
						((FieldWatchPanel) component).update();
					}
				}
			}
		} catch (Throwable e) {
			ErrorReporter.report(e);
			// The transform is reset so the error banner is drawn in screen pixels whatever the
			// zoom and offset.
			g2d.setTransform(oldTransform);
			g2d.setColor(UtilitiesColor.GOLD);
			g2d.fillRect(0, 0, size.width, 30);
			g2d.setColor(UtilitiesColor.BLACK);
			g2d.setFont(com.xj.anylogic.engine.internal.presentation.PresentationStyle.messageFont);
			g2d.drawString(com.xj.anylogic.engine.internal.support.Messages.renderErrorText, 10, 12);
			g2d.drawString(e.toString(), 10, 26);
			e.printStackTrace();
		}
		g2d.dispose();

		// Attach or detach shape controls on the event dispatch thread and wait for it.
		try {
			// This blocks the render thread until the event dispatch thread has attached or
			// detached the shape controls. Calling renderFrame on the dispatch thread itself would
			// make invokeAndWait throw; the exception is swallowed.
			SwingUtilities.invokeAndWait(updateShapeControls);
		} catch (Exception e) {}

		// The two buffers are swapped, so paintComponent shows the finished frame while the next
		// one is drawn into the other buffer.
		final BufferedImage shownImage = displayImage;
		displayImage = backImage;
		backImage = shownImage;

		repaint();
	}

	/** Paints this panel. Note that this method does not perform any actual model drawing. */
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (displayImage != null)
			((Graphics2D) g).drawImage(displayImage, null, 0, 0);
	}

	@Override
	protected void paintChildren(Graphics g) {
		final long startTime = System.currentTimeMillis();
		super.paintChildren(g);
		synchronized (renderLock) {
			renderThread.lastPaintTime = System.currentTimeMillis() - startTime;
		}
	}

	/**
	 * <p>Navigates to the specified view area.</p> 
	 * <p>Note: does not check that this View Area belongs to the displayed Presentable or its 
	 * descendant.</p>  
	 *
	 * @param viewArea - the reference to the View Area
	 */
	public void navigateTo(ViewArea viewArea) {
		//Deploy presentation that contains the view Area
		presentation.setPresentable(viewArea.owner);
		//change panel area according to the view area properties
		int vpw = getWidth();
		int vph = getHeight();

		double z;
		// Modes 1, 5, 6 and 7 start from the area's fixed zoom. Modes 2 to 4 replace it with a
		// fit, and other modes keep the current zoom.
		if (viewArea.scaling==ViewArea.SPECIFIED_ZOOM || viewArea.scaling==ViewArea.SHRINK_TO_FIT || 
		    viewArea.scaling==ViewArea.SHRINK_TO_WIDTH || viewArea.scaling==ViewArea.SHRINK_TO_HEIGHT ) 
		{
			z = viewArea.zoom;
		} else {
			z = zoom;
		}

		switch (viewArea.scaling) {
			case ViewArea.ZOOM_TO_FIT:
				z = Math.min(vpw/viewArea.width,  
					vph/viewArea.height);  
				break;
			case ViewArea.ZOOM_TO_WIDTH:
				z = vpw/viewArea.width;  
				break;
			case ViewArea.ZOOM_TO_HEIGHT:
				z = vph/viewArea.height;  
				break;
			// SHRINK_TO_FIT falls through into SHRINK_TO_WIDTH, so both height and width caps apply.
			case ViewArea.SHRINK_TO_FIT:
				z = Math.min(z, vph/viewArea.height);
			case ViewArea.SHRINK_TO_WIDTH:
				z = Math.min(z, vpw/viewArea.width);  
				break;
			case ViewArea.SHRINK_TO_HEIGHT:
				z = Math.min(z, vph/viewArea.height);
				break;
		}

		//enforce limits
		if (z < 0.25) {
			z = 0.25;
		} else if (z > 10.0) {
			z = 10.0;
		}

		double ox = -viewArea.originX;
		double oy = -viewArea.originY;

		switch(viewArea.alignTo) {
			case ViewArea.CENTER:
				// Anchors shift the offset in model units. With center anchor, an 800-pixel-wide
				// panel at zoom 2 adds 200.
				ox += vpw / (z * 2);
				oy += vph / (z * 2);
				break;
			case ViewArea.TOP_RIGHT:
				ox += vpw / z;
				break;
			case ViewArea.BOTTOM_LEFT:
				oy += vph / z;
				break;
			case ViewArea.BOTTOM_RIGHT:
				ox += vpw / z;
				oy += vph / z;
		}

		//do something if changed
		if (ox!=offsetX || oy!=offsetY || z!=zoom) {
			offsetX = ox;
			offsetY = oy;
			zoom = z;
			requestRedraw();
			//update the zoom controls
			presentation.getToolBar().updateState(true);
		}
	}

	@Override
	public void remove(Component c) {
		boolean requestFocus = c.isFocusOwner();
		super.remove(c);
		if (requestFocus)
			requestFocus();
	}

	@Override
	public void remove(int i) {
		boolean requestFocus = getComponent(i).isFocusOwner();
		super.remove(i);
		if (requestFocus)
			requestFocus();
	}

	public void componentResized(ComponentEvent e) {
		//request redraw from the render thread
		requestRedraw();
	}

	public void componentMoved(ComponentEvent e) {}

	public void componentHidden(ComponentEvent e) {}

	public void componentShown(ComponentEvent e) {}

	public void mouseWheelMoved(MouseWheelEvent e) {
		// The wheel zooms only while Ctrl is held; otherwise the event is ignored.
		if ((e.getModifiers() & MouseWheelEvent.CTRL_MASK) != MouseWheelEvent.CTRL_MASK)
			return;
		final int rotation = e.getWheelRotation();
		if (rotation > 0)
			presentation.zoomSteps(rotation, false);
		else
			presentation.zoomSteps(-rotation, true);
	}

	public void mousePressed(MouseEvent e) {
		// This compares references; getPoint returns a new Point, so the test is normally false.
		if (lastMousePoint == e.getPoint())
			return;
		lastMousePoint = e.getPoint();
	}

	public void mouseReleased(MouseEvent e) {
		// A release that ends a pan restores the cursor and does not open the popup menu.
		if (getCursor().equals(Presentation.moveCursor)) {
			setCursor(Presentation.defaultCursor);
			return;
		} else {
			// where the platform's popup trigger is the press (not the release), the right button's
			// release opens the menu as well
			if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e)) {
				final Experiment experiment = presentation.getExperiment();
				runItem.setEnabled(experiment.isCommandEnabled(Experiment.RUN));
				pauseItem.setEnabled(experiment.isCommandEnabled(Experiment.PAUSE));
				stopItem.setEnabled(experiment.isCommandEnabled(Experiment.STOP));
				vtItem.setSelected(!experiment.getEngine().getRealTimeMode());
				levelUpItem.setEnabled(presentable instanceof ActiveObject);
				fullScreenItem.setEnabled(presentation.getFrame() != null
						&& presentation.getFrame().isResizable());
				fullScreenItem.setSelected(presentation.isFullScreen());
				popupMenu.show((JPanel) e.getSource(), e.getX(), e.getY());
			}
		}
	}

	public void mouseClicked(MouseEvent e) {
		requestFocus();
		double x = e.getX() / zoom - offsetX;
		double y = e.getY() / zoom - offsetY;
		presentation.scheduleOffsets(x, y, e.getClickCount());
	}

	public void mouseEntered(MouseEvent e) {}

	public void mouseExited(MouseEvent e) {}

	public void mouseDragged(MouseEvent e) {
		if (lastMousePoint == e.getPoint())
			return;
		if (lastMousePoint != null) {
			// Only drags with the right button pan. The last point is still updated when panning
			// is off, so enabling it later does not cause a jump.
			if ((e.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) {
				if (!panningEnabled)
					return;
				if (!getCursor().equals(Presentation.moveCursor)) {
					setCursor(Presentation.moveCursor);
				}
				setOffsets(roundToTenth(offsetX + (e.getX() - lastMousePoint.getX()) / zoom),
						roundToTenth(offsetY + (e.getY() - lastMousePoint.getY()) / zoom));
			}
		}
		lastMousePoint = e.getPoint();
	}

	public void mouseMoved(MouseEvent e) {}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Rendering thread that periodically redraws the model animation.
	 */
	private final class RenderThread extends Thread {

		private boolean skipWait = false;

		boolean adaptiveManagement;
		double targetFrameRate;
		double balance;
		private long startTime;
		private long[] frameTimes;
		long frameCount;
		boolean wakeRequested;
		volatile boolean stopRequested;
		long lastModelTime;
		long lastPaintTime;

		RenderThread() {
			setName(Messages.renderThreadName);
			setDaemon(true);
			// Adaptive management is off only in application mode when the runtime is headless.
			// setFrameManagementAdaptive applies the same rule.
			adaptiveManagement = presentation != null && presentation.getMode() != Presentation.MODE_APPLICATION
					|| !ErrorReporter.isHeadlessMode();
			targetFrameRate = 20;
			balance = 2;
			startTime = 0;
			frameTimes = new long[50];
			frameCount = 0;
			wakeRequested = false;
			stopRequested = false;
			lastModelTime = 0;
			lastPaintTime = 0;
		}

		/** This constructor is needed for restarting the rendering thread after the pause */
		RenderThread(RenderThread previous) {
			// A Thread cannot be started twice, so a restart builds a new thread and copies the
			// previous one's settings and statistics. Stop and wake flags are not copied and start
			// as false.
			this();
			this.adaptiveManagement = previous.adaptiveManagement;
			this.targetFrameRate = previous.targetFrameRate;
			this.balance = previous.balance;
			this.startTime = previous.startTime;
			// Both arrays have length 50 from the default constructor, so the whole frame history
			// is copied.
			System.arraycopy(previous.frameTimes, 0, this.frameTimes, 0, this.frameTimes.length);
			this.frameCount = previous.frameCount;
			this.lastModelTime = previous.lastModelTime;
			this.lastPaintTime = previous.lastPaintTime;
		}

		@Override
		public final void run() {
			while (true) {
				// The state is read again on every pass, so a change of experiment state takes
				// effect from the next frame.
				switch (presentation.getExperiment().getState()) {
					case Experiment.RUNNING :
						break;
					case Experiment.PLEASE_WAIT :
						break;
					default :
						// Any state other than RUNNING or PLEASE_WAIT makes this iteration wait for an
						// explicit wake instead of a timed sleep, so in those states frames are
						// drawn only on request. The flag is also passed to setToolsVisible after
						// the frame.
						skipWait = true;
				}
				startTime = System.currentTimeMillis();
				renderFrame();
				presentation.setToolsVisible(skipWait);
				frameCount++;
				final long newTime = lastModelTime + lastPaintTime;
				// The first 10 frames are not recorded
				if (frameCount >= 10)
					frameTimes[(int) ((frameCount - 10) % frameTimes.length)] = newTime;
				// averageRenderTime is the average of the recorded frame times.
				final long averageRenderTime;
				if (frameCount >= 10) {
					// normal case
					long sum = 0;
					// Only slots already written are averaged. At frameCount 12 the slots 0 to 2
					// are filled, so statisticsLength is 3; from frameCount 59 on it stays at 50.
					final long statisticsLength = Math.min((long) frameTimes.length, frameCount - 9);
					for (int i = 0; i < statisticsLength; i++) {
						sum += frameTimes[i];
					}
					averageRenderTime = sum / statisticsLength;
				} else {
					// The first few frames are just assigned bogus average time of 20ms.
					averageRenderTime = 20;
				}

				// Dynamic frame rate management math
				final long waitTime;
				if (adaptiveManagement) {
					// Make sure minimum waiting time is 15 ms.
					waitTime = Math.max(15, startTime + (long) (averageRenderTime * (1 + balance))
							- System.currentTimeMillis());
				} else {
					// A fixed-rate wait. With targetFrameRate 20 the period is 50 ms; if rendering
					// took longer, waitTime is zero or negative and the next frame starts without
					// sleeping.
					waitTime = startTime + (long) (1000 / targetFrameRate) - System.currentTimeMillis();
				}

				if (skipWait) {
					try {
						synchronized (renderLock) {
							if (!wakeRequested && !stopRequested) {
								// With no wake or stop pending, the thread blocks here until
								// requestRedraw, a frame-management change or pauseRenderThread
								// notifies renderLock; there is no timeout, so an unnotified wait
								// lasts indefinitely.
								renderLock.wait();
							}
							// Stop is checked after the wait so that a pauseRenderThread notify
							// ends the loop and the thread terminates; restartRenderThread then
							// replaces it with a fresh thread.
							if (stopRequested) {
								break;
							}
							wakeRequested = false;
						}
					} catch (InterruptedException e) {}
					skipWait = false;
				} else if (waitTime > 0) {
					// Sleep until it's time to start next frame.
					try {
						synchronized (renderLock) {
							if (!wakeRequested && !stopRequested)
								renderLock.wait(waitTime);
							if (stopRequested)
								break;
							wakeRequested = false;
						}
					} catch (InterruptedException e) {}
				} else if (stopRequested) {
					break;
				}
			}
		}
	}

	private final class ZoomInAction extends AbstractAction {
		private static final long serialVersionUID = -1854629596770076842L;

		public final void actionPerformed(ActionEvent evt) {
			presentation.zoomSteps(1, true);
		}
	}

	private final class ZoomOutAction extends AbstractAction {
		private static final long serialVersionUID = -3220567312979375607L;

		public final void actionPerformed(ActionEvent evt) {
			presentation.zoomSteps(1, false);
		}
	}

	private final class GoHomeAction extends AbstractAction {
		private static final long serialVersionUID = 4718108446209708184L;

		public final void actionPerformed(ActionEvent evt) {
			presentation.goHome();
		}
	}

	private final class ExitFullScreenAction extends AbstractAction {
		private static final long serialVersionUID = -3460872035945797472L;

		public final void actionPerformed(ActionEvent evt) {
			presentation.setFullScreen(false);
		}
	}
}
