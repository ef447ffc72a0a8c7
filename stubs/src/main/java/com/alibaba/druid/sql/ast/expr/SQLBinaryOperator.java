// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.expr;

public enum SQLBinaryOperator {
    BooleanOr("OR", 1), BooleanAnd("AND", 2), Is("IS", 4), IsNot("IS NOT", 4),
    Equality("=", 5), NotEqual("!=", 5), LessThanOrGreater("<>", 5), LessThan("<", 5),
    LessThanOrEqual("<=", 5), GreaterThan(">", 5), GreaterThanOrEqual(">=", 5),
    Like("LIKE", 6), NotLike("NOT LIKE", 6), ILike("ILIKE", 6), NotILike("NOT ILIKE", 6),
    Concat("||", 7), BitwiseAnd("&", 7), BitwiseOr("|", 7), BitwiseXor("#", 7), BitwiseNot("~", 7),
    LeftShift("<<", 7), RightShift(">>", 7),
    Add("+", 8), Subtract("-", 8), Multiply("*", 9), Divide("/", 9), Modulus("%", 9);

    /** The operator as written in SQL. */
    public final String name;
    /** Binding strength; higher binds tighter. */
    public final int priority;

    SQLBinaryOperator(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    public boolean isArithmetic() {
        return this == Add || this == Subtract || this == Multiply || this == Divide || this == Modulus;
    }

    /** The operator written as text (upper case for words), or null. */
    public static SQLBinaryOperator of(String text) {
        for (SQLBinaryOperator op : values()) if (op.name.equals(text)) return op;
        return null;
    }
}
