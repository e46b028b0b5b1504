package com.xj.anylogic.engine;

public class EventCondition extends EventOriginator {
}
