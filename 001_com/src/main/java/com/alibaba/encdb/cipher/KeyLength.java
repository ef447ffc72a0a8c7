/*
 * Symmetric key sizes in bytes, read through Size.getVal, for example the 16-byte AES session key
 * of a sealed envelope.
 */
package com.alibaba.encdb.cipher;

/**
 * Key sizes in bytes.
 */
public class KeyLength {
    public enum Size {
        SM4_128_KEY_SIZE(16),
        AES_128_KEY_SIZE(16);

        private final int val;

        Size(int val) {
            this.val = val;
        }

        public int getVal() {
            return val;
        }
    }
}
