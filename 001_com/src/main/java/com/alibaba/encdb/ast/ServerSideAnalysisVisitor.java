/*
 * Rewrites a statement in two passes over the same tree. RewriteParameterizedVisitor first turns
 * literals into placeholders and collects their values in order. The resulting SQL is then
 * prepared on dbCache's connection so the server reports a type name for each placeholder. This
 * visitor then walks the placeholders in the same order, using paramPos to take one value and one
 * type name at a time. parameters, paramTypeNames and paramPos are reset by each rewrite, but
 * idxEncInfoMap is only ever added to, so it gathers entries across every rewrite on one instance
 * until getParamEncMap reads it.
 */
package com.alibaba.encdb.ast;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLReplaceable;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumberExpr;
import com.alibaba.druid.sql.ast.expr.SQLRealExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.dialect.postgresql.visitor.PGASTVisitorAdapter;
import com.alibaba.encdb.cache.DBCache;
import com.alibaba.encdb.crypto.CryptoWrapper;
import com.alibaba.encdb.crypto.EncryptionFailedException;
import com.alibaba.encdb.type.ExprEncInfo;
import com.alibaba.encdb.type.SQLType;
import com.alibaba.encdb.type.TargetType;

import java.math.BigDecimal;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets the server infer the types: literals are turned into placeholders by
 * RewriteParameterizedVisitor, the parameterized statement is described on dbCache's connection,
 * and each placeholder gets the type name the server reports for it (as getParameterTypeName does
 * for a prepared statement). A literal of an encrypted type is replaced by its ciphertext hex, other
 * literals are put back; a placeholder of an encrypted type is recorded under its index. Keys are
 * the fixed table and column "default".
 */
public class ServerSideAnalysisVisitor extends PGASTVisitorAdapter implements RewriteVisitor {
    final static Logger logger = LoggerFactory.getLogger(ServerSideAnalysisVisitor.class);

    final static String tableName = "default";
    final static String columnName = "default";
    DBCache dbCache;
    CryptoWrapper cryptoWrapper;
    /**
     * Placeholder index to encryption info. It gets entries only for placeholders already in the
     * input whose server type is encrypted.
     */
    Map<Integer, ExprEncInfo> idxEncInfoMap = new HashMap<Integer, ExprEncInfo>();

    /**
     * Filled by rewrite: parameter values in placeholder order (an original placeholder stands as a
     * SQLVariantRefExpr), and the server's type name of each placeholder.
     */
    List<Object> parameters;
    /**
     * paramTypeNames.get(i) describes parameters.get(i), because describeParameters lists JDBC
     * parameters 1..n in order.
     */
    List<String> paramTypeNames;
    int paramPos;

    public ServerSideAnalysisVisitor(DBCache dbCache, CryptoWrapper cryptoWrapper) {
        this.dbCache = dbCache;
        this.cryptoWrapper = cryptoWrapper;
    }

    /**
     * The statement is changed in place, and the same object is returned.
     */
    public SQLStatement rewrite(SQLStatement stmt) {
        parameters = new ArrayList<Object>();
        stmt.accept(new RewriteParameterizedVisitor(dbCache.getDBType(), parameters));
        // With nothing parameterized there is no server round trip and no second pass.
        if (parameters.isEmpty()) {
            return stmt;
        }
        // toString renders the parameterized SQL. Its placeholders must appear in the order the
        // parameters were collected.
        paramTypeNames = describeParameters(stmt.toString());
        paramPos = 0;
        stmt.accept(this);
        return stmt;
    }

    /**
     * The statement is prepared only to read its metadata and is never executed.
     * try-with-resources closes the PreparedStatement, not the connection held by dbCache.
     */
    List<String> describeParameters(String sql) {
        List<String> names = new ArrayList<String>();
        try (PreparedStatement ps = dbCache.getConnection().prepareStatement(sql)) {
            ParameterMetaData meta = ps.getParameterMetaData();
            // JDBC numbers parameters from 1, so parameter 1 lands at names index 0.
            for (int i = 1; i <= meta.getParameterCount(); i++) {
                names.add(meta.getParameterTypeName(i));
            }
        } catch (SQLException e) {
            // A describe failure is rethrown unchecked, so rewrite fails with a RuntimeException.
            throw new RuntimeException(e);
        }
        logger.debug("server parameter types of " + sql + ": " + names);
        return names;
    }

    public boolean visit(SQLVariantRefExpr x) {
        // rows of a multi-row INSERT after the first are not parameterized
        if (paramPos >= parameters.size()) {
            return false;
        }
        Object value = parameters.get(paramPos);
        // The post-increment reads the current slot and advances the cursor shared by all visit
        // calls.
        String typeName = paramTypeNames.get(paramPos++);
        // A null type name, or a name getSQLType does not resolve, leaves the value as plaintext.
        SQLType sqlType = typeName == null ? null : dbCache.getSQLType(typeName);
        boolean encrypted = sqlType != null && sqlType.isEncrypted;
        // An original placeholder has no value to encrypt here, so only its index is recorded.
        if (value instanceof SQLVariantRefExpr) {
            if (encrypted) {
                idxEncInfoMap.put(x.getIndex(), new ExprEncInfo(sqlType, tableName, columnName));
            }
            return false;
        }
        // The value goes through String.valueOf and is parsed back by encryptHex. For example,
        // Integer 42 becomes "42", then Integer.valueOf(42) is encrypted as TARGET_ENC_INTEGER.
        SQLExpr replaced = encrypted ? new SQLCharExpr(encryptHex(sqlType, String.valueOf(value))) : literal(value);
        SQLObject parent = x.getParent();
        // The short-circuit calls replace only on a SQLReplaceable parent. A parent that is not
        // one, or a replace that returns false, aborts the rewrite.
        if (!(parent instanceof SQLReplaceable) || !((SQLReplaceable) parent).replace(x, replaced)) {
            throw new TokenNotReplaceableException("parent not replaceable");
        }
        return false;
    }

    /**
     * The literal is chosen by runtime type. Any value other than String, BigDecimal or Float must
     * be a Number, or the cast throws ClassCastException.
     */
    static SQLExpr literal(Object value) {
        if (value instanceof String) {
            return new SQLCharExpr((String) value);
        } else if (value instanceof BigDecimal) {
            return new SQLNumberExpr((BigDecimal) value);
        } else if (value instanceof Float) {
            return new SQLRealExpr((Float) value, value.toString());
        }
        return new SQLIntegerExpr((Number) value);
    }

    /**
     * Matches the server type name exactly and case-sensitively, then parses the text into the
     * Java type the TargetType takes. Bad text, such as "abc" for ENC_INT4, throws
     * NumberFormatException. ENC_TIMESTAMP needs the yyyy-mm-dd hh:mm:ss[.f] form, or
     * Timestamp.valueOf throws IllegalArgumentException.
     */
    String encryptHex(SQLType sqlType, String value) {
        switch (sqlType.name) {
            case "ENC_INT4":
                return cryptoWrapper.encryptHex(tableName, columnName, TargetType.TARGET_ENC_INTEGER, Integer.valueOf(value));
            case "ENC_INT8":
                return cryptoWrapper.encryptHex(tableName, columnName, TargetType.TARGET_ENC_LONG, Long.valueOf(value));
            case "ENC_FLOAT4":
                return cryptoWrapper.encryptHex(tableName, columnName, TargetType.TARGET_ENC_FLOAT, Float.valueOf(value));
            case "ENC_FLOAT8":
                return cryptoWrapper.encryptHex(tableName, columnName, TargetType.TARGET_ENC_DOUBLE, Double.valueOf(value));
            case "ENC_DECIMAL":
                return cryptoWrapper.encryptHex(tableName, columnName, TargetType.TARGET_ENC_DECIMAL, new BigDecimal(value));
            case "ENC_TIMESTAMP":
                return cryptoWrapper.encryptHex(tableName, columnName, TargetType.TARGET_ENC_TIMESTAMP, Timestamp.valueOf(value));
            case "ENC_TEXT":
                return cryptoWrapper.encryptHex(tableName, columnName, TargetType.TARGET_ENC_STRING, value);
            // DET_TYPE and RND_TYPE take the text unparsed.
            case "DET_TYPE":
                return cryptoWrapper.encryptHex(tableName, columnName, TargetType.TARGET_DET_TYPE, value);
            case "RND_TYPE":
                return cryptoWrapper.encryptHex(tableName, columnName, TargetType.TARGET_RND_TYPE, value);
            // Reached by an encrypted type whose name is not listed above.
            default:
                throw new EncryptionFailedException("encryption to type " + sqlType.name + " is not supported");
        }
    }

    /**
     * Returns the live map, so later rewrites keep adding to what the caller holds.
     */
    public Map<Integer, ExprEncInfo> getParamEncMap() {
        return idxEncInfoMap;
    }
}
