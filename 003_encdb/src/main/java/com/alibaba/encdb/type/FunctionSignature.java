/*
 * Holds a function's name, return type, parameter types and a variadic flag. The parameter list is
 * wrapped read-only at construction. Equality and hashing use only name, return type and parameter
 * types, so two signatures differing just in variadic are equal.
 */
package com.alibaba.encdb.type;

import java.util.Collections;
import java.util.List;

public class FunctionSignature {
  public final String name;
  public final SqlType returnType;
  public final List<SqlType> paramTypes;
  public final Boolean variadic;

  public FunctionSignature(String name, SqlType retType, List<SqlType> types, Boolean isVariadic) {
    this.name = name;
    this.returnType = retType;
    // A null types list fails here, since unmodifiableList rejects null.
    this.paramTypes = Collections.unmodifiableList(types);
    this.variadic = isVariadic;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof FunctionSignature)) return false;
    FunctionSignature other = (FunctionSignature) o;
    return name.equals(other.name) &&
      returnType.equals(other.returnType) &&
      paramTypes.equals(other.paramTypes);
  }

  @Override
  public int hashCode() {
    int argHashCode = paramTypes == null ? 0 : paramTypes.hashCode();
    // Uses the oid as the return type's hash, matching SqlType.hashCode.
    int retHashCode = returnType == null ? 0 : returnType.getOid();
    int nameHashCode = name == null ? 0 : name.hashCode();
    return argHashCode * 31 * 31 + retHashCode * 31 + nameHashCode;
  }

  public String toString() {
    String argsString = " ";
    for (SqlType t : paramTypes) {
      argsString += t.toString() + " ";
    }
    return this.name + "(" + "{" + argsString + "} -> " + this.returnType.toString() + ")";
  }
}
