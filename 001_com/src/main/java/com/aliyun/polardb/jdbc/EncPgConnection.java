/*
 * Subclasses PgConnection so that SQL, statement parameters and query results pass through a
 * client-side encryption layer. The layer starts inactive and is set up by initAutoCrypto. That
 * call builds an EncdbSDK, keeps its Cryptor, and in rewriter mode also creates a CryptoRewrite
 * that shares a cache of this connection. Statements created here rewrite SQL through
 * getCryptoRewrite, bind parameters through encrypt, and hand fetched rows to decryptResultSet,
 * which turns encrypted columns back into plaintext. Until initAutoCrypto runs, cryptor and
 * rewriter are null, so prepareStatement leaves SQL as written.
 */
package com.aliyun.polardb.jdbc;

import com.alibaba.encdb.CryptoRewrite;
import com.alibaba.encdb.Cryptor;
import com.alibaba.encdb.EncDBRewriter;
import com.alibaba.encdb.EncdbSDK;
import com.alibaba.encdb.cache.CacheService;
import com.alibaba.encdb.cache.DBCache;
import com.alibaba.encdb.common.Constants;
import com.alibaba.encdb.common.EncType;
import com.alibaba.encdb.crypto.EncdbSDKBuilder;
import com.alibaba.encdb.encjdbc.CryptoSDKWrapper;
import com.alibaba.encdb.encjdbc.EncJDBCMode;
import com.alibaba.encdb.ra2.DcapRemoteAttestation;
import com.alibaba.encdb.ra2.exception.RaException;
import com.aliyun.polardb.core.Field;
import com.aliyun.polardb.core.TypeInfo;
import com.aliyun.polardb.util.HostSpec;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncPgConnection extends PgConnection {
    private static Logger logger = LoggerFactory.getLogger(EncPgConnection.class);

    private Constants.EncAlgo cryptoAlgorithm;
    private Constants.EncScheme cryptoEncScheme;

    private CryptoRewrite rewriter = null;
    /**
     * Defaults to rewriter mode, so isRewriterMode is already true before initAutoCrypto has
     * created a rewriter; prepareStatement therefore also checks that rewriter is non-null.
     */
    private EncJDBCMode encJDBCMode = EncJDBCMode.RewriterEncryption;
    private Cryptor cryptor = null;

    public CryptoRewrite getCryptoRewrite() {
        return rewriter;
    }

    public Constants.EncAlgo getCryptoAlgorithm() {
        return cryptoAlgorithm;
    }

    public Constants.EncScheme getCryptoVersion() {
        return cryptoEncScheme;
    }

    public EncPgConnection(HostSpec[] hostSpecs, String user, String database, Properties info,
            String url) throws SQLException {
        super(hostSpecs, user, database, info, url);
    }

    /**
     * Uses rewriter mode and passes no SPS address or port, so the root key is handed to the
     * builder directly as the MEK and no remote attestation runs.
     */
    public void initAutoCrypto(byte[] rootKey, String algo, String mode, String scheme) {
        initAutoCrypto(rootKey, algo, mode, scheme, EncJDBCMode.RewriterEncryption.name(), null, null);
    }

    public void initAutoCrypto(byte[] rootKey, String algo, String mode, String scheme,
            String jdbcMode, String spsAddr, String spsPortStr) {

        // The mode is parsed first, so an unknown jdbcMode throws IllegalArgumentException before
        // any SDK object is built.
        encJDBCMode = getEncJdbcMode(jdbcMode);
        EncdbSDKBuilder builder = EncdbSDKBuilder.newInstance()
                .setDbConnection(this);

        // If either the SPS address or the port is null, the root key goes straight into the
        // builder. With both present, it is imported only after remote attestation succeeds
        // further down.
        if (spsAddr == null || spsPortStr == null) {
            builder.setMek(rootKey);
        }

        if (encJDBCMode == EncJDBCMode.POC) {
            builder = builder.setSdkMode(Constants.SDKMode.ConstantDek);
        }

        // A null algo, mode or scheme leaves the builder default in place. Otherwise the name is
        // matched case-insensitively against the enum constants, and a name that matches no
        // constant throws IllegalArgumentException.
        if (algo != null) {
            Constants.EncAlgo encAlgo = Arrays.stream(Constants.EncAlgo.values())
                    .filter(item -> item.name().equalsIgnoreCase(algo))
                    .findAny()
                    .orElseThrow(() -> new IllegalArgumentException("invalid algo name"));
            builder = builder.setEncAlgo(encAlgo);
        }

        if (mode != null) {
            Constants.DekGenMode dekMode = Arrays.stream(Constants.DekGenMode.values())
                    .filter(item -> item.name().equalsIgnoreCase(mode))
                    .findAny()
                    .orElseThrow(() -> new IllegalArgumentException("invalid dek Generation Mode"));
            builder = builder.setDekGenMode(dekMode);
        }

        if (scheme != null) {
            Constants.EncScheme encScheme = Arrays.stream(Constants.EncScheme.values())
                    .filter(item -> item.name().equalsIgnoreCase(scheme))
                    .findAny()
                    .orElseThrow(() -> new IllegalArgumentException("invalid enc scheme mode"));
            builder = builder.setEncScheme(encScheme);
        }
        EncdbSDK crypto = builder.build();
        // This Cryptor is used both by decryptResultSet and by SDK-mode encryption, and it is
        // wrapped by the rewriter created below.
        cryptor = crypto.getCryptor();

        // If DCAP information is input, run DCAP process.
        if (spsAddr != null && spsPortStr != null) {
            // Get DCAP Remote Attestation instance
            DcapRemoteAttestation dcapRa = DcapRemoteAttestation.newInstance();
            dcapRa.setCrypto(crypto);
            dcapRa.setSpsAddr(spsAddr);
            // The port parse sits inside the try. A non-numeric port therefore surfaces as an
            // RaException, as do the RaExceptions thrown in this block, which are caught and
            // re-wrapped from their toString. The method declares no checked exceptions, so
            // RaException is unchecked.
            try {
                dcapRa.setSpsPort(Integer.parseInt(spsPortStr));
                // The key is only imported after attestation returns true. A false result, or a
                // false result from the import, ends the call with an exception.
                boolean dcapRaRet = dcapRa.doRemoteAttestationWithoutMek();
                if (dcapRaRet) {
                    boolean ret = crypto.getKeyManager()
                            .importMasterEncryptionKey(rootKey, false);
                    if (!ret) {
                        throw new RaException("Error in MEK_PROVISION");
                    }
                } else {
                    throw new RaException("Remote Attestation is failed.");
                }
            } catch (Exception e) {
                throw new RaException(e.toString());
            }
        }

        // The rewriter is created at most once per connection. A later initAutoCrypto call
        // replaces cryptor but keeps the rewriter, which still wraps the Cryptor from the first
        // call.
        if (isRewriterMode() && rewriter == null) {
            DBCache dbCache = CacheService.getFixedDBCache(this);
            rewriter = new EncDBRewriter(dbCache, new CryptoSDKWrapper(cryptor),
                    EncDBRewriter.RewriterConfig.SERVER_SIDE_ANALYZE);
        }
    }

    /**
     * A null or empty name gives RewriterEncryption. Any other name must match an EncJDBCMode
     * constant, ignoring case, or IllegalArgumentException is thrown.
     */
    private EncJDBCMode getEncJdbcMode(String jdbcMode) {
        if (jdbcMode == null || jdbcMode.isEmpty()) {
            return EncJDBCMode.RewriterEncryption;
        }
        return Arrays.stream(EncJDBCMode.values())
                .filter(e -> e.name().equalsIgnoreCase(jdbcMode))
                .findAny()
                .orElseThrow(() -> new IllegalArgumentException("invalid encjdbc mode"));
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency,
            int resultSetHoldability)
            throws SQLException {
        checkClosed();
        // SQL is not rewritten here; EncPgStatement rewrites it each time one of its execute
        // methods is called.
        return new EncPgStatement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType,
            int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        checkClosed();
        // The SQL is rewritten once, before the prepared statement is built, so the statement is
        // built from the rewritten text. In SDK or POC mode it passes through unchanged.
        if (isRewriterMode() && rewriter != null) {
            sql = rewriter.rewriteSql(sql);
        }
        return new EncPgPreparedStatement(this, sql, resultSetType, resultSetConcurrency,
                resultSetHoldability);
    }

    /**
     * Rewrites rs.rows in place, so the caller receives the same PgResultSet with plaintext bytes.
     * The type of each column comes from its field OID, looked up through TypeInfo.
     */
    public void decryptResultSet(PgResultSet rs) throws SQLException {
        // statements without a result (e.g. updates) yield no result set
        if (rs == null) {
            return;
        }
        TypeInfo typeInfo = getTypeInfo();

        for (int i = 0; i < rs.rows.size(); i++) {
            // The lock on this connection is held for one row at a time, not for the whole loop.
            // Each row is copied into a new outer array and put back with rows.set, so the array
            // previously stored in that position is not written to.
            synchronized (this) {
                byte[][] rowBuffer = new byte[rs.rows.get(i).length][];
                System.arraycopy(rs.rows.get(i), 0, rowBuffer, 0, rs.rows.get(i).length);

                for (int j = 0; j < rowBuffer.length; j++) {
                    Field field = rs.fields[j];
                    int oid = field.getOID();
                    String pgType = typeInfo.getPGType(oid);
                    rowBuffer[j] = decryptIfEncrypted(rowBuffer[j], pgType);
                }

                rs.rows.set(i, rowBuffer);
            }
        }
    }

    /**
     * Returns null cells and columns with an empty type name unchanged, and columns whose type is
     * not listed pass through as they are. Numeric, decimal and timestamp values are decrypted and
     * returned as the platform-charset bytes of their String.valueOf text; for example, an
     * enc_int4 that decrypts to 42 becomes the bytes of "42". Text, det_type and rnd_type return
     * the decrypted bytes directly.
     */
    private byte[] decryptIfEncrypted(byte[] data, String pgType) {
        if (pgType.isEmpty() || data == null) {
            return data;
        }

        // Locale.ROOT keeps lowercasing independent of the default locale; Turkish rules, for
        // example, would turn "I" into a dotless i.
        String fieldType= pgType.toLowerCase(Locale.ROOT);
        switch (fieldType) {
            case "enc_int4":
                return String.valueOf(cryptor.decryptInt(data)).getBytes();
            case "enc_float4":
                return String.valueOf(cryptor.decryptFloat(data)).getBytes();
            case "enc_int8":
                return String.valueOf(cryptor.decryptLong(data)).getBytes();
            case "enc_float8":
                return String.valueOf(cryptor.decryptDouble(data)).getBytes();
            case "enc_text":
                return cryptor.decrypt(data);
            case "det_type":
                return cryptor.decrypt(data);
            case "rnd_type":
                return cryptor.decrypt(data);
            case "enc_decimal":
                return String.valueOf(cryptor.decryptDecimal(data)).getBytes();
            case "enc_timestamp":
                return String.valueOf(cryptor.decryptTimestamp(data)).getBytes();
            default:
                return data;
        }
    }

    /**
     * true for rewrite-mode or sdk mode
     */
    public boolean encryptForPreparedStatement() {
        return isRewriterMode() || isSDKMode();
    }

    public boolean isRewriterMode() {
        return encJDBCMode == EncJDBCMode.RewriterEncryption;
    }

    public boolean isSDKMode() {
        return encJDBCMode == EncJDBCMode.SDKEncryption;
    }

    /**
     * In rewriter mode, the value is encrypted by the rewriter from the prepared query key and the
     * parameter index, and encType is not passed on. In SDK mode, only encType and the value are
     * used. Any other mode, such as POC, throws UnsupportedOperationException.
     */
    public byte[] encrypt(Object key, int parameterIndex, EncType encType, Object x) {
        if (isRewriterMode()) {
            return rewriter.encrypt(key, parameterIndex, x);
        }

        if (isSDKMode()) {
            return encryptWithSDK(encType, x);
        }

        throw new UnsupportedOperationException("current jdbc encryption mode is not supported");
    }

    /**
     * Every value is encrypted under the same fixed "default" pair of names. The boxed type of x
     * must match encType exactly: for example, enc_int8 casts to long, so an Integer passed
     * through setInt fails with ClassCastException.
     */
    private byte[] encryptWithSDK(EncType encType, Object x) {
        String defaultName = "default";
        switch (encType) {
            case enc_int4:
                return cryptor.encrypt(defaultName, defaultName, EncType.enc_int4, (int) x);
            case enc_int8:
                return cryptor.encrypt(defaultName, defaultName, EncType.enc_int8, (long) x);
            case enc_float4:
                return cryptor.encrypt(defaultName, defaultName, EncType.enc_float4, (float) x);
            case enc_float8:
                return cryptor.encrypt(defaultName, defaultName, EncType.enc_float8, (double) x);
            case enc_decimal:
                return cryptor.encrypt(defaultName, defaultName, EncType.enc_decimal, (BigDecimal) x);
            case enc_text:
                return cryptor.encrypt(defaultName, defaultName, EncType.enc_text, (String) x);
            case enc_timestamp:
                return cryptor.encrypt(defaultName, defaultName, EncType.enc_timestamp,
                        (Timestamp) x);
            case rnd_type:
                return cryptor.encrypt(defaultName, defaultName, EncType.rnd_type, (String) x);
            case det_type:
                return cryptor.encrypt(defaultName, defaultName, EncType.det_type, (String) x);
            default:
                throw new UnsupportedOperationException("not supported enc type enc_unknown " + x.toString());
        }
    }

}
