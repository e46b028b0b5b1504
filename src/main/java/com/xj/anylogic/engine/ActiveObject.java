package com.xj.anylogic.engine;

public abstract class ActiveObject extends Utilities {
}
