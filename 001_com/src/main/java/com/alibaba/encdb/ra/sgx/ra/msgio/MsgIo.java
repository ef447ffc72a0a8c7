/*
 * Moves attestation messages either through an EncDbConnectioin, which does the round trip and the
 * framing, or over a raw TCP socket used with send and read. The constructor that was called
 * decides which. The socket constructor opens the connection and both streams at once, and close
 * shuts them down in that same order.
 */
package com.alibaba.encdb.ra.sgx.ra.msgio;

import com.alibaba.encdb.ra.sgx.ra.EncDbConnectioin;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.TimeoutException;

public class MsgIo implements IMsgIo {

    EncDbConnectioin connection;

    private Socket socket;
    public MsgIo(EncDbConnectioin connection) {
        this.connection = connection;
    }

    public MsgIo(String ip, int port) throws Exception {
        socket = new Socket(ip, port);
        reader = socket.getInputStream();
        writer = socket.getOutputStream();
    }

    InputStream reader;
    OutputStream writer;


    public void send(byte[] msg) throws Exception {
        writer.write(msg);
    }

    /**
     * Spins on available() instead of blocking, and throws TimeoutException once more than 1000 ms
     * pass with no bytes. The returned array holds just the bytes counted at the moment data
     * appeared.
     */
    public byte[] read() throws Exception {
        long start = System.currentTimeMillis();
        int len = reader.available();
        while ((len = reader.available()) == 0) {
            if (System.currentTimeMillis() - start > 1000) {
                throw new TimeoutException("服务端无数据返回");
            }
        }
        byte[] bytes = new byte[len];
        reader.readNBytes(bytes, 0, len);
        return bytes;
    }

    @Override
    public byte[] sendRead(byte[] msg) throws Exception {
        return  connection.sendRead(msg);
    }

    /**
     * Only the connection constructor sets connection, so on an instance built from a socket these
     * framing calls throw UnsupportedOperationException.
     */
    public byte[] unPackageMessage(byte[] reply){
        if (connection!=null){
            return connection.unPackageMessage(reply);
        }
        throw new UnsupportedOperationException();
    }

    public byte[] packageMessage(int step,byte[] bytes){
        if (connection!=null){
            return connection.packageMessage(step,bytes);
        }
        throw new UnsupportedOperationException();
    }

    public void close() throws Exception{
        if (socket == null) return; // relay mode: the database connection stays the caller's
        reader.close();
        writer.close();
        socket.close();
    }
}
