package com.xj.anylogic.engine.presentation;

public class ShapeListBox extends ShapeControl {
}
