/*
 * Only code in this package can construct it or call init.
 */
package com.alibaba.encdb.ra2.sps;

public class SpsClient {

    SpsClient() {
    }

    void init() throws Exception {
    }
}
