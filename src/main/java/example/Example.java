package example;

import com.alibaba.encdb.Cryptor;
import com.alibaba.encdb.common.EncType;
import com.alibaba.encdb.crypto.EncdbSDKBuilder;
import com.aliyun.polardb.jdbc.EncPgConnection;
import com.aliyun.polardb.util.HostSpec;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * The short example: against the encrypted database stand-in (stubs/server/start.sh), builds an
 * SDK, provisions a master key and encrypts and decrypts a value; then opens an EncPgConnection as
 * the JDBC driver would, inserts through a prepared statement and reads the plaintext back.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String host = "127.0.0.1";
        // ENCDB_PG_PORT sets the port; 54329 is used when it is not set.
        int port = Integer.parseInt(System.getenv().getOrDefault("ENCDB_PG_PORT", "54329"));
        String url = "jdbc:postgresql://" + host + ":" + port + "/encdb";
        // This 16-byte master key is used again by initAutoCrypto below, so both parts run under
        // the same master key.
        byte[] mek = "0123456789abcdef".getBytes();
        try (Connection conn = DriverManager.getConnection(url, "example", "encdb")) {
            Cryptor cryptor = EncdbSDKBuilder.newInstance().setDbConnection(conn).setMek(mek).build().getCryptor();
            // Encrypts 4200 as enc_int4 for column salary of table example; decryptInt should
            // print 4200 again.
            byte[] cipher = cryptor.encrypt("example", "salary", EncType.enc_int4, 4200);
            System.out.println("enc_int4 ciphertext: " + cipher.length + " bytes");
            System.out.println("decrypted: " + cryptor.decryptInt(cipher));
        }

        // The host's part: the driver constructs the connection from the parsed URL.
        Properties info = new Properties();
        info.setProperty("password", "encdb");
        // The password goes in info, while the user and database are passed as separate arguments.
        try (EncPgConnection conn = new EncPgConnection(new HostSpec[] {new HostSpec(host, port)}, "example", "encdb", info, url);
                Statement st = conn.createStatement()) {
            // Called before any statement runs, so the insert below is encrypted and the select is
            // decrypted.
            conn.initAutoCrypto(mek, null, null, null);
            // The timestamp suffix gives each run its own table.
            String table = "example_" + System.currentTimeMillis();
            st.execute("CREATE TABLE " + table + " (name text, salary enc_int4)");
            try {
                try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + table + " VALUES (?, ?)")) {
                    ps.setString(1, "alice");
                    ps.setInt(2, 5100);
                    ps.executeUpdate();
                }
                try (ResultSet rs = st.executeQuery("SELECT name, salary FROM " + table)) {
                    while (rs.next()) {
                        System.out.println("read through EncPgConnection: " + rs.getString(1) + " earns " + rs.getInt(2));
                    }
                }
            } finally {
                // In a finally block, so the table is dropped even if the insert or select fails.
                st.execute("DROP TABLE " + table);
            }
        }
    }
}
