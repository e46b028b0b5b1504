/*
 * Base type for presentation shapes backed by a Swing component, such as buttons, sliders and
 * charts. It keeps the owning Presentable, the id and index that identify the control within that
 * owner, its size, and hit testing of a rotated, scaled rectangle in local coordinates. User
 * actions go through queueAction, which either runs them at once or hands a ModelActionTask to the
 * engine's action queue; runAction calls the subclass's action and then notifies an ActiveObject
 * owner. ShapeControlManager reads and writes the confirmed and componentAdded flags to decide
 * which components stay on the panel.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.DrawingSupport;
import com.xj.anylogic.engine.internal.support.Destroyable;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;

public abstract class ShapeControl extends Shape implements Destroyable {
   
   private static final long serialVersionUID = -6664736475155082359L;

   public static final int TYPE_DOUBLE = 0;
   public static final int TYPE_INT = 1;
   public static final int TYPE_STRING = 2;
   
   public transient Presentable presentable;
   private transient boolean confirmed;
   private transient boolean componentAdded;
   
   /**
    * id and index identify the control inside its owner for the manager's matches lookups; the
    * constructor with explicit geometry uses -1 and 0.
    */
   public final int id, index;
   public double width;
   public double height;
   
   /**
    * updatingValue makes queueAction run the action at once on the calling thread; silent makes
    * queueAction do nothing at all.
    */
   protected transient boolean updatingValue;
   protected transient boolean silent;
   
   public abstract void action();
   public abstract javax.swing.JComponent getJComponent();

   public void setEnabled(boolean b) {
    getJComponent().setEnabled(b);
   }
   
   public boolean isEnabled() {
    return getJComponent().isEnabled();
   }
   
   public void setValueToDefault() { /* override in child controls */ };
   
   public void setWidth(double width) { this.width = width; }
   public double getWidth() { return width; }

   public void setHeight(double height) { this.height = height; }
   public double getHeight() { return height; } 

   /**
    * Constructor for controls built directly with explicit geometry; confirmed stays false until a
    * manager confirms the control.
    */
   public ShapeControl(Presentable owner,
         boolean clickable,
         int x, int y, int width, int height) {
      componentAdded = false;
      updatingValue = false;
      silent = false;
      this.id = -1;
      this.index = 0;
      this.presentable = owner;
      this.clickable = clickable;
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }
   
   /**
    * Constructor used by ShapeControlManager.confirmControl; the geometry is set later by its
    * setBounds call, and confirmed starts true.
    */
   public ShapeControl(Presentable owner, int id, int index) {
      componentAdded = false;
      updatingValue = false;
      silent = false;
      this.presentable = owner;
      this.id = id;
      this.index = index;
      this.confirmed = true;
   }

    /*package*/ void queueAction() {
      // silent is checked before updatingValue, so a value change marked silent never fires the
      // action even while updating.
      if(silent)
         return;
      if(updatingValue) {
         runAction();
      } else {
         ShapeControlManager manager = presentable.getShapeControlManager();
         Panel panel = manager.panel;
         Engine engine = panel.getPresentation().getExperiment().getEngine(); 
         // Otherwise the action runs later on the engine's queue, under the model locks that
         // ModelActionTask takes.
         engine.mutexModelActionQueue.execute( new ModelActionTask(manager,
                                                                   engine,
                                                                   this) );
      }
      
   }
    /*package*/ void runAction() {
        action();
        Presentable presentable = getPresentable();
        if (presentable instanceof ActiveObject) 
           ((ActiveObject) presentable).onChange();
   }

   /*package*/ final void setConfirmed(boolean b) { confirmed = b; }
   /*package*/ final boolean isConfirmed() { return confirmed; }
   /*package*/ final void setComponentAdded(boolean b) { componentAdded = b; }
   /*package*/ final boolean isComponentAdded() { return componentAdded; }
   
   @Override
   public boolean onClickAt(double x, double y, boolean toggle) {
      if(!canHandleClick(toggle))
         return false;
      // Converts the click into the control's unrotated, unscaled frame, where the control is the
      // rectangle from (0,0) to (width,height).
      double dx = DrawingSupport.toLocalX(x, y, this.x, this.y, rotation, this.scaleX);
      double dy = DrawingSupport.toLocalY(x, y, this.x, this.y, rotation, this.scaleY);      
         
      if(DrawingSupport.rectangleContains(dx, dy, width, height))
         return onClick(dx, dy);
      return false;
   }

   @Override
   public boolean contains(double x, double y) {
      double dx = DrawingSupport.toLocalX(x, y, this.x, this.y, rotation, this.scaleX);
      double dy = DrawingSupport.toLocalY(x, y, this.x, this.y, rotation, this.scaleY);      
         
      return DrawingSupport.rectangleContains(dx, dy, width, height);
   }
   
    /*package*/ final boolean matches(Presentable source, int id,int index) {
      // The owner is compared by identity, not by equals.
      return source == presentable && id == this.id && index == this.index;
   }
    
    @Override
    public Presentable getPresentable() {
        return presentable;
    }
    
    @Override
    public void restoreOwner(Object owner) {
        // A Presentable becomes the owner; any other owner type goes to Shape's handling.
        if (owner instanceof Presentable)
            this.presentable = (Presentable) owner;
        else
            super.restoreOwner(owner);
    }
   
   public void update() { /* override in child controls */ }
   
   @Override
   public void draw(Panel panel, Graphics2D g, AffineTransform tr, boolean printing) {
      if (!isRenderable(printing)) return;
      DrawingSupport.drawControl(panel, g, tr, this);
   }

   static void applyBackground(JComponent comp, Color color) {
    // CONTROL_DEFAULT is a sentinel, compared by reference, that leaves the component's
    // look-and-feel background untouched. A fully transparent color (alpha 0) makes the component
    // non-opaque instead of setting the color; null only trips the assertion when assertions are
    // enabled and is otherwise ignored.
    if (color == UtilitiesColor.CONTROL_DEFAULT) {
        return;   
    }
    if (color != null) {
          if (color.getAlpha() == 0) {
              comp.setOpaque(false);
          }
          else {
              comp.setBackground(color);
          }
    }
    else
        assert false : "Background color of control cannot be null";
   }
   
   static void applyForeground(JComponent comp, Color color) {
        if (color == UtilitiesColor.CONTROL_DEFAULT) {
            return;   
        }
        // With assertions disabled, a null color reaches setForeground.
        assert color != null : "Foreground color of control cannot be null";
        comp.setForeground(color);
   }

   
   @Override
   protected Shape cloneWithGroup(ShapeGroup dstParent) {
       // Controls cannot be copied as part of a group clone; the single-shape clone below
       // delegates to Shape.
       throw new UnsupportedOperationException(Messages.CONTROL_CLONE_NOT_SUPPORTED);
   }
   
   @Override
   public Shape clone() {
       return super.clone();
   }
   
}
