/*
 * Stores and reads encryption key entries through database-side encdb_ functions, each of which
 * answers with a JSON array holding one object that getSingleObjectOrNull unpacks. The MEK and
 * cipher suite held here are shared by the key steps: the MEK encrypts each new DEK and keys the
 * group-auth HMAC, and the suite picks the symmetric and hash algorithms. Creating a DEK runs
 * allocateDekEntry, then encryption bound to the returned id, then computeGAuth, then the insert,
 * which yields a context id. Lookups by id or by name copy the stored entry into the caller's
 * CipherContext and can decrypt its DEK with the same MEK.
 */
package com.alibaba.encdb.crypto;

import com.alibaba.encdb.KeyManager;
import com.alibaba.encdb.cipher.CCFlags;
import com.alibaba.encdb.cipher.CipherContext;
import com.alibaba.encdb.cipher.CipherDek;
import com.alibaba.encdb.cipher.CipherSuite;
import com.alibaba.encdb.cipher.Policy;
import com.alibaba.encdb.common.Constants;
import com.alibaba.encdb.common.HMAC;
import com.alibaba.encdb.common.Utils;
import com.alibaba.encdb.exception.EncdbException;
import com.alibaba.encdb.exception.NotImplementedException;
import com.alibaba.encdb.json.JsonArray;
import com.alibaba.encdb.json.JsonMap;
import com.alibaba.encdb.json.JsonUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.zip.DataFormatException;

import org.bouncycastle.crypto.CryptoException;

public class KeyManagerBase implements KeyManager {
    /**
     * Null when built by the two-argument constructor, and every method that runs SQL dereferences
     * it.
     */
    protected final Connection dbConnection;
    protected CipherSuite cipherSuite;
    /**
     * Master key, read when a DEK is encrypted, when group auth is computed and when a stored DEK
     * is decrypted, so it must be set before any of those.
     */
    protected byte[] mek;

    public void setCipherSuite(CipherSuite cipherSuite) {
        this.cipherSuite = cipherSuite;
    }

    public byte[] getMek() {
        return mek;
    }

    void setMek(byte[] mek) {
        this.mek = mek;
    }

    /**
     * Same effect as setCipherSuite; replacing the suite changes the algorithms used by later
     * encrypt, HMAC and decrypt calls.
     */
    public void initCipherSuite(CipherSuite cipherSuite) {
        setCipherSuite(cipherSuite);
    }

    /**
     * Without a connection, only the methods that run no SQL, such as computeGAuth, can be used.
     */
    public KeyManagerBase(byte[] mek, CipherSuite cipherSuite) {
        this(null, mek, cipherSuite);
    }

    public KeyManagerBase(Connection dbConnection, byte[] mek, CipherSuite cipherSuite) {
        this.dbConnection = dbConnection;
        this.mek = mek;
        this.cipherSuite = cipherSuite;
    }

    protected void insertMekAuthEntry(long mekId, String username, String cipher_suite, String puk) throws SQLException {
        String MEK_AUTH_TABLE = "encdb_internal_mek_auth_table";

        // The table's schema comes from JDBC metadata so the insert can qualify the table name;
        // the first matching row is used, and no row at all means the encdb extension objects are
        // absent.
        DatabaseMetaData databaseMetaData = dbConnection.getMetaData();
        String schema;
        try (ResultSet resultSet = databaseMetaData.getTables(null, null, MEK_AUTH_TABLE, new String[] {"TABLE"})) {

            if (!resultSet.next()) {
                throw new EncdbException("internal table " + MEK_AUTH_TABLE + " does not exists. possible reason, encdb extension is not created");
            }
            schema = resultSet.getString("TABLE_SCHEM");
        }
        // Schema and table names are formatted into the text, while the four values are bound as
        // parameters.
        String sqlCmd = String.format("insert into %s.%s(mekid, username, cipher_suite, public_key) values(?, ?, ?, ?)", schema, MEK_AUTH_TABLE);


        try (PreparedStatement stmt = dbConnection.prepareStatement(sqlCmd)) {

            stmt.setLong(1, mekId);
            stmt.setString(2, username);
            stmt.setString(3, cipher_suite);
            stmt.setString(4, puk);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new EncdbException("insert MEK auth entry failed", e);
        }


    }

    public String getCurrentUsername() {
        String sqlCmd = "select encdb_get_current_username()";
        try (Statement stmt = dbConnection.createStatement(); ResultSet rs = stmt.executeQuery(sqlCmd)) {
            // The function's text is parsed as a one-object JSON array and its username field is
            // read; an SQL failure becomes an unchecked exception.
            rs.next();
            String ret = rs.getString(1);
            JsonMap obj = getSingleObjectOrNull(ret, false);
            return obj.getString("username");
        } catch (SQLException e) {
            throw new RuntimeException("not able to get connection username", e);
        }
    }

    /**
     * Synchronized so that concurrent callers on one instance run allocate-then-insert one at a
     * time. The id must be allocated first, because both the DEK ciphertext and the group auth
     * bind it.
     */
    public synchronized long insertDekEntry(String kname, long mekId, byte[] newDekBytes, CipherContext cc) throws SQLException, CryptoException, NoSuchAlgorithmException {
        // alloc DEK ID
        JsonMap dekEntry = allocateDekEntry(mekId);
        assert dekEntry != null;
        long dekId = dekEntry.getLongValue("dekid");

        // create group id
        String grpId = UUID.randomUUID().toString();

        // encrypt the DEK with the MEK, bound to the DEK id
        byte[] dekCipher = CipherDek.encryptWithDekId(cipherSuite.getSymmAlgo(), mek, newDekBytes, dekId);

        // The 24 bytes are meant for the group id bytes (a UUID is 16 bytes) followed by the
        // 8-byte DEK id in little-endian order, and the HMAC over exactly this buffer is stored as
        // group_auth.
        ByteBuffer bb = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        bb.put(Utils.uuidStringToBytes(grpId));
        bb.putLong(dekId);
        String gAuth = computeGAuth(bb.array());
        // insert
        String sqlCmd = "select encdb_insert_dek_entry(?,?,?,?,?,?,?,?,?);";
        try (PreparedStatement stmt = dbConnection.prepareStatement(sqlCmd)) {
            stmt.setString(1, kname);
            stmt.setLong(2, mekId);
            stmt.setLong(3, dekId);
            // The encrypted DEK is sent as base64 text, and algorithm, policy and flags as their
            // integer codes.
            stmt.setString(4, Utils.bytesTobase64(dekCipher));
            stmt.setString(5, grpId);
            stmt.setString(6, gAuth);
            stmt.setInt(7, cc.alg.getVal());
            stmt.setInt(8, cc.policy.getVal());
            stmt.setInt(9, cc.flags.getVal());

            ResultSet rs = stmt.executeQuery();
            rs.next();

            // The insert function answers with one object whose ctxid is the id of the new
            // context.
            JsonMap ctxIdRet = getSingleObjectOrNull(rs.getString(1), false);
            assert ctxIdRet != null;
            return ctxIdRet.getLongValue("ctxid");
        } catch (SQLException e) {
            e.printStackTrace();
            throw new EncdbException("insertKeyToTable", e);
        }
    }

    /**
     * Asks the server for the next DEK id under this MEK; the single returned object carries it in
     * its dekid field.
     */
    public JsonMap allocateDekEntry(long mekId) throws SQLException {
        String sqlCmd = "select encdb_allocate_next_dek_entry(?);";
        try (PreparedStatement stmt = dbConnection.prepareStatement(sqlCmd)) {
            stmt.setLong(1, mekId);
            ResultSet rs = stmt.executeQuery();
            rs.next();

            return getSingleObjectOrNull(rs.getString(1), false);
        }
    }

    /**
     * Parses s as a JSON array and returns its first object. With isNullable false, exactly one
     * object is expected and only an assert checks it; with true, a null parse result gives null.
     */
    protected JsonMap getSingleObjectOrNull(String s, boolean isNullable) {
        JsonArray objects = JsonUtils.parseArray(s);
        if (!isNullable) {
            assert objects != null && objects.size() == 1;
        } else {
            if (objects == null)
                return null;
        }
        return objects.getJSONObject(0);
    }

    protected String computeGAuth(byte[] data) {
        String gAuth = "";
        // HMAC keyed with the MEK over data, using the suite's hash (SM3 or SHA-256), then
        // base64-encoded; any other hash algorithm leaves the empty string.
        switch (cipherSuite.getHashAlgo()) {
            case SM3:
                gAuth =  Utils.bytesTobase64(HMAC.signWithSM3(mek, data));
                break;
            case SHA256:
                gAuth = Utils.bytesTobase64(HMAC.signWithSHA256(mek, data));
                break;
            default:
                break;
        }
        return gAuth;
    }

    /**
     * Looks the entry up by context id and always decrypts its DEK. SQL, algorithm and format
     * errors are printed and reported as false rather than thrown.
     */
    public boolean getCipherCtxByCid(long mekId, long cid, CipherContext cc) {
        String sqlCmd = "select encdb_get_cc_entry_by_id(?);";
        try (PreparedStatement stmt = dbConnection.prepareStatement(sqlCmd)) {
            stmt.setLong(1, cid);
            ResultSet rs = stmt.executeQuery();
            rs.next();

            JsonMap ccEntry = getSingleObjectOrNull(rs.getString(1), false);
            return getCipherCtxJson(cc, ccEntry, true);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (DataFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean provisionOrUpdateMek(Long mekid, byte[] mek, byte[] oldMek, boolean bUpdate, Constants.Stateless expire, boolean encrypted) throws Exception {
        return false;
    }

    /**
     * Loads a cipher context by key name. An unknown name gives a null entry and therefore false;
     * SQL errors and a stored DEK that cannot be decrypted are rethrown.
     */
    public boolean getCipherCtxByKName(String kname, CipherContext cc, boolean decryptDek) {
        String sqlCmd = "select encdb_get_cc_entry_by_name(?);";
        try (PreparedStatement stmt = dbConnection.prepareStatement(sqlCmd)) {
            stmt.setString(1, kname);
            ResultSet rs = stmt.executeQuery();
            rs.next();

            JsonMap obj = getSingleObjectOrNull(rs.getString(1), true);
            return getCipherCtxJson(cc, obj, decryptDek);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new EncdbException("getDEKByKName", e);
        } catch (NoSuchAlgorithmException e) {
            throw new EncdbException("getDEKByKName", e);
        } catch (DataFormatException e) {
            throw new EncdbException("getDEKByKName", e);
        }
    }

    /**
     * Writes the stored entry's fields into cc in place, so the caller's context is overwritten
     * field by field; a null obj leaves cc untouched and returns false.
     */
    protected boolean getCipherCtxJson(CipherContext cc, JsonMap obj, boolean decryptDek) throws DataFormatException, NoSuchAlgorithmException {
        if (obj == null)
            return false;

        cc.alg = Constants.EncAlgo.from(obj.getIntValue("algorithm"));
        cc.flags = CCFlags.from(obj.getIntValue("flags"));
        cc.policy = Policy.from(obj.getIntValue("policy"));
        cc.cid = obj.getLongValue("ctxid");
        cc.dekId = obj.getLongValue("dekid");
        cc.mekId = obj.getLongValue("mekid");
        cc.encryptedDek = obj.getString("encrypted_dek");
        cc.grpId = obj.getString("groupid");
        cc.gAuth = obj.getString("group_auth");
        cc.rotated = obj.getLongValue("rotated");
        // Decryption uses the current cipherSuite and mek, so both must match the ones the DEK was
        // encrypted with.
        if (decryptDek) {
            cc.decryptAndStoreDek(cipherSuite, mek);
        }

        return true;
    }

    /**
     * Returns the server's current MEK id, or registers a new one when none exists; username is
     * used only for that new row.
     */
    long getMekAuthEntry(String username) {
        String sqlCmd = "SELECT encdb_get_current_mek_id()";
        try (PreparedStatement stmt = dbConnection.prepareStatement(sqlCmd)) {

            ResultSet rs = stmt.executeQuery();
            rs.next();
            JsonMap mekIdEntry = getSingleObjectOrNull(rs.getString(1), true);
            if (mekIdEntry == null) {
                // no MEK registered yet: register a new random MEK id for this user
                SecureRandom rand = new SecureRandom();
                // The new id can be any 64-bit value, negatives included; its row records the
                // suite's string form and an empty public key.
                long mekId = rand.nextLong();
                insertMekAuthEntry(mekId, username, cipherSuite.toString(), "");
                return mekId;
            } else {
                return mekIdEntry.getLongValue("mekid");
            }
        } catch (SQLException e) {
            throw new EncdbException("Send/recv message via '" + sqlCmd + "' fail.", e);
        }
    }

    public void importDekEntry(CipherContext cc) {
        String sqlCmd = "SELECT encdb_import_dek_entry(?)";
        try (PreparedStatement stmt = dbConnection.prepareStatement(sqlCmd)) {
            // The whole context is sent to the import function as one JSON string.
            JsonMap ccJson = cc.toJsonObject();
            stmt.setString(1, ccJson.toJSONString());
            ResultSet rs = stmt.executeQuery();
            rs.next();
            JsonMap importEntry = getSingleObjectOrNull(rs.getString(1), true);
            if (importEntry == null) {
                SecureRandom rand = new SecureRandom();
                rand.nextLong();
            }
        } catch (SQLException e) {
            throw new EncdbException("Send/recv message via '" + sqlCmd + "' fail.", e);
        }
    }

    public boolean genDekEntry(String kName, long mekId, CipherContext cc, boolean decryptDek) {
        return false;
    }

    /**
     * Same as getSingleObjectOrNull, with the same nullable rule.
     */
    protected JsonMap parseEntry(String s, boolean isNullable) {
        return getSingleObjectOrNull(s, isNullable);
    }

    protected String computeGroupAuth(byte[] data) {
        return computeGAuth(data);
    }

    protected boolean fillCipherCtx(CipherContext cc, JsonMap obj, boolean decryptDek) throws DataFormatException, NoSuchAlgorithmException {
        return getCipherCtxJson(cc, obj, decryptDek);
    }

    /**
     * Throws on every call, and updateAclList forwards to it, so both fail unless a subclass
     * overrides importEncRule.
     */
    public void importEncRule(String encRule) throws Exception {
        throw new NotImplementedException("KeyManagerBase.importEncRule should never be used");
    }

    public void updateAclList(String encRule) throws Exception {
        importEncRule(encRule);
    }
}
