package com.xj.anylogic.engine;

public class Dimension implements java.io.Serializable {
}
