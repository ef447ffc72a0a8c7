/*
 * Deprecated static factory that builds a CryptoNoTee from a user name, master key and connection,
 * without a builder.
 */
package com.alibaba.encdb.crypto;

import com.alibaba.encdb.EncdbSDK;
import com.alibaba.encdb.common.Constants;

import java.sql.Connection;

@Deprecated
public class CryptoManager {

    private CryptoManager() {
    }

    @Deprecated
    public static EncdbSDK createCryptoNoTEE(String username, byte[] mek, Connection dbConnection) {
        // Defaults to AES_128_GCM.
        return createCryptoNoTEE(username, mek, dbConnection, Constants.EncAlgo.AES_128_GCM);
    }


    @Deprecated
    public static EncdbSDK createCryptoNoTEE(String username, byte[] mek, Connection dbConnection, Constants.EncAlgo algorithm) {
        // With a null builder, CryptoNoTee requests server info over the connection and uses
        // NeverExpire statelessness.
        return new CryptoNoTee(username, mek, dbConnection, algorithm, null);
    }


}
