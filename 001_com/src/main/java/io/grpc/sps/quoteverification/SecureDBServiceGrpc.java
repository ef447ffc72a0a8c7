/*
 * Client and server bindings for the single unary RPC doQuoteVerification of service
 * quoteverification.SecureDBService. A static initializer builds one method descriptor with
 * protobuf marshallers. The asynchronous, blocking and future stubs all open calls on that
 * descriptor through their channel and call options. Server implementations extend
 * SecureDBServiceImplBase, whose bindService routes incoming calls through MethodHandlers by
 * numeric id. The service descriptor is built lazily once and shared by all callers.
 */
package io.grpc.sps.quoteverification;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.Descriptors;

import io.grpc.BindableService;
import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.ServiceDescriptor;
import io.grpc.protobuf.ProtoFileDescriptorSupplier;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

public final class SecureDBServiceGrpc {
    /**
     * The same literal is written out again in the static initializer and in getServiceDescriptor,
     * so a rename has to change all three.
     */
    public static final String SERVICE_NAME = "quoteverification.SecureDBService";

    public static SecureDBServiceStub newStub(Channel channel) {
        return new SecureDBServiceStub(channel);
    }

    public static SecureDBServiceBlockingStub newBlockingStub(Channel channel) {
        return new SecureDBServiceBlockingStub(channel);
    }

    public static SecureDBServiceFutureStub newFutureStub(Channel channel) {
        return new SecureDBServiceFutureStub(channel);
    }

    /**
     * Assigned once in the static initializer below; every stub and the server binding share this
     * one instance.
     */
    public static final MethodDescriptor<QuoteVerificationRequest, QuoteVerificationReply> doQuoteVerificationMethod;

    /**
     * Must equal the case label in MethodHandlers.invoke; bindService passes this id, and any
     * other value reaches the AssertionError branch.
     */
    private static final int METHODID_DO_QUOTE_VERIFICATION = 0;
    /**
     * Volatile so the double-checked locking in getServiceDescriptor publishes a fully built
     * descriptor to other threads.
     */
    private static volatile ServiceDescriptor serviceDescriptor;

    private SecureDBServiceGrpc() {
    }

    static {
        // The full name becomes "quoteverification.SecureDBService/doQuoteVerification", and the
        // marshallers use the default instances to serialize and parse each side as protobuf.
        doQuoteVerificationMethod = MethodDescriptor.<QuoteVerificationRequest, QuoteVerificationReply>newBuilder().setType(MethodDescriptor.MethodType.UNARY).setFullMethodName(MethodDescriptor.generateFullMethodName("quoteverification.SecureDBService", "doQuoteVerification")).setRequestMarshaller(ProtoUtils.marshaller(QuoteVerificationRequest.getDefaultInstance())).setResponseMarshaller(ProtoUtils.marshaller(QuoteVerificationReply.getDefaultInstance())).build();
    }

    public static final class SecureDBServiceStub extends AbstractStub<SecureDBServiceStub> {
        private SecureDBServiceStub(Channel channel) {
            super(channel);
        }

        private SecureDBServiceStub(Channel channel, CallOptions callOptions) {
            super(channel, callOptions);
        }

        /**
         * AbstractStub calls this whenever call options change, for example when a deadline is
         * set, so each option change yields a new stub rather than mutating this one.
         */
        protected SecureDBServiceStub build(Channel channel, CallOptions callOptions) {
            return new SecureDBServiceStub(channel, callOptions);
        }

        public void doQuoteVerification(QuoteVerificationRequest request, StreamObserver<QuoteVerificationReply> responseObserver) {
            // Returns at once; the reply or the error is delivered later to responseObserver.
            ClientCalls.asyncUnaryCall(this.getChannel().newCall(SecureDBServiceGrpc.doQuoteVerificationMethod, this.getCallOptions()), request, responseObserver);
        }
    }

    public static final class SecureDBServiceBlockingStub extends AbstractStub<SecureDBServiceBlockingStub> {
        private SecureDBServiceBlockingStub(Channel channel) {
            super(channel);
        }

        private SecureDBServiceBlockingStub(Channel channel, CallOptions callOptions) {
            super(channel, callOptions);
        }

        protected SecureDBServiceBlockingStub build(Channel channel, CallOptions callOptions) {
            return new SecureDBServiceBlockingStub(channel, callOptions);
        }

        public QuoteVerificationReply doQuoteVerification(QuoteVerificationRequest request) {
            // Blocks the calling thread until the server replies; a failed call surfaces as a
            // runtime exception instead of a return value.
            return (QuoteVerificationReply) ClientCalls.blockingUnaryCall(this.getChannel(), SecureDBServiceGrpc.doQuoteVerificationMethod, this.getCallOptions(), request);
        }
    }

    public static final class SecureDBServiceFutureStub extends AbstractStub<SecureDBServiceFutureStub> {
        private SecureDBServiceFutureStub(Channel channel) {
            super(channel);
        }

        private SecureDBServiceFutureStub(Channel channel, CallOptions callOptions) {
            super(channel, callOptions);
        }

        protected SecureDBServiceFutureStub build(Channel channel, CallOptions callOptions) {
            return new SecureDBServiceFutureStub(channel, callOptions);
        }

        public ListenableFuture<QuoteVerificationReply> doQuoteVerification(QuoteVerificationRequest request) {
            // The future completes with the reply or fails with the call's error status.
            return ClientCalls.futureUnaryCall(this.getChannel().newCall(SecureDBServiceGrpc.doQuoteVerificationMethod, this.getCallOptions()), request);
        }
    }

    public static abstract class SecureDBServiceImplBase implements BindableService {
        public SecureDBServiceImplBase() {
        }

        /**
         * Default reply is an UNIMPLEMENTED status; subclasses override this to serve the RPC.
         */
        public void doQuoteVerification(QuoteVerificationRequest request, StreamObserver<QuoteVerificationReply> responseObserver) {
            ServerCalls.asyncUnimplementedUnaryCall(SecureDBServiceGrpc.doQuoteVerificationMethod, responseObserver);
        }

        public final ServerServiceDefinition bindService() {
            // Final so every subclass is bound the same way: the one method descriptor wired to a
            // handler that carries id 0 and this instance.
            return ServerServiceDefinition.builder(SecureDBServiceGrpc.getServiceDescriptor()).addMethod(SecureDBServiceGrpc.doQuoteVerificationMethod, ServerCalls.asyncUnaryCall(new SecureDBServiceGrpc.MethodHandlers(this, METHODID_DO_QUOTE_VERIFICATION))).build();
        }
    }

    /**
     * Implements all four gRPC handler shapes, but only the unary invoke has a case to dispatch.
     */
    private static final class MethodHandlers<Req, Resp> implements ServerCalls.UnaryMethod<Req, Resp>, ServerCalls.ServerStreamingMethod<Req, Resp>, ServerCalls.ClientStreamingMethod<Req, Resp>, ServerCalls.BidiStreamingMethod<Req, Resp> {
        private final SecureDBServiceGrpc.SecureDBServiceImplBase serviceImpl;
        private final int methodId;

        MethodHandlers(SecureDBServiceGrpc.SecureDBServiceImplBase serviceImpl, int methodId) {
            this.serviceImpl = serviceImpl;
            this.methodId = methodId;
        }

        public void invoke(Req request, StreamObserver<Resp> responseObserver) {
            switch (this.methodId) {
                case 0:
                    this.serviceImpl.doQuoteVerification((QuoteVerificationRequest) request, (StreamObserver<QuoteVerificationReply>) responseObserver);
                    return;
                default:
                    throw new AssertionError();
            }
        }

        /**
         * Has no cases at all, so any call throws AssertionError; the service registers no
         * streaming method that could reach it.
         */
        public StreamObserver<Req> invoke(StreamObserver<Resp> responseObserver) {
            switch (this.methodId) {
                default:
                    throw new AssertionError();
            }
        }
    }

    private static final class FileDescriptorSupplier implements ProtoFileDescriptorSupplier {
        private FileDescriptorSupplier() {
        }

        /**
         * Supplies the proto file descriptor so the service's schema is available to
         * reflection-based tooling.
         */
        public Descriptors.FileDescriptor getFileDescriptor() {
            return QuoteVerificationProto.getDescriptor();
        }
    }

    public static ServiceDescriptor getServiceDescriptor() {
        // Reads the volatile field once into a local, then locks and checks again, so concurrent
        // first callers build only one descriptor.
        ServiceDescriptor result = serviceDescriptor;
        if (result == null) {
            synchronized (SecureDBServiceGrpc.class) {
                result = serviceDescriptor;
                if (result == null) {
                    serviceDescriptor = result = ServiceDescriptor.newBuilder("quoteverification.SecureDBService").setSchemaDescriptor(new SecureDBServiceGrpc.FileDescriptorSupplier()).addMethod(doQuoteVerificationMethod).build();
                }
            }
        }

        return result;
    }
}
