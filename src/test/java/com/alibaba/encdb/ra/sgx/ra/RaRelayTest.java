/*
 * Runs the challenger's side of the remote-attestation exchange end to end over a database
 * connection through MsgIo and SocketTransport, then checks both classes' socket mode against a
 * loopback echo thread. attest drives the steps through a Hop callback and derives session keys
 * from the ECDH secret with AES-CMAC. It checks every reply: a forged msg2 is refused, msg3
 * carries a valid MAC and a quote bound to both public keys, and the msg4 reply is the expected
 * MAC. The steps run in the order 0, 2, 4, since each uses keys from the earlier ones.
 */
package com.alibaba.encdb.ra.sgx.ra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.encdb.ra.sgx.ra.crypto.ECDHTool;
import com.alibaba.encdb.ra.sgx.ra.crypto.SignatureTool;
import com.alibaba.encdb.ra.sgx.ra.msgio.Msg1;
import com.alibaba.encdb.ra.sgx.ra.msgio.Msg2;
import com.alibaba.encdb.ra.sgx.ra.msgio.Msg3;
import com.alibaba.encdb.ra.sgx.ra.msgio.Msg4;
import com.alibaba.encdb.ra.sgx.ra.msgio.MsgIo;
import com.alibaba.encdb.ra.sgx.ra.msgio.Quote;
import com.alibaba.encdb.st.attestation.message.SocketTransport;
import com.google.common.primitives.Bytes;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.AlgorithmParameters;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.spec.ECGenParameterSpec;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

/** Job 16, transports: the RA exchange relayed to the enclave stand-in, and the socket mode. */
class RaRelayTest {

    static final Provider BC = new BouncyCastleProvider();

    /**
     * One request-reply hop: the step number and outgoing bytes go to the enclave side and its
     * reply comes back; each transport plugs in as a lambda.
     */
    interface Hop {
        byte[] send(int step, byte[] message) throws Exception;
    }

    static byte[] rev(byte[] b) {
        byte[] r = b.clone();
        Bytes.reverse(r);
        return r;
    }

    /**
     * AES-CMAC of data under key with BouncyCastle, giving the 16-byte tag.
     */
    static byte[] cmac(byte[] key, byte[] data) {
        CMac mac = new CMac(new AESEngine());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[16];
        mac.doFinal(out, 0);
        return out;
    }

    /**
     * Derives a session key as the CMAC under kdk of byte 1, the ASCII label and three fixed
     * trailing bytes; SMK, VK and MK differ only in the label.
     */
    static byte[] derive(byte[] kdk, String label) {
        return cmac(kdk, Bytes.concat(new byte[]{1}, label.getBytes(), new byte[]{0, (byte) 0x80, 0}));
    }

    /** The challenger's side: msg1 in, msg2 out, msg3 checked, msg4 acknowledged. */
    static void attest(Hop hop) throws Exception {
        // Step 0 sends no payload and returns msg1 with the enclave's public key ga.
        Msg1 msg1 = new Msg1(hop.send(0, new byte[0]));
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC", BC);
        params.init(new ECGenParameterSpec("secp256r1"));
        ECDHTool ecdh = new ECDHTool(params);
        KeyPair b = ecdh.generateECKeyPair();
        KeyAgreement ka = KeyAgreement.getInstance("ECDH", BC);
        ka.init(b.getPrivate());
        ka.doPhase(ecdh.genECPublicKey(msg1.getGaX(), msg1.getGaY()), true);
        // The ECDH secret is byte-reversed before being MACed under a fixed 16-byte key to give
        // kdk.
        byte[] kdk = cmac(new byte[16], rev(ka.generateSecret()));
        byte[] smk = derive(kdk, "SMK");

        Msg2 msg2 = new Msg2();
        msg2.setGbX(ecdh.getPublicKeyPointX(b.getPublic()));
        msg2.setGbY(ecdh.getPublicKeyPointY(b.getPublic()));
        msg2.setSpid(new byte[16]);
        msg2.setQuoteType(new byte[]{1, 0});
        msg2.setKdfId(new byte[]{1, 0});
        byte[] sig = new SignatureTool(BC, b.getPrivate(), b.getPublic(), "SHA256withECDSA")
                .doECDSASign(Bytes.concat(msg2.getGbBigEndian(), msg1.getGaBigEndian()));
        msg2.setSignGbGaR(Arrays.copyOf(sig, 32));
        msg2.setSignGbGaS(Arrays.copyOfRange(sig, 32, 64));
        msg2.setSigRLSize(new byte[4]);
        msg2.setSigRL(new byte[0]);
        // The tag is reversed here because getBytes reverses it again, which puts the CMAC on the
        // wire in its own byte order.
        msg2.setMac(rev(cmac(smk, msg2.getA())));
        byte[] forged = msg2.getBytes();
        // Byte 150 lies in the MAC, which starts at 148 after 32 + 32 + 16 + 4 + 32 + 32 bytes;
        // the enclave side must reject this with an SQLException, and the untouched msg2 sent next
        // must still be accepted.
        forged[150] ^= 1;
        assertThrows(SQLException.class, () -> hop.send(2, forged));

        Msg3 msg3 = new Msg3(hop.send(2, msg2.getBytes()));
        // The msg3 MAC is checked under SMK over its MAC body, and its ga must equal msg1's.
        assertArrayEquals(cmac(smk, msg3.getMacBody()), msg3.getMacBigEndian());
        assertArrayEquals(msg1.getGaBigEndian(), msg3.getGaBigEndian());
        // The first 32 bytes of the quote's report data must be SHA-256 of ga, gb and VK, tying
        // the quote to this session's keys.
        byte[] bound = MessageDigest.getInstance("SHA-256").digest(
                Bytes.concat(msg1.getGaBigEndian(), msg2.getGbBigEndian(), derive(kdk, "VK")));
        assertArrayEquals(bound, Arrays.copyOf(new Quote(msg3.getQuote()).getReportBody().getReportData(), 32));

        Msg4 msg4 = new Msg4();
        msg4.setStatus(new byte[64]);
        msg4.setPlatformInfoBlob(new byte[4]);
        // The step 4 reply must be the CMAC of the msg4 bytes under MK.
        assertArrayEquals(cmac(derive(kdk, "MK"), msg4.toSend()), hop.send(4, msg4.toSend()));
    }

    @Test
    void relaysTheExchangeThroughBothTransports() throws Exception {
        // Database port from ENCDB_PG_PORT, or 54329 when it is unset.
        String port = System.getenv().getOrDefault("ENCDB_PG_PORT", "54329");
        try (Connection conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + port + "/encdb", "encdb", "encdb")) {
            MsgIo io = new MsgIo(new EncDbConnectioin(conn));
            // The database transport packages each step, sends it and unpacks the reply;
            // SocketTransport runs a second full exchange on the same connection after MsgIo is
            // closed.
            attest((step, m) -> io.unPackageMessage(io.sendRead(io.packageMessage(step, m))));
            io.close();
            SocketTransport transport = new SocketTransport(new EncDbConnectioin(conn));
            attest((step, m) -> transport.handle(transport.process(transport.handleStep(step, m))));
            transport.close();
            // msg4 ended the exchange
            assertThrows(SQLException.class, () -> io.sendRead(io.packageMessage(4, new byte[68])));
        }
    }

    @Test
    void socketModeTalksToALoopbackPeer() throws Exception {
        byte[] msg = "msg0".getBytes();
        // Port 0 picks a free port, and a backlog of 2 covers the two clients.
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            Thread peer = new Thread(() -> {
                for (int i = 0; i < 2; i++) {
                    try (Socket s = server.accept()) {
                        // Echoes the reversed bytes, then blocks on a one-byte read until the
                        // client closes, so the server side does not close before the reply is
                        // read.
                        s.getOutputStream().write(rev(s.getInputStream().readNBytes(msg.length)));
                        s.getInputStream().read();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            peer.start();
            String host = InetAddress.getLoopbackAddress().getHostAddress();
            MsgIo io = new MsgIo(host, server.getLocalPort());
            io.send(msg);
            assertArrayEquals(rev(msg), io.read());
            io.close();
            SocketTransport transport = new SocketTransport(host, server.getLocalPort());
            transport.send(msg);
            assertArrayEquals(rev(msg), transport.receive());
            transport.close();
            // A bounded join, so a stuck peer cannot hang the test.
            peer.join(5000);
        }
    }
}
