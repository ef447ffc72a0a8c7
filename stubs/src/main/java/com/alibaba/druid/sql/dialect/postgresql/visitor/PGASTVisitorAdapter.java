// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.dialect.postgresql.visitor;

import com.alibaba.druid.DbType;

public class PGASTVisitorAdapter implements PGASTVisitor {
    protected DbType dbType = DbType.postgresql;
}
