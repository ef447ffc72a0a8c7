// Stand-in for the PolarDB PostgreSQL JDBC driver's PgResultSet: the wire work is org.postgresql's.
package com.aliyun.polardb.jdbc;

import com.aliyun.polardb.core.Field;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.jooq.tools.jdbc.DefaultResultSet;
import org.postgresql.core.Oid;
import org.postgresql.util.PGbytea;

/**
 * A result of the driver: every row is read at once into rows, each value the text the server
 * sent (null for SQL NULL), with fields giving each column's type oid. The getters read rows, so
 * they see what a caller wrote there, by index and by label; bytea text ("\x...") is decoded by
 * getBytes, and the other types parse the text as the server writes it.
 */
public class PgResultSet extends DefaultResultSet {
    List<byte[][]> rows = new ArrayList<>();
    Field[] fields;
    private int row = -1;
    private boolean wasNull;

    PgResultSet(ResultSet rs, Statement statement) throws SQLException {
        super(rs, statement);
        org.postgresql.jdbc.PgResultSet pg = rs.unwrap(org.postgresql.jdbc.PgResultSet.class);
        ResultSetMetaData meta = rs.getMetaData();
        fields = new Field[meta.getColumnCount()];
        for (int j = 1; j <= fields.length; j++) {
            fields[j - 1] = new Field(meta.getColumnLabel(j), pg.getColumnOID(j));
        }
        while (rs.next()) {
            byte[][] values = new byte[fields.length][];
            for (int j = 1; j <= fields.length; j++) {
                String text = rs.getString(j);
                // Every value is stored as the text that getString returns, whatever format the
                // server sent it in, while the driver keeps the bytes as they were received.
                values[j - 1] = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
            }
            rows.add(values);
        }
    }

    @Override
    public boolean next() {
        row = Math.min(row + 1, rows.size());
        return row < rows.size();
    }

    @Override
    public boolean wasNull() {
        return wasNull;
    }

    private byte[] value(int column) throws SQLException {
        if (row < 0 || row >= rows.size()) {
            throw new SQLException("ResultSet not positioned properly, perhaps you need to call next.");
        }
        byte[] v = rows.get(row)[column - 1];
        wasNull = v == null;
        return v;
    }

    @Override
    public String getString(int column) throws SQLException {
        byte[] v = value(column);
        return v == null ? null : new String(v, StandardCharsets.UTF_8);
    }

    @Override
    public String getString(String label) throws SQLException {
        return getString(findColumn(label));
    }

    @Override
    public byte[] getBytes(int column) throws SQLException {
        byte[] v = value(column);
        return v != null && fields[column - 1].getOID() == Oid.BYTEA ? PGbytea.toBytes(v) : v;
    }

    @Override
    public byte[] getBytes(String label) throws SQLException {
        return getBytes(findColumn(label));
    }

    @Override
    public short getShort(int column) throws SQLException {
        String s = getString(column);
        return s == null ? 0 : Short.parseShort(s);
    }

    @Override
    public short getShort(String label) throws SQLException {
        return getShort(findColumn(label));
    }

    @Override
    public int getInt(int column) throws SQLException {
        String s = getString(column);
        // Integer.parseInt throws NumberFormatException for text such as "1.5" or an out-of-range
        // number, where the driver reports these cases as an SQLException.
        return s == null ? 0 : Integer.parseInt(s);
    }

    @Override
    public int getInt(String label) throws SQLException {
        return getInt(findColumn(label));
    }

    @Override
    public long getLong(int column) throws SQLException {
        String s = getString(column);
        return s == null ? 0 : Long.parseLong(s);
    }

    @Override
    public long getLong(String label) throws SQLException {
        return getLong(findColumn(label));
    }

    @Override
    public float getFloat(int column) throws SQLException {
        String s = getString(column);
        return s == null ? 0 : Float.parseFloat(s);
    }

    @Override
    public float getFloat(String label) throws SQLException {
        return getFloat(findColumn(label));
    }

    @Override
    public double getDouble(int column) throws SQLException {
        String s = getString(column);
        return s == null ? 0 : Double.parseDouble(s);
    }

    @Override
    public double getDouble(String label) throws SQLException {
        return getDouble(findColumn(label));
    }

    @Override
    public BigDecimal getBigDecimal(int column) throws SQLException {
        String s = getString(column);
        return s == null ? null : new BigDecimal(s);
    }

    @Override
    public BigDecimal getBigDecimal(String label) throws SQLException {
        return getBigDecimal(findColumn(label));
    }

    @Override
    public boolean getBoolean(int column) throws SQLException {
        String s = getString(column);
        // Any other text, such as "yes" or "on", gives false here, while the driver reads those as
        // true and throws on text it does not recognise.
        return "t".equals(s) || "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    @Override
    public boolean getBoolean(String label) throws SQLException {
        return getBoolean(findColumn(label));
    }

    @Override
    public Date getDate(int column) throws SQLException {
        String s = getString(column);
        return s == null ? null : Date.valueOf(s);
    }

    @Override
    public Date getDate(String label) throws SQLException {
        return getDate(findColumn(label));
    }

    @Override
    public Time getTime(int column) throws SQLException {
        String s = getString(column);
        return s == null ? null : Time.valueOf(s);
    }

    @Override
    public Time getTime(String label) throws SQLException {
        return getTime(findColumn(label));
    }

    @Override
    public Timestamp getTimestamp(int column) throws SQLException {
        String s = getString(column);
        // Timestamp.valueOf throws IllegalArgumentException on text with a zone offset or on
        // "infinity", both of which the driver parses.
        return s == null ? null : Timestamp.valueOf(s);
    }

    @Override
    public Timestamp getTimestamp(String label) throws SQLException {
        return getTimestamp(findColumn(label));
    }
}
