/*
 * Tests DCAP remote attestation of the database's enclave through a local SPS gRPC server that
 * verifies quotes. Setup reads the attestation public key from the database, writes it to a PEM
 * file for the SPS, starts the SPS on a free port and builds one MEK-less SDK that all tests
 * share. Each test makes its DcapRemoteAttestation through ra(), which points it at the loopback
 * SPS. The tests cover success, a refused second MEK, tampered or unbound quotes, an unreachable
 * SPS and a TEE type without DCAP. Importing a MEK changes enclave state that later calls on the
 * same database see.
 */
package com.alibaba.encdb.ra2;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.encdb.Cryptor;
import com.alibaba.encdb.EncdbSDK;
import com.alibaba.encdb.KeyManager;
import com.alibaba.encdb.common.Constants;
import com.alibaba.encdb.common.TeeType;
import com.alibaba.encdb.crypto.EncdbSDKBuilder;
import com.alibaba.encdb.exception.EncdbException;
import com.alibaba.encdb.json.JsonMap;
import com.alibaba.encdb.ra2.exception.RaException;

import io.grpc.Server;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.sps.SpsServer;

/** Job 15: DCAP attestation of the enclave stand-in through the SPS stand-in. */
class DcapRemoteAttestationTest {
    /**
     * Connection, SDK and SPS server are shared by every test and closed in stop().
     */
    static Connection conn;
    static EncdbSDK sdk;
    static Server sps;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        String port = System.getenv().getOrDefault("ENCDB_PG_PORT", "54329");
        conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + port + "/encdb", "encdb", "encdb");
        Path pem = dir.resolve("attestation_pub.pem");
        // The function's text is written unchanged to the PEM file the SPS starts with, so the SPS
        // checks quotes against the database's own attestation key.
        try (ResultSet rs = conn.createStatement().executeQuery("select encdb_attestation_public_key()")) {
            rs.next();
            Files.writeString(pem, rs.getString(1));
        }
        // Port 0 lets the server choose a free port, read back later with sps.getPort().
        sps = SpsServer.start(0, pem.toString());
        sdk = EncdbSDKBuilder.newInstance().setDbConnection(conn).build();
    }

    @AfterAll
    static void stop() throws Exception {
        sps.shutdownNow();
        conn.close();
    }

    /**
     * Quote-only tests pass null for crypto.
     */
    static DcapRemoteAttestation ra(EncdbSDK crypto, int spsPort) {
        DcapRemoteAttestation ra = DcapRemoteAttestation.newInstance();
        ra.setCrypto(crypto);
        ra.setSpsAddr(InetAddress.getLoopbackAddress().getHostAddress());
        ra.setSpsPort(spsPort);
        return ra;
    }

    /**
     * A 16-byte MEK with every byte set to fill.
     */
    static byte[] mek(int fill) {
        byte[] mek = new byte[16];
        Arrays.fill(mek, (byte) fill);
        return mek;
    }

    /**
     * Fetches fresh evidence from the enclave and returns its base64 quote field.
     */
    static String enclaveQuote() {
        return sdk.getKeyManager().getEnclavePublicKey("1", "test").getString("QuoteBase64");
    }

    @Test
    void attestsTheEnclaveThenImportsTheMek() throws Exception {
        assertTrue(ra(sdk, sps.getPort()).doRemoteAttestationWithoutMek());
        assertTrue(ra(sdk, sps.getPort()).doRemoteAttestationWithMek(mek(1)));
        // the MEK reached the enclave, which now refuses another one
        assertThrows(EncdbException.class, () -> ra(sdk, sps.getPort()).doRemoteAttestationWithMek(mek(2)));
    }

    @Test
    void verifiesAQuoteFromBase64OrFile(@TempDir Path dir) throws Exception {
        String quote = enclaveQuote();
        assertTrue(ra(null, sps.getPort()).doRemoteAttestationForTestB(quote));
        Path file = Files.write(dir.resolve("quote.bin"), Base64.getDecoder().decode(quote));
        // The file entry point reports success only on standard output, so output is captured and
        // System.out restored in finally even if the call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            ra(null, sps.getPort()).doRemoteAttestationWithoutMekForTest(file.toString());
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("qv success"), printed.toString());
    }

    @Test
    void tamperedQuoteIsRejected() {
        byte[] quote = Base64.getDecoder().decode(enclaveQuote());
        quote[48 + 320] ^= 1; // report_data
        // Flipping one bit breaks the quote signature, and the SPS's message must appear inside
        // the RaException text.
        RaException e = assertThrows(RaException.class,
                () -> ra(null, sps.getPort()).doRemoteAttestationForTestB(Base64.getEncoder().encodeToString(quote)));
        assertTrue(e.getMessage().contains("Error in quote verification:[quote 0: bad signature]"), e.getMessage());
    }

    @Test
    void spsNotRunningFailsTheAttestation() throws Exception {
        // Binds a free port and closes it at once, leaving a port with no listener, so the gRPC
        // call fails with UNAVAILABLE.
        int closed;
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        RaException e = assertThrows(RaException.class, () -> ra(sdk, closed).doRemoteAttestationWithMek(mek(1)));
        assertTrue(e.getMessage().contains("RPC failed:Status{code=UNAVAILABLE"), e.getMessage());
    }

    @Test
    void aTeeWithoutDcapIsRefusedBeforeTheSps() {
        // an SGX1 (EPID) back end has no DCAP quote: the key manager yields no SGX-DCAP evidence
        EncdbSDK epid = EncdbSDKBuilder.newInstance().setSdkMode(Constants.SDKMode.Offline)
                .setMek(mek(1)).setTeeType(TeeType.IntelSGX).build();
        // Offline mode needs no connection; the message must end with the unsupported-TEE text.
        EncdbException e = assertThrows(EncdbException.class, () -> ra(epid, sps.getPort()).doRemoteAttestationWithoutMek());
        assertTrue(e.getMessage().endsWith("backend teeType=IntelSGX not supported"), e.getMessage());
    }

    @Test
    void aQuoteNotBoundToTheReturnedKeyIsRefused() throws Exception {
        JsonMap evidence = sdk.getKeyManager().getEnclavePublicKey("1", "dcapRemoteAttestation");
        String port = System.getenv().getOrDefault("ENCDB_PG_PORT", "54329");
        try (Connection mock = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + port + "/encdb_mock", "encdb", "encdb")) {
            // the key of another enclave, the encdb_mock one, alongside this enclave's valid quote
            JsonMap other = EncdbSDKBuilder.newInstance().setDbConnection(mock).build().getKeyManager()
                    .getEnclavePublicKey("1", "dcapRemoteAttestation").getObject("PlatformPublicKey");
            // Puts the other database's enclave key into this enclave's evidence, so the quote is
            // valid but not bound to the key returned with it.
            evidence.putObject("PlatformPublicKey", other);
        }
        // The anonymous KeyManager and EncdbSDK return only this fixed evidence; getCryptor
        // returns null, and the attempt must still end in an RaException.
        KeyManager keys = new KeyManager() {
            @Override
            public JsonMap getEnclavePublicKey(String requestId, String userData) {
                return evidence;
            }
        };
        EncdbSDK swapped = new EncdbSDK() {
            public Cryptor getCryptor() {
                return null;
            }

            public KeyManager getKeyManager() {
                return keys;
            }
        };
        assertThrows(RaException.class, () -> ra(swapped, sps.getPort()).doRemoteAttestationWithoutMek());
    }
}
