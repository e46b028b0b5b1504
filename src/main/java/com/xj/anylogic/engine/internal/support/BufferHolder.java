/*
 * Serializable holder for a Slots of DoubleBuffer whose buffers are never written out.
 */
package com.xj.anylogic.engine.internal.support;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * 缓冲容器，缓冲本身不参与序列化。
 */
public final class BufferHolder implements Serializable {
    private static final long serialVersionUID = 1914434678193499827L;
    public transient Slots<DoubleBuffer> buffers=new Slots<DoubleBuffer>();
    /**
     * 反序列化后重新创建空的缓冲集合。
     * 
     * @throws java.io.IOException                指示发生了输入/输出异常
     * @throws java.lang.ClassNotFoundException 未找到类的异常
     */
    private void readObject(ObjectInputStream ois) throws IOException,ClassNotFoundException{
        ois.defaultReadObject();
        // Deserialization leaves a transient field null and does not run its initializer, so an
        // empty Slots is recreated here; buffers held before serialization are not restored.
        this.buffers = new Slots<DoubleBuffer>();
    }
    public final Slots<DoubleBuffer> getBuffers(){
        return buffers;
    }    
}
