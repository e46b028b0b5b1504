package com.xj.anylogic.engine.internal.numeric;

public class SingularDecomposition implements java.io.Serializable {
}
