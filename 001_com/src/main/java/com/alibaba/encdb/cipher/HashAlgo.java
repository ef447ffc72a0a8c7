package com.alibaba.encdb.cipher;

/**
 * Digest of a cipher suite: group auth, public-key ids, MEK signatures and key derivation.
 */
public enum HashAlgo {
    /**
     * HashUtil picks the digest by these exact constant names.
     */
    SM3,
    SHA256
}
