/*
 * Collects the distinct names of every table referenced through an expression table source while
 * visiting; getTables returns that same set.
 */
package com.alibaba.encdb.ast;

import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.dialect.postgresql.visitor.PGASTVisitorAdapter;

import java.util.HashSet;
import java.util.Set;

public class TableExtractionVisitor extends PGASTVisitorAdapter 
{
	Set<String> tables=new HashSet<>();
	
	@Override
	public boolean visit(SQLExprTableSource x) {
		tables.add(x.getTableName());
		return true;
	}

	public Set<String> getTables() {
		return tables;
	}
	
}
