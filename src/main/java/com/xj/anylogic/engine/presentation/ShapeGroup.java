package com.xj.anylogic.engine.presentation;

public class ShapeGroup extends Shape {
}
