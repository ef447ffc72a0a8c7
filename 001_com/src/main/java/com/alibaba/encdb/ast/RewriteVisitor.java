/*
 * Rewrites a statement, then maps placeholder indexes to the encryption each bind value needs.
 */
package com.alibaba.encdb.ast;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.encdb.type.ExprEncInfo;

import java.util.Map;

public interface RewriteVisitor {
    SQLStatement rewrite(SQLStatement stmt);

    Map<Integer, ExprEncInfo> getParamEncMap();
}
