/*
 * Describes one column as an SQL type plus a table and column name, any of which may be null.
 * Equality and hashing cover all three fields, so instances can serve as map keys or be compared
 * inside argument lists, and isCompatibleWith checks whether a given info leaves its table or
 * column open.
 */
package com.alibaba.encdb.type;

/**
 * 一个字段的元信息，包括表和字段名、数据类型。
 */
public class ColumnInfo {
  public final SqlType sqlType;
  public final String tableName;
  public final String columnName;

  public ColumnInfo(SqlType sqlType, String tableName, String columnName) {
    this.sqlType = sqlType;
    this.tableName = tableName;
    this.columnName = columnName;
  }

  /**
   * A null info yields true, and an info naming both table and column yields false; otherwise the
   * result is true only when this names both.
   */
  public boolean isCompatibleWith(ColumnInfo info) {
    if (info == null) {
      return true;
    }
    if (info.tableName != null && info.columnName != null) {
      return false;
    }
    if (this.tableName == null || this.columnName == null) {
      return false;
    }
    return true;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ColumnInfo)) return false;
    ColumnInfo info = (ColumnInfo) o;
    boolean sqlTypeEqual = this.sqlType == null ? (info.sqlType == null) : this.sqlType.equals(info.sqlType);
    boolean tableNameEqual = this.tableName == null ? (info.tableName == null) : this.tableName.equals(info.tableName);
    boolean columnNameEqual = this.columnName == null ? (info.columnName == null) : this.columnName.equals(info.columnName);
    return sqlTypeEqual && tableNameEqual && columnNameEqual;
  }

  @Override
  public int hashCode() {
    int typeHashCode = this.sqlType == null ? 0 : this.sqlType.getOid();
    int tableHashCode = this.tableName == null ? 0 : this.tableName.hashCode();
    int columnHashCode = this.columnName == null ? 0 : this.columnName.hashCode();
    return typeHashCode * 31 * 31 + tableHashCode * 31 + columnHashCode;
  }

  public String toString() {
    return "[" + this.sqlType.toString() + " @ (" + this.tableName + ", " + this.columnName + ")]";
  }
}
