// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast;

import com.alibaba.druid.sql.visitor.SQLASTVisitor;

public interface SQLObject {
    SQLObject getParent();

    void setParent(SQLObject parent);

    Object getAttribute(String name);

    void putAttribute(String name, Object value);

    /** Calls visit, the children when it returns true, then endVisit. */
    void accept(SQLASTVisitor visitor);
}
