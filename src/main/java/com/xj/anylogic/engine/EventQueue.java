package com.xj.anylogic.engine;

final class EventQueue implements java.io.Serializable {
}
