/*
 * Builds a fixed graph of implicit conversions between type names once, in the constructor, and
 * then answers assignability queries from two precomputed maps: all reachable types and direct
 * successors per name. Plaintext numerics form one widening chain, while literals point at the
 * plaintext and encrypted types they may become. Encrypted, text and FLOAT8 names have no outgoing
 * edges, so they are absent from both maps and lookups for them give an empty set.
 */
package com.alibaba.encdb.type;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jgrapht.Graphs;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.DirectedAcyclicGraph;

/**
 * Implicit conversion order between type names, built as a directed acyclic graph.
 */
public class TypeHierarchy {
  /**
   * Keyed by type name; only names with at least one outgoing edge appear.
   */
  Map<String, Set<String>> descendantsByType = new HashMap<>();
  Map<String, Set<String>> successorsByType = new HashMap<>();

  public TypeHierarchy() {
    List<String> plaintextNumeric = Arrays.asList("INT2", "INT4", "INT8", "NUMERIC", "FLOAT4", "FLOAT8");
    List<String> encryptedNumeric = Arrays.asList("ENC_INT4", "ENC_INT8", "ENC_DECIMAL", "ENC_FLOAT4", "ENC_FLOAT8");
    List<String> literalNumeric = Arrays.asList("INT_LITERAL", "REAL_LITERAL");
    List<String> plaintextText = Arrays.asList("TEXT");
    List<String> encryptedText = Arrays.asList("ENC_TEXT");
    List<String> noTeeEncrypted = Arrays.asList("DET_TYPE", "RND_TYPE");
    List<String> literalText = Arrays.asList("CHAR_LITERAL");
    List<String> allTypes = Stream.of(plaintextNumeric, encryptedNumeric, literalNumeric,
      plaintextText, encryptedText, noTeeEncrypted, literalText
    ).flatMap(Collection::stream).collect(Collectors.toList());

    DirectedAcyclicGraph<String, DefaultEdge> dag = new DirectedAcyclicGraph<>(DefaultEdge.class);
    for (String type : allTypes) {
      dag.addVertex(type);
    }
    // Chains each plaintext numeric to the next, so INT2 reaches every wider one down to FLOAT8
    // through descendants.
    for (int i = 0; i < plaintextNumeric.size() - 1; i++) {
      dag.addEdge(plaintextNumeric.get(i), plaintextNumeric.get(i + 1));
    }
    dag.addEdge("INT_LITERAL", "INT4");
    for (String encType : encryptedNumeric) {
      dag.addEdge("INT_LITERAL", encType);
    }
    dag.addEdge("REAL_LITERAL", "NUMERIC");
    // indexOf gives 2, so REAL_LITERAL gets edges to ENC_DECIMAL, ENC_FLOAT4 and ENC_FLOAT8 but
    // not to the encrypted integer types.
    for (int i = encryptedNumeric.indexOf("ENC_DECIMAL"); i < encryptedNumeric.size(); i++) {
      dag.addEdge("REAL_LITERAL", encryptedNumeric.get(i));
    }

    for (String type : plaintextText) {
      dag.addEdge("CHAR_LITERAL", type);
    }
    for (String type : encryptedText) {
      dag.addEdge("CHAR_LITERAL", type);
    }
    for (String type : noTeeEncrypted) {
      dag.addEdge("CHAR_LITERAL", type);
    }

    // Descendants are transitive: INT_LITERAL reaches INT4, INT8, NUMERIC, FLOAT4 and FLOAT8 plus
    // all five encrypted numerics.
    for (String type : dag.vertexSet()) {
      Set<String> descendants = dag.getDescendants(type);
      if (descendants == null || descendants.isEmpty()) {
        continue;
      }
      this.descendantsByType.put(type, descendants);
    }
    for (String type : dag.vertexSet()) {
      List<String> succList = Graphs.successorListOf(dag, type);
      if (succList == null || succList.isEmpty()) {
        continue;
      }
      this.successorsByType.put(type, new HashSet<>(succList));
    }
  }

  /**
   * 类型是否相容
   *
   * @return whether from与to兼容; false if either is null
   */
  public boolean isAssignable(String from, String to) {
    if (from == null || to == null) {
      return false;
    }

    if (from.equals(to)) {
      return true;
    }

    // from is unknown
    if ("?".equals(from)) {
      return true;
    }

    return this.getDescendants(from).contains(to);
  }

  /**
   * Unlike isAssignable, checks only one edge, so INT2 to INT8 is false here though isAssignable
   * gives true.
   */
  public boolean isDirectlyAssignable(String from, String to) {
    return this.getDirectSuccessors(from).contains(to);
  }

  public Set<String> getDirectSuccessors(String type) {
    return this.successorsByType.getOrDefault(type, new HashSet<>());
  }

  public Set<String> getDescendants(String type) {
    return this.descendantsByType.getOrDefault(type, new HashSet<>());
  }
}
