package com.xj.anylogic.engine;

public abstract class Utilities extends Presentable {
}
