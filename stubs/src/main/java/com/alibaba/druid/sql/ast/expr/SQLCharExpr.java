// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.expr;

import com.alibaba.druid.sql.ast.SQLDataType;
import com.alibaba.druid.sql.ast.SQLExprImpl;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

/** A string literal; the value is the text between the quotes, unescaped. */
public class SQLCharExpr extends SQLExprImpl {
    private final String value;

    public SQLCharExpr(String value) { this.value = value; }

    public String getValue() { return value; }

    public SQLDataType computeDataType() { return new SQLDataType("text", ""); }

    @Override
    public void accept(SQLASTVisitor v) {
        v.visit(this);
        v.endVisit(this);
    }

    @Override
    protected void print(StringBuilder sb) { quote(sb, value); }

    static void quote(StringBuilder sb, String s) { sb.append('\'').append(s.replace("'", "''")).append('\''); }
}
