/*
 * Runs a control's action on the engine's action queue while holding the model write and read
 * locks, then refreshes the presentation on the Swing event thread. Actions of controls whose
 * owner chain of active objects does not reach the engine root are dropped. A failure is printed
 * and then shown in an error dialog before the refresh.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.internal.support.ErrorReporter;
import com.xj.anylogic.engine.internal.support.Messages;

import javax.swing.SwingUtilities;

final class ModelActionTask implements Runnable {
   final ShapeControlManager manager;
   private final Engine engine;
   private final ShapeControl control;
   
   ModelActionTask(ShapeControlManager manager,
                   Engine engine,
                   ShapeControl control) {
      this.manager = manager;
      this.engine = engine;
      this.control = control;
   }
   
   public final void run() {
      Throwable error = null;
      try {
         // The ownership check and the action both run inside both model locks, taken write first
         // and then read.
         synchronized(engine.mutexModelWrite) {
            synchronized(engine.mutexModelRead) {
                if (control.getPresentable() instanceof ActiveObject) {
                    ActiveObject activeObject = (ActiveObject) control.getPresentable();
                    // Climbs to the topmost owner; a control on an object that is not under the
                    // engine's root is ignored, and this early return also skips the refresh
                    // below.
                    while (activeObject.getOwner() != null)
                        activeObject = activeObject.getOwner();
                    if (activeObject != engine.getRoot())
                        return;
                }

                control.runAction();
            }
         }
      }catch(Throwable ex) {
          error = ex;
         ErrorReporter.rethrowThreadDeath(ex);
         ex.printStackTrace();
      }
      
      // The message is built before handing off, so the Swing runnable only captures a final
      // string; null means no dialog, only a refresh.
      final String message = error != null? ErrorReporter.describeChain(error) : null;
      SwingUtilities.invokeLater(new Runnable() {
         public final void run() {
          if (message != null)
              manager.panel.getPresentation().
                 showErrorDialog(message, Messages.ACTION_ERROR_TITLE);
         
          manager.panel.getPresentation().refresh();
         }
      });
   }
}
