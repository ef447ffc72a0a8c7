/*
 * Keeps an in-memory catalog of SQL types and function signatures for one JDBC connection and
 * database dialect, along with a Druid SchemaRepository for that dialect. Subclasses fill it
 * through addSQLType and addSignature. The DBCache lookups then read those same maps, and cast
 * questions go to a TypeHierarchy. Loading tables through fetchTables is left to subclasses.
 */
package com.alibaba.encdb.cache;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.repository.SchemaRepository;
import com.alibaba.encdb.type.Signature;
import com.alibaba.encdb.type.SQLType;
import com.alibaba.encdb.type.TypeHierarchy;

import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDBCache implements DBCache {
    final static Logger logger = LoggerFactory.getLogger(AbstractDBCache.class);
    Connection connection;
    DbType dbType;
    TypeHierarchy typeCastRules;
    Set<SQLType> sqlTypes;
    Map<Integer, SQLType> typesByOid;
    Map<String, SQLType> typesByName;
    /**
     * Holds one preferred type per category; a later preferred type of the same category replaces
     * the earlier one.
     */
    Map<String, SQLType> preferredTypesByCategory;
    /**
     * Overloads of one function name share a single set, keyed by the signature's name.
     */
    Map<String, Set<Signature>> signaturesByName;
    Set<String> loadedTables;
    protected SchemaRepository schemaRepository;

    public AbstractDBCache(Connection conn,  DbType dbType){
        this.connection = conn;
        this.dbType = dbType;
        this.typeCastRules = new TypeHierarchy();
        this.sqlTypes = new HashSet<>();
        this.typesByOid = new HashMap<>();
        this.typesByName = new HashMap<>();
        this.preferredTypesByCategory = new HashMap<>();
        this.signaturesByName = new HashMap<>();
        this.loadedTables = new HashSet<>();
        this.schemaRepository = new SchemaRepository(this.dbType);
    }

    @Override
    public SchemaRepository getSchemaRepository() {
        return schemaRepository;
    }

    /**
     * Upper-cases name and category so getSQLType(String), which also upper-cases its argument,
     * finds the type; a null name or category throws NullPointerException.
     */
    public SQLType addSQLType(int oid, String name, String category, boolean isPreferred) {
        return addSQLType(new SQLType(oid, name.toUpperCase(), category.toUpperCase(), isPreferred));
    }

    /**
     * Uses t.name exactly as given. A type whose oid or name is already present replaces the
     * earlier entry in that map.
     */
    public SQLType addSQLType(SQLType t) {
        sqlTypes.add(t);
        typesByOid.put(t.oid, t);
        typesByName.put(t.name, t);
        // The type named OID never becomes a category's preferred type, even when it is flagged
        // preferred.
        if(t.isPreferred && !"OID".equals(t.name)) {
            preferredTypesByCategory.put(t.category, t);
        }
        return t;
    }

    /**
     * Resolves each oid through getSQLType(int), so an oid not yet added becomes a null type;
     * types must be added before signatures that use them.
     */
    public void addSignature(String name, int retOid, List<Integer> argOids, Boolean isVariadic) {
        addSignature(name, getSQLType(retOid), argOids.stream()
                .map(o -> getSQLType(o))
                .collect(Collectors.toList()), isVariadic);
    }

    public void addSignature(String name, SQLType retType, List<SQLType> argTypes, Boolean isVariadic) {
        addSignature(new Signature(name.toUpperCase(), retType, argTypes, isVariadic));
    }

    public void addSignature(Signature signature) {
        String name = signature.name;
        // Starts a new set for the first signature of a name; duplicates collapse according to
        // Signature's equality.
        Set<Signature> signatureSet = signaturesByName.getOrDefault(name, new HashSet<>());
        signatureSet.add(signature);
        signaturesByName.put(name, signatureSet);
    }

    @Override
    public SQLType getSQLType(int oid) {
        return typesByOid.getOrDefault(oid, null);
    }

    @Override
    public SQLType getSQLType(String name) {
        return typesByName.getOrDefault(name.toUpperCase(), null);
    }

    @Override
    public Set<SQLType> getSQLTypes() {
        // Returns a copy, so callers that add or remove entries leave the cache's own set
        // unchanged.
        return new HashSet<>(sqlTypes);
    }

    @Override
    public SQLType getPreferredType(String category) {
        return preferredTypesByCategory.getOrDefault(category, null);
    }

    @Override
    public Set<Signature> getSignatures(String name) {
        // An unknown name gives a new empty set rather than null.
        return signaturesByName.getOrDefault(name.toUpperCase(), new HashSet<>());
    }

    @Override
    public boolean directCastTo(String from, String to) {
        // True only when the hierarchy lists to as an immediate successor of from, whereas castTo
        // asks TypeHierarchy.isAssignable.
        return typeCastRules.getDirectSuccessors(from).contains(to);
    }

    @Override
    public boolean castTo(String from, String to) {
        return typeCastRules.isAssignable(from, to);
    }

    @Override
    public DbType getDBType() { return dbType; }

    @Override
    public Connection getConnection() { return connection; }
}
