/*
 * Describes a function signature by name, return type and parameter types, with a flag marking the
 * last parameter as repeatable. Equality and hashing both use only name, return type and parameter
 * list, so the variadic flag never separates two signatures.
 */
package com.alibaba.encdb.type;

import java.util.Collections;
import java.util.List;

public class Signature{
  public final String name;
  public final SQLType retType;
  public final List<SQLType> paramTypes;
  /**
	 * If true, the last argument can be specified zero or more times.
	 */
  public final Boolean isVariadic;

  public Signature(String name, SQLType retType, List<SQLType> paramTypes, Boolean isVariadic) {
    this.name = name;
    this.retType = retType;
    // Callers cannot change the list through this field; a null paramTypes throws here.
    this.paramTypes = Collections.unmodifiableList(paramTypes);
    this.isVariadic = isVariadic;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) { 
        return true; 
    }

    if (!(o instanceof Signature)) { 
        return false; 
    }

    Signature s = (Signature)o;
    // Name and retType must be non-null here, or this throws a NullPointerException.
    return this.name.equals(s.name)
            && this.retType.equals(s.retType)
            && this.paramTypes.equals(s.paramTypes);
  }

  @Override
  public int hashCode() {
    int argHashCode = this.paramTypes == null ? 0 : this.paramTypes.hashCode();
    int retHashCode = this.retType == null ? 0 : this.retType.hashCode();
    int nameHashCode = this.name == null ? 0 : this.name.hashCode();

    return argHashCode * 31 * 31 +
            retHashCode * 31 +
            nameHashCode;
  }

  @Override
  public String toString() {
    String argsString = " ";
    for(SQLType t: this.paramTypes) {
      argsString += t.toString() + " ";
    }
    return name + "({" + argsString + "} -> " + this.retType.toString() + ")";
  }
}
