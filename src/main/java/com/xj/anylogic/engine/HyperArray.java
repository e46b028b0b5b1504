package com.xj.anylogic.engine;

public class HyperArray implements java.io.Serializable {
}
