/*
 * Parses a suite name into an asymmetric, a hash and a symmetric algorithm, or picks a default
 * name from the TeeType. The fields are final, so a suite never changes after construction. The
 * symmetric getters all return the same algorithm, as do the asymmetric ones.
 */
package com.alibaba.encdb.cipher;

import com.alibaba.encdb.common.Constants;
import com.alibaba.encdb.common.TeeType;

/**
 * The algorithms a server uses for sealing, signing, hashing and wrapping keys, named
 * {@code <ASYMM>_<HASH>_<SYMM>}, for example RSA_SHA256_AES_128_GCM or RSA_SM3_SM4_128_CBC.
 */
public class CipherSuite {
    public enum AsymmAlgo {
        RSA,
        SM2
    }

    private final TeeType teeType;
    private final AsymmAlgo asymmAlgo;
    private final HashAlgo hashAlgo;
    private final Constants.EncAlgo symmAlgo;

    public CipherSuite(TeeType teeType) {
        this(teeType, getDefaultCipherSuiteByTeeType(teeType));
    }

    public CipherSuite(TeeType teeType, String suiteName) {
        this.teeType = teeType;
        // Splitting with limit 3 keeps the symmetric part whole: "RSA_SHA256_AES_128_GCM" gives
        // RSA, SHA256 and AES_128_GCM, while "RSA_SHA256" gives two parts and is rejected.
        String[] parts = suiteName.split("_", 3);
        if (parts.length != 3) {
            throw new IllegalArgumentException("unknown cipher suite " + suiteName);
        }
        // valueOf is case-sensitive, and an unknown name throws IllegalArgumentException.
        this.asymmAlgo = AsymmAlgo.valueOf(parts[0]);
        this.hashAlgo = HashAlgo.valueOf(parts[1]);
        // Any EncAlgo name is accepted, but CipherDek wraps keys only with AES_128_GCM or
        // SM4_128_CBC.
        this.symmAlgo = Constants.EncAlgo.valueOf(parts[2]);
    }

    /**
     * SM algorithms for the TEEs that only have them (FPGA_SMX, HSM_MEK), else RSA, SHA-256 and
     * AES-128-GCM.
     */
    public static String getDefaultCipherSuiteByTeeType(TeeType teeType) {
        // These are reference comparisons, so a null TeeType falls through to the RSA, SHA-256 and
        // AES default.
        if (teeType == TeeType.FPGA_SMX || teeType == TeeType.HSM_MEK) {
            return "RSA_SM3_SM4_128_CBC";
        }
        return "RSA_SHA256_AES_128_GCM";
    }

    public static String defaultSuite(TeeType teeType) {
        return getDefaultCipherSuiteByTeeType(teeType);
    }

    public TeeType getTeeType() {
        return teeType;
    }

    public HashAlgo getHashAlgo() {
        return hashAlgo;
    }

    public Constants.EncAlgo getSymmAlgo() {
        return symmAlgo;
    }

    public Constants.EncAlgo getEncryptAlgo() {
        return symmAlgo;
    }

    public Constants.EncAlgo getCipherAlgo() {
        return symmAlgo;
    }

    public AsymmAlgo getAsymmAlgo() {
        return asymmAlgo;
    }

    public AsymmAlgo getSignAlgo() {
        return asymmAlgo;
    }

    @Override
    public String toString() {
        return asymmAlgo + "_" + hashAlgo + "_" + symmAlgo;
    }
}
