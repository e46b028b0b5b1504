/*
 * Gives an integer value together with its display text.
 */
package com.xj.anylogic.engine.internal.support;

public interface Labeled {
    int getValue();

    String getText();
}
