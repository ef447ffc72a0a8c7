// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.parser.SQLParser;

import java.util.List;

public class SQLUtils {
    /**
     * Parses the ';'-separated statements of PostgreSQL SQL; comments are dropped. Parameters "?" are
     * numbered from 0 across the whole text. Throws IllegalArgumentException on a syntax error.
     */
    public static List<SQLStatement> parseStatements(String sql, DbType dbType, boolean keepComments) {
        // Ignores dbType and keepComments, which druid honours.
        return new SQLParser(sql).parseStatements();
    }
}
