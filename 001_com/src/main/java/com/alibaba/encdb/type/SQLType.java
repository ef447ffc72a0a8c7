package com.alibaba.encdb.type;

import java.util.HashSet;
import java.util.Set;

/**
 * Identity is the oid alone. equals, hashCode and compareTo ignore name, category and flags, so
 * two types that share an oid but have different names are equal.
 */
public class SQLType implements Comparable<SQLType>{
  static final String ENC_PATTERN = "ENC_";

  // Since user's type must be a positive number and be less than FirstNormalObjectId
  // that is 16384.
  // Assume FirstNormalObjectId would never changes because otherwise, most of the
  // user's objects' oid will be changed, leading users have to perform initdb.
  // so we reserve a big number of 999999 for a pen-ultimate type, i.e.,
  // the parameter type, by this type, the inference algorithm will be oblivious to
  // those variables that are placed at a place where `any type` can be placed.
  //
  // In this inference algorithm, we can regard parameter type as a type for unknown literal
  // i.e., a literal doesn't have a determined type yet, or truly a statement of parameter,
  // this can be confirmed through the sql parsing phase, i.e., the FuncCall, TypCast, A_Expr
  // and ColumnRef.
  //
  // We assume this parameter type will exhibit like This type, i.e., whenever it is treated like
  // a parameter type, it will be handled with DET type as consistent as possible, i.e., when a
  // parameter type variable is matched against a signature whose type is ANY, such variable should
  // also be resolved to an DET type instance.
  public static final int PARAMETER_OID = 999999;
  public static final String PARAMETER_NAME = "PARAMETER";
  public static final int INT_LITERAL_OID = 999998;
  public static final String INT_LITERAL_NAME = "INT_LITERAL";
  public static final int REAL_LITERAL_OID = 999997;
  public static final String REAL_LITERAL_NAME = "REAL_LITERAL";
  public static final int CHAR_LITERAL_OID = 999996;
  public static final String CHAR_LITERAL_NAME = "CHAR_LITERAL";
  public static final int BOOL_LITERAL_OID = 999995;
  public static final String BOOL_LITERAL_NAME = "BOOL_LITERAL";
  /**
   * Lower bound of the reserved literal range. Every oid from 999990 to 999999 counts as a
   * literal, PARAMETER_OID included, while ALL_COLUMN_OID at 999989 falls just outside.
   */
  private static final int LAST_LITERAL_OID = 999990;

  // Used in the cases where "*" is used as function argument,
  // like "COUNT(*)" and "SELECT * FROM ...".
  public static final int ALL_COLUMN_OID = 999989;
  public static final String ALL_COLUMN_NAME = "ALL_COLUMN";

  /**
   * Equal to the PARAMETER entry from defaultSQLTypes(), since both use PARAMETER_OID.
   */
  public static final SQLType PARAMETER_TYPE = new SQLType(PARAMETER_OID, "PARAMETER", "X", false);

  public final int oid;
  public final String name;
  public final boolean isEncrypted;
  public final boolean isNoTeeType;
  public final String category;
  public final boolean isPreferred;

  public SQLType(int oid, String name, String category, boolean isPreferred) {
    this.oid = oid;
    this.name = name;
    this.category = category;
    this.isPreferred = isPreferred;

    // The prefix test is case-sensitive, so a name like "enc_int4" is not encrypted. A null name
    // throws here.
    if (this.name.startsWith(ENC_PATTERN)) {
      this.isEncrypted = true;
    } else if (this.name.equals("DET_TYPE") || this.name.equals("RND_TYPE")) {
      /* These types are for no processing in TEE */
      this.isEncrypted = true;
    } else {
      this.isEncrypted = false;
    }
    // DET_TYPE and RND_TYPE are the only types with isNoTeeType, and both are also encrypted, so
    // isNoTeeType implies isEncrypted.
    if (this.name.equals("DET_TYPE") || this.name.equals("RND_TYPE")) {
      /* These types are for no processing in TEE */
      this.isNoTeeType = true;
    } else {
      this.isNoTeeType = false;
    }
  }

  public boolean isParameter() {
    if(this.oid == PARAMETER_OID) {
      return true;
    }
    return false;
  }

  public boolean isLiteralType() {
    if(this.oid >= LAST_LITERAL_OID) {
      return true;
    }
    return false;
  }

  public boolean isAllColumnType(){
    if (this.oid == ALL_COLUMN_OID){
      return true;
    }
    return false;
  }

  public boolean isAnyType() {
    return "ANY".equals(this.name);
  }

  /**
   * Builds a new set on each call, holding only the reserved pseudo-types.
   */
  public static Set<SQLType> defaultSQLTypes() {
    Set<SQLType> types = new HashSet<>();
    types.add(new SQLType(PARAMETER_OID, "PARAMETER", "X", false));
    types.add(new SQLType(BOOL_LITERAL_OID, "BOOL_LITERAL", "B", false));
    types.add(new SQLType(INT_LITERAL_OID, "INT_LITERAL", "N", false));
    types.add(new SQLType(REAL_LITERAL_OID, "REAL_LITERAL", "N", false));
    types.add(new SQLType(CHAR_LITERAL_OID, "CHAR_LITERAL", "S", false));
    types.add(new SQLType(ALL_COLUMN_OID,"ALL_COLUMN", "X", false));
    return types;
  }

  @Override
  public int compareTo(SQLType t) {
    // For oids between 0 and 999999 this difference cannot overflow, so its sign orders types by
    // oid.
    return this.oid - t.oid;
  }

  @Override
  public boolean equals(Object o) { 
    // check for reference equality. 
    if (this == o) { 
      return true; 
    } 
    // type check and cast 
    if (!(o instanceof SQLType)) { 
      return false; 
    } 

    SQLType t = (SQLType)o;
    return this.oid == t.oid; 
  }

  @Override
  public int hashCode() {
    return this.oid;
  }

  @Override
  public String toString() {
    return "<" + this.oid + ": " + this.name + ", " + this.isEncrypted + ", " + this.category + ", " + this.isPreferred + ">";
  }
}
