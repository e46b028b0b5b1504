package com.xj.anylogic.engine.internal.support;

public enum Part {
}
