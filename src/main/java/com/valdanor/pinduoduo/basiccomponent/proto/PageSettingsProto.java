/*
 * Defines the PageSettings message for the protobuf lite runtime: a repeated list of
 * ItemProto.Item messages plus three string-keyed maps (labels, scores, extras). writeTo emits
 * items first as nested messages and then each map entry, with getSerializedSize computing and
 * caching the same count. Decoding runs in the MERGE_FROM_STREAM branch of dynamicMethod, which
 * hands each nested item to the parser of Item. PageSettingsBuilder methods call copyOnWrite, then
 * private mutators that copy the shared empty list or maps before changing them. A frozen
 * DEFAULT_INSTANCE seeds the parser and every builder.
 */
package com.valdanor.pinduoduo.basiccomponent.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MapEntryLite;
import com.google.protobuf.MapFieldLite;
import com.google.protobuf.Parser;
import com.google.protobuf.WireFormat;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.io.IOException;
import java.util.Map;

public final class PageSettingsProto {

    /**
     * Fields: 1 items, 2 labels, 3 scores, 4 extras.
     */
    public static final class PageSettings extends
            GeneratedMessageLite<PageSettings, PageSettings.PageSettingsBuilder> implements
            PageSettingsOrBuilder {
        /**
         * Frozen empty message from the static block; newBuilder starts from it and
         * GET_DEFAULT_INSTANCE returns it.
         */
        private static final PageSettings DEFAULT_INSTANCE;
        /**
         * Built once under a lock in GET_PARSER; volatile so other threads see it fully
         * constructed.
         */
        private static volatile Parser<PageSettings>
                PARSER;
        /**
         * Field 2, string to string; filled by putAllLabels.
         */
        private MapFieldLite<String, String> labels_;
        /**
         * Field 3, string to float; set only by parsing or merging.
         */
        private MapFieldLite<String, Float> scores_;
        /**
         * Field 4, string to string; filled by putExtras and putAllExtras.
         */
        private MapFieldLite<String, String> extras_;
        /**
         * Field 1, repeated Item kept in insertion order.
         */
        private Internal.ProtobufList<ItemProto.Item> items_;

        /**
         * All four containers begin as shared empty immutable instances; each mutator copies
         * before its first change.
         */
        private PageSettings() {
            this.labels_ = MapFieldLite.emptyMapField();
            this.scores_ = MapFieldLite.emptyMapField();
            this.extras_ = MapFieldLite.emptyMapField();
            this.items_ = emptyProtobufList();
        }

        /**
         * Swaps a frozen list, such as the initial empty one or one frozen by MAKE_IMMUTABLE, for
         * a modifiable copy so add neither fails nor changes shared state.
         */
        private void ensureItemsMutable() {
            Internal.ProtobufList<ItemProto.Item> tmp = this.items_;
            if (!tmp.isModifiable()) {
                this.items_ = GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        /**
         * Counts list entries, duplicates included.
         */
        public int getItemsCount() {
            return items_.size();
        }

        /**
         * The null check comes first, so a null item is rejected before the list is copied.
         */
        private void addItem(ItemProto.Item value) {
            value.getClass();
            ensureItemsMutable();
            items_.add(value);
        }

        private MapFieldLite<String, String> internalGetLabels() {
            return labels_;
        }

        /**
         * Copy on first write: the stored field may be the shared empty map or a frozen one.
         */
        private MapFieldLite<String, String> mutableLabels() {
            if (!labels_.isMutable()) labels_ = labels_.mutableCopy();
            return labels_;
        }

        /**
         * Map view that putAllLabels writes into.
         */
        private Map<String, String> mutableLabelsMap() {
            return mutableLabels();
        }

        private MapFieldLite<String, Float> internalGetScores() {
            return scores_;
        }

        private MapFieldLite<String, String> internalGetExtras() {
            return extras_;
        }

        /**
         * Same copy-on-first-write rule as mutableLabels, for the extras map.
         */
        private MapFieldLite<String, String> mutableExtras() {
            if (!extras_.isMutable()) extras_ = extras_.mutableCopy();
            return extras_;
        }

        private Map<String, String> mutableExtrasMap() {
            return mutableExtras();
        }

        /**
         * Each call returns a fresh builder over the default instance, which the builder copies
         * before its first change.
         */
        public static PageSettingsBuilder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws java.io.IOException {
            // Each item is written as field 1 with a length prefix taken from its own cached size,
            // followed by labels, scores and extras as entry messages.
            for (int i = 0; i < items_.size(); ++i) {
                output.writeMessage(1, items_.get(i));
            }
            for (Map.Entry<String, String> entry : internalGetLabels().entrySet()) {
                PageLabelsDefaults.a.serializeTo(output, 2, entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, Float> entry : internalGetScores().entrySet()) {
                PageScoresDefaults.a.serializeTo(output, 3, entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, String> entry : internalGetExtras().entrySet()) {
                PageExtrasDefaults.a.serializeTo(output, 4, entry.getKey(), entry.getValue());
            }
        }

        @Override
        public int getSerializedSize() {
            // -1 means not yet computed; afterwards the stored sum is returned directly.
            int size = memoizedSerializedSize;
            if (size != -1) return size;
            size = 0;
            // Must stay in step with writeTo; each item adds its tag, a length varint and
            // Item.getSerializedSize().
            for (int i = 0; i < items_.size(); ++i) {
                size += CodedOutputStream.computeMessageSize(1, items_.get(i));
            }
            for (Map.Entry<String, String> entry : internalGetLabels().entrySet()) {
                size += PageLabelsDefaults.a.computeMessageSize(2, entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, Float> entry : internalGetScores().entrySet()) {
                size += PageScoresDefaults.a.computeMessageSize(3, entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, String> entry : internalGetExtras().entrySet()) {
                size += PageExtrasDefaults.a.computeMessageSize(4, entry.getKey(), entry.getValue());
            }
            memoizedSerializedSize = size;
            return size;
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            // Dispatch point the lite runtime calls for construction, freezing, merging, parsing
            // and parser lookup.
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new PageSettings();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                // Freezes the item list and all three maps, so any later write must go through a
                // copy.
                case MAKE_IMMUTABLE:
                    items_.makeImmutable();
                    labels_.makeImmutable();
                    scores_.makeImmutable();
                    extras_.makeImmutable();
                    return null;
                case NEW_BUILDER:
                    return new PageSettings.PageSettingsBuilder();
                // arg0 is the visitor and arg1 the other message; in a merge, items are appended
                // in order and map entries merged, the other side winning on shared keys.
                case VISIT: {
                    GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                    PageSettings other = (PageSettings) arg1;
                    items_ = visitor.visitList(items_, other.items_);
                    labels_ = visitor.visitMap(labels_, other.internalGetLabels());
                    scores_ = visitor.visitMap(scores_, other.internalGetScores());
                    extras_ = visitor.visitMap(extras_, other.internalGetExtras());
                    GeneratedMessageLite.MergeFromVisitor mergeFlag = GeneratedMessageLite.MergeFromVisitor.INSTANCE;
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    CodedInputStream input = (CodedInputStream) arg0;
                    ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                    boolean done = false;
                    // Reads tags until 0 or an end-group tag; each occurrence of a field adds to
                    // its list or map.
                    while (!done) {
                        try {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                // 10 = 1 << 3 | 2; each occurrence is one nested Item parsed with
                                // the parser of Item and appended, so two occurrences give a
                                // two-element list.
                                case 10: {
                                    if (!items_.isModifiable()) {
                                        items_ = GeneratedMessageLite.mutableCopy(items_);
                                    }
                                    items_.add(input.readMessage(ItemProto.Item.parser(), extensionRegistry));
                                    break;
                                }
                                // 18 = 2 << 3 | 2; adds one label entry, a repeated key replacing
                                // the earlier value.
                                case 18: {
                                    if (!labels_.isMutable()) {
                                        labels_ = labels_.mutableCopy();
                                    }
                                    PageLabelsDefaults.a.parseInto(labels_, input, extensionRegistry);
                                    break;
                                }
                                // 26 = 3 << 3 | 2; scores entries carry FLOAT values.
                                case 26: {
                                    if (!scores_.isMutable()) {
                                        scores_ = scores_.mutableCopy();
                                    }
                                    PageScoresDefaults.a.parseInto(scores_, input, extensionRegistry);
                                    break;
                                }
                                // 34 = 4 << 3 | 2; extras entries, string to string.
                                case 34: {
                                    if (!extras_.isMutable()) {
                                        extras_ = extras_.mutableCopy();
                                    }
                                    PageExtrasDefaults.a.parseInto(extras_, input, extensionRegistry);
                                    break;
                                }
                                default: {
                                    // Unknown tags are skipped and not kept.
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                                }
                            }
                        } catch (InvalidProtocolBufferException e) {
                            // The partly parsed message travels on the exception so the caller can
                            // inspect it.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            throw new RuntimeException((new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this));
                        }
                    }
                }
                // parsing finished: fall through and return the default instance
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    // Only callers that see PARSER as null take the lock; the inner check keeps
                    // two threads from both building one.
                    if (PARSER == null) {
                        synchronized (PageSettings.class) {
                            if (PARSER == null) {
                                PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                default:
                    break;
            }
            throw new UnsupportedOperationException();
        }

        /**
         * Entry prototypes: string keys with string, float and string values, matching fields 2, 3
         * and 4; each is held in its own class so it is created on first use.
         */
        private static final class PageLabelsDefaults {
            static final MapEntryLite<String, String> a =
                    MapEntryLite.newDefaultInstance(WireFormat.FieldType.STRING, "", WireFormat.FieldType.STRING, "");
        }

        private static final class PageScoresDefaults {
            static final MapEntryLite<String, Float> a =
                    MapEntryLite.newDefaultInstance(WireFormat.FieldType.STRING, "", WireFormat.FieldType.FLOAT, 0.0F);
        }

        private static final class PageExtrasDefaults {
            static final MapEntryLite<String, String> a =
                    MapEntryLite.newDefaultInstance(WireFormat.FieldType.STRING, "", WireFormat.FieldType.STRING, "");
        }

        /**
         * Mutating methods call copyOnWrite first, so changes land in the builder's own instance
         * rather than one a built message may share.
         */
        public static final class PageSettingsBuilder extends
                GeneratedMessageLite.Builder<PageSettings, PageSettings.PageSettingsBuilder> implements
                PageSettingsOrBuilder {
            private PageSettingsBuilder() {
                super(PageSettings.DEFAULT_INSTANCE);
            }

            /**
             * Reads straight through to the instance; no copy is made for a read.
             */
            public int getItemsCount() {
                return ((PageSettings) this.instance).getItemsCount();
            }

            public PageSettings.PageSettingsBuilder addItems(ItemProto.Item value) {
                // Copy first, then add; addItem throws NullPointerException for a null value.
                copyOnWrite();
                ((PageSettings) this.instance).addItem(value);
                return this;
            }

            public PageSettings.PageSettingsBuilder putAllLabels(
                    Map<String, String> values) {
                // Entries whose keys already exist replace the earlier labels.
                copyOnWrite();
                ((PageSettings) this.instance).mutableLabelsMap().putAll(values);
                return this;
            }

            public PageSettings.PageSettingsBuilder putExtras(
                    String key, String value) {
                // A null key or value throws NullPointerException before the instance is copied.
                key.getClass();
                value.getClass();
                copyOnWrite();
                NullSafeOps.safeMapPut(
                        ((PageSettings) this.instance).mutableExtrasMap(), key, value);
                return this;
            }

            public PageSettings.PageSettingsBuilder putAllExtras(
                    Map<String, String> values) {
                // Merges values into extras; keys already present take the new values.
                copyOnWrite();
                ((PageSettings) this.instance).mutableExtrasMap().putAll(values);
                return this;
            }
        }

        static {
            // Created and frozen before any newBuilder call or parser, both of which use it as
            // prototype.
            DEFAULT_INSTANCE = new PageSettings();
            DEFAULT_INSTANCE.makeImmutable();
        }
    }
}
