/*
 * Declares the key-management calls an SDK exposes: users and certificates, BCL issue and revoke,
 * TEE type, enclave key and quote checks, DEK and key-name lookups, and MEK and DEK import and
 * update. Each overload is its own default, so overriding one arity leaves the others throwing,
 * and a caller must use the variant its implementation overrides. NotImplementedException is
 * thrown from methods that declare no checked exceptions, so it is unchecked and reaches callers
 * without a throws clause. The results are JsonArray for DEK lookups, JsonMap for attestation,
 * String for key names and BCLs, and mostly boolean for imports.
 */
package com.alibaba.encdb;

import com.alibaba.encdb.cipher.CCFlags;
import com.alibaba.encdb.cipher.Policy;
import com.alibaba.encdb.common.Constants;
import com.alibaba.encdb.common.TeeType;
import com.alibaba.encdb.exception.NotImplementedException;
import com.alibaba.encdb.json.JsonArray;
import com.alibaba.encdb.json.JsonMap;

import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.zip.DataFormatException;

/**
 * Key operations of an SDK: the MEK, DEKs and key names, attestation, certificates and BCLs.
 * Every method throws NotImplementedException unless it is overridden, so an implementation
 * supplies only the operations its back end supports.
 */
public interface KeyManager {
    /**
     * The user ids come back as a long[] for the String[] of names passed in. Nothing in the
     * interface fixes how the two arrays' lengths or orders relate.
     */
    default long[] getUserIds(String[] userName) { throw new NotImplementedException(); }

    default void registerCertificate(String privateKeyPemString, String publicKeyPemString) { throw new NotImplementedException(); }

    default List<String> getRelatedBcls(String issuerPukid, String subjectPukid) { throw new NotImplementedException(); }

    default String issueBCL(String bclBodyJsonString, String publicKeyPemString, String privateKeyPemString, boolean isIssuer) { throw new NotImplementedException(); }

    default String revokeBCL(String brlBodyJsonString, String publicKeyPemString, String privateKeyPemString) { throw new NotImplementedException(); }

    /**
     * Returns a TeeType. CipherSuite's default algorithm choice is keyed on a TeeType.
     */
    default TeeType getTeeType() { throw new NotImplementedException(); }

    default JsonMap getEnclavePublicKey(String requestId, String userData) { throw new NotImplementedException(); }

    default JsonMap verifyQuote(String quoteBase64, String userData, String enclaveData) { throw new NotImplementedException(); }

    /**
     * This overload takes schemaName and the next one does not. They are separate defaults, so
     * implementing one does not route calls to the other.
     */
    default JsonArray getOrGenerateDekByKNameAndSpecifyMekId(String userName, String dbName, String schemaName, String tblName, String colName, long mekId, Constants.EncAlgo encAlgo, Policy policy, CCFlags ccFlags) { throw new NotImplementedException(); }

    default JsonArray getOrGenerateDekByKNameAndSpecifyMekId(String userName, String dbName, String tblName, String colName, long mekId, Constants.EncAlgo encAlgo, Policy policy, CCFlags ccFlags) { throw new NotImplementedException(); }

    /**
     * The decryptDek flag is part of the signature here and in getTableDataKey. What it changes in
     * the JsonArray is left to the implementation.
     */
    default JsonArray getOrGenerateTableDataKey(String tblName, boolean decryptDek) { throw new NotImplementedException(); }

    default JsonArray getOrGenerateTableDataKey(String schemaName, String tblName, boolean decryptDek) { throw new NotImplementedException(); }

    default String keynameGenerate(String username, String dbname, String schemaName, String tblName, String colName) { throw new NotImplementedException(); }

    default String keynameSearch(String username, String dbname, String schemaName, String tblName, String colName, boolean recursiveSearch) { throw new NotImplementedException(); }

    default String keynameSearch(String username, String dbname, String tblName, String colName) { throw new NotImplementedException(); }

    default String dekCopyKeyname(String destKeyname, String srcKeyname) { throw new NotImplementedException(); }

    /**
     * There are three importMasterEncryptionKey arities. The shorter ones do not delegate to the
     * longer one, so each must be overridden on its own to work.
     */
    default boolean importMasterEncryptionKey(byte[] data, boolean encrypted) { throw new NotImplementedException(); }

    default boolean importMasterEncryptionKey(byte[] data, boolean encrypted, Constants.Stateless expire) { throw new NotImplementedException(); }

    default boolean importMasterEncryptionKey(Long mekid, byte[] data, boolean encrypted, Constants.Stateless expire) { throw new NotImplementedException(); }

    /**
     * The checked Exception is declared for implementations. Callers must handle it even though
     * the default throws only the unchecked NotImplementedException.
     */
    default boolean updateMasterEncryptionKey(byte[] newRootKey, byte[] oldMek) throws Exception { throw new NotImplementedException(); }

    default boolean updateMasterEncryptionKey(Long mekid, byte[] newRootKey, byte[] oldMek) throws Exception { throw new NotImplementedException(); }

    /**
     * The import overloads differ in return type: this one returns a String, and the ctxId
     * variants return boolean.
     */
    default String importTableDataKey(String schemaName, String tblName, String colName, byte[] key) { throw new NotImplementedException(); }

    default boolean importTableDataKey(String tblName, String colName, long ctxId, byte[] dek) { throw new NotImplementedException(); }

    default boolean importTableDataKey(String username, String dbname, String schemaName, String tblName, String colName, long ctxId, byte[] dek) { throw new NotImplementedException(); }

    default String getTableDataKey(String tblName, String colName) { throw new NotImplementedException(); }

    default String getTableDataKey(String tblName, String colName, boolean decryptDek) { throw new NotImplementedException(); }

    default long importForeignTableDataKey(String username, String tblName, String colName, String ccJson) { throw new NotImplementedException(); }

    /**
     * DataFormatException and NoSuchAlgorithmException are declared, the same checked exceptions
     * CipherContext.decryptAndStoreDek throws when a wrapped DEK cannot be unwrapped.
     */
    default boolean importTableDataKeyArray(JsonArray dataKey) throws DataFormatException, NoSuchAlgorithmException { throw new NotImplementedException(); }
}
