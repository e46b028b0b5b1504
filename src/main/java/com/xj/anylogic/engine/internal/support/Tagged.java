package com.xj.anylogic.engine.internal.support;

public interface Tagged {
}
