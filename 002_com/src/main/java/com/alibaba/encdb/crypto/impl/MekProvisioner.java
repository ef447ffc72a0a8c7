/*
 * Sends master-encryption-key provisioning and encryption-rule import requests as UTF-8 JSON over
 * a KmsTransport built on the given database connection. The constructor takes the cryptor, server
 * info and algorithm from the supplied CryptoBase and looks up the connection's user name once;
 * each request then carries that name. provisionOrUpdateMek builds its request with
 * buildProvisionRequest. That method seals raw key material with buildEnvelope to the server's
 * public key, or passes an already-encrypted blob through as is.
 */
package com.alibaba.encdb.crypto.impl;

import com.alibaba.encdb.Cryptor;
import com.alibaba.encdb.cipher.Envelope;
import com.alibaba.encdb.common.Constants;
import com.alibaba.encdb.common.Utils;
import com.alibaba.encdb.crypto.CryptoBase;
import com.alibaba.encdb.crypto.KeyManagerBase;
import com.alibaba.encdb.crypto.ServerInfo;
import com.alibaba.encdb.json.JsonMap;
import com.alibaba.encdb.transport.Channel2;
import com.alibaba.encdb.transport.KmsTransport;
import com.alibaba.encdb.transport.MessageTypes;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.zip.DataFormatException;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.RuntimeCryptoException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MekProvisioner extends KeyManagerBase {
    private static Logger logger = LoggerFactory.getLogger(MekProvisioner.class);

    private final Channel2 transport;
    private final ServerInfo serverInfo;
    private final Cryptor cryptor;
    private final Connection connection;
    private final Constants.EncAlgo encAlgo;

    private final String username;

    public MekProvisioner(Connection mysqlProxyConn, byte[] mek, CryptoBase cryptoTee) {
        super(mek, null);
        this.connection = mysqlProxyConn;
        this.transport = new KmsTransport(mysqlProxyConn);
        this.cryptor = cryptoTee.getCryptor();
        this.serverInfo = cryptoTee.getServerInfo();
        this.encAlgo = cryptoTee.getEncAlgo();
        // Must come after connection is assigned, because getCurrentUsername queries it; a failed
        // query surfaces here as a RuntimeException.
        this.username = getCurrentUsername();

        // Without server info the inherited cipher suite is left unchanged, but buildEnvelope and
        // buildProvisionRequest still dereference serverInfo.
        if (serverInfo != null) {
            super.setCipherSuite(serverInfo.getCipherSuite());//config cipherSuite
        }
    }

    /**
     * Puts whichever of mek, oldMek, kmsMek and aclList are non-null into a JSON map and always
     * adds expire. All but kmsMek go in as base64 strings; kmsMek goes through putBytes. The UTF-8
     * JSON is then sealed as an Envelope to the server public key under the configured cipher
     * suite, and the sealed bytes are returned as base64.
     */
    public String buildEnvelope(Long mekId, byte[] mek, int expire, byte[] oldMek, byte[] kmsMek, byte[] aclList) throws CryptoException, DataFormatException, IOException {
        JsonMap envObj = new JsonMap();

        if (mek != null) {
            envObj.putString("mek", Utils.bytesTobase64(mek));
        }

        if (oldMek != null) {
            envObj.putString("old_mek", Utils.bytesTobase64(oldMek));
        }

        if (kmsMek != null) {
            envObj.putBytes("kms_mek", kmsMek);
        }

        if (aclList != null) {
            envObj.putString("acl_list", Utils.bytesTobase64(aclList));
        }

        envObj.putNumber("expire", expire);

        byte[] rawData = envObj.toJsonString().getBytes(StandardCharsets.UTF_8);

        Envelope env = new Envelope(rawData);
        env.setCipherSuite(cipherSuite);

        byte[] bytes = env.seal(serverInfo.getPublicKey()).toBytes();
        return Utils.bytesTobase64(bytes);
    }


    @Override
    public boolean provisionOrUpdateMek(Long mekId, byte[] mek, byte[] oldMek, boolean bUpdate, Constants.Stateless expire, boolean encrypted) throws Exception {
        logger.warn("provision mek with mek {} oldMek {}", mek == null ? "null" : "<redacted>",
                oldMek == null ? "null" : "<redacted>");
        if (!encrypted && mek.length != 16) {
            throw new RuntimeCryptoException("master encryption key(mek) should be 16-bytes long");
        }

        JsonMap req = buildProvisionRequest(mek, oldMek, bUpdate, expire.getVal(), encrypted, this.encAlgo);
        req.putString("username", this.username);
        this.transport.send(req.toJsonString().getBytes(StandardCharsets.UTF_8));

        // Only a raw key provisioned without an id is kept in the inherited mek field; sealed
        // blobs are not cached.
        if (mekId == null && !encrypted) {
            this.mek = mek;
        }

        return true;
    }

    /**
     * bUpdate picks UPDATE_MEK over PROVISION_MEK; for updates oldMek is expected non-null,
     * checked only when the JVM runs with assertions enabled.
     */
    public JsonMap buildProvisionRequest(byte[] mek, byte[] oldMek, boolean bUpdate, int expire, boolean encrypted, Constants.EncAlgo algo) throws CryptoException, DataFormatException, IOException {

        JsonMap req = new JsonMap();


        if (bUpdate) {
            req.putNumber("request_type", MessageTypes.UPDATE_MEK); // MEK update command
            assert oldMek != null;
        } else {
            req.putNumber("request_type", MessageTypes.PROVISION_MEK); // MEK provisioning command
        }
        req.putString("cipher_suite", serverInfo.getCipherSuite().toString());
        if (algo != null) {
            req.putValue("algorithm", algo);
        }

        // An already-encrypted mek is only base64-encoded; a raw one is sealed, together with
        // oldMek and expire, into a fresh envelope.
        if (encrypted) {
            req.putString("envelope", Utils.bytesTobase64(mek));
        } else {
            req.putString("envelope", buildEnvelope(null, mek, expire, oldMek, null, null));
        }
        req.putValue("public_key_hash", serverInfo.getPublicKeyHash());

        return req;
    }

    @Override
    public void importEncRule(String encRule) throws Exception {
        JsonObject reqObject = new JsonObject();
        reqObject.addProperty("request_type", MessageTypes.IMPORT_ENC_RULE);
        reqObject.addProperty("enc_rule", Base64.getEncoder().encodeToString(encRule.getBytes(StandardCharsets.UTF_8)));
        reqObject.addProperty("username", this.username);
        this.transport.send(reqObject.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getCurrentUsername() {
        String sqlCmd = "select current_user()";
        try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sqlCmd)) {
            rs.next();
            String ret = rs.getString(1);
            return ret.split("@")[0];
        } catch (SQLException throwables) {
            throw new RuntimeException("not able to get connection username", throwables);
        }
    }
}
