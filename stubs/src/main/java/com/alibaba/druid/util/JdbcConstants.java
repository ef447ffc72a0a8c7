// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.util;

import com.alibaba.druid.DbType;

public final class JdbcConstants {
    public static final DbType POSTGRESQL = DbType.postgresql;
}
