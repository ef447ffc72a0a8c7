/*
 * Labels each expression node of a PostgreSQL-dialect statement with the type and encryption infos
 * it may take, working bottom-up as each node finishes. Columns get their declared type plus table
 * and column names, while literals and parameters get a literal type and are flagged undetermined.
 * Operators, functions, aggregates and CASE look up matching signatures through the
 * TypeInferencer, using their arguments' info sets. When an undetermined subtree can be pinned to
 * one return info, a SigSetEncVisitor runs over it, and its parameter encryption choices are
 * merged into a map keyed by parameter index. BETWEEN and IN are checked through temporary binary
 * comparisons joined across their operands, and callers read getParamEncMap after rewrite.
 */
package com.alibaba.encdb.ast;

import com.alibaba.druid.sql.ast.SQLDataType;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.druid.sql.ast.expr.SQLAllColumnExpr;
import com.alibaba.druid.sql.ast.expr.SQLBetweenExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLCaseExpr;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLDateExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntervalExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumberExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.expr.SQLRealExpr;
import com.alibaba.druid.sql.ast.expr.SQLTimeExpr;
import com.alibaba.druid.sql.ast.expr.SQLTimestampExpr;
import com.alibaba.druid.sql.ast.expr.SQLUnaryExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLColumnDefinition;
import com.alibaba.druid.sql.ast.statement.SQLCreateTableStatement;
import com.alibaba.druid.sql.dialect.postgresql.visitor.PGASTVisitorAdapter;
import com.alibaba.encdb.cache.DBCache;
import com.alibaba.encdb.crypto.CryptoWrapper;
import com.alibaba.encdb.type.ExprEncInfo;
import com.alibaba.encdb.type.MatchedSignature;
import com.alibaba.encdb.type.SQLType;
import com.alibaba.encdb.type.TypeInferencer;
import com.alibaba.encdb.type.UnknownSQLTypeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SigSetLabelingVisitor extends PGASTVisitorAdapter implements RewriteVisitor {
	static final Logger logger=LoggerFactory.getLogger(SigSetLabelingVisitor.class);
	/**
	 * Maps a parameter index to its chosen encryption info, merged from every SigSetEncVisitor run
	 * in this pass; a later run that reports the same index overwrites the earlier entry.
	 */
	Map<Integer, ExprEncInfo> idxEncInfoMap=new HashMap<>();

	DBCache dbCache;
	CryptoWrapper cryptoWrapper;
	TypeInferencer inferencer;

	public SigSetLabelingVisitor(DBCache dbCache, CryptoWrapper cryptoWrapper, TypeInferencer inferencer) {
		this.dbCache=dbCache;
		this.cryptoWrapper=cryptoWrapper;
		this.inferencer=inferencer;
	}

	@Override
	public SQLStatement rewrite(SQLStatement stmt) {
		// Annotates the statement in place and returns the same object; the parameter map is only
		// filled once this traversal has finished.
		stmt.accept(this);
		return stmt;
	}

	@Override
	public boolean visit(SQLIdentifierExpr x) {
		logger.trace("Identifier: " + x + "-" + x.getResolvedOwnerObject() + "-" + x.getResolvedColumnObject()
				+ "-" + x.computeDataType());
		// Only identifiers whose parent is expression-like are labelled as columns; any other
		// identifier returns true and stays unlabelled.
		if (ASTUtils.isExprLike(x.getParent())) {
			generalColumnVisit(x, x.getResolvedColumn());
			return false;
		}
		return true;
	}

	@Override
	public boolean visit(SQLPropertyExpr x) {
		logger.trace("PropertyExpr: " + x + "-" + x.getResolvedOwnerObject() + "-" + x.getResolvedColumn()
				+ "-" + x.computeDataType());
		// A qualified column such as t.c is labelled as one node, and returning false keeps its
		// owner t from being visited as an identifier of its own.
		if (ASTUtils.isExprLike(x.getParent())) {
			generalColumnVisit(x, x.getResolvedColumn());
			return false;
		}
		return true;
	}

	@Override
	public void endVisit(SQLVariantRefExpr x) {
		logger.trace("VariantRefExpr: " + x);
		// A placeholder gets the generic parameter type and is flagged undetermined, so an
		// enclosing expression decides its encryption later.
		SQLType paramType=dbCache.getSQLType(SQLType.PARAMETER_OID);
		ExprEncInfo info=new ExprEncInfo(paramType, null, null);
		ASTUtils.setInfoSingleton(x, info);
		ASTUtils.setUndetermined(x);
	}

	@Override
	public void endVisit(SQLIntegerExpr x) {
		logger.trace("IntegerExpr: " + x);
		// Literals are flagged undetermined just like parameters, so their form is settled by
		// whichever operator consumes them.
		SQLType intLiteralType=dbCache.getSQLType("INT_LITERAL");
		ExprEncInfo info=new ExprEncInfo(intLiteralType, null, null);
		ASTUtils.setInfoSingleton(x, info);
		ASTUtils.setUndetermined(x);
	}

	@Override
	public void endVisit(SQLRealExpr x) {
		logger.trace("RealExpr: " + x);
		SQLType realType=dbCache.getSQLType(SQLType.REAL_LITERAL_OID);
		ExprEncInfo info=new ExprEncInfo(realType, null, null);
		ASTUtils.setInfoSingleton(x, info);
		ASTUtils.setUndetermined(x);
	}

	@Override
	public void endVisit(SQLNumberExpr x) {
		logger.trace("NumberExpr: " + x);
		SQLType realType=dbCache.getSQLType(SQLType.REAL_LITERAL_OID);
		ExprEncInfo info=new ExprEncInfo(realType, null, null);
		ASTUtils.setInfoSingleton(x, info);
		ASTUtils.setUndetermined(x);
	}

	@Override
	public void endVisit(SQLCharExpr x) {
		logger.trace("CharExpr: " + x + "-" + x.computeDataType());
		SQLType charType=dbCache.getSQLType(SQLType.CHAR_LITERAL_OID);
		ExprEncInfo info=new ExprEncInfo(charType, null, null);
		ASTUtils.setInfoSingleton(x, info);
		ASTUtils.setUndetermined(x);
	}

	@Override
	public void endVisit(SQLAllColumnExpr x) {
		logger.trace("AllColumnExpr: " + x);
		// Unlike the literals, the * column list is not flagged undetermined, so it never triggers
		// scheme selection in its parent.
		SQLType allColumnType=dbCache.getSQLType(SQLType.ALL_COLUMN_OID);
		ExprEncInfo info=new ExprEncInfo(allColumnType, null, null);
		ASTUtils.setInfoSingleton(x, info);
	}

	@Override
	public void endVisit(SQLUnaryExpr x) {
		logger.trace("UnaryExpr: " + x);
		String opName=x.getOperator().name;
		generalExprEndVisit(x, opName);
	}

	@Override
	public void endVisit(SQLBinaryOpExpr x) {
		logger.trace("BinaryOpExpr: " + x + ", " + x.getOperator().name);
		String opName=x.getOperator().name;
		generalExprEndVisit(x, opName);
	}

	@Override
	public void endVisit(SQLMethodInvokeExpr x) {
		logger.trace("MethodInvokeExpr: " + x);
		// Function calls and aggregates are matched by their method name, whereas operators are
		// matched by the operator's name.
		generalExprEndVisit(x, x.getMethodName());
	}

	@Override
	public void endVisit(SQLAggregateExpr x) {
		logger.trace("AggregateExpr: " + x);
		generalExprEndVisit(x, x.getMethodName());
	}

	@Override
	public void endVisit(SQLBetweenExpr x) {
		logger.trace("BetweenExpr: "+x);
		// Sub-expressions come in the order tested value, lower bound, upper bound, so index 0 is
		// compared against 1 and 2.
		List<Set<ExprEncInfo>> argInfoSetList=ASTUtils.getArgInfoSets(x);
		List<SQLExpr> subExprs=ASTUtils.getSubexprList(x);
		boolean undetermined=false;
		List<Boolean> isUndetList=new ArrayList<>();
		for(SQLExpr expr:subExprs) {
			boolean exprUndet=ASTUtils.isUndetermined(expr);
			undetermined|=exprUndet;
			isUndetList.add(exprUndet);
		}
		// generate dummy binary-op
		if(undetermined) {
			logger.debug("undetermined: "+x);
			List<List<MatchedSignature>> dummyMSsList=new ArrayList<>();
			// x BETWEEN a AND b is checked as x >= a and x <= b, and the two candidate lists are
			// joined so that one info per operand satisfies both comparisons.
			dummyMSsList.add(dummyMSs(SQLBinaryOperator.GreaterThanOrEqual, 0, 1, argInfoSetList, subExprs));
			dummyMSsList.add(dummyMSs(SQLBinaryOperator.LessThanOrEqual, 0, 2, argInfoSetList, subExprs));
			try {
				joinMSLists(dummyMSsList, subExprs, isUndetList);
			}catch (NoMatchingOperationException e) {
				String msg="error matching BETWEEN expr: "+x.toString();
				logger.error(msg);
				// The caught exception is replaced by one naming the whole BETWEEN expression.
				throw new NoMatchingOperationException(msg);
			}
		}
		// The result is BOOL whether or not scheme selection ran.
		ASTUtils.setInfoSingleton(x, new ExprEncInfo(dbCache.getSQLType("BOOL"), null, null));
	}

	@Override
	public void endVisit(SQLInListExpr x) {
		logger.trace("InExpr: "+x);
		List<Set<ExprEncInfo>> argInfoSetList=ASTUtils.getArgInfoSets(x);
		List<SQLExpr> subExprs=ASTUtils.getSubexprList(x);
		boolean undetermined=false;
		List<Boolean> isUndetList=new ArrayList<>();
		for(SQLExpr expr:subExprs) {
			boolean exprUndet=ASTUtils.isUndetermined(expr);
			undetermined|=exprUndet;
			isUndetList.add(exprUndet);
		}
		// generate dummy binary-op
		if(undetermined) {
			logger.debug("undetermined: "+x);
			List<List<MatchedSignature>> dummyMSsList=new ArrayList<>();
			// Index 0 is the tested value and each list item follows it; for a IN (?, ?) the three
			// operands give two Equality checks, (0,1) and (0,2).
			for(int idx=1;idx<argInfoSetList.size();++idx) {
				dummyMSsList.add(dummyMSs(SQLBinaryOperator.Equality, 0, idx, argInfoSetList, subExprs));
			}
			try {
				joinMSLists(dummyMSsList, subExprs, isUndetList);
			}catch (NoMatchingOperationException e) {
				String msg="error matching IN expr: "+x.toString();
				logger.error(msg);
				throw new NoMatchingOperationException(msg);
			}
		}
		ASTUtils.setInfoSingleton(x, new ExprEncInfo(dbCache.getSQLType("BOOL"), null, null));
	}

	@Override
	public void endVisit(SQLCaseExpr x) {
		logger.trace("CaseExpr: "+x);
		generalExprEndVisit(x, "CASEEXPR");
	}

	@Override
	public void endVisit(SQLCaseExpr.Item x) {
		logger.trace("CaseExpr.Item: "+x);
		// Sub-expression 0 is the WHEN condition and sub-expression 1 is the THEN result.
		List<Set<ExprEncInfo>> infoSets=ASTUtils.getArgInfoSets(x);
		List<SQLExpr> exprs=ASTUtils.getSubexprList(x);
		SQLExpr expr=exprs.get(0);
		Set<ExprEncInfo> infoSet=infoSets.get(0);
		if(ASTUtils.isUndetermined(expr)) {
			// a case expression condition returns a boolean value
			boolean found=false;
			for(ExprEncInfo info:infoSet) {
				// The first info in the condition's set whose type is BOOL is taken; if several
				// qualify, set iteration order decides which one.
				if(info.sqlType.equals(dbCache.getSQLType("BOOL"))) {
					ASTUtils.setInferredRetInfo(expr, info);
					SigSetEncVisitor encVisitor=new SigSetEncVisitor(inferencer, cryptoWrapper);
					expr.accept(encVisitor);
					idxEncInfoMap.putAll(encVisitor.getParamEncMap());
					found=true;
					break;
				}
			}
			if(!found) {
				String msg="case expression condition does not returns bool value: "+x.toString();
				logger.error(msg);
				throw new NoMatchingOperationException(msg);
			}
		}
		// Forwards the THEN result's infos and node to the enclosing CASE. Items finish before the
		// CASE itself ends, so its CASEEXPR lookup sees these results in item order.
		ASTUtils.addArgInfoSet(x.getParent(), infoSets.get(1));
		ASTUtils.addSubExprAddr(x.getParent(), exprs.get(1));
	}

	@Override
	public boolean visit(SQLDateExpr x) {
		logger.trace("DateExpr: "+x);
		// Returning false keeps the typed literal's string child from being labelled as a char
		// literal; these typed literals are not flagged undetermined.
		ASTUtils.setInfoSingleton(x, new ExprEncInfo(dbCache.getSQLType("DATE"), null, null));
		return false;
	}

	@Override
	public boolean visit(SQLTimestampExpr x) {
		logger.trace("TimestampExpr: "+x);
		ASTUtils.setInfoSingleton(x, new ExprEncInfo(dbCache.getSQLType("TIMESTAMP"), null, null));
		return false;
	}

	@Override
	public boolean visit(SQLTimeExpr x) {
		logger.trace("TimestampExpr: "+x);
		ASTUtils.setInfoSingleton(x, new ExprEncInfo(dbCache.getSQLType("TIME"), null, null));
		return false;
	}

	@Override
	public boolean visit(SQLIntervalExpr x) {
		logger.trace("IntervalExpr: "+x);
		ASTUtils.setInfoSingleton(x, new ExprEncInfo(dbCache.getSQLType("INTERVAL"), null, null));
		return false;
	}

	@Override
	public Map<Integer, ExprEncInfo> getParamEncMap() {
		return this.idxEncInfoMap;
	}

	/**
	 * Resolves a column reference to its declared type in the DBCache and records its table and
	 * column name. It throws UnresolvedColumnException when the column or its data type is
	 * unresolved, and UnknownSQLTypeException when the cache has no type of that name.
	 */
	void generalColumnVisit(SQLExpr x, SQLColumnDefinition column) {
		if(column!=null) {
			SQLDataType dataType=column.getDataType();
			if(dataType!=null) {
				String dataTypeName=dataType.getName();
				SQLType sqlType=dbCache.getSQLType(dataTypeName);
				if(sqlType!=null) {
					// Requires the resolved column definition to sit in a CREATE TABLE statement,
					// since any other parent makes the cast throw ClassCastException; the table
					// name is the table source's text form.
					SQLCreateTableStatement createStmt=(SQLCreateTableStatement)column.getParent();
					String tableName=createStmt.getTableSource().toString();
					ExprEncInfo info=new ExprEncInfo(sqlType, tableName, column.getColumnName());
					ASTUtils.setInfoSingleton(x, info);
				}else {
					throw new UnknownSQLTypeException(dataTypeName);
				}
			}else {
				throw new UnresolvedColumnException("unresolved data type of column "+column.toString());
			}
		}else {
			throw new UnresolvedColumnException("unresolved column "+x.toString());
		}
	}

	/**
	 * Matches an operator or function by name against its arguments' info sets. It keeps every
	 * candidate while inside a larger expression and narrows to one at the root.
	 */
	void generalExprEndVisit(SQLExpr x, String name) {
		List<Set<ExprEncInfo>> argInfoSetList=ASTUtils.getArgInfoSets(x);
		List<MatchedSignature> sigList=inferencer.findSigList(name, argInfoSetList);
		if(sigList!=null && !sigList.isEmpty()) {
			logger.trace("find matching signatures: "+sigList);
			// choose the signature with minimum cost at the expression root
			SQLObject parent=x.getParent();
			// At the root, where the parent is not expression-like, only the cheapest signature
			// survives. The strict comparison keeps the first on equal cost, so costs 5, 3, 3
			// select the second.
			if(!ASTUtils.isExprLike(parent)) {
				MatchedSignature minCostMS=null;
				long cost=Long.MAX_VALUE;
				for(MatchedSignature ms:sigList) {
					if(cost>ms.cost) {
						cost=ms.cost;
						minCostMS=ms;
					}
				}
				sigList=new ArrayList<>();
				sigList.add(minCostMS);
				logger.trace("select matched signature: "+minCostMS);
			}
			ASTUtils.setInfoSet(x, sigList);
			// check if undetermined
			boolean subExprUndet=false;
			for(SQLExpr expr:ASTUtils.getSubexprList(x)) {
				if(ASTUtils.isUndetermined(expr)) {
					subExprUndet=true;
					break;
				}
			}
			// Undeterminedness propagates upward, so a parameter deep inside makes each ancestor
			// undetermined until one of them fixes a single signature.
			if(subExprUndet) {
				ASTUtils.setUndetermined(x);
				// pre-select encryption scheme if there is only one matched signature
				if(sigList.size()==1) {
					ASTUtils.setInferredRetInfo(x, sigList.get(0).retInfo);
					SigSetEncVisitor encVisitor=new SigSetEncVisitor(inferencer, cryptoWrapper);
					x.accept(encVisitor);
					idxEncInfoMap.putAll(encVisitor.getParamEncMap());
				}
			}
		}else {
			logger.error("cannot find matching function of "+x+" for "+name+"("+argInfoSetList+")");
			logger.error("subexpressions: "+ASTUtils.getSubexprList(x));
			throw new NoMatchingOperationException(name+"("+argInfoSetList+")");
		}
	}

	/**
	 * Builds a detached SQLBinaryOpExpr carrying only the two chosen operands' info sets and
	 * nodes, and returns the signatures the inferencer finds for it. This node never enters the
	 * statement tree, and an empty result throws NoMatchingOperationException.
	 */
	List<MatchedSignature> dummyMSs(SQLBinaryOperator op, int leftIdx, int rightIdx,
			List<Set<ExprEncInfo>> argInfoSetList, List<SQLExpr> subExprs){
		SQLBinaryOpExpr dummy=new SQLBinaryOpExpr(dbType);
		dummy.setOperator(op);
		ASTUtils.addArgInfoSet(dummy, argInfoSetList.get(leftIdx));
		ASTUtils.addSubExprAddr(dummy, subExprs.get(leftIdx));
		ASTUtils.addArgInfoSet(dummy, argInfoSetList.get(rightIdx));
		ASTUtils.addSubExprAddr(dummy, subExprs.get(rightIdx));
		List<Set<ExprEncInfo>> dummyArgInfos=ASTUtils.getArgInfoSets(dummy);
		List<MatchedSignature> sigList=inferencer.findSigList(op.name, dummyArgInfos, true);
		if(sigList!=null && !sigList.isEmpty()) {
			logger.trace("find matching signatures of dummy node: "+sigList);
		}else{
			logger.error("cannot find matching function of dummy node for "+op.name+"("+dummyArgInfos+")");
			throw new NoMatchingOperationException(op.name+"("+dummyArgInfos+")");
		}
		return sigList;
	}

	/**
	 * Asks the inferencer for one return info per operand consistent with every list, then runs
	 * the encryption visitor on each undetermined operand using its info. The result is read at
	 * the same index as subExprs, and a null or empty result throws NoMatchingOperationException.
	 */
	void joinMSLists(List<List<MatchedSignature>> msLists, List<SQLExpr> subExprs, List<Boolean> isUndetList) {
		List<ExprEncInfo> retInfoList=inferencer.joinBinarySigs(msLists, isUndetList);
		if(retInfoList!=null && !retInfoList.isEmpty()) {
			for(int idx=0;idx<subExprs.size();++idx) {
				SQLExpr expr=subExprs.get(idx);
				if(ASTUtils.isUndetermined(expr)) {
					ASTUtils.setInferredRetInfo(expr, retInfoList.get(idx));
					SigSetEncVisitor encVisitor=new SigSetEncVisitor(inferencer, cryptoWrapper);
					expr.accept(encVisitor);
					idxEncInfoMap.putAll(encVisitor.getParamEncMap());
				}
			}
		}else {
			throw new NoMatchingOperationException();
		}
	}
}
