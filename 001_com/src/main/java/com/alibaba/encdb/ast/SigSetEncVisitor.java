/*
 * Walks a parsed PostgreSQL statement after type inference and settles the encryption type of each
 * expression. For operator, function, aggregate and CASE nodes, it picks the matched signature
 * whose return type equals the node's inferred return info. It then has the inferencer fill in the
 * encryption info of each still-undetermined child. For an integer, number, real or string literal
 * whose inferred type is encrypted, it encrypts the value through cryptoWrapper and swaps the
 * node, via its parent, for a character literal holding the hex ciphertext. Placeholders are not
 * encrypted; their index and encryption info go into a map read through getParamEncMap. A
 * determined flag per node makes every visit act at most once, so repeated passes only handle
 * nodes still undetermined.
 */
package com.alibaba.encdb.ast;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLReplaceable;
import com.alibaba.druid.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLCaseExpr;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumberExpr;
import com.alibaba.druid.sql.ast.expr.SQLRealExpr;
import com.alibaba.druid.sql.ast.expr.SQLUnaryExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.dialect.postgresql.visitor.PGASTVisitorAdapter;
import com.alibaba.encdb.crypto.CryptoWrapper;
import com.alibaba.encdb.crypto.EncryptionFailedException;
import com.alibaba.encdb.type.ExprEncInfo;
import com.alibaba.encdb.type.MatchedSignature;
import com.alibaba.encdb.type.SQLType;
import com.alibaba.encdb.type.TargetType;
import com.alibaba.encdb.type.TypeInferencer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Given the SQL AST root, perform the following:
 * Determine the encryption type of the return value
 * of the non-variable expressions.
 * Encrypt the constants.
 * Multiple pass would be required to make determination
 * on non-undetermined expressions processed later.
 * 
 * visit() and [visit/endVisit]() are not fixed so that customized procedures are allowed.
 * 
 *
 */
public class SigSetEncVisitor extends PGASTVisitorAdapter {
	static final Logger logger = LoggerFactory.getLogger(SigSetEncVisitor.class);
		
	/**
	 * Chooses the target encryption type for a literal and derives the children's encryption info
	 * from a chosen signature.
	 */
	TypeInferencer inferencer;
	CryptoWrapper cryptoWrapper;
	/**
	 * Keyed by the placeholder index from getIndex. Only visit(SQLVariantRefExpr) writes it, and a
	 * second placeholder with the same index overwrites the first entry.
	 */
	Map<Integer, ExprEncInfo> idxEncInfoMap;
	
	/**
	 * The map starts empty and is never cleared, so reusing one visitor for several statements
	 * merges their placeholder entries.
	 */
	public SigSetEncVisitor(TypeInferencer inferencer, CryptoWrapper cryptoWrapper) {
		this.inferencer = inferencer;
		this.cryptoWrapper = cryptoWrapper;
		idxEncInfoMap = new HashMap<Integer, ExprEncInfo>();
	}
	
	/**
	 * Returning true from a visit lets the traversal descend, so children are visited after this
	 * node has written their inferred info.
	 */
	public boolean visit(SQLBinaryOpExpr x ) {
		return generalExprVisit(x);
	}
	
	public boolean visit(SQLUnaryExpr x ) {
		return generalExprVisit(x);
	}
	
	public boolean visit(SQLMethodInvokeExpr x ) {
		return generalExprVisit(x);
	}
		
	public boolean visit(SQLAggregateExpr x ) {
		return generalExprVisit(x);
	}
	
	public boolean visit(SQLCaseExpr x ) {
		return generalExprVisit(x);
	}
	
	/**
	 * A placeholder has no value yet, so it is only recorded for later encryption of the bound
	 * parameter.
	 */
	public boolean visit(SQLVariantRefExpr x ) {
		logger.trace("encrypt: " + x);
		
		// The determined flag makes the visit run once: a later pass sees it set and returns false
		// without descending.
		if (ASTUtils.isUndetermined(x)) {
			ASTUtils.setDetermined(x);
		} else {
			logger.trace("already determined");
			return false;
		}
		
		
		ExprEncInfo infrRetInfo = ASTUtils.getInferredRetInfo(x);
		// Every undetermined leaf needs inferred info by now; its absence aborts the whole walk.
		if (infrRetInfo == null) {
			String msg = "unknown infrRetInfo";
			logger.error(msg);
			throw new EncryptionFailedException(msg);
		}
		
		// Plaintext placeholders get no map entry.
		if (infrRetInfo.sqlType.isEncrypted == false) {
			logger.trace(x + " does not require for encryption");
			return false;
		}
		
		int idx = x.getIndex();
		
		// A null table or column name becomes "default" so the stored info always names a key
		// context.
		String tableName  = (infrRetInfo.tableName  == null) ? "default" : infrRetInfo.tableName;
		String columnName = (infrRetInfo.columnName == null) ? "default" : infrRetInfo.columnName;
		
		
		logger.debug(x + "@" + idx + " converts to " + infrRetInfo);
		
		idxEncInfoMap.put(idx, new ExprEncInfo(infrRetInfo.sqlType, tableName, columnName));
	
		return true;
	}
	
	public boolean visit(SQLIntegerExpr x ) {
		logger.trace("encrypt: " + x);
		
		if (ASTUtils.isUndetermined(x)) {
			ASTUtils.setDetermined(x);
		} else {
			logger.trace("already determined");
			return false;
		}
		
		
		ExprEncInfo infrRetInfo = ASTUtils.getInferredRetInfo(x);

		if (infrRetInfo == null) {
			String msg = "unknown infrRetInfo";
			logger.error(msg);
			throw new EncryptionFailedException(msg);
		}
		
		if (infrRetInfo.sqlType.isEncrypted == false) {
			logger.trace(x + " does not require for encryption");
			return false;
		}

		String tableName  = (infrRetInfo.tableName  == null) ? "default" : infrRetInfo.tableName;
		String columnName = (infrRetInfo.columnName == null) ? "default" : infrRetInfo.columnName;
		
		logger.debug(x + " converts to " + infrRetInfo);
	
		// The literal cannot replace itself; the parent's replace swaps the child in place.
		SQLObject parent = x.getParent();
		if (parent instanceof SQLReplaceable) { // ensure the parent can be replaced
			// The inferencer maps the inferred info to the concrete encryption target, which picks
			// the value conversion below.
			TargetType type = inferencer.targetType(infrRetInfo);
			String encryptedBytesHex = null;
			
			switch (type) {
			case TARGET_ENC_INTEGER:
				encryptedBytesHex = cryptoWrapper.encryptHex(tableName, columnName, type,
						Integer.valueOf(((Integer) x.getValue()).intValue()));
				break;
				
			case TARGET_ENC_FLOAT:
				// The int is widened to float before encryption, so a literal 3 in a float context
				// is encrypted as 3.0f.
				encryptedBytesHex = cryptoWrapper.encryptHex(tableName, columnName, type,
						Float.valueOf(((Integer) x.getValue()).intValue()));
				break;
				
				
			// Any other target leaves the result null, which the check below turns into an
			// exception.
			default:
				encryptedBytesHex = null;
			}
			
			if (encryptedBytesHex == null) {
				throw new EncryptionFailedException("IntegerExpr: conversion type: " + type);
			}

			// The hex ciphertext enters the SQL as an ordinary quoted string literal.
			SQLExpr replaced = new SQLCharExpr(encryptedBytesHex);
			ASTUtils.testSetVisited(replaced);
			
			SQLReplaceable replaceable = (SQLReplaceable)parent;
			replaceable.replace(x, replaced);
		    // After replace, x is no longer in the tree; the return value only controls descent.
		    return true;
		}
			
		// Reached for encrypted literals whose parent lacks replace support; the literal cannot
		// stay as plaintext.
		throw new EncryptionFailedException("parent is not replacable: " + x);
	}
	
	/**
	 * Shared by SQLNumberExpr and SQLRealExpr, which pass their value already converted to float;
	 * only a float encryption target is accepted.
	 */
	boolean visitFloatNumber(SQLExpr x, float val) {
		logger.trace("encrypt: " + x);
		
		if (ASTUtils.isUndetermined(x)) {
			ASTUtils.setDetermined(x);
		} else {
			logger.trace("already determined");
			return false;
		}
		
		
		ExprEncInfo infrRetInfo = ASTUtils.getInferredRetInfo(x);

		if (infrRetInfo == null) {
			String msg = "unknown infrRetInfo";
			logger.error(msg);
			throw new EncryptionFailedException(msg);
		}
		
		if (infrRetInfo.sqlType.isEncrypted == false) {
			logger.trace(x + " does not require for encryption");
			return false;
		}
		
		String tableName  = (infrRetInfo.tableName  == null) ? "default" : infrRetInfo.tableName;
		String columnName = (infrRetInfo.columnName == null) ? "default" : infrRetInfo.columnName;
		
		logger.debug(x + " converts to " + infrRetInfo);
	
		
		
		SQLObject parent = x.getParent();
		if (parent instanceof SQLReplaceable) { // ensure the parent can be replaced
			TargetType type = inferencer.targetType(infrRetInfo);
			String encryptedBytesHex = null;
			
			switch (type) {
			case TARGET_ENC_FLOAT:
				encryptedBytesHex = cryptoWrapper.encryptHex(tableName, columnName, type, Float.valueOf(val));
				break;
				
			default:
				encryptedBytesHex = null;
			}
			
			if (encryptedBytesHex == null) {
				throw new EncryptionFailedException("CharExpr: conversion type: " + type);
			}
			
			SQLExpr replaced = new SQLCharExpr(encryptedBytesHex);
			ASTUtils.testSetVisited(replaced);
			
			SQLReplaceable replaceable = (SQLReplaceable)parent;
		    replaceable.replace(x, replaced);
		    return true;
		}
			
		throw new EncryptionFailedException("parent is not replacable: " + x);		
	}
	
	public boolean visit(SQLNumberExpr x ) {
		// The number is narrowed with floatValue, so 1.5 becomes 1.5f before encryption.
		return visitFloatNumber(x, x.getValue().floatValue());
	}
	
	public boolean visit(SQLRealExpr x ) {
		return visitFloatNumber(x, x.getValue());
	}
	
	/**
	 * A string literal may go to string, deterministic or randomized encryption; each case passes
	 * the raw string unchanged and lets the target type select the scheme.
	 */
	public boolean visit(SQLCharExpr x ) {
		logger.trace("encrypt: " + x);
		
		if (ASTUtils.isUndetermined(x)) {
			ASTUtils.setDetermined(x);
		} else {
			logger.trace("already determined");
			return false;
		}
		
		
		ExprEncInfo infrRetInfo = ASTUtils.getInferredRetInfo(x);
		
		if (infrRetInfo == null) {
			String msg = "unknown infrRetInfo";
			logger.error(msg);
			throw new EncryptionFailedException(msg);
		}
		
		if (infrRetInfo.sqlType.isEncrypted == false) {
			logger.trace(x + " does not require for encryption");
			return false;
		}
		
		String tableName  = (infrRetInfo.tableName  == null) ? "default" : infrRetInfo.tableName;
		String columnName = (infrRetInfo.columnName == null) ? "default" : infrRetInfo.columnName;
		
		logger.debug(x + " converts to " + infrRetInfo);
		
		SQLObject parent = x.getParent();
		if (parent instanceof SQLReplaceable) { // ensure the parent can be replaced
			TargetType type = inferencer.targetType(infrRetInfo);
			String encryptedBytesHex = null;
			
			switch (type) {
			
			case TARGET_ENC_STRING:
				// The three cases make the same call; only the type argument differs.
				encryptedBytesHex = cryptoWrapper.encryptHex(tableName, columnName, type, x.getValue());
				break;
				
			case TARGET_DET_TYPE:
				encryptedBytesHex = cryptoWrapper.encryptHex(tableName, columnName, type, x.getValue());
				break;
								
			case TARGET_RND_TYPE:
				encryptedBytesHex = cryptoWrapper.encryptHex(tableName, columnName, type, x.getValue());
				break;
				
				
			default:
				encryptedBytesHex = null;
				
				
			}
			
			if (encryptedBytesHex == null) {
				throw new EncryptionFailedException("CharExpr: conversion type: " + type);
			}
			
			SQLExpr replaced = new SQLCharExpr(encryptedBytesHex);
			ASTUtils.testSetVisited(replaced);
			SQLReplaceable replaceable = (SQLReplaceable)parent;
		    replaceable.replace(x, replaced);
		    return true;
		}
		
		throw new EncryptionFailedException("parent is not replacable: " + x);
	}


	/**
	 * Determine the encryption type for the subexpressions.
	 * 
	 * (Descendent classes should call this method if the visited node is an SQLExpr.)
	 * 
	 * If no matched signature has the inferred return type,
	 * then a NoMatchingOperationException will be thrown.
	 * 
	 * @param x expression node that sub-expressions need to be determined
	 * @throws NoMatchingOperationException
	 */
	boolean generalExprVisit(SQLExpr x) {
		logger.trace("encrypt: " + x);
		
		if (ASTUtils.isUndetermined(x)) {
			ASTUtils.setDetermined(x);
		} else {
			logger.trace("already determined");
			return false;
		}
		
		// Candidate signatures attached to this node earlier; they are tried in list order.
		List<MatchedSignature> sigList = ASTUtils.getMatchedSigSet(x);
		
		ExprEncInfo infrRetInfo = ASTUtils.getInferredRetInfo(x);
		
		MatchedSignature selectedMS = null;
		// The first candidate whose return SQL type equals the inferred one is taken, so list
		// order decides when several match.
		for (MatchedSignature ms: sigList) {
			if (ms.retInfo.sqlType.equals(infrRetInfo.sqlType)) {
				selectedMS = ms;
				break;
			}
		}
		
		// No candidate fits the inferred return type, so the expression cannot be evaluated under
		// encryption.
		if (selectedMS == null) {
			logger.error("no signature from " + sigList + " matches return info: " + infrRetInfo);
			throw new NoMatchingOperationException("no signature from " + sigList + " matches return info: " + infrRetInfo);
		}
		
		
		// Subexpression positions are split by state so the inferencer can fit new infos around
		// children already fixed.
		List<Integer> undetList = new ArrayList<Integer>();
		List<Integer> detList = new ArrayList<Integer>();
		
		List<SQLExpr> subexprList = ASTUtils.getSubexprList(x);
		for (int i = 0; i < subexprList.size(); ++i) {
			if (ASTUtils.isUndetermined(subexprList.get(i)))
				undetList.add(i);
			else
				detList.add(i);
		}
		
		List<ExprEncInfo> infoList = selectedMS.argInfos;
		
		// expand the param types for variadic functions
		List<SQLType> typeList = null;
		// For a variadic signature, every argument takes the first parameter type. For three
		// argument infos, typeList holds three copies of paramTypes.get(0), so its length always
		// equals infoList's.
		if (selectedMS.sig.isVariadic == true) {
			typeList = new ArrayList<SQLType>();
			for (ExprEncInfo info:infoList) {
				typeList.add(selectedMS.sig.paramTypes.get(0));
			}
			
		} else {
			// The signature's own list is used, so changing typeList would change the signature
			// too.
			typeList = selectedMS.sig.paramTypes; // same object
		}
		
		
		// determine the subexpression for undetermined
		
		List<ExprEncInfo> determined 
			= inferencer.determineSubExprInfos(infrRetInfo, infoList, typeList, undetList, detList);
	
		// set it back to subexpressions
		
		for (Integer undetIdx:undetList) {
			// The inferencer's result is indexed by subexpression position. Only undetermined
			// children are written; determined ones keep the info they already carry.
			ASTUtils.setInferredRetInfo(subexprList.get(undetIdx), determined.get(undetIdx));
		}
		
		// True lets the traversal visit the children, whose own visits read the info just set.
		return true;
	}
	
	/**
	 * Returns the live map, so entries added by later visits also show through a reference taken
	 * earlier.
	 */
	public Map<Integer, ExprEncInfo> getParamEncMap() {
		return idxEncInfoMap;
	}
	
}
