/*
 * Defines the Item message for the protobuf lite runtime: a name, a version, a count and four
 * string-keyed maps (labels, scores, tags, meta). writeTo walks the fields in field-number order 1
 * to 7, and getSerializedSize computes and caches the same byte count. Parsing runs through the
 * MERGE_FROM_STREAM branch of dynamicMethod, which the library parser reached via parser() or
 * parseFrom drives. Maps start as shared empty immutable fields and are copied to a mutable form
 * on first write. A single frozen DEFAULT_INSTANCE, built in the static initializer, seeds the
 * parser and the builder.
 */
package com.valdanor.pinduoduo.basiccomponent.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MapEntryLite;
import com.google.protobuf.MapFieldLite;
import com.google.protobuf.Parser;
import com.google.protobuf.WireFormat;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.io.IOException;
import java.util.Map;

public final class ItemProto {

    /**
     * Of the fields, only name and tags have public readers here; the rest move through encoding
     * and merging.
     */
    public static final class Item extends GeneratedMessageLite<Item, Item.ItemBuilder> implements
            ItemOrBuilder {
        /**
         * Shared empty message, frozen in the static block; returned for GET_DEFAULT_INSTANCE and
         * used as the prototype for the parser and builders.
         */
        private static final Item DEFAULT_INSTANCE;
        /**
         * Created lazily under a lock in GET_PARSER; volatile so the unlocked null test sees a
         * fully built parser.
         */
        private static volatile Parser<Item> PARSER;
        /**
         * Field 3, string to string, encoded through ItemLabelsDefaults.
         */
        private MapFieldLite<String, String> labels_;

        /**
         * Field 4, string to float, values encoded as FLOAT.
         */
        private MapFieldLite<String, Float> scores_;
        /**
         * Field 5, string to string; the map read by getTagOrDefault.
         */
        private MapFieldLite<String, String> tags_;
        /**
         * Field 6, string to long, values encoded as SINT64.
         */
        private MapFieldLite<String, Long> meta_;
        /**
         * Field 1; an empty string counts as unset and is not written.
         */
        private String name_;
        /**
         * Field 2; zero is not written.
         */
        private long version_;
        /**
         * Field 7; zero is not written.
         */
        private int count_;
        /**
         * Only touched in VISIT, where a merge ORs in the other message's bits.
         */
        private int bitField;

        /**
         * Every map starts as the shared empty immutable field, so the first parse into it must
         * swap in a mutable copy.
         */
        private Item() {
            this.labels_ = MapFieldLite.emptyMapField();
            this.scores_ = MapFieldLite.emptyMapField();
            this.tags_ = MapFieldLite.emptyMapField();
            this.meta_ = MapFieldLite.emptyMapField();
            this.name_ = "";
        }

        /**
         * Throws InvalidProtocolBufferException on malformed bytes, such as a name that is not
         * valid UTF-8.
         */
        public static Item parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        /**
         * Returns the parser built lazily in GET_PARSER; PageSettings uses it to read each nested
         * item.
         */
        public static Parser<Item> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        private MapFieldLite<String, String> internalGetLabels() {
            return labels_;
        }

        private MapFieldLite<String, Float> internalGetScores() {
            return scores_;
        }

        private MapFieldLite<String, String> internalGetTags() {
            return tags_;
        }

        private MapFieldLite<String, Long> internalGetMeta() {
            return meta_;
        }

        public String getName() {
            return name_;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws java.io.IOException {
            // Fields go out in ascending field number, 1 through 7, with default values left out.
            if (!name_.isEmpty()) {
                output.writeString(1, getName());
            }
            if (version_ != 0L) {
                output.writeInt64(2, version_);
            }
            // Each map entry becomes its own length-delimited entry message under the field
            // number, e.g. labels {"a":"b"} writes tag 26, a length, then a small message holding
            // key and value.
            for (Map.Entry<String, String> entry : internalGetLabels().entrySet()) {
                ItemLabelsDefaults.a.serializeTo(output, 3, entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, Float> entry : internalGetScores().entrySet()) {
                ItemScoresDefaults.a.serializeTo(output, 4, entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, String> entry : internalGetTags().entrySet()) {
                TagsDefaults.a.serializeTo(output, 5, entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, Long> entry : internalGetMeta().entrySet()) {
                MetaDefaults.a.serializeTo(output, 6, entry.getKey(), entry.getValue());
            }
            if (count_ != 0) {
                output.writeInt32(7, count_);
            }
        }

        @Override
        public int getSerializedSize() {
            // -1 means not yet computed; once summed, the size is stored so later calls skip the
            // walk.
            int size = memoizedSerializedSize;
            if (size != -1) return size;
            size = 0;
            // Must mirror writeTo field for field, or the length prefix written for an Item nested
            // in another message would not match the bytes that follow it.
            if (!name_.isEmpty()) {
                size += CodedOutputStream.computeStringSize(1, getName());
            }
            if (version_ != 0L) {
                size += CodedOutputStream.computeInt64Size(2, version_);
            }
            for (Map.Entry<String, String> entry : internalGetLabels().entrySet()) {
                size += ItemLabelsDefaults.a.computeMessageSize(3, entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, Float> entry : internalGetScores().entrySet()) {
                size += ItemScoresDefaults.a.computeMessageSize(4, entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, String> entry : internalGetTags().entrySet()) {
                size += TagsDefaults.a.computeMessageSize(5, entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, Long> entry : internalGetMeta().entrySet()) {
                size += MetaDefaults.a.computeMessageSize(6, entry.getKey(), entry.getValue());
            }
            if (count_ != 0) {
                size += CodedOutputStream.computeInt32Size(7, count_);
            }
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Checks containsKey first so an absent key yields defaultValue; only a present key is
         * looked up, through NullSafeOps.
         */
        public String getTagOrDefault(String key, String defaultValue) {
            // Throws NullPointerException for a null key before the map is touched.
            key.getClass();
            Map<String, String> map = internalGetTags();
            return map.containsKey(key) ? (String) NullSafeOps.safeMapGet(map, key) : defaultValue;
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            // Single dispatch point the lite runtime calls for construction, freezing, merging,
            // parsing and parser lookup.
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new Item();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                // Freezes all four maps so a built or default message cannot be changed through
                // them; name is a String and needs no freezing.
                case MAKE_IMMUTABLE:
                    labels_.makeImmutable();
                    scores_.makeImmutable();
                    tags_.makeImmutable();
                    meta_.makeImmutable();
                    return null;
                case NEW_BUILDER:
                    return new Item.ItemBuilder();
                // arg0 is the visitor and arg1 the other message; the same walk serves merging and
                // comparison.
                case VISIT: {
                    GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                    Item other = (Item) arg1;
                    // Each scalar passes whether it is non-default on both sides; in a merge the
                    // other's non-empty name and non-zero version or count replace this one's.
                    name_ = visitor.visitString(!name_.isEmpty(), name_, !other.name_.isEmpty(), other.name_);
                    version_ = visitor.visitLong(version_ != 0L, version_, other.version_ != 0L, other.version_);
                    // Maps merge key by key, the other side's value winning on a shared key.
                    labels_ = visitor.visitMap(labels_, other.internalGetLabels());

                    scores_ = visitor.visitMap(scores_, other.internalGetScores());
                    tags_ = visitor.visitMap(tags_, other.internalGetTags());
                    meta_ = visitor.visitMap(meta_, other.internalGetMeta());
                    count_ = visitor.visitInt(count_ != 0, count_, other.count_ != 0, other.count_);
                    // Bits are combined only for a merge, not for other visitors.
                    if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                        bitField |= other.bitField;
                    }
                    return this;
                }
                // arg0 is the input stream, arg1 the extension registry; fields may arrive in any
                // order and a repeated scalar field keeps its last value.
                case MERGE_FROM_STREAM: {
                    CodedInputStream input = (CodedInputStream) arg0;
                    ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                    boolean done = false;
                    while (!done) {
                        try {
                            // A tag is the field number shifted left three bits OR the wire type;
                            // 0 means end of input.
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                // 10 = 1 << 3 | 2, field 1 length-delimited.
                                case 10: {
                                    name_ = input.readStringRequireUtf8();
                                    break;
                                }
                                // 16 = 2 << 3 | 0, field 2 as a varint.
                                case 16: {
                                    version_ = input.readInt64();
                                    break;
                                }
                                // 26 = 3 << 3 | 2; each occurrence adds one entry, and a repeated
                                // key replaces its earlier value.
                                case 26: {
                                    // The map may still be the shared empty or a frozen field, so
                                    // copy before inserting.
                                    if (!labels_.isMutable()) {
                                        labels_ = labels_.mutableCopy();
                                    }
                                    ItemLabelsDefaults.a.parseInto(labels_, input, extensionRegistry);
                                    break;
                                }
                                case 34: {
                                    if (!scores_.isMutable()) {
                                        scores_ = scores_.mutableCopy();
                                    }
                                    ItemScoresDefaults.a.parseInto(scores_, input, extensionRegistry);
                                    break;
                                }
                                case 42: {
                                    if (!tags_.isMutable()) {
                                        tags_ = tags_.mutableCopy();
                                    }
                                    TagsDefaults.a.parseInto(tags_, input, extensionRegistry);
                                    break;
                                }
                                // 50 = 6 << 3 | 2; MetaDefaults decodes the value as SINT64.
                                case 50: {
                                    if (!meta_.isMutable()) {
                                        meta_ = meta_.mutableCopy();
                                    }
                                    MetaDefaults.a.parseInto(meta_, input, extensionRegistry);
                                    break;
                                }
                                // 56 = 7 << 3 | 0, field 7 as a varint.
                                case 56: {
                                    count_ = input.readInt32();
                                    break;
                                }
                                default: {
                                    // Unknown fields are skipped and dropped; skipField returns
                                    // false on an end-group tag, which ends the loop.
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                                }
                            }
                        } catch (InvalidProtocolBufferException e) {
                            // Failures leave as a RuntimeException wrapping an
                            // InvalidProtocolBufferException that carries the partly filled
                            // message, for the library parser to unwrap.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            // Plain I/O errors are converted so callers see one exception type.
                            throw new RuntimeException((new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this));
                        }
                    }
                }
                // parsing finished: fall through and return the default instance
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    // Double-checked locking: the lock is taken only while PARSER is still null,
                    // and the inner check stops two threads from each building one.
                    if (PARSER == null) {
                        synchronized (Item.class) {
                            if (PARSER == null) {
                                PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                default:
                    break;
            }
            // Reached for any method the switch does not handle.
            throw new UnsupportedOperationException();
        }

        /**
         * Entry prototypes give the key and value wire types and defaults used to encode and parse
         * map entries; each sits in its own holder class so it is created on first use.
         */
        private static final class TagsDefaults {
            static final MapEntryLite<String, String> a =
                    MapEntryLite.newDefaultInstance(WireFormat.FieldType.STRING, "", WireFormat.FieldType.STRING, "");
        }

        private static final class ItemScoresDefaults {
            static final MapEntryLite<String, Float> a =
                    MapEntryLite.newDefaultInstance(WireFormat.FieldType.STRING, "", WireFormat.FieldType.FLOAT, 0.0F);
        }

        /**
         * SINT64 zigzag-encodes the value: -1 becomes 1 and 1 becomes 2, so small negative numbers
         * stay short.
         */
        private static final class MetaDefaults {
            static final MapEntryLite<String, Long> a =
                    MapEntryLite.newDefaultInstance(WireFormat.FieldType.STRING, "", WireFormat.FieldType.SINT64, 0L);
        }

        private static final class ItemLabelsDefaults {
            static final MapEntryLite<String, String> a =
                    MapEntryLite.newDefaultInstance(WireFormat.FieldType.STRING, "", WireFormat.FieldType.STRING, "");
        }

        /**
         * Builder created through NEW_BUILDER; it declares no field methods of its own, so it
         * offers only what GeneratedMessageLite.Builder provides.
         */
        public static final class ItemBuilder extends
                GeneratedMessageLite.Builder<Item, ItemBuilder> implements
                ItemOrBuilder {
            private ItemBuilder() {
                super(DEFAULT_INSTANCE);
            }
        }

        static {
            // Must exist before any parser or builder is made, since both take DEFAULT_INSTANCE as
            // their prototype; frozen next so its maps cannot be changed.
            DEFAULT_INSTANCE = new Item();
            DEFAULT_INSTANCE.makeImmutable();
        }
    }
}
