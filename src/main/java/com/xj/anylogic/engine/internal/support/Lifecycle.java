package com.xj.anylogic.engine.internal.support;

/**
 * 通用生命周期管理器。
 */
public interface Lifecycle {
    /**
     * 启动生命周期管理器。
     */
    void start();
    /**
     * 结束生命周期管理器。
     */
    void stop();
    /**
     * Lifecycle管理器是否处于激活状态。
     */
    boolean isActive();
    /**
     * 重置生命周期状态。
     */
    void reset();
}
