/*
 * Models an SQL type identified by an integer oid, with a name, a category code and a preferred
 * flag. Very high oids are reserved for pseudo types such as parameters, literals and the
 * all-column marker, which builtinTypes creates and the predicates recognise. Whether a type is
 * encrypted is derived once from its name in the constructor. Equality, hashing and ordering all
 * use only the oid.
 */
package com.alibaba.encdb.type;

import java.util.HashSet;
import java.util.Set;

public class SqlType implements Comparable<SqlType> {
  static final String ENC_PREFIX = "ENC_";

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
   * Threshold for isSpecial: 999990 covers the parameter and literal oids 999995 to 999999 but not
   * ALL_COLUMN_OID, which is 999989.
   */
  private static final int MIN_SPECIAL_OID = 999990;

  public static final int ALL_COLUMN_OID = 999989;
  public static final String ALL_COLUMN_NAME = "ALL_COLUMN";

  /**
   * Shared parameter instance; it equals the parameter entry of builtinTypes because equality
   * looks only at oid.
   */
  public static final SqlType PARAMETER = new SqlType(PARAMETER_OID, PARAMETER_NAME, /* category */"X", /* preferred */false);

  public final int oid;
  public final String name;
  public final String category;
  public final boolean preferred;
  public final boolean encrypted;
  /**
   * true for DET_TYPE and RND_TYPE
   */
  public final boolean noTeeEncrypted;

  public SqlType(int oid,
                 String name,
                 String category,
                 boolean isPreferred) {
    this.oid = oid;
    this.name = name;
    this.category = category;
    this.preferred = isPreferred;
    // Names starting with ENC_, plus DET_TYPE and RND_TYPE, count as encrypted; a null name fails
    // here.
    if (name.startsWith(ENC_PREFIX)) {
      this.encrypted = true;
    } else if (name.equals("DET_TYPE") || name.equals("RND_TYPE")) {
      this.encrypted = true;
    } else {
      this.encrypted = false;
    }
    // DET_TYPE and RND_TYPE are the only names that set both flags, so noTeeEncrypted implies
    // encrypted.
    if (name.equals("DET_TYPE") || name.equals("RND_TYPE")) {
      noTeeEncrypted = true;
    } else {
      noTeeEncrypted = false;
    }
  }

  public boolean isParameter() {
    if (this.oid == PARAMETER_OID) {
      return true;
    }
    return false;
  }

  public boolean isSpecial() {
    if (oid >= MIN_SPECIAL_OID) {
      return true;
    }
    return false;
  }

  public boolean isAllColumn() {
    if (this.oid == ALL_COLUMN_OID) {
      return true;
    }
    return false;
  }

  public boolean isAny() {
    return "ANY".equals(name);
  }

  /**
   * Builds a new set of the six pseudo types on each call; because hashing is by oid, a later type
   * with one of these oids would count as a duplicate.
   */
  public static Set<SqlType> builtinTypes() {
    Set<SqlType> types = new HashSet<>();
    types.add(new SqlType(PARAMETER_OID, PARAMETER_NAME, /* category */"X", /* preferred */false));
    types.add(new SqlType(BOOL_LITERAL_OID, BOOL_LITERAL_NAME, /* category */"B", /* preferred */false));
    types.add(new SqlType(INT_LITERAL_OID, INT_LITERAL_NAME, /* category */"N", /* preferred */false));
    types.add(new SqlType(REAL_LITERAL_OID, REAL_LITERAL_NAME, /* category */"N", /* preferred */false));
    types.add(new SqlType(CHAR_LITERAL_OID, CHAR_LITERAL_NAME, /* category */"S", /* preferred */false));
    types.add(new SqlType(ALL_COLUMN_OID, ALL_COLUMN_NAME, /* category */"X", /* preferred */false));
    return types;
  }

  @Override
  public int compareTo(SqlType other) {
    return this.oid - other.oid;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof SqlType)) return false;
    SqlType other = (SqlType) o;
    return this.oid == other.oid;
  }

  @Override
  public int hashCode() {
    return this.oid;
  }

  public int getOid() {
    return oid;
  }

  public String toString() {
    return "<" + this.oid + ": " + name + ", " + this.encrypted + ", " + this.category + ", " + this.preferred + ">";
  }
}
