/*
 * Keeps in-memory lookup tables of SQL types and of function and operator signatures, plus a Druid
 * schema repository, behind the DBCache interface. Subclasses fill the tables through the add
 * methods, and readers query them by oid or by upper-cased name. Types must be registered before
 * any signature that refers to them by oid, because the oid overload resolves each oid against the
 * type map at insert time. The plain HashMaps and HashSets carry no synchronization.
 */
package com.alibaba.encdb.cache;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.repository.SchemaRepository;
import com.alibaba.encdb.type.Cast;
import com.alibaba.encdb.type.SQLType;
import com.alibaba.encdb.type.Signature;

import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseThreadUnsafeDBCache implements DBCache {
    static final Logger logger = LoggerFactory.getLogger(BaseThreadUnsafeDBCache.class);

    // connection to postgres server
    Connection conn;

    DbType dbType;

    // all data types, including builtin and user-defined
    Cast cast;
    /**
     * Receives every type passed to addSQLType; in the maps below, a later type with an equal oid,
     * name or preferred category replaces the earlier entry.
     */
    Set<SQLType> sqlTypes;
    Map<Integer, SQLType> oidTypeMap;               // oid -> type
    Map<String, SQLType> nameTypeMap;               // name of a type -> type, including aliases
    Map<String, SQLType> categoryPreferredMap;      // category -> type, and the type must be preferred in this category

    // all signatures
    Map<String, Set<Signature>> nameSigMap;

    // tables
    Set<String> tables;                             // all fetched tables
    // column schema of a table is kept in repository if fetched

    // schema repository for statement parsing and analysis
    protected SchemaRepository repository;

    /**
     * Only allocates empty containers and reads nothing from conn, so every lookup misses until a
     * subclass registers types and signatures.
     */
    public BaseThreadUnsafeDBCache(Connection conn, DbType dbType) {
        this.conn = conn;
        this.dbType = dbType;

        cast = new Cast();
        sqlTypes = new HashSet<>();
        oidTypeMap = new HashMap<>();
        nameTypeMap = new HashMap<>();
        categoryPreferredMap = new HashMap<>();
        nameSigMap = new HashMap<>();
        tables = new HashSet<>();

        repository = new SchemaRepository(dbType);
    }

    @Override
    public SchemaRepository getSchemaRepository() {
        return repository;
    }

    /**
     * Upper-cases name and category before storing, so getSQLType(String), which also upper-cases,
     * matches case-insensitively; the SQLType overload stores the name exactly as given.
     */
    public SQLType addSQLType(int oid, String name, String category, boolean isPreferred) {
        return addSQLType(new SQLType(oid, name.toUpperCase(), category.toUpperCase(), isPreferred));
    }

    public SQLType addSQLType(SQLType t) {
        sqlTypes.add(t);
        oidTypeMap.put(t.oid, t);
        nameTypeMap.put(t.name, t);
        // When two preferred types share a category, the one added later wins.
        if (t.isPreferred && !"OID".equals(t.name)) {
            // OID is never registered as the preferred type of its category
            categoryPreferredMap.put(t.category, t);
        }
        return t;
    }

    /**
     * Resolves each oid through getSQLType, so an oid not yet registered becomes a null return or
     * argument type in the signature rather than an error.
     */
    public void addSignature(String name, int retOid, List<Integer> argOids, Boolean isVariadic) {
        addSignature(name, getSQLType(retOid),
                argOids.stream().map(o -> getSQLType(o)).collect(Collectors.toList()),
                isVariadic);
    }
    public void addSignature(String name, SQLType retType, List<SQLType> argTypes, Boolean isVariadic) {
        addSignature(new Signature(name.toUpperCase(), retType, argTypes, isVariadic));
    }
    public void addSignature(Signature signature) {
        String name = signature.name;
        // Fetches or creates the per-name set and puts it back, so overloads with the same name
        // accumulate, and an equal signature added twice is kept once.
        Set<Signature> signatureSet = nameSigMap.getOrDefault(name, new HashSet<>());
        signatureSet.add(signature);
        nameSigMap.put(name, signatureSet);
    }

    @Override
    public SQLType getSQLType(int oid) {
        return oidTypeMap.getOrDefault(oid, null);
    }

    @Override
    public SQLType getSQLType(String name) {
        return nameTypeMap.getOrDefault(name.toUpperCase(), null);
    }

    @Override
    public Set<SQLType> getSQLTypes() {
        // Returns a new set on each call, so adding to or removing from the result leaves the
        // cache unchanged.
        return new HashSet<>(sqlTypes);
    }

    @Override
    public SQLType getPreferredType(String category) {
        // The category is looked up exactly as passed, without upper-casing, while addSQLType(int,
        // ...) stores categories upper-cased.
        return categoryPreferredMap.getOrDefault(category, null);
    }

    @Override
    public Set<Signature> getSignatures(String name) {
        // An unknown name yields a fresh empty set, never null; a known name returns the stored
        // set itself, so changing it changes the cache.
        return nameSigMap.getOrDefault(name.toUpperCase(), new HashSet<>());
    }

    @Override
    public boolean directCastTo(String from, String to) {
        // Checks only the immediate successors that Cast reports for from, while castTo leaves the
        // whole decision to Cast.to.
        return cast.successors(from).contains(to);
    }

    @Override
    public boolean castTo(String from, String to) {
        return cast.to(from, to);
    }

    @Override
    public DbType getDBType() {
        return dbType;
    }

    @Override
    public Connection getConnection() {
        return conn;
    }
}
