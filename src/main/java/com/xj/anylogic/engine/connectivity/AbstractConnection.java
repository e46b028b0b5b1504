package com.xj.anylogic.engine.connectivity;

public abstract class AbstractConnection {
}
