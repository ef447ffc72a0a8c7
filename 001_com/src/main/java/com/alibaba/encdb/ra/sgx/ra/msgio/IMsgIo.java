/*
 * Transport for attestation messages: raw send and read, a combined sendRead round trip, framing
 * helpers and close.
 */
package com.alibaba.encdb.ra.sgx.ra.msgio;

public interface IMsgIo {

    void send(byte[] message) throws Exception;

    byte[] read() throws Exception;

    byte[] sendRead(byte[] message) throws Exception;

    byte[] unPackageMessage(byte[] message);

    byte[] packageMessage(int step, byte[] message);

    void close() throws Exception;
}
