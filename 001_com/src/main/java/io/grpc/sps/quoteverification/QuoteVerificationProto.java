/*
 * Holds the protobuf file descriptor for the quoteverification schema, plus the per-message
 * descriptors and field accessor tables that the message classes read for reflection. The static
 * initializer runs once at class load and parses the embedded descriptor data. It stores the
 * resulting root through an assigner callback, then indexes its message types to build each
 * accessor table. So getDescriptor and the internal_static fields hold values only after this
 * class has initialized, and message classes reach them through static references that trigger
 * that initialization.
 */
package io.grpc.sps.quoteverification;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;

public final class QuoteVerificationProto {
  private QuoteVerificationProto() {}

  /**
   * The body is empty, so no extensions are added to the registry; the ExtensionRegistry overload
   * below casts and delegates here.
   */
  public static void registerAllExtensions(ExtensionRegistryLite registry) {}

  public static void registerAllExtensions(ExtensionRegistry registry) {
    registerAllExtensions((ExtensionRegistryLite) registry);
  }

  static final Descriptors.Descriptor
      internal_static_quoteverification_QuoteVerificationRequest_descriptor;
  static final GeneratedMessageV3.FieldAccessorTable
      internal_static_quoteverification_QuoteVerificationRequest_fieldAccessorTable;
  static final Descriptors.Descriptor
      internal_static_quoteverification_QuoteVerificationReply_descriptor;
  static final GeneratedMessageV3.FieldAccessorTable
      internal_static_quoteverification_QuoteVerificationReply_fieldAccessorTable;

  public static Descriptors.FileDescriptor getDescriptor() {
    return descriptor;
  }

  private static  Descriptors.FileDescriptor descriptor;
  static {
    String[] descriptorData = {
      "\n\030quote_verification.proto\022\021quoteverifi" +
      "cation\"/\n\030QuoteVerificationRequest\022\023\n\013qu" +
      "ote_array\030\001 \003(\f\"C\n\026QuoteVerificationRepl" +
      "y\022\021\n\tqv_result\030\001 \001(\005\022\026\n\016result_message\030" +
      "\002 \003(\t2\202\001\n\017SecureDBService\022o\n\023doQuoteVerifi" +
      "cation\022+.quoteverification.QuoteVerifica" +
      "tionRequest\032).quoteverification.QuoteVer" +
      "ificationReply\"\000B?\n\035io.grpc.sps.quoteveri" +
      "ficationB\026QuoteVerificationProtoP\001\242\002\003HLW" +
      "b\006proto3"
    };
    // The library calls the assigner with the built root descriptor, which is captured into the
    // static field; returning null supplies no extension registry for further assignment.
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new Descriptors.FileDescriptor.   InternalDescriptorAssigner() {
          public ExtensionRegistry assignDescriptors(
              Descriptors.FileDescriptor root) {
            descriptor = root;
            return null;
          }
        };
    // An empty dependency array is passed, so the root is built without linking against any other
    // file descriptors.
    Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
        }, assigner);
    // getMessageTypes lists messages in declaration order, so the request is index 0 and the reply
    // index 1; each name array must give camel-cased field names in field order for reflective
    // accessors to bind to the getters.
    internal_static_quoteverification_QuoteVerificationRequest_descriptor =
      getDescriptor().getMessageTypes().get(0);
    internal_static_quoteverification_QuoteVerificationRequest_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_quoteverification_QuoteVerificationRequest_descriptor,
        new String[] { "QuoteArray", });
    internal_static_quoteverification_QuoteVerificationReply_descriptor =
      getDescriptor().getMessageTypes().get(1);
    internal_static_quoteverification_QuoteVerificationReply_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_quoteverification_QuoteVerificationReply_descriptor,
        new String[] { "QvResult", "ResultMessage", });
  }

  // @@protoc_insertion_point(outer_class_scope)
}
