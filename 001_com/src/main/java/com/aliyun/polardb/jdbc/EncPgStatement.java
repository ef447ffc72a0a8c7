/*
 * Runs plain SQL statements through the connection's CryptoRewrite before passing them to the
 * parent's executeQuery, executeUpdate, execute or executeWithFlags. When the connection has no
 * rewriter, the SQL is left unchanged. Result sets from getResultSet and getSingleResultSet are
 * decrypted in place by the connection before they are returned.
 */
package com.aliyun.polardb.jdbc;

import com.alibaba.encdb.CryptoRewrite;

import java.sql.ResultSet;
import java.sql.SQLException;

public class EncPgStatement extends PgStatement {
    private final EncPgConnection conn;

    EncPgStatement(PgConnection c, int rsType, int rsConcurrency, int rsHoldability) throws SQLException {
        super(c, rsType, rsConcurrency, rsHoldability);
        this.conn = (EncPgConnection) c;
    }

    @Override
    protected ResultSet getSingleResultSet() throws SQLException {
        PgResultSet rs = (PgResultSet) super.getResultSet();
        conn.decryptResultSet(rs);
        return rs;
    }

    @Override
    public ResultSet getResultSet() throws SQLException {

        PgResultSet rs = (PgResultSet) super.getResultSet();
        conn.decryptResultSet(rs);
        return rs;
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        // The rewriter is fetched and applied on every call, not stored in this statement. A
        // rewriter that the connection creates after this statement was built is therefore still
        // used, and no SQL rewrite is cached between executions.
        CryptoRewrite rewrite = conn.getCryptoRewrite();
        if (rewrite != null) {
            sql = rewrite.rewriteSql(sql);
        }
        return super.executeQuery(sql);
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        CryptoRewrite rewrite = conn.getCryptoRewrite();
        if (rewrite != null) {
            sql = rewrite.rewriteSql(sql);
        }
        return super.executeUpdate(sql);
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        CryptoRewrite rewrite = conn.getCryptoRewrite();
        if (rewrite != null) {
            sql = rewrite.rewriteSql(sql);
        }
        return super.execute(sql);
    }

    @Override
    public boolean executeWithFlags(String sql, int flags) throws SQLException {
        CryptoRewrite rewrite = conn.getCryptoRewrite();
        if (rewrite != null) {
            sql = rewrite.rewriteSql(sql);
        }
        return super.executeWithFlags(sql, flags);
    }

}
