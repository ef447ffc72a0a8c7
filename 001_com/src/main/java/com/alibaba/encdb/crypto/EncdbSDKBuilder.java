package com.alibaba.encdb.crypto;

import com.alibaba.encdb.EncdbSDK;
import com.alibaba.encdb.common.Constants;
import com.alibaba.encdb.common.TeeType;
import com.alibaba.encdb.common.Utils;
import com.alibaba.encdb.exception.EncdbException;

import java.sql.Connection;

/**
 * Collects settings for build(). Unset options default to SM4_128_CBC, ENCLAVE key generation, the
 * RND scheme, Default mode and NeverExpire. mek stays null until one of the setMek overloads is
 * called.
 */
public class EncdbSDKBuilder {

    String publicKey;
    String privateKey;
    byte[] mek = null;
    Connection dbConnection;
    Constants.EncAlgo encAlgo = Constants.EncAlgo.SM4_128_CBC;
    Constants.DekGenMode dekGenMode = Constants.DekGenMode.ENCLAVE;
    Constants.EncScheme encScheme = Constants.EncScheme.RND;
    Constants.SDKMode sdkMode = Constants.SDKMode.Default;
    Constants.Stateless statelessMode = Constants.Stateless.NeverExpire;
    /**
     * teeType represents the tee module type of server
     * the default is IntelSGX
     */
    TeeType teeType = TeeType.IntelSGX;
    String dbname;

    String username;
    ServerInfo serverInfo = null;

    public EncdbSDKBuilder setDbname(String dbname) {
        this.dbname = dbname;
        return this;
    }

    public EncdbSDKBuilder setUsername(String username) {
        this.username = username;
        return this;
    }


    public EncdbSDKBuilder setTeeType(TeeType teeType) {
        this.teeType = teeType;
        return this;
    }

    public EncdbSDKBuilder setPublicKey(String publicKey) {
        this.publicKey = publicKey;
        return this;
    }

    public EncdbSDKBuilder setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
        return this;
    }

    public EncdbSDKBuilder setMek(String mekHexString) {
        this.mek =  Utils.getRootKeyBytes(mekHexString);
        return this;
    }

    public EncdbSDKBuilder setMek(byte[] mek) {
        this.mek = mek;
        return this;
    }

    /**
     * Queries the server right away and replaces teeType with the one the server reports. A
     * setTeeType call made before this is lost, so call setTeeType afterwards to override it.
     */
    public EncdbSDKBuilder setDbConnection(Connection dbConnection) {
        this.dbConnection = dbConnection;
        this.serverInfo = ServerInfo.requestServerInfo(dbConnection);
        this.teeType = this.serverInfo.getTeeType();
        return this;
    }

    public EncdbSDKBuilder setEncAlgo(Constants.EncAlgo encAlgo) {
        this.encAlgo = encAlgo;
        return this;
    }

    public EncdbSDKBuilder setDekGenMode(Constants.DekGenMode dekMode) {
        this.dekGenMode = dekMode;
        return this;
    }

    public EncdbSDKBuilder setEncScheme(Constants.EncScheme encScheme) {
        this.encScheme = encScheme;
        return this;
    }

    public EncdbSDKBuilder setSdkMode(Constants.SDKMode sdkMode) {
        this.sdkMode = sdkMode;
        return this;
    }

    @Deprecated
    public EncdbSDKBuilder setStateless() {
        this.statelessMode = Constants.Stateless.NeverExpire;
        return this;
    }

    public EncdbSDKBuilder setStateless(boolean enableStateless) {
        // true maps to NeverExpire and false to SessionExpire.
        this.statelessMode = enableStateless ? Constants.Stateless.NeverExpire : Constants.Stateless.SessionExpire;
        return this;
    }

    @Deprecated
    public EncdbSDKBuilder setStateful() {
        this.statelessMode = Constants.Stateless.SessionExpire;
        return this;
    }

    public static EncdbSDKBuilder newInstance() {
        return new EncdbSDKBuilder();
    }

    /**
     * Private, so instances come only from newInstance().
     */
    private EncdbSDKBuilder() {
    }

    /**
     * Offline needs both mek and teeType. Crypto, ConstantDek and SimpleDek return without any
     * check. Every other mode, Default included, needs dbConnection. Offline and those other modes
     * all end in CryptoTee.
     */
    public EncdbSDK build() {
        switch (this.sdkMode) {
            case Offline:
                if (this.mek == null || this.teeType == null) {
                    throw new EncdbException("mek and teeType shall be set in mode " + this.sdkMode.name());
                }
                break;
            case Crypto:
                return new CryptoNoTee(this);
            case ConstantDek:
                return new CryptoConstantDek(this);
            case SimpleDek:
                return new CryptoSimpleDek(this);
            case NoMekBypass:
            default:
                if (this.dbConnection == null) {
                    throw new EncdbException("dbConnection shall be set in mode " + this.sdkMode.name());
                }
        }
        return new CryptoTee(this);
    }
}
