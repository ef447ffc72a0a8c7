// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast;

/** A type as written, e.g. "character varying" with rest "(20)", or "timestamp" with "(3) without time zone". */
public class SQLDataType extends SQLObjectImpl {
    private final String name;
    private final String rest;

    public SQLDataType(String name, String rest) {
        this.name = name;
        this.rest = rest;
    }

    /** The words before any '(' or '[', e.g. "double precision". */
    public String getName() { return name; }

    @Override
    public void output(StringBuilder sb) { sb.append(name).append(rest); }
}
