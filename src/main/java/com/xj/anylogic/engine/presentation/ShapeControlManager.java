/*
 * Tracks the Swing-backed controls shown on one panel and keeps the panel's child components in
 * step with them. A confirmation pass has three steps: unconfirmAll clears every control's
 * confirmed flag, confirmControl marks each control that is still present and creates it from its
 * owner's shape type when no match exists, and syncComponents then drops controls left unconfirmed
 * and adds components for new ones. Controls are looked up by owner, id and list index. Control
 * actions can also be queued from here onto the engine's action queue.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.analysis.Chart;
import com.xj.anylogic.engine.internal.support.Messages;

import java.util.ArrayList;

import javax.swing.JComponent;

public class ShapeControlManager {
   Panel panel;
   ArrayList<ShapeControl> controls = new ArrayList<ShapeControl>();

   /**
    * Does nothing when no control matches the owner, id and index.
    */
   public void setControlValueToDefalt(Presentable source, int id, int listIndex) {
         ShapeControl control = findControl(source, id, listIndex);
         if (control == null) {
            return;
         }
         
         control.setValueToDefault();
   }
   
   
   /**
    * A linear scan that returns the first match or null, so lookup cost grows with the number of
    * controls on the panel.
    */
   public ShapeControl findControl(Presentable source, int id, int listIndex) {
      for(ShapeControl control : controls) 
         if(control.matches(source, id, listIndex))
            return control;
      return null;
   }
   
   ShapeControlManager(Panel panel) {
      this.panel = panel;
   }
   
      
   /*package*/ final void unconfirmAll() {
      for(ShapeControl c : controls)
         c.setConfirmed(false);
   }
   
   /*package*/ final void syncComponents() {
      int count = controls.size();
      // Walks backwards so that removing an element does not shift the elements still to be
      // visited.
      for(int i=count-1; i >= 0; --i) {
         ShapeControl control = controls.get(i);
         if(!control.isConfirmed()) {
            // An unconfirmed control loses both its list entry and its panel component;
            // componentAdded is cleared so the control can be added again later.
            controls.remove(control);
            panel.remove(control.getJComponent());
            control.setComponentAdded(false);
         } else if(!control.isComponentAdded()) {
            panel.add(control.getJComponent());
            // The panel has no layout manager: the component (a chart's legend) is laid out now.
            control.getJComponent().validate();
            control.setComponentAdded(true);
         }
      }
   }
   
   public void confirmControl(Presentable source, int id, int listIndex,
           int x, int y, int width, int height) {
   
      // The shape type code picks the control class, for example 15 builds a ShapeSlider and 28 a
      // ShapeListBox; an unlisted code throws before anything is added to the list.
      int shapeType = source.getShapeType(id);
      ShapeControl control = findControl(source, id, listIndex);
      if(control == null) {
         switch(shapeType) {
            case 12:
               control = new ShapeButton(source, id, listIndex);
               break;
            case 13:
               control = new ShapeCheckBox(source, id, listIndex);
               break;
            case 14:
               control = new ShapeRadioButtonGroup(source, id, listIndex);
               break;
            case 15:
               control = new ShapeSlider(source, id, listIndex);
               break;
            case 16:
               control = new ShapeTextField(source, id, listIndex);
               break;
            case 17:
               control = new ShapeComboBox(source, id, listIndex);
               break;
            case 28:
               control = new ShapeListBox(source, id, listIndex);
               break;
            case 26:
               control = new com.xj.anylogic.engine.analysis.Histogram(source, id, listIndex);
               break;
            case 27:
               control = new com.xj.anylogic.engine.analysis.Histogram2D(source, id, listIndex);
               break;
            case 22:
               control = new com.xj.anylogic.engine.analysis.Plot(source, id, listIndex);
               break;
            case 23:
               control = new com.xj.anylogic.engine.analysis.TimePlot(source, id, listIndex);
               break;
            case 21:
               control = new com.xj.anylogic.engine.analysis.BarChart(source, id, listIndex);
               break;
            case 20:
               control = new com.xj.anylogic.engine.analysis.PieChart(source, id, listIndex);
               break;
            case 19:
               control = new com.xj.anylogic.engine.analysis.StackChart(source, id, listIndex);
               break;
            case 24:
               control = new com.xj.anylogic.engine.analysis.TimeStackChart(source, id, listIndex);
               break;
            case 25:
               control = new com.xj.anylogic.engine.analysis.TimeColorChart(source, id, listIndex);
               break;
            case 29:
               control = new ShapeFileChooser(source, id, listIndex);
               break;
            case 30:
               control = new ShapeProgressBar(source, id, listIndex);
               break; 
            default:
               throw new RuntimeException(String.format(Messages.UNKNOWN_CONTROL_TYPE,shapeType)); 
         }
         controls.add(control);
      } else {
         // A control already confirmed in this pass returns early, so repeated calls do not reset
         // its bounds or enabled state or call update again.
         if(control.isConfirmed())
            return;
      }
      
      control.setConfirmed(true);
      JComponent comp = control.getJComponent();
      // Bounds and enabled state are written only when they differ from the component's current
      // values.
      if ((comp.getX() != x) || (comp.getY() != y) || (comp.getWidth() != width) || (comp.getHeight() != height))
         comp.setBounds(x, y, width, height);
      boolean isEnabled = source.isShapeControlEnabled(id, listIndex);
      if (comp.isEnabled() != isEnabled)
          comp.setEnabled(isEnabled);

      // update lets the subclass pull fresh data from its owner after it has been positioned.
      control.update();
   }
   
   /**
    * Variant for controls built by the caller: it lists the control if it is not yet listed, never
    * returns early, and refreshes charts instead of calling update.
    */
   public void confirmControl(ShapeControl control,
           int x, int y, int width, int height) {
      if(!controls.contains(control)) {
         controls.add(control);
      }
      
      control.setConfirmed(true);
      JComponent comp = control.getJComponent();
      if ((comp.getX() != x) || (comp.getY() != y) || (comp.getWidth() != width) || (comp.getHeight() != height))
         comp.setBounds(x, y, width, height);

      if (control instanceof Chart)
         ((Chart) control).refresh();
   }
   
   /*package*/ final void queueControlAction(ShapeControl control) {
      // Unlike ShapeControl.queueAction, this ignores the silent and updatingValue flags and
      // always enqueues.
      Engine engine = panel.getPresentation().getExperiment().getEngine();
      engine.mutexModelActionQueue.execute( new ModelActionTask(this,
                                                                engine,
                                                                control) );
   }
}
