// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLReplaceable;

import java.util.List;

/** left JOIN right ON condition / USING (columns); joinType is the keywords, or "," for a comma join. */
public class SQLJoinTableSource extends SQLTableSource implements SQLReplaceable {
    private final SQLTableSource left;
    /**
     * A plain string here, where druid's class holds a SQLJoinTableSource.JoinType enum value.
     */
    private final String joinType;
    private final SQLTableSource right;
    private SQLExpr condition;
    private final List<SQLExpr> using;

    public SQLJoinTableSource(SQLTableSource left, String joinType, SQLTableSource right, SQLExpr condition,
                              List<SQLExpr> using) {
        this.left = own(left);
        this.joinType = joinType;
        this.right = own(right);
        this.condition = own(condition);
        this.using = own(using);
    }

    public SQLTableSource getLeft() { return left; }

    public SQLTableSource getRight() { return right; }

    @Override
    public List<SQLObject> children() { return list(left, right, condition, using); }

    public boolean replace(SQLExpr expr, SQLExpr target) {
        if (condition != expr) return false;
        condition = own(target);
        return true;
    }

    @Override
    protected void print(StringBuilder sb) {
        sb.append(left).append(",".equals(joinType) ? ", " : " " + joinType + " ").append(right);
        if (condition != null) sb.append(" ON ").append(condition);
        if (!using.isEmpty()) {
            sb.append(" USING (");
            outList(sb, using);
            sb.append(')');
        }
    }
}
