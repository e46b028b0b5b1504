package com.xj.anylogic.engine.internal.numeric;

public class DenseMatrix implements java.io.Serializable {
}
