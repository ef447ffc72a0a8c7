/*
 * An immutable protobuf message with an int32 qv_result and a repeated string result_message, with
 * a nested Builder for construction and a static PARSER for decoding. Decoding flows from the
 * parseFrom overloads through PARSER into the private stream constructor, which reads tags until
 * end of input. Builder collects values, shares or copies the string list under an ownership bit,
 * and buildPartial hands its state to a new message. Descriptors and accessor tables come from
 * QuoteVerificationProto. No unknown fields are kept: getUnknownFields always returns the empty
 * default set, and the builder's unknown-field setters store nothing.
 */
package io.grpc.sps.quoteverification;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;

/**
 *
 *
 * <pre>
 * doQuoteVerification 함수의 응답(reply). 
 * </pre>
 *
 * Protobuf type {@code quoteverification.QuoteVerificationReply}
 */
public  final class QuoteVerificationReply extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:quoteverification.QuoteVerificationReply)
    QuoteVerificationReplyOrBuilder {
private static final long serialVersionUID = 0L;
  // Use QuoteVerificationReply.newBuilder() to construct.
  private QuoteVerificationReply(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Sets proto3 defaults, zero and the shared empty list; it backs DEFAULT_INSTANCE and is run
   * first by the parsing constructor via this().
   */
  private QuoteVerificationReply() {
    qvResult_ = 0;
    resultMessage_ = LazyStringArrayList.EMPTY;
  }

  /**
   * Always returns the shared empty set, so fields skipped during parsing are neither retained nor
   * written back out.
   */
  @Override
  public final UnknownFieldSet getUnknownFields() {
    return UnknownFieldSet.getDefaultInstance();
  }
  /**
   * Used only by PARSER. A tag packs field number and wire type as (number << 3) | type, so 8 is
   * field 1 as a varint and 18 is field 2 as length-delimited; readTag returns 0 at end of input.
   */
  private QuoteVerificationReply(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // Bit 0x2 records that resultMessage_ was replaced by a fresh mutable list during this parse,
    // so the shared EMPTY list is never appended to.
    int mutable_bitField0_ = 0;
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          default: {
            // Unrecognized tags are skipped and discarded; skipField returns false on an end-group
            // tag, which also ends the loop.
            if (!input.skipField(tag)) {
              done = true;
            }
            break;
          }
          case 8: {

            // Each occurrence overwrites the previous one, so if field 1 appears twice the last
            // value wins.
            qvResult_ = input.readInt32();
            break;
          }
          case 18: {
            // Invalid UTF-8 makes readStringRequireUtf8 throw InvalidProtocolBufferException.
            String s = input.readStringRequireUtf8();
            if ((mutable_bitField0_ & 0x00000002) != 0x00000002) {
                resultMessage_ = new LazyStringArrayList();
                mutable_bitField0_ |= 0x00000002;
            }
            // Each occurrence appends one element in wire order, so entries "a" then "b" yield the
            // list [a, b].
            resultMessage_.add(s);
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaching the partly filled message lets Builder.mergeFrom recover the fields read before
      // the error.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Plain I/O failures are wrapped so callers see a single exception type carrying the partial
      // message.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and failure alike, freezing the list so the message cannot change
      // afterwards; when no element was read the list stays the shared EMPTY.
      if (((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
        resultMessage_ = resultMessage_.getUnmodifiableView();
      }
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return io.grpc.sps.quoteverification.QuoteVerificationProto.internal_static_quoteverification_QuoteVerificationReply_descriptor;
  }

  /**
   * ensureFieldAccessorsInitialized binds the table's field names to this class's and Builder's
   * accessors on first use; reflective get and set go through it.
   */
  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return io.grpc.sps.quoteverification.QuoteVerificationProto.internal_static_quoteverification_QuoteVerificationReply_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            io.grpc.sps.quoteverification.QuoteVerificationReply.class, io.grpc.sps.quoteverification.QuoteVerificationReply.Builder.class);
  }

  private int bitField0_;
  public static final int QV_RESULT_FIELD_NUMBER = 1;
  private int qvResult_;
  /**
   * <code>int32 qv_result = 1;</code>
   */
  public int getQvResult() {
    return qvResult_;
  }

  public static final int RESULT_MESSAGE_FIELD_NUMBER = 2;
  /**
   * Holds either the shared EMPTY list or an unmodifiable view, never a list still owned by a
   * builder.
   */
  private LazyStringList resultMessage_;
  /**
   * <code>repeated string result_message = 2;</code>
   */
  public ProtocolStringList
      getResultMessageList() {
    return resultMessage_;
  }
  /**
   * <code>repeated string result_message = 2;</code>
   */
  public int getResultMessageCount() {
    return resultMessage_.size();
  }
  /**
   * <code>repeated string result_message = 2;</code>
   */
  public String getResultMessage(int index) {
    // Throws IndexOutOfBoundsException for an index outside 0 to count minus 1.
    return resultMessage_.get(index);
  }
  /**
   * <code>repeated string result_message = 2;</code>
   */
  public ByteString
      getResultMessageBytes(int index) {
    // Returns the element's UTF-8 bytes, converting from a String when it was stored as text.
    return resultMessage_.getByteString(index);
  }

  /**
   * A tri-state cache: -1 unknown, 1 true, 0 false. With no required fields the check always
   * settles on true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    // As a proto3 scalar, zero is the default and is not written, so a reply with qvResult 0 and
    // no messages serializes to zero bytes.
    if (qvResult_ != 0) {
      output.writeInt32(1, qvResult_);
    }
    for (int i = 0; i < resultMessage_.size(); i++) {
      // getRaw returns whichever of String or ByteString is stored, so no conversion is forced;
      // each element is written with its own tag, in list order.
      GeneratedMessageV3.writeString(output, 2, resultMessage_.getRaw(i));
    }
  }

  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    // The cached size stays valid because fields are fixed once the message is built.
    if (size != -1) return size;

    size = 0;
    if (qvResult_ != 0) {
      size += CodedOutputStream
        .computeInt32Size(1, qvResult_);
    }
    {
      int dataSize = 0;
      for (int i = 0; i < resultMessage_.size(); i++) {
        dataSize += computeStringSizeNoTag(resultMessage_.getRaw(i));
      }
      size += dataSize;
      // Adds one byte per element for tag 18, which fits in a single varint byte. Example:
      // qvResult 5 and messages [ok] give 2 (tag plus value) + 3 (length byte plus two chars) + 1
      // tag = 6.
      size += 1 * getResultMessageList().size();
    }
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // Objects of another type fall back to the superclass comparison rather than returning false
    // directly.
    if (!(obj instanceof io.grpc.sps.quoteverification.QuoteVerificationReply)) {
      return super.equals(obj);
    }
    io.grpc.sps.quoteverification.QuoteVerificationReply other = (io.grpc.sps.quoteverification.QuoteVerificationReply) obj;

    boolean result = true;
    result = result && (getQvResult()
        == other.getQvResult());
    // The list comparison is element-wise and order-sensitive, so [a, b] and [b, a] differ.
    result = result && getResultMessageList()
        .equals(other.getResultMessageList());
    return result;
  }

  @Override
  public int hashCode() {
    // Zero marks an uncomputed hash, so a message whose hash works out to 0 recomputes on every
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + QV_RESULT_FIELD_NUMBER;
    hash = (53 * hash) + getQvResult();
    // Field 2 is mixed in only when non-empty, while field 1 always contributes, even at zero.
    if (getResultMessageCount() > 0) {
      hash = (37 * hash) + RESULT_MESSAGE_FIELD_NUMBER;
      hash = (53 * hash) + getResultMessageList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Each in-memory overload delegates to PARSER, which throws InvalidProtocolBufferException on
   * malformed bytes.
   */
  public static io.grpc.sps.quoteverification.QuoteVerificationReply parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static io.grpc.sps.quoteverification.QuoteVerificationReply parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static io.grpc.sps.quoteverification.QuoteVerificationReply parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static io.grpc.sps.quoteverification.QuoteVerificationReply parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static io.grpc.sps.quoteverification.QuoteVerificationReply parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static io.grpc.sps.quoteverification.QuoteVerificationReply parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * Stream variants go through parseWithIOException, so underlying I/O errors surface as
   * IOException rather than wrapped protobuf exceptions.
   */
  public static io.grpc.sps.quoteverification.QuoteVerificationReply parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static io.grpc.sps.quoteverification.QuoteVerificationReply parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix and then exactly that many bytes, so several messages can be read
   * in turn from one stream.
   */
  public static io.grpc.sps.quoteverification.QuoteVerificationReply parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static io.grpc.sps.quoteverification.QuoteVerificationReply parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static io.grpc.sps.quoteverification.QuoteVerificationReply parseFrom(
      CodedInputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static io.grpc.sps.quoteverification.QuoteVerificationReply parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Builders derive from DEFAULT_INSTANCE, so a new builder starts with zero and an empty list.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(io.grpc.sps.quoteverification.QuoteVerificationReply prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // Merging from the default instance is skipped because it holds only defaults.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent receives change notifications through onChanged when this builder is nested
    // inside another builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   *
   *
   * <pre>
   * doQuoteVerification 함수의 응답(reply). 
   * </pre>
   *
   * Protobuf type {@code quoteverification.QuoteVerificationReply}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:quoteverification.QuoteVerificationReply)
      io.grpc.sps.quoteverification.QuoteVerificationReplyOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return io.grpc.sps.quoteverification.QuoteVerificationProto.internal_static_quoteverification_QuoteVerificationReply_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return io.grpc.sps.quoteverification.QuoteVerificationProto.internal_static_quoteverification_QuoteVerificationReply_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              io.grpc.sps.quoteverification.QuoteVerificationReply.class, io.grpc.sps.quoteverification.QuoteVerificationReply.Builder.class);
    }

    // Construct using io.grpc.sps.quoteverification.QuoteVerificationReply.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    /**
     * Both branches are empty because the message has no message-typed fields that would need
     * nested field builders.
     */
    private void maybeForceBuilderInitialization() {
      if (com.google.protobuf.GeneratedMessageV3
              .alwaysUseFieldBuilders) {
      }
    }
    @Override
    public Builder clear() {
      super.clear();
      qvResult_ = 0;

      // Resets to the shared EMPTY and drops the ownership bit, so the next mutation copies
      // instead of writing into EMPTY.
      resultMessage_ = LazyStringArrayList.EMPTY;
      bitField0_ = (bitField0_ & ~0x00000002);
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return io.grpc.sps.quoteverification.QuoteVerificationProto.internal_static_quoteverification_QuoteVerificationReply_descriptor;
    }

    @Override
    public io.grpc.sps.quoteverification.QuoteVerificationReply getDefaultInstanceForType() {
      return io.grpc.sps.quoteverification.QuoteVerificationReply.getDefaultInstance();
    }

    @Override
    public io.grpc.sps.quoteverification.QuoteVerificationReply build() {
      io.grpc.sps.quoteverification.QuoteVerificationReply result = buildPartial();
      // isInitialized is always true for this type, so build never throws here.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public io.grpc.sps.quoteverification.QuoteVerificationReply buildPartial() {
      io.grpc.sps.quoteverification.QuoteVerificationReply result = new io.grpc.sps.quoteverification.QuoteVerificationReply(this);
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      result.qvResult_ = qvResult_;
      // If the builder owns a mutable list it is frozen and the ownership bit cleared before the
      // message takes it, so later builder edits copy the list instead of altering the built
      // message.
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        resultMessage_ = resultMessage_.getUnmodifiableView();
        bitField0_ = (bitField0_ & ~0x00000002);
      }
      result.resultMessage_ = resultMessage_;
      result.bitField0_ = to_bitField0_;
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      return (Builder) super.clone();
    }
    @Override
    public Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return (Builder) super.setField(field, value);
    }
    @Override
    public Builder clearField(
        Descriptors.FieldDescriptor field) {
      return (Builder) super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return (Builder) super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return (Builder) super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return (Builder) super.addRepeatedField(field, value);
    }
    @Override
    public Builder mergeFrom(Message other) {
      // Same-type messages use the typed merge; any other Message goes through reflective merging
      // by descriptor.
      if (other instanceof io.grpc.sps.quoteverification.QuoteVerificationReply) {
        return mergeFrom((io.grpc.sps.quoteverification.QuoteVerificationReply)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(io.grpc.sps.quoteverification.QuoteVerificationReply other) {
      // Merging the default instance changes nothing, so it returns early.
      if (other == io.grpc.sps.quoteverification.QuoteVerificationReply.getDefaultInstance()) return this;
      // A zero qvResult in other counts as unset and leaves this builder's value alone; a nonzero
      // value replaces it.
      if (other.getQvResult() != 0) {
        setQvResult(other.getQvResult());
      }
      // Repeated values concatenate. If this list is empty the builder just shares other's
      // immutable list and clears the ownership bit, deferring any copy; otherwise it copies into
      // an owned list and appends, so [a] merged with [b, c] gives [a, b, c].
      if (!other.resultMessage_.isEmpty()) {
        if (resultMessage_.isEmpty()) {
          resultMessage_ = other.resultMessage_;
          bitField0_ = (bitField0_ & ~0x00000002);
        } else {
          ensureResultMessageIsMutable();
          resultMessage_.addAll(other.resultMessage_);
        }
        onChanged();
      }
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      io.grpc.sps.quoteverification.QuoteVerificationReply parsedMessage = null;
      try {
        // On a parse error the partial message from the exception is still merged in the finally
        // block, so fields read before the failure land in this builder before the IOException
        // propagates.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = (io.grpc.sps.quoteverification.QuoteVerificationReply) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    private int bitField0_;

    private int qvResult_ ;
    /**
     * <code>int32 qv_result = 1;</code>
     */
    public int getQvResult() {
      return qvResult_;
    }
    /**
     * <code>int32 qv_result = 1;</code>
     */
    public Builder setQvResult(int value) {
      
      qvResult_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>int32 qv_result = 1;</code>
     */
    public Builder clearQvResult() {
      
      qvResult_ = 0;
      onChanged();
      return this;
    }

    private LazyStringList resultMessage_ = LazyStringArrayList.EMPTY;
    /**
     * Copy-on-write: the list may be the shared EMPTY or a built message's list, so the first
     * mutation copies it and sets bit 0x2, and later mutations reuse the owned copy.
     */
    private void ensureResultMessageIsMutable() {
      if (!((bitField0_ & 0x00000002) == 0x00000002)) {
        resultMessage_ = new LazyStringArrayList(resultMessage_);
        bitField0_ |= 0x00000002;
       }
    }
    /**
     * <code>repeated string result_message = 2;</code>
     */
    public ProtocolStringList
        getResultMessageList() {
      // A read-only view stops callers from changing the list without going through the ownership
      // bit.
      return resultMessage_.getUnmodifiableView();
    }
    /**
     * <code>repeated string result_message = 2;</code>
     */
    public int getResultMessageCount() {
      return resultMessage_.size();
    }
    /**
     * <code>repeated string result_message = 2;</code>
     */
    public String getResultMessage(int index) {
      return resultMessage_.get(index);
    }
    /**
     * <code>repeated string result_message = 2;</code>
     */
    public ByteString
        getResultMessageBytes(int index) {
      return resultMessage_.getByteString(index);
    }
    /**
     * <code>repeated string result_message = 2;</code>
     */
    public Builder setResultMessage(
        int index, String value) {
      // Null is rejected up front; the index must already exist, or set throws
      // IndexOutOfBoundsException.
      if (value == null) { throw new NullPointerException(); }
      ensureResultMessageIsMutable();
      resultMessage_.set(index, value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string result_message = 2;</code>
     */
    public Builder addResultMessage(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureResultMessageIsMutable();
      resultMessage_.add(value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string result_message = 2;</code>
     */
    public Builder addAllResultMessage(
        Iterable<String> values) {
      // The list is made owned first so the values are appended to a private copy and never to a
      // shared list.
      ensureResultMessageIsMutable();
      AbstractMessageLite.Builder.addAll(
          values, resultMessage_);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string result_message = 2;</code>
     */
    public Builder clearResultMessage() {
      // Reverts to the shared EMPTY instead of clearing in place, since the current list may
      // belong to a built message.
      resultMessage_ = LazyStringArrayList.EMPTY;
      bitField0_ = (bitField0_ & ~0x00000002);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string result_message = 2;</code>
     */
    public Builder addResultMessageBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // The bytes must be valid UTF-8; checkByteStringIsUtf8 throws IllegalArgumentException
      // otherwise.
      checkByteStringIsUtf8(value);
      ensureResultMessageIsMutable();
      resultMessage_.add(value);
      onChanged();
      return this;
    }
    /**
     * Returns this without storing the set; mergeUnknownFields below does the same.
     */
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return this;
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return this;
    }


    // @@protoc_insertion_point(builder_scope:quoteverification.QuoteVerificationReply)
  }

  // @@protoc_insertion_point(class_scope:quoteverification.QuoteVerificationReply)
  private static final io.grpc.sps.quoteverification.QuoteVerificationReply DEFAULT_INSTANCE;
  static {
    // Created once at class load through the no-arg constructor; toBuilder and Builder.mergeFrom
    // compare against this exact instance.
    DEFAULT_INSTANCE = new io.grpc.sps.quoteverification.QuoteVerificationReply();
  }

  public static io.grpc.sps.quoteverification.QuoteVerificationReply getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * One stateless parser serves every parse entry point; parsePartialFrom builds through the
   * stream constructor without the initialization check that build performs.
   */
  private static final Parser<QuoteVerificationReply>
      PARSER = new AbstractParser<QuoteVerificationReply>() {
    @Override
    public QuoteVerificationReply parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        return new QuoteVerificationReply(input, extensionRegistry);
    }
  };

  public static Parser<QuoteVerificationReply> parser() {
    return PARSER;
  }

  @Override
  public Parser<QuoteVerificationReply> getParserForType() {
    return PARSER;
  }

  @Override
  public io.grpc.sps.quoteverification.QuoteVerificationReply getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
