package com.xj.anylogic.engine;

public class VariableDelay implements java.io.Serializable {
}
