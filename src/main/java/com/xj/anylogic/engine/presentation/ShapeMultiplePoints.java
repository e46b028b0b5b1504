package com.xj.anylogic.engine.presentation;

public abstract class ShapeMultiplePoints extends Shape {
}
