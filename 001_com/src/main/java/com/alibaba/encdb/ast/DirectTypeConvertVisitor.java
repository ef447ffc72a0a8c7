/*
 * Encrypts every integer, decimal and string literal in a statement without looking at its
 * context. Each literal is encrypted under the fixed table and column name "default", with a
 * target type chosen by the literal's class. It is then replaced in its parent by a string literal
 * holding the ciphertext hex. The replacement happens in endVisit, after the literal's own visit.
 * LIMIT clauses and comment statements are not entered, so their literals stay plain, and bind
 * placeholders are rejected.
 */
package com.alibaba.encdb.ast;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLLimit;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLReplaceable;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumberExpr;
import com.alibaba.druid.sql.ast.expr.SQLRealExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLCommentStatement;
import com.alibaba.druid.sql.dialect.postgresql.visitor.PGASTVisitorAdapter;
import com.alibaba.encdb.crypto.CryptoWrapper;
import com.alibaba.encdb.type.ExprEncInfo;
import com.alibaba.encdb.type.TargetType;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectTypeConvertVisitor extends PGASTVisitorAdapter implements RewriteVisitor {
    final static Logger logger = LoggerFactory.getLogger(DirectTypeConvertVisitor.class);

    /**
     * Every literal uses these same names, so the encryption does not depend on the column a
     * literal is compared with.
     */
    final static String tableName = "default";
    final static String columnName = "default";
    CryptoWrapper cryptoWrapper;

    public DirectTypeConvertVisitor(CryptoWrapper cryptoWrapper) {
        this.cryptoWrapper = cryptoWrapper;
    }

    public SQLStatement rewrite(SQLStatement stmt) {
        stmt.accept(this);
        return stmt;
    }

    /**
     * The replacement is tagged visited, so a pass that checks testSetVisited, such as
     * RuleBasedEncVisitor, leaves the ciphertext alone; a literal whose parent cannot replace
     * children fails the whole rewrite with TokenNotReplaceableException instead of staying plain.
     */
    void replaceParent(SQLExpr x, String hex) {
        SQLObject parent = x.getParent();
        if (parent != null && parent instanceof SQLReplaceable) {
            SQLExpr replaced = new SQLCharExpr(hex);
            ASTUtils.testSetVisited(replaced);
            SQLReplaceable replaceable = (SQLReplaceable) parent;
            replaceable.replace(x, replaced);
        } else {
            throw new TokenNotReplaceableException("parent not replaceable");
        }
    }

    void visitFloatNumber(SQLExpr x, double val) {
        logger.trace("encrypts double: " + x.toString());
        String encryptedBytesHex = cryptoWrapper
                .encryptHex(tableName, columnName, TargetType.TARGET_ENC_DOUBLE, Double.valueOf(val));
        replaceParent(x, encryptedBytesHex);
    }

    public void endVisit(SQLIntegerExpr x) {
        logger.trace("encrypts long: " + x.toString());
        long val = x.getValue().longValue();
        String encryptedBytesHex = cryptoWrapper
                .encryptHex(tableName, columnName, TargetType.TARGET_ENC_LONG, Long.valueOf(val));
        replaceParent(x, encryptedBytesHex);
    }

    /**
     * Decimal literals go through doubleValue, so any digits beyond double precision are lost
     * before encryption.
     */
    public void endVisit(SQLNumberExpr x) {
        visitFloatNumber(x, x.getValue().doubleValue());
    }

    /**
     * The float value is widened to double, so a literal 0.1 is encrypted as 0.10000000149011612.
     */
    public void endVisit(SQLRealExpr x) {
        visitFloatNumber(x, x.getValue().floatValue());
    }

    public void endVisit(SQLCharExpr x) {
        logger.trace("encrypts text: " + x.toString());
        String encryptedBytesHex = cryptoWrapper
                .encryptHex(tableName, columnName, TargetType.TARGET_ENC_STRING, x.getValue());
        replaceParent(x, encryptedBytesHex);
    }

    /**
     * A placeholder has no value at rewrite time, so this visitor cannot encrypt it and rejects
     * the statement.
     */
    public void endVisit(SQLVariantRefExpr x) {
        throw new UnsupportedOperationException("DirectTypeConvertVisitor does not support SQLVariantRefExpr");
    }

    /**
     * Returning false skips the children, which keeps LIMIT counts as plain integers.
     */
    public boolean visit(SQLLimit x) {
        logger.trace("ignore: " + x.toString());
        return false;
    }

    public boolean visit(SQLCommentStatement x) {
        logger.trace("ignore: " + x.toString());
        return false;
    }

    /**
     * Returns a new empty map on each call, because this visitor records no placeholder indexes.
     */
    public Map<Integer, ExprEncInfo> getParamEncMap() {
        return new HashMap<Integer, ExprEncInfo>();
    }
}
