package com.alibaba.encdb.cipher;

/**
 * Encryption scheme of a cipher context, stored on the server as the int "flags": RND uses a
 * random IV, DET a fixed one so that equal plaintexts give equal ciphertexts.
 */
public enum CCFlags {
    RND(0),
    DET(1);

    private final int val;

    CCFlags(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }

    /**
     * Any stored value other than 0 or 1 throws IllegalArgumentException.
     */
    public static CCFlags from(int val) {
        for (CCFlags f : values()) {
            if (f.val == val) {
                return f;
            }
        }
        throw new IllegalArgumentException("unknown cipher context flags " + val);
    }

    /**
     * Same as from.
     */
    public static CCFlags parse(int val) {
        return from(val);
    }
}
