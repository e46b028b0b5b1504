package com.xj.anylogic.engine.presentation;

public class IconLockedFrame extends javax.swing.JFrame {
}
