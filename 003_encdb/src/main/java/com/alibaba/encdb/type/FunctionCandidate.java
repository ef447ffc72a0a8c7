/*
 * Pairs a function signature with the column infos of its return value and arguments and a numeric
 * cost. The name is copied from the signature at construction, and equality compares every field,
 * including cost.
 */
package com.alibaba.encdb.type;

import java.util.List;

public class FunctionCandidate {
  public final String name;
  public final FunctionSignature signature;
  public final ColumnInfo returnInfo;
  public final List<ColumnInfo> argInfos;
  public final long cost;

  public FunctionCandidate(FunctionSignature signature,
                           ColumnInfo returnInfo,
                           List<ColumnInfo> argInfos,
                           long cost) {
    // signature must be non-null here, since its name is read before any field is set.
    this.name = signature.name;
    this.signature = signature;
    this.returnInfo = returnInfo;
    this.argInfos = argInfos;
    this.cost = cost;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof FunctionCandidate)) return false;
    FunctionCandidate other = (FunctionCandidate) o;
    return name.equals(other.name) &&
      signature.equals(other.signature) &&
      returnInfo.equals(other.returnInfo) &&
      argInfos.equals(other.argInfos) &&
      cost == other.cost;
  }

  /**
   * Hashes only the arguments, return info and name; equal candidates agree on these, so it stays
   * consistent with equals.
   */
  @Override
  public int hashCode() {
    int argHashCode = argInfos == null ? 0 : argInfos.hashCode();
    int retHashCode = returnInfo == null ? 0 : returnInfo.hashCode();
    int nameHashCode = name == null ? 0 : name.hashCode();
    return argHashCode * 31 * 31 + retHashCode * 31 + nameHashCode;
  }

  public String toString() {
    String argsString = " ";
    for (ColumnInfo info : this.argInfos) {
      argsString += info.toString() + " ";
    }
    return this.name + "(" + "{" + argsString + "} -> " + this.returnInfo.toString() + ": " + signature + ", cost: " + cost + ")";
  }
}
