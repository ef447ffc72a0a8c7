package com.alibaba.encdb;

/**
 * Maps a statement parameter to the table and column it binds to.
 */
public interface ColumnLookup {
    String rewriteSql(String sql);

    /**
     * stmt 语句, idx 参数在 stmt 中的序号
     *
     * @return [表名, 列名]
     */
    String[] getTableAndColumn(Object stmt, int idx);
}
