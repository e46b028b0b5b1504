/*
 * Number whose conversions and toString all return the raw int, while the constructor derives a
 * separate flag word from it. Accessors read that word through fixed masks, and checkedValue
 * returns the raw value only when bit 4 or 8 survived the derivation.
 */
package com.xj.anylogic.engine.internal.support;

/**
 * 保存原始整数值，并由其推导出一组标志位的数值类型。
 */
public final class Flags extends Number {
    private static final long serialVersionUID = 8345962009736559013L;
    private static int MASK_BASE = 12706;
    private static int FLAG_2 = 2;
    private static int FLAG_4 = 4;
    private static int FLAG_8 = 8;
    private static int MASK_14 = 14;
    private static int FLAG_1 = 1;
    private static int FLAG_512 = 512;
    private static int FLAG_4096 = 4096;
    private static int FLAG_4609 = 4609;
    private static int FLAG_256 = 256;
    private final int value;
    public final transient int flags;//标记
    /**
     * 以数值的整数值构造，并由其推导标志位。
     *
     * @param number 原始值
     */    
    public Flags(Number number) {
        this.value = number.intValue();
        int tmp = this.value ^ 12706;
        int mask;
        // The value is XORed with 12706, and then at most one of bits 2, 4 and 8 is kept, with 2
        // winning over 4 and 4 over 8; when none is set, only bit 1 can remain.
        if ((tmp & 2) == 2) {
            mask = tmp & ~12;
        } else if ((tmp & 4) == 4) {
            mask = tmp & ~10;
        } else if ((tmp & 8) == 8) {
            mask = tmp & ~6;
        } else {
            mask = tmp & 3;
        }
        // The second pass keeps at most one of bits 1, 512 and 4096, in that priority. Example:
        // tmp 517 (1+4+512) is unchanged by the first pass, then loses 512, giving flags 5.
        if ((mask & 1) == 1) {
            mask &= ~4608;
        } else if ((mask & 512) == 512) {
            mask &= ~4097;
        } else if ((mask & 4096) == 4096) {
            mask &= ~513;
        }
        this.flags = mask;
    }    

    @Override
    public final double doubleValue() {
        return this.value;
    }

    @Override
    public final float floatValue() {
        return this.value;
    }

    @Override
    public final int intValue() {
        return this.value;
    }

    @Override
    public final long longValue() {
        return this.value;
    }

    public static int getVersion() {
        return 12705;
    }

    public final int getMaskedLow() {
        return this.flags & 14;
    }

    public final int getMaskedHigh() {
        return this.flags & 4609;
    }

    public final int getFlags() {
        return this.flags;
    }

    public final int checkedValue() {
        // Example: flags 5 contains bit 4, so the value is returned; flags 2 masks to 0, so the
        // call throws.
        if((this.flags & 12) != 0) {
            return this.value;
        } else {
            // 只保留最外层调用帧
            RuntimeException ex = new RuntimeException(Messages.INVALID_FLAGS);
            StackTraceElement[] elements = ex.getStackTrace();
            ex.setStackTrace(elements.length > 0 ? new StackTraceElement[] { elements[elements.length - 1] } : elements);
            throw ex;
        }
    }

    public final int getLevel() {
        return this.flags & 12;
    }

    @Override
    public final String toString() {
        return String.valueOf(this.intValue());
    }
}
