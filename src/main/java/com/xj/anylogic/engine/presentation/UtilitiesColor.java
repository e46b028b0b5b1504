package com.xj.anylogic.engine.presentation;

public final class UtilitiesColor {
}
