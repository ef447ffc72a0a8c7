package com.alibaba.encdb.cipher;

/**
 * Usage policy of a cipher context, stored on the server as the int "policy".
 */
public enum Policy {
    DEFAULT(0);

    private final int val;

    Policy(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }

    /**
     * The code comes from the server's "policy" int; any code without a constant throws.
     */
    public static Policy from(int val) {
        for (Policy p : values()) {
            if (p.val == val) {
                return p;
            }
        }
        throw new IllegalArgumentException("unknown cipher context policy " + val);
    }

    /**
     * Same as from.
     */
    public static Policy parse(int val) {
        return from(val);
    }
}
