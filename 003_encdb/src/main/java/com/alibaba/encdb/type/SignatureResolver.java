/*
 * Matches SQL function and operator calls against the signatures held in a DBCache for an
 * encrypted database, and picks types for prepared-statement parameters and literals. The
 * constructor calls initRules, which builds two sets of (from oid, to oid) rules from the cache's
 * types. canCast reads those sets according to a CastConfig, and matchSignatures, isApplicable,
 * findSignature and unifyArgInfo build on canCast. matchSignatureList scores candidate signatures
 * with additive costs, using the cache's own cast checks rather than the rule sets. decideArgInfos
 * takes several lists of scored candidates, picks a first-argument type shared by all of them, and
 * calls inferUndetermined to fill argument infos that had no concrete type.
 */
package com.alibaba.encdb.type;

import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLUnaryOperator;
import com.alibaba.encdb.cache.DBCache;
import com.alibaba.encdb.crypto.CryptoException;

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

public class SignatureResolver {

    static final Logger LOG = LoggerFactory.getLogger(SignatureResolver.class);

    /**
     * Cache of types and signatures. The constructor passes it to initRules, and findSignature and
     * matchSignatureList use it for signature lookups and cast checks.
     */
    DBCache dbCache;

    public static final int ZERO = 0;

    public enum CastConfig {
        // use strict type matching
        NO_CAST,

        // use type casting rules on signatures
        DEFAULT_CAST,

        // also use plain -> encrypted conversion rules on signatures
        ENC_CONVERSION;

        public static CastConfig[] getAll() {
            // values() already returns a fresh array, so each caller gets its own copy and writing
            // into it cannot change the enum constants.
            return values().clone();
        }

        public static CastConfig fromName(String name) {
            // Matches the constant name exactly and case-sensitively. An unknown name throws
            // IllegalArgumentException and null throws NullPointerException.
            return Enum.valueOf(CastConfig.class, name);
        }
    }

    /**
     * returns target type for the conversion ENCRYPTED -> type
     */
    public TargetType getTargetType(ExprEncInfo info) {
        // Checks run in order: the exact names DET_TYPE and RND_TYPE first, then name suffixes. An
        // encrypted type named ENC_INT8 therefore maps to TARGET_ENC_LONG through the _INT8
        // suffix.
        SQLType sqlType = info.sqlType;
        if (sqlType.isEncrypted) {

            String name = sqlType.name;
            if (name.equals("DET_TYPE"))
                return TargetType.TARGET_DET_TYPE;
            if (name.equals("RND_TYPE"))
                return TargetType.TARGET_RND_TYPE;
            if (name.endsWith("_INT4"))
                return TargetType.TARGET_ENC_INTEGER;
            if (name.endsWith("_INT8"))
                return TargetType.TARGET_ENC_LONG;
            if (name.endsWith("_DECIMAL"))
                return TargetType.TARGET_ENC_DECIMAL;
            if (name.endsWith("_FLOAT4"))
                return TargetType.TARGET_ENC_FLOAT;
            if (name.endsWith("_FLOAT8"))
                return TargetType.TARGET_ENC_DOUBLE;
            if (name.endsWith("_TEXT"))
                return TargetType.TARGET_ENC_STRING;
            // An encrypted type whose name fits none of the patterns above has no target and
            // aborts with a CryptoException. Every unencrypted type maps to TARGET_NOT_ENCRYPTED.
            throw new CryptoException("conversion target type: " + name);
        } else {
            return TargetType.TARGET_NOT_ENCRYPTED;
        }
    }

    /**
     * create SignatureResolver and init rules
     */
    public SignatureResolver(DBCache dbCache) {
        this.dbCache = dbCache;
        // initRules builds its rules from its argument and never touches the field. Passing the
        // same cache here keeps the rule sets and later signature lookups on one source of types.
        initRules(dbCache);
    }

    /**
     * Pairs of (source oid, target oid) accepted under DEFAULT_CAST and ENC_CONVERSION. The empty
     * set assigned here is replaced by initRules during construction.
     */
    Set<Pair<Integer, Integer>> castRules = new HashSet<>();

    /**
     * Plain-to-encrypted pairs, consulted only under ENC_CONVERSION, so DEFAULT_CAST lookups never
     * let a plain type pass for its encrypted counterpart through this set.
     */
    Set<Pair<Integer, Integer>> encCastRules = new HashSet<>();

    // signature matching costs
    static final long COST_EXACT = 0L;
    /**
     * Cost tiers sit at separate bit positions so that many cheap matches rarely add up to one
     * dearer tier. For example, 255 untyped matches cost 255, still below a single same-base match
     * at 256, and one cast at 65536 outweighs up to 255 same-base matches.
     */
    static final long COST_UNTYPED = 1L;
    static final long COST_SAME_BASE = 1L << 8;
    static final long COST_CAST = 1L << 16;
    static final long COST_WIDE = 1L << 32;
    /**
     * Added once per encrypted parameter in matchSignatureList, on top of the argument's match
     * cost, so a signature over plain types wins whenever it matches. Two casts to INT4 cost
     * 131072, while two exact ENC_INT4 matches cost 2^49.
     */
    static final long COST_ENCRYPTED = 1L << 48;

    /**
     * init rules. a rule is described by from-oid -> to-oid.
     */
    public void initRules(DBCache dbCache) {
        Set<SQLType> typeSet = dbCache.getSQLTypes();
        // Fresh sets are built on every call, so rerunning initRules drops rules from an earlier
        // cache instead of merging with them.
        castRules = new HashSet<>();
        encCastRules = new HashSet<>();

        for (SQLType t : typeSet) {
            // Each type gets an identity rule and a rule from the parameter placeholder oid. Under
            // DEFAULT_CAST a prepared-statement parameter can therefore stand for any type,
            // encrypted ones included.
            Pair<Integer, Integer> rule = new Pair<Integer, Integer>(t.oid, t.oid);
            castRules.add(rule);
            rule = new Pair<Integer, Integer>(SQLType.PARAMETER_OID, t.oid);
            castRules.add(rule);

            // Only plain, non-parameter types act as sources for plain-to-encrypted rules. This
            // test comes after the identity rules, so encrypted and parameter types still receive
            // those.
            if (t.isEncrypted || t.isParameter()) continue;

            for (SQLType y : typeSet) {
                // Pairing is by name suffix. A plain INT4 pairs with every encrypted,
                // non-parameter type whose name ends in INT4, such as ENC_INT4, giving the rule
                // INT4 -> ENC_INT4.
                if (y.isEncrypted && !y.isParameter() && y.name.endsWith(t.name)) {
                    rule = new Pair<Integer, Integer>(t.oid, y.oid);
                    encCastRules.add(rule);
                }
            }
        }
        // numeric => integer conversion
        Pair<Integer, Integer> rule = new Pair<Integer, Integer>(SQLType.INT_LITERAL_OID, dbCache.getSQLType("INT4").oid);
        // Literal types carry special oids, so each target a literal may take is listed
        // explicitly. Each getSQLType lookup expects the named type to be present in the cache.
        castRules.add(rule);

        rule = new Pair<Integer, Integer>(SQLType.INT_LITERAL_OID, dbCache.getSQLType("INT8").oid);
        castRules.add(rule);

        // numeric => integer conversion
        rule = new Pair<Integer, Integer>(SQLType.INT_LITERAL_OID, dbCache.getSQLType("INT4").oid);
        castRules.add(rule);

        rule = new Pair<Integer, Integer>(SQLType.INT_LITERAL_OID, dbCache.getSQLType("INT8").oid);
        castRules.add(rule);

        // numeric => float/double conversion
        rule = new Pair<Integer, Integer>(SQLType.INT_LITERAL_OID, dbCache.getSQLType("FLOAT4").oid);
        castRules.add(rule);

        rule = new Pair<Integer, Integer>(SQLType.INT_LITERAL_OID, dbCache.getSQLType("FLOAT8").oid);
        castRules.add(rule);

        // float => float/double conversion
        rule = new Pair<Integer, Integer>(SQLType.REAL_LITERAL_OID, dbCache.getSQLType("FLOAT4").oid);
        castRules.add(rule);

        rule = new Pair<Integer, Integer>(SQLType.REAL_LITERAL_OID, dbCache.getSQLType("FLOAT8").oid);
        castRules.add(rule);

        // string => text conversion
        rule = new Pair<Integer, Integer>(SQLType.CHAR_LITERAL_OID, dbCache.getSQLType("TEXT").oid);
        castRules.add(rule);

        // bool => bool conversion
        rule = new Pair<Integer, Integer>(SQLType.BOOL_LITERAL_OID, dbCache.getSQLType("BOOL").oid);
        castRules.add(rule);

        // numeric => integer conversion
        rule = new Pair<Integer, Integer>(SQLType.INT_LITERAL_OID, dbCache.getSQLType("ENC_INT4").oid);
        // The literal rules to encrypted types go into castRules, not encCastRules, so a literal
        // can match an encrypted parameter even under DEFAULT_CAST.
        castRules.add(rule);

        rule = new Pair<Integer, Integer>(SQLType.INT_LITERAL_OID, dbCache.getSQLType("ENC_INT8").oid);
        castRules.add(rule);

        // numeric => integer conversion
        rule = new Pair<Integer, Integer>(SQLType.INT_LITERAL_OID, dbCache.getSQLType("ENC_INT4").oid);
        castRules.add(rule);

        rule = new Pair<Integer, Integer>(SQLType.INT_LITERAL_OID, dbCache.getSQLType("ENC_INT8").oid);
        castRules.add(rule);

        // numeric => float/double conversion
        rule = new Pair<Integer, Integer>(SQLType.INT_LITERAL_OID, dbCache.getSQLType("ENC_FLOAT4").oid);
        castRules.add(rule);

        rule = new Pair<Integer, Integer>(SQLType.INT_LITERAL_OID, dbCache.getSQLType("ENC_FLOAT8").oid);
        castRules.add(rule);

        // float => float/double conversion
        rule = new Pair<Integer, Integer>(SQLType.REAL_LITERAL_OID, dbCache.getSQLType("ENC_FLOAT4").oid);
        castRules.add(rule);

        rule = new Pair<Integer, Integer>(SQLType.REAL_LITERAL_OID, dbCache.getSQLType("ENC_FLOAT8").oid);
        castRules.add(rule);

        // string => text conversion
        rule = new Pair<Integer, Integer>(SQLType.CHAR_LITERAL_OID, dbCache.getSQLType("ENC_TEXT").oid);
        castRules.add(rule);

        // string => det_type conversion
        rule = new Pair<Integer, Integer>(SQLType.CHAR_LITERAL_OID, dbCache.getSQLType("DET_TYPE").oid);
        // Character literals may also target DET_TYPE and RND_TYPE, the two encrypted type names
        // getTargetType checks exactly.
        castRules.add(rule);

        // string => rnd_type conversion
        rule = new Pair<Integer, Integer>(SQLType.CHAR_LITERAL_OID, dbCache.getSQLType("RND_TYPE").oid);
        castRules.add(rule);
    }

    /**
     * check if can be casted for type conversion
     */
    public boolean canCast(SQLType from, SQLType to, CastConfig config) {
        // NO_CAST ignores the rule sets and compares types with equals alone.
        if (config == CastConfig.NO_CAST) {
            // strict type matching
            return from.equals(to);
        } else if (config == CastConfig.DEFAULT_CAST) {
            // Each lookup builds a new Pair. It still finds stored rules because javatuples Pair
            // compares and hashes by its values, and equal oids box to equal Integers.
            return castRules.contains(new Pair(from.oid, to.oid));
        } else if (config == CastConfig.ENC_CONVERSION) {
            // ENC_CONVERSION accepts everything DEFAULT_CAST does plus the plain-to-encrypted
            // pairs, e.g. INT4 -> ENC_INT4.
            return castRules.contains(new Pair(from.oid, to.oid)) || encCastRules.contains(new Pair(from.oid, to.oid));
        } else {
            // Reached only when config is null, since every enum constant is handled above. The
            // call then logs an error and returns false instead of throwing.
            LOG.error("Error CompConfig setting");
            return false;
        }

    }

    /**
     * Check if a signature can applied to given colunm infos
     */
    public boolean isApplicable(Signature signature, List<ExprEncInfo> argInfoList) {
        return matchSignatures(signature, argInfoList, CastConfig.DEFAULT_CAST);
    }

    /**
     * Take a signature and column info list, check if they are matched.
     */
    public boolean matchSignatures(Signature signature, List<ExprEncInfo> argInfoList, CastConfig config) {
        // Arity must match exactly. Variadic signatures get no special handling here, and two
        // empty lists match.
        if (signature.paramTypes.size() != argInfoList.size()) {
            return false;
        }

        Iterator<SQLType> sigIter = signature.paramTypes.iterator();
        Iterator<ExprEncInfo> inputIter = argInfoList.iterator();
        while (sigIter.hasNext() && inputIter.hasNext()) {
            // Direction is argument type to parameter type, checked position by position. The
            // first failure rejects the whole signature.
            if (!canCast(inputIter.next().sqlType, sigIter.next(), config)) {
                return false;
            }
        }
        return true;
    }

    /**
     * find signature from schema meta data
     * @param name signature name
     * @param argInfoList parameter type list
     */
    public Signature findSignature(String name, List<ExprEncInfo> argInfoList) {
        // Returns the first applicable signature in the set's iteration order, not the cheapest
        // one, or null when none applies. Matching uses DEFAULT_CAST, so the plain-to-encrypted
        // pairs are not consulted.
        Set<Signature> sigs = dbCache.getSignatures(name);

        for (Signature sig : sigs) {
            if (isApplicable(sig, argInfoList)) {
                LOG.debug("matches: " + name + "(" + argInfoList + ")" + " -> " + sig);
                return sig;
            }
        }
        return null;
    }

    /**
     * unifyArgInfo get chosen one
     */
    public ExprEncInfo unifyArgInfo(ExprEncInfo info1, ExprEncInfo info2) {
        if (info1 == null || info2 == null) {
            return null;
        }

        // info1 is tried as the target first, so it wins whenever both directions are allowed, as
        // with two infos of the same type. With info1 of INT4 and info2 of ENC_INT4, only INT4 ->
        // ENC_INT4 exists, so info2 is returned. Unrelated types give null.
        if (canCast(info2.sqlType, info1.sqlType, CastConfig.ENC_CONVERSION)) {
            // info2 can be casted to info1
            return info1;
        } else if (canCast(info1.sqlType, info2.sqlType, CastConfig.ENC_CONVERSION)) {
            // info1 can be casted to info2
            return info2;
        } else {
            return null;
        }
    }

    /**
     * unify to earliest arg info
     */
    public ExprEncInfo unifyAllArgInfos(List<ExprEncInfo> infoList) {
        if (infoList == null) {
            LOG.debug(infoList + " -> " + null);
            return null;
        }

        int len = infoList.size();
        if (len == 0) {
            LOG.debug(infoList + " -> " + null);
            return null;
        }

        ExprEncInfo info;
        Iterator<ExprEncInfo> iter = infoList.iterator();
        // The list is non-empty at this point, so next() cannot fail.
        info = iter.next();
        while (iter.hasNext()) {
            // Folds left to right. Once a step returns null, every later unifyArgInfo call gets a
            // null input and returns null, so one incompatible type makes the whole result null. A
            // one-element list returns its only info unchanged.
            info = unifyArgInfo(info, iter.next());
        }
        LOG.debug(infoList + " -> " + info);
        return info;
    }

    /**
     * check if unary operator is supported
     */
    public boolean isSupportedUnary(SQLUnaryOperator op) {
        // Rejects the five listed operators; every other unary operator is reported as supported.
        return !(op == SQLUnaryOperator.Pound || op == SQLUnaryOperator.RAW || op == SQLUnaryOperator.BINARY
                || op == SQLUnaryOperator.Prior || op == SQLUnaryOperator.ConnectByRoot);
    }

    /**
     * check if binary operator is supported
     */
    public boolean isSupportedBinary(SQLBinaryOperator op) {
        // Arithmetic operators are accepted through Druid's own classification before the switch,
        // which then adds the bitwise, shift and concat operators.
        if (op.isArithmetic()) {
            return true;
        }

        // Any operator that is neither arithmetic nor listed here is reported as unsupported.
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
     * check if returns first arg type
     */
    public boolean returnsFirstArgType(Signature signature) {
        // Compares the return type and the first parameter type with equals. A signature without
        // parameters makes get(0) throw IndexOutOfBoundsException.
        if (signature.retType.equals(signature.paramTypes.get(0))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Find best matched signatures. And return the matched signature list with arg info list.
     * @param name func or oper name
     * @param argInfoSetList arg info sets
     */
    public List<MatchedSignature> matchBestSignatures(String name, List<Set<ExprEncInfo>> argInfoSetList) {
        // Passing false keeps only the cheapest signature for each return type.
        return matchSignatureList(name, argInfoSetList, false);
    }

    /**
     * Find signatures, and optionaly put multiple same return type signatures. And arg info list for these signatures are returned.
     * @param name func or oper name
     * @param argInfoSetList arg info sets
     * @param allMatched allow multiple signatures
     */
    public List<MatchedSignature> matchSignatureList(String name, List<Set<ExprEncInfo>> argInfoSetList, boolean allMatched) {
        Set<Signature> sigs;

        sigs = new HashSet<>();
        // Arity filter: a variadic signature is kept whatever the argument count, and any other
        // signature only when its parameter count equals the number of argument sets.
        for (Signature sig : dbCache.getSignatures(name)) {
            // only retain variadic signatures or those with arg len == sig.paramTypes.size()
            if (sig.isVariadic || sig.paramTypes.size() == argInfoSetList.size()) {
                sigs.add(sig);
            }
        }

        LOG.trace("signatures filtered: " + sigs);

        // key: retType value: matched signature
        List<MatchedSignature> matchedSigList = new ArrayList<MatchedSignature>();
        // Used only when allMatched is false. For each return type, it holds the cheapest
        // MatchedSignature found so far and that signature's cost.
        Map<SQLType, MatchedSignature> retSigMap = new HashMap<SQLType, MatchedSignature>();
        Map<SQLType, Long> retCostMap = new HashMap<SQLType, Long>();

        for (Signature sig : sigs) {
            SQLType paramType = null;
            // A variadic signature checks every argument against its first parameter type.
            // Non-variadic signatures take the parameter at the argument's position below.
            if (sig.isVariadic)
                paramType = sig.paramTypes.get(0);

            long totalCost = 0;
            List<ExprEncInfo> argInfos = new ArrayList<ExprEncInfo>();
            ExprEncInfo retInfo = null;
            // a signature without parameters matches a call without arguments
            boolean matched = sig.paramTypes.isEmpty();
            // matched starts true only for a parameterless signature, which then matches a call
            // with no argument sets because this loop never runs. A variadic signature with no
            // argument sets stays unmatched.
            for (int idx = 0; idx < argInfoSetList.size(); idx++) {
                // matched is reset for each argument position, so every position must find a
                // match. The infos in a position's set are alternative candidates, and the
                // cheapest one is kept.
                matched = false;
                long minCost = Long.MAX_VALUE;
                ExprEncInfo argInfo = null;

                if (!sig.isVariadic) {
                    // non-variadic functions
                    paramType = sig.paramTypes.get(idx);
                }

                Set<ExprEncInfo> infoSet = argInfoSetList.get(idx);
                for (ExprEncInfo info : infoSet) {
                    // Comparisons use a strict >, so among infos of equal cost the first seen in
                    // the set's iteration order is kept. A later info can only replace one with a
                    // higher cost.
                    if (info.sqlType.equals(paramType)) {
                        matched = true;
                        if (minCost > COST_EXACT) {
                            minCost = COST_EXACT;
                            argInfo = info;
                        }
                    } else if (paramType.isAnyType() || info.sqlType.isParameter()
                            || info.sqlType.isLiteralType() && dbCache.directCastTo(info.sqlType.name, paramType.name)) {
                        // matching str/number param to any signature
                        matched = true;
                        // The untyped tier covers three cases: an any-type parameter, a parameter
                        // placeholder argument, or a literal the cache can cast directly to the
                        // parameter type. Because && binds tighter than ||, directCastTo applies
                        // only to literals.
                        if (minCost > COST_UNTYPED) {
                            minCost = COST_UNTYPED;
                            argInfo = info;
                        }
                    } else if (paramType.isPreferred && paramType.category.equals(info.sqlType.category)) {
                        // match preferred
                        matched = true;
                        // Same-base tier, costing 256: the parameter is the preferred type of the
                        // argument's category.
                        if (minCost > COST_SAME_BASE) {
                            minCost = COST_SAME_BASE;
                            argInfo = info;
                        }
                    } else if (dbCache.castTo(info.sqlType.name, paramType.name)) {
                        // match if can be casted
                        matched = true;
                        // Last tier, costing 65536: any cast the cache allows from the argument's
                        // type name. An info that fits none of the tiers is ignored.
                        if (minCost > COST_CAST) {
                            minCost = COST_CAST;
                            argInfo = info;
                        }
                    }
                }

                // No info for this position fits, so the loop stops with matched false and the
                // signature is dropped.
                if (!matched) {
                    break;
                } else {
                    totalCost += minCost;
                    // The encrypted surcharge depends on the parameter, not the argument, so it
                    // applies even to exact matches.
                    if (paramType.isEncrypted) {
                        totalCost += COST_ENCRYPTED;
                    }
                    // argInfos holds the chosen info for each position, in the same order as the
                    // argument sets.
                    argInfos.add(argInfo);
                    // make sure the retType first matches arg type
                    if (retInfo == null || retInfo != null && argInfo.moreConcreteThan(retInfo)) {
                        // cast only to return type
                        if (sig.retType.equals(paramType)) {
                            // An argument becomes the return info only when the return type equals
                            // this parameter type and the chosen info has exactly that type. A
                            // later argument replaces it only if it is moreConcreteThan the
                            // current one. For ENC_INT4(ENC_INT4, ENC_INT4) with exact arguments,
                            // the first argument's info is kept unless the second is more
                            // concrete.
                            if (argInfo.sqlType.equals(paramType)) {
                                retInfo = argInfo;
                            }
                        }
                    }
                }
            }

            if (matched) {
                if (allMatched) {
                    // No argument supplied a return info, so a new one is built from the return
                    // type alone, with its other fields null.
                    if (retInfo == null) {
                        retInfo = new ExprEncInfo(sig.retType, null, null);
                    }

                    matchedSigList.add(new MatchedSignature(sig, retInfo, argInfos, totalCost));
                } else {
                    // choose the lowest cost for the return type
                    long minCost = retCostMap.getOrDefault(sig.retType, Long.MAX_VALUE);
                    // Only a strictly lower cost replaces the stored entry. Among equal-cost
                    // signatures with the same return type, the one kept therefore depends on the
                    // HashSet's iteration order.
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
            // Best mode yields one MatchedSignature per distinct return type, in the map's
            // iteration order.
            matchedSigList = new ArrayList<MatchedSignature>(retSigMap.values());
        }

        LOG.debug("find matching sigs: " + matchedSigList);

        return matchedSigList;
    }

    /**
     * decide best two argument infos for each signature candidate list. First take arg 0, then take arg 1.
     */
    public List<ExprEncInfo> decideArgInfos(List<List<MatchedSignature>> matchedSigsList, List<Boolean> isUndeterminedList) {
        // isUndeterminedList is read at idx + 1 for each entry of matchedSigsList, so it must hold
        // one more entry than that list.
        if (matchedSigsList == null || matchedSigsList.size() == 0) {
            LOG.debug("commonInfos get empty list");
            return new ArrayList<>();
        }

        // Candidate first-argument types come from the first list alone. This loses nothing, since
        // a type must appear in every list to be chosen.
        Set<SQLType> candidateTypes = new HashSet<>();
        for (MatchedSignature ms : matchedSigsList.get(0)) {
            candidateTypes.add(ms.sig.paramTypes.get(0));
        }

        long minListCost = Long.MAX_VALUE;
        List<MatchedSignature> minListCostMSs = null;
        SQLType minListCostType = null;

        // For each candidate type, every list contributes its cheapest signature whose first
        // parameter has that type, and the type's score is the sum. For example, INT4 with list
        // costs 0 and 65536 scores 65536, beating ENC_INT4 at 2^48 per list.
        for (SQLType type : candidateTypes) {
            boolean preserve = false;
            List<MatchedSignature> selectedMSs = new ArrayList<>();
            long listCost = 0;

            for (List<MatchedSignature> matchedSigs : matchedSigsList) {
                MatchedSignature minCostMS = null;
                long minCost = Long.MAX_VALUE;

                // select first arg type = "type"
                for (MatchedSignature ms : matchedSigs) {
                    if (type.equals(ms.sig.paramTypes.get(0)) && minCost > ms.cost) {
                        minCostMS = ms;
                        minCost = ms.cost;
                    }
                }

                // A list with no signature of this first-argument type disqualifies the type.
                if (minCostMS == null) {
                    preserve = false;
                    break;
                } else {
                    preserve = true;
                    selectedMSs.add(minCostMS);
                    listCost += minCost;
                }
            }

            // The strict comparison keeps the earlier type when sums are equal, following
            // candidateTypes' iteration order.
            if (preserve && minListCost > listCost) {
                minListCost = listCost;
                minListCostMSs = selectedMSs;
                minListCostType = type;
            }
        }
        LOG.debug("decide signatures: " + minListCostMSs + ", " + minListCostType);
        // no first-argument type is shared by every list
        if (minListCostMSs == null) {
            return new ArrayList<>();
        }

        // first argument
        List<ExprEncInfo> detArgInfos = new ArrayList<>();
        ExprEncInfo firstInfo = null;
        // When the first argument is undetermined, each list whose second argument is determined
        // infers a first-argument info from its chosen signature.
        if (isUndeterminedList.get(0)) {
            // This is parameter of prepare, decide first arg according to second arg of the signatures

            List<Integer> msUndeterminedList = Arrays.asList(0);
            // Index 0 is inferred from index 1. Both lists are fixed-size views from
            // Arrays.asList.
            List<Integer> msDeterminedList = Arrays.asList(1);

            for (int idx = 1; idx < isUndeterminedList.size(); idx++) {
                if (!isUndeterminedList.get(idx)) {
                    // minListCostMSs holds one entry per list, while isUndeterminedList is offset
                    // by one, so flag idx belongs to signature idx - 1.
                    MatchedSignature ms = minListCostMSs.get(idx - 1);
                    ExprEncInfo info = inferUndetermined(ms.retInfo, ms.argInfos, ms.sig.paramTypes,
                            msUndeterminedList, msDeterminedList).get(0);
                    // The first inferred info is taken. It is then replaced by an info whose type
                    // is the chosen type when the current one's is not, or by a more concrete
                    // info.
                    if (firstInfo == null || info.sqlType.equals(minListCostType) && !firstInfo.sqlType.equals(minListCostType) || // first arg info is selected
                            info.moreConcreteThan(firstInfo)) {// info second arg matches firstInfo
                        firstInfo = info;
                    }
                }
            }
            LOG.debug("decide first arg info from remaining args: " + firstInfo);
        } else {
            // use the determined first arg info
            firstInfo = minListCostMSs.get(0).argInfos.get(0);
            // Determined first argument: the info already chosen in the first selected signature
            // is used for all lists.
            LOG.debug("use decided first arg info: " + firstInfo);
        }
        detArgInfos.add(firstInfo);

        // second argument
        for (int idx = 0; idx < minListCostMSs.size(); idx++) {
            // One entry per list is appended for its second argument, so the result holds one more
            // entry than matchedSigsList.
            MatchedSignature ms = minListCostMSs.get(idx);
            if (isUndeterminedList.get(idx + 1)) {
                // second arg is a parameter
                List<Integer> msUndeterminedList = Arrays.asList(1);
                List<Integer> msDeterminedList = Arrays.asList(0);
                // This writes firstInfo into the selected MatchedSignature's own argInfos list.
                // The caller's objects therefore see the chosen first argument, and inference of
                // the second argument can reuse it.
                ms.argInfos.set(0, firstInfo);
                ExprEncInfo info = inferUndetermined(ms.retInfo, ms.argInfos, ms.sig.paramTypes,
                        msUndeterminedList, msDeterminedList).get(1);
                detArgInfos.add(info);
            } else {
                // second arg is determined
                detArgInfos.add(ms.argInfos.get(1));
            }
        }
        return detArgInfos;
    }

    /**
     * create new sub-expr info for those not determined
     */
    public List<ExprEncInfo> inferUndetermined(ExprEncInfo retInfo, List<ExprEncInfo> argInfos, List<SQLType> paramTypes,
                                              List<Integer> undetList, List<Integer> detList) {
        // Works on a copy, so argInfos itself is not changed, and only positions in undetList are
        // replaced. retInfo must not be null, because its type is read for each position.
        List<ExprEncInfo> determined = new ArrayList<ExprEncInfo>(argInfos);

        for (Integer undetIdx : undetList) {
            // use same sub-expr info for re-used args
            ExprEncInfo subExprRetInfo = null;

            SQLType subExprType = argInfos.get(undetIdx).sqlType;
            // Parameters and literals have no concrete type of their own, so the signature's
            // declared parameter type is matched instead of the argument's type.
            if (subExprType.isParameter() || subExprType.isLiteralType()) {
                // for parameter/special
                SQLType paramType = paramTypes.get(undetIdx);
                // A position whose type equals the return type shares retInfo; otherwise it shares
                // the first determined argument of the same type. For BOOL(ENC_INT4, ENC_INT4)
                // with a parameter at 1 and an ENC_INT4 info at 0, position 1 reuses that same
                // info object.
                if (!paramType.equals(retInfo.sqlType)) {
                    for (Integer idx : detList) {
                        if (paramType.equals(argInfos.get(idx).sqlType)) {
                            subExprRetInfo = argInfos.get(idx);
                            break;
                        }
                    }
                } else {
                    subExprRetInfo = retInfo;
                }
            } else {
                // for concrete arg types
                if (!subExprType.equals(retInfo.sqlType)) {
                    // Concrete argument types follow the same sharing rules, using the argument's
                    // own type.
                    for (Integer idx : detList) {
                        if (subExprType.equals(argInfos.get(idx).sqlType)) {
                            subExprRetInfo = argInfos.get(idx);
                            break;
                        }
                    }
                } else {
                    subExprRetInfo = retInfo;
                }
            }

            // When there is nothing to share, a new info is made: with the parameter type for
            // parameters and literals, and with the argument's own type otherwise.
            if (subExprRetInfo == null) {
                // have no choice, create a new sub-expr info; parameters and literals take the param type
                subExprRetInfo = new ExprEncInfo(subExprType.isParameter() || subExprType.isLiteralType()
                        ? paramTypes.get(undetIdx) : subExprType, null, null);
            }

            determined.set(undetIdx, subExprRetInfo);
        }

        return determined;
    }

}
