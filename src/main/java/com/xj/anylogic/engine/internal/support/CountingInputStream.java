/*
 * Wraps an input stream and keeps a running total of bytes read or skipped, calling onCount with
 * the new total after each change. mark records the current total and reset returns the total to
 * it, so the count follows the stream position whenever the underlying stream supports marking.
 */
package com.xj.anylogic.engine.internal.support;

import java.io.IOException;
import java.io.InputStream;

/**
 * 计数输入流。
 * <p>
 * 计数变化时调用 {@code onCount}，复位时计数回到标记处。
 * 
 */
public class CountingInputStream extends InputStream {
    private final InputStream in;
    private long count = 0;
    private long markCount = 0;
    /**
     * 构造计数输入流
     *
     * @param in 底层输入流
     */
    public CountingInputStream(InputStream in){
        this.in = in;
    }
    @Override
    public int available() throws IOException{
        return in.available();
    }
    @Override
    public void close() throws IOException{
        in.close();
    }
    @Override
    public void mark(int readlimit){
        in.mark(readlimit);
        markCount = count;
    }
    @Override
    public boolean markSupported(){
        return in.markSupported();
    }
    @Override
    public int read() throws IOException{
        int b = in.read();
        // End of stream (-1) is not counted and does not trigger onCount.
        if(b >= 0){
            ++count;
            onCount(count);
        }
        return b;
    }
    @Override
    public int read(byte[] b,int off,int len) throws IOException{
        int readCount = in.read(b,off,len);
        if(readCount > 0){
            count += readCount;
            onCount(count);
        }
        return readCount;
    }
    @Override
    public int read(byte[] b) throws IOException{
        // Goes to in.read(b) rather than super.read(b), which would route through this class's
        // read(b, off, len), so the bytes are counted exactly once here.
        int readCount = in.read(b);
        if(readCount > 0){
            count += readCount;
            onCount(count);
        }
        return readCount;
    }
    @Override
    public void reset() throws IOException{
        in.reset();
        // Example: mark at 10 and read 5 bytes to reach 15; reset then sets count to 10 and calls
        // onCount(10). A reset with no reads since mark calls nothing.
        if(count != markCount){
            count = markCount;
            onCount(count);
        }
    }
    @Override
    public long skip(long n) throws IOException{
        long skipCount = in.skip(n);
        if(skipCount > 0){
            count += skipCount;
            onCount(count);
        }
        return skipCount;
    }
    @Override
    public String toString(){
        return in.toString();
    }
    /**
     * 计数变化后以累计字节数调用，供子类覆盖。
     *
     * @param count 已计字节数
     */
    public void onCount(long count){
    }
    /**
     * 返回已读字节数。
     * @return 已读字节数
     */
    private long getCount(){
        return count;
    }
}
