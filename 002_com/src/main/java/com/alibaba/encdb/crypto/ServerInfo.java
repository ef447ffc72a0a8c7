/*
 * Fetches and holds the encryption server's description of itself: version, TEE type, cipher
 * suite, mek id and, for TEE-backed servers, the public key, its hash and mrenclave. Each
 * `requestServerInfo` overload builds a JSON `GET_SERVER_INFO` request carrying the SDK version
 * and sends it over the transport that fits the connection kind. The private constructor parses
 * the reply and rejects it when `Utils.checkVersion` fails for the server and SDK versions.
 * `getServerNonce` follows the same request and reply pattern to fetch a nonce. Failures are
 * rethrown as `EncdbException` with the request JSON in the message.
 */
package com.alibaba.encdb.crypto;

import com.alibaba.encdb.cipher.CipherSuite;
import com.alibaba.encdb.common.Constants;
import com.alibaba.encdb.common.OrdinalEnum;
import com.alibaba.encdb.common.KsConnection;
import com.alibaba.encdb.common.TeeType;
import com.alibaba.encdb.common.Utils;
import com.alibaba.encdb.exception.EncdbException;
import com.alibaba.encdb.json.JsonMap;
import com.alibaba.encdb.json.JsonUtils;
import com.alibaba.encdb.transport.ConnectionTransport;
import com.alibaba.encdb.transport.KmsTransport;
import com.alibaba.encdb.transport.KsConnectionTransport;
import com.alibaba.encdb.transport.MessageTypes;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerInfo {
    private static Logger logger = LoggerFactory.getLogger(ServerInfo.class);

    /**
     * Set only by the constructor and never changed afterwards, so each instance reflects exactly
     * one server reply.
     */
    CipherSuite cipherSuite;
    String mrenclave;
    /**
     * Stays 0 when the reply has no top-level "mekid" key.
     */
    long mekId;
    String version;
    TeeType teeType;
    String publicKeyHash;
    String publicKey;

    /**
     * Public, mutable static maps filled once by the static initializer; each maps an SDK version
     * string to a server version string. The second map lists SDK versions from 1.2.8 only.
     */
    public static HashMap<String, String> sdkMinCompatibleServerVer = new HashMap<String, String>();
    public static HashMap<String, String> sdkSuitableCompatibleServerVer = new HashMap<String, String>();

    static {
        sdkMinCompatibleServerVer.put("1.2.4", "1.1.6");
        sdkMinCompatibleServerVer.put("1.2.5", "1.1.7");
        sdkMinCompatibleServerVer.put("1.2.6", "1.1.7");
        sdkMinCompatibleServerVer.put("1.2.8", "1.1.11");
        sdkMinCompatibleServerVer.put("1.2.9", "1.1.11");
        sdkMinCompatibleServerVer.put("1.2.10", "1.1.11");
        sdkMinCompatibleServerVer.put("1.2.11", "1.1.11");
        sdkMinCompatibleServerVer.put("1.2.12", "1.1.11");
        sdkMinCompatibleServerVer.put("1.2.13", "1.1.11");

        sdkSuitableCompatibleServerVer.put("1.2.8", "1.1.11");
        sdkSuitableCompatibleServerVer.put("1.2.9", "1.1.12");
        sdkSuitableCompatibleServerVer.put("1.2.10", "1.1.12");
        sdkSuitableCompatibleServerVer.put("1.2.11", "1.1.13");
        sdkSuitableCompatibleServerVer.put("1.2.12", "1.1.13");
        sdkSuitableCompatibleServerVer.put("1.2.13", "1.1.13");
    }

    public static ServerInfo requestServerInfo(KsConnection conn){
        JsonMap request = new JsonMap();
        request.put("request_type", MessageTypes.GET_SERVER_INFO);
        request.put("username", conn.getUsername());
        request.put("version", Utils.getSDKVersion());

        try {
            // The constructor runs inside this try, so a missing "server_info" or a version
            // mismatch also surfaces as the generic "get server info failed" `EncdbException`.
            byte[] recvBytes = new KsConnectionTransport(conn).send(request.toJson().getBytes(StandardCharsets.UTF_8));
            return new ServerInfo(JsonUtils.parseMap(recvBytes));
        } catch (Exception e) {
            e.printStackTrace();
            throw new EncdbException("get server info failed \n" + request.toJson());
        }
    }

    public static ServerInfo requestServerInfo(Connection conn){
        JsonMap request = new JsonMap();
        request.put("request_type", MessageTypes.GET_SERVER_INFO);
        request.put("version", Utils.getSDKVersion());
        try{
            // Goes over a plain JDBC connection through `ConnectionTransport`; unlike the keystore
            // request, it sends no username.
            byte[] recvBytes = new ConnectionTransport(conn).send(request.toJson().getBytes(StandardCharsets.UTF_8));
            return new ServerInfo(JsonUtils.parseMap(recvBytes));
        }catch (Exception e){
            e.printStackTrace();
            throw new EncdbException("get server info failed \n" + request.toJson());
        }
    }

    public static ServerInfo requestServerInfo(Connection conn, Constants.KeyMgmtType type){
        // PG delegates to the single-argument overload; every other type sends the same request
        // over `KmsTransport` and logs failures through the logger.
        if(type == Constants.KeyMgmtType.PG){
            return requestServerInfo(conn);
        }
        JsonMap request = new JsonMap();
        request.put("request_type", MessageTypes.GET_SERVER_INFO);
        request.put("version", Utils.getSDKVersion());
        try{
            byte[] recvBytes = new KmsTransport(conn).send(request.toJson().getBytes(StandardCharsets.UTF_8));
            return new ServerInfo(JsonUtils.parseMap(recvBytes));
        }catch (Exception e){
            logger.error("get server info failed", e);
            throw new EncdbException("get server info failed \n" + request.toJson());
        }
    }

    public static String getServerNonce(Connection conn) {
        JsonMap request = new JsonMap();
        // This request carries no version field; the result is the "nonce" string of the reply,
        // and this catch keeps the original exception as the cause.
        request.put("request_type", MessageTypes.GET_NONCE);

        try {
            byte[] recvBytes = new ConnectionTransport(conn).send(request.toJson().getBytes(StandardCharsets.UTF_8));
            return JsonUtils.parseMap(recvBytes).getString("nonce");
        } catch (Exception e) {
            e.printStackTrace();
            throw new EncdbException("get server nonce failed \n" + request.toJson(), e);
        }
    }

    private ServerInfo(JsonMap serverInfo) throws Exception {
        // The reply must carry a "server_info" object; "mekid" is read from the top level, beside
        // it.
        if(!serverInfo.containsKey("server_info")) {
            throw new IllegalStateException("get server info failed");
        }
        if(serverInfo.containsKey("mekid")) {
            mekId = serverInfo.getLongValue("mekid");
        }
        JsonMap serverInfoDetail = serverInfo.getMap("server_info");
        version = serverInfoDetail.getString("version");
        // `OrdinalEnum.parseEnum` maps the "tee_type" string to a `TeeType`; a null result aborts
        // with the raw string in the message.
        teeType = OrdinalEnum.parseEnum(TeeType.class, serverInfoDetail.getString("tee_type"));
        if(teeType == null){
            throw new IllegalStateException("backend Tee type unknown=>" + serverInfoDetail.getString("tee_type"));
        }
        // Built for every TEE type, including NO_TEE, from the suite string the server reports.
        cipherSuite = new CipherSuite(teeType, serverInfoDetail.getString("cipher_suite"));
        // For NO_TEE servers, `publicKey`, `publicKeyHash` and `mrenclave` stay null.
        if(teeType != TeeType.NO_TEE) {
            publicKey = serverInfoDetail.getString("public_key");
            publicKeyHash = serverInfoDetail.getString("public_key_hash");
            mrenclave = serverInfoDetail.getString("mrenclave");
        }
        String currentServerVer = serverInfoDetail.getString("version");
        String currentSdkVer = Utils.getSDKVersion();
        StringBuilder errMsg = new StringBuilder();
        // A false result rejects the server. A true result that still wrote to `errMsg` is only
        // logged as an error, and the instance is kept.
        if(!Utils.checkVersion(currentServerVer, currentSdkVer, errMsg)){
            throw new Exception(String.format("server version %s and sdk version %s mismatch",
                    currentServerVer, currentSdkVer) + " , " + errMsg);
        }
        else if(!errMsg.toString().isEmpty()){
            logger.error(errMsg.toString());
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
        // Serializes this object's fields to JSON through `JsonUtils`.
        return JsonUtils.toJson(this);
    }
}
