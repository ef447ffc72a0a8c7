/*
 * Moves attestation messages: raw send and receive, plus calls that process, package or unpack
 * them.
 */
package com.alibaba.encdb.st.attestation.message;

public interface Transport {

    void send(byte[] bytes) throws Exception;

    byte[] receive() throws Exception;

    byte[] handleStep(int step, byte[] message);

    byte[] process(byte[] bytes) throws Exception;

    byte[] handle(byte[] message);

    void close() throws Exception;
}
