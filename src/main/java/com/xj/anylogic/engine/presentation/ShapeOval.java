package com.xj.anylogic.engine.presentation;

public class ShapeOval extends Shape {
}
