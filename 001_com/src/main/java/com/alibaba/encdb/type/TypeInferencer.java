/*
 * Resolves SQL types for encrypted and plaintext values. It builds conversion rules from the types
 * in a DBCache and checks whether one type may stand where another is expected. It also picks
 * function or operator signatures for given arguments. The constructor runs updateRules, whose two
 * rule sets convertsTo, match and commonType read. findSigList ranks candidate signatures by
 * summed conversion cost, and joinBinarySigs picks one shared first-operand type across several
 * binary matches. determineSubExprInfos then fills in the types of placeholder, literal or
 * undetermined operands from the chosen signature.
 */
package com.alibaba.encdb.type;

import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLUnaryOperator;
import com.alibaba.encdb.cache.DBCache;
import com.alibaba.encdb.crypto.EncryptionFailedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TypeInferencer {
    final static Logger logger = LoggerFactory.getLogger(TypeInferencer.class);
    /**
     * Supplies types, signatures and cast checks. updateRules reads the cache passed to it, while
     * findSignature and findSigList always read this field.
     */
    DBCache dbCache;

    public static final int ENC_CONVERSION = 0;

    public enum CompConfig {
        NO_CAST,      // strict "=="
        DEFAULT_CAST, // convert based on default knowledge
        /**
         * Accepts every DEFAULT_CAST pair plus the plaintext-to-encrypted pairs in encConvs, for
         * example INT4 to ENC_INT4.
         */
        ENC_CONVERSION
    }

    /**
     * Maps a type to its conversion target by name: first the exact names DET_TYPE and RND_TYPE,
     * then the suffix, so ENC_INT4 gives TARGET_ENC_INTEGER and ENC_FLOAT8 gives
     * TARGET_ENC_DOUBLE. Any unencrypted type gives TARGET_NOT_ENCRYPTED, and an encrypted type
     * matching none of these names throws EncryptionFailedException.
     */
    public TargetType targetType(ExprEncInfo info) {
        SQLType sqlType = info.sqlType;
        if (sqlType.isEncrypted) {
            String name = sqlType.name;
            if (name.equals("DET_TYPE")) {
                return TargetType.TARGET_DET_TYPE;
            } else if (name.equals("RND_TYPE")) {
                return TargetType.TARGET_RND_TYPE;
            } else if (name.endsWith("_INT4")) {
                return TargetType.TARGET_ENC_INTEGER;
            } else if (name.endsWith("_INT8")) {
                return TargetType.TARGET_ENC_LONG;
            } else if (name.endsWith("_DECIMAL")) {
                return TargetType.TARGET_ENC_DECIMAL;
            } else if (name.endsWith("_FLOAT4")) {
                return TargetType.TARGET_ENC_FLOAT;
            } else if (name.endsWith("_FLOAT8")) {
                return TargetType.TARGET_ENC_DOUBLE;
            } else if (name.endsWith("_TEXT")) {
                return TargetType.TARGET_ENC_STRING;
            } else {
                throw new EncryptionFailedException("conversion target type: " + name);
            }
        } else {
            return TargetType.TARGET_NOT_ENCRYPTED;
        }
    }

    /**
     * Builds the conversion sets at once, so the other methods work right after construction.
     */
    public TypeInferencer(DBCache dbCache) {
        this.dbCache = dbCache;
        updateRules(dbCache);
    }

    /**
     * Pairs of (from oid, to oid) that DEFAULT_CAST accepts; javatuples Pair compares by value, so
     * a lookup with a fresh Pair finds an equal stored one.
     */
    Set<Pair<Integer, Integer>> normalConvs = new HashSet();
    /**
     * Pairs from a plaintext type to its encrypted counterparts, consulted only under
     * ENC_CONVERSION.
     */
    Set<Pair<Integer, Integer>> encConvs = new HashSet();

    /**
     * Cost tiers for findSigList; each tier is at least 0x100 times the one below, so one step up
     * outweighs up to 255 steps of the tier below.
     */
    static final long NO_CONVERSION_COST = 0;
    static final long GENERAL_CONV_COST = 0x1l;
    static final long DEFAULT_CONV_COST = 0x100l;
    static final long IMPLICIT_CONV_COST = 0x10000l;
    static final long EXPLICIT_CONV_COST = 0x100000000l;

    /**
     * Added for each encrypted parameter of a candidate signature, so plaintext signatures win:
     * even three implicit conversions (3 × 0x10000 = 0x30000) cost far less than one encrypted
     * parameter.
     */
    static final long ENCRYPTED_TYPE_COST = 0x1000000000000l;

    /**
     * Replaces both sets rather than extending them. Each type may convert to itself and from the
     * parameter placeholder. Each plaintext, non-parameter type t may convert to every encrypted
     * non-parameter type whose name ends with t's name, so INT4 gains INT4 → ENC_INT4.
     */
    public void updateRules(DBCache dbCache) {
        Set<SQLType> typeSet = dbCache.getSQLTypes();
        normalConvs = new HashSet();
        encConvs = new HashSet();
        for (SQLType t : typeSet) {
            Pair rule = new Pair(t.oid, t.oid);
            normalConvs.add(rule);
            rule = new Pair(SQLType.PARAMETER_OID, t.oid);
            normalConvs.add(rule);

            if (!t.isEncrypted && !t.isParameter()) {
                for (SQLType y : typeSet) {
                    if (y.isEncrypted && !y.isParameter() && y.name.endsWith(t.name)) {
                        rule = new Pair(t.oid, y.oid);
                        encConvs.add(rule);
                    }
                }
            }
        }
        // Literal rules: int literals may become INT4, INT8, FLOAT4 or FLOAT8, real literals
        // FLOAT4 or FLOAT8, char literals TEXT and bool literals BOOL. Adding a pair already
        // present leaves the set unchanged.
        Pair rule = new Pair(SQLType.INT_LITERAL_OID, dbCache.getSQLType("INT4").oid);
        normalConvs.add(rule);
        rule = new Pair(SQLType.INT_LITERAL_OID, dbCache.getSQLType("INT8").oid);
        normalConvs.add(rule);
        rule = new Pair(SQLType.INT_LITERAL_OID, dbCache.getSQLType("INT4").oid);
        normalConvs.add(rule);
        rule = new Pair(SQLType.INT_LITERAL_OID, dbCache.getSQLType("INT8").oid);
        normalConvs.add(rule);
        rule = new Pair(SQLType.INT_LITERAL_OID, dbCache.getSQLType("FLOAT4").oid);
        normalConvs.add(rule);
        rule = new Pair(SQLType.INT_LITERAL_OID, dbCache.getSQLType("FLOAT8").oid);
        normalConvs.add(rule);
        rule = new Pair(SQLType.REAL_LITERAL_OID, dbCache.getSQLType("FLOAT4").oid);
        normalConvs.add(rule);
        rule = new Pair(SQLType.REAL_LITERAL_OID, dbCache.getSQLType("FLOAT8").oid);
        normalConvs.add(rule);
        rule = new Pair(SQLType.CHAR_LITERAL_OID, dbCache.getSQLType("TEXT").oid);
        normalConvs.add(rule);
        rule = new Pair(SQLType.BOOL_LITERAL_OID, dbCache.getSQLType("BOOL").oid);
        normalConvs.add(rule);

        // These literal-to-encrypted pairs go into normalConvs, so even under DEFAULT_CAST a
        // literal matches an ENC_ type, DET_TYPE or RND_TYPE parameter. A plaintext-typed value
        // needs ENC_CONVERSION for that.
        rule = new Pair(SQLType.INT_LITERAL_OID, dbCache.getSQLType("ENC_INT4").oid);
        normalConvs.add(rule);
        rule = new Pair(SQLType.INT_LITERAL_OID, dbCache.getSQLType("ENC_INT8").oid);
        normalConvs.add(rule);
        rule = new Pair(SQLType.INT_LITERAL_OID, dbCache.getSQLType("ENC_INT4").oid);
        normalConvs.add(rule);
        rule = new Pair(SQLType.INT_LITERAL_OID, dbCache.getSQLType("ENC_INT8").oid);
        normalConvs.add(rule);
        rule = new Pair(SQLType.INT_LITERAL_OID, dbCache.getSQLType("ENC_FLOAT4").oid);
        normalConvs.add(rule);
        rule = new Pair(SQLType.INT_LITERAL_OID, dbCache.getSQLType("ENC_FLOAT8").oid);
        normalConvs.add(rule);
        rule = new Pair(SQLType.REAL_LITERAL_OID, dbCache.getSQLType("ENC_FLOAT4").oid);
        normalConvs.add(rule);
        rule = new Pair(SQLType.REAL_LITERAL_OID, dbCache.getSQLType("ENC_FLOAT8").oid);
        normalConvs.add(rule);
        rule = new Pair(SQLType.CHAR_LITERAL_OID, dbCache.getSQLType("ENC_TEXT").oid);
        normalConvs.add(rule);
        rule = new Pair(SQLType.CHAR_LITERAL_OID, dbCache.getSQLType("DET_TYPE").oid);
        normalConvs.add(rule);
        rule = new Pair(SQLType.CHAR_LITERAL_OID, dbCache.getSQLType("RND_TYPE").oid);
        normalConvs.add(rule);

    }

    /**
     * A null config matches no branch, so it is logged and yields false.
     */
    public boolean convertsTo(SQLType from, SQLType to, CompConfig config) {
        if (config == CompConfig.NO_CAST) {
            return from.equals(to);
        } else if (config == CompConfig.DEFAULT_CAST) {
            return normalConvs.contains(new Pair(from.oid, to.oid));
        } else if (config == CompConfig.ENC_CONVERSION) {
            return normalConvs.contains(new Pair(from.oid, to.oid)) ||
                    encConvs.contains(new Pair(from.oid, to.oid));
        } else {
            logger.error("Error CompConfig setting");
            return false;
        }
    }

    public boolean match(Signature signature, List<ExprEncInfo> argInfoList) {
        return match(signature, argInfoList, CompConfig.DEFAULT_CAST);
    }

    /**
     * Requires equal counts, then checks that each argument's type converts to the parameter at
     * the same position; an empty signature matches an empty argument list.
     */
    public boolean match(Signature signature, List<ExprEncInfo> argInfoList, CompConfig config) {
        if (signature.paramTypes.size() != argInfoList.size())
            return false;
        Iterator<SQLType> sigIter = signature.paramTypes.iterator();
        Iterator<ExprEncInfo> inputIter = argInfoList.iterator();
        while (sigIter.hasNext() && inputIter.hasNext()) {
            if (!convertsTo(inputIter.next().sqlType, sigIter.next(), config))
                return false;
        }
        return true;
    }

    // returns the first matching function or operator
    public Signature findSignature(String name, List<ExprEncInfo> argInfoList) {
        // First means first in the iteration order of the cache's signature set. Matching uses
        // DEFAULT_CAST, and null is returned when nothing matches.
        Set<Signature> sigs = dbCache.getSignatures(name);
        for (Signature sig : sigs) {
            if (match(sig, argInfoList)) {
                logger.debug("matches: " + name + "(" + argInfoList + ") -> " + sig);
                return sig;
            }
        }
        return null;
    }

    /**
     * Returns the operand whose type the other converts to under ENC_CONVERSION, preferring info1
     * when both directions hold. For INT4 and ENC_INT4, updateRules adds no ENC_INT4 → INT4 pair
     * but does add INT4 → ENC_INT4, so the ENC_INT4 operand is returned. With no conversion in
     * either direction the result is null.
     */
    public ExprEncInfo commonType(ExprEncInfo info1, ExprEncInfo info2) {
        if (info1 == null || info2 == null) {
            return null;
        }
        if (convertsTo(info2.sqlType, info1.sqlType, CompConfig.ENC_CONVERSION)) {
            return info1;
        } else if (convertsTo(info1.sqlType, info2.sqlType, CompConfig.ENC_CONVERSION)) {
            return info2;
        } else {
            return null;
        }
    }

    /**
     * Folds the list left to right with the two-argument form. Once a step yields null every later
     * step does too, so one incompatible element makes the result null. A one-element list returns
     * that element.
     */
    public ExprEncInfo commonType(List<ExprEncInfo> infoList) {
        if (infoList == null) {
            logger.debug(infoList + " -> " + null);
            return null;
        }
        int len = infoList.size();
        if (len == 0) {
            logger.debug(infoList + " -> " + null);
            return null;
        }
        Iterator<ExprEncInfo> iter = infoList.iterator();
        ExprEncInfo info = iter.next();
        while (iter.hasNext()) {
            info = commonType(info, iter.next());
        }
        logger.debug(infoList + " -> " + info);
        return info;
    }

    /**
     * Returns false only for the five operators listed here and true for every other unary
     * operator.
     */
    public boolean keepParamType(SQLUnaryOperator op) {
        if (op == SQLUnaryOperator.Pound || op == SQLUnaryOperator.RAW ||
                op == SQLUnaryOperator.BINARY || op == SQLUnaryOperator.Prior ||
                op == SQLUnaryOperator.ConnectByRoot) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True for arithmetic operators and for the bitwise, concatenation and shift operators listed;
     * every other binary operator, such as Equality, gives false.
     */
    public boolean keepParamType(SQLBinaryOperator op) {
        if (op.isArithmetic()) {
            return true;
        }
        switch (op) {
            case BitwiseOr:
            case BitwiseAnd:
            case BitwiseNot:
            case BitwiseXor:
            case Concat:
            case LeftShift:
            case RightShift: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * An empty parameter list makes get(0) throw IndexOutOfBoundsException.
     */
    public boolean keepFirstParamType(Signature signature) {
        if (signature.retType.equals(signature.paramTypes.get(0))) {
            return true;
        } else {
            return false;
        }
    }

    public List<MatchedSignature> findSigList(String name, List<Set<ExprEncInfo>> argInfoSetList) {
        return findSigList(name, argInfoSetList, false);
    }

    /**
     * Scores each signature with the right arity, and each variadic one, against a set of
     * candidate infos per argument. An argument costs the cheapest tier any of its candidates
     * reaches, and the signature's cost is the sum plus ENCRYPTED_TYPE_COST per encrypted
     * parameter. With allMatched every matching signature is returned. Otherwise only the cheapest
     * per return type is kept, and the list order follows hash iteration.
     */
    public List<MatchedSignature> findSigList(String name, List<Set<ExprEncInfo>> argInfoSetList, boolean allMatched) {
        Set<Signature> sigs = new HashSet();
        for (Signature sig : dbCache.getSignatures(name)) {
            if (sig.isVariadic || sig.paramTypes.size() == argInfoSetList.size()) {
                sigs.add(sig);
            }
        }
        logger.trace("signatures filtered: " + sigs);
        List<MatchedSignature> matchedSigList = new ArrayList();
        Map<SQLType, MatchedSignature> retSigMap = new HashMap();
        Map<SQLType, Long> retCostMap = new HashMap();

        for (Signature sig : sigs) {
            SQLType paramType = null;
            // A variadic signature checks every argument against its first parameter type.
            if (sig.isVariadic) {
                paramType = sig.paramTypes.get(0);
            }
            long totalCost = 0;
            List<ExprEncInfo> argInfos = new ArrayList();
            ExprEncInfo retInfo = null;
            // a signature without parameters matches a call without arguments
            boolean matched = sig.paramTypes.isEmpty();
            for (int idx = 0; idx < argInfoSetList.size(); idx++) {
                // Reset for each argument, so an argument with no matching candidate, or with an
                // empty candidate set, ends the scan with matched false.
                matched = false;
                long minCost = Long.MAX_VALUE;
                ExprEncInfo argInfo = null;
                if (!sig.isVariadic) {
                    paramType = sig.paramTypes.get(idx);
                }

                Set<ExprEncInfo> infoSet = argInfoSetList.get(idx);
                // The branches run in tier order, and the first one that applies sets a
                // candidate's cost; strict comparisons keep the earliest of equally cheap
                // candidates.
                for (ExprEncInfo info : infoSet) {
                    if (info.sqlType.equals(paramType)) {
                        matched = true;
                        if (minCost > 0) {
                            minCost = 0;
                            argInfo = info;
                        }
                    } else if (paramType.isAnyType() || info.sqlType.isParameter() ||
                            (info.sqlType.isLiteralType() && dbCache.directCastTo(info.sqlType.name, paramType.name))) {
                        matched = true;
                        if (minCost > GENERAL_CONV_COST) {
                            minCost = GENERAL_CONV_COST;
                            argInfo = info;
                        }
                    } else if (paramType.isPreferred && paramType.category.equals(info.sqlType.category)) {
                        matched = true;
                        if (minCost > DEFAULT_CONV_COST) {
                            minCost = DEFAULT_CONV_COST;
                            argInfo = info;
                        }
                    } else if (dbCache.castTo(info.sqlType.name, paramType.name)) {
                        matched = true;
                        if (minCost > IMPLICIT_CONV_COST) {
                            minCost = IMPLICIT_CONV_COST;
                            argInfo = info;
                        }
                    }

                }
                if (!matched) {
                    break;
                }
                // Example: for (INT4, INT4) with a plaintext INT4 column and a literal directly
                // castable to INT4, the costs are 0 and GENERAL_CONV_COST, so the total is 1.
                totalCost += minCost;
                if (paramType.isEncrypted) { // prefer signatures with plaintext parameter types
                    totalCost += ENCRYPTED_TYPE_COST;
                }
                argInfos.add(argInfo);

                // The return info comes from a chosen argument whose type exactly equals its
                // parameter, when that parameter type is also the return type; of several such
                // arguments the more concrete wins. argInfo is non-null here because matched
                // implies a candidate was stored.
                if ((retInfo == null || (retInfo != null && argInfo.moreConcreteThan(retInfo))) &&
                        sig.retType.equals(paramType) && argInfo.sqlType.equals(paramType)) {
                    retInfo = argInfo;
                }
            }
            if (matched) {
                if (allMatched) {
                    if (retInfo == null) {
                        // No argument carried the return type, so an info is built from the return
                        // type with null for the other constructor arguments.
                        retInfo = new ExprEncInfo(sig.retType, null, null);
                    }
                    matchedSigList.add(new MatchedSignature(sig, retInfo, argInfos, totalCost));
                } else {
                    // A later signature with equal cost for the same return type does not replace
                    // the stored one.
                    long minCost = retCostMap.getOrDefault(sig.retType, Long.MAX_VALUE);
                    if (minCost > totalCost) {
                        if (retInfo == null) {
                            retInfo = new ExprEncInfo(sig.retType, null, null);
                        }
                        MatchedSignature matchedSig = new MatchedSignature(sig, retInfo, argInfos, totalCost);
                        retCostMap.put(sig.retType, totalCost);
                        retSigMap.put(sig.retType, matchedSig);
                    }
                }
            }
        }
        if (!allMatched) {
            matchedSigList = new ArrayList(retSigMap.values());
        }

        logger.debug("find matching sigs: " + matchedSigList);
        return matchedSigList;
    }

    /**
     * Index 0 of isUndeterminedList is the shared first operand. Index i+1 belongs to
     * matchedSigsList entry i.
     */
    public List<ExprEncInfo> joinBinarySigs(List<List<MatchedSignature>> matchedSigsList,
                                            List<Boolean> isUndeterminedList) {
        // isUndeterminedList needs at least matchedSigsList.size() + 1 elements. The result
        // follows the same layout: the first operand's info, then one info per entry. Null or
        // empty input gives an empty list.
        if (matchedSigsList == null || matchedSigsList.size() == 0) {
            logger.debug("commonInfos get empty list");
            return new ArrayList<>();
        }
        // Candidate first-operand types come only from the first entry; a type missing from any
        // other entry is dropped below.
        Set<SQLType> candidateTypes = new HashSet();
        for (MatchedSignature ms : matchedSigsList.get(0)) {
            candidateTypes.add(ms.sig.paramTypes.get(0));
        }
        long minListCost = Long.MAX_VALUE;
        List<MatchedSignature> minListCostMSs = null;
        SQLType minListCostType = null;
        // For each type, take the cheapest signature in every entry whose first parameter is that
        // type, and sum the costs; the lowest sum wins, and ties keep the first type in hash
        // order. Example: INT4 with costs 1 and 0x10000 beats ENC_INT4 with costs 0x1000000000000
        // and 0.
        for (SQLType type : candidateTypes) {
            boolean preserve = false;
            List<MatchedSignature> selectedMSs = new ArrayList();
            long listCost = 0;
            for (List<MatchedSignature> matchedSigs : matchedSigsList) {
                MatchedSignature minCostMS = null;
                long minCost = Long.MAX_VALUE;
                for (MatchedSignature ms : matchedSigs) {
                    if (type.equals(ms.sig.paramTypes.get(0)) && minCost > ms.cost) {
                        minCostMS = ms;
                        minCost = ms.cost;
                    }
                }
                // An entry with no signature for this type disqualifies the type.
                if (minCostMS == null) {
                    preserve = false;
                    break;
                }
                preserve = true;
                selectedMSs.add(minCostMS);
                listCost += minCost;
            }
            if (preserve && minListCost > listCost) {
                minListCost = listCost;
                minListCostMSs = selectedMSs;
                minListCostType = type;
            }
        }
        logger.debug("decide signatures: " + minListCostMSs + ", " + minListCostType);
        // no first-operand type is shared by every list
        if (minListCostMSs == null) {
            return new ArrayList<>();
        }
        List<ExprEncInfo> detArgInfos = new ArrayList();
        ExprEncInfo firstInfo = null;
        // An undetermined first operand is inferred from each determined other operand by running
        // determineSubExprInfos with index 0 undetermined and index 1 determined. A later result
        // replaces the kept one if it has exactly the chosen type while the kept one does not, or
        // failing that if it is more concrete. The value stays null if every other operand is
        // undetermined.
        if (isUndeterminedList.get(0)) {
            List<Integer> msUndeterminedList = Arrays.asList(0);
            List<Integer> msDeterminedList = Arrays.asList(1);
            for (int idx = 1; idx < isUndeterminedList.size(); idx++) {
                if (isUndeterminedList.get(idx)) {
                    continue;
                }
                MatchedSignature ms = minListCostMSs.get(idx - 1);
                ExprEncInfo info = determineSubExprInfos(ms.retInfo, ms.argInfos, ms.sig.paramTypes,
                        msUndeterminedList, msDeterminedList).get(0);
                if (firstInfo == null) {
                    firstInfo = info;
                } else if (info.sqlType.equals(minListCostType) && !firstInfo.sqlType.equals(minListCostType)) {
                    firstInfo = info;
                } else if (info.moreConcreteThan(firstInfo)) {
                    firstInfo = info;
                }
            }
            logger.debug("decide first arg info from remaining args: " + firstInfo);
        } else {
            // Otherwise the first operand takes the info findSigList chose for the first selected
            // signature.
            firstInfo = minListCostMSs.get(0).argInfos.get(0);
            logger.debug("use decided first arg info: " + firstInfo);

        }
        detArgInfos.add(firstInfo);
        for (int idx = 0; idx < minListCostMSs.size(); idx++) {
            MatchedSignature ms = minListCostMSs.get(idx);
            if (isUndeterminedList.get(idx + 1)) {
                List<Integer> msUndeterminedList = Arrays.asList(1);
                List<Integer> msDeterminedList = Arrays.asList(0);
                // Overwrites the first argument inside the selected MatchedSignature, which the
                // caller's lists also hold, so the second operand is resolved against the decided
                // first operand.
                ms.argInfos.set(0, firstInfo);
                ExprEncInfo info = determineSubExprInfos(ms.retInfo, ms.argInfos, ms.sig.paramTypes,
                        msUndeterminedList, msDeterminedList).get(1);
                detArgInfos.add(info);
            } else {
                // A determined operand keeps the info findSigList picked.
                detArgInfos.add(ms.argInfos.get(1));
            }
        }
        return detArgInfos;
    }

    /**
     * Returns a copy of argInfos in which each undetermined position gets an info. A placeholder
     * or literal takes the signature's parameter type at that position, and any other expression
     * keeps its own type. The code reuses retInfo when that type is the return type, else the
     * first determined argument of that type, else a fresh info of that type. Lookups read the
     * original argInfos, so a filled position never feeds another, and argInfos is left unchanged.
     */
    public List<ExprEncInfo> determineSubExprInfos(ExprEncInfo retInfo, List<ExprEncInfo> argInfos,
                                                  List<SQLType> paramTypes, List<Integer> undetList,
                                                  List<Integer> detList) {
        List<ExprEncInfo> determined = new ArrayList(argInfos);
        for (Integer undetIdx : undetList) {
            ExprEncInfo subExprRetInfo = null;
            SQLType subExprType = argInfos.get(undetIdx).sqlType;
            if (subExprType.isParameter() || subExprType.isLiteralType()) {
                SQLType paramType = paramTypes.get(undetIdx);
                // Example: for (ENC_INT4, ENC_INT4) returning BOOL, with a placeholder at
                // undetermined index 1 and an ENC_INT4 column at determined index 0, ENC_INT4 is
                // not BOOL, so the column's info is reused.
                if (paramType.equals(retInfo.sqlType)) {
                    subExprRetInfo = retInfo;
                } else {
                    for (Integer idx : detList) { // use the first determined argument of the same type
                        if (paramType.equals(argInfos.get(idx).sqlType)) {
                            subExprRetInfo = argInfos.get(idx);
                            break;
                        }
                    }
                }
            } else {
                if (subExprType.equals(retInfo.sqlType)) {
                    subExprRetInfo = retInfo;
                } else {
                    for (Integer idx : detList) { // use the first determined argument of the same type
                        if (subExprType.equals(argInfos.get(idx).sqlType)) {
                            subExprRetInfo = argInfos.get(idx);
                            break;
                        }
                    }
                }
            }
            if (subExprRetInfo == null) {
                subExprRetInfo = new ExprEncInfo(subExprType.isParameter() || subExprType.isLiteralType()
                        ? paramTypes.get(undetIdx) : subExprType, null, null);
            }
            determined.set(undetIdx, subExprRetInfo);
        }
        return determined;
    }
}
