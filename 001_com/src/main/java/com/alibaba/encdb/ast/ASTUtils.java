/*
 * Stores and reads the annotations that type inference and rewriting attach to Druid SQL AST
 * nodes, kept as SQLObject attributes under the string keys below. A child reports upward to its
 * parent. setParentArgType appends the child's ExprEncInfo to the parent's argument list.
 * setInfoSingleton and setInfoSet append a set of candidate infos to the parent's argument-set
 * list and the child itself to the parent's subexpression list, so the parent's lists fill in the
 * order its children finish. The list getters return a fresh empty list when nothing is stored,
 * and each add method writes the list back, so that fresh list becomes the stored one.
 */
package com.alibaba.encdb.ast;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.expr.SQLCaseExpr;
import com.alibaba.encdb.type.ExprEncInfo;
import com.alibaba.encdb.type.MatchedSignature;
import com.alibaba.encdb.type.Signature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ASTUtils {
    /**
     * Keys into each node's attribute map; a node holds one value per key, so setting a key again
     * replaces the earlier value.
     */
    final static String VISIT_TAG = "VISIT_TAG";
    final static String ARG_LIST = "ARG_LIST";
    final static String ARG_SET_LIST = "ARG_SET_LIST";
    final static String EXPR_TYPE = "EXPR_TYPE";
    final static String METHOD_SIGNATURE = "METHOD_SIGNATURE";
    final static String MATCHED_SIG_LIST = "MATCHED_SIG_LIST";
    final static String UNDETERMINED_TYPE = "UNDETERMINED_TYPE";
    final static String SUBEXPR_ADDR = "SUBEXPR_ADDR";
    final static String INFERRED_RET_INFO = "INFERRED_RET_INFO";

    /**
     * A node none of whose children reported, such as a call without arguments, gets a new empty
     * list, as getArgInfoSets does.
     */
    @SuppressWarnings("unchecked")
    public static List<ExprEncInfo> getArgInfos(SQLObject x) {
        List<ExprEncInfo> result = (List<ExprEncInfo>) x.getAttribute(ARG_LIST);
        if (result == null) {
            return new ArrayList<ExprEncInfo>();
        }
        return result;
    }

    public static ExprEncInfo getExprType(SQLObject x) {
        return (ExprEncInfo) x.getAttribute(EXPR_TYPE);
    }

    public static Signature getMethodSignature(SQLObject x) {
        return (Signature) x.getAttribute(METHOD_SIGNATURE);
    }

    /**
     * Reports whether the node was already tagged and tags it in the same call, so the first call
     * on a node gives false and every later call gives true; the tag stays on the node for any
     * later pass that calls this.
     */
    public static boolean testSetVisited(SQLObject x) {
        Object o = x.getAttribute(VISIT_TAG);
        x.putAttribute(VISIT_TAG, true);
        return o != null;
    }

    /**
     * Only an SQLExpr parent collects the info, so a child of a statement or a CASE item reports
     * nothing here; the list is put back because getArgInfos may have returned a new one.
     */
    public static void setParentArgType(SQLObject x, ExprEncInfo info) {
        SQLObject parent = x.getParent();
        if (parent instanceof SQLExpr) {
            SQLExpr parentExpr = (SQLExpr) parent;
            List<ExprEncInfo> argList = getArgInfos(parentExpr);
            argList.add(info);
            parentExpr.putAttribute(ARG_LIST, argList);
        }
    }

    public static void setExprType(SQLObject x, ExprEncInfo info) {
        x.putAttribute(EXPR_TYPE, info);
    }

    public static void setExprAndArgType(SQLObject x, ExprEncInfo info) {
        setExprAndArgType(x, info, info);
    }

    /**
     * exprInfo becomes this node's own type, while resultInfo is what the parent sees for this
     * argument; the one-argument form passes the same info as both.
     */
    public static void setExprAndArgType(SQLObject x, ExprEncInfo exprInfo, ExprEncInfo resultInfo) {
        setExprType(x, exprInfo);
        setParentArgType(x, resultInfo);
    }

    public static void setMethodSignature(SQLObject x, Signature signature) {
        x.putAttribute(METHOD_SIGNATURE, signature);
    }

    @SuppressWarnings("unchecked")
    public static List<Set<ExprEncInfo>> getArgInfoSets(SQLObject x) {
        List<Set<ExprEncInfo>> result = (List<Set<ExprEncInfo>>) x.getAttribute(ARG_SET_LIST);
        if (result == null) {
            return new ArrayList<Set<ExprEncInfo>>();
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    static List<MatchedSignature> getMatchedSigSet(SQLObject x) {
        List<MatchedSignature> result = (List<MatchedSignature>) x.getAttribute(MATCHED_SIG_LIST);
        if (result == null) {
            return new ArrayList<MatchedSignature>();
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static List<SQLExpr> getSubexprList(SQLObject x) {
        List<SQLExpr> result = (List<SQLExpr>) x.getAttribute(SUBEXPR_ADDR);
        if (result == null) {
            return new ArrayList<SQLExpr>();
        }
        return result;
    }

    public static ExprEncInfo getInferredRetInfo(SQLObject x) {
        return (ExprEncInfo) x.getAttribute(INFERRED_RET_INFO);
    }

    public static void setInferredRetInfo(SQLObject x, ExprEncInfo info) {
        x.putAttribute(INFERRED_RET_INFO, info);
    }

    public static void addArgInfoSet(SQLObject x, Set<ExprEncInfo> infoSet) {
        List<Set<ExprEncInfo>> argSetList = getArgInfoSets(x);
        argSetList.add(infoSet);
        x.putAttribute(ARG_SET_LIST, argSetList);
    }

    /**
     * Unlike setParentArgType, this also accepts a SQLCaseExpr.Item parent, through isExprLike.
     */
    public static void addParentArgInfoSet(SQLObject x, Set<ExprEncInfo> infoSet) {
        SQLObject parent = x.getParent();
        if (isExprLike(parent)) {
            addArgInfoSet(parent, infoSet);
        }
    }

    public static void addParentSubexprAddr(SQLExpr x) {
        SQLObject parent = x.getParent();
        if (isExprLike(parent)) {
            addSubExprAddr(parent, x);
        }
    }

    public static void setMatchedSigSet(SQLExpr x, List<MatchedSignature> sigList) {
        x.putAttribute(MATCHED_SIG_LIST, sigList);
    }

    public static void addSubExprAddr(SQLObject expr, SQLExpr subexpr) {
        List<SQLExpr> subexprList = getSubexprList(expr);
        subexprList.add(subexpr);
        expr.putAttribute(SUBEXPR_ADDR, subexprList);
    }

    /**
     * For a node with a single known type, this records the type on the node, gives the parent a
     * one-element set and registers the node as the parent's next subexpression, adding one entry
     * to each of the parent's two lists.
     */
    public static void setInfoSingleton(SQLExpr x, ExprEncInfo info) {
        setExprType(x, info);
        addParentArgInfoSet(x, Collections.singleton(info));
        addParentSubexprAddr(x);
    }

    /**
     * For a node that matches several signatures, this keeps the list on the node and passes the
     * parent only the distinct return infos, so two signatures with equal retInfo give a
     * one-element set; an empty sigList still adds an empty set to the parent's list.
     */
    public static void setInfoSet(SQLExpr x, List<MatchedSignature> sigList) {
        setMatchedSigSet(x, sigList);
        Set<ExprEncInfo> infoSet = new HashSet<ExprEncInfo>();
        for (MatchedSignature matched : sigList) {
            infoSet.add(matched.retInfo);
        }
        addParentArgInfoSet(x, infoSet);
        addParentSubexprAddr(x);
    }

    /**
     * A missing flag reads as determined, so only setUndetermined makes this true.
     */
    public static boolean isUndetermined(SQLObject x) {
        Boolean r = (Boolean) x.getAttribute(UNDETERMINED_TYPE);
        if (r == null || r.equals(Boolean.FALSE)) {
            return false;
        }
        return true;
    }

    public static void setUndetermined(SQLObject x) {
        x.putAttribute(UNDETERMINED_TYPE, Boolean.TRUE);
    }

    /**
     * Stores FALSE rather than removing the key; isUndetermined treats FALSE and an absent key
     * alike.
     */
    public static void setDetermined(SQLObject x) {
        x.putAttribute(UNDETERMINED_TYPE, Boolean.FALSE);
    }

    /**
     * SQLCaseExpr.Item is accepted as well, so a CASE branch collects its children's info the way
     * an expression does.
     */
    public static boolean isExprLike(SQLObject x) {
        if (!(x instanceof SQLExpr) && !(x instanceof SQLCaseExpr.Item)) {
            return false;
        }
        return true;
    }
}
