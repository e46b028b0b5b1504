package com.xj.anylogic.engine.presentation;

import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.JFrame;

/**
 * The frame of a presentation in application mode. Its icon is the presentation's frame icon,
 * set in the constructor; closing the window closes the presentation.
 */
public class IconLockedFrame extends JFrame {

	private static final long serialVersionUID = 4907455377213187541L;

	public IconLockedFrame(final Presentation presentation, String title) {
		super(title);
		// This goes through super because the overrides below ignore every later call, so the
		// constructor is the only place that sets the icon.
		super.setIconImages(Collections.singletonList(presentation.frameIcon.getImage()));
		// Swing does not hide the window on close; the listener hands the close to the
		// presentation instead.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				presentation.close();
			}
		});
	}

	@Override
	public void setIconImage(Image image) {
		// does nothing: the icon is set in the constructor
	}

	@Override
	public void setIconImages(List<? extends Image> icons) {
		// does nothing: the icon is set in the constructor
	}
}
