/*
 * Defines a visitor that rewrites a SQL statement by walking it with itself, and exposes a map
 * from Integer keys to encryption info.
 */
package com.alibaba.encdb.rewrite;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;
import com.alibaba.encdb.ast.RewriteVisitor;
import com.alibaba.encdb.type.ExprEncInfo;

import java.util.Map;

public interface EncryptTypeProvider extends SQLASTVisitor, RewriteVisitor {
    public Map<Integer, ExprEncInfo> getTypeMap();

    /**
     * Returns the same statement object it was given, so any rewriting comes from the visitor
     * changing nodes during accept.
     */
    default SQLStatement rewrite(SQLStatement stmt) {
        stmt.accept(this);
        return stmt;
    }

    default Map<Integer, ExprEncInfo> getParamEncMap() {
        return getTypeMap();
    }
}
