package com.alibaba.encdb.crypto;

import com.alibaba.encdb.cipher.CipherSuite;
import com.alibaba.encdb.common.OrdinalEnum;
import com.alibaba.encdb.common.TeeType;
import com.alibaba.encdb.common.Utils;
import com.alibaba.encdb.exception.EncdbException;
import com.alibaba.encdb.msgio.SqlMsgIO;
import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.HashMap;

/**
 * Server details returned by request type 0: cipher suite, MEK id, version, TEE type and, for a
 * TEE, its key and measurement.
 */
public class ServerInfo {
    CipherSuite cipherSuite;
    String mrenclave;
    long mekId;
    String version;
    TeeType teeType;
    String publicKeyHash;
    String publicKey;

    //list the min and max compatible server versions for each SDK version
    public static HashMap<String, String> sdkMinCompatibleServerVer = new HashMap<>();
    public static HashMap<String, String> sdkMaxCompatibleServerVer = new HashMap<>();

    static {
        sdkMinCompatibleServerVer.put("1.2.4", "1.1.6");
        sdkMinCompatibleServerVer.put("1.2.5", "1.1.7");
        sdkMinCompatibleServerVer.put("1.2.6", "1.1.7");
        sdkMinCompatibleServerVer.put("1.2.8", "1.1.11");
        sdkMinCompatibleServerVer.put("1.2.9", "1.1.12");
        sdkMinCompatibleServerVer.put("1.2.10", "1.1.12");

        sdkMaxCompatibleServerVer.put("1.2.8", "1.1.18");
        sdkMaxCompatibleServerVer.put("1.2.9", "1.1.18");
        sdkMaxCompatibleServerVer.put("1.2.10", "1.1.18");
    }


    public static ServerInfo requestServerInfo(Connection conn) {
        JSONObject request = new JSONObject();
        // Request type 0 asks for server info, and the SDK version is sent with it.
        request.put("request_type", 0);
        request.put("version", Utils.getSDKVersion());
        try {
            byte[] recvBytes = new SqlMsgIO(conn).send_recv(request.toJSONString().getBytes(StandardCharsets.UTF_8));
            return new ServerInfo(JSON.parseObject(recvBytes));
        } catch (Exception e) {
            e.printStackTrace();
            // The cause is not chained here, unlike getServerNonce.
            throw new EncdbException("get server info failed \n" + request.toJSONString());
        }
    }

    public static String getServerNonce(Connection conn) {
        JSONObject request = new JSONObject();
        // Request type 1 returns a fresh nonce under the key "nonce".
        request.put("request_type", 1);
        try {
            byte[] recvBytes = new SqlMsgIO(conn).send_recv(request.toJSONString().getBytes(StandardCharsets.UTF_8));
            return JSON.parseObject(recvBytes).getString("nonce");
        } catch (Exception e) {
            e.printStackTrace();
            throw new EncdbException("get server nonce failed \n" + request.toJSONString(), e);
        }
    }

    private ServerInfo(JSONObject serverInfo)
            throws Exception
    {
        // Both mekid and server_info must be present, or construction fails.
        if (serverInfo.containsKey("mekid") && serverInfo.containsKey("server_info")) {
            this.mekId = serverInfo.getLong("mekid");
            JSONObject serverInfoDetail = serverInfo.getJSONObject("server_info");

            this.version = serverInfoDetail.getString("version");
            this.teeType = OrdinalEnum.searchEnum(TeeType.class, serverInfoDetail.getString("tee_type"));
            if (this.teeType == null) {
                throw new IllegalStateException("backend Tee type unknown=>" +  serverInfoDetail.getString("tee_type"));
            }
            this.cipherSuite = new CipherSuite(this.teeType, serverInfoDetail.getString("cipher_suite"));
            // Public key, its hash and mrenclave are read only when a TEE is present; with NO_TEE
            // they stay null.
            if (this.teeType != TeeType.NO_TEE) {
                this.publicKey = serverInfoDetail.getString("public_key");
                this.publicKeyHash = serverInfoDetail.getString("public_key_hash");
                this.mrenclave = serverInfoDetail.getString("mrenclave");
            }

            // check version compatibility
            String currentServerVer = serverInfoDetail.getString("version");
            String currentSdkVer = Utils.getSDKVersion();
            StringBuilder errMsg = new StringBuilder();
            // checkVersion may fill errMsg even when it passes; that text is printed as a warning
            // rather than thrown.
            if (!Utils.checkVersion(currentServerVer, currentSdkVer, errMsg)) {
                throw new Exception(String.format("server version %s and sdk version %s mismatch", currentServerVer, currentSdkVer)+" , "+errMsg);
            } else if (!errMsg.toString().isEmpty()) {
                System.out.println(errMsg.toString());
            }
        } else {
            throw new IllegalStateException("get server info failed");
        }
    }

    public CipherSuite getCipherSuite() {
        return cipherSuite;
    }
    public String getMrenclave() {
        return mrenclave;
    }
    public long getMekId() {
        return mekId;
    }
    public String getVersion() {
        return version;
    }
    public TeeType getTeeType() {
        return teeType;
    }
    public String getPublicKeyHash() {
        return publicKeyHash;
    }
    public String getPublicKey() {
        return publicKey;
    }

    @Override
    public String toString() {
        // Serializes the object's fields to JSON.
        return JSON.toJSON(this).toString();
    }
}
