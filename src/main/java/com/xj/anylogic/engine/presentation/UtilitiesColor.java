package com.xj.anylogic.engine.presentation;

import java.awt.Color;

/**
 * Named colours used by shapes, controls and the presentation.
 */
public final class UtilitiesColor {

    /**
     * Marker meaning "keep the component's own look-and-feel colour". It is a distinct instance and
     * is compared by reference, so its value is never painted.
     */
    public static final Color CONTROL_DEFAULT = new Color(212, 208, 200);

    /**
     * Each constant is its own instance, so none is == to the java.awt.Color of the same value.
     * Compare colours with equals.
     */
    public static final Color BLACK = new Color(0, 0, 0);
    /**
     * Lower-case alias holding the same instance as BLACK.
     */
    public static final Color black = BLACK;
    public static final Color DARK_BLUE = new Color(0, 0, 139);
    public static final Color GAINSBORO = new Color(220, 220, 220);
    public static final Color GOLD = new Color(255, 215, 0);
    public static final Color GRAY = new Color(128, 128, 128);
    public static final Color lightCoral = new Color(240, 128, 128);
    public static final Color LIME_GREEN = new Color(50, 205, 50);
    public static final Color MEDIUM_BLUE = new Color(0, 0, 205);
    public static final Color RED = new Color(255, 0, 0);
    public static final Color ROYAL_BLUE = new Color(65, 105, 225);
    public static final Color WHITE = new Color(255, 255, 255);
    public static final Color WHITE_SMOKE = new Color(245, 245, 245);
    public static final Color YELLOW = new Color(255, 255, 0);

    /**
     * Constants only; no instances are made.
     */
    private UtilitiesColor() {
    }
}
