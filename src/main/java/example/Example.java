package example;

import com.alibaba.encdb.Cryptor;
import com.alibaba.encdb.common.EncType;
import com.alibaba.encdb.crypto.EncdbSDKBuilder;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * The short example: against the encrypted database stand-in (stubs/server/start.sh), builds an
 * SDK, provisions a master key and encrypts and decrypts a value.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String url = "jdbc:postgresql://127.0.0.1:" + System.getenv().getOrDefault("ENCDB_PG_PORT", "54329") + "/encdb";
        byte[] mek = "0123456789abcdef".getBytes();
        try (Connection conn = DriverManager.getConnection(url, "example", "encdb")) {
            Cryptor cryptor = EncdbSDKBuilder.newInstance().setDbConnection(conn).setMek(mek).build().getCryptor();
            byte[] cipher = cryptor.encrypt("example", "salary", EncType.enc_int4, 4200);
            System.out.println("enc_int4 ciphertext: " + cipher.length + " bytes");
            System.out.println("decrypted: " + cryptor.decryptInt(cipher));
        }
    }
}
