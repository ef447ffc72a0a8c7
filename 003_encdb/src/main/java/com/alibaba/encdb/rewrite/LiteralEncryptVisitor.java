/*
 * Walks a statement with a PostgreSQL visitor and, after each integer, decimal, real or string
 * literal is visited, encrypts its value under the default table and key ids. It then swaps that
 * literal for a char literal holding the hex result, through the literal's replaceable parent.
 * LIMIT clauses and comment statements are skipped, so their literals stay plain. A '?'
 * placeholder raises an error, so only statements with inline values can be rewritten.
 */
package com.alibaba.encdb.rewrite;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLLimit;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLReplaceable;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumberExpr;
import com.alibaba.druid.sql.ast.expr.SQLRealExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLCommentStatement;
import com.alibaba.druid.sql.dialect.postgresql.visitor.PGASTVisitorAdapter;
import com.alibaba.encdb.ast.ASTUtils;
import com.alibaba.encdb.crypto.CryptoWrapper;
import com.alibaba.encdb.type.ExprEncInfo;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiteralEncryptVisitor extends PGASTVisitorAdapter implements EncryptTypeProvider {
    final static Logger LOG = LoggerFactory.getLogger(LiteralEncryptVisitor.class);

    /**
     * Both ids are passed unchanged to every encryptHex call in this class.
     */
    final static String DEFAULT_TABLE_ID = "default";
    final static String DEFAULT_KEY_ID   = "default";

    CryptoWrapper cryptoWrapper;

    public LiteralEncryptVisitor(CryptoWrapper cryptoWrapper) {
        this.cryptoWrapper = cryptoWrapper;
    }

    /**
     * Throws SqlRewriteException when the literal has no parent or its parent is not
     * SQLReplaceable. The new char node goes through ASTUtils.testSetVisited before it replaces x.
     */
    void replaceWithHex(SQLExpr x, String hex) {
        SQLObject parent = x.getParent();
        if (parent == null || !(parent instanceof SQLReplaceable)) {
            throw new SqlRewriteException("parent not replaceable");
        }
        SQLExpr replaced = new SQLCharExpr(hex);
        ASTUtils.testSetVisited(replaced);
        SQLReplaceable replacable = (SQLReplaceable) parent;
        replacable.replace(x, replaced);
    }

    /**
     * Shared by NUMBER and REAL literals, so both use the double overload of encryptHex.
     */
    void encryptDouble(SQLExpr x, double val) {
        LOG.trace("encrypts double: " + x.toString());
        String encryptedBytesHex = cryptoWrapper.encryptHex(DEFAULT_TABLE_ID, DEFAULT_KEY_ID,
                val
        );
        replaceWithHex(x, encryptedBytesHex);
    }

    @Override
    public void endVisit(SQLIntegerExpr x) {
        LOG.trace("encrypts long: " + x.toString());
        // The long overload of encryptHex is chosen by converting with longValue.
        long val = x.getValue().longValue();
        String encryptedBytesHex = cryptoWrapper.encryptHex(DEFAULT_TABLE_ID, DEFAULT_KEY_ID,
                val
        );
        replaceWithHex(x, encryptedBytesHex);
    }

    @Override
    public void endVisit(SQLNumberExpr x) {
        encryptDouble(x, x.getValue().doubleValue());
    }

    @Override
    public void endVisit(SQLRealExpr x) {
        // Narrows to float and then widens to double, so the value carries float precision; for
        // example, 0.1 is encrypted as 0.10000000149011612.
        encryptDouble(x, x.getValue().floatValue());
    }

    @Override
    public void endVisit(SQLCharExpr x) {
        LOG.trace("encrypts text: " + x.toString());
        String encryptedBytesHex = cryptoWrapper.encryptHex(DEFAULT_TABLE_ID, DEFAULT_KEY_ID,
                (String) x.getValue()
        );
        replaceWithHex(x, encryptedBytesHex);
    }

    @Override
    public void endVisit(SQLVariantRefExpr x) {
        // '?' exists in expressions
        throw new UnsupportedOperationException("DirectTypeConvertVisitor does not support SQLVariantRefExpr");
    }

    @Override
    public boolean visit(SQLLimit x) {
        LOG.trace("ignore: " + x.toString());
        // Returning false stops descent, so numbers inside LIMIT stay unencrypted.
        return false;
    }

    @Override
    public boolean visit(SQLCommentStatement x) {
        LOG.trace("ignore: " + x.toString());
        return false;
    }

    @Override
    public Map<Integer, ExprEncInfo> getTypeMap() {
        // A fresh empty map is returned on each call, so getParamEncMap is empty here too.
        return new HashMap<>();
    }
}
