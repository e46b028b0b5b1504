package com.xj.anylogic.engine.internal.support;

public abstract class BlockingPane extends javax.swing.JComponent {
}
