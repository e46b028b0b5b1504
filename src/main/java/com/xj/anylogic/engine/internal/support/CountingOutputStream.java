/*
 * Passes every write through to another stream and adds the written length to a running total,
 * reporting that total to onCount after each write; close and flush go straight through.
 */
package com.xj.anylogic.engine.internal.support;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 计数输出流。
 */
public class CountingOutputStream extends OutputStream {
    /**
     * 底层输出流。
     * @label delegates to
     */    
    private final OutputStream out;
    private long count = 0;

    /**
     * 构造计数输出流
     *
     * @param out 底层输出流
     */
    public CountingOutputStream(OutputStream out){
        this.out = out;
    }

    @Override
    public void close() throws IOException{
        out.close();
    }

    @Override
    public void flush() throws IOException{
        out.flush();
    }

    @Override
    public void write(byte[] b,int off,int len) throws IOException {
        // The count advances only after the underlying write returns, so a write that throws is
        // not counted; writing 3 bytes then 1 byte reports 3, then 4.
        out.write(b,off,len);
        count += len;
        this.onCount(count);
    }

    @Override
    public void write(byte[]bytes) throws IOException {
        out.write(bytes);
        count += bytes.length;
        this.onCount(count);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        count += 1;
        this.onCount(count);
    }

    /**
     * 每次写入后以累计字节数调用，供子类覆盖。
     *
     * @param count 已计字节数
     */
    public void onCount(long count){
    }

    /**
     * 返回已写字节数。
     * @return 已写字节数
     */
    private long getCount(){
        return count;
    }
}
