// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.ast.SQLObject;

/** A column definition or a table constraint in CREATE TABLE. */
public interface SQLTableElement extends SQLObject {
}
