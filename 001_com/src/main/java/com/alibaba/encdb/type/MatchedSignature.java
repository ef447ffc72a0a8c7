package com.alibaba.encdb.type;

import java.util.List;

// A data structure collecting all the necessary information after matching
public class MatchedSignature {
  // Trivial information
  public final String name;
  public final Signature sig;
  // Encryption evidence that obtained from the instantiation of the matched signature
  public final ExprEncInfo retInfo;
  public final List<ExprEncInfo> argInfos;

  // The safety cost, i.e.,
  // a positive value c means it's insecure, and the cost is c
  // a non-positive means there isn't evidence that it is insecure
  public final long cost;

  public MatchedSignature(Signature sig, ExprEncInfo retInfo, List<ExprEncInfo> argInfos, long cost) {
    // name is read from sig, so sig must not be null.
    this.name = sig.name;
    this.sig = sig;
    this.retInfo = retInfo;
    this.argInfos = argInfos;
    this.cost = cost;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof MatchedSignature)) {
      return false;
    }

    MatchedSignature s = (MatchedSignature)o;
    // Calls equals on retInfo and argInfos, so both must be non-null for this comparison.
    return this.name.equals(s.name)
            && this.sig.equals(s.sig)
            && this.retInfo.equals(s.retInfo)
            && this.argInfos.equals(s.argInfos)
            && this.cost == s.cost;
  }

  @Override
  public int hashCode() {
    // sig and cost are left out of the hash, so objects that are equal under equals still hash
    // alike.
    int argHashCode = this.argInfos == null ? 0 : this.argInfos.hashCode();
    int retHashCode = this.retInfo == null ? 0 : this.retInfo.hashCode();
    int nameHashCode = this.name == null ? 0 : this.name.hashCode();

    return argHashCode * 31 * 31 +
            retHashCode * 31 +
            nameHashCode;
  }

  @Override
  public String toString() {
    String argsString = " ";
    for(ExprEncInfo info: this.argInfos) {
      argsString += info.toString() + " ";
    }
    // toString() is called on every argInfo and on retInfo, so none of them may be null.
    return name + "({" + argsString + "} -> " + this.retInfo.toString() + ": " + this.sig + ", cost: " + this.cost + ")";
  }
}
