// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast;

public abstract class SQLExprImpl extends SQLObjectImpl implements SQLExpr {
    /** Written in parentheses in the source; printed the same way. */
    protected boolean parenthesized;

    public void setParenthesized(boolean parenthesized) { this.parenthesized = parenthesized; }

    /** Binding strength, for parentheses when printing: 1 OR ... 11 '::', 100 an atom. */
    public int precedence() { return 100; }

    @Override
    public final void output(StringBuilder sb) {
        if (parenthesized) sb.append('(');
        print(sb);
        if (parenthesized) sb.append(')');
    }

    protected abstract void print(StringBuilder sb);
}
