package com.alibaba.encdb.rewrite;

import com.alibaba.druid.sql.ast.SQLDataType;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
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
import com.alibaba.encdb.ast.ASTUtils;
import com.alibaba.encdb.ast.NoMatchingOperationException;
import com.alibaba.encdb.ast.SigSetEncVisitor;
import com.alibaba.encdb.ast.UnresolvedColumnException;
import com.alibaba.encdb.cache.DBCache;
import com.alibaba.encdb.crypto.CryptoWrapper;
import com.alibaba.encdb.type.ExprEncInfo;
import com.alibaba.encdb.type.UnknownSQLTypeException;
import com.alibaba.encdb.type.MatchedSignature;
import com.alibaba.encdb.type.TypeInferencer;
import com.alibaba.encdb.type.SQLType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Infer the data type (both native and encrypted type) of an expression by a visitor
 * 
 *         1. infer the expression type via matched signatures 2. annotate encryption type on a node
 */
public class TypeInferVisitor extends PGASTVisitorAdapter implements EncryptTypeProvider {
	/**
	 * Shared by every handler; trace lines print the node, its resolved owner and column, and the
	 * type Druid computes.
	 */
	static final Logger LOG = LoggerFactory.getLogger(TypeInferVisitor.class);

	/**
	 * Collects the encrypted-node entries from every SigSetEncVisitor this visitor runs.
	 * Entries are added with putAll and never removed, so a later entry with the same key replaces
	 * an earlier one.
	 */
	Map<Integer, ExprEncInfo> nodeInfos = new HashMap<Integer, ExprEncInfo>();

	DBCache dbCache;
	CryptoWrapper cryptoWrapper;
	TypeInferencer inferencer;

	public TypeInferVisitor(DBCache dbCache, CryptoWrapper cryptoWrapper, TypeInferencer inferencer) {
		this.dbCache = dbCache;
		this.cryptoWrapper = cryptoWrapper;
		this.inferencer = inferencer;
	}

	/**
	 * for identifier
	 * 
	 * Maybe this is just table name or alias
	 */
	public boolean visit(SQLIdentifierExpr x) {
		LOG.trace("Identifier: " + x + "-" + x.getResolvedOwnerObject() + "-" + x.getResolvedColumnObject() + "-"
				+ x.computeDataType());
		// Only an identifier used as a value inside an expression or CASE item is bound to a
		// column type. Anywhere else it may be a table name or alias, so it is left alone and
		// traversal continues.
		if (ASTUtils.isExprLike(x.getParent())) {
			bindColumnType(x, x.getResolvedColumn());
			// The node now has its type, so returning false stops the visitor from descending into
			// it.
			return false;
		}
		return true;
	}

	/**
	 * for identifier with a prefix
	 * 
	 * This is maybe alias.column or table/alias.*
	 */
	public boolean visit(SQLPropertyExpr x) {
		LOG.trace("PropertyExpr: " + x + "-" + x.getResolvedOwnerObject() + "-" + x.getResolvedColumn() + "-"
				+ x.computeDataType());
		// Same rule as for plain identifiers: bind only when used as a value. Otherwise, for
		// example alias.*, keep traversing.
		if (ASTUtils.isExprLike(x.getParent())) {
			bindColumnType(x, x.getResolvedColumn());
			return false;
		}
		return true;
	}

	/**
	 * for '?' or ':1'
	 */
	public void endVisit(SQLVariantRefExpr x) {
		LOG.trace("VariantRefExpr: " + x);

		// directly add to the parent arglist
		SQLType paramType = dbCache.getSQLType(SQLType.PARAMETER_OID);
		ExprEncInfo info = new ExprEncInfo(paramType, null, null);
		ASTUtils.setInfoSingleton(x, info);

		// mark as undetermined
		ASTUtils.setUndetermined(x);
	}

	/**
	 * for 1
	 */
	public void endVisit(SQLIntegerExpr x) {
		LOG.trace("IntegerExpr: " + x);

		// Literals are typed provisionally and marked undetermined, so the enclosing operator's
		// signature match can choose the concrete type, for example an encrypted column type.
		SQLType intLiteralType = dbCache.getSQLType("INT_LITERAL");
		ExprEncInfo info = new ExprEncInfo(intLiteralType, null, null);
		ASTUtils.setInfoSingleton(x, info);

		// mark as undetermined
		ASTUtils.setUndetermined(x);
	}

	/**
	 * for 1.1
	 */
	public void endVisit(SQLRealExpr x) {
		LOG.trace("RealExpr: " + x);

		SQLType realType = dbCache.getSQLType(SQLType.REAL_LITERAL_OID);
		ExprEncInfo info = new ExprEncInfo(realType, null, null);
		ASTUtils.setInfoSingleton(x, info);

		// mark as undetermined
		ASTUtils.setUndetermined(x);
	}

	/**
	 * for 1.1bd, 1.1f, 1.1d
	 */
	public void endVisit(SQLNumberExpr x) {
		LOG.trace("NumberExpr: " + x);

		SQLType realType = dbCache.getSQLType(SQLType.REAL_LITERAL_OID);
		ExprEncInfo info = new ExprEncInfo(realType, null, null);
		ASTUtils.setInfoSingleton(x, info);

		// mark as undetermined
		ASTUtils.setUndetermined(x);
	}

	/**
	 * for '1'
	 */
	public void endVisit(SQLCharExpr x) {
		LOG.trace("CharExpr: " + x + "-" + x.computeDataType());

		SQLType charType = dbCache.getSQLType(SQLType.CHAR_LITERAL_OID);
		ExprEncInfo info = new ExprEncInfo(charType, null, null);
		ASTUtils.setInfoSingleton(x, info);

		// mark as undetermined
		ASTUtils.setUndetermined(x);
	}

	/**
	 * for '*'
	 */
	public void endVisit(SQLAllColumnExpr x) {
		LOG.trace("AllColumnExpr: " + x);

		// directly add to the parent arglist
		SQLType allColumnType = dbCache.getSQLType(SQLType.ALL_COLUMN_OID);
		ExprEncInfo info = new ExprEncInfo(allColumnType, null, null);
		ASTUtils.setInfoSingleton(x, info);
	}

	/**
	 * for the non-encrypted operators, such as AND, NOT(unary)
	 */
	public void endVisit(SQLUnaryExpr x) {
		LOG.trace("UnaryExpr: " + x);

		String opName = x.getOperator().name;
		inferFunctionType(x, opName);
	}

	/**
	 * for the non-encrypted operators, such as AND
	 * 
	 * add encrypted operators/datatypes
	 */
	public void endVisit(SQLBinaryOpExpr x) {
		LOG.trace("BinaryOpExpr: " + x + ", " + x.getOperator().name);

		String opName = x.getOperator().name;
		inferFunctionType(x, opName);
	}

	/**
	 * for the function mapping
	 */
	public void endVisit(SQLMethodInvokeExpr x) {
		LOG.trace("MethodInvokeExpr: " + x);

		inferFunctionType(x, x.getMethodName());
	}

	/**
	 * for the function mapping
	 */
	public void endVisit(SQLAggregateExpr x) {
		LOG.trace("AggregateExpr: " + x);

		inferFunctionType(x, x.getMethodName());
	}

	/**
	 * for the BETWEEN auxiliary
	 */
	public void endVisit(SQLBetweenExpr x) {
		LOG.trace("BetweenExpr: " + x);

		// The argument sets and sub-expressions are parallel lists. Index 0 is A, index 1 is the
		// lower bound B and index 2 is the upper bound C.
		List<Set<ExprEncInfo>> argInfoSetList = ASTUtils.getArgInfoSets(x);
		List<SQLExpr> subExprs = ASTUtils.getSubexprList(x);

		// resolve undetermined types
		boolean undetermined = false;
		List<Boolean> isUndetList = new ArrayList<Boolean>();
		for (SQLExpr expr : subExprs) {
			boolean exprUndet = ASTUtils.isUndetermined(expr);
			undetermined |= exprUndet;
			isUndetList.add(exprUndet);
		}

		if (undetermined) {
			// A between B and C
			LOG.debug("undetermined: " + x);
			List<List<MatchedSignature>> dummyMSsList = new ArrayList<List<MatchedSignature>>();

			// BETWEEN is matched as two comparisons that share A: A >= B and A <= C. This lets one
			// type choice for A satisfy both bounds.
			List<MatchedSignature> msList1 = buildDummySignatures(SQLBinaryOperator.GreaterThanOrEqual, 0, 1,
					argInfoSetList, subExprs);
			dummyMSsList.add(msList1);

			List<MatchedSignature> msList2 = buildDummySignatures(SQLBinaryOperator.LessThanOrEqual, 0, 2,
					argInfoSetList, subExprs);
			dummyMSsList.add(msList2);

			try {
				resolveUndetermined(dummyMSsList, subExprs, isUndetList);
			} catch (NoMatchingOperationException e) {
				String msg = "error matching BETWEEN expr: " + x.toString();
				LOG.error(msg);
				throw new NoMatchingOperationException(msg);
			}
		}

		// set result type
		ASTUtils.setInfoSingleton(x, new ExprEncInfo(dbCache.getSQLType("BOOL"), null, null));
	}

	/**
	 * for the IN auxiliary
	 */
	public void endVisit(SQLInListExpr x) {
		LOG.trace("InExpr: " + x);

		List<Set<ExprEncInfo>> argInfoSetList = ASTUtils.getArgInfoSets(x);
		List<SQLExpr> subExprs = ASTUtils.getSubexprList(x);

		// resolve undetermined types
		boolean undetermined = false;
		List<Boolean> isUndetList = new ArrayList<Boolean>();
		for (SQLExpr expr : subExprs) {
			boolean exprUndet = ASTUtils.isUndetermined(expr);
			undetermined |= exprUndet;
			isUndetList.add(exprUndet);
		}
		if (undetermined) {
			// "A in (x, y, z...)" -> "A==x or A==y or...."
			LOG.debug("undetermined: " + x);
			List<List<MatchedSignature>> dummyMSsList = new ArrayList<List<MatchedSignature>>();

			// Index 0 is the tested value, so the loop starts at 1. Each list item becomes its own
			// A = item comparison. With no list items, no comparisons are built.
			for (int idx = 1; idx < argInfoSetList.size(); idx++) {
				List<MatchedSignature> msList = buildDummySignatures(SQLBinaryOperator.Equality, 0, idx, argInfoSetList,
						subExprs);
				dummyMSsList.add(msList);
			}

			try {
				resolveUndetermined(dummyMSsList, subExprs, isUndetList);
			} catch (NoMatchingOperationException e) {
				String msg = "error matching IN expr: " + x.toString();
				LOG.error(msg);
				throw new NoMatchingOperationException(msg);
			}
		}

		// set result type
		ASTUtils.setInfoSingleton(x, new ExprEncInfo(dbCache.getSQLType("BOOL"), null, null));
	}

	/**
	 * for the CASE-WHEN auxiliary
	 */
	public void endVisit(SQLCaseExpr x) {
		LOG.trace("CaseExpr: " + x);
		// if-elif-else
		// requires: at least one branch without Undetermined Type
		inferFunctionType(x, "CASEEXPR");
	}

	/**
	 * for the CASE-THEN auxiliary
	 */
	public void endVisit(SQLCaseExpr.Item x) {
		LOG.trace("CaseExpr.Item: " + x);
		List<Set<ExprEncInfo>> infoSets = ASTUtils.getArgInfoSets(x);
		List<SQLExpr> exprs = ASTUtils.getSubexprList(x);
		// Index 0 is the WHEN condition and index 1 is the THEN value.
		SQLExpr expr = exprs.get(0);
		Set<ExprEncInfo> infoSet = infoSets.get(0);

		if (ASTUtils.isUndetermined(expr)) {
			// key1-value1-key2-value2...
			// only key needs to be inferred as BOOL
			boolean found = false;
			// The first info in the set's iteration order that matches BOOL is used. The condition
			// is then encrypted right away, because its type is now fixed.
			for (ExprEncInfo info : infoSet) {
				if (info.sqlType.equals(dbCache.getSQLType("BOOL"))) {
					ASTUtils.setInferredRetInfo(expr, info);

					// encrypt
					SigSetEncVisitor encVisitor = new SigSetEncVisitor(inferencer, cryptoWrapper);
					expr.accept(encVisitor);
					nodeInfos.putAll(encVisitor.getParamEncMap());
					found = true;
					break;
				}
			}
			// An undetermined condition with no BOOL-compatible type cannot be a CASE condition,
			// so the whole statement fails.
			if (!found) {
				String msg = "case expression condition does not returns bool value: " + x.toString();
				LOG.error(msg);
				throw new NoMatchingOperationException(msg);
			}
		}
		// Only the THEN value is forwarded to the enclosing CASE, so CASEEXPR signature matching
		// sees the branch values and not the conditions.
		ASTUtils.addArgInfoSet(x.getParent(), infoSets.get(1));
		ASTUtils.addSubExprAddr(x.getParent(), exprs.get(1));
	}

	/**
	 * for DATE
	 */
	public boolean visit(SQLDateExpr x) {
		LOG.trace("DateExpr: " + x);

		// directly add to the parent arglist
		ASTUtils.setInfoSingleton(x, new ExprEncInfo(dbCache.getSQLType("DATE"), null, null));
		return false;
	}

	/**
	 * for TIMESTAMP
	 */
	public boolean visit(SQLTimestampExpr x) {
		LOG.trace("TimestampExpr: " + x);

		// directly add to the parent arglist
		ASTUtils.setInfoSingleton(x, new ExprEncInfo(dbCache.getSQLType("TIMESTAMP"), null, null));
		return false;
	}

	/**
	 * for TIME
	 */
	public boolean visit(SQLTimeExpr x) {
		LOG.trace("TimestampExpr: " + x);

		// directly add to the parent arglist
		ASTUtils.setInfoSingleton(x, new ExprEncInfo(dbCache.getSQLType("TIME"), null, null));
		return false;
	}

	/**
	 * for INTERVAL
	 */
	public boolean visit(SQLIntervalExpr x) {
		LOG.trace("IntervalExpr: " + x);

		// directly add to the parent arglist
		ASTUtils.setInfoSingleton(x, new ExprEncInfo(dbCache.getSQLType("INTERVAL"), null, null));
		return false;
	}

	/**
	 * get the encrypted data type of each operator
	 */
	@Override
	public Map<Integer, ExprEncInfo> getTypeMap() {
		return nodeInfos;
	}

	// --------------------- SQL Type Inference ------------------------------------

	/**
	 * Bind the data type of a SQL column to the expression. Throws if the column or its type cannot be resolved.
	 * 
	 * @param x
	 * @param column
	 * @throws UnresolvedColumnException
	 */
	void bindColumnType(SQLExpr x, SQLColumnDefinition column) {
		if (column != null) {
			SQLDataType dataType = column.getDataType();
			if (dataType != null) {
				String dataTypeName = dataType.getName();
				SQLType sqlType = dbCache.getSQLType(dataTypeName);
				if (sqlType != null) {
					// set type
					SQLCreateTableStatement createStmt = ((SQLCreateTableStatement) column.getParent());
					String tableName = createStmt.getTableSource().toString();
					ExprEncInfo info = new ExprEncInfo(sqlType, tableName, column.getColumnName());
					ASTUtils.setInfoSingleton(x, info);
				} else {
					// The type name exists on the column but is unknown to the cache. The
					// exception carries only the type name.
					throw new UnknownSQLTypeException(dataTypeName);
				}
			} else {
				throw new UnresolvedColumnException("unresolved data type of column " + column.toString());
			}
		} else {
			throw new UnresolvedColumnException("unresolved column " + x.toString());
		}
	}

	// --------------------- Function Signature Resolve ----------------------------

	/**
	 * Infer the signature of a SQL function, such as +, -, >, <, COUNT, etc
	 * 
	 * @param x
	 * @param name
	 * @throws NoMatchingOperationException
	 */
	void inferFunctionType(SQLExpr x, String name) {

		List<Set<ExprEncInfo>> argInfoSetList = ASTUtils.getArgInfoSets(x);

		List<MatchedSignature> sigList = inferencer.findSigList(name, argInfoSetList);

		if (sigList != null && !sigList.isEmpty()) {
			LOG.trace("find matching signatures: " + sigList);
			SQLObject parent = x.getParent();
			// A node whose parent is not an expression or CASE item is the top of an expression.
			// Nothing above it can narrow the choice, so one cheapest signature is kept. With
			// equal costs, the first one listed wins, because the comparison is strict.
			if (!ASTUtils.isExprLike(parent)) {
				// select the minimum cost signature
				MatchedSignature minCostMS = null;
				long cost = Long.MAX_VALUE;
				for (MatchedSignature ms : sigList) {
					if (cost > ms.cost) {
						cost = ms.cost;
						minCostMS = ms;
					}
				}
				sigList = new ArrayList<MatchedSignature>();
				sigList.add(minCostMS);
				LOG.trace("select matched signature: " + minCostMS);
			}

			// set matched signature
			ASTUtils.setInfoSet(x, sigList);

			boolean subExprUndet = false;
			for (SQLExpr expr : ASTUtils.getSubexprList(x)) {
				if (ASTUtils.isUndetermined(expr)) {
					subExprUndet = true;
					break;
				}
			}

			// Undetermined status spreads upward. A parent must then resolve this node, together
			// with its literal or parameter children, against its own signatures.
			if (subExprUndet) {
				ASTUtils.setUndetermined(x);
				// set returned information, when sigList is determined.
				// because arg info is decided, we can do encryption.
				if (sigList.size() == 1) {
					ASTUtils.setInferredRetInfo(x, sigList.get(0).retInfo);
					// If all the sub-expr's types are decided, do encryption for each decided sub-expr.
					SigSetEncVisitor encVisitor = new SigSetEncVisitor(inferencer, cryptoWrapper);
					x.accept(encVisitor);
					nodeInfos.putAll(encVisitor.getParamEncMap());
				}
			}
		} else {
			LOG.error("cannot find matching function of " + x + " for " + name + "(" + argInfoSetList + ")");
			LOG.error("subexpressions: " + ASTUtils.getSubexprList(x));
			throw new NoMatchingOperationException(name + "(" + argInfoSetList + ")");
		}
	}

	/**
	 * build a dummy binary node from two sub-expressions and match its signatures
	 */
	List<MatchedSignature> buildDummySignatures(SQLBinaryOperator op, int leftIdx, int rightIdx,
			List<Set<ExprEncInfo>> argInfoSetList, List<SQLExpr> subExprs) {
		// The temporary node exists only to hold argument metadata for matching. It is never
		// attached to the statement tree.
		SQLBinaryOpExpr dummy = new SQLBinaryOpExpr(dbType);
		dummy.setOperator(op);
		ASTUtils.addArgInfoSet(dummy, argInfoSetList.get(leftIdx));
		ASTUtils.addSubExprAddr(dummy, subExprs.get(leftIdx));

		ASTUtils.addArgInfoSet(dummy, argInfoSetList.get(rightIdx));
		ASTUtils.addSubExprAddr(dummy, subExprs.get(rightIdx));
		List<Set<ExprEncInfo>> dummyArgInfos = ASTUtils.getArgInfoSets(dummy);

		// The matched candidates are returned unfiltered, so resolveUndetermined can weigh every
		// comparison together.
		List<MatchedSignature> sigList = inferencer.findSigList(op.name, dummyArgInfos, true);

		if (sigList != null && !sigList.isEmpty()) {
			LOG.trace("find matching signatures of dummy node: " + sigList);
			return sigList;
		} else {
			LOG.error("cannot find matching function of dummy node for " + op.name + "(" + dummyArgInfos + ")");
			throw new NoMatchingOperationException(op.name + "(" + dummyArgInfos + ")");
		}
	}

	/**
	 * resolve the "Undetermined info" of every input node to minimize the cast cost
	 * 
	 * @throws NoMatchingOperationException
	 */
	void resolveUndetermined(List<List<MatchedSignature>> msLists, List<SQLExpr> subExprs, List<Boolean> isUndetList)
			{
		// The returned list is indexed in parallel with subExprs. Only entries for undetermined
		// sub-expressions are applied, and determined ones keep their own types.
		List<ExprEncInfo> retInfoList = inferencer.joinBinarySigs(msLists, isUndetList);
		if (retInfoList != null && !retInfoList.isEmpty()) {
			for (int idx = 0; idx < subExprs.size(); idx++) {
				SQLExpr expr = subExprs.get(idx);
				if (ASTUtils.isUndetermined(expr)) {
					ASTUtils.setInferredRetInfo(expr, retInfoList.get(idx));
					SigSetEncVisitor encVisitor = new SigSetEncVisitor(inferencer, cryptoWrapper);
					// Each resolved sub-expression is encrypted separately as soon as its type is
					// fixed, and its entries are merged into nodeInfos.
					expr.accept(encVisitor);
					nodeInfos.putAll(encVisitor.getParamEncMap());
				}
			}
		} else {
			// A null or empty decision means no common assignment of types exists. Callers rethrow
			// this with the full expression text.
			throw new NoMatchingOperationException();
		}
	}
}
