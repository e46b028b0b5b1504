package com.xj.anylogic.engine;

public abstract class TransitionCondition extends Transition {
}
