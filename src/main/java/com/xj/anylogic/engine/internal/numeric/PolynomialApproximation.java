package com.xj.anylogic.engine.internal.numeric;

public class PolynomialApproximation implements java.io.Serializable {
}
