package io.grpc.quoteverification;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;

public final class QuoteVerificationProto{
    private QuoteVerificationProto() {}

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite)registry);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    static final Descriptors.Descriptor quoteVerificationRequestDescriptor;
    static final GeneratedMessageV3.FieldAccessorTable quoteVerificationRequestFieldAccessorTable;
    static final Descriptors.Descriptor quoteVerificationReplyDescriptor;
    static final GeneratedMessageV3.FieldAccessorTable quoteVerificationReplyFieldAccessorTable;
    private static Descriptors.FileDescriptor descriptor;

    static {
        String[] descriptorData = new String[]{"\n\u0018quote_verification.proto\u0012\u0011quoteverification\"/\n\u0018QuoteVerificationRequest\u0012\u0013\n\u000bquote_array\u0018\u0001 \u0003(\f\"C\n\u0016QuoteVerificationReply\u0012\u0011\n\tqv_result\u0018\u0001 \u0001(\u0005\u0012\u0016\n\u000eresult_message\u0018\u0002 \u0003(\t2\u0082\u0001\n\u000fSecureDBService\u0012o\n\u0013doQuoteVerification\u0012+.quoteverification.QuoteVerificationRequest\u001a).quoteverification.QuoteVerificationReply\"\u0000B?\n\u001dio.grpc.sps.quoteverificationB\u0016QuoteVerificationProtoP\u0001\u00a2\u0002\u0003HLWb\u0006proto3"};
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                QuoteVerificationProto.descriptor = root;
                return null;
            }
        };
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[0], assigner);
        // the message descriptors are only available once the file descriptor has been built
        quoteVerificationRequestDescriptor = (Descriptors.Descriptor)getDescriptor().getMessageTypes().get(0);
        quoteVerificationRequestFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(quoteVerificationRequestDescriptor, new String[]{"QuoteArray"});
        quoteVerificationReplyDescriptor = (Descriptors.Descriptor)getDescriptor().getMessageTypes().get(1);
        quoteVerificationReplyFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(quoteVerificationReplyDescriptor, new String[]{"QvResult", "ResultMessage"});
    }
}
