/*
 * File picker control made of a read-only text field that shows a path and a browse button, both
 * placed in one panel that serves as the control's Swing component. Pressing the button opens a
 * FileChooser with the configured title, extension filters and open or save mode, writes the
 * chosen absolute path into the text field and queues the action. Before the action runs,
 * runAction copies the text into value, and action passes that to the owner with the control's id
 * and index. setValue changes the path from code and, by default, suppresses the action. Both
 * constructors throw when a check on the engine's flags fails.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.ErrorReporter;
import com.xj.anylogic.engine.internal.support.ExtensionFileFilter;
import com.xj.anylogic.engine.internal.support.FileChooser;
import com.xj.anylogic.engine.internal.support.Flags;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class ShapeFileChooser extends ShapeControl 
                              implements ActionListener {
   private static final long serialVersionUID = -308716378090717778L;
   
   public static final int TYPE_OPEN = 0;
   public static final int TYPE_SAVE = 1;

   private final String dialogTitle;
   private final int chooserType;
   /**
    * Each row supplies the two arguments of one ExtensionFileFilter.
    */
   private final String[][] filters;
   
   private javax.swing.JTextField textField = new javax.swing.JTextField();
   private javax.swing.JButton browseButton = new javax.swing.JButton("...");
   
      
   /**
    * The wrapper panel re-lays out its children whenever its bounds change, because the manager
    * only calls setBounds on it, and it passes its enabled state down to the text field and the
    * button.
    */
   private JPanel panel = new JPanel(new BorderLayout()) {
      private static final long serialVersionUID = 2430256339117695993L;
      private ShapeFileChooser chooser;
      
      @Override
      public final void setBounds(int x, int y, int width, int height) {
         super.setBounds(x,y,width,height);
         validate();
      }
      
      public final void setEnabled(boolean b) {
         super.setEnabled(b);
         for(Component c : getComponents()) {
            c.setEnabled(b);
         }
      }

   };

   
   public ShapeFileChooser(Presentable owner,
         boolean clickable,
         int x, int y, int width, int height,
         Color fillColor,
         Color lineColor,
         Font font,
         String dialogTitle,
         int chooserType,
         String[][] filters) {
      super(owner, clickable, x, y, width, height);
      // Colors go onto the text field before setupComponents, which copies its opacity and
      // background onto the panel.
      applyBackground(textField, fillColor);
      applyForeground(textField, lineColor);
      textField.setFont(font);
      this.dialogTitle = dialogTitle;
      this.chooserType = chooserType;
      this.filters = filters; 
      setupComponents();
      // the control is refused unless the engine's feature flags allow it
      if ((((Flags) this.presentable.getEngine().getVMethods()).flags & 0xc) == 0) {
            // The message names the concrete class; the stack trace is cut down to its last frame,
            // or left as is when it is empty.
            RuntimeException ex = new RuntimeException(String.format(Messages.CONTROL_NOT_AVAILABLE, 
                  getClass().getSimpleName()));
            StackTraceElement[] stack = ex.getStackTrace();
            ex.setStackTrace(stack.length > 0? new StackTraceElement[] {stack[stack.length - 1]} : stack);
            throw ex;
        }       
   }

   public void action() {
      presentable.executeShapeControlAction(id, index, value);
   }
   
   @Override
   public javax.swing.JComponent getJComponent() {
      return panel;
   }
   
   private void setupComponents() {
      textField.setEditable(false); 
      browseButton.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
      browseButton.addActionListener(this);
      
      // Opacity is copied only when the text field became transparent through an alpha-0 fill
      // color.
      if(!textField.isOpaque())
         panel.setOpaque(textField.isOpaque());
      panel.setBackground(textField.getBackground());
      
      panel.add(textField, BorderLayout.CENTER);
      panel.add(browseButton, BorderLayout.EAST);
   }
   
   @Override
   public void setValueToDefault() {
       setValue( presentable.getShapeControlDefaultValueString( id, index ) );
   }
   
   public void setValue(String path) {
    setValue(path, false);   
   }
   
   /**
    * With safe false, silent is set, so queueAction does nothing; with safe true, the action runs
    * at once on this thread because updatingValue is set. Both flags are cleared afterwards, and a
    * null path clears the field.
    */
   public void setValue(String path, boolean safe) {
      silent = !safe;
      updatingValue = true;
      if(path != null) {
         textField.setText(path);
      }else {
         textField.setText("");
      }
      queueAction();
      updatingValue = false;
      silent = false;
   }
   
   public String getValue() {
      return textField.getText();
   }
   

   /**
    * Snapshot of the text field taken in runAction and passed on by action; it stays null until
    * the first action runs.
    */
   public String value;
    /*package*/ ShapeFileChooser(Presentable owner, int id, int index)
   {
      super(owner, id, index);
      applyBackground(textField, owner.getShapeFillColor(id, index));
      applyForeground(textField, owner.getShapeLineColor(id, index));
      textField.setFont(owner.getShapeFont(id, index));
    // The title and mode come from the owner's shape data, and the title goes through
    // sanitizeFileName.
    dialogTitle = ErrorReporter.sanitizeFileName(owner.getShapeText(id, index));
    
      chooserType = owner.getShapeControlType(id, index);
      
      filters = owner.getShapeControlTexts2D(id, index);
      setupComponents();  
      // Applies the owner's default path silently, so no action fires during construction.
      setValueToDefault();  
      // the control is refused unless the engine's feature flags allow it
      if ((((Flags) this.presentable.getEngine().getVMethods()).flags & 0xc) == 0) {
            RuntimeException ex = new RuntimeException(String.format(Messages.CONTROL_NOT_AVAILABLE, 
                  getClass().getSimpleName()));
            StackTraceElement[] stack = ex.getStackTrace();
            ex.setStackTrace(stack.length > 0? new StackTraceElement[] {stack[stack.length - 1]} : stack);
            throw ex;
        }       
   }

    @Override
    /*package*/ final void runAction() {
      // Takes the snapshot before the action runs, whichever path led to runAction.
      value = getValue();
        super.runAction();
   }
   
   public void actionPerformed(ActionEvent e) {
      FileChooser fc = new FileChooser();
      fc.title = dialogTitle;
      java.io.File currentFile = new File(getValue());
      // When the file does not exist, neither a file nor a filter is preselected.
      if(!currentFile.exists()) {
         currentFile = null;
      }
      
      ExtensionFileFilter selectedFilter = null;
      for(int i = 0; i < filters.length; ++i) {
         ExtensionFileFilter filter = new ExtensionFileFilter(filters[i][0], filters[i][1]);
         fc.addFilter(filter);
         // When several filters accept the current file, the last one wins; with two accepting
         // filters, the second is preselected.
         if(currentFile != null)
            if(filter.accept(currentFile))
                selectedFilter = filter;
      }

      fc.setAcceptAllFileFilterUsed(false);
      if(selectedFilter != null) {
          fc.selectedFilter = selectedFilter;
      }
      if(currentFile != null)
         fc.selectedFile = currentFile;

      int returnVal;
      // Only TYPE_OPEN opens an open dialog; any other type value opens a save dialog, but the
      // extension is added only for TYPE_SAVE.
      if(chooserType == TYPE_OPEN) {
         returnVal = fc.showDialog(false, getJComponent()); 
      } else {
         returnVal = fc.showDialog(true, getJComponent());
      }
      
      // Only a return value of 0 updates the field and queues the action.
      if(returnVal == 0) {
         java.io.File file = fc.getSelectedFile();
         
         if(chooserType == TYPE_SAVE) {  
             if(fc.getFileFilter() instanceof ExtensionFileFilter) {
                 ExtensionFileFilter filter = (ExtensionFileFilter) fc.getFileFilter();
                 // In save mode the file gets the chosen filter's extension through withExtension.
                 file = filter.withExtension(file);
             }
         }

         textField.setText(file.getAbsolutePath());
         // Neither flag is set here, so the action goes through the engine's queue.
         queueAction();
      }
   }
   
}
