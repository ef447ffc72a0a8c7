/*
 * Parameterizes a PostgreSQL statement through Druid's parameterized visitor, with two changes. An
 * existing placeholder is not kept as a value; instead, a fresh "?" reference numbered by the
 * running replace count is added to the parameter list. An INSERT statement's values clause is
 * visited once the statement ends.
 */
package com.alibaba.encdb.ast;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.dialect.postgresql.visitor.PGASTVisitor;
import com.alibaba.druid.sql.visitor.SQLASTParameterizedVisitor;

import java.util.List;

public class RewriteParameterizedVisitor extends SQLASTParameterizedVisitor implements PGASTVisitor {
    public RewriteParameterizedVisitor(DbType dbType, List<Object> parameters) {
        super(dbType, parameters);
    }

    @Override
    public boolean visit(SQLVariantRefExpr x) {
        // Returning false keeps Druid out of the placeholder, and the index is read before the
        // count is incremented, so indexes follow the order in which placeholders are met.
        SQLVariantRefExpr dummyExpr = new SQLVariantRefExpr("?");
        dummyExpr.setIndex(getReplaceCount());
        incrementReplaceCunt();
        parameters.add(dummyExpr);
        return false;
    }

    @Override
    public void endVisit(SQLInsertStatement x) {
        SQLInsertStatement.ValuesClause vc = x.getValues();
        if (vc != null) {
            vc.accept(this);
        }
    }
}
