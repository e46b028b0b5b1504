package com.xj.anylogic.engine.internal.support;

import com.xj.anylogic.engine.presentation.Presentation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;

/**
 * File chooser that uses {@link JFileChooser} and falls back to a simple path dialog when it fails.
 */
public final class FileChooser
{
	/**
	 * Copies of the JFileChooser result codes, so the fallback dialog returns the same values
	 * callers test against.
	 */
	private static int approveOption = JFileChooser.APPROVE_OPTION;
	private static int cancelOption = JFileChooser.CANCEL_OPTION;
	private static int errorOption = JFileChooser.ERROR_OPTION;
	
// -----------------------------------------------------------------------------------------------------------------
	private JFileChooser swingChooser;
	private ChooserDialog dialog;
	
	public String title;
	/**
	 * Filters are kept here and re-applied on each show, since the Swing chooser's list is reset
	 * first.
	 */
	private List<FileFilter> filters = new ArrayList<FileFilter>(1);
	/**
	 * Boxed so that null means "never set" and the chooser's own default is left alone.
	 */
	private Boolean acceptAllFilterUsed;
	public FileFilter selectedFilter;
	public File currentDirectory;
	public File selectedFile;

// -----------------------------------------------------------------------------------------------------------------
	/**
	 * Sets the string that goes in the chooser window's title bar.
	 * 
	 * @param title  the new <code>String</code> for the title bar
	 */
	public final void setDialogTitle(String title)
	{
		this.title = title;
	}
	
// -----------------------------------------------------------------------------------------------------------------
	/**
	 * Adds a filter to the list of user choosable file filters.
	 *
	 * @param filter the filter to add to the choosable file
	 *               filter list
	 */
	public final void addFilter(ExtensionFileFilter filter)
	{
		filters.add(filter);
	}
	
	/**
	 * Removes all added file filters.
	 */
	private void clearFilters()
	{
		filters.clear();
	}
	
// -----------------------------------------------------------------------------------------------------------------
	/**
	 * Determines whether the <code>AcceptAll FileFilter</code> is used
	 * as an available choice in the choosable filter list.
	 */
	public final void setAcceptAllFileFilterUsed(boolean enabled)
	{
		acceptAllFilterUsed = enabled;
	}
	
// -----------------------------------------------------------------------------------------------------------------
	/**
	 * Sets the file filter used in the {@link #selectedFilter} property.
	 */
	public final void setFileFilter(ExtensionFileFilter filter)
	{
		selectedFilter = filter;
	}

	
// -----------------------------------------------------------------------------------------------------------------
	/**
	 * Sets the current directory.
	 */
	public final void setCurrentDirectory( File directory )
	{
		currentDirectory = directory; 
	}
	
	/**
	 * Sets the selected file.
	 */
	public final void setSelectedFile( File file) 
	{
		selectedFile = file;  
	}

	
// -----------------------------------------------------------------------------------------------------------------
	/**
	 * Pops up a "Save File" file chooser dialog
	 */
	public final int showSaveDialog(Component parent) 
	{
		return showDialog( true, parent);
	}

	/**
	 * Pops up an "Open File" file chooser dialog. 
	 */
	public final int showOpenDialog(Component parent) 
	{
	 	return showDialog( false, parent);
	}


	/**
	 * Pops up the file chooser dialog; uses the fallback dialog once JFileChooser has failed.
	 */
	public int showDialog(boolean saveMode, Component parent) 
	{
		// Can try to use JFileChooser?
		 if (this.dialog == null)
		 try
		 {
			 // Skipped for good once the fallback dialog exists, because that field is never
			 // cleared.
			 JFileChooser fileChooser = null;

					if (swingChooser == null) swingChooser = new JFileChooser();

			 		fileChooser = swingChooser;
			 
					// Main options.
					if (title != null) fileChooser.setDialogTitle(title);
					
					// Filters.
					fileChooser.resetChoosableFileFilters();
					for (FileFilter filter : filters)
						fileChooser.addChoosableFileFilter(filter);
					
					if (acceptAllFilterUsed != null)
						fileChooser.setAcceptAllFileFilterUsed(acceptAllFilterUsed.booleanValue());
					
					if (selectedFilter != null)
						fileChooser.setFileFilter(selectedFilter);
					
					if (currentDirectory != null)
						fileChooser.setCurrentDirectory( currentDirectory );
					
					if (selectedFile != null)
						fileChooser.setSelectedFile(selectedFile);
					
					// Do run.
					return saveMode?
						fileChooser.showSaveDialog(parent) : fileChooser.showOpenDialog(parent);
		 }
		 catch (Exception e)
		 {
			 // Dropping the chooser makes the getters fall back to the stored fields until the
			 // fallback dialog takes over.
			 swingChooser = null;
		 }

	// prepare dialog.
	if (dialog == null)
	{
		// Created once and reused; its existence marks JFileChooser as failed for all later calls.
		dialog = new ChooserDialog( JOptionPane.getFrameForComponent(parent) );
	}

	// Set given:
	// main - titles:
	if (title != null) dialog.applyTitle( title );

	// Paths.
	if (currentDirectory != null) dialog.setPath( currentDirectory );
	// The selected file overrides the directory text set just above, because setPath only writes
	// into an empty field.
	if (selectedFile != null) dialog.setPathText( selectedFile );

	// Do run.
	return dialog.showDialog( saveMode, parent );
}
	
// -----------------------------------------------------------------------------------------------------------------
	/**
	 * Returns the file filter of the chooser; <code>null</code> when the fallback dialog is used.
	 */
	public final FileFilter getFileFilter()
	{ 
		// The fallback dialog has no filter support, so no filter is reported.
		if (dialog != null) return null;
			else
				return swingChooser != null? swingChooser.getFileFilter() : selectedFilter;
	}

	/**
	 * Returns the selected file. 
	 * 
	 * @return the selected file
	 *
	 * @see #setSelectedFile
	 */
	public final File getSelectedFile()
	{ 
		if (dialog != null) return dialog.getSelectedFile();
		return swingChooser != null? swingChooser.getSelectedFile() : selectedFile;
	}

	/**
	 * Returns the current directory. 
	 * 
	 * @return the current directory
	 *
	 * @see #setCurrentDirectory
	 */
	public final File getCurrentDirectory()
	{
		// Derived from the typed path; a bare root path has no parent and gives null.
		if (dialog != null) return dialog.getSelectedFile().getParentFile();

		// Before any show, falls back to the stored directory and then to the selected file's
		// folder.
		return swingChooser != null?
					swingChooser.getCurrentDirectory() :
					currentDirectory != null? currentDirectory :
					selectedFile != null? selectedFile.getParentFile() :
					null;
	}

	/**
	 * Returns the string used to decorate the chooser's titlebar
	 * 
	 * @return the <code>String</code> containing
	 *         the dialog's title
	 */
	public final String getTitle()
	{
		if (dialog != null) return dialog.getTitle();
		return swingChooser != null? swingChooser.getDialogTitle() : title;
	}
	// -----------------------------------------------------------------------------------------------------------------


// -----------------------------------------------------------------------------------------------------------------
/**
 * Fallback dialog to type a file path.
 */
static final class ChooserDialog extends JDialog implements KeyListener, FocusListener
{
	private static final long serialVersionUID = 6754871860600835519L;

	private JPanel contentPanel;
	
	private JTextField pathField;
	private JLabel errorLabel;
	
	private JButton okButton;
	private JButton cancelButton;
	
	// Temporary internals:
	boolean approved = false;
	boolean saveMode;
	String dialogTitle;

	// -----------------------------------------------------------------------------------------------------------------
		
	public ChooserDialog(Frame owner)
	{
		// Modal, so setVisible in showDialog blocks until the dialog is closed.
		super(owner, true);
		
		createContentPanel();

		setContentPane(contentPanel);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		// Setup option buttons: on 'enter' and 'esc' keys.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), getCancelButton().getText());
		getRootPane().getActionMap().put(getCancelButton().getText(), getCancelButton().getAction());
		
		// The button text serves as the action key, so the two buttons need distinct labels.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), getOkButton().getText());
		getRootPane().getActionMap().put(getOkButton().getText(), getOkButton().getAction());
	}

	// -----------------------------------------------------------------------------------------------------------------
	private JPanel createContentPanel()
	{
		if (contentPanel == null) 
		{
			GridBagConstraints gbc = new GridBagConstraints();		
			
			// Create custom panel with message box and buttons.
			contentPanel = new JPanel( new BorderLayout(12, 12) );
			contentPanel.setBorder( BorderFactory.createEmptyBorder(10, 10, 10, 10) );
			JPanel updatePanel = new JPanel(new GridBagLayout());
			
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 0;
			gbc.weighty = 0;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridwidth = 2;
			// The platform note is added only when the platform code and both system properties
			// match; otherwise an empty string fills the placeholder.
			updatePanel.add( new JLabel(String.format(Messages.fileChooserHeader, 
					(ErrorReporter.detectCode() == 123 &&
				 	System.getProperty(new StringDecoder(new long[]{6885309669595354866L,-7300687222019646726L,7082583292605957477L}).toString()).startsWith(new StringDecoder(new long[]{2226210590019519698L,-2252119460631978722L}).toString()) &&
				 	System.getProperty(new StringDecoder(new long[]{-6120834433968095964L,-3834773283500661132L,-6036460308567726170L}).toString()).startsWith(new StringDecoder(new long[]{-4777677645434569871L,-9071305502443632838L}).toString()))
					? 
					Messages.fileChooserPlatformNote : "")),
					gbc.clone());
			
			gbc.gridwidth = 1;
			gbc.gridy++;
			gbc.insets.top = 4;
			updatePanel.add( new JLabel(Messages.fileChooserPathLabel), gbc.clone());
			
			gbc.gridx++;
			gbc.weightx = 1;
			gbc.insets.left = 4;
			updatePanel.add( getPathField(), gbc.clone());
			
			gbc.gridx = 0;
			gbc.weightx = 0;
			gbc.gridwidth = 2;
			gbc.gridy++;
			gbc.insets.left = 0; 
			updatePanel.add( getErrorLabel(), gbc.clone() );
			
			gbc.gridy++;
			gbc.weighty = 1;
			// An empty filler row takes the spare vertical space so the rows above stay at the
			// top.
			updatePanel.add( new JPanel(), gbc.clone());
			
			// Wrapping the button grid in the north of a border layout keeps the buttons at their
			// preferred height.
			JPanel buttonsPanel = new JPanel( new GridLayout(2, 1, 8, 8) );
			buttonsPanel.add( getOkButton() );
			buttonsPanel.add( getCancelButton() );
			JPanel wrapPanel = new JPanel( new BorderLayout(0, 0) );
			wrapPanel.add( buttonsPanel, BorderLayout.NORTH );
			
			contentPanel.add( updatePanel, BorderLayout.CENTER );
			contentPanel.add( wrapPanel, BorderLayout.EAST );
		}
		
		return contentPanel;
	}


	// -----------------------------------------------------------------------------------------------------------------
	// Components to call from the dialog:
	JButton getOkButton()
	{
		if (okButton == null)
		{
			okButton = new JButton(new ApproveAction(this, Messages.ok));
		}
		return okButton;
	}
	
	private JButton getCancelButton()
	{
		if (cancelButton == null)
		{
			cancelButton = new JButton(new CancelAction(this, Messages.cancel));
		}
		return cancelButton;
	}

	
	JTextField getPathField() 
	{
		if (pathField == null)
		{
			pathField = new JTextField("");
			pathField.setColumns(40);
			// Each keystroke and focus loss revalidates, keeping the OK button state in step with
			// the text.
			pathField.addKeyListener(this);
			pathField.addFocusListener(this);
		}
		
		return pathField;
	}
	
	private JLabel getErrorLabel() 
	{
		if (errorLabel == null)
		{
			errorLabel = new JLabel(Messages.fileChooserInvalidPath, new ImageIcon( Presentation.class.getResource( "error.gif" ) ), SwingConstants.LEADING );
			errorLabel.setVisible(false);
		}
		return errorLabel;
	}
	

	// -----------------------------------------------------------------------------------------------------------------
	// key listener info:

	public final void keyPressed(KeyEvent ev)
	{
	}
	
	public final void keyReleased(KeyEvent ev)
	{
		validatePath();
	}
	
	public final void keyTyped(KeyEvent ev)
	{
		validatePath();
	}
	
	// and focus:
	
	public final void focusGained(FocusEvent ev)
	{
	}
	
	public final void focusLost(FocusEvent ev)
	{
		validatePath();
	}
	
	// -----------------------------------------------------------------------------------------------------------------
// and update and check when text selection changes:

	boolean validatePath()
	{
// check for proper values

		boolean validated = false; 
		try
		{
			// Check typed path:
			File source = new File( getPathField().getText());
			
			// For saving - not existing path allowed, else not; an empty path never.
			validated = source.getPath().length() > 0 && ! source.isDirectory() && (saveMode || source.exists());
		}
		catch (Exception e)
		{
		// not valid, even not accessible file
		}

// validate:
		getErrorLabel().setVisible( ! validated );
		// Disabling OK also blocks the Enter binding, which calls the same action.
		getOkButton().setEnabled( validated );
		
		return validated;
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	// Operations to edit the dialog state. Call when not opened modal dialog.
	
	public final void setPath(File file)
	{
		// Only fills an empty field, so any text already present, such as a selected file, is
		// kept.
		if (getPathField().getText().trim().length() == 0)
		{
			String path = ErrorReporter.canonicalPathOf( file );
			// A trailing separator marks the text as a directory, which validatePath rejects until
			// a file name is typed.
			if ( ! path.endsWith(File.separator)) path += File.separator;

			getPathField().setText( path );
		}
	}
	
	public final void setPathText(File file)
	{
		getPathField().setText(ErrorReporter.canonicalPathOf(file));
	}
	
	public final void applyTitle(String title)
	{
		dialogTitle = title;
		
		setTitle(dialogTitle);
	}

	// Actual dialog call:
	public final int showDialog(boolean save, Component parent)
	{
		// Setup.
		this.saveMode = save;

		// Open.
		approved = false;
		this.setTitle( dialogTitle != null? dialogTitle :
			 (save ? Messages.saveDialogTitle : Messages.openDialogTitle));
		getOkButton().setText( save ? Messages.saveButton : Messages.openButton);
		pack();

		// And run modal.
		setLocationRelativeTo( parent );
		// Runs before the dialog is shown so the initial OK state matches the prefilled path.
		validatePath();
		setVisible( true);
		// Reached only after the modal dialog closes; disposing via either button or the close box
		// ends the wait.
		return approved ? approveOption : cancelOption;
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Information after finishing:

	public final File getSelectedFile()
	{ 
		// Builds a file from the current text even if the dialog was cancelled or the text is
		// empty.
		return new File(getPathField().getText());
	}

}

}
