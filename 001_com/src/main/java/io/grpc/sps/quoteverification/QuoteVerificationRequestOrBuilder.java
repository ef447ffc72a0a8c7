/*
 * Read-only view of a quote verification request message, exposing its repeated list of
 * byte-string quotes.
 */
package io.grpc.sps.quoteverification;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface QuoteVerificationRequestOrBuilder extends MessageOrBuilder{
    List<ByteString> getQuoteArrayList();

    int getQuoteArrayCount();

    ByteString getQuoteArray(int index);
}
