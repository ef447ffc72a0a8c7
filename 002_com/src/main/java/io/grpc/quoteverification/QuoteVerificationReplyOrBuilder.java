package io.grpc.quoteverification;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

/**
 * Read view of the reply: an integer result code plus a repeated list of result messages.
 */
public interface QuoteVerificationReplyOrBuilder extends MessageOrBuilder{
   int getQvResult();

   List<String> getResultMessageList();

   int getResultMessageCount();

   String getResultMessage(int index);

   ByteString getResultMessageBytes(int index);
}
