package com.alibaba.encdb.ra2.sps;

import com.alibaba.encdb.ra2.exception.RaException;
import com.google.protobuf.ByteString;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.StatusRuntimeException;
import io.grpc.sps.quoteverification.QuoteVerificationReply;
import io.grpc.sps.quoteverification.QuoteVerificationRequest;
import io.grpc.sps.quoteverification.SecureDBServiceGrpc;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Client class that accesses the remote sps server
 *
 */
public class SpsRemoteServerClient extends SpsClient {
  private static final Logger logger = Logger.getLogger(SpsRemoteServerClient.class.getName());

  private final ManagedChannel channel;
  private final SecureDBServiceGrpc.SecureDBServiceBlockingStub blockingStub;

  /**
   * Construct client connecting to the sps server at {@code host:port}.
   */
  public SpsRemoteServerClient(String host, int port) {
    this(ManagedChannelBuilder.forAddress(host, port)
        // TLS is disabled; the channel uses plaintext.
        .usePlaintext().build());
  }

  /**
   * Construct client for accessing the sps server using the existing channel.
   */
  SpsRemoteServerClient(ManagedChannel channel) {
    this.channel = channel;
    blockingStub = SecureDBServiceGrpc.newBlockingStub(channel);
  }

  public void shutdown() throws InterruptedException {
    // Waits at most 5 seconds. The awaitTermination result is ignored and shutdownNow is never
    // called, so RPCs still running after that are left to the channel.
    channel.shutdown().awaitTermination(5, TimeUnit.SECONDS);
  }

  /**
   * Sends the given quotes to the remote server for verification via gRPC.
   * @param quoteArray the quotes to verify
   */
  public QuoteVerificationReply doQuoteVerification(List<ByteString> quoteArray)
      throws Exception {
    QuoteVerificationRequest.Builder requestBuilder = QuoteVerificationRequest.newBuilder();
    // Quotes keep their list order in the request. An empty list still sends a request, with no
    // quotes in it.
    for(int i = 0; i < quoteArray.size(); i++) {
      requestBuilder.addQuoteArray(quoteArray.get(i));
    }
    QuoteVerificationRequest request = requestBuilder.build();
    QuoteVerificationReply response;
    try {
      // No deadline is set on the stub, so this blocks until the server answers or the channel
      // fails.
      response = blockingStub.doQuoteVerification(request);
    } catch (StatusRuntimeException e) {
      logger.log(Level.WARNING, "RPC failed: {0}", e.getStatus());
      // Only gRPC status failures become RaException; any other exception thrown here passes
      // through unchanged.
      throw new RaException("RPC failed:" + e.getStatus().toString());
    }
    return response;
  }


}
