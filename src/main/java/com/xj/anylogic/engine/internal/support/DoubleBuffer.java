/*
 * Holds two same-sized images for double-buffered drawing, and swapping exchanges the front and
 * back references while holding both locks. In suspend mode an ordinary swap only sets a pending
 * flag, so the front image stays fixed until a forced swap, a non-suspended swap or the next
 * suspend. resize and clear recreate or drop both images, and the size fields track the wanted and
 * current drawing area.
 */
package com.xj.anylogic.engine.internal.support;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * 为双缓冲绘制服务的图像缓冲
 */
public final class DoubleBuffer {
    private BufferedImage frontImage;
    /**
     * Set when a non-forced swap arrives during suspend and cleared by every actual swap; volatile
     * so a value written by one thread is seen by others.
     */
    private volatile boolean swapPending = false;
    private volatile boolean suspended = false;
    private BufferedImage backImage;
    public final Dimension targetSize = new Dimension(0, 0);//目标矩形大小
    public final Dimension currentSize = new Dimension();//当前矩形大小
    public final Rectangle bounds = new Rectangle(0, 0, 0, 0);//当前矩形
    public final Object frontLock = new Object();
    public final Object backLock = new Object();    

    /**
     * 清空缓冲，并按给定大小重新创建前台和后台缓冲。
     * @param newWidth 缓冲的目标宽度
     * @param newHeight 缓冲的目标高度
     * @param flag 未使用
     */
    public final void resize(int newWidth, int newHeight, boolean flag) {
        // clear runs first, so bounds drops to 0x0 and needsResize reports true until bounds is
        // set again, unless currentSize is also 0x0.
        clear();
        this.frontImage = ErrorReporter.createImage(newWidth, newHeight, true);
        this.backImage = ErrorReporter.createImage(newWidth, newHeight, true);
    }
    /**
     * 进入挂起模式：此后非强制的交换只记录为待交换。若已有待交换，先执行交换。
     *
     * @throw IllegalStateException 已处于挂起模式
     */
    public final void suspend() {
        if(suspended == true) {
            throw new IllegalStateException(new StringDecoder(new long[]{1519444719955811874L, 654814603503554861L,
                    -2711491813600091772L, -5891810890457836089L, -6993840485537956480L, -7730941757517856161L,
                    8424355688914506401L, -3008040404385618282L, -545706892318857045L, -4810900912855714763L}).toString());
        }
        // A swap requested before suspending is carried out now rather than left pending, so
        // suspend mode starts with the latest back image in front.
        if (this.swapPending == true) {
            this.swapBuffers();
        }
        this.suspended = true;
    }
    /**
     * 退出挂起模式。
     */
    public final void unsuspend() {
        // Only leaves the mode; a pending swap is not performed here and stays flagged until the
        // next swapIfReady or suspend.
        this.suspended = false;
    }
    /**
     * 显式交换前台和后台缓冲。
     * @pre the caller holds backLock only together with frontLock
     */
    private final void swapBuffers() {
        assert !Thread.holdsLock(this.backLock) || Thread.holdsLock(this.frontLock) : new StringDecoder(new long[]{5183614003530102882L, 6041770959053039507L, 8326020733755909001L,
                -1633103694506598517L, 3100090262525069083L, -689715099995031646L, -1114479863944811998L,
                2361732000944895971L, 6208323846242903854L, 326636851595398596L, -3711291771317036673L,
                8514124145837089712L}).toString();
        // The order is frontLock first, then backLock. The asserted precondition keeps callers
        // from holding backLock alone, since taking frontLock after it could deadlock against
        // this order.
        synchronized(this.frontLock) {
            synchronized(this.backLock) {
                this.swapPending = false;
                BufferedImage tmp = this.frontImage;
                this.frontImage = this.backImage;
                this.backImage = tmp;
            }
        }
    }
    /**
     * 交换前台和后台缓冲；挂起模式下若非强制，则只记录为待交换。
     * 
     * @param force 是否无论何种模式下，都强制交换缓冲 
     */
    public final void swapIfReady(boolean force) {
        // Example: while suspended, swapIfReady(false) only sets swapPending and the front image
        // stays the same, whereas swapIfReady(true) swaps immediately and clears the flag.
        if (force == true || this.suspended == false) {
            this.swapBuffers();
        } else {
            this.swapPending = true;
        }
    }
    /**
     * 确定当前矩形的大小是否与 currentSize 不同。
     * 
     * @return 大小不同时为真
     */
    public final boolean needsResize() {
        return this.bounds.width != this.currentSize.width || this.bounds.height != this.currentSize.height;
    }

    public final int getWidth() {
        // Width and height are read from the back image, which is null after clear until resize
        // runs.
        return this.backImage.getWidth();
    }

    public final int getHeight() {
        return this.backImage.getHeight();
    }

    public final BufferedImage getFrontImage() {
        return this.frontImage;
    }

    public final BufferedImage getBackImage() {
        return this.backImage;
    }

    public final void clear() {
        this.frontImage = null;
        this.backImage = null;
        this.bounds.setBounds(0, 0, 0, 0);
    }
}
