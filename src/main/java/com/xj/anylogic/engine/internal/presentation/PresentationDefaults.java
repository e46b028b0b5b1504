package com.xj.anylogic.engine.internal.presentation;

/**
 * Presentation defaults that every experiment starts from.
 */
public final class PresentationDefaults {

    private PresentationDefaults() {
    }

    /**
     * Puts the presentation fonts back to their defaults. Called whenever a look and feel is
     * installed and for every new experiment; it never throws and needs no display.
     */
    public static void init() {
        // Resets the shared public font fields, so fonts that one experiment replaced do not carry
        // over to the next.
        PresentationStyle.setDefaultFonts();
    }
}
