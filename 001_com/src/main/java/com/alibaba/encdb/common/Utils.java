package com.alibaba.encdb.common;

import com.alibaba.encdb.cipher.CCFlags;
import com.alibaba.encdb.crypto.ServerInfo;

import com.alibaba.encdb.exception.EncdbException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Utils {
    /**
     * checkVersion rejects an SDK version that has no entry in the minimum-version map.
     */
    private static final String SDK_VERSION = "1.2.13";

    /**
     * Key name of a column's DEK, "user|db|schema|table|column". A null or empty user, database or
     * schema reads as "default", except that a missing schema is the connection's current schema
     * when a connection is given. Without table and column it names the user's default key,
     * "user|default".
     */
    public static String buildKeyname(Connection conn, String user, String db, String schema, String tbl, String col) {
        if (tbl == null && col == null) {
            return orDefault(user) + "|default";
        }
        // Only the schema is read from the connection; a missing user or database always becomes
        // "default".
        if ((schema == null || schema.isEmpty()) && conn != null) {
            try {
                schema = conn.getSchema();
            } catch (SQLException e) {
                throw new EncdbException("db connection getSchema error", e);
            }
        }
        // e.g. (null, null, "db1", null, "t", "c") with no connection gives
        // "default|db1|default|t|c".
        return String.join("|", orDefault(user), orDefault(db), orDefault(schema), tbl, col);
    }

    /**
     * The parts of a key name, padded with nulls to at least user, db, schema, table and column.
     */
    public static String[] splitKeyname(String kname) {
        // Limit -1 keeps trailing empty parts. "u|default" splits to 2 parts and is padded to [u,
        // default, null, null, null].
        String[] parts = kname.split("\\|", -1);
        return Arrays.copyOf(parts, Math.max(parts.length, 5));
    }

    private static String orDefault(String s) {
        return s == null || s.isEmpty() ? "default" : s;
    }

    /**
     * The encrypted columns of a table and their types, read from the catalog: every column whose
     * type is named as an EncType.
     */
    public static Map<String, EncType> getTblSchema(String schemaName, String tblName, Connection dbConnection) {
        // The table and schema names compare exactly. For the encrypted types, udt_name is the
        // type's own name.
        String sql = "SELECT column_name, udt_name FROM information_schema.columns"
                + " WHERE table_schema = ? AND table_name = ? ORDER BY ordinal_position";
        Map<String, EncType> m = new LinkedHashMap<>();
        try (PreparedStatement stmt = dbConnection.prepareStatement(sql)) {
            stmt.setString(1, schemaName);
            stmt.setString(2, tblName);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // Plain types find no constant and are skipped; enc_unknown is skipped too.
                    // LinkedHashMap keeps column order.
                    EncType type = OrdinalEnum.searchEnum(EncType.class, rs.getString(2));
                    if (type != null && type != EncType.enc_unknown) {
                        m.put(rs.getString(1), type);
                    }
                }
            }
        } catch (SQLException e) {
            throw new EncdbException("get schema of table " + schemaName + "." + tblName + " failed", e);
        }
        return m;
    }

    /**
     * Decodes PostgreSQL's bytea text form, "\x" followed by hex digits.
     */
    public static byte[] pgHexStringToBytes(byte[] hexText) {
        // The first two bytes are skipped unchecked. e.g. "\x0aff" gives {0x0a, 0xff}. Odd or
        // non-hex digits throw IllegalArgumentException.
        return HexFormat.of().parseHex(new String(hexText, 2, hexText.length - 2, StandardCharsets.US_ASCII));
    }

    public static byte[] getRootKeyBytes(String hex) {
        // Either letter case is accepted. An odd number of digits throws.
        return HexFormat.of().parseHex(hex);
    }

    public static String bytesTobase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] base64ToBytes(String base64) {
        return Base64.getDecoder().decode(base64);
    }

    /**
     * The 16 bytes of a UUID, most significant first.
     */
    public static byte[] uuidStringToBytes(String uuid) {
        UUID u = UUID.fromString(uuid);
        // ByteBuffer writes big-endian, so "00112233-4455-6677-8899-aabbccddeeff" gives the bytes
        // 00 11 22 … ff.
        return ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
    }

    public static Timestamp convertMicroSecondToTimeStampNoTimeZone(long microSeconds) {
        // Microseconds since the epoch, with no zone shift. floorDiv and floorMod keep times
        // before 1970 right. For example, -1 µs becomes -1 ms and then nanos 999999000, giving one
        // microsecond before the epoch.
        Timestamp ts = new Timestamp(Math.floorDiv(microSeconds, 1000L));
        // At most 999999000, so it fits in an int. This replaces the millisecond fraction set
        // above.
        ts.setNanos((int) Math.floorMod(microSeconds, 1000000L) * 1000);
        return ts;
    }

    public static long convertTimeStampNoTimeZoneToMicroSecond(Timestamp ts) {
        // Whole seconds plus the microseconds of the nanos; 1.5 s gives 1500000. The millisecond
        // part of getTime is dropped because nanos already holds it. Sub-microsecond nanos are
        // lost.
        return Math.floorDiv(ts.getTime(), 1000L) * 1000000L + ts.getNanos() / 1000;
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static boolean checkVersion(String serverVer, String sdkVer, StringBuilder errMsg) {
        // Checks against the ServerInfo version tables.
        return checkVersion(serverVer, sdkVer, ServerInfo.sdkMinCompatibleServerVer, ServerInfo.sdkSuitableCompatibleServerVer, errMsg);
    }

    /**
     * det_type is always DET and rnd_type always RND; the other types follow the scheme.
     */
    public static CCFlags getCCFlag(EncType type, Constants.EncScheme encScheme) {
        // det_type and rnd_type ignore the scheme.
        if (type == EncType.det_type) {
            return CCFlags.DET;
        }
        if (type == EncType.rnd_type) {
            return CCFlags.RND;
        }
        return encScheme == Constants.EncScheme.RND ? CCFlags.RND : CCFlags.DET;
    }

    /**
     * False, with the reason in errMsg, when the server is older than the oldest version the SDK
     * works with (minVer) or the SDK version is unknown. A server older than the version suited
     * to the SDK (suitableVer) passes with a warning in errMsg.
     */
    public static boolean checkVersion(String serverVer, String sdkVer, Map<String, String> minVer,
                                       Map<String, String> suitableVer, StringBuilder errMsg) {
        String min = minVer.get(sdkVer);
        if (min == null) {
            errMsg.append("unknown sdk version ").append(sdkVer);
            return false;
        }
        // A null server version always fails.
        if (serverVer == null || compareVersion(serverVer, min) < 0) {
            errMsg.append("server version ").append(serverVer).append(" is older than ").append(min)
                    .append(", the oldest that sdk version ").append(sdkVer).append(" works with");
            return false;
        }
        String suitable = suitableVer.get(sdkVer);
        // Without a suitable-version entry no warning is written.
        if (suitable != null && compareVersion(serverVer, suitable) < 0) {
            errMsg.append("warning: server version ").append(serverVer).append(" is older than ").append(suitable)
                    .append(", the version suited to sdk version ").append(sdkVer);
        }
        // True may still leave a warning in errMsg.
        return true;
    }

    /**
     * Compares dotted versions part by part as numbers; a missing part counts as 0.
     */
    static int compareVersion(String a, String b) {
        // A non-numeric part throws NumberFormatException. "1.2" equals "1.2.0", and "1.10" is
        // newer than "1.9".
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
