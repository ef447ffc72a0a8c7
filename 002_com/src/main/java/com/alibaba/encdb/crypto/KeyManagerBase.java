package com.alibaba.encdb.crypto;

import com.alibaba.encdb.KeyManager;
import com.alibaba.encdb.cipher.CcFlags;
import com.alibaba.encdb.cipher.CipherContext;
import com.alibaba.encdb.cipher.CipherSuite;
import com.alibaba.encdb.cipher.Policy;
import com.alibaba.encdb.common.Constants;
import com.alibaba.encdb.common.HMAC;
import com.alibaba.encdb.common.Utils;
import com.alibaba.encdb.exception.NotImplementedException;
import com.alibaba.encdb.json.JsonArray;
import com.alibaba.encdb.json.JsonMap;
import com.alibaba.encdb.json.JsonUtils;

import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.zip.DataFormatException;

import org.bouncycastle.crypto.CryptoException;

/**
 * Base key manager that holds the MEK and cipher suite. Operations that touch storage throw
 * NotImplementedException here and are meant to be overridden.
 */
public class KeyManagerBase implements KeyManager {
    protected CipherSuite cipherSuite;
    protected byte[] mek;

    public void setCipherSuite(CipherSuite cipherSuite){
        this.cipherSuite = cipherSuite;
    }

    public byte[] getMek() {
        return mek;
    }

    void setMek(byte[] mek){
        this.mek = mek;
    }

    public KeyManagerBase(byte[] mek, CipherSuite cipherSuite){
        this.mek = mek;
        this.cipherSuite = cipherSuite;
    }

    public String getCurrentUsername(){
        throw new NotImplementedException("KeyManagerBase.getCurrentUsername should never be used");
    }

    @Deprecated
    protected void insertMekAuthEntry(long mekId, String username, String cipherSuite, String puk) throws SQLException{
        throw new NotImplementedException("KeyManagerBase.insertMekAuthEntry should never be used");
    }

    public synchronized long insertDekEntry(String kname, long mekId,
                                            byte[] newDekBytes, CipherContext cc) throws SQLException, CryptoException, NoSuchAlgorithmException{
        throw new NotImplementedException("KeyManagerBase.insertDekEntry should never be used");
    }

    public JsonMap allocateDekEntry(long mekId) throws SQLException{
        throw new NotImplementedException("KeyManagerBase.allocateDekEntry should never be used");
    }

    /**
     * With isNullable false, the only check is an assert, so with assertions off a null array
     * throws NullPointerException at get. With isNullable true, a null array returns null. In both
     * cases only the first element is returned.
     */
    protected JsonMap parseEntry(String s, boolean isNullable){
        JsonArray objects = JsonUtils.parseArray(s);
        if(!isNullable){
            assert(objects != null && objects.size() == 1);
        }else if(objects == null){
            return null;
        }
        return objects.get(0);
    }

    /**
     * Group auth is the Base64 HMAC of data, keyed with the MEK, using the suite's hash algorithm.
     * Any other hash algorithm yields an empty string, not an error.
     */
    protected String computeGroupAuth(byte[] data) {
        String gAuth = "";
        switch (cipherSuite.getHashAlgo()) {
            case SM3:
                gAuth = Utils.bytesTobase64(HMAC.hmacSm3(mek, data));
                break;
            case SHA256:
                gAuth = Utils.bytesTobase64(HMAC.hmacSha256(mek, data));
                break;
            default:
                break;
        }
        return gAuth;
    }

    public boolean getCipherCtxByCid(long mekId, long cid, CipherContext cc){
        throw new NotImplementedException("KeyManagerBase.getCipherCtxByCid should never be used");
    }

    public boolean provisionOrUpdateMek(Long mekid, byte[] mek, byte[] oldMek,
                                        boolean bUpdate, Constants.Stateless expire, boolean encrypted) throws Exception {
        throw new NotImplementedException("KeyManagerBase.provisionOrUpdateMek should never be used");
    }

    public boolean getCipherCtxByKName(String kname, CipherContext cc, boolean decryptDek){
        throw new NotImplementedException("KeyManagerBase.getCipherCtxByKName should never be used");
    }

    /**
     * Fills the cipher context from a DEK entry and optionally decrypts the DEK with the MEK.
     */
    protected boolean fillCipherCtx(CipherContext cc, JsonMap obj, boolean decryptDek) throws DataFormatException, NoSuchAlgorithmException {
        // A null entry returns false and leaves cc untouched.
        if(obj == null){
            return false;
        }
        // Every field must be present in the entry; these getters read from it directly.
        cc.algorithm = Constants.EncAlgo.from(obj.getInt("algorithm"));
        cc.flags = CcFlags.parse(obj.getInt("flags"));
        cc.policy = Policy.parse(obj.getInt("policy"));
        cc.ctxId = obj.getLong("ctxid");
        cc.dekId = obj.getLong("dekid");
        cc.mekId = obj.getLong("mekid");
        cc.encryptedDek = obj.getString("encrypted_dek");
        cc.groupId = obj.getString("groupid");
        cc.groupAuth = obj.getString("group_auth");
        cc.rotated = obj.getLong("rotated");

        // Decryption uses this manager's MEK, so the entry's mekid is expected to refer to that
        // same key.
        if (decryptDek){
            cc.decryptDek(cipherSuite, mek);
        }
        return true;
    }

    long getMekAuthEntry(String username){
        throw new NotImplementedException("KeyManagerBase.getMekAuthEntry should never be used");
    }

    public void importDekEntry(CipherContext cc){
        throw new NotImplementedException("KeyManagerBase.importDekEntry should never be used");
    }

    public boolean genDekEntry(String kName, long mekId, CipherContext cc, boolean decryptDek){
        throw new NotImplementedException("KeyManagerBase.genDekEntry should never be used");
    }

    public void importEncRule(String encRule) throws Exception {
        throw new NotImplementedException("KeyManagerBase.importEncRule should never be used");
    }

}
