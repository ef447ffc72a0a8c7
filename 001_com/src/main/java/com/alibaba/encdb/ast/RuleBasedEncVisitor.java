/*
 * Pushes one target encryption type down an expression that already carries type annotations.
 * Operators and calls pass the walk on to their operands only when the inferencer says they keep
 * the parameter type. Each literal whose annotated type converts to the target under
 * ENC_CONVERSION is encrypted with the target's table and column and replaced in its parent by a
 * ciphertext string literal. Placeholders are not encrypted; their index is recorded with the
 * target info for getParamEncMap. Literal visits read the EXPR_TYPE annotation set by
 * ASTUtils.setExprType, so every literal reached must carry it.
 */
package com.alibaba.encdb.ast;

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
import com.alibaba.encdb.crypto.CryptoWrapper;
import com.alibaba.encdb.crypto.EncryptionFailedException;
import com.alibaba.encdb.type.ExprEncInfo;
import com.alibaba.encdb.type.Signature;
import com.alibaba.encdb.type.TargetType;
import com.alibaba.encdb.type.TypeInferencer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleBasedEncVisitor extends PGASTVisitorAdapter {
    final static Logger logger = LoggerFactory.getLogger(RuleBasedEncVisitor.class);
    /**
     * The type that every reached literal or placeholder is converted to; its table and column
     * names are passed to the crypto wrapper with each value.
     */
    ExprEncInfo targetInfo;
    TypeInferencer inferencer;
    /**
     * Maps a placeholder index to the target info; a repeated index overwrites the earlier entry.
     */
    Map<Integer, ExprEncInfo> idxEncInfoMap = new HashMap<Integer, ExprEncInfo>();
    CryptoWrapper cryptoWrapper;

    public RuleBasedEncVisitor(ExprEncInfo targetInfo, CryptoWrapper cryptoWrapper,
                               TypeInferencer inferencer) {
        this.targetInfo = targetInfo;
        this.cryptoWrapper = cryptoWrapper;
        this.inferencer = inferencer;
    }

    public boolean visit(SQLBinaryOpExpr x) {
        logger.trace(x.toString());
        // This check comes before the visited check, so even an operator that was already visited
        // ends the rewrite with NoMatchingOperationException when the target has isNoTeeType set.
        if (targetInfo.sqlType != null && targetInfo.sqlType.isNoTeeType) {
            throw new NoMatchingOperationException("No matching encryption on: " + x + ", to: " + targetInfo.sqlType);
        }
        if (ASTUtils.testSetVisited(x)) {
            return false;
        }
        SQLBinaryOperator op = x.getOperator();
        // Returning the inferencer's answer lets Druid descend into the operands only when they
        // keep the operator's parameter type; otherwise they stay untouched.
        return inferencer.keepParamType(op);
    }

    public boolean visit(SQLUnaryExpr x) {
        logger.trace(x.toString());
        if (targetInfo.sqlType != null && targetInfo.sqlType.isNoTeeType) {
            throw new NoMatchingOperationException("No matching encryption on: " + x + ", to: " + targetInfo.sqlType);
        }
        if (ASTUtils.testSetVisited(x)) {
            return false;
        }
        SQLUnaryOperator op = x.getOperator();
        return inferencer.keepParamType(op);
    }

    public boolean visit(SQLMethodInvokeExpr x) {
        logger.trace(x.toString());
        if (targetInfo.sqlType != null && targetInfo.sqlType.isNoTeeType) {
            throw new NoMatchingOperationException("No matching encryption on: " + x + ", to: " + targetInfo.sqlType);
        }
        if (ASTUtils.testSetVisited(x)) {
            return false;
        }
        // The signature comes from the METHOD_SIGNATURE annotation, so calls reached here need
        // one.
        Signature signature = ASTUtils.getMethodSignature(x);
        // Only the first argument receives the target, and only when the signature keeps its first
        // parameter type; returning false stops Druid from also visiting every argument.
        if (inferencer.keepFirstParamType(signature)) {
            List<SQLExpr> children = x.getArguments();
            children.get(0).accept(this);
        }
        return false;
    }

    public boolean visit(SQLAggregateExpr x) {
        logger.trace(x.toString());
        if (targetInfo.sqlType != null && targetInfo.sqlType.isNoTeeType) {
            throw new NoMatchingOperationException("No matching encryption on: " + x + ", to: " + targetInfo.sqlType);
        }
        if (ASTUtils.testSetVisited(x)) {
            return false;
        }
        Signature signature = ASTUtils.getMethodSignature(x);
        // Same rule as for method calls: only the first aggregate argument is walked, and only
        // when its type carries through.
        if (inferencer.keepFirstParamType(signature)) {
            List<SQLExpr> children = x.getArguments();
            children.get(0).accept(this);
        }
        return false;
    }

    public boolean visit(SQLIntegerExpr x) {
        logger.trace(x.toString());
        if (ASTUtils.testSetVisited(x)) {
            return false;
        }
        ExprEncInfo info = ASTUtils.getExprType(x);
        // Literals skip the isNoTeeType check; nothing changes unless the target is encrypted and
        // the literal's annotated type converts to it, and this reads targetInfo.sqlType without a
        // null check.
        if (targetInfo.sqlType.isEncrypted && inferencer
                .convertsTo(info.sqlType, targetInfo.sqlType, TypeInferencer.CompConfig.ENC_CONVERSION)) {
            logger.debug(x + " converts to " + targetInfo);
            SQLObject parent = x.getParent();
            // When the parent cannot replace children, the literal stays as it is without an
            // error.
            if (parent instanceof SQLReplaceable) {
                // The target type chooses the encoding: an integer literal 3 bound for a float
                // target is encrypted as 3.0f, and any target type other than integer or float
                // throws EncryptionFailedException.
                TargetType type = inferencer.targetType(targetInfo);
                String encryptedBytesHex = null;
                switch (type) {
                    case TARGET_ENC_INTEGER:
                        encryptedBytesHex = cryptoWrapper
                                .encryptHex(targetInfo.tableName, targetInfo.columnName, type, (Integer) x.getValue());
                        break;
                    case TARGET_ENC_FLOAT:
                        encryptedBytesHex = cryptoWrapper
                                .encryptHex(targetInfo.tableName, targetInfo.columnName, type, ((Integer) x.getValue()).floatValue());
                        break;
                    default:
                        encryptedBytesHex = null;
                        break;
                }
                if (encryptedBytesHex == null) {
                    throw new EncryptionFailedException("IntegerExpr: conversion type: " + type);
                }
                SQLExpr replaced = new SQLCharExpr(encryptedBytesHex);
                // The new literal is tagged visited, so neither this pass nor a later one encrypts
                // it again.
                ASTUtils.testSetVisited(replaced);
                SQLReplaceable replaceable = (SQLReplaceable) parent;
                replaceable.replace(x, replaced);
            }
        }
        // A literal has no children, so returning true only lets Druid call endVisit.
        return true;
    }

    public boolean visit(SQLVariantRefExpr x) {
        logger.trace(x.toString());
        if (ASTUtils.testSetVisited(x)) {
            return false;
        }
        ExprEncInfo info = ASTUtils.getExprType(x);
        if (targetInfo.sqlType.isEncrypted && inferencer
                .convertsTo(info.sqlType, targetInfo.sqlType, TypeInferencer.CompConfig.ENC_CONVERSION)) {
            // There is no value to encrypt yet, so the placeholder stays in place and only its
            // index is recorded for the caller to encrypt the bind value.
            int idx = x.getIndex();
            idxEncInfoMap.put(idx, targetInfo);
            logger.debug(x + "@" + idx + " converts to " + targetInfo);
        }
        return true;
    }

    /**
     * Shared by decimal and real literals; the value arrives as a float, so only a float target is
     * accepted and other target types throw EncryptionFailedException.
     */
    boolean visitFloatNumber(SQLExpr x, float val) {
        logger.trace(x.toString());
        if (ASTUtils.testSetVisited(x)) {
            return false;
        }
        ExprEncInfo info = ASTUtils.getExprType(x);
        if (targetInfo.sqlType.isEncrypted && inferencer
                .convertsTo(info.sqlType, targetInfo.sqlType, TypeInferencer.CompConfig.ENC_CONVERSION)) {
            logger.debug(x + " converts to " + targetInfo);
            SQLObject parent = x.getParent();
            if (parent instanceof SQLReplaceable) {
                TargetType type = inferencer.targetType(targetInfo);
                String encryptedBytesHex = null;
                switch (type) {
                    case TARGET_ENC_FLOAT:
                        encryptedBytesHex = cryptoWrapper
                                .encryptHex(targetInfo.tableName, targetInfo.columnName, type, val);
                        break;
                    default:
                        encryptedBytesHex = null;
                        break;
                }
                if (encryptedBytesHex == null) {
                    throw new EncryptionFailedException("RealExpr: conversion type: " + type);
                }
                SQLExpr replaced = new SQLCharExpr(encryptedBytesHex);
                ASTUtils.testSetVisited(replaced);
                SQLReplaceable replaceable = (SQLReplaceable) parent;
                replaceable.replace(x, replaced);
            }
        }
        return true;
    }

    public boolean visit(SQLNumberExpr x) {
        // A decimal literal such as 1.23456789 becomes the float 1.2345679 before encryption.
        return visitFloatNumber(x, x.getValue().floatValue());
    }

    public boolean visit(SQLRealExpr x) {
        return visitFloatNumber(x, x.getValue());
    }

    public boolean visit(SQLCharExpr x) {
        logger.trace(x.toString());
        if (ASTUtils.testSetVisited(x)) {
            return false;
        }
        ExprEncInfo info = ASTUtils.getExprType(x);
        if (targetInfo.sqlType.isEncrypted && inferencer
                .convertsTo(info.sqlType, targetInfo.sqlType, TypeInferencer.CompConfig.ENC_CONVERSION)) {
            logger.debug(x + " converts to " + targetInfo);
            SQLObject parent = x.getParent();
            if (parent instanceof SQLReplaceable) {
                TargetType type = inferencer.targetType(targetInfo);
                String encryptedBytesHex = null;
                switch (type) {
                    // String literals accept three target types and pass the text unchanged to the
                    // wrapper; any other target type throws EncryptionFailedException.
                    case TARGET_ENC_STRING:
                    case TARGET_DET_TYPE:
                    case TARGET_RND_TYPE:
                        encryptedBytesHex = cryptoWrapper
                                .encryptHex(targetInfo.tableName, targetInfo.columnName, type, x.getValue());
                        break;
                    default:
                        encryptedBytesHex = null;
                        break;
                }
                if (encryptedBytesHex == null) {
                    throw new EncryptionFailedException("CharExpr: conversion type: " + type);
                }
                SQLExpr replaced = new SQLCharExpr(encryptedBytesHex);
                ASTUtils.testSetVisited(replaced);
                SQLReplaceable replaceable = (SQLReplaceable) parent;
                replaceable.replace(x, replaced);
            }
        }
        return true;
    }

    /**
     * Returns the visitor's own map, not a copy, so call it after the walk has finished.
     */
    public Map<Integer, ExprEncInfo> getParamEncMap() {
        return idxEncInfoMap;
    }
}
