package com.xj.anylogic.engine.internal.presentation;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.RoundRectangle2D;

/**
 * Fonts and per-thread render helpers shared by the presentation, the charts and the overlays.
 */
public final class PresentationStyle {

    private static final Font DEFAULT_FONT = new Font(Font.DIALOG, Font.PLAIN, 11);

    /** Font of the value labels in an inspection window's small plot. */
    public static Font legendFont;
    /** Font of the value text in an inspection window. */
    public static Font textFont;
    /** Font of an inspection window's title. */
    public static Font titleFont;
    /** Font of the error banner the panel draws when rendering fails. */
    public static Font messageFont;

    static {
        // Static initializers run in text order, so DEFAULT_FONT is already set when the fonts are
        // derived from it here.
        setDefaultFonts();
    }

    /** Anti-aliased context with fractional metrics, for measuring text off screen. */
    public static final ThreadLocal<FontRenderContext> fontRenderContext =
            ThreadLocal.withInitial(() -> new FontRenderContext(null, true, true));

    /** Scratch shape, reused by painting code on the same thread. */
    public static final ThreadLocal<RoundRectangle2D.Double> roundRectangle =
            ThreadLocal.withInitial(RoundRectangle2D.Double::new);

    private PresentationStyle() {
    }

    /** Returns the presentation default font. */
    public static Font getDefaultFont() {
        return DEFAULT_FONT;
    }

    /** Returns the presentation default font with the given size. */
    public static Font getDefaultFont(int size) {
        // The float cast matters: deriveFont(int) sets the style, not the size. For example, 14
        // gives a 14-point plain Dialog font.
        return DEFAULT_FONT.deriveFont((float) size);
    }

    /**
     * Sets the public font fields back to their defaults (model code may have replaced them).
     */
    public static void setDefaultFonts() {
        legendFont = DEFAULT_FONT.deriveFont(9f);
        // A new monospaced font, not derived from DEFAULT_FONT, so its family differs from the
        // other three.
        textFont = new Font(Font.MONOSPACED, Font.PLAIN, 11);
        titleFont = DEFAULT_FONT.deriveFont(Font.BOLD, 10f);
        messageFont = DEFAULT_FONT.deriveFont(Font.BOLD);
    }
}
