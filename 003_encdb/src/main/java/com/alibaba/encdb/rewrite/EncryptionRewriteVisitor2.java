/*
 * Walks a Druid PostgreSQL expression tree and replaces literal constants with hex ciphertext
 * strings when the target described by targetInfo is encrypted and the resolver allows converting
 * the literal's type to it. Binary and unary nodes only decide whether to descend, based on
 * whether the resolver supports their operator. Function and aggregate nodes visit just their
 * first argument, and only when the result takes that argument's type. Integer, numeric, real and
 * character literals are encrypted through CryptoWrapper and swapped into their parent in place.
 * Positional parameters are instead recorded in variantTargets, which is read through
 * getVariantTargets after the walk.
 */
package com.alibaba.encdb.rewrite;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLReplaceable;
import com.alibaba.druid.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumberExpr;
import com.alibaba.druid.sql.ast.expr.SQLRealExpr;
import com.alibaba.druid.sql.ast.expr.SQLUnaryExpr;
import com.alibaba.druid.sql.ast.expr.SQLUnaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.dialect.postgresql.visitor.PGASTVisitorAdapter;
import com.alibaba.encdb.ast.ASTUtils;
import com.alibaba.encdb.ast.NoMatchingOperationException;
import com.alibaba.encdb.crypto.CryptoException;
import com.alibaba.encdb.crypto.CryptoWrapper;
import com.alibaba.encdb.type.ExprEncInfo;
import com.alibaba.encdb.type.Signature;
import com.alibaba.encdb.type.SignatureResolver;
import com.alibaba.encdb.type.TargetType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptionRewriteVisitor2 extends PGASTVisitorAdapter {

	static final Logger logger = LoggerFactory.getLogger(EncryptionRewriteVisitor2.class);

	/**
	 * Encryption info that every literal reached in this tree is converted to; it is fixed for the
	 * life of the visitor.
	 */
	ExprEncInfo targetInfo;
	SignatureResolver inferencer;
	/**
	 * Keyed by the placeholder index from getIndex; a repeated index overwrites its entry with the
	 * same targetInfo.
	 */
	Map<Integer, ExprEncInfo> variantTargets = new HashMap<Integer, ExprEncInfo>();
	CryptoWrapper cryptoWrapper;

	public EncryptionRewriteVisitor2(ExprEncInfo targetInfo, CryptoWrapper cryptoWrapper, SignatureResolver inferencer) {
		super();
		this.targetInfo = targetInfo;
		this.cryptoWrapper = cryptoWrapper;
		this.inferencer = inferencer;
	}

	public boolean visit(SQLBinaryOpExpr x) {
		logger.trace(x.toString());


		// A target type flagged isNoTeeType rejects any operator expression outright, aborting the
		// rewrite instead of descending; a null sqlType skips this check.
		if(this.targetInfo.sqlType != null && this.targetInfo.sqlType.isNoTeeType){
			throw new NoMatchingOperationException("No matching encryption on: " + x + ", to: " +targetInfo.sqlType);
		}

		if (ASTUtils.testSetVisited(x)) {
			return false;
		}

		SQLBinaryOperator op = x.getOperator();
		// True lets the adapter descend into both operands so their literals get encrypted; false
		// leaves the operands untouched.
		return inferencer.isSupportedBinary(op);
	}

	public boolean visit(SQLUnaryExpr x) {
		logger.trace(x.toString());

		if(this.targetInfo.sqlType != null && this.targetInfo.sqlType.isNoTeeType){
			throw new NoMatchingOperationException("No matching encryption on: " + x + ", to: " +targetInfo.sqlType);
		}

		if (ASTUtils.testSetVisited(x)) {
			return false;
		}

		SQLUnaryOperator op = x.getOperator();
		return inferencer.isSupportedUnary(op);
	}

	public boolean visit(SQLMethodInvokeExpr x) {
		logger.trace(x.toString());

		if(this.targetInfo.sqlType != null && this.targetInfo.sqlType.isNoTeeType){
			throw new NoMatchingOperationException("No matching encryption on: " + x + ", to: " +targetInfo.sqlType);
		}

		if (ASTUtils.testSetVisited(x)) {
			return false;
		}

		Signature signature = ASTUtils.getMethodSignature(x);

		// Only functions whose result type follows the first argument pass the target down to it;
		// the other arguments are never visited.
		if (inferencer.returnsFirstArgType(signature)) {
			List<SQLExpr> children = x.getArguments();
			// Assumes at least one argument; the false returned below stops the default traversal,
			// so only this argument is rewritten.
			children.get(0).accept(this);
		}

		return false;
	}

	public boolean visit(SQLAggregateExpr x) {
		logger.trace(x.toString());

		if(this.targetInfo.sqlType != null && this.targetInfo.sqlType.isNoTeeType){
			throw new NoMatchingOperationException("No matching encryption on: " + x + ", to: " +targetInfo.sqlType);
		}

		if (ASTUtils.testSetVisited(x)) {
			return false;
		}

		// Same rule as for plain function calls: only the first argument is visited, and only when
		// the aggregate returns its type.
		Signature signature = ASTUtils.getMethodSignature(x);

		if (inferencer.returnsFirstArgType(signature)) {
			List<SQLExpr> children = x.getArguments();
			children.get(0).accept(this);
		}

		return false;
	}

	// dual purpose API: it rewrite integer constants and it allows them to be
	// treated as real.
	public boolean visit(SQLIntegerExpr x) {
		logger.trace(x.toString());

		if (ASTUtils.testSetVisited(x)) {
			return false;
		}

		ExprEncInfo info = ASTUtils.getExprType(x);

		// Conversion needs both an encrypted target and an allowed ENC_CONVERSION cast from the
		// literal's own type; otherwise the literal stays as written.
		if (targetInfo.sqlType.isEncrypted
				&& inferencer.canCast(info.sqlType, targetInfo.sqlType, SignatureResolver.CastConfig.ENC_CONVERSION)) {
			logger.debug(x + " converts to " + targetInfo);

			SQLObject parent = x.getParent();
			// A literal whose parent cannot replace children is left in plaintext without error.
			if (parent instanceof SQLReplaceable) {

				TargetType type = inferencer.getTargetType(targetInfo);

				String encryptedBytesHex = null;

				switch (type) {
				case TARGET_ENC_INTEGER:
					encryptedBytesHex = cryptoWrapper.encryptHex(targetInfo.tableName, targetInfo.columnName, ((Integer) x.getValue()).intValue());
					break;
				case TARGET_ENC_FLOAT:
					// For a float target the integer is widened first, so a literal 3 is encrypted
					// as 3.0f.
					encryptedBytesHex = cryptoWrapper.encryptHex(targetInfo.tableName,targetInfo.columnName, (float) ((Integer) x.getValue()).intValue());
					break;
				default:
					encryptedBytesHex = null;
					break;
				}

				// Any target type other than integer or float ends the rewrite with
				// CryptoException rather than leaving a plaintext constant.
				if (encryptedBytesHex == null) {
					throw new CryptoException("IntegerExpr: conversion type: " + type);
				}

                SQLCharExpr replaced = new SQLCharExpr(encryptedBytesHex);
				// Marks the new ciphertext literal as visited so that, if the traversal reaches
				// it, visit(SQLCharExpr) returns at once instead of encrypting it again.
				ASTUtils.testSetVisited(replaced);

				SQLReplaceable replaceable = (SQLReplaceable) parent;
				replaceable.replace(x, replaced);
			}
		}

		return true;
	}

	public boolean visit(SQLVariantRefExpr x) {
		logger.trace(x.toString());

		if (ASTUtils.testSetVisited(x)) {
			return false;
		}

		ExprEncInfo info = ASTUtils.getExprType(x);

		if (targetInfo.sqlType.isEncrypted
				&& inferencer.canCast(info.sqlType, targetInfo.sqlType, SignatureResolver.CastConfig.ENC_CONVERSION)) {
			int idx = x.getIndex();
			// A placeholder has no value at this point, so only its index and target are recorded
			// for retrieval through getVariantTargets.
			variantTargets.put(idx, targetInfo);
			logger.debug(x + "@" + idx + " converts to " + targetInfo);
		}

		return true;
	}

	/**
	 * Shared by SQLNumberExpr and SQLRealExpr; only a float target is accepted, and the value
	 * arrives already narrowed, so a decimal such as 0.1 is encrypted as the nearest float.
	 */
	boolean encryptFloatExpr(SQLExpr x, float val) {
		logger.trace(x.toString());

		if (ASTUtils.testSetVisited(x)) {
			return false;
		}

		ExprEncInfo info = ASTUtils.getExprType(x);

		if (targetInfo.sqlType.isEncrypted
				&& inferencer.canCast(info.sqlType, targetInfo.sqlType, SignatureResolver.CastConfig.ENC_CONVERSION)) {
			logger.debug(x + " converts to " + targetInfo);

			SQLObject parent = x.getParent();
			if (parent instanceof SQLReplaceable) {

				TargetType type = inferencer.getTargetType(targetInfo);

				String encryptedBytesHex = null;

				switch (type) {
				case TARGET_ENC_FLOAT:
					encryptedBytesHex = cryptoWrapper.encryptHex(targetInfo.tableName, targetInfo.columnName, val);
					break;
				default:
					encryptedBytesHex = null;
					break;
				}

				if (encryptedBytesHex == null) {
					throw new CryptoException("RealExpr: conversion type: " + type);
				}

				SQLCharExpr replaced = new SQLCharExpr(encryptedBytesHex);
				ASTUtils.testSetVisited(replaced);

				SQLReplaceable replaceable = (SQLReplaceable) parent;
				replaceable.replace(x, replaced);
			}
		}

		return true;
	}

	public boolean visit(SQLNumberExpr x) {

		// floatValue narrows the parsed number to float, so precision beyond float is lost before
		// encryption.
		return encryptFloatExpr(x, x.getValue().floatValue());
	}

	public boolean visit(SQLRealExpr x) {
		return encryptFloatExpr(x, x.getValue().floatValue());
	}

	public boolean visit(SQLCharExpr x) {
		logger.trace(x.toString());

		if (ASTUtils.testSetVisited(x)) {
			return false;
		}

		ExprEncInfo info = ASTUtils.getExprType(x);

		if (targetInfo.sqlType.isEncrypted
				&& inferencer.canCast(info.sqlType, targetInfo.sqlType, SignatureResolver.CastConfig.ENC_CONVERSION)) {
			logger.debug(x + " converts to " + targetInfo);

			SQLObject parent = x.getParent();
			if (parent instanceof SQLReplaceable) {

				TargetType type = inferencer.getTargetType(targetInfo);

				String encryptedBytesHex = null;

				// Plain encrypted strings use the three-argument encryptHex; deterministic and
				// randomized targets pass their TargetType so the wrapper can choose the mode.
				switch (type) {
				case TARGET_ENC_STRING:
					encryptedBytesHex = cryptoWrapper.encryptHex(targetInfo.tableName, targetInfo.columnName, (String) x.getValue());
					break;
					case TARGET_DET_TYPE:
						encryptedBytesHex = cryptoWrapper.encryptHex(targetInfo.tableName, targetInfo.columnName, TargetType.TARGET_DET_TYPE, (String) x.getValue());
						break;
					case TARGET_RND_TYPE:
						encryptedBytesHex = cryptoWrapper.encryptHex(targetInfo.tableName, targetInfo.columnName, TargetType.TARGET_RND_TYPE, (String) x.getValue());
						break;
					default:
					encryptedBytesHex = null;
					break;
				}

				// Reached for any target type the three cases above do not cover.
				if (encryptedBytesHex == null) {
					throw new CryptoException("CharExpr: conversion type: " + type);
				}

				SQLCharExpr replaced = new SQLCharExpr(encryptedBytesHex);
				ASTUtils.testSetVisited(replaced);

				SQLReplaceable replaceable = (SQLReplaceable) parent;
				replaceable.replace(x, replaced);
			}
		}

		return true;
	}

	/**
	 * Returns the live map rather than a copy; it is complete only after the whole tree has been
	 * visited.
	 */
	public Map<Integer, ExprEncInfo> getVariantTargets() {
		return variantTargets;
	}
}
