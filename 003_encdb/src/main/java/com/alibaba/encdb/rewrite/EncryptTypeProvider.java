package com.alibaba.encdb.rewrite;

import com.alibaba.druid.sql.visitor.SQLASTVisitor;
import com.alibaba.encdb.type.ColumnInfo;

import java.util.Map;

/**
 * Supplies the column type information gathered while it visits a statement, keyed by an integer
 * index.
 */
public interface EncryptTypeProvider extends SQLASTVisitor {
    public Map<Integer, ColumnInfo> getTypeMap();
}
