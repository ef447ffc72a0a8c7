package io.grpc.sps.quoteverification;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

/**
 * Read-only view shared by the message and its builder, so code that only reads fields can accept
 * either one.
 */
public interface QuoteVerificationReplyOrBuilder extends
    // @@protoc_insertion_point(interface_extends:quoteverification.QuoteVerificationReply)
    MessageOrBuilder {

  /**
   * <code>int32 qv_result = 1;</code>
   */
  int getQvResult();

  /**
   * <code>repeated string result_message = 2;</code>
   */
  java.util.List<String>
      getResultMessageList();
  /**
   * <code>repeated string result_message = 2;</code>
   */
  int getResultMessageCount();
  /**
   * <code>repeated string result_message = 2;</code>
   */
  String getResultMessage(int index);
  /**
   * <code>repeated string result_message = 2;</code>
   */
  ByteString
      getResultMessageBytes(int index);
}
