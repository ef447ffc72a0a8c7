/*
 * Sends a packed request and returns the reply bytes; sendRequest just calls send.
 */
package com.alibaba.encdb.transport;

public interface Channel2 {
    void setResponse(byte[] msg) throws Exception;
    byte[] getResponse() throws Exception;
    byte[] send(byte[] packedMsg) throws Exception;

    default byte[] sendRequest(byte[] packedMsg) throws Exception {
        return send(packedMsg);
    }
}
