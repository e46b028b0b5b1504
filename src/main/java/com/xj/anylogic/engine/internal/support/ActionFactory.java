package com.xj.anylogic.engine.internal.support;

public class ActionFactory {
}
