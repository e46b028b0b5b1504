package com.xj.anylogic.engine.presentation;

public abstract class ShapeLineFill extends Shape {
}
