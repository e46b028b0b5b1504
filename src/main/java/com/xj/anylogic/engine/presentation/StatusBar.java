package com.xj.anylogic.engine.presentation;

public class StatusBar extends javax.swing.JPanel {
}
