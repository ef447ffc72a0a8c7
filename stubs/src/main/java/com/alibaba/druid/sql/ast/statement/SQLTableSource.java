// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.ast.SQLObjectImpl;

/** An item of a FROM clause, with its alias ("t x" or "t AS x"). */
public abstract class SQLTableSource extends SQLObjectImpl {
    protected String alias;
    protected boolean as;

    public String getAlias() { return alias; }

    /**
     * Druid's setAlias takes only the alias; the AS flag exists only in this stub.
     */
    public void setAlias(String alias, boolean as) {
        this.alias = alias;
        this.as = as;
    }

    @Override
    public final void output(StringBuilder sb) {
        print(sb);
        if (alias != null) sb.append(as ? " AS " : " ").append(alias);
    }

    protected abstract void print(StringBuilder sb);
}
