package com.alibaba.encdb;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.repository.SchemaResolveVisitor;
import com.alibaba.encdb.cache.DBCache;
import com.alibaba.encdb.crypto.CryptoException;
import com.alibaba.encdb.crypto.CryptoWrapper;
import com.alibaba.encdb.rewrite.EncryptTypeProvider;
import com.alibaba.encdb.rewrite.EncryptionRewriteVisitor3;
import com.alibaba.encdb.rewrite.LiteralEncryptVisitor;
import com.alibaba.encdb.rewrite.TableNameCollector;
import com.alibaba.encdb.rewrite.TypeInferVisitor;
import com.alibaba.encdb.type.ColumnInfo;
import com.alibaba.encdb.type.SignatureResolver;
import com.alibaba.encdb.type.SqlType;
import com.alibaba.encdb.type.TargetType;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 边界条件 : 参数加解密和SQL改写需要保持对应关系，对于相同的SQL，替换的参数即使不同，但个数必然相同
 */
public class EncDBRewriter implements CryptoRewrite {

    /**
     * Rewrites SQL for encrypted columns and encrypts or decrypts values; the same SQL must always
     * yield the same number of replaced parameters.
     */
    static final Logger log = LoggerFactory.getLogger(EncDBRewriter.class);
    final DBCache dbCache;
    final CryptoWrapper cryptoWrapper;

    public enum RewriteMode {
        RULE_BASED,
        SIGNATURE_SET,
        DIRECT_TYPE_CONVERT;

        public static RewriteMode[] getAll() {
            return values().clone();
        }

        public static RewriteMode parse(String name) {
            return Enum.valueOf(RewriteMode.class, name);
        }
    }

    final RewriteMode mode;

    /**
     * TRUE: 同一个值, 多次加密的结果相同 FALSE: 同一个值, 多次加密结果不同
     */
    final boolean detEncryption;

    final SignatureResolver schema;

    /**
     * Keyed by rewritten SQL, and also by the source SQL when encryption is deterministic; this is
     * a plain HashMap with no locking.
     */
    final Map<String, RewriteResult> encryptedCache;

    /**
     * Per-thread flag that marks a rewrite in progress, so SQL issued by the rewrite itself is not
     * rewritten again.
     */
    private RewriteGuard nestedGuard;

    final Set<String> systemTables = new HashSet<>();


    public EncDBRewriter(DBCache dbCache, CryptoWrapper cryptoWrapper) {
        this(dbCache, cryptoWrapper, RewriteMode.RULE_BASED);
    }

    public EncDBRewriter(DBCache dbCache, CryptoWrapper cryptoWrapper, RewriteMode config) {
        this.dbCache = dbCache;
        this.cryptoWrapper = cryptoWrapper;
        this.mode = config;
        // Asks the database once, at construction, whether the same value always encrypts to the
        // same bytes.
        this.detEncryption = this.cryptoWrapper.isDetEncryption(this.dbCache.getConnection());
        this.schema = new SignatureResolver(this.dbCache);
        this.encryptedCache = new HashMap<>();
        this.nestedGuard = new RewriteGuard();

        // pg system tables
        systemTables.add("pg_attribute");
        systemTables.add("pg_namespace");
        systemTables.add("pg_class");
        systemTables.add("pg_type");
        systemTables.add("pg_attrdef");
    }

    /**
     * Parses, resolves and rewrites each statement, merging every statement's parameter map into
     * one result.
     */
    private RewriteResult doRewrite(String sql) {
        RewriteResult encryptedSQL = encryptedCache.getOrDefault(sql, null);
        if (encryptedSQL == null) {
            String encSQL = "";
            Map<Integer, ColumnInfo> paramEncMap = new HashMap<>();
            List<SQLStatement> stmts = SQLUtils.parseStatements(sql, dbCache.getDBType(), false);
            for (SQLStatement stmt : stmts) {
                // 发现语句中有访问系统表的，则不加密、改写
                TableNameCollector tableVisitor = new TableNameCollector();
                stmt.accept(tableVisitor);
                for (String table : tableVisitor.getTableNames()) {
                    // Any system table in any statement returns the SQL unchanged with an empty
                    // parameter map, and that result is not cached.
                    if (systemTables.contains(table.toLowerCase())) {
                        encSQL = sql;
                        encryptedSQL = new RewriteResult(encSQL, paramEncMap);
                        return encryptedSQL;
                    }
                }

                // Table metadata is fetched before resolving so that the schema repository can
                // find the columns.
                dbCache.fetchTables(tableVisitor.getTableNames());
                // resolve
                dbCache.getSchemaRepository().resolve(stmt, new SchemaResolveVisitor.Option[0]);
                EncryptTypeProvider rewriteVisitor = null;
                switch (mode) {
                    case RULE_BASED:
                        rewriteVisitor = new EncryptionRewriteVisitor3(dbCache, cryptoWrapper, schema);
                        break;
                    case SIGNATURE_SET:
                        rewriteVisitor = new TypeInferVisitor(dbCache, cryptoWrapper, schema);
                        break;
                    case DIRECT_TYPE_CONVERT:
                        rewriteVisitor = new LiteralEncryptVisitor(cryptoWrapper);
                        break;
                    default:
                        throw new UnsupportedOperationException("rewriter config " + mode.name());
                }
                stmt.accept(rewriteVisitor);
                // Multiple statements are concatenated with no separator between them.
                encSQL += stmt.toString();
                paramEncMap.putAll(rewriteVisitor.getTypeMap());
            }
            // With no statements parsed the source SQL is kept, so the result is never empty.
            if (encSQL.isEmpty()) {
                encSQL = sql;
            }
            encryptedSQL = new RewriteResult(encSQL, paramEncMap);
            // With non-deterministic encryption only the rewritten SQL is cached, so the same
            // source SQL is parsed again on each call.
            encryptedCache.put(encSQL, encryptedSQL);
            if (detEncryption) {
                encryptedCache.put(sql, encryptedSQL);
            }
        }
        return encryptedSQL;
    }

    @Override
    public String rewriteSql(String sql) {
        // A call made while this thread is already rewriting, such as a metadata query from the
        // schema cache, passes through unchanged.
        if (nestedGuard.get()) {
            log.debug("nested rewrite return: " + sql);
            return sql;
        }
        try {
            nestedGuard.set(true);
            RewriteResult encryptedSQL = doRewrite(sql);
            log.debug("rewrite: " + sql + " -> " + encryptedSQL.sql);
            return encryptedSQL.sql;
        } finally {
            nestedGuard.set(false);
        }
    }

    @Override
    public Set<String> getTableNames(String sql) {
        Set<String> names = new HashSet<>();
        List<SQLStatement> stmts = SQLUtils.parseStatements(sql, dbCache.getDBType(), false);
        for (SQLStatement stmt : stmts) {
            TableNameCollector tableVisitor = new TableNameCollector();
            stmt.accept(tableVisitor);
            names.addAll(tableVisitor.getTableNames());
        }
        return names;
    }

    @Override
    public byte[] encrypt(Object key, int parameterIndex, Object data) {
        // Encrypting during a rewrite would mean re-entering doRewrite; throwing stops that
        // recursion.
        if (nestedGuard.get()) {
            throw new NestedRewriteException();
        }
        String sql = (String) key;
        // JDBC parameter indexes start at 1 while the map is keyed from 0, so parameter 1 reads
        // key 0.
        ColumnInfo info = doRewrite(sql).getParamInfo(parameterIndex - 1);
        String tableName = info.tableName;
        String columnName = info.columnName;
        // The data must already be the Java type that matches the column type, or the cast throws
        // ClassCastException.
        switch (info.sqlType.name) {
            case "ENC_INT4":
                log.debug("encrypt idx: " + parameterIndex + " to ENC_INT4: " + (Integer) data);
                return cryptoWrapper.encrypt(tableName, columnName, (Integer) data);
            case "ENC_FLOAT4":
                log.debug("encrypt idx: " + parameterIndex + " to ENC_FLOAT4: " + (Float) data);
                return cryptoWrapper.encrypt(tableName, columnName, (Float) data);
            case "ENC_TEXT":
                log.debug("encrypt idx: " + parameterIndex + " to ENC_TEXT: " + (String) data);
                return cryptoWrapper.encrypt(tableName, columnName, (String) data);
            case "ENC_INT8":
                log.debug("encrypt idx: " + parameterIndex + " to ENC_INT8: " + (Long) data);
                return cryptoWrapper.encrypt(tableName, columnName, (Long) data);
            case "ENC_FLOAT8":
                log.debug("encrypt idx: " + parameterIndex + " to ENC_FLOAT8: " + (Double) data);
                return cryptoWrapper.encrypt(tableName, columnName, (Double) data);
            case "ENC_DECIMAL":
                log.debug("encrypt idx: " + parameterIndex + " to ENC_DECIMAL: " + (BigDecimal) data);
                return cryptoWrapper.encrypt(tableName, columnName, (BigDecimal) data);
            case "ENC_TIMESTAMP":
                log.debug("encrypt idx: " + parameterIndex + " to ENC_TIMESTAMP: " + (Timestamp) data);
                return cryptoWrapper.encrypt(tableName, columnName, (Timestamp) data);
            case "DET_TYPE":
                log.debug("encrypt idx: " + parameterIndex + " to DET_TYPE: " + (String) data);
                // DET_TYPE and RND_TYPE take a String and pass the target type explicitly.
                return cryptoWrapper.encrypt(tableName, columnName, TargetType.TARGET_DET_TYPE, (String) data);
            case "RND_TYPE":
                log.debug("encrypt idx: " + parameterIndex + " to RND_TYPE: " + (String) data);
                return cryptoWrapper.encrypt(tableName, columnName, TargetType.TARGET_RND_TYPE, (String) data);
            default:
                log.debug("encrypt idx: " + parameterIndex + " to wrong type: " + info.sqlType.name);
                throw new CryptoException("encryption to type " + info.sqlType.name + " is not supported");
        }
    }

    @Override
    public byte[] decrypt(Object key, int oid, byte[] data) {
        return decrypt(oid, data);
    }

    @Override
    public byte[] decrypt(int oid, byte[] data) {
        try {
            SqlType sqlType = dbCache.getSQLType(oid);
            // Numeric and date values come back as their decimal text in the platform charset;
            // ENC_TEXT returns the decrypted bytes directly.
            switch (sqlType.name) {
                case "ENC_INT4":
                    return String.valueOf(cryptoWrapper.decryptInt(data)).getBytes();
                case "ENC_FLOAT4":
                    return String.valueOf(cryptoWrapper.decryptFloat(data)).getBytes();
                case "ENC_INT8":
                    return String.valueOf(cryptoWrapper.decryptLong(data)).getBytes();
                case "ENC_FLOAT8":
                    return String.valueOf(cryptoWrapper.decryptDouble(data)).getBytes();
                case "ENC_TEXT":
                    return cryptoWrapper.decrypt(data);
                case "ENC_DECIMAL":
                    return String.valueOf(cryptoWrapper.decryptDecimal(data)).getBytes();
                case "ENC_TIMESTAMP":
                    return String.valueOf(cryptoWrapper.decryptTimestamp(data)).getBytes();
                default:
                    // Unencrypted types pass through unchanged.
                    return data;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public boolean isEncType(Object key, int parameterIndex) {
        // During a rewrite every parameter counts as plain, consistent with rewriteSql passing
        // through.
        if (nestedGuard.get()) {
            return false;
        }
        String sql = (String) key;
        log.debug("isEncType(" + sql + ", " + parameterIndex + ")");
        ColumnInfo info = doRewrite(sql).getParamInfo(parameterIndex - 1);
        // A parameter missing from the map counts as unencrypted.
        if (info != null) {
            return info.sqlType.encrypted;
        } else {
            return false;
        }
    }

    @Override
    public boolean isEncType(int oid) {
        return dbCache.getSQLType(oid).encrypted;
    }
}
