package com.xj.anylogic.engine;

public abstract class AbstractShapeGISMap extends com.xj.anylogic.engine.presentation.Shape {
}
