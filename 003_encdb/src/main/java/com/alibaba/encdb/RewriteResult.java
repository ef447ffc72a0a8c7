/*
 * Pairs a SQL string with a map from parameter index to that parameter's encryption info, which
 * callers query one index at a time.
 */
package com.alibaba.encdb;

import com.alibaba.encdb.type.ExprEncInfo;

import java.util.Map;

public class RewriteResult {
    String sql;
    Map<Integer, ExprEncInfo> paramTypes;

    public RewriteResult(String sql, Map<Integer, ExprEncInfo> paramEncMap) {
        this.sql = sql;
        this.paramTypes = paramEncMap;
    }

    public String getSql() {
        return this.sql;
    }

    /**
     * Returns null when the map has no entry for this index.
     */
    public ExprEncInfo getParamInfo(int id) {
        return paramTypes.getOrDefault(id, null);
    }

    public String describe() {
        return sql + "-" + paramTypes;
    }
}
