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
 * Cast rules form a DAG over type names. to() answers reachability and directTo() answers single
 * edges only. Example: INT4 reaches FLOAT8 through INT8, NUMERIC and FLOAT4, so to("INT4",
 * "FLOAT8") is true but directTo is false.
 */
public class Cast {
  // Map from the source type to the existing target types of casting
  Map<String, Set<String>> castToMap;

  // Map from the source type to the existing target types of direct casting
  Map<String, Set<String>> succMap;

  public Cast() {
    castToMap = new HashMap<>();
    succMap = new HashMap<>();

    /*
     * create (from, to) cast paths
     */
    // the cast paths from plaintext numeric types
    List<String> plaintextNumeric = Arrays.asList("INT2", "INT4", "INT8", "NUMERIC", "FLOAT4", "FLOAT8");
    // the cast paths from encrypted numeric types
    List<String> encryptedNumeric = Arrays.asList("ENC_INT4", "ENC_INT8", "ENC_DECIMAL", "ENC_FLOAT4", "ENC_FLOAT8");
    // the cast paths from numeric literal types
    List<String> literalNumeric = Arrays.asList("INT_LITERAL", "REAL_LITERAL");

    // the cast paths from plaintext type
    List<String> plaintextText = Arrays.asList("TEXT");
    // the cast paths from encrypted type
    List<String> encryptedText = Arrays.asList("ENC_TEXT");
    // the cast paths from encrypted type for no processing in TEE
    List<String> noTeeEncrypted = Arrays.asList("DET_TYPE", "RND_TYPE");
    // the cast paths from string literal types
    List<String> literalText = Arrays.asList("CHAR_LITERAL");

    List<String> allTypes = Stream.of(plaintextNumeric, encryptedNumeric, literalNumeric,
        plaintextText, encryptedText, noTeeEncrypted, literalText)
        .flatMap(Collection::stream)
        .collect(Collectors.toList());

    DirectedAcyclicGraph<String, DefaultEdge> dag = new DirectedAcyclicGraph<>(DefaultEdge.class);
    // Every vertex must exist before addEdge, which throws on an unknown vertex and on any edge
    // that would close a cycle.
    for (String type : allTypes) {
      dag.addVertex(type);
    }

    // Chains each numeric type to the next one: INT2 -> INT4 -> INT8 -> NUMERIC -> FLOAT4 ->
    // FLOAT8.
    for (int i = 0; i < (plaintextNumeric.size() - 1); i++) {
      dag.addEdge(plaintextNumeric.get(i), plaintextNumeric.get(i + 1));
    }

    // INT_LITERAL reaches INT4 and everything after it, but never INT2.
    dag.addEdge("INT_LITERAL", "INT4");
    for(String encType: encryptedNumeric) {
      dag.addEdge("INT_LITERAL", encType);
    }
    dag.addEdge("REAL_LITERAL", "NUMERIC");
    // Starts at ENC_DECIMAL, so REAL_LITERAL reaches ENC_DECIMAL, ENC_FLOAT4 and ENC_FLOAT8 but
    // not the encrypted integers. This depends on the list order above.
    for(int i = encryptedNumeric.indexOf("ENC_DECIMAL"); i < encryptedNumeric.size(); i++) {
      dag.addEdge("REAL_LITERAL", encryptedNumeric.get(i));
    }


    for(String type: plaintextText) {
      dag.addEdge("CHAR_LITERAL", type);
    }
    for(String type: encryptedText) {
      dag.addEdge("CHAR_LITERAL", type);
    }
    for(String type: noTeeEncrypted) {
      dag.addEdge("CHAR_LITERAL", type);
    }

    // Types with no outgoing edges get no entry, and lookups then fall back to an empty set.
    for (String type : dag.vertexSet()) {
      Set<String> descendants = dag.getDescendants(type);
      if (descendants != null && !descendants.isEmpty()) {
        this.castToMap.put(type, descendants);
      }
    }

    for (String type : dag.vertexSet()) {
      List<String> succList = Graphs.successorListOf(dag, type);
      if (succList != null && !succList.isEmpty()) {
        this.succMap.put(type, new HashSet<String>(succList));
      }
    }
  }
  public boolean to(String from, String to) {
    // null on either side gives false, even when both are null. "?" is a wildcard only as the
    // source.
    if (from == null || to == null) {
      return false;
    }

    if (from.equals(to)) {
      return true;
    }

    // "?" can be cast to any type
    if ("?".equals(from)) {
      return true;
    }
    return descendants(from).contains(to);
  }

  public boolean directTo(String from, String to) {
    return successors(from).contains(to);
  }

  /**
   * Returns the stored set when one is present, so changes a caller makes to it alter later
   * answers.
   */
  public Set<String> successors(String type) {
    return this.succMap.getOrDefault(type, new HashSet<>());
  }

  public Set<String> descendants(String type) {
    return this.castToMap.getOrDefault(type, new HashSet<>());
  }
}
