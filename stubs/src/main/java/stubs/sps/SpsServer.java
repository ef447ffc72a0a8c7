package stubs.sps;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.sps.quoteverification.QuoteVerificationReply;
import io.grpc.sps.quoteverification.QuoteVerificationRequest;
import io.grpc.sps.quoteverification.SecureDBServiceGrpc;
import io.grpc.stub.StreamObserver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Stand-in for the SPS quote-verification service, the outside gRPC server that
 * {@code ra2.sps.SpsRemoteServerClient} calls ({@code quoteverification.SecureDBService/doQuoteVerification}).
 * It checks each quote's structure and its signature by the stand-in attestation key.
 *
 * <p>Quote layout (DCAP-shaped, integers little-endian):
 * <pre>
 *   0..2      version, must be 3
 *   2..4      attestation key type, must be 2 (ECDSA P-256)
 *   4..48     rest of the 48-byte header (not checked)
 *   48..432   report body, 384 bytes (mr_enclave at 112..144, report_data at 368..432)
 *   432..436  signature length n, uint32
 *   436..     signature, exactly n bytes: ECDSA P-256 with SHA-256 (SHA256withECDSA) over
 *             bytes 0..432 (header + report body), DER-encoded, made with the attestation private key
 * </pre>
 * Reply: {@code qv_result} 0 when every quote passes; otherwise 1, with one {@code result_message}
 * per failing quote (also 1 for a request without quotes).
 *
 * <p>Settings (system property, else environment variable):
 * <ul>
 *   <li>{@code sps.port} / {@code SPS_PORT}: TCP port, default 50051, bound on the loopback address only;</li>
 *   <li>{@code sps.attestation.key} / {@code SPS_ATTESTATION_KEY}: path of the attestation public key,
 *       PEM "PUBLIC KEY" (X.509 SubjectPublicKeyInfo, P-256). Required.</li>
 * </ul>
 */
public class SpsServer extends SecureDBServiceGrpc.SecureDBServiceImplBase {
    static final int HEADER = 48, BODY = 384, SIGNED = HEADER + BODY;

    private final PublicKey key;

    public SpsServer(PublicKey key) {
        this.key = key;
    }

    @Override
    public void doQuoteVerification(QuoteVerificationRequest request, StreamObserver<QuoteVerificationReply> responseObserver) {
        QuoteVerificationReply.Builder reply = QuoteVerificationReply.newBuilder();
        if (request.getQuoteArrayCount() == 0) {
            reply.setQvResult(1).addResultMessage("no quote");
        }
        for (int i = 0; i < request.getQuoteArrayCount(); i++) {
            String error = check(request.getQuoteArray(i).toByteArray());
            if (error != null) {
                reply.setQvResult(1).addResultMessage("quote " + i + ": " + error);
            }
        }
        responseObserver.onNext(reply.build());
        responseObserver.onCompleted();
    }

    /** Returns null for a good quote, else what is wrong with it. */
    String check(byte[] quote) {
        if (quote.length < SIGNED + 4) {
            return "quote too short";
        }
        ByteBuffer b = ByteBuffer.wrap(quote).order(ByteOrder.LITTLE_ENDIAN);
        if (b.getShort(0) != 3 || b.getShort(2) != 2) {
            return "not a DCAP ECDSA-P256 quote (version " + b.getShort(0) + ", key type " + b.getShort(2) + ")";
        }
        long sigLen = b.getInt(SIGNED) & 0xffffffffL;
        if (sigLen != quote.length - SIGNED - 4) {
            return "signature length " + sigLen + " does not match the quote size";
        }
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(quote, 0, SIGNED);
            if (verifier.verify(quote, SIGNED + 4, (int) sigLen)) {
                return null;
            }
        } catch (Exception e) {
            return "bad signature: " + e.getMessage();
        }
        return "bad signature";
    }

    public static PublicKey readPublicKey(String pemPath) throws Exception {
        String pem = new String(Files.readAllBytes(Paths.get(pemPath)), "US-ASCII");
        String b64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(b64)));
    }

    /** Starts the service on the loopback address; port 0 picks a free port ({@link Server#getPort()}). */
    public static Server start(int port, String pemPath) throws Exception {
        return NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
                .addService(new SpsServer(readPublicKey(pemPath))).build().start();
    }

    static String setting(String property, String env, String fallback) {
        String v = System.getProperty(property, System.getenv(env));
        return v != null ? v : fallback;
    }

    public static void main(String[] args) throws Exception {
        String pem = setting("sps.attestation.key", "SPS_ATTESTATION_KEY", null);
        if (pem == null) {
            throw new IllegalArgumentException("set sps.attestation.key or SPS_ATTESTATION_KEY to the attestation public key PEM");
        }
        Server server = start(Integer.parseInt(setting("sps.port", "SPS_PORT", "50051")), pem);
        System.out.println("SPS stand-in listening on " + server.getListenSockets());
        server.awaitTermination();
    }
}
