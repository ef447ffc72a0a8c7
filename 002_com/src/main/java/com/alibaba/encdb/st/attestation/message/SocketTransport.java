/*
 * Carries attestation messages in one of two modes, chosen by the constructor. The host and port
 * constructor opens a socket whose streams serve send, receive and close. The connection
 * constructor leaves the socket and streams null and routes process, handle and handleStep through
 * the database connection instead.
 */
package com.alibaba.encdb.st.attestation.message;

import com.alibaba.encdb.ra.sgx.ra.EncDbConnectioin;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.TimeoutException;

public class SocketTransport implements Transport {

    /**
     * Null in socket mode, where handle and handleStep throw UnsupportedOperationException.
     */
    EncDbConnectioin      connection;
    private Socket        socket;
    InputStream           input;
    OutputStream          output;

    public SocketTransport(EncDbConnectioin connection) {
        this.connection = connection;
    }

    public SocketTransport(String host, int port) throws Exception {
        socket = new Socket(host, port);
        input = socket.getInputStream();
        output = socket.getOutputStream();
    }

    @Override
    public void send(byte[] bytes) throws Exception {
        output.write(bytes);
    }

    @Override
    public byte[] receive() throws Exception {

        // Polls available() in a busy loop rather than blocking, and throws TimeoutException once
        // more than 1000 ms pass with no bytes ready.
        long start = System.currentTimeMillis();
        int available = input.available();

        // wait up to one second for the server to answer
        while ((available = input.available()) == 0) {
            if (System.currentTimeMillis() - start > 1000) {
                throw new TimeoutException("服务端无数据返回");
            }
        }

        // The reply is sized to the count seen when polling stopped, so bytes that arrive after
        // that moment are left for the next receive.
        byte[] buffer = new byte[available];
        // one read may fill fewer bytes than available, so read until all of them are in
        input.readNBytes(buffer, 0, available);
        return buffer;
    }

    @Override
    public byte[] process(byte[] bytes) throws Exception {
        return this.connection.sendRead(bytes);
    }

    @Override
    public byte[] handle(byte[] message) {
        if (this.connection != null) {
            return connection.unPackageMessage(message);
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] handleStep(int step, byte[] message) {
        if (this.connection != null) {
            return connection.packageMessage(step, message);
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() throws Exception {
        // In relay mode there is no socket; the database connection stays the caller's.
        if (socket == null) return;
        input.close();
        output.close();
        socket.close();
    }
}
