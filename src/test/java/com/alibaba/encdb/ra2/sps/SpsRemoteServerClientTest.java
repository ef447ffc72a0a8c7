/*
 * Tests SpsRemoteServerClient against a local SPS gRPC server that trusts a key pair made for this
 * class. Setup generates a P-256 key, writes its public half as a PEM file and starts the SPS on a
 * free port. quote() signs a synthetic quote with the private half, so the server accepts it
 * unless its bytes are changed. Each verify call opens a client and shuts it down in finally,
 * covering a good quote, a tampered one and a closed port.
 */
package com.alibaba.encdb.ra2.sps;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.encdb.ra2.exception.RaException;
import com.google.protobuf.ByteString;
import io.grpc.Server;
import io.grpc.sps.quoteverification.QuoteVerificationReply;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.sps.SpsServer;

class SpsRemoteServerClientTest {
    /**
     * Loopback address as text, the host every client connects to.
     */
    static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();
    static KeyPair attestationKey;
    static Server sps;

    @BeforeAll
    static void startSps(@TempDir Path dir) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        attestationKey = g.generateKeyPair();
        Path pem = dir.resolve("attestation_pub.pem");
        Files.writeString(pem, "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(attestationKey.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n");
        sps = SpsServer.start(0, pem.toString());
    }

    @AfterAll
    static void stopSps() {
        sps.shutdownNow();
    }

    /** A DCAP-shaped quote signed by the attestation key (layout in SpsServer). */
    static byte[] quote() throws Exception {
        // The first 432 bytes are signed: two little-endian shorts 3 and 2, zeros up to offset 48,
        // then each byte set to its own index truncated to 8 bits.
        byte[] signed = new byte[432];
        ByteBuffer.wrap(signed).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 3).putShort((short) 2);
        for (int i = 48; i < signed.length; i++) signed[i] = (byte) i;
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(attestationKey.getPrivate());
        s.update(signed);
        byte[] sig = s.sign();
        // Appends a 4-byte little-endian signature length at offset 432, then the DER signature,
        // whose length varies, so the buffer is sized 436 plus that length.
        return ByteBuffer.allocate(436 + sig.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(signed).putInt(sig.length).put(sig).array();
    }

    static QuoteVerificationReply verify(int port, byte[] quote) throws Exception {
        SpsRemoteServerClient client = new SpsRemoteServerClient(HOST, port);
        try {
            return client.doQuoteVerification(List.of(ByteString.copyFrom(quote)));
        } finally {
            client.shutdown();
        }
    }

    @Test
    void goodQuoteVerifies() throws Exception {
        // A result of 0 means the quote verified.
        assertEquals(0, verify(sps.getPort(), quote()).getQvResult());
    }

    @Test
    void tamperedQuoteIsRejectedWithMessage() throws Exception {
        byte[] q = quote();
        q[112] ^= 1; // mr_enclave
        QuoteVerificationReply reply = verify(sps.getPort(), q);
        // The reply must carry a nonzero result and a message naming the bad signature.
        assertNotEquals(0, reply.getQvResult());
        assertTrue(reply.getResultMessage(0).contains("bad signature"), reply.getResultMessageList().toString());
    }

    @Test
    void spsNotRunningIsRpcFailed() throws Exception {
        int port;
        // Binds and releases a free port so the client hits a closed port; the copy into closed
        // gives the lambda an effectively final variable.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        int closed = port;
        RaException e = assertThrows(RaException.class, () -> verify(closed, quote()));
        assertTrue(e.getMessage().startsWith("RaException: RPC failed:Status{code=UNAVAILABLE"), e.getMessage());
    }
}
