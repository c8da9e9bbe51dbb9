/*
 * Defines four protobuf-lite messages for cached data: CacheGroup holds scalar fields, a
 * string-to-string extras map and a repeated list of CacheEntry, and CacheEntry holds scalars and
 * four maps, two of whose values are LongList and FloatList messages. Callers build a message
 * through its Builder, which copies the shared instance before writing and then calls the
 * message's private setters. The protobuf runtime drives everything else through dynamicMethod:
 * new instances, merging, stream parsing, freezing and the parser. In each message, writeTo and
 * getSerializedSize test the same fields in the same order, so the cached size matches the bytes
 * written. Both skip a scalar that holds zero or an empty string, and loops over an empty
 * collection write nothing.
 */
package com.valdanor.pinduoduo.basiccomponent.cache;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Groups the four message classes and their read interfaces and holds no state of its own.
 */
public final class CacheProto {

    /**
     * Protobuf type {@code CacheGroup}
     */
    public static final class CacheGroup extends
            com.google.protobuf.GeneratedMessageLite<CacheProto.CacheGroup, CacheProto.CacheGroup.Builder>
            implements CacheGroupOrBuilder {
        /**
         * Private, so instances come from DEFAULT_INSTANCE, from NEW_MUTABLE_INSTANCE or from a
         * Builder. A fresh instance holds zero, the empty string or an empty collection in every
         * field.
         */
        private CacheGroup() {
        }

        /**
         * Changed here only by the VISIT merge, which ORs in the other message's bits; none of the
         * setters touch it.
         */
        private int bitField0;

        /**
         * Field 1. It is written only when nonzero, so a kind of 0 and an unset kind give the same
         * bytes.
         */
        private int kind_;

        /**
         * <code>int32 kind = 1;</code>
         */
        private void setKind(int value) {

            // Reached only through Builder.setKind, which calls copyOnWrite first, so a built or
            // default instance is not changed in place.
            kind_ = value;
        }

        /**
         * Field 2, an int64 varint. For example, 1 costs 2 bytes (tag and one value byte), and 0
         * is not written at all.
         */
        private long startTime_;

        /**
         * <code>int64 start_time = 2;</code>
         */
        private void setStartTime(long value) {

            startTime_ = value;
        }

        /**
         * Field 3, encoded like kind_.
         */
        private int level_;

        /**
         * <code>int32 level = 3;</code>
         */
        private void setLevel(int value) {

            level_ = value;
        }

        /**
         * Field 4, encoded like startTime_.
         */
        private long endTime_;

        /**
         * <code>int64 end_time = 4;</code>
         */
        private void setEndTime(long value) {

            endTime_ = value;
        }

        /**
         * Starts as the empty string, not null, so writeTo, getSerializedSize and VISIT can call
         * isEmpty without a null check. setTitle keeps this rule by refusing null.
         */
        private String title_ = "";

        /**
         * <code>string title = 5;</code>
         */
        public String getTitle() {
            return title_;
        }

        /**
         * <code>string title = 5;</code>
         */
        private void setTitle(
                String value) {
            // Builder.setTitle passes its argument straight here, so a null from a caller surfaces
            // as this NullPointerException after copyOnWrite has already run.
            if (value == null) {
                throw new NullPointerException();
            }

            title_ = value;
        }


        /**
         * Field 6. It follows the same empty-string rule as title_.
         */
        private String summary_ = "";

        /**
         * <code>string summary = 6;</code>
         */
        public String getSummary() {
            return summary_;
        }

        /**
         * <code>string summary = 6;</code>
         */
        private void setSummary(
                String value) {
            // Keeps summary_ non-null for the isEmpty checks in writeTo, getSerializedSize and
            // VISIT.
            if (value == null) {
                throw new NullPointerException();
            }

            summary_ = value;
        }


        /**
         * Holder class, so DEFAULT_ENTRY is created on the first use of this nested class. It
         * describes each extras pair as a small record with a string key and a string value, both
         * defaulting to empty. writeTo, getSerializedSize and the parser use it for field 7.
         */
        private static final class ExtrasDefaultHolder {
            static final com.google.protobuf.MapEntryLite<String, String> DEFAULT_ENTRY =
                    com.google.protobuf.MapEntryLite.newDefaultInstance(
                            com.google.protobuf.WireFormat.FieldType.STRING,
                            "",
                            com.google.protobuf.WireFormat.FieldType.STRING,
                            "");
        }

        /**
         * Starts as the shared empty map field, which cannot be modified. Any write must first go
         * through internalGetMutableExtras to get a private copy.
         */
        private com.google.protobuf.MapFieldLite<String, String> extras_ = com.google.protobuf.MapFieldLite.emptyMapField();

        private com.google.protobuf.MapFieldLite<String, String> internalGetExtras() {
            // Read-only access used by writeTo, getSerializedSize and VISIT. No copy is made
            // because nothing is changed.
            return extras_;
        }

        private com.google.protobuf.MapFieldLite<String, String> internalGetMutableExtras() {
            // Copies at most once per freeze. After the first call the map is mutable and later
            // calls return it as is, until MAKE_IMMUTABLE freezes it again.
            if (!extras_.isMutable()) {
                extras_ = extras_.mutableCopy();
            }
            return extras_;
        }

        /**
         * <code>map&lt;string, string&gt; extras = 7;</code>
         */
        private java.util.Map<String, String>
        mutableExtrasMap() {
            // Its two callers are the Builder's putExtras and putAllExtras, which both call
            // copyOnWrite before reaching it.
            return internalGetMutableExtras();
        }

        /**
         * Field 8. It starts as the shared empty list and is replaced by a modifiable copy on the
         * first add.
         */
        private Internal.ProtobufList<CacheProto.CacheEntry> items_ =
                emptyProtobufList();

        /**
         * <code>repeated CacheEntry items = 8;</code>
         */
        public int getItemsCount() {
            // Counts the items currently held. It is zero for the default instance.
            return items_.size();
        }

        private void ensureItemsIsMutable() {
            // Copies the list only when it is still frozen or shared, so repeated addItems calls
            // on one instance reuse a single copy.
            if (!items_.isModifiable()) {
                items_ = com.google.protobuf.GeneratedMessageLite.mutableCopy(items_);
            }
        }

        /**
         * <code>repeated CacheEntry items = 8;</code>
         */
        private void addItems(CacheProto.CacheEntry value) {
            // The null check runs before the list is copied, so a rejected value leaves items_ as
            // it was.
            if (value == null) {
                throw new NullPointerException();
            }
            ensureItemsIsMutable();
            items_.add(value);
        }

        /**
         * Field 9. It is written last, after the items, because fields go out in ascending number.
         */
        private int rank_;


        /**
         * Writes fields in ascending field number, each under the same default test that
         * getSerializedSize applies. Each extras pair becomes one field-7 length-delimited record,
         * and each item becomes one field-8 nested message.
         */
        @Override
        public void writeTo(com.google.protobuf.CodedOutputStream output)
                throws java.io.IOException {
            if (kind_ != 0) {
                output.writeInt32(1, kind_);
            }
            if (startTime_ != 0L) {
                output.writeInt64(2, startTime_);
            }
            if (level_ != 0) {
                output.writeInt32(3, level_);
            }
            if (endTime_ != 0L) {
                output.writeInt64(4, endTime_);
            }
            if (!title_.isEmpty()) {
                // getTitle returns title_ itself, so this writes the same value the isEmpty test
                // just checked.
                output.writeString(5, getTitle());
            }
            if (!summary_.isEmpty()) {
                output.writeString(6, getSummary());
            }
            for (java.util.Map.Entry<String, String> entry
                    : internalGetExtras().entrySet()) {
                // Writes one field-7 record per pair, in the map's iteration order. An empty map
                // writes nothing.
                CacheProto.CacheGroup.ExtrasDefaultHolder.DEFAULT_ENTRY.serializeTo(output, 7, entry.getKey(), entry.getValue());
            }
            for (int i = 0; i < items_.size(); i++) {
                // writeMessage writes the tag, then the nested entry's length taken from its
                // getSerializedSize, then its bytes.
                output.writeMessage(8, items_.get(i));
            }
            if (rank_ != 0) {
                output.writeInt32(9, rank_);
            }
        }

        @Override
        public int getSerializedSize() {
            // The value -1 means not yet computed. Once a size is stored, later calls return it
            // without counting again.
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            // For example, kind_ = 5 adds 2 bytes (one tag byte and one value byte). kind_ = -1
            // adds 11 bytes, because a negative int32 is sign-extended into a 10-byte varint.
            if (kind_ != 0) {
                size += com.google.protobuf.CodedOutputStream
                        .computeInt32Size(1, kind_);
            }
            if (startTime_ != 0L) {
                size += com.google.protobuf.CodedOutputStream
                        .computeInt64Size(2, startTime_);
            }
            if (level_ != 0) {
                size += com.google.protobuf.CodedOutputStream
                        .computeInt32Size(3, level_);
            }
            if (endTime_ != 0L) {
                size += com.google.protobuf.CodedOutputStream
                        .computeInt64Size(4, endTime_);
            }
            // For example, title "ab" adds 4 bytes: the tag, one length byte and two UTF-8 bytes.
            if (!title_.isEmpty()) {
                size += com.google.protobuf.CodedOutputStream.computeStringSize(5, getTitle());
            }
            if (!summary_.isEmpty()) {
                size += com.google.protobuf.CodedOutputStream.computeStringSize(6, getSummary());
            }
            for (java.util.Map.Entry<String, String> entry
                    : internalGetExtras().entrySet()) {
                // Each pair counts as a whole field-7 record: the tag, the length prefix, and the
                // key and value sub-fields inside it.
                size += CacheProto.CacheGroup.ExtrasDefaultHolder.DEFAULT_ENTRY
                        .computeMessageSize(7, entry.getKey(), entry.getValue());
            }
            for (int i = 0; i < items_.size(); i++) {
                // Includes the tag, the length prefix and the nested CacheEntry's own size, which
                // that entry caches in turn.
                size += com.google.protobuf.CodedOutputStream.computeMessageSize(8, items_.get(i));
            }
            if (rank_ != 0) {
                size += com.google.protobuf.CodedOutputStream
                        .computeInt32Size(9, rank_);
            }
            // Stores the total so that writeTo of a parent message and repeated size queries do
            // not walk the fields again.
            memoizedSerializedSize = size;
            return size;
        }


        /**
         * Starts the builder from the frozen default. The first setter copies it, so the default
         * itself keeps its zero values.
         */
        public static CacheProto.CacheGroup.Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        /**
         * Mutable front for CacheGroup. Each setter calls copyOnWrite, then the matching private
         * setter on instance, and returns this for chaining. The inherited build hands out the
         * instance after it is made immutable.
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessageLite.Builder<
                        CacheProto.CacheGroup, CacheProto.CacheGroup.Builder> implements
                CacheGroupOrBuilder {
            // Construct using com.valdanor.pinduoduo.basiccomponent.cache.CacheProto.CacheGroup.newBuilder()
            private Builder() {
                // The builder begins by sharing DEFAULT_INSTANCE. Nothing is copied until the
                // first mutating call.
                super(DEFAULT_INSTANCE);
            }


            /**
             * <code>int32 kind = 1;</code>
             */
            public CacheProto.CacheGroup.Builder setKind(int value) {
                // Swaps instance for a fresh mutable copy while it is still shared, so a message
                // built earlier from this builder keeps its values.
                copyOnWrite();
                ((CacheGroup) instance).setKind(value);
                return this;
            }

            /**
             * <code>int64 start_time = 2;</code>
             */
            public CacheProto.CacheGroup.Builder setStartTime(long value) {
                // Same pattern as setKind: copy first, then assign through the private setter.
                copyOnWrite();
                ((CacheGroup) instance).setStartTime(value);
                return this;
            }

            /**
             * <code>int32 level = 3;</code>
             */
            public CacheProto.CacheGroup.Builder setLevel(int value) {
                copyOnWrite();
                ((CacheGroup) instance).setLevel(value);
                return this;
            }

            /**
             * <code>int64 end_time = 4;</code>
             */
            public CacheProto.CacheGroup.Builder setEndTime(long value) {
                copyOnWrite();
                ((CacheGroup) instance).setEndTime(value);
                return this;
            }

            /**
             * <code>string title = 5;</code>
             */
            public CacheProto.CacheGroup.Builder setTitle(
                    String value) {
                // A null value is rejected by the private setTitle with a NullPointerException.
                copyOnWrite();
                ((CacheGroup) instance).setTitle(value);
                return this;
            }


            /**
             * <code>string summary = 6;</code>
             */
            public CacheProto.CacheGroup.Builder setSummary(
                    String value) {
                // A null value is rejected by the private setSummary, the same way as setTitle.
                copyOnWrite();
                ((CacheGroup) instance).setSummary(value);
                return this;
            }


            /**
             * A null key or value fails at requireNonNull before copyOnWrite, so a rejected call
             * leaves the builder's instance untouched.
             */
            public CacheProto.CacheGroup.Builder putExtras(String key, String value) {
                Objects.requireNonNull(key);
                Objects.requireNonNull(value);
                copyOnWrite();
                // Writes into the private copy that mutableExtrasMap returns through
                // NullSafeOps.safeMapPut.
                com.valdanor.pinduoduo.aop_defensor.NullSafeOps
                        .safeMapPut(((CacheGroup) instance).mutableExtrasMap(), key,
                                value);
                return this;
            }


            public CacheProto.CacheGroup.Builder putAllExtras(
                    java.util.Map<String, String> values) {
                // Copies every entry of values into extras with Map.putAll, so a key that is
                // already present takes the new value. Unlike putExtras, it checks nothing here
                // before copying.
                copyOnWrite();
                ((CacheGroup) instance).mutableExtrasMap().putAll(values);
                return this;
            }

            /**
             * <code>repeated CacheEntry items = 8;</code>
             */
            public int getItemsCount() {
                // Reads from instance without copyOnWrite, since a read needs no private copy.
                return ((CacheGroup) instance)
                        .getItemsCount();
            }

            /**
             * <code>repeated CacheEntry items = 8;</code>
             */
            public CacheProto.CacheGroup.Builder addItems(CacheProto.CacheEntry value) {
                // A null value makes the private addItems throw a NullPointerException after the
                // copy has been made.
                copyOnWrite();
                ((CacheGroup) instance).addItems(value);
                return this;
            }

            /**
             * <code>int32 rank = 9;</code>
             */
            public CacheProto.CacheGroup.Builder setRank(int value) {
                // Reaches the private setRank declared after this Builder. The order of
                // declarations has no effect in Java.
                copyOnWrite();
                ((CacheGroup) instance).setRank(value);
                return this;
            }


        }

        /**
         * <code>int32 rank = 9;</code>
         */
        private void setRank(int value) {

            // Field 9. It is written only when nonzero, like kind_.
            rank_ = value;
        }

        /**
         * The single entry point through which the GeneratedMessageLite runtime asks for each
         * generic operation. Each case returns what that operation expects, and any other method
         * value throws UnsupportedOperationException.
         */
        @Override
        protected final Object dynamicMethod(
                com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
                Object arg1, Object arg2) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    // Gives the runtime a blank instance, which copyOnWrite and parsing then fill.
                    return new CacheProto.CacheGroup();
                }
                case IS_INITIALIZED: {
                    // A non-null answer reports the message as initialized. No field here is
                    // required, so every CacheGroup counts as initialized.
                    return DEFAULT_INSTANCE;
                }
                case MAKE_IMMUTABLE: {
                    // Freezes only the two collections. The scalars change only through private
                    // setters, which the Builder guards with copyOnWrite.
                    extras_.makeImmutable();
                    items_.makeImmutable();
                    return null;
                }
                case NEW_BUILDER: {
                    // Lets the runtime create a Builder even though the constructor is private.
                    return new CacheProto.CacheGroup.Builder();
                }
                case VISIT: {
                    // Shared by merging and equality checks. For each field, the visitor gets both
                    // presence flags and both values and returns the value to keep. With
                    // MergeFromVisitor, a nonzero other.kind_ replaces kind_ and a zero one leaves
                    // kind_ as it is.
                    com.google.protobuf.GeneratedMessageLite.Visitor visitor =
                            (com.google.protobuf.GeneratedMessageLite.Visitor) arg1;
                    CacheProto.CacheGroup other =
                            (CacheProto.CacheGroup) arg2;
                    kind_ = visitor.visitInt(kind_ != 0,
                            kind_, other.kind_ != 0, other.kind_);
                    startTime_ = visitor.visitLong(startTime_ != 0L,
                            startTime_, other.startTime_ != 0L, other.startTime_);
                    level_ = visitor.visitInt(level_ != 0,
                            level_, other.level_ != 0, other.level_);
                    endTime_ = visitor.visitLong(endTime_ != 0L,
                            endTime_, other.endTime_ != 0L, other.endTime_);
                    title_ = visitor.visitString(!title_.isEmpty(),
                            title_, !other.title_.isEmpty(), other.title_);
                    summary_ = visitor.visitString(!summary_.isEmpty(),
                            summary_, !other.summary_.isEmpty(), other.summary_);
                    // The visitor combines the two maps. When merging, other's pairs are added to
                    // this message's extras.
                    extras_ = visitor.visitMap(extras_, other.internalGetExtras());
                    // When merging, other's items are appended after this message's items. The
                    // list order is kept.
                    items_ = visitor.visitList(items_, other.items_);
                    rank_ = visitor.visitInt(rank_ != 0,
                            rank_, other.rank_ != 0, other.rank_);
                    // Only the merge visitor combines the presence bits. An equality visitor
                    // leaves bitField0 unchanged.
                    if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                        bitField0 |= other.bitField0;
                    }
                    return this;
                }
                // Reads tag after tag until tag 0 or an end-group tag. Each tag is the field
                // number shifted left 3 bits, plus the wire type. Scalars are overwritten, so the
                // last occurrence in the input wins, while extras and items keep growing.
                case MERGE_FROM_STREAM: {
                    com.google.protobuf.CodedInputStream input =
                            (com.google.protobuf.CodedInputStream) arg1;
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry =
                            (com.google.protobuf.ExtensionRegistryLite) arg2;
                    boolean done = false;
                    while (!done) {
                        try {
                            // readTag returns 0 at the end of the input, which ends the loop
                            // through case 0.
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                // 8 = (1 << 3) | 0, which is field 1 as a varint.
                                case 8: {

                                    kind_ = input.readInt32();
                                    break;
                                }
                                // 16 = (2 << 3) | 0, which is field 2 as a varint.
                                case 16: {

                                    startTime_ = input.readInt64();
                                    break;
                                }
                                // 24 = field 3 as a varint.
                                case 24: {

                                    level_ = input.readInt32();
                                    break;
                                }
                                // 32 = field 4 as a varint.
                                case 32: {

                                    endTime_ = input.readInt64();
                                    break;
                                }
                                // 42 = (5 << 3) | 2, which is field 5, length-delimited.
                                // readStringRequireUtf8 rejects invalid UTF-8 with
                                // InvalidProtocolBufferException.
                                case 42: {
                                    String s = input.readStringRequireUtf8();

                                    title_ = s;
                                    break;
                                }
                                // 50 = field 6, length-delimited. It is decoded the same way as
                                // the title.
                                case 50: {
                                    String s = input.readStringRequireUtf8();

                                    summary_ = s;
                                    break;
                                }
                                // 58 = (7 << 3) | 2. Each record carries one key/value pair, which
                                // parseInto adds to extras_ after the map has been made mutable.
                                case 58: {
                                    if (!extras_.isMutable()) {
                                        extras_ = extras_.mutableCopy();
                                    }
                                    CacheProto.CacheGroup.ExtrasDefaultHolder.DEFAULT_ENTRY
                                            .parseInto(extras_, input, extensionRegistry);
                                    break;
                                }
                                // 66 = (8 << 3) | 2. Each record is decoded as one CacheEntry with
                                // that class's parser and appended.
                                case 66: {
                                    if (!items_.isModifiable()) {
                                        items_ = com.google.protobuf.GeneratedMessageLite.mutableCopy(items_);
                                    }
                                    items_.add(
                                            input.readMessage(CacheProto.CacheEntry.parser(), extensionRegistry));
                                    break;
                                }
                                // 72 = (9 << 3) | 0, which is the rank varint.
                                case 72: {

                                    rank_ = input.readInt32();
                                    break;
                                }
                                // Unknown field numbers are skipped, so input with extra fields
                                // still parses. skipField returns false on an end-group tag, which
                                // also stops the loop.
                                default: {
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                                }
                            }
                        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                            // dynamicMethod declares no checked exceptions, so the parse error is
                            // carried as the cause of a RuntimeException, together with this
                            // partly filled message.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (java.io.IOException e) {
                            // Any other IOException is turned into an
                            // InvalidProtocolBufferException with the same message and wrapped the
                            // same way.
                            throw new RuntimeException(
                                    new com.google.protobuf.InvalidProtocolBufferException(
                                            e.getMessage()).setUnfinishedMessage(this));
                        } finally {
                        }
                    }

                }
                // MERGE_FROM_STREAM has no return of its own. When its loop ends, control falls
                // through to here, and this case returns DEFAULT_INSTANCE.
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    // Double-checked locking. The volatile field lets a thread that sees a
                    // non-null PARSER also see it fully built, and the lock ensures that at most
                    // one parser is created.
                    if (PARSER == null) {
                        synchronized (CacheProto.CacheGroup.class) {
                            if (PARSER == null) {
                                PARSER =
                                        new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(
                                                DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                }
                default:
                    throw new UnsupportedOperationException();
            }

        }

        /**
         * Volatile so the lazy creation in GET_PARSER is visible across threads.
         */
        private static volatile Parser<CacheProto.CacheGroup> PARSER;
        private static final CacheProto.CacheGroup DEFAULT_INSTANCE;

        static {
            // Created once when the class loads. Every newBuilder and every parse starts from this
            // instance.
            DEFAULT_INSTANCE = new CacheProto.CacheGroup();
            // Frozen so that sharing it across builders and threads cannot change its empty
            // collections.
            DEFAULT_INSTANCE.makeImmutable();
        }

    }

    /**
     * Protobuf type {@code CacheEntry}
     */
    public static final class CacheEntry extends
            com.google.protobuf.GeneratedMessageLite<CacheProto.CacheEntry, CacheProto.CacheEntry.Builder>
            implements CacheEntryOrBuilder {
        /**
         * Private, like the CacheGroup constructor. A fresh instance holds zero, empty strings and
         * four empty maps.
         */
        private CacheEntry() {
        }

        /**
         * Changed only by the VISIT merge, which ORs in the other message's bits.
         */
        private int bitField0;

        /**
         * Field 1. It is written only when nonzero.
         */
        private int pageNumber_;

        /**
         * <code>int32 page_number = 1;</code>
         */
        private void setPageNumber(int value) {

            pageNumber_ = value;
        }

        /**
         * Field 2. A count of 0 is not written and reads back as 0.
         */
        private int count_;

        /**
         * <code>int32 count = 2;</code>
         */
        public int getCount() {
            return count_;
        }

        /**
         * <code>int32 count = 2;</code>
         */
        private void setCount(int value) {

            count_ = value;
        }

        /**
         * Field 3. It starts empty rather than null, for the isEmpty checks, and setCursor keeps
         * that rule.
         */
        private String cursor_ = "";

        /**
         * <code>string cursor = 3;</code>
         */
        public String getCursor() {
            return cursor_;
        }

        /**
         * <code>string cursor = 3;</code>
         */
        private void setCursor(
                String value) {
            // Builder.setCursor passes its argument straight through, so a null fails here after
            // copyOnWrite.
            if (value == null) {
                throw new NullPointerException();
            }

            cursor_ = value;
        }


        /**
         * Field 4, an int64 varint. It is written only when nonzero.
         */
        private long timestamp_;

        /**
         * <code>int64 timestamp = 4;</code>
         */
        public long getTimestamp() {
            return timestamp_;
        }

        /**
         * <code>int64 timestamp = 4;</code>
         */
        private void setTimestamp(long value) {

            timestamp_ = value;
        }

        /**
         * Lazily built entry description for the headers pairs (field 5), with string keys and
         * values that default to empty.
         */
        private static final class HeadersDefaultHolder {
            static final com.google.protobuf.MapEntryLite<String, String> DEFAULT_ENTRY =
                    com.google.protobuf.MapEntryLite.newDefaultInstance(
                            com.google.protobuf.WireFormat.FieldType.STRING,
                            "",
                            com.google.protobuf.WireFormat.FieldType.STRING,
                            "");
        }

        /**
         * Starts as the shared frozen empty map. internalGetMutableHeaders copies it before any
         * write.
         */
        private com.google.protobuf.MapFieldLite<String, String> headers_ = com.google.protobuf.MapFieldLite.emptyMapField();

        private com.google.protobuf.MapFieldLite<String, String> internalGetHeaders() {
            return headers_;
        }

        private com.google.protobuf.MapFieldLite<String, String> internalGetMutableHeaders() {
            // Copies once per freeze. The same instance then serves every later put until
            // MAKE_IMMUTABLE.
            if (!headers_.isMutable()) {
                headers_ = headers_.mutableCopy();
            }
            return headers_;
        }

        /**
         * <code>map&lt;string, string&gt; headers = 5;</code>
         */
        private java.util.Map<String, String>
        mutableHeadersMap() {
            // Called from putHeaders and putAllHeaders, after copyOnWrite in each.
            return internalGetMutableHeaders();
        }

        /**
         * Entry description for the labels pairs (field 6). It has the same shape as headers.
         */
        private static final class LabelsDefaultHolder {
            static final com.google.protobuf.MapEntryLite<String, String> DEFAULT_ENTRY =
                    com.google.protobuf.MapEntryLite.newDefaultInstance(
                            com.google.protobuf.WireFormat.FieldType.STRING,
                            "",
                            com.google.protobuf.WireFormat.FieldType.STRING,
                            "");
        }

        /**
         * Read through getLabelsOrDefault. It is written only by the Builder's putAllLabels and by
         * parsing.
         */
        private com.google.protobuf.MapFieldLite<String, String> labels_ = com.google.protobuf.MapFieldLite.emptyMapField();

        private com.google.protobuf.MapFieldLite<String, String> internalGetLabels() {
            return labels_;
        }

        private com.google.protobuf.MapFieldLite<String, String> internalGetMutableLabels() {
            // Copies the frozen labels map on the first write and reuses that copy afterwards.
            if (!labels_.isMutable()) {
                labels_ = labels_.mutableCopy();
            }
            return labels_;
        }

        /**
         * <code>map&lt;string, string&gt; labels = 6;</code>
         */
        private java.util.Map<String, String>
        mutableLabelsMap() {
            // Its one caller is the Builder's putAllLabels.
            return internalGetMutableLabels();
        }

        /**
         * <code>map&lt;string, string&gt; labels = 6;</code>
         */
        public String getLabelsOrDefault(String key, String defaultValue) {
            // A null key throws NullPointerException before the lookup. For example, with labels
            // {"a": "x"}, key "a" gives "x" and key "b" gives defaultValue.
            Objects.requireNonNull(key);
            Map<String, String> map = internalGetLabels();
            // containsKey decides the branch, so a key that is present never yields defaultValue.
            return map.containsKey(key) ? (String) NullSafeOps.safeMapGet(map, key) : defaultValue;
        }

        /**
         * Entry description for items (field 7). The string key defaults to empty, and the value
         * is a LongList nested message that defaults to LongList's frozen default instance.
         */
        private static final class ItemsDefaultHolder {
            static final com.google.protobuf.MapEntryLite<String, CacheProto.LongList> DEFAULT_ENTRY =
                    com.google.protobuf.MapEntryLite.newDefaultInstance(
                            com.google.protobuf.WireFormat.FieldType.STRING,
                            "",
                            com.google.protobuf.WireFormat.FieldType.MESSAGE,
                            CacheProto.LongList.getDefaultInstance());
        }

        /**
         * Maps each string key to a LongList. On the wire, each pair becomes one field-7 record
         * with the list nested inside.
         */
        private com.google.protobuf.MapFieldLite<String, CacheProto.LongList> items_ = com.google.protobuf.MapFieldLite.emptyMapField();

        private com.google.protobuf.MapFieldLite<String, CacheProto.LongList> internalGetItems() {
            return items_;
        }

        private com.google.protobuf.MapFieldLite<String, CacheProto.LongList> internalGetMutableItems() {
            // Copies the frozen map on the first write. The LongList values themselves are not
            // changed by this step.
            if (!items_.isMutable()) {
                items_ = items_.mutableCopy();
            }
            return items_;
        }

        /**
         * <code>map&lt;string, LongList&gt; items = 7;</code>
         */
        private java.util.Map<String, CacheProto.LongList>
        mutableItemsMap() {
            // Its one caller is the Builder's putAllItems.
            return internalGetMutableItems();
        }

        /**
         * <code>map&lt;string, LongList&gt; items = 7;</code>
         */
        public CacheProto.LongList getItemsOrThrow(String key) {
            // A null key throws NullPointerException. A key that is not in the map throws
            // IllegalArgumentException with no message.
            Objects.requireNonNull(key);
            Map<String, CacheProto.LongList> map = internalGetItems();
            if (!map.containsKey(key)) {
                throw new IllegalArgumentException();
            }
            // Reached only after containsKey has confirmed the key is present.
            return (CacheProto.LongList) NullSafeOps.safeMapGet(map, key);
        }

        /**
         * Entry description for values (field 8). Its message values default to FloatList's frozen
         * default instance.
         */
        private static final class ValuesDefaultHolder {
            static final com.google.protobuf.MapEntryLite<String, CacheProto.FloatList> DEFAULT_ENTRY =
                    com.google.protobuf.MapEntryLite.newDefaultInstance(
                            com.google.protobuf.WireFormat.FieldType.STRING,
                            "",
                            com.google.protobuf.WireFormat.FieldType.MESSAGE,
                            CacheProto.FloatList.getDefaultInstance());
        }

        /**
         * Maps each string key to a FloatList, encoded as field-8 records.
         */
        private com.google.protobuf.MapFieldLite<String, CacheProto.FloatList> values_ = com.google.protobuf.MapFieldLite.emptyMapField();

        private com.google.protobuf.MapFieldLite<String, CacheProto.FloatList> internalGetValues() {
            return values_;
        }

        private com.google.protobuf.MapFieldLite<String, CacheProto.FloatList> internalGetMutableValues() {
            // Copies the frozen values map once, before the first write.
            if (!values_.isMutable()) {
                values_ = values_.mutableCopy();
            }
            return values_;
        }

        /**
         * <code>map&lt;string, FloatList&gt; values = 8;</code>
         */
        private java.util.Map<String, CacheProto.FloatList>
        mutableValuesMap() {
            // Its one caller is the Builder's putAllValues.
            return internalGetMutableValues();
        }

        /**
         * Field 9. It is written last and only when nonzero.
         */
        private int flags_;

        /**
         * <code>int32 flags = 9;</code>
         */
        private void setFlags(int value) {

            flags_ = value;
        }

        /**
         * Parses a whole byte array, using the default instance as the template. A field missing
         * from data keeps its default, and malformed input throws InvalidProtocolBufferException.
         */
        public static CacheProto.CacheEntry parseFrom(
                byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }


        /**
         * Writes fields 1 to 9 in order, skipping defaults. Each map writes one length-delimited
         * record per pair, in the map's iteration order.
         */
        @Override
        public void writeTo(com.google.protobuf.CodedOutputStream output) throws java.io.IOException {
            if (pageNumber_ != 0) {
                output.writeInt32(1, pageNumber_);
            }
            if (count_ != 0) {
                output.writeInt32(2, count_);
            }
            if (!cursor_.isEmpty()) {
                output.writeString(3, getCursor());
            }
            if (timestamp_ != 0L) {
                output.writeInt64(4, timestamp_);
            }
            for (java.util.Map.Entry<String, String> entry
                    : internalGetHeaders().entrySet()) {
                // Each header pair becomes a field-5 record whose key and value are nested
                // sub-fields.
                CacheProto.CacheEntry.HeadersDefaultHolder.DEFAULT_ENTRY.serializeTo(output, 5, entry.getKey(), entry.getValue());
            }
            for (java.util.Map.Entry<String, String> entry
                    : internalGetLabels().entrySet()) {
                CacheProto.CacheEntry.LabelsDefaultHolder.DEFAULT_ENTRY.serializeTo(output, 6, entry.getKey(), entry.getValue());
            }
            for (java.util.Map.Entry<String, CacheProto.LongList> entry
                    : internalGetItems().entrySet()) {
                // Each items value is written as a nested LongList inside the field-7 record,
                // using that list's own writeTo.
                CacheProto.CacheEntry.ItemsDefaultHolder.DEFAULT_ENTRY.serializeTo(output, 7, entry.getKey(), entry.getValue());
            }
            for (java.util.Map.Entry<String, CacheProto.FloatList> entry
                    : internalGetValues().entrySet()) {
                // Each values pair nests a FloatList inside a field-8 record.
                CacheProto.CacheEntry.ValuesDefaultHolder.DEFAULT_ENTRY.serializeTo(output, 8, entry.getKey(), entry.getValue());
            }
            if (flags_ != 0) {
                output.writeInt32(9, flags_);
            }
        }

        @Override
        public int getSerializedSize() {
            // The value -1 means not yet computed. After the first full count, the stored total is
            // returned directly.
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            // For example, pageNumber_ = 2 adds 2 bytes. A negative page number adds 11, because
            // int32 negatives take a 10-byte varint.
            if (pageNumber_ != 0) {
                size += com.google.protobuf.CodedOutputStream
                        .computeInt32Size(1, pageNumber_);
            }
            if (count_ != 0) {
                size += com.google.protobuf.CodedOutputStream
                        .computeInt32Size(2, count_);
            }
            // For example, cursor "abc" adds 5 bytes: the tag, one length byte and three UTF-8
            // bytes.
            if (!cursor_.isEmpty()) {
                size += com.google.protobuf.CodedOutputStream.computeStringSize(3, getCursor());
            }
            if (timestamp_ != 0L) {
                size += com.google.protobuf.CodedOutputStream
                        .computeInt64Size(4, timestamp_);
            }
            for (java.util.Map.Entry<String, String> entry
                    : internalGetHeaders().entrySet()) {
                size += CacheProto.CacheEntry.HeadersDefaultHolder.DEFAULT_ENTRY
                        .computeMessageSize(5, entry.getKey(), entry.getValue());
            }
            for (java.util.Map.Entry<String, String> entry
                    : internalGetLabels().entrySet()) {
                size += CacheProto.CacheEntry.LabelsDefaultHolder.DEFAULT_ENTRY
                        .computeMessageSize(6, entry.getKey(), entry.getValue());
            }
            for (java.util.Map.Entry<String, CacheProto.LongList> entry
                    : internalGetItems().entrySet()) {
                // For message values, the record size includes the nested LongList's serialized
                // size, which that list caches.
                size += CacheProto.CacheEntry.ItemsDefaultHolder.DEFAULT_ENTRY
                        .computeMessageSize(7, entry.getKey(), entry.getValue());
            }
            for (java.util.Map.Entry<String, CacheProto.FloatList> entry
                    : internalGetValues().entrySet()) {
                size += CacheProto.CacheEntry.ValuesDefaultHolder.DEFAULT_ENTRY
                        .computeMessageSize(8, entry.getKey(), entry.getValue());
            }
            if (flags_ != 0) {
                size += com.google.protobuf.CodedOutputStream
                        .computeInt32Size(9, flags_);
            }
            // Stores the total for writeTo of an enclosing CacheGroup and for later queries.
            memoizedSerializedSize = size;
            return size;
        }


        /**
         * Starts from the frozen default. The first setter makes the private copy.
         */
        public static CacheProto.CacheEntry.Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        /**
         * Mutable front for CacheEntry. Each setter copies the shared instance first, then calls
         * the private setter, and returns this for chaining.
         */
        public static final class Builder extends
                GeneratedMessageLite.Builder<
                        CacheProto.CacheEntry, Builder> implements
                CacheEntryOrBuilder {
            // Construct using com.valdanor.pinduoduo.basiccomponent.cache.CacheProto.CacheEntry.newBuilder()
            private Builder() {
                // The builder shares DEFAULT_INSTANCE until its first write.
                super(DEFAULT_INSTANCE);
            }


            /**
             * <code>int32 page_number = 1;</code>
             */
            public Builder setPageNumber(int value) {
                // Copies the shared instance so that messages already built from this builder keep
                // their pageNumber.
                copyOnWrite();
                ((CacheProto.CacheEntry) instance).setPageNumber(value);
                return this;
            }

            /**
             * <code>int32 count = 2;</code>
             */
            public Builder setCount(int value) {
                copyOnWrite();
                ((CacheProto.CacheEntry) instance).setCount(value);
                return this;
            }

            /**
             * <code>string cursor = 3;</code>
             */
            public Builder setCursor(
                    String value) {
                // A null cursor is rejected by the private setCursor after the copy has been made.
                copyOnWrite();
                ((CacheProto.CacheEntry) instance).setCursor(value);
                return this;
            }

            /**
             * <code>int64 timestamp = 4;</code>
             */
            public Builder setTimestamp(long value) {
                copyOnWrite();
                ((CacheProto.CacheEntry) instance).setTimestamp(value);
                return this;
            }

            /**
             * requireNonNull runs before copyOnWrite, so a null key or value fails without copying
             * the instance.
             */
            public Builder putHeaders(
                    String key,
                    String value) {
                Objects.requireNonNull(key);
                Objects.requireNonNull(value);
                copyOnWrite();
                // Writes through NullSafeOps.safeMapPut into the private headers copy.
                NullSafeOps.safeMapPut(((CacheEntry) instance).mutableHeadersMap(), key, value);
                return this;
            }


            /**
             * Map.putAll semantics: keys already present take the new values, and no null checks
             * happen here.
             */
            public Builder putAllHeaders(
                    java.util.Map<String, String> values) {
                copyOnWrite();
                ((CacheProto.CacheEntry) instance).mutableHeadersMap().putAll(values);
                return this;
            }


            /**
             * The Builder's one way to add labels. There is no single-pair put for labels here.
             */
            public Builder putAllLabels(
                    java.util.Map<String, String> values) {
                copyOnWrite();
                ((CacheProto.CacheEntry) instance).mutableLabelsMap().putAll(values);
                return this;
            }


            /**
             * Adds every key with its LongList. A LongList that was built earlier is frozen and
             * can be shared between messages.
             */
            public Builder putAllItems(
                    java.util.Map<String, CacheProto.LongList> values) {
                copyOnWrite();
                ((CacheProto.CacheEntry) instance).mutableItemsMap().putAll(values);
                return this;
            }


            /**
             * Adds every key with its FloatList, with the same replacement rule as putAllItems.
             */
            public Builder putAllValues(
                    java.util.Map<String, CacheProto.FloatList> values) {
                copyOnWrite();
                ((CacheProto.CacheEntry) instance).mutableValuesMap().putAll(values);
                return this;
            }


            /**
             * <code>int32 flags = 9;</code>
             */
            public Builder setFlags(int value) {
                // Copies, then assigns field 9.
                copyOnWrite();
                ((CacheProto.CacheEntry) instance).setFlags(value);
                return this;
            }


        }

        /**
         * Same dispatch as in CacheGroup. The runtime calls it for instances, builders, merging,
         * parsing, freezing and the parser.
         */
        @Override
        protected final Object dynamicMethod(
                GeneratedMessageLite.MethodToInvoke method,
                Object arg1, Object arg2) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new CacheProto.CacheEntry();
                }
                // A non-null answer reports the message as initialized. CacheEntry has no required
                // fields.
                case IS_INITIALIZED: {
                    return DEFAULT_INSTANCE;
                }
                // Freezes all four maps. After this, a write must go through the
                // internalGetMutable methods, which copy first.
                case MAKE_IMMUTABLE: {
                    headers_.makeImmutable();
                    labels_.makeImmutable();
                    items_.makeImmutable();
                    values_.makeImmutable();
                    return null;
                }
                case NEW_BUILDER: {
                    return new CacheProto.CacheEntry.Builder();
                }
                // Merge or equality checking, one field at a time. For scalars, a nonzero or
                // non-empty value in other wins when merging.
                case VISIT: {
                    com.google.protobuf.GeneratedMessageLite.Visitor visitor =
                            (com.google.protobuf.GeneratedMessageLite.Visitor) arg1;
                    CacheProto.CacheEntry other =
                            (CacheProto.CacheEntry) arg2;
                    pageNumber_ = visitor.visitInt(pageNumber_ != 0,
                            pageNumber_, other.pageNumber_ != 0, other.pageNumber_);
                    count_ = visitor.visitInt(count_ != 0,
                            count_, other.count_ != 0, other.count_);
                    cursor_ = visitor.visitString(!cursor_.isEmpty(),
                            cursor_, !other.cursor_.isEmpty(), other.cursor_);
                    timestamp_ = visitor.visitLong(timestamp_ != 0L,
                            timestamp_, other.timestamp_ != 0L, other.timestamp_);
                    // When merging, other's header pairs are added to this message's map, and the
                    // other three maps are handled the same way.
                    headers_ = visitor.visitMap(headers_, other.internalGetHeaders());
                    labels_ = visitor.visitMap(labels_, other.internalGetLabels());
                    items_ = visitor.visitMap(items_, other.internalGetItems());
                    values_ = visitor.visitMap(values_, other.internalGetValues());
                    flags_ = visitor.visitInt(flags_ != 0,
                            flags_, other.flags_ != 0, other.flags_);
                    // Only the merge visitor ORs in other's presence bits.
                    if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                        bitField0 |= other.bitField0;
                    }
                    return this;
                }
                // Reads tags until 0 or an end-group tag. The last scalar read wins, and each map
                // record adds one pair.
                case MERGE_FROM_STREAM: {
                    com.google.protobuf.CodedInputStream input =
                            (com.google.protobuf.CodedInputStream) arg1;
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry =
                            (com.google.protobuf.ExtensionRegistryLite) arg2;
                    boolean done = false;
                    while (!done) {
                        try {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                // 8 = field 1 varint; 16 = field 2 varint; 26 = (3 << 3) | 2, the
                                // cursor string; 32 = field 4 varint.
                                case 8: {

                                    pageNumber_ = input.readInt32();
                                    break;
                                }
                                case 16: {

                                    count_ = input.readInt32();
                                    break;
                                }
                                // readStringRequireUtf8 fails on invalid UTF-8 with
                                // InvalidProtocolBufferException.
                                case 26: {
                                    String s = input.readStringRequireUtf8();

                                    cursor_ = s;
                                    break;
                                }
                                case 32: {

                                    timestamp_ = input.readInt64();
                                    break;
                                }
                                // 42 = (5 << 3) | 2, one headers pair per record. The map is made
                                // mutable before parseInto adds to it.
                                case 42: {
                                    if (!headers_.isMutable()) {
                                        headers_ = headers_.mutableCopy();
                                    }
                                    CacheProto.CacheEntry.HeadersDefaultHolder.DEFAULT_ENTRY
                                            .parseInto(headers_, input, extensionRegistry);
                                    break;
                                }
                                // 50 = (6 << 3) | 2, one labels pair per record.
                                case 50: {
                                    if (!labels_.isMutable()) {
                                        labels_ = labels_.mutableCopy();
                                    }
                                    CacheProto.CacheEntry.LabelsDefaultHolder.DEFAULT_ENTRY
                                            .parseInto(labels_, input, extensionRegistry);
                                    break;
                                }
                                // 58 = (7 << 3) | 2. The record's value is decoded as a nested
                                // LongList.
                                case 58: {
                                    if (!items_.isMutable()) {
                                        items_ = items_.mutableCopy();
                                    }
                                    CacheProto.CacheEntry.ItemsDefaultHolder.DEFAULT_ENTRY
                                            .parseInto(items_, input, extensionRegistry);
                                    break;
                                }
                                // 66 = (8 << 3) | 2. The record's value is decoded as a nested
                                // FloatList.
                                case 66: {
                                    if (!values_.isMutable()) {
                                        values_ = values_.mutableCopy();
                                    }
                                    CacheProto.CacheEntry.ValuesDefaultHolder.DEFAULT_ENTRY
                                            .parseInto(values_, input, extensionRegistry);
                                    break;
                                }
                                // 72 = (9 << 3) | 0, which is the flags varint.
                                case 72: {

                                    flags_ = input.readInt32();
                                    break;
                                }
                                // Unknown fields are skipped. skipField returns false for an
                                // end-group tag, which ends the loop.
                                default: {
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                                }
                            }
                        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                            // The checked parse error travels as the cause of a RuntimeException,
                            // carrying the fields read so far.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (java.io.IOException e) {
                            // Other IOExceptions are first turned into
                            // InvalidProtocolBufferException and then wrapped the same way.
                            throw new RuntimeException(
                                    new com.google.protobuf.InvalidProtocolBufferException(
                                            e.getMessage()).setUnfinishedMessage(this));
                        } finally {
                        }
                    }

                }
                // MERGE_FROM_STREAM falls through to here once its loop ends, so it also returns
                // DEFAULT_INSTANCE.
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    // Double-checked locking on the class object, with PARSER volatile, so that at
                    // most one parser is created.
                    if (PARSER == null) {
                        synchronized (CacheProto.CacheEntry.class) {
                            if (PARSER == null) {
                                PARSER =
                                        new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(
                                                DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                }
                default:
                    throw new UnsupportedOperationException();
            }

        }

        private static final CacheEntry DEFAULT_INSTANCE;

        static {
            // Created once when the class loads. It is the starting point for newBuilder,
            // parseFrom and parser.
            DEFAULT_INSTANCE = new CacheProto.CacheEntry();
            // Frozen so that its four empty maps can be shared safely between builders.
            DEFAULT_INSTANCE.makeImmutable();
        }

        private static volatile Parser<CacheEntry> PARSER;

        /**
         * CacheGroup calls this to decode each field-8 item. getParserForType reaches GET_PARSER,
         * which creates PARSER on first use.
         */
        public static Parser<CacheProto.CacheEntry> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

    }

    /**
     * Protobuf type {@code LongList}
     */
    public static final class LongList extends
            com.google.protobuf.GeneratedMessageLite<CacheProto.LongList, CacheProto.LongList.Builder>
            implements LongListOrBuilder {
        /**
         * Private. A fresh instance holds an empty list of longs.
         */
        private LongList() {
        }

        /**
         * A primitive long list, so values are stored without boxing. It starts as the shared
         * frozen empty list.
         */
        private Internal.LongList values_ =
                emptyLongList();

        /**
         * <code>repeated int64 values = 1;</code>
         */
        public List<Long> getValuesList() {
            // Returns the backing list itself, not a copy. Each get on it boxes a Long.
            return values_;
        }

        private void ensureValuesIsMutable() {
            // Copies only while the list is frozen or shared. Later adds on the same instance
            // reuse that copy.
            if (!values_.isModifiable()) {
                values_ = com.google.protobuf.GeneratedMessageLite.mutableCopy(values_);
            }
        }

        /**
         * <code>repeated int64 values = 1;</code>
         */
        public long getValues(int index) {
            // Reads the primitive value without boxing. An index outside 0 to size - 1 throws from
            // the list.
            return values_.getLong(index);
        }

        /**
         * <code>repeated int64 values = 1;</code>
         */
        private void addValues(long value) {
            // Makes sure the list can be modified before appending a single value.
            ensureValuesIsMutable();
            values_.addLong(value);
        }

        /**
         * <code>repeated int64 values = 1;</code>
         */
        private void addAllValues(
                Iterable<? extends Long> values) {
            // Makes the list modifiable, then appends each element of values in iteration order.
            ensureValuesIsMutable();
            com.google.protobuf.AbstractMessageLite.addAll(
                    values, values_);
        }


        /**
         * Writes each value as its own field-1 varint with tag byte 8, one byte per element, which
         * matches the tag count in getSerializedSize.
         */
        @Override
        public void writeTo(com.google.protobuf.CodedOutputStream output)
                throws java.io.IOException {
            // Computes and caches the size before writing. The loop below does not read the
            // result.
            getSerializedSize();
            for (int i = 0; i < values_.size(); i++) {
                output.writeInt64(1, values_.getLong(i));
            }
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            {
                // For example, values [1, 300, -1] give 1 + 2 + 10 = 13 data bytes, and the three
                // tag bytes make the total 16.
                int dataSize = 0;
                for (int i = 0; i < values_.size(); i++) {
                    dataSize += com.google.protobuf.CodedOutputStream
                            .computeInt64SizeNoTag(values_.getLong(i));
                }
                // Adds the varint bytes. The tag bytes follow, one per element, because each value
                // is written unpacked.
                size += dataSize;
                // one tag byte per element
                size += NullSafeOps.safeListSize(getValuesList()) * 1;
            }
            // Cached for the enclosing CacheEntry's size and write passes.
            memoizedSerializedSize = size;
            return size;
        }


        /**
         * The builder starts from the frozen default and copies it on the first add.
         */
        public static CacheProto.LongList.Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        /**
         * CacheEntry uses this as the default value in its items map entry.
         */
        public static CacheProto.LongList getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Mutable front for LongList. Both add methods copy the shared instance first.
         */
        public static final class Builder extends
                GeneratedMessageLite.Builder<
                        CacheProto.LongList, CacheProto.LongList.Builder> implements
                LongListOrBuilder {
            // Construct using com.valdanor.pinduoduo.basiccomponent.cache.CacheProto.LongList.newBuilder()
            private Builder() {
                // Shares the frozen default until the first add.
                super(DEFAULT_INSTANCE);
            }


            /**
             * <code>repeated int64 values = 1;</code>
             */
            public Builder addValues(long value) {
                // Copies, then appends one value.
                copyOnWrite();
                ((CacheProto.LongList) instance).addValues(value);
                return this;
            }

            /**
             * <code>repeated int64 values = 1;</code>
             */
            public Builder addAllValues(
                    Iterable<? extends Long> values) {
                // Copies, then appends every element of values.
                copyOnWrite();
                ((CacheProto.LongList) instance).addAllValues(values);
                return this;
            }


        }

        /**
         * Same dispatch as in the other messages, for a single repeated int64 field.
         */
        @Override
        protected final Object dynamicMethod(
                GeneratedMessageLite.MethodToInvoke method,
                Object arg1, Object arg2) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new CacheProto.LongList();
                }
                // A non-null answer reports the message as initialized, since nothing here is
                // required.
                case IS_INITIALIZED: {
                    return DEFAULT_INSTANCE;
                }
                case MAKE_IMMUTABLE: {
                    // Freezing the one list makes the whole message immutable.
                    values_.makeImmutable();
                    return null;
                }
                case NEW_BUILDER: {
                    return new CacheProto.LongList.Builder();
                }
                case VISIT: {
                    com.google.protobuf.GeneratedMessageLite.Visitor visitor =
                            (com.google.protobuf.GeneratedMessageLite.Visitor) arg1;
                    CacheProto.LongList other =
                            (CacheProto.LongList) arg2;
                    // When merging, other's values are appended after this message's values.
                    values_ = visitor.visitLongList(values_, other.values_);
                    if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                    }
                    return this;
                }
                // Accepts both encodings of field 1: single varints under tag 8 and packed runs
                // under tag 10. The two may be mixed in one input.
                case MERGE_FROM_STREAM: {
                    com.google.protobuf.CodedInputStream input =
                            (com.google.protobuf.CodedInputStream) arg1;
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry =
                            (com.google.protobuf.ExtensionRegistryLite) arg2;
                    boolean done = false;
                    while (!done) {
                        try {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                // 8 = (1 << 3) | 0. It carries one unpacked value.
                                case 8: {
                                    if (!values_.isModifiable()) {
                                        values_ = com.google.protobuf.GeneratedMessageLite.mutableCopy(values_);
                                    }
                                    values_.addLong(input.readInt64());
                                    break;
                                }
                                // 10 = (1 << 3) | 2, a packed run. pushLimit confines reads to the
                                // run's length, so getBytesUntilLimit reaches 0 at its end, and
                                // popLimit restores the outer limit. For example, a length of 3
                                // holding the bytes for 1 and 300 adds two values.
                                case 10: {
                                    // packed encoding
                                    int length = input.readRawVarint32();
                                    int limit = input.pushLimit(length);
                                    // Copies only when the run has at least one byte, so an empty
                                    // packed run leaves a shared empty list alone.
                                    if (!values_.isModifiable() &&
                                            input.getBytesUntilLimit() > 0) {
                                        values_ = com.google.protobuf.GeneratedMessageLite.mutableCopy(values_);
                                    }
                                    while (input.getBytesUntilLimit() > 0) {
                                        values_.addLong(input.readInt64());
                                    }
                                    input.popLimit(limit);
                                    break;
                                }
                                default: {
                                    // Unknown tags are skipped. An end-group tag stops the loop.
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                                }
                            }
                        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                            // The parse error is wrapped in a RuntimeException, together with this
                            // partly filled list.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (java.io.IOException e) {
                            // Other IOExceptions become InvalidProtocolBufferException first, then
                            // are wrapped the same way.
                            throw new RuntimeException(
                                    new com.google.protobuf.InvalidProtocolBufferException(
                                            e.getMessage()).setUnfinishedMessage(this));
                        } finally {
                        }
                    }

                }
                // Reached by falling through from MERGE_FROM_STREAM, which therefore returns
                // DEFAULT_INSTANCE.
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    // Lazy, single creation of the parser, guarded by the class lock and the
                    // volatile field.
                    if (PARSER == null) {
                        synchronized (CacheProto.LongList.class) {
                            if (PARSER == null) {
                                PARSER =
                                        new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(
                                                DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                }
                default:
                    throw new UnsupportedOperationException();
            }

        }

        private static final LongList DEFAULT_INSTANCE;

        static {
            // Created and frozen when the class loads. It serves as the default map value in
            // CacheEntry items.
            DEFAULT_INSTANCE = new CacheProto.LongList();
            DEFAULT_INSTANCE.makeImmutable();
        }

        private static volatile Parser<CacheProto.LongList> PARSER;

    }

    /**
     * Protobuf type {@code FloatList}
     */
    public static final class FloatList extends
            com.google.protobuf.GeneratedMessageLite<CacheProto.FloatList, CacheProto.FloatList.Builder>
            implements FloatListOrBuilder {
        /**
         * Private. A fresh instance holds an empty list of floats.
         */
        private FloatList() {
        }

        /**
         * A primitive float list, so values are stored without boxing. It starts as the shared
         * frozen empty list.
         */
        private Internal.FloatList values_ =
                emptyFloatList();

        /**
         * <code>repeated float values = 1;</code>
         */
        public List<Float> getValuesList() {
            // Returns the backing list itself. Each get boxes a Float.
            return values_;
        }

        private void ensureValuesIsMutable() {
            // Copies a frozen or shared list before the first write on this instance.
            if (!values_.isModifiable()) {
                values_ = com.google.protobuf.GeneratedMessageLite.mutableCopy(values_);
            }
        }

        /**
         * <code>repeated float values = 1;</code>
         */
        private void addAllValues(
                Iterable<? extends Float> values) {
            // Makes the list modifiable, then appends each element of values in iteration order.
            ensureValuesIsMutable();
            com.google.protobuf.AbstractMessageLite.addAll(
                    values, values_);
        }


        /**
         * Writes each float as field 1, fixed32: tag byte 13 followed by exactly 4 bytes.
         */
        @Override
        public void writeTo(com.google.protobuf.CodedOutputStream output)
                throws java.io.IOException {
            // Computes and caches the size before writing. The loop below does not use it.
            getSerializedSize();
            for (int i = 0; i < values_.size(); i++) {
                output.writeFloat(1, values_.getFloat(i));
            }
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            {
                int dataSize = 0;
                // Every float takes exactly 4 bytes whatever its value, so no per-value loop is
                // needed. For example, 3 floats give 12 data bytes.
                dataSize = 4 * NullSafeOps.safeListSize(getValuesList());
                // Adds the data bytes. The tag bytes follow, so the 3-float example totals 15.
                size += dataSize;
                // one tag byte per element
                size += NullSafeOps.safeListSize(getValuesList()) * 1;
            }
            // Cached for the enclosing CacheEntry's size and write passes.
            memoizedSerializedSize = size;
            return size;
        }


        /**
         * The builder starts from the frozen default and copies it on the first add.
         */
        public static CacheProto.FloatList.Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        /**
         * CacheEntry uses this as the default value in its values map entry.
         */
        public static CacheProto.FloatList getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Mutable front for FloatList. Adding values is done through addAllValues.
         */
        public static final class Builder extends
                GeneratedMessageLite.Builder<
                        CacheProto.FloatList, CacheProto.FloatList.Builder> implements
                FloatListOrBuilder {
            // Construct using com.valdanor.pinduoduo.basiccomponent.cache.CacheProto.FloatList.newBuilder()
            private Builder() {
                // Shares the frozen default until the first addAllValues.
                super(DEFAULT_INSTANCE);
            }


            /**
             * <code>repeated float values = 1;</code>
             */
            public Builder addAllValues(
                    Iterable<? extends Float> values) {
                // Copies, then appends every element of values.
                copyOnWrite();
                ((CacheProto.FloatList) instance).addAllValues(values);
                return this;
            }


        }

        /**
         * Same dispatch as LongList, but for a repeated float field.
         */
        @Override
        protected final Object dynamicMethod(
                GeneratedMessageLite.MethodToInvoke method,
                Object arg1, Object arg2) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new CacheProto.FloatList();
                }
                // A non-null answer reports the message as initialized.
                case IS_INITIALIZED: {
                    return DEFAULT_INSTANCE;
                }
                case MAKE_IMMUTABLE: {
                    // Freezing the one list makes the whole message immutable.
                    values_.makeImmutable();
                    return null;
                }
                case NEW_BUILDER: {
                    return new CacheProto.FloatList.Builder();
                }
                case VISIT: {
                    com.google.protobuf.GeneratedMessageLite.Visitor visitor =
                            (com.google.protobuf.GeneratedMessageLite.Visitor) arg1;
                    CacheProto.FloatList other =
                            (CacheProto.FloatList) arg2;
                    // When merging, other's floats are appended after this message's floats.
                    values_ = visitor.visitFloatList(values_, other.values_);
                    if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                    }
                    return this;
                }
                // Accepts single fixed32 floats under tag 13 and packed runs under tag 10, which
                // may be mixed.
                case MERGE_FROM_STREAM: {
                    com.google.protobuf.CodedInputStream input =
                            (com.google.protobuf.CodedInputStream) arg1;
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry =
                            (com.google.protobuf.ExtensionRegistryLite) arg2;
                    boolean done = false;
                    while (!done) {
                        try {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                // 13 = (1 << 3) | 5, a fixed32 wire type. It carries one float of
                                // exactly 4 bytes.
                                case 13: {
                                    if (!values_.isModifiable()) {
                                        values_ = com.google.protobuf.GeneratedMessageLite.mutableCopy(values_);
                                    }
                                    values_.addFloat(input.readFloat());
                                    break;
                                }
                                // 10 = (1 << 3) | 2, a packed run of floats limited to its length.
                                case 10: {
                                    // packed encoding: reserve room for length / 4 floats
                                    int length = input.readRawVarint32();
                                    int limit = input.pushLimit(length);
                                    // Copies only when the run is non-empty, so an empty run
                                    // leaves a shared empty list alone.
                                    if (!values_.isModifiable() && input.getBytesUntilLimit() > 0) {
                                        int size = values_.size();
                                        // length / 4 counts the floats in the run. For example, 2
                                        // existing values and a 12-byte run give a capacity of 5,
                                        // so the adds below need no regrowth.
                                        values_ = values_.mutableCopyWithCapacity(size + length / 4);
                                    }
                                    // Reads 4 bytes per float until the run's limit is reached.
                                    while (input.getBytesUntilLimit() > 0) {
                                        values_.addFloat(input.readFloat());
                                    }
                                    // Restores the outer limit so that reading continues after the
                                    // run.
                                    input.popLimit(limit);
                                    break;
                                }
                                default: {
                                    // Unknown tags are skipped. An end-group tag stops the loop.
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                                }
                            }
                        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                            // The parse error is wrapped in a RuntimeException, together with this
                            // partly filled list.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (java.io.IOException e) {
                            // Other IOExceptions become InvalidProtocolBufferException first, then
                            // are wrapped the same way.
                            throw new RuntimeException(
                                    new com.google.protobuf.InvalidProtocolBufferException(
                                            e.getMessage()).setUnfinishedMessage(this));
                        } finally {
                        }
                    }

                }
                // Reached by falling through from MERGE_FROM_STREAM, which therefore returns
                // DEFAULT_INSTANCE.
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    // Lazy, single creation of the parser under the class lock, with a volatile
                    // publish.
                    if (PARSER == null) {
                        synchronized (CacheProto.FloatList.class) {
                            if (PARSER == null) {
                                PARSER =
                                        new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(
                                                DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                }
                default:
                    throw new UnsupportedOperationException();
            }

        }

        private static final FloatList DEFAULT_INSTANCE;

        static {
            // Created and frozen when the class loads. It serves as the default map value in
            // CacheEntry values.
            DEFAULT_INSTANCE = new CacheProto.FloatList();
            DEFAULT_INSTANCE.makeImmutable();
        }

        private static volatile Parser<CacheProto.FloatList> PARSER;

    }

    // The read side each message and its builder share; nothing reads them through these types.
    public interface CacheGroupOrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
    }

    /**
     * Implemented by both CacheEntry and its Builder. It declares no members of its own.
     */
    public interface CacheEntryOrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
    }

    /**
     * Implemented by both LongList and its Builder.
     */
    public interface LongListOrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
    }

    /**
     * Implemented by both FloatList and its Builder.
     */
    public interface FloatListOrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
    }
}
