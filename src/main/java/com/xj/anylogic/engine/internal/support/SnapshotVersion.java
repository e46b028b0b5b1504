package com.xj.anylogic.engine.internal.support;

public final class SnapshotVersion implements java.io.Serializable {
}
