/*
 * Binds parameters whose server-reported type is an encrypted type as ciphertext bytes produced by
 * EncPgConnection.encrypt, and binds every other parameter as the parent class does. The type of
 * each parameter is read lazily from ParameterMetaData on the first setter call. The EncType of
 * each encrypted index is cached in paramIdxTypeMap, which setEncryptedBytes then reads. Result
 * sets returned by getResultSet and getSingleResultSet are decrypted in place by the connection
 * before they are returned.
 */
package com.aliyun.polardb.jdbc;

import com.alibaba.encdb.common.EncType;

import java.math.BigDecimal;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EncPgPreparedStatement extends PgPreparedStatement {
    private final EncPgConnection conn;

    private ParameterMetaData metaData;
    /**
     * Holds only the indices found to be encrypted. An index of a plain type is not stored, so its
     * type name is read from the metadata again on each setter call.
     */
    private final Map<Integer, EncType> paramIdxTypeMap;


    EncPgPreparedStatement(PgConnection connection, String sql, int rsType, int rsConcurrency, int rsHoldability) throws SQLException {
        super(connection, sql, rsType, rsConcurrency, rsHoldability);

        this.conn = (EncPgConnection) connection;
        this.paramIdxTypeMap = new HashMap<>();
    }


    @Override
    protected ResultSet getSingleResultSet() throws SQLException {
        // Takes the parent's getResultSet rather than its getSingleResultSet, then decrypts it.
        PgResultSet rs = (PgResultSet) super.getResultSet();
        conn.decryptResultSet(rs);
        return rs;
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        PgResultSet rs = (PgResultSet) super.getResultSet();
        conn.decryptResultSet(rs);
        return rs;
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        // isEncType runs before the mode check, so it fills paramIdxTypeMap before
        // setEncryptedBytes reads from it. It also fetches parameter metadata even when the mode
        // will not encrypt.
        if (isEncType(parameterIndex) && conn.encryptForPreparedStatement()) {
            setEncryptedBytes(parameterIndex, x);
        } else {
            super.setInt(parameterIndex, x);
        }
    }

    /**
     * For example, a type name "ENC_INT4" becomes "enc_int4" and maps to EncType.enc_int4. A name
     * that starts with "enc_" but matches no EncType constant makes valueOf throw
     * IllegalArgumentException.
     */
    private boolean isEncType(int i) throws SQLException {
        if (metaData == null) {
            metaData = getParameterMetaData();
        }

        if (paramIdxTypeMap.containsKey(i)) {
            return true;
        }

        String type = metaData.getParameterTypeName(i);
        type = type.toLowerCase(Locale.ROOT);
        boolean encType = type.startsWith("enc_")
                || type.equalsIgnoreCase("det_type")
                || type.equalsIgnoreCase("rnd_type");

        if (encType) {
            paramIdxTypeMap.put(i, EncType.valueOf(type));
        }

        return encType;
    }

    private void setEncryptedBytes(int parameterIndex, Object x) throws SQLException {
        checkClosed();
        // The ciphertext replaces the plain value and is bound with setBytes, so the parameter is
        // sent to the server as bytes.
        byte[] encryptedBytes = conn.encrypt(preparedQuery.key, parameterIndex, paramIdxTypeMap.get(parameterIndex), x);
        super.setBytes(parameterIndex, encryptedBytes);
    }


    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
        if (isEncType(parameterIndex) && conn.encryptForPreparedStatement()) {
            setEncryptedBytes(parameterIndex, x);
        } else {
            super.setFloat(parameterIndex, x);
        }
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        if (isEncType(parameterIndex) && conn.encryptForPreparedStatement()) {
            setEncryptedBytes(parameterIndex, x);
        } else {
            super.setString(parameterIndex, x);
        }
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        if (isEncType(parameterIndex) && conn.encryptForPreparedStatement()) {
            setEncryptedBytes(parameterIndex, x);
        } else {
            super.setLong(parameterIndex, x);
        }
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        if (isEncType(parameterIndex) && conn.encryptForPreparedStatement()) {
            setEncryptedBytes(parameterIndex, x);
        } else {
            super.setDouble(parameterIndex, x);
        }
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        if (isEncType(parameterIndex) && conn.encryptForPreparedStatement()) {
            setEncryptedBytes(parameterIndex, x);
        } else {
            super.setBigDecimal(parameterIndex, x);
        }
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        if (isEncType(parameterIndex) && conn.encryptForPreparedStatement()) {
            setEncryptedBytes(parameterIndex, x);
        } else {
            super.setTimestamp(parameterIndex, x);
        }
    }

}
