package com.alibaba.encdb.type;

// A structure that describes the encryption information of an expression,
// i.e., encrypted evidence
public class ExprEncInfo {
  // NULL means not any type, i.e., it could be a wildcard
  // then in the inference, we will try all possibilities
  // until an applicable signature can be found
  public final SQLType sqlType;
  // NULL means it is not evidential encrypted, i.e., free for the inference
  // otherwise we can't just apply DET to such table/column
  public final String tableName;
  public final String columnName;

  /**
   * Any field may be null; equals, hashCode and toString all accept null fields.
   */
  public ExprEncInfo(SQLType sqlType, String tableName, String columnName) {
    this.sqlType = sqlType;
    this.tableName = tableName;
    this.columnName = columnName;
  }

  /**
   * True only when info is null, or when this names both table and column and info lacks at least
   * one of them. sqlType is not compared, so two infos naming the same column return false both
   * ways.
   */
  public boolean moreConcreteThan(ExprEncInfo info) {
    // Any info is more concrete than no info at all
    if (info == null) {
      return true;
    }

    // For example:
    // left: t1.c1 can be ENC_TEXT
    // right: a must be ENC_TEXT
    // least := ENC_TEXT @ ("t1", "c1")
    // This info is more concrete only when it names a table and column and the other does not
    if (info.tableName != null && info.columnName != null) {
      return false;
    } else if (this.tableName == null || this.columnName == null) {
      return false;
    } else {
      return true;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof ExprEncInfo)) {
      return false;
    }

    ExprEncInfo info = (ExprEncInfo)o;

    boolean sqlTypeEqual = this.sqlType == null ? info.sqlType == null : this.sqlType.equals(info.sqlType);
    boolean tableNameEqual = this.tableName == null ? info.tableName == null : this.tableName.equals(info.tableName);
    boolean columnNameEqual = this.columnName == null ? info.columnName == null : this.columnName.equals(info.columnName);

    return sqlTypeEqual && tableNameEqual && columnNameEqual;
  }

  @Override
  public int hashCode() {
    int typeHashCode = this.sqlType == null ? 0 : this.sqlType.hashCode();
    int tableHashCode = this.tableName == null ? 0 : this.tableName.hashCode();
    int columnHashCode = this.columnName == null ? 0 : this.columnName.hashCode();

    // Null fields contribute 0 to the hash, mixed with the same powers of 31 as the other type
    // classes.
    return typeHashCode * 31 * 31 +
           tableHashCode * 31 +
           columnHashCode;
  }

  @Override
  public String toString() {
    return "[" + this.sqlType + " @ " +
           "(" + this.tableName + ", " + this.columnName + ")" + "]";
  }
}
