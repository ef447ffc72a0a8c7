/*
 * Ignores its inputs: rewriting always yields null, and every parameter maps to table "example",
 * column "Price".
 */
package com.alibaba.encdb;

class StubColumnResolver implements ColumnLookup {

    @Override
    public String rewriteSql(String sql) {
        return null;
    }

    @Override
    public String[] getTableAndColumn(Object stmt, int paramIndex) {
        return new String[]{"example", "Price"};
    }
}
