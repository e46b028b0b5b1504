/*
 * A base class for snapshot callbacks, whose three public methods do nothing and are meant to be
 * overridden. A Presentation calls the package-private notify methods, which can detach a one-shot
 * listener before the public callback runs. attachPresentation must succeed first; until then
 * presentation is null and no detaching happens.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.support.Flags;
import com.xj.anylogic.engine.internal.support.Messages;

/**
 * 用于接收来自 Snapshot 实例的事件通知
 */
public class SnapshotEventListener {
    
    /**
     * Set only by attachPresentation. Being volatile, it can be read safely by notify calls
     * running on another thread.
     */
    volatile Presentation presentation = null;
    
    /**
     * When true, the listener removes itself from its presentation on the first notification of
     * any kind.
     */
    final boolean removeOnEvent;
    
    /**
     * 监听器对于将监听到的事件不会被自动删除
     */
    public SnapshotEventListener() {
        this(false);
    }
    
    /**
     * @param removeOnEvent
     * 标记此监听器的用法以指明是否需要在其收到一个事件后销毁它
     */
    public SnapshotEventListener(boolean removeOnEvent) {
        this.removeOnEvent = removeOnEvent;
    }
    
    /**
     * 当快照加载完成后会触发此事件监听
     *
     * @param snapshotName
     * 快照名称
     */
    public void snapshotLoaded(String snapshotName) {
    }
    
    /**
     * 当快照存储完成后会触发此事件监听
     *
     * @param snapshotName
     * 快照名称
     */
    public void snapshotSaved(String snapshotName) {
    }
    
    /**
     * 当快照加载/存储有错误时触发此事件监听
     *
     * @param snapshotName
     * 快照名称
     * @param error
     * 抛出的异常
     */
    public void errorOccured(String snapshotName, Throwable error) {
    }
    
    /**
     * Removal happens before the callback, so a one-shot listener is detached even if
     * snapshotLoaded throws.
     */
    final void notifyLoaded(String snapshotName) {
        if (removeOnEvent && presentation != null) {
            presentation.removeSnapshotEventListener(this);
        }
        snapshotLoaded(snapshotName);
    }
    
    final void notifySaved(String snapshotName) {
        if (removeOnEvent && presentation != null) {
            presentation.removeSnapshotEventListener(this);
        }
        snapshotSaved(snapshotName);
    }
    
    final void notifyError(String snapshotName, Throwable error) {
        if (removeOnEvent && presentation != null) {
            presentation.removeSnapshotEventListener(this);
        }
        errorOccured(snapshotName, error);
    }
    
    final void attachPresentation(Presentation presentation) {
        Flags vMethods = (Flags) presentation.getExperiment().getEngine().getVMethods();
        
        // Attachment is refused when neither of the two bits masked by 0xc is set in the engine's
        // flags.
        if ((vMethods.flags & 0xc) == 0) {
            RuntimeException runtimeException = new RuntimeException(Messages.snapshotAttachError);
            StackTraceElement[] stackTrace = runtimeException.getStackTrace();
            // 只保留调用栈最底部的一帧
            runtimeException.setStackTrace((stackTrace.length > 0 ? new StackTraceElement[] {stackTrace[stackTrace.length-1]} : stackTrace));
            throw runtimeException;
        }
        
        // The presentation is stored only after the check passes, so a refused attach leaves the
        // listener unattached.
        this.presentation = presentation;
    }
}
