package com.xj.anylogic.engine.internal.presentation;

import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;

/**
 * Window placement helpers.
 */
public final class WindowUtils {

    private WindowUtils() {
    }

    /**
     * Shrinks the window to the usable area of a screen (without task bars) and moves it inside.
     *
     * @param window the window
     * @param screen the screen to fit; {@code null} means the window's own screen
     */
    public static void fitToScreen(Window window, GraphicsConfiguration screen) {
        GraphicsConfiguration gc = screen != null ? screen : window.getGraphicsConfiguration();
        Rectangle area = gc.getBounds();
        Insets insets = window.getToolkit().getScreenInsets(gc);
        // Turns the screen bounds into the usable area. For example, a 1920x1080 screen with a
        // 40-pixel bottom task bar gives 1920x1040 at y 0.
        area.x += insets.left;
        area.y += insets.top;
        area.width -= insets.left + insets.right;
        area.height -= insets.top + insets.bottom;

        Rectangle bounds = window.getBounds();
        // The size is shrunk first, so the position clamps below can always keep both edges inside
        // the area.
        bounds.width = Math.min(bounds.width, area.width);
        bounds.height = Math.min(bounds.height, area.height);
        // Pulls the right edge back inside, then the left edge; the left edge wins if both cannot
        // hold.
        bounds.x = Math.max(area.x, Math.min(bounds.x, area.x + area.width - bounds.width));
        bounds.y = Math.max(area.y, Math.min(bounds.y, area.y + area.height - bounds.height));
        window.setBounds(bounds);
    }
}
