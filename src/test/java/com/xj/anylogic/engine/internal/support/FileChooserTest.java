/*
 * Tests FileChooser in both of its forms: the standard Swing JFileChooser inside a JDialog, and
 * its own ChooserDialog with a typed path, used when the Swing chooser's UI cannot be installed.
 * Each test posts showDialog to the event thread with show, waits for the dialog by polling,
 * drives it through onEdt and edt, and reads the result from the returned task, 0 when confirmed
 * and 1 when cancelled. ExtensionFileFilter's descriptions, matching and extension adding are
 * checked as well.
 */
package com.xj.anylogic.engine.internal.support;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicFileChooserUI;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileChooserTest {
	@TempDir
	File dir;

	/**
	 * Runs the callable on the event thread, waits at most 10 s and rethrows its own exception
	 * rather than the ExecutionException.
	 */
	static <T> T onEdt(Callable<T> call) throws Exception {
		FutureTask<T> future = new FutureTask<T>(call);
		SwingUtilities.invokeLater(future);
		try {
			return future.get(10, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			throw (Exception) e.getCause();
		}
	}

	static void edt(Runnable run) throws Exception {
		onEdt(() -> {
			run.run();
			return null;
		});
	}

	/** Shows the chooser modally on the event thread; the returned task ends when it closes. */
	static FutureTask<Integer> show(FileChooser chooser, boolean save) {
		// Posted with invokeLater, not waited for: the modal dialog keeps the event-thread call
		// from returning until it closes, and the test thread must stay free to drive it.
		FutureTask<Integer> shown = new FutureTask<Integer>(() -> chooser.showDialog(save, null));
		SwingUtilities.invokeLater(shown);
		return shown;
	}

	/**
	 * Polls every 20 ms, for up to 20 s, for a showing window of the given type, reading the
	 * window list on the event thread.
	 */
	static <T extends JDialog> T shownDialog(Class<T> type) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			for (Window w : onEdt(Window::getWindows)) {
				if (type.isInstance(w) && onEdt(w::isShowing)) {
					return type.cast(w);
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no dialog shown");
	}

	/**
	 * Depth-first search of the component tree; a null text matches any component of the type,
	 * otherwise the text of the JLabel or JButton must be equal.
	 */
	static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(type == JLabel.class ? ((JLabel) child).getText() : ((JButton) child).getText()))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Key-typed events carry the character and an undefined key code; pressed and released events
	 * carry the key code and CHAR_UNDEFINED, as KeyEvent requires.
	 */
	static void key(FileChooser.ChooserDialog dialog, int id, int code) throws Exception {
		JTextField field = dialog.getPathField();
		boolean typed = id == KeyEvent.KEY_TYPED;
		edt(() -> field.dispatchEvent(new KeyEvent(field, id, 0, 0, typed ? 0 : code, typed ? (char) code : KeyEvent.CHAR_UNDEFINED)));
	}

	@Test
	void swingChooserTakesTheFiltersAndTheChosenFilterNamesANewFile() throws Exception {
		FileChooser chooser = new FileChooser();
		ExtensionFileFilter csv = new ExtensionFileFilter("Tables", "csv");
		// Extensions are trimmed and lowercased, so " txt ,LOG " becomes *.txt and *.log in the
		// description checked below.
		ExtensionFileFilter text = new ExtensionFileFilter("Text", " txt ,LOG ");
		chooser.addFilter(csv);
		chooser.addFilter(text);
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileFilter(csv);
		chooser.setDialogTitle("Export");
		chooser.setCurrentDirectory(dir);
		FutureTask<Integer> shown = show(chooser, true);
		JDialog dialog = shownDialog(JDialog.class);
		// The Swing chooser is the first child of the dialog's content pane.
		JFileChooser swing = (JFileChooser) dialog.getContentPane().getComponent(0);
		assertEquals("Export", onEdt(dialog::getTitle));
		assertArrayEquals(new FileFilter[] { csv, text }, onEdt(swing::getChoosableFileFilters));
		assertSame(csv, onEdt(swing::getFileFilter));
		edt(() -> {
			// A name without an extension is approved; the chosen csv filter adds the extension
			// afterwards.
			swing.setSelectedFile(new File(dir, "report"));
			swing.approveSelection();
		});
		assertEquals(0, shown.get(20, TimeUnit.SECONDS));
		assertEquals("Tables (*.csv)", csv.getDescription());
		assertEquals("Text (*.txt, *.log)", text.getDescription());
		assertSame(csv, chooser.getFileFilter());
		// withExtension turns dir/report into dir/report.csv because the selected filter is csv.
		assertEquals(new File(dir, "report.csv"), ((ExtensionFileFilter) chooser.getFileFilter()).withExtension(chooser.getSelectedFile()));
		assertEquals(dir.getCanonicalFile(), chooser.getCurrentDirectory().getCanonicalFile());

		File existing = new File(dir, "old");
		Files.write(existing.toPath(), new byte[0]);
		// An existing file comes back as the same object, with no extension added.
		assertSame(existing, csv.withExtension(existing));
		// Extensions compare without case, so a.CSV is kept as it is; the two-extension text
		// filter leaves the bare name x unchanged.
		assertEquals(new File(dir, "a.CSV"), csv.withExtension(new File(dir, "a.CSV")));
		assertEquals(new File(dir, "a.txt"), text.withExtension(new File(dir, "a.txt")));
		assertEquals(new File(dir, "x"), text.withExtension(new File(dir, "x")));
		// Only the last extension counts: b.tar.log is accepted, a.csv.txt and a bare csv are not,
		// and the directory is accepted.
		assertTrue(csv.accept(new File(dir, "A.CSV")));
		assertTrue(text.accept(new File(dir, "b.tar.log")));
		assertFalse(csv.accept(new File(dir, "a.csv.txt")));
		assertFalse(csv.accept(new File(dir, "csv")));
		assertTrue(csv.accept(dir));
	}

	/** A file chooser look that cannot be installed: JFileChooser cannot be built. */
	public static class BrokenUI extends BasicFileChooserUI {
		public BrokenUI(JFileChooser chooser) {
			super(chooser);
		}

		/**
		 * UIManager builds the UI through this static createUI, so the JFileChooser constructor
		 * reaches installUI and fails.
		 */
		public static BrokenUI createUI(JComponent c) {
			return new BrokenUI((JFileChooser) c);
		}

		@Override
		public void installUI(JComponent c) {
			throw new IllegalStateException("no file chooser here");
		}
	}

	@Test
	void withoutSwingChooserTheTypedPathIsCheckedAndConfirmedOrCancelled() throws Exception {
		FileChooser chooser = new FileChooser();
		chooser.setCurrentDirectory(dir);
		// Registering the class under its own name lets UIManager find it; "FileChooserUI" then
		// points each new JFileChooser at BrokenUI.
		UIManager.put(BrokenUI.class.getName(), BrokenUI.class);
		UIManager.put("FileChooserUI", BrokenUI.class.getName());
		FutureTask<Integer> shown;
		FileChooser.ChooserDialog dialog;
		try {
			shown = show(chooser, true);
			dialog = shownDialog(FileChooser.ChooserDialog.class);
		} finally {
			// Reset once the dialog is showing, since the failed JFileChooser attempt has happened
			// by then, so later choosers get the regular UI.
			UIManager.put("FileChooserUI", null);
		}
		JLabel error = find(dialog, JLabel.class, Messages.fileChooserInvalidPath);
		JButton ok = find(dialog, JButton.class, Messages.saveButton);
		JButton cancel = find(dialog, JButton.class, Messages.cancel);
		assertEquals(Messages.saveDialogTitle, onEdt(dialog::getTitle));
		assertTrue(error.getIcon().getIconWidth() > 0);
		// the directory is given: a folder is no file to save, until a name is typed
		assertEquals(ErrorReporter.canonicalPathOf(dir) + File.separator, onEdt(dialog.getPathField()::getText));
		assertTrue(onEdt(error::isVisible));
		assertFalse(onEdt(ok::isEnabled));
		File typed = new File(dir, "new.als");
		// The path lacks its last letter; the typed 's' completes it and the release event
		// triggers the check.
		edt(() -> dialog.getPathField().setText(typed.getPath().substring(0, typed.getPath().length() - 1)));
		key(dialog, KeyEvent.KEY_TYPED, 's');
		key(dialog, KeyEvent.KEY_RELEASED, KeyEvent.VK_S);
		assertFalse(onEdt(error::isVisible));
		assertTrue(onEdt(ok::isEnabled));
		// Enter confirms like the Save button.
		key(dialog, KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER);
		assertEquals(0, shown.get(20, TimeUnit.SECONDS));
		assertEquals(typed, chooser.getSelectedFile());
		// The current directory becomes the typed file's folder, and no filter was set, so none is
		// reported.
		assertEquals(dir, chooser.getCurrentDirectory());
		assertNull(chooser.getFileFilter());

		// opening needs an existing file: Enter keeps the dialog, Esc cancels
		shown = show(chooser, false);
		// The dialog is reused: the ok, error and dialog references from the save run still drive
		// this open run.
		shownDialog(FileChooser.ChooserDialog.class);
		assertEquals(Messages.openButton, onEdt(ok::getText));
		assertTrue(onEdt(error::isVisible));
		// Enter on a path to a missing file leaves the dialog open; only Escape then returns 1.
		key(dialog, KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER);
		assertTrue(onEdt(dialog::isShowing));
		key(dialog, KeyEvent.KEY_PRESSED, KeyEvent.VK_ESCAPE);
		assertEquals(1, shown.get(20, TimeUnit.SECONDS));

		// once the file exists, the OK button opens it; the Cancel button closes without it
		Files.write(typed.toPath(), new byte[0]);
		shown = show(chooser, false);
		shownDialog(FileChooser.ChooserDialog.class);
		// A key release re-checks the path, which now names an existing file, and so enables the
		// button.
		key(dialog, KeyEvent.KEY_RELEASED, KeyEvent.VK_A);
		edt(ok::doClick);
		assertEquals(0, shown.get(20, TimeUnit.SECONDS));
		shown = show(chooser, false);
		shownDialog(FileChooser.ChooserDialog.class);
		edt(cancel::doClick);
		assertEquals(1, shown.get(20, TimeUnit.SECONDS));
	}
}
