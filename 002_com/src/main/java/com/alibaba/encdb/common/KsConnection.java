package com.alibaba.encdb.common;

/**
 * Where and as whom the SDK reaches the key-store server over HTTP.
 */
public class KsConnection {
    private final String url;
    private final String username;
    private final String dbname;

    /**
     * All three values are stored exactly as given, with no null or format check, and they cannot
     * change afterwards.
     */
    public KsConnection(String url, String username, String dbname) {
        this.url = url;
        this.username = username;
        this.dbname = dbname;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getDbname() {
        return dbname;
    }
}
