/*
 * Collects the settings for an encryption SDK through chained setters, then `build` picks and
 * constructs the SDK implementation that fits the key management type and SDK mode. It passes
 * itself to that implementation's constructor, and the implementation reads its settings back
 * through the getters, so the builder stays the shared configuration object after `build`. Setting
 * a database or keystore connection queries the server at once and replaces `teeType` with the
 * server's value. So `setKeyMgmtType` must come before `setDbConnection`, and a `setTeeType` call
 * only sticks if it comes after the connection setter. Instances come only from `newInstance`,
 * because the constructor is private.
 */
package com.alibaba.encdb.crypto;

import com.alibaba.encdb.EncdbSDK;
import com.alibaba.encdb.common.Constants.DekGenMode;
import com.alibaba.encdb.common.Constants.EncAlgo;
import com.alibaba.encdb.common.Constants.EncScheme;
import com.alibaba.encdb.common.Constants.KeyMgmtType;
import com.alibaba.encdb.common.Constants.SDKMode;
import com.alibaba.encdb.common.Constants.Stateless;
import com.alibaba.encdb.common.KsConnection;
import com.alibaba.encdb.common.TeeType;
import com.alibaba.encdb.common.Utils;
import com.alibaba.encdb.crypto.keymanager.KeystoreSdk;
import com.alibaba.encdb.crypto.impl.PolarDbMysqlSdk;
import com.alibaba.encdb.crypto.rule.RdsMysqlSdk;
import com.alibaba.encdb.crypto.remote.CryptoSdk;
import com.alibaba.encdb.crypto.remote.PostgresEncdbSdk;
import com.alibaba.encdb.exception.EncdbException;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncdbSDKBuilder {
    private static Logger logger = LoggerFactory.getLogger(EncdbSDKBuilder.class);

    String publicKey;
    String privateKey;
    /**
     * Master key bytes. This stays null until a `setMek` overload runs, and Offline mode refuses
     * to build while it is null.
     */
    byte[] mek = null;
    /**
     * Held apart from `mek` and only handed on through `getOldMek`; null unless a `setOldMek`
     * overload runs.
     */
    byte[] oldMek = null;
    /**
     * Only one of the two connections is expected to be set; each connection setter asserts that
     * the other is still null.
     */
    Connection dbConnection = null;
    KsConnection ksConnection = null;
    /**
     * These defaults apply when the matching setter is never called; the `teeType` default is
     * overwritten whenever a connection is set.
     */
    EncAlgo encAlgo = EncAlgo.SM4_128_CBC;
    DekGenMode dekGenMode = DekGenMode.ENCLAVE;
    EncScheme encScheme = EncScheme.RND;
    SDKMode sdkMode = SDKMode.Default;
    Stateless statelessMode = Stateless.NeverExpire;
    KeyMgmtType kmType = KeyMgmtType.PG;
    TeeType teeType = TeeType.IntelSGX;

    String dbname, username;
    /**
     * Filled only by the connection setters, so it stays null when no connection is given, for
     * example in Offline mode.
     */
    ServerInfo serverInfo = null;
    String encRule = null;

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
        // Converts the string with `Utils.getRootKeyBytes` and replaces any key set earlier.
        this.mek = Utils.getRootKeyBytes(mekHexString);
        return this;
    }

    public EncdbSDKBuilder setMek(byte[] mek) {
        // Stores the caller's array reference itself, so later changes to that array reach the
        // builder.
        this.mek = mek;
        return this;
    }

    public EncdbSDKBuilder setOldMek(String oldMekHexString) {
        this.oldMek = Utils.getRootKeyBytes(oldMekHexString);
        return this;
    }

    public EncdbSDKBuilder setOldMek(byte[] oldMek) {
        this.oldMek = oldMek;
        return this;
    }

    public EncdbSDKBuilder setDbConnection(Connection dbConnection) {
        // The assert is checked only when the JVM runs with assertions enabled.
        assert(this.ksConnection == null);
        this.dbConnection = dbConnection;
        // `requestServerInfo` chooses its transport from the current `kmType`. If the request
        // fails, `EncdbException` propagates with `dbConnection` already assigned but `serverInfo`
        // and `teeType` unchanged.
        this.serverInfo = ServerInfo.requestServerInfo(dbConnection, this.kmType);
        this.teeType = this.serverInfo.getTeeType();
        return this;
    }

    public EncdbSDKBuilder setKsConnection(KsConnection ksConnection) {
        assert(this.dbConnection == null);
        this.ksConnection = ksConnection;
        // The keystore variant also sends the connection's username; a failure leaves
        // `ksConnection` set and `serverInfo` unchanged.
        this.serverInfo = ServerInfo.requestServerInfo(ksConnection);
        this.teeType = this.serverInfo.getTeeType();
        return this;
    }

    public EncdbSDKBuilder setEncAlgo(EncAlgo encAlgo) {
        this.encAlgo = encAlgo;
        return this;
    }

    public EncdbSDKBuilder setDekGenMode(DekGenMode dekMode) {
        this.dekGenMode = dekMode;
        return this;
    }

    public EncdbSDKBuilder setEncScheme(EncScheme encScheme) {
        this.encScheme = encScheme;
        return this;
    }

    public EncdbSDKBuilder setSdkMode(SDKMode sdkMode) {
        this.sdkMode = sdkMode;
        return this;
    }

    @Deprecated
    public EncdbSDKBuilder setStateless() {
        // Same effect as `setStateless(true)`.
        this.statelessMode = Stateless.NeverExpire;
        return this;
    }

    public EncdbSDKBuilder setStateless(boolean enableStateless) {
        // true gives NeverExpire, which is also the default; false gives SessionExpire, the same
        // as `setStateful()`.
        this.statelessMode = enableStateless ? Stateless.NeverExpire : Stateless.SessionExpire;
        return this;
    }

    @Deprecated
    public EncdbSDKBuilder setStateful() {
        this.statelessMode = Stateless.SessionExpire;
        return this;
    }

    public EncdbSDKBuilder setKeyMgmtType(KeyMgmtType kmType) {
        this.kmType = kmType;
        return this;
    }

    public static EncdbSDKBuilder newInstance() {
        return new EncdbSDKBuilder();
    }

    private EncdbSDKBuilder() {
    }

    public EncdbSDK build() {
        // In the PG branch, SimpleDek, ConstantDek and Crypto return at once without checking any
        // connection or key. Offline needs `mek` and `teeType`, while NoMekBypass and every other
        // mode need `dbConnection`. All modes that do not return early end in `PostgresEncdbSdk`.
        if(kmType == KeyMgmtType.PG) {
            switch (sdkMode){
                case NoMekBypass:
                    if(dbConnection == null)
                        throw new EncdbException("dbConnection shall be set in mode " + sdkMode.name());
                    break;
                case Offline:
                    if(mek == null || teeType == null)
                        throw new EncdbException("mek and teeType shall be set in mode " + sdkMode.name());
                    break;
                case SimpleDek:
                    return new CryptoSimpleDek(this);
                case ConstantDek:
                    return new CryptoConstantDek(this);
                case Crypto:
                    return new CryptoSdk(this);
                default:
                    if(dbConnection == null)
                        throw new EncdbException("dbConnection shall be set in mode " + sdkMode.name());
                    break;
            }
            return new PostgresEncdbSdk(this);
        }else if(kmType == KeyMgmtType.KEYSTORE_SERVER){
            switch (sdkMode) {
                case Default:
                    if (ksConnection == null)
                        throw new EncdbException("ksConnection sall be set in mode " + sdkMode.name());
                    break;
                default:
                    throw new EncdbException("KEYSTORE does not support sdk mode " + sdkMode.name());
            }
            return new KeystoreSdk(this);
        }else if(kmType == KeyMgmtType.POLARDB_MYSQL) {
            if(sdkMode != SDKMode.Default)
                throw new EncdbException("PolarDB MySQL does not support sdk mode " + sdkMode.name());
            return new PolarDbMysqlSdk(this);
        }else if(kmType == KeyMgmtType.RDS_MYSQL) {
            if(sdkMode != SDKMode.Default)
                throw new EncdbException("RDS MySQL does not support sdk mode " + sdkMode.name());
            return new RdsMysqlSdk(this);
        }
        // Reached only when `kmType` matches none of the four handled constants, for instance when
        // it was set to null.
        return null;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public Connection getDbConnection() {
        return dbConnection;
    }

    public EncAlgo getEncAlgo() {
        return encAlgo;
    }

    public byte[] getMek() {
        return mek;
    }

    public byte[] getOldMek() {
        return oldMek;
    }

    public Stateless getStatelessMode() {
        return statelessMode;
    }

    public DekGenMode getDekGenMode() {
        return dekGenMode;
    }

    public EncScheme getEncScheme() {
        return encScheme;
    }

    public SDKMode getSdkMode() {
        return sdkMode;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getUsername() {
        return username;
    }

    public String getDbname() {
        return dbname;
    }

    public TeeType getTeeType() {
        return teeType;
    }

    public KsConnection getKsConnection() {
        return ksConnection;
    }

    public EncdbSDKBuilder setEncRule(String encRuleStr) {
        // Stored as given; nothing here parses or checks the rule string.
        this.encRule = encRuleStr;
        return this;
    }

    public String getEncRule() {
        return encRule;
    }

}
