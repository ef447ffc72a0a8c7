package com.alibaba.encdb.ra2.sps;

import com.alibaba.encdb.ra2.exception.RaException;
import com.google.protobuf.ByteString;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.StatusRuntimeException;
import io.grpc.quoteverification.s;
import io.grpc.quoteverification.sh;
import io.grpc.quoteverification.sht;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SpsRemoteServerClient extends SpsClient {
    private static final Logger logger = Logger.getLogger(SpsRemoteServerClient.class.getName());
    private final ManagedChannel channel;
    private final sht.sh blockingStub;

    /**
     * Construct client connecting to the quote verification server at {@code host:port}.
     */
    public SpsRemoteServerClient(String host, int port) {
        this(ManagedChannelBuilder.forAddress(host, port)
                // Channels are secure by default (via SSL/TLS).
                .usePlaintext(true)
                .build());

    }

    /**
     * Construct client using the existing channel.
     */
    SpsRemoteServerClient(ManagedChannel channel) {
        this.channel = channel;
        blockingStub = sht.sdZ_3(channel);
    }

    public void shutdown() throws InterruptedException {
        channel.shutdown().awaitTermination(5, TimeUnit.SECONDS);
    }


    public sh doQuoteVerification(List<ByteString> quoteArray) throws Exception {
        s.sdZ requestBuilder = s.sh();
        for (int i = 0; i < quoteArray.size(); ++i) {
            requestBuilder.sdZ(quoteArray.get(i));
        }

        s request = requestBuilder.build();
        sh response;
        try {
            response = blockingStub.sdZ(request);
        } catch (StatusRuntimeException ex) {
            logger.log(Level.WARNING, "RPC failed: {0}", ex.getStatus());
            throw new RaException("RPC failed:" + ex.getStatus().toString());
        }
        return response;
    }
}
