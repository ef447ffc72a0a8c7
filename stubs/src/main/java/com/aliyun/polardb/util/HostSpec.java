// Stand-in for the PolarDB PostgreSQL JDBC driver's HostSpec, on org.postgresql's.
package com.aliyun.polardb.util;

/** A host and port of the server, as the driver parses them from the URL. */
public class HostSpec extends org.postgresql.util.HostSpec {
    public HostSpec(String host, int port) {
        super(host, port);
    }
}
