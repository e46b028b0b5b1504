package com.xj.anylogic.engine;

public class Agent extends ActiveObject {
}
