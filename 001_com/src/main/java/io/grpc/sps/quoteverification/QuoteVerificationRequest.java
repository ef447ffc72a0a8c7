/*
 * A protobuf message with one field, quote_array (repeated bytes, field number 1), that carries a
 * list of quotes. Messages are immutable. They are made either by Builder, whose buildPartial
 * hands its list to the message, or by PARSER, which runs the private stream constructor. Both
 * paths end by wrapping the list as unmodifiable. writeTo emits each element as tag 1 with
 * length-delimited bytes, getSerializedSize caches its result in memoizedSize, and unknown fields
 * are skipped on parse and ignored by the builder.
 */
package io.grpc.sps.quoteverification;

import com.google.protobuf.ByteString;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

/**
 * Protobuf type {@code quoteverification.QuoteVerificationRequest}
 */
public  final class QuoteVerificationRequest extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:quoteverification.QuoteVerificationRequest)
    QuoteVerificationRequestOrBuilder {
private static final long serialVersionUID = 0L;
  // Use QuoteVerificationRequest.newBuilder() to construct.
  private QuoteVerificationRequest(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Used for DEFAULT_INSTANCE and as the start of parsing; the list begins as the shared immutable
   * empty list, so an empty message allocates nothing.
   */
  private QuoteVerificationRequest() {
    quoteArray_ = java.util.Collections.emptyList();
  }

  /**
   * Always reports no unknown fields, in step with the parser, which skips them rather than
   * keeping them.
   */
  @Override
  public final UnknownFieldSet getUnknownFields() {
    return UnknownFieldSet.getDefaultInstance();
  }
  private QuoteVerificationRequest(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // Bit 0 records whether quoteArray_ has been replaced by a private ArrayList during this
    // parse; the first field-1 value allocates it and later ones append to it.
    int mutable_bitField0_ = 0;
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at the end of input, which ends the loop; tag 10 is field 1 with wire
        // type 2, since 1 << 3 | 2 = 10.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          default: {
            // Any other field is skipped; skipField returns false on an end-group tag, which also
            // stops the loop.
            if (!input.skipField(tag)) {
              done = true;
            }
            break;
          }
          case 10: {
            if ((mutable_bitField0_ & 0x00000001) != 0x00000001) {
              quoteArray_ = new java.util.ArrayList<ByteString>();
              mutable_bitField0_ |= 0x00000001;
            }
            // Repeated values append in wire order, so the list keeps the order in which the
            // quotes were sent.
            quoteArray_.add(input.readBytes());
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // On a parse error the partly built message is attached to the exception, so
      // Builder.mergeFrom can still merge what was read; a plain IOException is wrapped the same
      // way.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs in finally, so the list is frozen even when parsing fails and the unfinished message
      // leaves through the exception.
      if (((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
        quoteArray_ = java.util.Collections.unmodifiableList(quoteArray_);
      }
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return io.grpc.sps.quoteverification.QuoteVerificationProto.internal_static_quoteverification_QuoteVerificationRequest_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return io.grpc.sps.quoteverification.QuoteVerificationProto.internal_static_quoteverification_QuoteVerificationRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            io.grpc.sps.quoteverification.QuoteVerificationRequest.class, io.grpc.sps.quoteverification.QuoteVerificationRequest.Builder.class);
  }

  public static final int QUOTE_ARRAY_FIELD_NUMBER = 1;
  /**
   * Once a message is built this is either the shared empty list or an unmodifiable wrapper, which
   * is why getQuoteArrayList can return it directly.
   */
  private java.util.List<ByteString> quoteArray_;
  /**
   * <code>repeated bytes quote_array = 1;</code>
   */
  public java.util.List<ByteString>
      getQuoteArrayList() {
    return quoteArray_;
  }
  /**
   * <code>repeated bytes quote_array = 1;</code>
   */
  public int getQuoteArrayCount() {
    return quoteArray_.size();
  }
  /**
   * <code>repeated bytes quote_array = 1;</code>
   */
  public ByteString getQuoteArray(int index) {
    // Throws IndexOutOfBoundsException for an index outside 0 to count minus 1.
    return quoteArray_.get(index);
  }

  @Override
  public final boolean isInitialized() {
    // The type has no required fields, so every message counts as initialised and build never
    // throws for it.
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    for (int i = 0; i < quoteArray_.size(); i++) {
      output.writeBytes(1, quoteArray_.get(i));
    }
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first call; because the message cannot change, the cached size
    // stays correct.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    {
      int dataSize = 0;
      for (int i = 0; i < quoteArray_.size(); i++) {
        dataSize += CodedOutputStream
          .computeBytesSizeNoTag(quoteArray_.get(i));
      }
      size += dataSize;
      // Adds one byte per element for tag 10, which fits in a single varint byte. For example,
      // quotes of 3 and 200 bytes give (1+3) + (2+200) for length prefixes and data, plus 2 tag
      // bytes, 208 in total.
      size += 1 * getQuoteArrayList().size();
    }
    memoizedSize = size;
    return size;
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  @Override
  public Builder toBuilder() {
    // toBuilder on DEFAULT_INSTANCE returns a blank Builder rather than merging an empty message
    // into one.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code quoteverification.QuoteVerificationRequest}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:quoteverification.QuoteVerificationRequest)
      io.grpc.sps.quoteverification.QuoteVerificationRequestOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return io.grpc.sps.quoteverification.QuoteVerificationProto.internal_static_quoteverification_QuoteVerificationRequest_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return io.grpc.sps.quoteverification.QuoteVerificationProto.internal_static_quoteverification_QuoteVerificationRequest_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              io.grpc.sps.quoteverification.QuoteVerificationRequest.class, io.grpc.sps.quoteverification.QuoteVerificationRequest.Builder.class);
    }

    // Construct using io.grpc.sps.quoteverification.QuoteVerificationRequest.newBuilder()
    private Builder() {
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
    }
    @Override
    public Builder clear() {
      // Resets to the shared empty list and clears bit 0, so the next add allocates a new
      // ArrayList instead of writing into a list that a built message may share.
      super.clear();
      quoteArray_ = java.util.Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000001);
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return io.grpc.sps.quoteverification.QuoteVerificationProto.internal_static_quoteverification_QuoteVerificationRequest_descriptor;
    }

    @Override
    public io.grpc.sps.quoteverification.QuoteVerificationRequest getDefaultInstanceForType() {
      return io.grpc.sps.quoteverification.QuoteVerificationRequest.getDefaultInstance();
    }

    @Override
    public io.grpc.sps.quoteverification.QuoteVerificationRequest build() {
      io.grpc.sps.quoteverification.QuoteVerificationRequest result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public io.grpc.sps.quoteverification.QuoteVerificationRequest buildPartial() {
      io.grpc.sps.quoteverification.QuoteVerificationRequest result = new io.grpc.sps.quoteverification.QuoteVerificationRequest(this);
      // Bit 0 set means the builder owns a mutable ArrayList. It is frozen and handed to the
      // message, and the bit is cleared so a later add copies it rather than changing the built
      // message's list.
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        quoteArray_ = java.util.Collections.unmodifiableList(quoteArray_);
        bitField0_ = (bitField0_ & ~0x00000001);
      }
      // When bit 0 is clear the list is already immutable, either empty or adopted from another
      // message in mergeFrom, and can be shared as it is.
      result.quoteArray_ = quoteArray_;
      onBuilt();
      return result;
    }

    @Override
    public Builder mergeFrom(Message other) {
      // A message of another type is merged field by field through the descriptors by the base
      // class.
      if (other instanceof io.grpc.sps.quoteverification.QuoteVerificationRequest) {
        return mergeFrom((io.grpc.sps.quoteverification.QuoteVerificationRequest)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(io.grpc.sps.quoteverification.QuoteVerificationRequest other) {
      // Merging the default instance adds nothing, so the method returns before any change is
      // signalled.
      if (other == io.grpc.sps.quoteverification.QuoteVerificationRequest.getDefaultInstance()) return this;
      if (!other.quoteArray_.isEmpty()) {
        // An empty builder list adopts the other message's immutable list by reference and clears
        // bit 0, so the list is copied only if the builder changes later; otherwise the elements
        // are appended to a mutable copy, so [a] merged with [b, c] gives [a, b, c].
        if (quoteArray_.isEmpty()) {
          quoteArray_ = other.quoteArray_;
          bitField0_ = (bitField0_ & ~0x00000001);
        } else {
          ensureQuoteArrayIsMutable();
          quoteArray_.addAll(other.quoteArray_);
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
      io.grpc.sps.quoteverification.QuoteVerificationRequest parsedMessage = null;
      try {
        // Parses into a separate message first; on failure the finally block still merges the
        // fields read from the unfinished message before the IOException is rethrown.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = (io.grpc.sps.quoteverification.QuoteVerificationRequest) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Bit 0 set means quoteArray_ is an ArrayList owned by this builder and may be changed in
     * place.
     */
    private int bitField0_;

    private java.util.List<ByteString> quoteArray_ = java.util.Collections.emptyList();
    private void ensureQuoteArrayIsMutable() {
      // Copy-on-write: the first change after build, clear or adopting another message's list
      // copies it into a new ArrayList.
      if (!((bitField0_ & 0x00000001) == 0x00000001)) {
        quoteArray_ = new java.util.ArrayList<ByteString>(quoteArray_);
        bitField0_ |= 0x00000001;
       }
    }
    /**
     * <code>repeated bytes quote_array = 1;</code>
     */
    public java.util.List<ByteString>
        getQuoteArrayList() {
      // A read-only view, so callers cannot edit the list behind the ownership bit.
      return java.util.Collections.unmodifiableList(quoteArray_);
    }
    /**
     * <code>repeated bytes quote_array = 1;</code>
     */
    public int getQuoteArrayCount() {
      return quoteArray_.size();
    }
    /**
     * <code>repeated bytes quote_array = 1;</code>
     */
    public ByteString getQuoteArray(int index) {
      return quoteArray_.get(index);
    }
    /**
     * <code>repeated bytes quote_array = 1;</code>
     */
    public Builder setQuoteArray(
        int index, ByteString value) {
      // A null element is rejected before the list is copied or changed, so a failed call leaves
      // the builder as it was.
      if (value == null) { throw new NullPointerException(); }
      ensureQuoteArrayIsMutable();
      // Replaces an existing element only and never grows the list; an index at or past the count
      // throws IndexOutOfBoundsException.
      quoteArray_.set(index, value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated bytes quote_array = 1;</code>
     */
    public Builder addQuoteArray(ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      ensureQuoteArrayIsMutable();
      quoteArray_.add(value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated bytes quote_array = 1;</code>
     */
    public Builder clearQuoteArray() {
      quoteArray_ = java.util.Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000001);
      onChanged();
      return this;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Unknown fields are discarded rather than stored, in step with the message's
      // getUnknownFields, which always returns the empty set.
      return this;
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return this;
    }


    // @@protoc_insertion_point(builder_scope:quoteverification.QuoteVerificationRequest)
  }

  // @@protoc_insertion_point(class_scope:quoteverification.QuoteVerificationRequest)
  private static final io.grpc.sps.quoteverification.QuoteVerificationRequest DEFAULT_INSTANCE;
  static {
    // The shared empty message; getDefaultInstance, toBuilder and mergeFrom compare against this
    // exact instance by reference.
    DEFAULT_INSTANCE = new io.grpc.sps.quoteverification.QuoteVerificationRequest();
  }

  public static io.grpc.sps.quoteverification.QuoteVerificationRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<QuoteVerificationRequest>
      PARSER = new AbstractParser<QuoteVerificationRequest>() {
    @Override
    public QuoteVerificationRequest parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        // Each parse builds a new message through the stream constructor; parsePartialFrom skips
        // the initialisation check, which cannot fail for this type anyway.
        return new QuoteVerificationRequest(input, extensionRegistry);
    }
  };

  public static Parser<QuoteVerificationRequest> parser() {
    return PARSER;
  }

  @Override
  public Parser<QuoteVerificationRequest> getParserForType() {
    return PARSER;
  }

  @Override
  public io.grpc.sps.quoteverification.QuoteVerificationRequest getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
