package com.alibaba.encdb.rewrite;

import com.alibaba.druid.sql.ast.SQLDataType;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumberExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.expr.SQLRealExpr;
import com.alibaba.druid.sql.ast.expr.SQLUnaryExpr;
import com.alibaba.druid.sql.ast.expr.SQLUnaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLColumnDefinition;
import com.alibaba.druid.sql.ast.statement.SQLCreateTableStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLTableElement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateSetItem;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.druid.sql.dialect.postgresql.visitor.PGASTVisitorAdapter;
import com.alibaba.encdb.ast.ASTUtils;
import com.alibaba.encdb.ast.NoMatchingOperationException;
import com.alibaba.encdb.ast.RuleBasedEncVisitor;
import com.alibaba.encdb.cache.DBCache;
import com.alibaba.encdb.crypto.CryptoWrapper;
import com.alibaba.encdb.type.ExprEncInfo;
import com.alibaba.encdb.type.Signature;
import com.alibaba.encdb.type.TypeInferencer;
import com.alibaba.encdb.type.SQLType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Visitor to pass 3: rewrite expressions to encrypted ones
 */
public class EncryptionRewriteVisitor3 extends PGASTVisitorAdapter
    implements EncryptTypeProvider {
  final static Logger logger = LoggerFactory.getLogger(EncryptionRewriteVisitor3.class);

  Map<String, String> tableNames = new HashMap<String, String>();
  Map<Integer, ExprEncInfo> exprEncInfos = new HashMap<Integer, ExprEncInfo>();

  DBCache dbCache;
  CryptoWrapper cryptoWrapper;
  TypeInferencer typeInferencer;
  List<ExprEncInfo> cachedEncInfos;

  public EncryptionRewriteVisitor3(
      DBCache dbCache,
      CryptoWrapper cryptoWrapper,
      TypeInferencer inferencer) {
    this.dbCache = dbCache;
    this.cryptoWrapper = cryptoWrapper;
    this.typeInferencer = inferencer;
    this.cachedEncInfos = null;
  }

  /**
   * Return encryption info of columns in an explicit or implicit INSERT statement
   */
  public List<ExprEncInfo> getColumnEncInfos(SQLInsertStatement.ValuesClause x) {
    // The column list is computed once per visitor and reused for every later VALUES row, so one
    // visitor instance must only be used for a single INSERT target.
    if (cachedEncInfos != null) {
      return cachedEncInfos;
    }

    SQLObject parent = x.getParent();
    if (parent instanceof SQLInsertStatement) {
      SQLInsertStatement insertStmt = (SQLInsertStatement) parent;
      String tableName = insertStmt.getTableName().toString();
      List<SQLExpr> colExprs = insertStmt.getColumns();
      List<ExprEncInfo> encInfos = new ArrayList<ExprEncInfo>();

      // With an explicit column list, the order of the listed columns decides which value gets
      // which column's encryption info.
      if (colExprs != null && !colExprs.isEmpty()) {
        // Explicit columns in INSERT, e.g.,
        // INSERT INTO test_cee_det (id, b) VALUES (4, 25);
        for (SQLExpr expr: colExprs) {
          if (expr instanceof SQLIdentifierExpr) {
            SQLIdentifierExpr id = (SQLIdentifierExpr)expr;
            String columnName = id.getResolvedColumn().getColumnName();
            String dataTypeName = id.getResolvedColumn().getDataType().getName();
            SQLType sqlType = dbCache.getSQLType(dataTypeName);
            encInfos.add(new ExprEncInfo(sqlType, tableName, columnName));
          } else {
            logger.error("Error handling columns of SQLInsertStatement");
            return null;
          }
        }
      } else {
        // *No* explicit column in INSERT
        SQLCreateTableStatement stmt = (SQLCreateTableStatement) dbCache.getSchemaRepository().findTable(tableName).getStatement();
        // Without a column list, values are matched to columns in table definition order; a
        // non-column element such as a table-level constraint takes no value and is skipped.
        for (SQLTableElement e: stmt.getTableElementList()) {
          if (e instanceof SQLColumnDefinition) {
            SQLColumnDefinition column = (SQLColumnDefinition)e;
            String columnName = column.getColumnName();
            String dataTypeName = column.getDataType().getName();
            SQLType sqlType = dbCache.getSQLType(dataTypeName);
            encInfos.add(new ExprEncInfo(sqlType, tableName, columnName));
          }
        }
      }
      // Cached only after every column resolved; a failed lookup returns null without caching, so
      // the next row retries the lookup.
      cachedEncInfos = encInfos;
      return cachedEncInfos;
    } else {
      logger.error("Error handling SQLInsertStatement");
      return null;
    }
  }

  //
  // visit methods of leaf AST nodes
  //
  @Override
  public boolean visit(SQLIdentifierExpr x) {
    logger.trace("Identifier: " + x + "-" +
        x.getResolvedOwnerObject() + "-" +
        x.getResolvedColumnObject() + "-" +
        x.computeDataType());

    SQLColumnDefinition column = x.getResolvedColumn();
    if (column != null) {
      String dataTypeName = column.getDataType().getName();
      SQLType sqlType = dbCache.getSQLType(dataTypeName);
      // Columns whose type name is unknown to the cache get no type attribute at all.
      if(sqlType != null)
      {
        // The resolved column is expected to sit directly inside a CREATE TABLE statement; its
        // table source text becomes the table name in the column info.
        SQLCreateTableStatement createStmt = (SQLCreateTableStatement)column.getParent();
        String tableName = createStmt.getTableSource().toString();
        ExprEncInfo info = new ExprEncInfo(sqlType, tableName, column.getColumnName());
        ASTUtils.setExprAndArgType(x, info);
      }

    }
    // Returning false skips the children; the resolved column alone determines the type.
    return false;
  }

  @Override
  public boolean visit(SQLPropertyExpr x) {
	logger.trace("PropertyExpr: " + x + "-" +
	    x.getResolvedOwnerObject() + "-" +
	    x.getResolvedColumn() + "-" +
	    x.computeDataType());
	
	SQLColumnDefinition column = x.getResolvedColumn();
	if (column != null) {
	  SQLDataType dataType = column.getDataType();
	  if(dataType != null){
	      String dataTypeName = dataType.getName();
		  SQLType sqlType = dbCache.getSQLType(dataTypeName);
		  if(sqlType != null)
		  {
		    SQLCreateTableStatement createStmt = (SQLCreateTableStatement) column.getParent();
		    String tableName = createStmt.getTableSource().toString();
		    ExprEncInfo info = new ExprEncInfo(sqlType, tableName,column.getColumnName());
		    ASTUtils.setExprAndArgType(x, info);
		  }
	  }

	}
	return false;
  }
  @Override
  public boolean visit(SQLIntegerExpr x) {
    logger.trace("IntegerExpr: " + x);
    SQLType intLiteralType = dbCache.getSQLType("INT_LITERAL");
    ExprEncInfo info = new ExprEncInfo(intLiteralType, null, null);
    ASTUtils.setExprAndArgType(x, info);
    // Literals carry no table or column, only a type, so they can later be unified with the column
    // they are compared to or assigned to.
    return true;
  }

  @Override
  public boolean visit(SQLVariantRefExpr x) {
    // parameters of prepared query
    logger.trace("VariantRefExpr: " + x);
    // Prepared-statement parameters are given one shared type looked up by this fixed id.
    SQLType paramType = dbCache.getSQLType(SQLType.PARAMETER_OID);
    ExprEncInfo info = new ExprEncInfo(paramType, null, null);
    ASTUtils.setExprAndArgType(x, info);
    return true;
  }

  @Override
  public boolean visit(SQLRealExpr x) {
    logger.trace("RealExpr: " + x);
    SQLType realType = dbCache.getSQLType(SQLType.REAL_LITERAL_OID);
    ExprEncInfo info = new ExprEncInfo(realType, null, null);
    ASTUtils.setExprAndArgType(x, info);
    return true;
  }

  @Override
  public boolean visit(SQLNumberExpr x) {
    logger.trace("NumberExpr: " + x);
    // Number literals are typed the same way as real literals, using the same id.
    SQLType realType = dbCache.getSQLType(SQLType.REAL_LITERAL_OID);
    ExprEncInfo info = new ExprEncInfo(realType, null, null);
    ASTUtils.setExprAndArgType(x, info);
    return true;
  }

  @Override
  public boolean visit(SQLCharExpr x) {
    logger.trace("CharExpr: " + x + "-" + x.computeDataType());
    SQLType charType = dbCache.getSQLType(SQLType.CHAR_LITERAL_OID);
    ExprEncInfo info = new ExprEncInfo(charType, null, null);
    ASTUtils.setExprAndArgType(x, info);
    return true;
  }

  //
  // visit methods of non-leaf AST nodes
  //

  @Override
  public boolean visit(SQLExprTableSource x) {
    logger.trace("ExprTableSource: " + x);
    // map the table source's text to its table name
    String name = x.getTableName();
    // Keyed by the table source's full text, so two sources with the same text share one entry.
    tableNames.put(x.toString(), name);
    return false;
  }

  // UpdateSetItem gives the column whose encryption info applies to the assigned value
  @Override
  public void endVisit(SQLUpdateSetItem x) {
    logger.trace("UpdateSetItem: " + x);
    SQLObject parent = x.getParent();

    if (parent instanceof SQLUpdateStatement) {
      SQLUpdateStatement updateStmt = (SQLUpdateStatement) parent;
      String tableName = updateStmt.getTableName().toString();
      SQLExpr expr = x.getColumn();
      if (expr instanceof SQLIdentifierExpr) {
        SQLIdentifierExpr id = (SQLIdentifierExpr)expr;
        // Assumes the SET column was resolved by an earlier pass; an unresolved column fails here
        // with a NullPointerException.
        String columnName = id.getResolvedColumn().getColumnName();
        String dataTypeName = id.getResolvedColumn().getDataType().getName();
        SQLType sqlType = dbCache.getSQLType(dataTypeName);
        // The assigned value is rewritten with the target column's key only when that column is
        // encrypted; plaintext columns and columns of a type unknown to the cache are left as
        // written.
        if (sqlType != null && sqlType.isEncrypted) {
          ExprEncInfo info = new ExprEncInfo(sqlType, tableName, columnName);
          RuleBasedEncVisitor encVisitor =
              new RuleBasedEncVisitor(info, cryptoWrapper, typeInferencer);
          x.getValue().accept(encVisitor);
          exprEncInfos.putAll(encVisitor.getParamEncMap());
        }
      } else {
        logger.error("Error handling columns of UpdateSetItem");
      }
    } else {
      logger.error("Error finding update table name");
    }
  }

  @Override
  public void endVisit(SQLInsertStatement.ValuesClause x) {
    logger.trace("ValuesClause: " + x);
    // A null result from the column lookup makes the iterator call below throw a
    // NullPointerException.
    List<ExprEncInfo> encInfos = getColumnEncInfos(x);
    Iterator<SQLExpr> exprIter = x.getValues().iterator();
    Iterator<ExprEncInfo> infoIter = encInfos.iterator();

    // Values and column infos are paired by position and the loop stops at the shorter list, so
    // extra values or extra columns are left untouched without an error.
    while (exprIter.hasNext() && infoIter.hasNext()) {
      SQLExpr expr = exprIter.next();
      ExprEncInfo info = infoIter.next();
      // Only columns whose SQL type is marked encrypted are rewritten; plaintext values and values
      // for columns of a type unknown to the cache keep their original expression and add nothing
      // to the type map.
      if (info.sqlType != null && info.sqlType.isEncrypted) {
        RuleBasedEncVisitor encVisitor =
            new RuleBasedEncVisitor(info, cryptoWrapper, typeInferencer);
        expr.accept(encVisitor);
        exprEncInfos.putAll(encVisitor.getParamEncMap());
      }
    }
  }

  @Override
  public void endVisit(SQLUnaryExpr x) {
    logger.trace("UnaryExpr: " + x);
    ExprEncInfo subExprEncInfo = ASTUtils.getArgInfos(x).get(0);
    // An operand encrypted outside the TEE cannot be evaluated by any unary operator, so the query
    // is rejected before the operator is checked.
    if (subExprEncInfo.sqlType != null && subExprEncInfo.sqlType.isNoTeeType) {
      // Unary operation has just 1 argument
      throw new NoMatchingOperationException("No matching unary operation on: " + subExprEncInfo.sqlType);
    }

    SQLUnaryOperator op = x.getOperator();
    if (op == SQLUnaryOperator.Pound
        || op == SQLUnaryOperator.RAW
        || op == SQLUnaryOperator.BINARY
        || op == SQLUnaryOperator.Prior
        || op == SQLUnaryOperator.ConnectByRoot) {
      // Do not handle these unary operators
      logger.warn("do not handle this unary operator type");
      // A null type marks the result as unknown to enclosing expressions instead of passing on the
      // operand's type.
      ASTUtils.setExprAndArgType(x, null);
    } else {
      ASTUtils.setExprAndArgType(x, ASTUtils.getArgInfos(x).get(0));
    }
  }

  @Override
  public void endVisit(SQLBinaryOpExpr x) {
    logger.trace("BinaryOpExpr: " + x + ", '" + x.getOperator().name + "'");

    SQLBinaryOperator op = x.getOperator();

    // Unify the argument infos; RND types and DET types other than equality are rejected
    ExprEncInfo info = typeInferencer.commonType(ASTUtils.getArgInfos(x));
    // RND-typed operands cannot take part in any binary operation, and DET-typed operands only in
    // equality; both cases fail the whole rewrite with an exception.
    if (info == null
        || info.sqlType == dbCache.getSQLType("RND_TYPE")
        || (info.sqlType == dbCache.getSQLType("DET_TYPE") && !op.name().equals("Equality")) ) {
      List<ExprEncInfo> args = ASTUtils.getArgInfos(x);
      String msg = "unsupported type conversion of ";

      // A two-argument message names both operand types, e.g. "unsupported type conversion of
      // DET_TYPE <GreaterThan> INT at: a > 3".
      if (args.size() == 2) {
        msg += args.get(0).sqlType.name +
               " <" + op + "> " +
               args.get(1).sqlType.name;
      } else {
        msg += op + " operation";
      }
      msg += " at: " + x;

      throw new NoMatchingOperationException(msg);
    }

    // Supported operators keep the unified, possibly encrypted, type so an enclosing expression
    // can go on unifying with it.
    if (typeInferencer.keepParamType(op)) {
      // result keeps the unified argument type
      ASTUtils.setExprAndArgType(x, info);
    } else {
      // result must be plaintext, i.e. boolean type
      ASTUtils.setExprAndArgType(x, info, new ExprEncInfo(dbCache.getSQLType("bool"), null, null));
    }

    // If an expression involves encryption, we need to encrypt its children (i.e. visit each of them with given encryption info)
    if (info.sqlType.isEncrypted) {
      SQLExpr leftExpr = x.getLeft();
      SQLExpr rightExpr = x.getRight();

      // Encrypt all strings with this key info
      RuleBasedEncVisitor encVisitor = new RuleBasedEncVisitor(info, cryptoWrapper, typeInferencer);
      leftExpr.accept(encVisitor);
      rightExpr.accept(encVisitor);
      // Types recorded by the inner visitor are merged into this visitor's map; later entries with
      // the same key replace earlier ones.
      exprEncInfos.putAll(encVisitor.getParamEncMap());
    }
  }

  // Method calls and aggregate calls are resolved the same way:
  // 'endVisit(SQLAggregateExpr x)' and 'endVisit(SQLMethodInvokeExpr x)' are identical.
  @Override
  public void endVisit(SQLMethodInvokeExpr x) {
    logger.trace("MethodInvokeExpr: " + x);
    List<ExprEncInfo> argInfoList = ASTUtils.getArgInfos(x);
    Signature signature = typeInferencer.findSignature(x.getMethodName(), argInfoList);
    // The signature is stored even when null, so later passes can tell that no matching function
    // was found.
    ASTUtils.setMethodSignature(x, signature);
    if (signature == null) {
      // can't evaluate signature, assume result having type of 1st argument
      logger.error("cannot find matching function of " + x + "(" + argInfoList + ")");
      // Without a matching signature the first argument's type is used; a call without arguments
      // gets no type.
      ASTUtils.setExprAndArgType(x, argInfoList.isEmpty() ? null : argInfoList.get(0));
    } else if (typeInferencer.keepFirstParamType(signature)) {
      // function that returns 1st arg
      ExprEncInfo info = argInfoList.get(0);
      ASTUtils.setExprAndArgType(x, info);
    } else {
      // other function
      ExprEncInfo info = new ExprEncInfo(signature.retType, null, null);
      ASTUtils.setExprAndArgType(x, info);
    }
  }

  @Override
  public void endVisit(SQLAggregateExpr x) {
    logger.trace("AggregateExpr: " + x);
    List<ExprEncInfo> argInfoList = ASTUtils.getArgInfos(x);
    Signature signature = typeInferencer.findSignature(x.getMethodName(), argInfoList);
    ASTUtils.setMethodSignature(x, signature);
    if (signature == null) {
      // can't evaluate signature, assume result having type of 1st argument
      logger.error("cannot find matching function of " + x + "(" + argInfoList + ")");
      // Same fallback as for method calls, a zero-argument aggregate included.
      ASTUtils.setExprAndArgType(x, argInfoList.isEmpty() ? null : argInfoList.get(0));
    } else if (typeInferencer.keepFirstParamType(signature)) {
      // function that returns 1st arg
      ExprEncInfo info = argInfoList.get(0);
      ASTUtils.setExprAndArgType(x, info);
    } else {
      // other function
      ExprEncInfo info = new ExprEncInfo(signature.retType, null, null);
      ASTUtils.setExprAndArgType(x, info);
    }
  }

  @Override
  public Map<Integer, ExprEncInfo> getTypeMap() { return exprEncInfos; }
}
