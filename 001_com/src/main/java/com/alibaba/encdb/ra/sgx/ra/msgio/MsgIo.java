package com.alibaba.encdb.ra.sgx.ra.msgio;

import com.alibaba.encdb.ra.sgx.ra.EncDbConnectioin;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.TimeoutException;

public class MsgIo implements IMsgIo {

    EncDbConnectioin connectioin;

    private Socket socket;
    public MsgIo(EncDbConnectioin encDbConnectionPoolAble) {
        this.connectioin = encDbConnectionPoolAble;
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
        return  connectioin.sendRead(msg);
    }

    public byte[] unPackageMessage(byte[] packageX){
        if (connectioin!=null){
            return connectioin.unPackageMessage(packageX);
        }
        throw new UnsupportedOperationException();
    }

    public byte[] packageMessage(int sessionId,byte[] bytes){
        if (connectioin!=null){
            return connectioin.packageMessage(sessionId,bytes);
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
