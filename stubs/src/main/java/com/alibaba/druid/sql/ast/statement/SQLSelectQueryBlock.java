// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLLimit;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLObjectImpl;
import com.alibaba.druid.sql.ast.SQLReplaceable;

import java.util.List;

/** SELECT [DISTINCT] items [FROM] [WHERE] [GROUP BY] [HAVING] [ORDER BY] [LIMIT/OFFSET] [UNION ... next]. */
public class SQLSelectQueryBlock extends SQLObjectImpl implements SQLReplaceable {
    private final boolean distinct;
    private final List<SQLSelectItem> selectList;
    private final SQLTableSource from;
    private SQLExpr where;
    private final List<SQLExpr> groupBy;
    private SQLExpr having;
    private final List<SQLSelectOrderByItem> orderBy;
    private final SQLLimit limit;
    private String setOperator;
    /**
     * Set operations are chained onto the left block here; druid instead holds both sides in a
     * separate SQLUnionQuery.
     */
    private SQLSelectQueryBlock next;

    public SQLSelectQueryBlock(boolean distinct, List<SQLSelectItem> selectList, SQLTableSource from, SQLExpr where,
                               List<SQLExpr> groupBy, SQLExpr having, List<SQLSelectOrderByItem> orderBy,
                               SQLLimit limit) {
        this.distinct = distinct;
        this.selectList = own(selectList);
        this.from = own(from);
        this.where = own(where);
        this.groupBy = own(groupBy);
        this.having = own(having);
        this.orderBy = own(orderBy);
        this.limit = own(limit);
    }

    /** Chains the query that follows UNION [ALL], INTERSECT or EXCEPT. */
    public void setNext(String setOperator, SQLSelectQueryBlock next) {
        this.setOperator = setOperator;
        this.next = own(next);
    }

    public List<SQLSelectItem> getSelectList() { return selectList; }

    public SQLTableSource getFrom() { return from; }

    @Override
    public List<SQLObject> children() { return list(selectList, from, where, groupBy, having, orderBy, limit, next); }

    public boolean replace(SQLExpr expr, SQLExpr target) {
        if (where == expr) where = own(target);
        else if (having == expr) having = own(target);
        else return replaceIn(groupBy, expr, target);
        return true;
    }

    @Override
    public void output(StringBuilder sb) {
        sb.append(distinct ? "SELECT DISTINCT " : "SELECT ");
        outList(sb, selectList);
        if (from != null) sb.append(" FROM ").append(from);
        if (where != null) sb.append(" WHERE ").append(where);
        if (!groupBy.isEmpty()) {
            sb.append(" GROUP BY ");
            outList(sb, groupBy);
        }
        if (having != null) sb.append(" HAVING ").append(having);
        if (!orderBy.isEmpty()) {
            sb.append(" ORDER BY ");
            outList(sb, orderBy);
        }
        if (limit != null) sb.append(' ').append(limit);
        if (next != null) sb.append(' ').append(setOperator).append(' ').append(next);
    }
}
