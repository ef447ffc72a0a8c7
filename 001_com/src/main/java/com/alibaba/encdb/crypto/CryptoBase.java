/*
 * Holds the state and helpers that the SDK implementations share. This covers the algorithm,
 * scheme and key-generation mode, facts read from the database connection, and a per-instance
 * cache of cipher contexts that sits in front of a key store. A context is found by cipher id when
 * decrypting, since the id is read from the ciphertext, and by a key name built from user,
 * database, schema, table and column when encrypting. Each lookup tries the cache first and then
 * keyStore. For an unknown key name it falls through to getOrGenerateCipherCtx, which a subclass
 * overrides to create and insert a new data key. The base constructor fills only the fixed
 * settings and the two caches, so subclass constructors must assign keyStore, mekId, username and
 * serverInfo before any lookup.
 */
package com.alibaba.encdb.crypto;

import com.alibaba.encdb.EncdbSDK;
import com.alibaba.encdb.cipher.CipherContext;
import com.alibaba.encdb.cipher.CipherContextCache;
import com.alibaba.encdb.cipher.CipherSuite;
import com.alibaba.encdb.cipher.Policy;
import com.alibaba.encdb.common.Constants;
import com.alibaba.encdb.common.EncType;
import com.alibaba.encdb.common.TeeType;
import com.alibaba.encdb.common.Utils;
import com.alibaba.encdb.exception.EncdbException;
import com.alibaba.encdb.exception.NotImplementedException;
import com.alibaba.encdb.json.JsonArray;
import com.alibaba.encdb.json.JsonMap;
import com.alibaba.encdb.json.JsonUtils;
import com.alibaba.encdb.transport.Channel2;

import com.google.gson.JsonElement;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.TimeZone;

import org.bouncycastle.crypto.CryptoException;

public abstract class CryptoBase implements EncdbSDK {
    protected static final boolean DEBUG = false;

    protected static final String SETTINGS_FILENAME = "settings.json";
    protected static final String ENCLAVE_PUK_FILENAME = "encdb_enclave_public_key.pem";
    /**
     * Static, so one settings object is shared by every instance in the JVM rather than held per
     * SDK.
     */
    protected static JsonMap settingsJson;

    // length: 96-bit of aes-gcm
    public static final byte[] ENCDB_DET_IV = {0, 17, 34, 51, 68, 85, 102, 119, (byte) 136, (byte) 153, (byte) 170, (byte) 187};

    public static final int DEK_CACHE_MAX_SIZE = 1000;
    public static final int PUK_HASH_SIZE = 16;
    public static final String POSTGRE_PRODUCT_NAME = "PostgreSQL";

    protected final Constants.DekGenMode dekMode;
    protected final Constants.EncScheme encScheme;
    /**
     * All three are final and fixed at construction; algo is used for new contexts except ORE
     * types, which insertCipherContext always gives CLWW_ORE.
     */
    protected final Constants.EncAlgo algo;
    protected String username;
    protected Connection dbConnection;
    /**
     * Defaults to PostgreSQL so the epoch shift in the timestamp helpers applies even before a
     * connection is read; getCurrentDbConnection overwrites it.
     */
    protected String databaseProductName = POSTGRE_PRODUCT_NAME;

    /**
     * Master key id passed with every key-store lookup and insert; it stays 0 until a subclass
     * sets it.
     */
    protected long mekId;
    protected String dbname;
    protected String currentSchemaName;
    /**
     * Per-instance cache reached both by cipher id and by key name; filled by the lookups below
     * and by insertCipherContext.
     */
    protected final CipherContextCache ccCache;
    protected final SchemaCache schemaCache;
    /**
     * Not set by this class; every lookup that misses the cache goes through it, so a subclass
     * must assign it before any encrypt or decrypt.
     */
    protected KeyManagerBase keyStore;
    protected final Constants.SDKMode sdkMode;
    protected ServerInfo serverInfo;
    protected Constants.Stateless statelessMode;
    Channel2 msgio;
    private JsonMap rootKeyJson;
    protected TeeType teeType;
    protected CipherSuite cipherSuite;
    private MekRsaKeyInfo mekRSAKeyInfo;

    /**
     * Only the fixed settings and two empty caches are set here; the connection, key store, master
     * key id and server info come from the subclass.
     */
    public CryptoBase(Constants.EncAlgo algo, Constants.DekGenMode dekMode, Constants.EncScheme encScheme, Constants.SDKMode sdkMode) {
        this.dekMode = dekMode;
        this.encScheme = encScheme;
        this.algo = algo;
        this.schemaCache = new SchemaCache(sdkMode);
        this.ccCache = new CipherContextCache();
        this.sdkMode = sdkMode;
    }

    /**
     * The master key must be exactly 16 bytes; a 32-byte key, for example, throws.
     */
    protected void checkMekLength(byte[] mek) {
        if (mek.length != 16) {
            throw new EncdbException("mek size mismatch");
        }
    }

    /**
     * A null connection changes nothing. Otherwise the catalog and schema become the database and
     * default schema names used when key names are built and in encrypt calls without a schema,
     * and any product other than PostgreSQL is rejected.
     */
    protected void getCurrentDbConnection(Connection dbConnection) {
        if (dbConnection != null) {
            this.dbConnection = dbConnection;
            try {
                this.dbname = dbConnection.getCatalog(); /* is same value as select current_database() */
                this.currentSchemaName = dbConnection.getSchema(); /* Is current_schema(); returns default schema names. Default is public */
                this.databaseProductName = dbConnection.getMetaData().getDatabaseProductName();
                if (!databaseProductName.equals(POSTGRE_PRODUCT_NAME)) {
                   throw new EncdbException("only support postgres, but the dbconnection is for: " + databaseProductName);
                }
            } catch (SQLException e) {
                throw new EncdbException("read current database of the connection failed", e);
            }
        }
    }

    /**
     * Cache first. On a miss the key store fills a fresh context for this master key and cipher
     * id, which is then cached, so repeated decrypts of one id reach the store once. Throws when
     * the store has no such id.
     */
    protected CipherContext getCipherContextByCid(long cid) {
        CipherContext c = this.ccCache.getCipherContextByCid(cid);
        if (null != c) {
            return c;
        }

        CipherContext cc = new CipherContext();
        if (!keyStore.getCipherCtxByCid(mekId, cid, cc)) {
            throw new EncdbException("get cipher ctx by cipher id failed");
        }
        this.ccCache.put(cc);
        return cc;
    }

    /**
     * Resolves the context for encrypting a column: build the key name, try the cache, then the
     * key store, and only then create a new key through getOrGenerateCipherCtx.
     */
    protected CipherContext getCipherContextByKeyName(String schemaName, String tblName, String colName, EncType type) {
        String kName = Utils.buildKeyname(this.dbConnection, this.username, this.dbname, schemaName, tblName, colName);
        // A table and column both named default, in any case, select the database-level key, which
        // is built with an empty schema and no table or column.
        if (tblName.equalsIgnoreCase("default") && colName.equalsIgnoreCase("default")) {
            kName = Utils.buildKeyname(this.dbConnection, this.username, this.dbname, "", null, null);
        }
        CipherContext cachedCC = this.ccCache.getCipherContextByKeyName(kName);
        if (cachedCC != null) {
            return cachedCC;
        }
        CipherContext cc = new CipherContext();
        if (keyStore.getCipherCtxByKName(kName, cc, true)) {
            // Stored keys are cached under their key name, so later encrypts of the same column
            // skip the store.
            this.ccCache.put(kName, cc);
            assert(cc.rotated == 0);
            return cc;
        }
        return this.getOrGenerateCipherCtx(type, kName);
    }

    /**
     * The base version defers to loadCipherContext, which throws here; a subclass that can create
     * keys overrides this, as CryptoNoTee does.
     */
    CipherContext getOrGenerateCipherCtx(EncType type, String kName) {
        return loadCipherContext(type, kName);
    }

    /**
     * Registers a new data key for kName. It builds the context, has the key store insert it under
     * the current master key, and caches it with the returned cipher id. The key bytes are cloned,
     * so later changes to the caller's array do not reach the cached context.
     */
    CipherContext insertCipherContext(EncType type, String kName, byte[] dekBytes) {
        CipherContext cc = new CipherContext();
        cc.flags = Utils.getCCFlag(type, this.encScheme);
        cc.dek = dekBytes.clone();
        // ORE types always get CLWW_ORE whatever algo was configured, so ore_float8 under an AES
        // algorithm still uses CLWW_ORE.
        if (type == EncType.ore_int8 || type == EncType.ore_float8) {
            cc.alg = Constants.EncAlgo.CLWW_ORE;
        } else {
            cc.alg = this.algo;
        }
        cc.policy = Policy.DEFAULT;

        try {
            // The cipher id is assigned by the store, so the context is cached only after the
            // insert succeeds.
            cc.cid = keyStore.insertDekEntry(kName, mekId, dekBytes, cc);
            this.ccCache.put(kName, cc);
            return cc;
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CryptoException e) {
            e.printStackTrace();
        }
        // Reached only after one of the three checked failures above, each of which ends in this
        // unchecked error.
        throw new EncdbException("not able to get cipherContext");
    }

    /**
     * Each array entry pairs an old_ctxid with a new_ctxid for kname. Both contexts are loaded,
     * from the key store when not cached, before updateLatest links them. An id the store lacks
     * throws before that entry's update.
     */
    void updateCache(String kname, JsonArray objects) {
        for (Object obj : objects) {
            JsonMap jsonObj = JsonUtils.toJsonMap((JsonElement) obj);
            long oldCtxId = jsonObj.getLongValue("old_ctxid");
            long newCtxId = jsonObj.getLongValue("new_ctxid");
            if (!this.ccCache.containsCid(oldCtxId)) {
                this.getCipherContextByCid(oldCtxId);
            }
            if (!this.ccCache.containsCid(newCtxId)) {
                this.getCipherContextByCid(newCtxId);
            }

            this.ccCache.updateLatest(kname, oldCtxId, newCtxId);
        }
    }

    /**
     * Rejects an unknown backend TEE type. On FPGA_SMX only SM4_128_CBC and SM4_128_ECB are
     * accepted, and other TEE types accept any algorithm.
     */
    protected void checkFPGASetting(ServerInfo serverInfo, Constants.EncAlgo algo) {
        TeeType teeType = serverInfo.getTeeType();
        if (teeType == null) {
            throw new RuntimeException("backend Tee type unknown");
        }
        if (teeType == TeeType.FPGA_SMX && (algo != Constants.EncAlgo.SM4_128_CBC && algo != Constants.EncAlgo.SM4_128_ECB)) {
            throw new RuntimeException("input algorithm does not match backend TEE_TYPE: " + teeType.name());
        }
    }

    /**
     * Reads the first 8 bytes little-endian as microseconds. For PostgreSQL it shifts to the POSIX
     * epoch and removes the raw local offset, which leaves out daylight saving. Example at a raw
     * offset of +8h (28800000 ms): a stored 0 becomes 946684800000000 − 28800000000 =
     * 946656000000000 µs.
     */
    protected Timestamp parseDecryptTimestamp(byte[] plainData) {
        long uSeconds = ByteBuffer.wrap(plainData).order(ByteOrder.LITTLE_ENDIAN).getLong();
        if (this.databaseProductName.equals(POSTGRE_PRODUCT_NAME)) {
            uSeconds += 946684800000000L; // Add the difference between the POSIX epoch and the PostgreSQL epoch in microsecond.
            uSeconds -= TimeZone.getDefault().getRawOffset() * 1000L; // sub local time zone(in microsecond)
        }
        return Utils.convertMicroSecondToTimeStampNoTimeZone(uSeconds);
    }

    /**
     * Applies the same two shifts in reverse, so a value written and read back under the same
     * default time zone comes back unchanged; the result is always 8 little-endian bytes.
     */
    protected byte[] parseEncryptTimestamp(Timestamp val) {
        long uSec = Utils.convertTimeStampNoTimeZoneToMicroSecond(val);
        if (this.databaseProductName.equals(POSTGRE_PRODUCT_NAME)) {
            uSec -= 946684800000000L; // sub the difference between the POSIX epoch and the PostgreSQL epoch in microsecond.
            uSec += TimeZone.getDefault().getRawOffset() * 1000L; // add local time zone(in microsecond)
        }
        ByteBuffer bb = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        return bb.putLong(uSec).array();
    }

    // The member names the SDKs and key managers outside this package use.

    public CipherContext loadCipherContext(EncType type, String kName) {
        // The base class cannot produce a key, so reaching here means neither this method nor
        // getOrGenerateCipherCtx was overridden.
        throw new NotImplementedException();
    }

    /**
     * This and the members down to timestampToBytes are aliases that hand their arguments
     * unchanged to the methods above.
     */
    protected void validateTeeAlgorithm(ServerInfo serverInfo, Constants.EncAlgo algo) {
        checkFPGASetting(serverInfo, algo);
    }

    protected CipherContext getCipherContextById(long cid) {
        return getCipherContextByCid(cid);
    }

    /**
     * Inserts a new key on every call and does not check the cache or store for kName first.
     */
    public CipherContext createCipherContext(EncType type, String kName, byte[] dekBytes) {
        return insertCipherContext(type, kName, dekBytes);
    }

    /**
     * Runs the same updateCache as updateKeyEntries.
     */
    public void importCipherContexts(String kname, JsonArray objects) {
        updateCache(kname, objects);
    }

    public void updateKeyEntries(String kname, JsonArray objects) {
        updateCache(kname, objects);
    }

    protected Timestamp bytesToTimestamp(byte[] plainData) {
        return parseDecryptTimestamp(plainData);
    }

    protected byte[] timestampToBytes(Timestamp val) {
        return parseEncryptTimestamp(val);
    }

    public Constants.EncScheme getEncScheme() {
        return encScheme;
    }

    public Constants.EncAlgo getEncAlgo() {
        return algo;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public long getMekId() {
        return mekId;
    }

    public String getDbname() {
        return dbname;
    }

    public void setDbname(String dbname) {
        this.dbname = dbname;
    }

    public CipherContextCache getCipherContextCache() {
        return ccCache;
    }

    public SchemaCache getSchemaCache() {
        return schemaCache;
    }

    /**
     * Returns the key store under another name.
     */
    public KeyManagerBase getCryptoHandler() {
        return keyStore;
    }

    public Constants.SDKMode getSdkMode() {
        return sdkMode;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public Constants.Stateless getStatelessMode() {
        return statelessMode;
    }

    public TeeType getTeeType() {
        return teeType;
    }

    public void setTeeType(TeeType teeType) {
        this.teeType = teeType;
    }
}
