// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.visitor;

import com.alibaba.druid.sql.ast.SQLLimit;
import com.alibaba.druid.sql.ast.expr.*;
import com.alibaba.druid.sql.ast.statement.SQLCommentStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateSetItem;

/**
 * Callbacks for the node types visitors act on. A node's accept calls visit, its children when that
 * returns true, then endVisit; other nodes only pass the visitor on to their children.
 */
public interface SQLASTVisitor {
    default boolean visit(SQLAggregateExpr x) { return true; }

    default void endVisit(SQLAggregateExpr x) { }

    default boolean visit(SQLAllColumnExpr x) { return true; }

    default void endVisit(SQLAllColumnExpr x) { }

    default boolean visit(SQLBetweenExpr x) { return true; }

    default void endVisit(SQLBetweenExpr x) { }

    default boolean visit(SQLBinaryOpExpr x) { return true; }

    default void endVisit(SQLBinaryOpExpr x) { }

    default boolean visit(SQLCaseExpr x) { return true; }

    default void endVisit(SQLCaseExpr x) { }

    default boolean visit(SQLCaseExpr.Item x) { return true; }

    default void endVisit(SQLCaseExpr.Item x) { }

    default boolean visit(SQLCharExpr x) { return true; }

    default void endVisit(SQLCharExpr x) { }

    default boolean visit(SQLCommentStatement x) { return true; }

    default void endVisit(SQLCommentStatement x) { }

    default boolean visit(SQLDateExpr x) { return true; }

    default void endVisit(SQLDateExpr x) { }

    default boolean visit(SQLTimeExpr x) { return true; }

    default void endVisit(SQLTimeExpr x) { }

    default boolean visit(SQLTimestampExpr x) { return true; }

    default void endVisit(SQLTimestampExpr x) { }

    default boolean visit(SQLIntervalExpr x) { return true; }

    default void endVisit(SQLIntervalExpr x) { }

    default boolean visit(SQLExprTableSource x) { return true; }

    default void endVisit(SQLExprTableSource x) { }

    default boolean visit(SQLIdentifierExpr x) { return true; }

    default void endVisit(SQLIdentifierExpr x) { }

    default boolean visit(SQLPropertyExpr x) { return true; }

    default void endVisit(SQLPropertyExpr x) { }

    default boolean visit(SQLInListExpr x) { return true; }

    default void endVisit(SQLInListExpr x) { }

    default boolean visit(SQLInsertStatement x) { return true; }

    default void endVisit(SQLInsertStatement x) { }

    default boolean visit(SQLInsertStatement.ValuesClause x) { return true; }

    default void endVisit(SQLInsertStatement.ValuesClause x) { }

    default boolean visit(SQLIntegerExpr x) { return true; }

    default void endVisit(SQLIntegerExpr x) { }

    default boolean visit(SQLNumberExpr x) { return true; }

    default void endVisit(SQLNumberExpr x) { }

    default boolean visit(SQLRealExpr x) { return true; }

    default void endVisit(SQLRealExpr x) { }

    default boolean visit(SQLLimit x) { return true; }

    default void endVisit(SQLLimit x) { }

    default boolean visit(SQLMethodInvokeExpr x) { return true; }

    default void endVisit(SQLMethodInvokeExpr x) { }

    default boolean visit(SQLUnaryExpr x) { return true; }

    default void endVisit(SQLUnaryExpr x) { }

    default boolean visit(SQLUpdateSetItem x) { return true; }

    default void endVisit(SQLUpdateSetItem x) { }

    default boolean visit(SQLVariantRefExpr x) { return true; }

    default void endVisit(SQLVariantRefExpr x) { }
}
