package com.alibaba.encdb.common;

/**
 * Settings of the SDK and the integer codes of those that travel to the server.
 */
public class Constants {
    /**
     * Value cipher of a cipher context; the code is sent as "algorithm".
     */
    public enum EncAlgo {
        /**
         * The codes travel to the server as "algorithm", so a constant keeps its number.
         */
        AES_128_GCM(0), SM4_128_CBC(1), SM4_128_ECB(2), CLWW_ORE(3);

        private final int val;

        EncAlgo(int val) {
            this.val = val;
        }

        public int getVal() {
            return val;
        }

        /**
         * Unknown codes throw instead of falling back to a default.
         */
        public static EncAlgo from(int val) {
            for (EncAlgo a : values()) {
                if (a.val == val) {
                    return a;
                }
            }
            throw new IllegalArgumentException("unknown algorithm " + val);
        }
    }

    /**
     * Where new DEKs are made: in the enclave or on the client.
     */
    public enum DekGenMode {
        ENCLAVE, LOCAL
    }

    /**
     * Randomized or deterministic encryption of values.
     */
    public enum EncScheme {
        RND, DET
    }

    public enum SDKMode {
        Default, Offline, Crypto, ConstantDek, SimpleDek, NoMekBypass
    }

    /**
     * Lifetime of the MEK in the enclave; the code is sent as the envelope's "expire".
     */
    public enum Stateless {
        /**
         * 0 and 1 are the values sent as "expire"; a constant keeps its number.
         */
        NeverExpire(0), SessionExpire(1);

        private final int val;

        Stateless(int val) {
            this.val = val;
        }

        public int getVal() {
            return val;
        }
    }

    /**
     * Back end that holds the keys.
     */
    public enum KeyMgmtType {
        PG, KEYSTORE_SERVER, POLARDB_MYSQL, RDS_MYSQL
    }
}
