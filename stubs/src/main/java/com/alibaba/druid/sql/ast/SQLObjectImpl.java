// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast;

import com.alibaba.druid.sql.visitor.SQLASTVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Base of every node: parent link, attributes, child traversal and printing. */
public abstract class SQLObjectImpl implements SQLObject {
    protected SQLObject parent;
    private Map<String, Object> attributes;

    public SQLObject getParent() { return parent; }

    public void setParent(SQLObject parent) { this.parent = parent; }

    public Object getAttribute(String name) { return attributes == null ? null : attributes.get(name); }

    public void putAttribute(String name, Object value) {
        if (attributes == null) attributes = new HashMap<>();
        attributes.put(name, value);
    }

    /** Nodes without visitor callbacks of their own just visit their children. */
    public void accept(SQLASTVisitor visitor) { acceptChildren(visitor); }

    protected void acceptChildren(SQLASTVisitor visitor) {
        // a copy: a visitor may replace a child while its siblings are still to come
        for (SQLObject c : children()) c.accept(visitor);
    }

    /** The non-null children in visiting order. */
    public List<SQLObject> children() { return new ArrayList<>(); }

    public abstract void output(StringBuilder sb);

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        output(sb);
        return sb.toString();
    }

    protected <T extends SQLObject> T own(T child) {
        if (child != null) child.setParent(this);
        return child;
    }

    protected <T extends SQLObject> List<T> own(List<T> list) {
        for (T c : list) own(c);
        return list;
    }

    /** Flattens the given nodes and node lists, skipping nulls. */
    public static List<SQLObject> list(Object... parts) {
        List<SQLObject> r = new ArrayList<>();
        for (Object p : parts) {
            if (p instanceof List) {
                for (Object o : (List<?>) p) if (o != null) r.add((SQLObject) o);
            } else if (p != null) {
                r.add((SQLObject) p);
            }
        }
        return r;
    }

    protected boolean replaceIn(List<SQLExpr> list, SQLExpr expr, SQLExpr target) {
        int i = list.indexOf(expr);
        if (i < 0) return false;
        list.set(i, own(target));
        return true;
    }

    /** Prints o, in parentheses if it binds less tightly than minPrec. */
    public static void out(StringBuilder sb, SQLObject o, int minPrec) {
        if (o instanceof SQLExprImpl && !((SQLExprImpl) o).parenthesized && ((SQLExprImpl) o).precedence() < minPrec) {
            sb.append('(');
            ((SQLExprImpl) o).print(sb);
            sb.append(')');
        } else {
            ((SQLObjectImpl) o).output(sb);
        }
    }

    public static void outList(StringBuilder sb, List<? extends SQLObject> list) {
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(", ");
            out(sb, list.get(i), 0);
        }
    }
}
