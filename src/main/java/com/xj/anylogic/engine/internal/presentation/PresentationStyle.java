package com.xj.anylogic.engine.internal.presentation;

public final class PresentationStyle {
}
