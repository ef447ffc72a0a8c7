// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.repository;

/** Holds the resolve options; SchemaRepository.resolve does the binding. */
public class SchemaResolveVisitor {
    public enum Option {
    }
}
