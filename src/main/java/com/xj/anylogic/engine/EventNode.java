package com.xj.anylogic.engine;

final class EventNode implements java.io.Serializable {
}
