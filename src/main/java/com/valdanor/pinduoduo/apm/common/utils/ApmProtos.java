/*
 * Protobuf-lite messages that model a memory and crash report and convert it to and from the
 * protobuf wire format. MemoryReport is the root and is read by parseFrom. It nests a ProcessInfo,
 * a uint32-keyed map of AppReport, and lists of ErrorDetail, ProcessMetrics, ReportBatch and
 * EventRecord, which in turn hold the remaining types. Each message's writeTo writes only
 * non-default fields in ascending field order, getSerializedSize computes and caches the matching
 * byte count, and dynamicMethod answers the library's requests. Each class shares one frozen
 * default instance and builds its parser lazily, and parsing a parent calls each child's parser()
 * for its nested fields.
 */
package com.valdanor.pinduoduo.apm.common.utils;

import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Holder for the nested message and enum types; it has no state or methods of its own, so every
 * type is reached as ApmProtos.Name.
 */
public final class ApmProtos {

    /**
     * Message with three strings (label field 1, path field 5, hash field 6) and three int32
     * values (level 2, offset 3, size 4). ReportBatch stores a list of these as its field 2, and
     * each one is parsed by FileRecord.parser() as it appears in the stream.
     */
    public static final class FileRecord extends com.google.protobuf.GeneratedMessageLite<FileRecord, FileRecord.Builder> implements TombstoneLogOrBuilder {
        /**
         * Created on the first GET_PARSER request. The field is volatile so that a parser written
         * inside the synchronized block is visible to threads that read the field without taking
         * the lock.
         */
        private static volatile com.google.protobuf.Parser<FileRecord> PARSER;
        /**
         * Shared all-default instance. It seeds every Builder, backs the parser, and is what
         * GET_DEFAULT_INSTANCE and the end of dynamicMethod return.
         */
        private static final FileRecord DEFAULT_INSTANCE = new FileRecord();
        /**
         * Zero for the ints and the empty string for the text fields mean "not set": writeTo skips
         * them, and the VISIT merge treats them as absent.
         */
        private int level_;
        private int offset_;
        private int size_;
        private String label_ = "";
        private String path_ = "";
        private String hash_ = "";

        static {
            // Runs the MAKE_IMMUTABLE hook on the shared default during class initialization.
            // Every caller receives this same object, so it must be frozen before anyone can
            // obtain it.
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * Private constructor: instances come only from NEW_MUTABLE_INSTANCE, from the parser, or
         * through a Builder.
         */
        private FileRecord() {
        }

        /**
         * getParserForType goes through dynamicMethod with GET_PARSER, so the first call creates
         * the parser and later calls reuse it. ReportBatch relies on it for each tag-18 record.
         */
        public static com.google.protobuf.Parser<FileRecord> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public String getLabel() {
            return label_;
        }

        @Override
        public void writeTo(com.google.protobuf.CodedOutputStream output) throws java.io.IOException {
            if (!label_.isEmpty()) {
                output.writeString(1, getLabel());
            }
            int level = level_;
            if (level != 0) {
                // writeInt32 sign-extends negative values, so a level of -1 costs one tag byte
                // plus ten varint bytes, where a level of 1 costs two bytes.
                output.writeInt32(2, level);
            }
            int offset = offset_;
            if (offset != 0) {
                output.writeInt32(3, offset);
            }
            int size = size_;
            if (size != 0) {
                output.writeInt32(4, size);
            }
            if (!path_.isEmpty()) {
                output.writeString(5, getPath());
            }
            if (!hash_.isEmpty()) {
                output.writeString(6, getHash());
            }
        }

        @Override
        public int getSerializedSize() {
            // -1 means no size has been computed yet; any other value is the total stored by an
            // earlier call and is returned without recounting.
            int cached = this.memoizedSerializedSize;
            if (cached != -1) {
                return cached;
            }
            int size = 0;
            if (!label_.isEmpty()) {
                // computeStringSize counts the tag byte, the varint length and the UTF-8 bytes.
                // Plain assignment is enough here because size is still 0 at this point.
                size = 0 + com.google.protobuf.CodedOutputStream.computeStringSize(1, getLabel());
            }
            int level = level_;
            if (level != 0) {
                size += com.google.protobuf.CodedOutputStream.computeInt32Size(2, level);
            }
            int offset = offset_;
            if (offset != 0) {
                size += com.google.protobuf.CodedOutputStream.computeInt32Size(3, offset);
            }
            // The local is named fieldSize because size already holds the running total.
            int fieldSize = size_;
            if (fieldSize != 0) {
                size += com.google.protobuf.CodedOutputStream.computeInt32Size(4, fieldSize);
            }
            if (!path_.isEmpty()) {
                size += com.google.protobuf.CodedOutputStream.computeStringSize(5, getPath());
            }
            if (!hash_.isEmpty()) {
                size += com.google.protobuf.CodedOutputStream.computeStringSize(6, getHash());
            }
            // Stores the total so that the length prefix written by a parent and the later sizing
            // calls reuse it. The cache is not cleared by anything in this class.
            this.memoizedSerializedSize = size;
            return size;
        }

        public String getPath() {
            return path_;
        }

        public String getHash() {
            return hash_;
        }

        @Override
        protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new FileRecord();
                case IS_INITIALIZED:
                    // Any non-null result reports the message as initialized; no field is
                    // required, so there is nothing to check.
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    // Nothing to freeze: the class has no repeated fields, and its scalar fields
                    // are only replaced, never mutated in place.
                    return null;
                case NEW_BUILDER:
                    return new Builder();
                case VISIT: {
                    com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor) arg0;
                    FileRecord other = (FileRecord) arg1;
                    // Each field keeps its own value or takes the other's, depending on which side
                    // holds a non-default value. The flags passed are the same non-default tests
                    // that writeTo uses.
                    label_ = visitor.visitString(!label_.isEmpty(), label_, !other.label_.isEmpty(), other.label_);
                    // Each visitInt call uses the same non-zero test that writeTo applies, so
                    // under a merge a non-zero level in the other record replaces this one's and a
                    // zero leaves it unchanged.
                    level_ = visitor.visitInt(level_ != 0, level_, other.level_ != 0, other.level_);
                    offset_ = visitor.visitInt(offset_ != 0, offset_, other.offset_ != 0, other.offset_);
                    size_ = visitor.visitInt(size_ != 0, size_, other.size_ != 0, other.size_);
                    path_ = visitor.visitString(!path_.isEmpty(), path_, !other.path_.isEmpty(), other.path_);
                    hash_ = visitor.visitString(!hash_.isEmpty(), hash_, !other.hash_.isEmpty(), other.hash_);
                    if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                    }
                    return this;
                }
                // Reads tag/value pairs until the input ends. A tag is the field number shifted
                // left by three, OR'd with the wire type (0 for varint, 2 for length-delimited),
                // so 10 is field 1 length-delimited and 16 is field 2 varint. A field that appears
                // twice keeps its last value.
                case MERGE_FROM_STREAM: {
                    com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
                    boolean done = false;
                    while (!done) {
                        try {
                            int tag = input.readTag();
                            switch (tag) {
                                // readTag returns 0 at the end of the input, and that ends the
                                // loop.
                                case 0:
                                    done = true;
                                    break;
                                case 10:
                                    // readStringRequireUtf8 throws InvalidProtocolBufferException
                                    // on malformed UTF-8 rather than storing replacement
                                    // characters.
                                    label_ = input.readStringRequireUtf8();
                                    break;
                                case 16:
                                    level_ = input.readInt32();
                                    break;
                                case 24:
                                    offset_ = input.readInt32();
                                    break;
                                case 32:
                                    size_ = input.readInt32();
                                    break;
                                case 42:
                                    path_ = input.readStringRequireUtf8();
                                    break;
                                case 50:
                                    hash_ = input.readStringRequireUtf8();
                                    break;
                                // Unknown tags are skipped, so input that carries extra fields
                                // still parses. skipField returns false on an end-group tag, and
                                // the loop stops there.
                                default:
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                            }
                        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                            // dynamicMethod declares no checked exceptions, so the parse error is
                            // wrapped unchecked. The partly filled message is attached so that
                            // callers who unwrap the error can still inspect what was read.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            // Plain I/O failures are converted into an
                            // InvalidProtocolBufferException that keeps the original message, so
                            // every failure leaves the loop in the same wrapped form.
                            throw new RuntimeException(new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                    break;
                }
                case GET_DEFAULT_INSTANCE:
                    // Falls through to the shared return of DEFAULT_INSTANCE at the end of the
                    // method.
                    break;
                case GET_PARSER:
                    // Double-checked creation: the unsynchronized test avoids locking once the
                    // parser exists, and the test inside the lock keeps two threads from both
                    // creating one.
                    if (PARSER == null) {
                        synchronized (FileRecord.class) {
                            if (PARSER == null) {
                                PARSER = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                default:
                    throw new UnsupportedOperationException();
            }
            // Shared exit for GET_DEFAULT_INSTANCE and for a finished MERGE_FROM_STREAM, whose
            // result lives in this instance's fields rather than in the return value.
            return DEFAULT_INSTANCE;
        }

        /**
         * Builder that starts from DEFAULT_INSTANCE. Its constructor is private, so it is reached
         * through NEW_BUILDER or toBuilder.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<FileRecord, FileRecord.Builder> implements TombstoneLogOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }
        }
    }

    /**
     * Message with a name string (field 1) and a repeated list of FileRecord (field 2).
     * MemoryReport holds a list of these as its field 18.
     */
    public static final class ReportBatch extends com.google.protobuf.GeneratedMessageLite<ReportBatch, ReportBatch.Builder> implements ReportBatchOrBuilder {
        private static volatile com.google.protobuf.Parser<ReportBatch> PARSER;
        private static final ReportBatch DEFAULT_INSTANCE = new ReportBatch();
        /**
         * Not read from or written to the stream; only the VISIT merge touches it, OR'ing in the
         * other batch's bits.
         */
        private int bitField0_;
        private String name_ = "";
        /**
         * Starts as the shared empty list. MERGE_FROM_STREAM swaps in a mutable copy before the
         * first add, so the shared list itself is never appended to.
         */
        private com.google.protobuf.Internal.ProtobufList<FileRecord> records_ = emptyProtobufList();

        static {
            // Freezing the default also freezes its records list through MAKE_IMMUTABLE, so the
            // shared instance cannot gain entries.
            DEFAULT_INSTANCE.makeImmutable();
        }

        private ReportBatch() {
        }

        /**
         * Returns the lazily built parser that MemoryReport uses for each tag-146 batch.
         */
        public static com.google.protobuf.Parser<ReportBatch> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public String getName() {
            return name_;
        }

        @Override
        public void writeTo(com.google.protobuf.CodedOutputStream output) throws java.io.IOException {
            if (!name_.isEmpty()) {
                output.writeString(1, getName());
            }
            for (int index = 0; index < records_.size(); index++) {
                output.writeMessage(2, records_.get(index));
            }
        }

        @Override
        public int getSerializedSize() {
            int cached = this.memoizedSerializedSize;
            if (cached != -1) {
                return cached;
            }
            int size = !name_.isEmpty() ? com.google.protobuf.CodedOutputStream.computeStringSize(1, getName()) + 0 : 0;
            for (int index = 0; index < records_.size(); index++) {
                // computeMessageSize adds the tag, the varint length and the record's own
                // getSerializedSize, which each record caches for the writeTo pass.
                size += com.google.protobuf.CodedOutputStream.computeMessageSize(2, records_.get(index));
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        @Override
        protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new ReportBatch();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    // Freezes the records list so that an instance made immutable rejects further
                    // additions.
                    records_.makeImmutable();
                    return null;
                case NEW_BUILDER:
                    return new Builder();
                case VISIT: {
                    com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor) arg0;
                    ReportBatch other = (ReportBatch) arg1;
                    name_ = visitor.visitString(!name_.isEmpty(), name_, !other.name_.isEmpty(), other.name_);
                    // Under a merge, visitList appends the other batch's records after this
                    // batch's records.
                    records_ = visitor.visitList(records_, other.records_);
                    if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                        bitField0_ |= other.bitField0_;
                    }
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
                    boolean done = false;
                    while (!done) {
                        try {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 10:
                                    name_ = input.readStringRequireUtf8();
                                    break;
                                case 18:
                                    // Copy-on-write: the list parsed into may be the frozen shared
                                    // empty list, so it is replaced by a mutable copy before the
                                    // first record is added.
                                    if (!records_.isModifiable()) {
                                        records_ = com.google.protobuf.GeneratedMessageLite.mutableCopy(records_);
                                    }
                                    // Each tag-18 occurrence adds exactly one FileRecord. Records
                                    // are appended in stream order and never merged together.
                                    records_.add(input.readMessage(FileRecord.parser(), extensionRegistry));
                                    break;
                                default:
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                            }
                        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            throw new RuntimeException(new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                    break;
                }
                case GET_DEFAULT_INSTANCE:
                    break;
                case GET_PARSER:
                    if (PARSER == null) {
                        synchronized (ReportBatch.class) {
                            if (PARSER == null) {
                                PARSER = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                default:
                    throw new UnsupportedOperationException();
            }
            return DEFAULT_INSTANCE;
        }

        /**
         * Builder seeded from ReportBatch's default instance; its constructor is private.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<ReportBatch, ReportBatch.Builder> implements ReportBatchOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }
        }
    }

    /**
     * Message with a uint32 code (field 1), tag text (field 2), message text (field 3) and an
     * int64 timestamp (field 4). MemoryReport stores a list of these as its field 19.
     */
    public static final class EventRecord extends com.google.protobuf.GeneratedMessageLite<EventRecord, EventRecord.Builder> implements EventRecordOrBuilder {
        private static volatile com.google.protobuf.Parser<EventRecord> PARSER;
        private static final EventRecord DEFAULT_INSTANCE = new EventRecord();
        /**
         * Held in a Java int but written as uint32, so its raw bits travel unchanged.
         */
        private int code_;
        private long timestamp_;
        private String tag_ = "";
        private String message_ = "";

        static {
            DEFAULT_INSTANCE.makeImmutable();
        }

        private EventRecord() {
        }

        public static com.google.protobuf.Parser<EventRecord> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public String getTag() {
            return tag_;
        }

        @Override
        public void writeTo(com.google.protobuf.CodedOutputStream output) throws java.io.IOException {
            int code = code_;
            if (code != 0) {
                // writeUInt32 encodes the int's raw bits without sign extension: a code of -1
                // becomes a 5-byte varint, 6 bytes with its tag.
                output.writeUInt32(1, code);
            }
            if (!tag_.isEmpty()) {
                output.writeString(2, getTag());
            }
            if (!message_.isEmpty()) {
                output.writeString(3, getMessage());
            }
            long timestamp = timestamp_;
            if (timestamp != 0L) {
                output.writeInt64(4, timestamp);
            }
        }

        @Override
        public int getSerializedSize() {
            int cached = this.memoizedSerializedSize;
            if (cached != -1) {
                return cached;
            }
            int size = 0;
            int code = code_;
            if (code != 0) {
                size = 0 + com.google.protobuf.CodedOutputStream.computeUInt32Size(1, code);
            }
            if (!tag_.isEmpty()) {
                size += com.google.protobuf.CodedOutputStream.computeStringSize(2, getTag());
            }
            if (!message_.isEmpty()) {
                size += com.google.protobuf.CodedOutputStream.computeStringSize(3, getMessage());
            }
            long timestamp = timestamp_;
            if (timestamp != 0L) {
                size += com.google.protobuf.CodedOutputStream.computeInt64Size(4, timestamp);
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        public String getMessage() {
            return message_;
        }

        @Override
        protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new EventRecord();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    return null;
                case NEW_BUILDER:
                    return new Builder();
                case VISIT: {
                    com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor) arg0;
                    EventRecord other = (EventRecord) arg1;
                    // A non-zero code in the other record replaces this one's under a merge; a
                    // zero code leaves it unchanged.
                    code_ = visitor.visitInt(code_ != 0, code_, other.code_ != 0, other.code_);
                    tag_ = visitor.visitString(!tag_.isEmpty(), tag_, !other.tag_.isEmpty(), other.tag_);
                    message_ = visitor.visitString(!message_.isEmpty(), message_, !other.message_.isEmpty(), other.message_);
                    // visitLong uses the same non-zero rule for the timestamp.
                    timestamp_ = visitor.visitLong(timestamp_ != 0L, timestamp_, other.timestamp_ != 0L, other.timestamp_);
                    if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                    }
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
                    boolean done = false;
                    while (!done) {
                        try {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 8:
                                    // Tag 8 is field 1 as a varint; readUInt32 returns the raw 32
                                    // bits, so the int holds exactly what writeUInt32 wrote.
                                    code_ = input.readUInt32();
                                    break;
                                // Tags 18 and 26 are fields 2 and 3, both length-delimited UTF-8
                                // strings.
                                case 18:
                                    tag_ = input.readStringRequireUtf8();
                                    break;
                                case 26:
                                    message_ = input.readStringRequireUtf8();
                                    break;
                                // Tag 32 = field 4, varint. This is the 64-bit timestamp, the last
                                // field written by writeTo.
                                case 32:
                                    timestamp_ = input.readInt64();
                                    break;
                                default:
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                            }
                        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            throw new RuntimeException(new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                    break;
                }
                case GET_DEFAULT_INSTANCE:
                    break;
                case GET_PARSER:
                    if (PARSER == null) {
                        synchronized (EventRecord.class) {
                            if (PARSER == null) {
                                PARSER = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                default:
                    throw new UnsupportedOperationException();
            }
            return DEFAULT_INSTANCE;
        }

        /**
         * Builder seeded from EventRecord's default instance.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<EventRecord, EventRecord.Builder> implements EventRecordOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }
        }
    }

    /**
     * Message with three int64 byte counts (fields 1 to 3), three booleans (fields 4 to 6),
     * process and version names (fields 7 and 8) and an int64 uptime (field 9). MemoryReport
     * stores a list of these as its field 17.
     */
    public static final class ProcessMetrics extends com.google.protobuf.GeneratedMessageLite<ProcessMetrics, ProcessMetrics.Builder> implements ProcessMetricsOrBuilder {
        private static volatile com.google.protobuf.Parser<ProcessMetrics> PARSER;
        private static final ProcessMetrics DEFAULT_INSTANCE = new ProcessMetrics();
        private long minBytes_;
        private long maxBytes_;
        private long totalBytes_;
        /**
         * The booleans default to false and are written only when true, so a false flag and an
         * absent flag look the same on the wire.
         */
        private boolean inForeground_;
        private boolean isDebug_;
        private boolean flagThree_;
        private long uptime_;
        private String processName_ = "";
        private String versionName_ = "";

        static {
            DEFAULT_INSTANCE.makeImmutable();
        }

        private ProcessMetrics() {
        }

        public static com.google.protobuf.Parser<ProcessMetrics> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public String getProcessName() {
            return processName_;
        }

        @Override
        public void writeTo(com.google.protobuf.CodedOutputStream output) throws java.io.IOException {
            long minBytes = minBytes_;
            if (minBytes != 0L) {
                output.writeInt64(1, minBytes);
            }
            long maxBytes = maxBytes_;
            if (maxBytes != 0L) {
                output.writeInt64(2, maxBytes);
            }
            long totalBytes = totalBytes_;
            if (totalBytes != 0L) {
                output.writeInt64(3, totalBytes);
            }
            boolean inForeground = inForeground_;
            if (inForeground) {
                // writeBool writes tag 32 and a single byte 1, so each true flag adds two bytes.
                output.writeBool(4, inForeground);
            }
            boolean isDebug = isDebug_;
            if (isDebug) {
                output.writeBool(5, isDebug);
            }
            boolean flagThree = flagThree_;
            if (flagThree) {
                output.writeBool(6, flagThree);
            }
            if (!processName_.isEmpty()) {
                output.writeString(7, getProcessName());
            }
            if (!versionName_.isEmpty()) {
                output.writeString(8, getVersionName());
            }
            long uptime = uptime_;
            if (uptime != 0L) {
                output.writeInt64(9, uptime);
            }
        }

        @Override
        public int getSerializedSize() {
            int cached = this.memoizedSerializedSize;
            if (cached != -1) {
                return cached;
            }
            int size = 0;
            long minBytes = minBytes_;
            if (minBytes != 0L) {
                size = 0 + com.google.protobuf.CodedOutputStream.computeInt64Size(1, minBytes);
            }
            long maxBytes = maxBytes_;
            if (maxBytes != 0L) {
                size += com.google.protobuf.CodedOutputStream.computeInt64Size(2, maxBytes);
            }
            long totalBytes = totalBytes_;
            if (totalBytes != 0L) {
                size += com.google.protobuf.CodedOutputStream.computeInt64Size(3, totalBytes);
            }
            boolean inForeground = inForeground_;
            if (inForeground) {
                size += com.google.protobuf.CodedOutputStream.computeBoolSize(4, inForeground);
            }
            boolean isDebug = isDebug_;
            if (isDebug) {
                size += com.google.protobuf.CodedOutputStream.computeBoolSize(5, isDebug);
            }
            boolean flagThree = flagThree_;
            if (flagThree) {
                size += com.google.protobuf.CodedOutputStream.computeBoolSize(6, flagThree);
            }
            if (!processName_.isEmpty()) {
                size += com.google.protobuf.CodedOutputStream.computeStringSize(7, getProcessName());
            }
            if (!versionName_.isEmpty()) {
                size += com.google.protobuf.CodedOutputStream.computeStringSize(8, getVersionName());
            }
            long uptime = uptime_;
            if (uptime != 0L) {
                size += com.google.protobuf.CodedOutputStream.computeInt64Size(9, uptime);
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        public String getVersionName() {
            return versionName_;
        }

        @Override
        protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new ProcessMetrics();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    return null;
                case NEW_BUILDER:
                    return new Builder();
                case VISIT: {
                    com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor) arg0;
                    ProcessMetrics other = (ProcessMetrics) arg1;
                    minBytes_ = visitor.visitLong(minBytes_ != 0L, minBytes_, other.minBytes_ != 0L, other.minBytes_);
                    maxBytes_ = visitor.visitLong(maxBytes_ != 0L, maxBytes_, other.maxBytes_ != 0L, other.maxBytes_);
                    totalBytes_ = visitor.visitLong(totalBytes_ != 0L, totalBytes_, other.totalBytes_ != 0L, other.totalBytes_);
                    // Each boolean serves as its own "set" flag. Under a merge, true in the other
                    // record makes this one true, while false in the other record never clears a
                    // true here.
                    inForeground_ = visitor.visitBoolean(inForeground_, inForeground_, other.inForeground_, other.inForeground_);
                    isDebug_ = visitor.visitBoolean(isDebug_, isDebug_, other.isDebug_, other.isDebug_);
                    flagThree_ = visitor.visitBoolean(flagThree_, flagThree_, other.flagThree_, other.flagThree_);
                    processName_ = visitor.visitString(!processName_.isEmpty(), processName_, !other.processName_.isEmpty(), other.processName_);
                    versionName_ = visitor.visitString(!versionName_.isEmpty(), versionName_, !other.versionName_.isEmpty(), other.versionName_);
                    uptime_ = visitor.visitLong(uptime_ != 0L, uptime_, other.uptime_ != 0L, other.uptime_);
                    if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                    }
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
                    boolean done = false;
                    while (!done) {
                        try {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 8:
                                    minBytes_ = input.readInt64();
                                    break;
                                case 16:
                                    maxBytes_ = input.readInt64();
                                    break;
                                case 24:
                                    totalBytes_ = input.readInt64();
                                    break;
                                // Tags 32, 40 and 48 are fields 4, 5 and 6 as varints; readBool
                                // treats any non-zero varint as true.
                                case 32:
                                    inForeground_ = input.readBool();
                                    break;
                                case 40:
                                    isDebug_ = input.readBool();
                                    break;
                                case 48:
                                    flagThree_ = input.readBool();
                                    break;
                                // Tags 58 and 66 are the length-delimited fields 7 and 8. Tag 72
                                // is field 9 as a varint.
                                case 58:
                                    processName_ = input.readStringRequireUtf8();
                                    break;
                                case 66:
                                    versionName_ = input.readStringRequireUtf8();
                                    break;
                                case 72:
                                    uptime_ = input.readInt64();
                                    break;
                                default:
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                            }
                        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            throw new RuntimeException(new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                    break;
                }
                case GET_DEFAULT_INSTANCE:
                    break;
                case GET_PARSER:
                    if (PARSER == null) {
                        synchronized (ProcessMetrics.class) {
                            if (PARSER == null) {
                                PARSER = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                default:
                    throw new UnsupportedOperationException();
            }
            return DEFAULT_INSTANCE;
        }

        /**
         * Builder seeded from ProcessMetrics' default instance.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<ProcessMetrics, ProcessMetrics.Builder> implements ProcessMetricsOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }
        }
    }

    /**
     * Message with abi and symbol strings (fields 1 and 2), an int64 sample time (field 3), raw
     * payload bytes (field 4) and a one-of slot whose only member is MteMetadata at field 6.
     * ProcessInfo holds one of these as its field 10, and AppReport holds a list as its field 5.
     */
    public static final class NativeFrame extends com.google.protobuf.GeneratedMessageLite<NativeFrame, NativeFrame.Builder> implements TombstoneFrameOrBuilder {
        private static volatile com.google.protobuf.Parser<NativeFrame> PARSER;
        private static final NativeFrame DEFAULT_INSTANCE = new NativeFrame();
        /**
         * Holds the one-of value. It is meaningful only while metadataCase_ is 6, and every cast
         * to MteMetadata is guarded by that check.
         */
        private Object metadata_;
        private long sampleTime_;
        /**
         * Records which one-of member is set: 0 for none, 6 for MteMetadata. Only case 50 of the
         * parser and the merge set it.
         */
        private int metadataCase_ = 0;
        private String abi_ = "";
        private String symbol_ = "";
        /**
         * Starts as ByteString.EMPTY; writeTo tests isEmpty, so a zero-length payload of any
         * origin is not written.
         */
        private com.google.protobuf.ByteString payload_ = com.google.protobuf.ByteString.EMPTY;

        static {
            DEFAULT_INSTANCE.makeImmutable();
        }

        private NativeFrame() {
        }

        /**
         * Used by ProcessInfo.getExtra so that callers receive this shared empty frame instead of
         * null.
         */
        public static NativeFrame getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static com.google.protobuf.Parser<NativeFrame> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public MetadataCase getMetadataCase() {
            // Maps the stored number through forNumber, which gives METADATA_NOT_SET for 0 and
            // ARM_MTE_METADATA for 6.
            return MetadataCase.forNumber(metadataCase_);
        }

        @Override
        public void writeTo(com.google.protobuf.CodedOutputStream output) throws java.io.IOException {
            if (!abi_.isEmpty()) {
                output.writeString(1, getAbi());
            }
            if (!symbol_.isEmpty()) {
                output.writeString(2, getSymbol());
            }
            long sampleTime = sampleTime_;
            if (sampleTime != 0L) {
                output.writeInt64(3, sampleTime);
            }
            if (!payload_.isEmpty()) {
                output.writeBytes(4, payload_);
            }
            // The cast holds because the only code that sets case 6 also stores an MteMetadata in
            // metadata_.
            if (metadataCase_ == 6) {
                output.writeMessage(6, (MteMetadata) metadata_);
            }
        }

        @Override
        public int getSerializedSize() {
            int cached = this.memoizedSerializedSize;
            if (cached != -1) {
                return cached;
            }
            int size = 0;
            if (!abi_.isEmpty()) {
                size = 0 + com.google.protobuf.CodedOutputStream.computeStringSize(1, getAbi());
            }
            if (!symbol_.isEmpty()) {
                size += com.google.protobuf.CodedOutputStream.computeStringSize(2, getSymbol());
            }
            long sampleTime = sampleTime_;
            if (sampleTime != 0L) {
                size += com.google.protobuf.CodedOutputStream.computeInt64Size(3, sampleTime);
            }
            if (!payload_.isEmpty()) {
                size += com.google.protobuf.CodedOutputStream.computeBytesSize(4, payload_);
            }
            if (metadataCase_ == 6) {
                size += com.google.protobuf.CodedOutputStream.computeMessageSize(6, (MteMetadata) metadata_);
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        public String getAbi() {
            return abi_;
        }

        public String getSymbol() {
            return symbol_;
        }

        @Override
        protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new NativeFrame();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    return null;
                case NEW_BUILDER:
                    return new Builder();
                case VISIT: {
                    com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor) arg0;
                    NativeFrame other = (NativeFrame) arg1;
                    abi_ = visitor.visitString(!abi_.isEmpty(), abi_, !other.abi_.isEmpty(), other.abi_);
                    symbol_ = visitor.visitString(!symbol_.isEmpty(), symbol_, !other.symbol_.isEmpty(), other.symbol_);
                    sampleTime_ = visitor.visitLong(sampleTime_ != 0L, sampleTime_, other.sampleTime_ != 0L, other.sampleTime_);
                    payload_ = visitor.visitByteString(payload_ != com.google.protobuf.ByteString.EMPTY, payload_, other.payload_ != com.google.protobuf.ByteString.EMPTY, other.payload_);
                    // The switch follows the other frame's one-of choice, so only the other side's
                    // set member is visited.
                    switch (other.getMetadataCase()) {
                        case ARM_MTE_METADATA:
                            // visitOneofMessage is told whether this frame already holds an
                            // MteMetadata; under a merge, two present values are combined, and
                            // otherwise the other frame's value is taken.
                            metadata_ = visitor.visitOneofMessage(metadataCase_ == 6, metadata_, other.metadata_);
                            break;
                        case METADATA_NOT_SET:
                            // When the other frame has no one-of value, the visitor learns only
                            // whether this frame has one; a merge then leaves metadata_ alone.
                            visitor.visitOneofNotSet(metadataCase_ != 0);
                            break;
                        default:
                            break;
                    }
                    // The case number is copied only when the other side's is non-zero. Example:
                    // this 0 and other 6 gives 6, while this 6 and other 0 stays 6, so merging an
                    // empty frame never clears the choice.
                    if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                        int otherCase = other.metadataCase_;
                        if (otherCase != 0) {
                            metadataCase_ = otherCase;
                        }
                    }
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
                    boolean done = false;
                    while (!done) {
                        try {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 10:
                                    abi_ = input.readStringRequireUtf8();
                                    break;
                                case 18:
                                    symbol_ = input.readStringRequireUtf8();
                                    break;
                                case 24:
                                    sampleTime_ = input.readInt64();
                                    break;
                                case 34:
                                    payload_ = input.readBytes();
                                    break;
                                // A second field-6 occurrence is merged into the MteMetadata
                                // already held rather than replacing it, following protobuf's rule
                                // for repeated singular messages.
                                case 50: {
                                    MteMetadata.Builder subBuilder;
                                    if (metadataCase_ == 6) {
                                        subBuilder = ((MteMetadata) metadata_).toBuilder();
                                    } else {
                                        subBuilder = null;
                                    }
                                    // The nested bytes are parsed first. If readMessage throws,
                                    // metadata_ and metadataCase_ keep their earlier values
                                    // because neither has been assigned yet.
                                    MteMetadata parsed = input.readMessage(MteMetadata.parser(), extensionRegistry);
                                    metadata_ = parsed;
                                    if (subBuilder != null) {
                                        subBuilder.mergeFrom(parsed);
                                        metadata_ = subBuilder.buildPartial();
                                    }
                                    // The case is set only after a value is in place, so the case
                                    // number and metadata_ stay in step.
                                    metadataCase_ = 6;
                                    break;
                                }
                                default:
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                            }
                        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            throw new RuntimeException(new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                    break;
                }
                case GET_DEFAULT_INSTANCE:
                    break;
                case GET_PARSER:
                    if (PARSER == null) {
                        synchronized (NativeFrame.class) {
                            if (PARSER == null) {
                                PARSER = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                default:
                    throw new UnsupportedOperationException();
            }
            return DEFAULT_INSTANCE;
        }

        /**
         * Builder seeded from NativeFrame's default instance.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<NativeFrame, NativeFrame.Builder> implements TombstoneFrameOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }
        }

        /**
         * Names the members of NativeFrame's one-of slot by field number: 6 for MteMetadata, 0 for
         * none.
         */
        public enum MetadataCase implements com.google.protobuf.Internal.EnumLite {
            ARM_MTE_METADATA(6),
            METADATA_NOT_SET(0);

            private final int value;

            MetadataCase(int value) {
                this.value = value;
            }

            /**
             * 0 maps to METADATA_NOT_SET and 6 to ARM_MTE_METADATA; any other number returns null.
             */
            public static MetadataCase forNumber(int number) {
                if (number == 0) {
                    return METADATA_NOT_SET;
                }
                if (number != 6) {
                    return null;
                }
                return ARM_MTE_METADATA;
            }

            @Override
            public int getNumber() {
                return value;
            }
        }
    }

    /**
     * Message with a single bytes field, tagData (field 1). It is the only member of NativeFrame's
     * one-of.
     */
    public static final class MteMetadata extends com.google.protobuf.GeneratedMessageLite<MteMetadata, MteMetadata.Builder> implements TombstoneMemoryOrBuilder {
        private static volatile com.google.protobuf.Parser<MteMetadata> PARSER;
        private static final MteMetadata DEFAULT_INSTANCE = new MteMetadata();
        private com.google.protobuf.ByteString tagData_ = com.google.protobuf.ByteString.EMPTY;

        static {
            DEFAULT_INSTANCE.makeImmutable();
        }

        private MteMetadata() {
        }

        public static com.google.protobuf.Parser<MteMetadata> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        @Override
        public void writeTo(com.google.protobuf.CodedOutputStream output) throws java.io.IOException {
            if (!tagData_.isEmpty()) {
                output.writeBytes(1, tagData_);
            }
        }

        @Override
        public int getSerializedSize() {
            int cached = this.memoizedSerializedSize;
            if (cached != -1) {
                return cached;
            }
            int size = 0;
            if (!tagData_.isEmpty()) {
                size = 0 + com.google.protobuf.CodedOutputStream.computeBytesSize(1, tagData_);
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        @Override
        protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new MteMetadata();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    return null;
                case NEW_BUILDER:
                    return new Builder();
                case VISIT: {
                    com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor) arg0;
                    MteMetadata other = (MteMetadata) arg1;
                    // The presence test compares by reference with ByteString.EMPTY, while writeTo
                    // tests isEmpty.
                    tagData_ = visitor.visitByteString(tagData_ != com.google.protobuf.ByteString.EMPTY, tagData_, other.tagData_ != com.google.protobuf.ByteString.EMPTY, other.tagData_);
                    if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                    }
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
                    boolean done = false;
                    while (!done) {
                        try {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 10:
                                    // Tag 10 is field 1 length-delimited; readBytes returns the
                                    // payload as a ByteString.
                                    tagData_ = input.readBytes();
                                    break;
                                default:
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                            }
                        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            throw new RuntimeException(new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                    break;
                }
                case GET_DEFAULT_INSTANCE:
                    break;
                case GET_PARSER:
                    if (PARSER == null) {
                        synchronized (MteMetadata.class) {
                            if (PARSER == null) {
                                PARSER = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                default:
                    throw new UnsupportedOperationException();
            }
            return DEFAULT_INSTANCE;
        }

        /**
         * Builder seeded from MteMetadata's default instance.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<MteMetadata, MteMetadata.Builder> implements TombstoneMemoryOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }
        }
    }

    /**
     * Message with address, size and tag numbers (fields 1 to 3), tag name (4), thread id (5),
     * thread name (6), time cost (7) and stack text (8). AppReport lists these under field 4, and
     * ResourceSample lists them under fields 4 and 6.
     */
    public static final class MemorySample extends com.google.protobuf.GeneratedMessageLite<MemorySample, MemorySample.Builder> implements TombstoneRegisterOrBuilder {
        private static volatile com.google.protobuf.Parser<MemorySample> PARSER;
        private static final MemorySample DEFAULT_INSTANCE = new MemorySample();
        /**
         * The five numeric fields are int64, so negative values cost ten varint bytes each when
         * written.
         */
        private long address_;
        private long size_;
        private long tag_;
        private long threadId_;
        private long timeCost_;
        private String tagName_ = "";
        private String threadName_ = "";
        private String stack_ = "";

        static {
            DEFAULT_INSTANCE.makeImmutable();
        }

        private MemorySample() {
        }

        public static com.google.protobuf.Parser<MemorySample> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public long getAddress() {
            return address_;
        }

        @Override
        public void writeTo(com.google.protobuf.CodedOutputStream output) throws java.io.IOException {
            long address = address_;
            if (address != 0L) {
                // Worked example: an address of 0x7f0000000000 needs 47 bits, so its varint takes
                // 7 bytes, 8 with the tag.
                output.writeInt64(1, address);
            }
            long size = size_;
            if (size != 0L) {
                output.writeInt64(2, size);
            }
            long tag = tag_;
            if (tag != 0L) {
                output.writeInt64(3, tag);
            }
            if (!tagName_.isEmpty()) {
                output.writeString(4, getTagName());
            }
            long threadId = threadId_;
            if (threadId != 0L) {
                output.writeInt64(5, threadId);
            }
            if (!threadName_.isEmpty()) {
                output.writeString(6, getThreadName());
            }
            long timeCost = timeCost_;
            if (timeCost != 0L) {
                output.writeInt64(7, timeCost);
            }
            if (!stack_.isEmpty()) {
                output.writeString(8, getStack());
            }
        }

        @Override
        public int getSerializedSize() {
            int cached = this.memoizedSerializedSize;
            if (cached != -1) {
                return cached;
            }
            int size = 0;
            long address = address_;
            if (address != 0L) {
                size = 0 + com.google.protobuf.CodedOutputStream.computeInt64Size(1, address);
            }
            // The local is named fieldSize because size is the running total.
            long fieldSize = size_;
            if (fieldSize != 0L) {
                size += com.google.protobuf.CodedOutputStream.computeInt64Size(2, fieldSize);
            }
            long tag = tag_;
            if (tag != 0L) {
                size += com.google.protobuf.CodedOutputStream.computeInt64Size(3, tag);
            }
            if (!tagName_.isEmpty()) {
                size += com.google.protobuf.CodedOutputStream.computeStringSize(4, getTagName());
            }
            long threadId = threadId_;
            if (threadId != 0L) {
                size += com.google.protobuf.CodedOutputStream.computeInt64Size(5, threadId);
            }
            if (!threadName_.isEmpty()) {
                size += com.google.protobuf.CodedOutputStream.computeStringSize(6, getThreadName());
            }
            long timeCost = timeCost_;
            if (timeCost != 0L) {
                size += com.google.protobuf.CodedOutputStream.computeInt64Size(7, timeCost);
            }
            if (!stack_.isEmpty()) {
                size += com.google.protobuf.CodedOutputStream.computeStringSize(8, getStack());
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        public String getTagName() {
            return tagName_;
        }

        public long getThreadId() {
            return threadId_;
        }

        public String getThreadName() {
            return threadName_;
        }

        public String getStack() {
            return stack_;
        }

        @Override
        protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new MemorySample();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    return null;
                case NEW_BUILDER:
                    return new Builder();
                case VISIT: {
                    com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor) arg0;
                    MemorySample other = (MemorySample) arg1;
                    // Under a merge, each non-zero number and each non-empty string from the other
                    // sample overwrites this one's; defaults leave the current values in place.
                    address_ = visitor.visitLong(address_ != 0L, address_, other.address_ != 0L, other.address_);
                    size_ = visitor.visitLong(size_ != 0L, size_, other.size_ != 0L, other.size_);
                    tag_ = visitor.visitLong(tag_ != 0L, tag_, other.tag_ != 0L, other.tag_);
                    tagName_ = visitor.visitString(!tagName_.isEmpty(), tagName_, !other.tagName_.isEmpty(), other.tagName_);
                    threadId_ = visitor.visitLong(threadId_ != 0L, threadId_, other.threadId_ != 0L, other.threadId_);
                    threadName_ = visitor.visitString(!threadName_.isEmpty(), threadName_, !other.threadName_.isEmpty(), other.threadName_);
                    timeCost_ = visitor.visitLong(timeCost_ != 0L, timeCost_, other.timeCost_ != 0L, other.timeCost_);
                    stack_ = visitor.visitString(!stack_.isEmpty(), stack_, !other.stack_.isEmpty(), other.stack_);
                    if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                    }
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
                    boolean done = false;
                    while (!done) {
                        try {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 8:
                                    address_ = input.readInt64();
                                    break;
                                case 16:
                                    size_ = input.readInt64();
                                    break;
                                case 24:
                                    tag_ = input.readInt64();
                                    break;
                                // Tag 34 is field 4 length-delimited (tagName). Tags 40 and 56 are
                                // the varints for fields 5 and 7.
                                case 34:
                                    tagName_ = input.readStringRequireUtf8();
                                    break;
                                case 40:
                                    threadId_ = input.readInt64();
                                    break;
                                // Tag 50 is field 6 (threadName) in this class; each message's
                                // switch interprets tags only for its own fields.
                                case 50:
                                    threadName_ = input.readStringRequireUtf8();
                                    break;
                                case 56:
                                    timeCost_ = input.readInt64();
                                    break;
                                case 66:
                                    stack_ = input.readStringRequireUtf8();
                                    break;
                                default:
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                            }
                        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            throw new RuntimeException(new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                    break;
                }
                case GET_DEFAULT_INSTANCE:
                    break;
                case GET_PARSER:
                    if (PARSER == null) {
                        synchronized (MemorySample.class) {
                            if (PARSER == null) {
                                PARSER = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                default:
                    throw new UnsupportedOperationException();
            }
            return DEFAULT_INSTANCE;
        }

        /**
         * Builder seeded from MemorySample's default instance.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<MemorySample, MemorySample.Builder> implements TombstoneRegisterOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }
        }
    }

    /**
     * Message with a uint32 pid (1), process name (2), lists of LabelEntry (3), MemorySample (4)
     * and NativeFrame (5), uint64 start and end times (6 and 8), and two string lists (7 and 9).
     * It is the value type of MemoryReport's uint32-keyed map.
     */
    public static final class AppReport extends com.google.protobuf.GeneratedMessageLite<AppReport, AppReport.Builder> implements AppReportOrBuilder {
        private static volatile com.google.protobuf.Parser<AppReport> PARSER;
        private static final AppReport DEFAULT_INSTANCE = new AppReport();
        /**
         * Not serialized; the VISIT merge only ORs in the other report's bits.
         */
        private int bitField0_;
        private int pid_;
        private long startTime_;
        private long endTime_;
        private String processName_ = "";
        private com.google.protobuf.Internal.ProtobufList<LabelEntry> labels_ = emptyProtobufList();
        /**
         * tags_ holds the field-7 strings and tagList_ holds the field-9 strings. Each starts as
         * the shared empty list and is copied before the first add.
         */
        private com.google.protobuf.Internal.ProtobufList<String> tags_ = com.google.protobuf.GeneratedMessageLite.emptyProtobufList();
        private com.google.protobuf.Internal.ProtobufList<String> tagList_ = com.google.protobuf.GeneratedMessageLite.emptyProtobufList();
        private com.google.protobuf.Internal.ProtobufList<MemorySample> memorySamples_ = emptyProtobufList();
        private com.google.protobuf.Internal.ProtobufList<NativeFrame> nativeFrames_ = emptyProtobufList();

        static {
            DEFAULT_INSTANCE.makeImmutable();
        }

        private AppReport() {
        }

        /**
         * Passed to MapDefaults as the value default for map entries.
         */
        public static AppReport getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public String getProcessName() {
            return processName_;
        }

        @Override
        public void writeTo(com.google.protobuf.CodedOutputStream output) throws java.io.IOException {
            int pid = pid_;
            if (pid != 0) {
                output.writeUInt32(1, pid);
            }
            if (!processName_.isEmpty()) {
                output.writeString(2, getProcessName());
            }
            for (int index = 0; index < labels_.size(); index++) {
                output.writeMessage(3, labels_.get(index));
            }
            for (int index = 0; index < memorySamples_.size(); index++) {
                output.writeMessage(4, memorySamples_.get(index));
            }
            for (int index = 0; index < nativeFrames_.size(); index++) {
                output.writeMessage(5, nativeFrames_.get(index));
            }
            long startTime = startTime_;
            if (startTime != 0L) {
                // writeUInt64 writes the long's raw bits without zigzag encoding.
                output.writeUInt64(6, startTime);
            }
            for (int index = 0; index < tags_.size(); index++) {
                output.writeString(7, tags_.get(index));
            }
            long endTime = endTime_;
            if (endTime != 0L) {
                output.writeUInt64(8, endTime);
            }
            for (int index = 0; index < tagList_.size(); index++) {
                output.writeString(9, tagList_.get(index));
            }
        }

        @Override
        public int getSerializedSize() {
            int cached = this.memoizedSerializedSize;
            if (cached != -1) {
                return cached;
            }
            int size = 0;
            int pid = pid_;
            if (pid != 0) {
                size = com.google.protobuf.CodedOutputStream.computeUInt32Size(1, pid) + 0;
            }
            if (!processName_.isEmpty()) {
                size += com.google.protobuf.CodedOutputStream.computeStringSize(2, getProcessName());
            }
            for (int index = 0; index < labels_.size(); index++) {
                size += com.google.protobuf.CodedOutputStream.computeMessageSize(3, labels_.get(index));
            }
            for (int index = 0; index < memorySamples_.size(); index++) {
                size += com.google.protobuf.CodedOutputStream.computeMessageSize(4, memorySamples_.get(index));
            }
            for (int index = 0; index < nativeFrames_.size(); index++) {
                size += com.google.protobuf.CodedOutputStream.computeMessageSize(5, nativeFrames_.get(index));
            }
            long startTime = startTime_;
            if (startTime != 0L) {
                size += com.google.protobuf.CodedOutputStream.computeUInt64Size(6, startTime);
            }
            // String list data is summed without tags first, and the tag bytes are then added once
            // per element.
            int tagsDataSize = 0;
            for (int index = 0; index < tags_.size(); index++) {
                tagsDataSize += com.google.protobuf.CodedOutputStream.computeStringSizeNoTag(tags_.get(index));
            }
            // The factor 1 is the size of tag 58 (field 7), which fits in one varint byte. The
            // count comes from safeListSize on getTagList, which returns tags_.
            size = size + tagsDataSize + com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeListSize(getTagList()) * 1;
            long endTime = endTime_;
            if (endTime != 0L) {
                size += com.google.protobuf.CodedOutputStream.computeUInt64Size(8, endTime);
            }
            int tagListDataSize = 0;
            for (int index = 0; index < tagList_.size(); index++) {
                tagListDataSize += com.google.protobuf.CodedOutputStream.computeStringSizeNoTag(tagList_.get(index));
            }
            // getLabelList returns tagList_, so this adds one byte of tag 74 for each field-9
            // string.
            size = size + tagListDataSize + com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeListSize(getLabelList()) * 1;
            this.memoizedSerializedSize = size;
            return size;
        }

        /**
         * Returns tags_, the field-7 strings.
         */
        public List<String> getTagList() {
            return tags_;
        }

        /**
         * Returns tagList_, the field-9 strings, not the LabelEntry list held in labels_.
         */
        public List<String> getLabelList() {
            return tagList_;
        }

        public List<MemorySample> getMemorySampleList() {
            return memorySamples_;
        }

        @Override
        protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new AppReport();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    // Freezes all five lists so that a frozen report, such as the shared default,
                    // rejects additions.
                    labels_.makeImmutable();
                    tags_.makeImmutable();
                    tagList_.makeImmutable();
                    memorySamples_.makeImmutable();
                    nativeFrames_.makeImmutable();
                    return null;
                case NEW_BUILDER:
                    return new Builder();
                case VISIT: {
                    com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor) arg0;
                    AppReport other = (AppReport) arg1;
                    // pid, processName and the two times use the non-default rule, and under a
                    // merge the other report's set values win.
                    pid_ = visitor.visitInt(pid_ != 0, pid_, other.pid_ != 0, other.pid_);
                    processName_ = visitor.visitString(!processName_.isEmpty(), processName_, !other.processName_.isEmpty(), other.processName_);
                    // Under a merge, each visitList call appends the other report's elements after
                    // this report's elements, so list order is this report's first.
                    labels_ = visitor.visitList(labels_, other.labels_);
                    tags_ = visitor.visitList(tags_, other.tags_);
                    tagList_ = visitor.visitList(tagList_, other.tagList_);
                    memorySamples_ = visitor.visitList(memorySamples_, other.memorySamples_);
                    nativeFrames_ = visitor.visitList(nativeFrames_, other.nativeFrames_);
                    startTime_ = visitor.visitLong(startTime_ != 0L, startTime_, other.startTime_ != 0L, other.startTime_);
                    endTime_ = visitor.visitLong(endTime_ != 0L, endTime_, other.endTime_ != 0L, other.endTime_);
                    if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                        bitField0_ |= other.bitField0_;
                    }
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
                    boolean done = false;
                    while (!done) {
                        try {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 8:
                                    pid_ = input.readUInt32();
                                    break;
                                case 18:
                                    processName_ = input.readStringRequireUtf8();
                                    break;
                                case 26:
                                    // Each tag-26 occurrence appends one LabelEntry, after the
                                    // list has been copied if it was still the frozen empty one.
                                    if (!labels_.isModifiable()) {
                                        labels_ = com.google.protobuf.GeneratedMessageLite.mutableCopy(labels_);
                                    }
                                    labels_.add(input.readMessage(LabelEntry.parser(), extensionRegistry));
                                    break;
                                case 34:
                                    if (!memorySamples_.isModifiable()) {
                                        memorySamples_ = com.google.protobuf.GeneratedMessageLite.mutableCopy(memorySamples_);
                                    }
                                    memorySamples_.add(input.readMessage(MemorySample.parser(), extensionRegistry));
                                    break;
                                case 42:
                                    if (!nativeFrames_.isModifiable()) {
                                        nativeFrames_ = com.google.protobuf.GeneratedMessageLite.mutableCopy(nativeFrames_);
                                    }
                                    nativeFrames_.add(input.readMessage(NativeFrame.parser(), extensionRegistry));
                                    break;
                                case 48:
                                    // Tags 48 and 64 are fields 6 and 8 as varints; readUInt64
                                    // keeps all 64 bits in the long.
                                    startTime_ = input.readUInt64();
                                    break;
                                case 58: {
                                    // The string is read before the list is copied, so a failed
                                    // read leaves tags_ untouched.
                                    String value = input.readStringRequireUtf8();
                                    if (!tags_.isModifiable()) {
                                        tags_ = com.google.protobuf.GeneratedMessageLite.mutableCopy(tags_);
                                    }
                                    tags_.add(value);
                                    break;
                                }
                                case 64:
                                    endTime_ = input.readUInt64();
                                    break;
                                // Tag 74 is field 9 length-delimited, and each occurrence adds one
                                // string to tagList_.
                                case 74: {
                                    String value = input.readStringRequireUtf8();
                                    if (!tagList_.isModifiable()) {
                                        tagList_ = com.google.protobuf.GeneratedMessageLite.mutableCopy(tagList_);
                                    }
                                    tagList_.add(value);
                                    break;
                                }
                                default:
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                            }
                        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            throw new RuntimeException(new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                    break;
                }
                case GET_DEFAULT_INSTANCE:
                    break;
                case GET_PARSER:
                    if (PARSER == null) {
                        synchronized (AppReport.class) {
                            if (PARSER == null) {
                                PARSER = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                default:
                    throw new UnsupportedOperationException();
            }
            return DEFAULT_INSTANCE;
        }

        /**
         * Builder seeded from AppReport's default instance.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<AppReport, AppReport.Builder> implements AppReportOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }
        }
    }

    /**
     * Key/value pair with a string key (field 1) and an int64 value (field 2). AppReport lists
     * these under field 3.
     */
    public static final class LabelEntry extends com.google.protobuf.GeneratedMessageLite<LabelEntry, LabelEntry.Builder> implements LabelEntryOrBuilder {
        private static volatile com.google.protobuf.Parser<LabelEntry> PARSER;
        private static final LabelEntry DEFAULT_INSTANCE = new LabelEntry();
        private long value_;
        private String key_ = "";

        static {
            DEFAULT_INSTANCE.makeImmutable();
        }

        private LabelEntry() {
        }

        public static com.google.protobuf.Parser<LabelEntry> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public String getKey() {
            return key_;
        }

        @Override
        public void writeTo(com.google.protobuf.CodedOutputStream output) throws java.io.IOException {
            if (!key_.isEmpty()) {
                output.writeString(1, getKey());
            }
            long value = value_;
            if (value != 0L) {
                output.writeInt64(2, value);
            }
        }

        @Override
        public int getSerializedSize() {
            int cached = this.memoizedSerializedSize;
            if (cached != -1) {
                return cached;
            }
            int size = 0;
            if (!key_.isEmpty()) {
                size = 0 + com.google.protobuf.CodedOutputStream.computeStringSize(1, getKey());
            }
            long value = value_;
            if (value != 0L) {
                size += com.google.protobuf.CodedOutputStream.computeInt64Size(2, value);
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        @Override
        protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new LabelEntry();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    return null;
                case NEW_BUILDER:
                    return new Builder();
                case VISIT: {
                    com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor) arg0;
                    LabelEntry other = (LabelEntry) arg1;
                    // Under a merge, a non-empty key and a non-zero value from the other entry
                    // replace this entry's.
                    key_ = visitor.visitString(!key_.isEmpty(), key_, !other.key_.isEmpty(), other.key_);
                    value_ = visitor.visitLong(value_ != 0L, value_, other.value_ != 0L, other.value_);
                    if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                    }
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
                    boolean done = false;
                    while (!done) {
                        try {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 10:
                                    key_ = input.readStringRequireUtf8();
                                    break;
                                case 16:
                                    // Tag 16 is field 2 as a varint, read as a signed 64-bit
                                    // value.
                                    value_ = input.readInt64();
                                    break;
                                default:
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                            }
                        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            throw new RuntimeException(new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                    break;
                }
                case GET_DEFAULT_INSTANCE:
                    break;
                case GET_PARSER:
                    if (PARSER == null) {
                        synchronized (LabelEntry.class) {
                            if (PARSER == null) {
                                PARSER = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                default:
                    throw new UnsupportedOperationException();
            }
            return DEFAULT_INSTANCE;
        }

        /**
         * Builder seeded from LabelEntry's default instance.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<LabelEntry, LabelEntry.Builder> implements LabelEntryOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }
        }
    }

    /**
     * Message with a message string (field 1) and a one-of slot whose only member is CrashInfo at
     * field 2. MemoryReport lists these under field 15.
     */
    public static final class ErrorDetail extends com.google.protobuf.GeneratedMessageLite<ErrorDetail, ErrorDetail.Builder> implements ErrorDetailOrBuilder {
        private static volatile com.google.protobuf.Parser<ErrorDetail> PARSER;
        private static final ErrorDetail DEFAULT_INSTANCE = new ErrorDetail();
        /**
         * Holds the one-of value; it is cast to CrashInfo only while detailCase_ is 2.
         */
        private Object detail_;
        private int detailCase_ = 0;
        private String message_ = "";

        static {
            DEFAULT_INSTANCE.makeImmutable();
        }

        private ErrorDetail() {
        }

        public static com.google.protobuf.Parser<ErrorDetail> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public DetailCase getDetailCase() {
            // forNumber maps 0 to DETAILS_NOT_SET and 2 to MEMORY_ERROR.
            return DetailCase.forNumber(detailCase_);
        }

        @Override
        public void writeTo(com.google.protobuf.CodedOutputStream output) throws java.io.IOException {
            if (!message_.isEmpty()) {
                output.writeString(1, getMessage());
            }
            // The CrashInfo is written only when case 2 is set; the message text is written before
            // it, whatever the one-of holds.
            if (detailCase_ == 2) {
                output.writeMessage(2, (CrashInfo) detail_);
            }
        }

        @Override
        public int getSerializedSize() {
            int cached = this.memoizedSerializedSize;
            if (cached != -1) {
                return cached;
            }
            int size = 0;
            if (!message_.isEmpty()) {
                size = 0 + com.google.protobuf.CodedOutputStream.computeStringSize(1, getMessage());
            }
            if (detailCase_ == 2) {
                size += com.google.protobuf.CodedOutputStream.computeMessageSize(2, (CrashInfo) detail_);
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        public String getMessage() {
            return message_;
        }

        @Override
        protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new ErrorDetail();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    return null;
                case NEW_BUILDER:
                    return new Builder();
                case VISIT: {
                    com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor) arg0;
                    ErrorDetail other = (ErrorDetail) arg1;
                    message_ = visitor.visitString(!message_.isEmpty(), message_, !other.message_.isEmpty(), other.message_);
                    switch (other.getDetailCase()) {
                        case MEMORY_ERROR:
                            // visitOneofMessage is told whether this detail already holds a
                            // CrashInfo; a merge combines two present values and otherwise takes
                            // the other's.
                            detail_ = visitor.visitOneofMessage(detailCase_ == 2, detail_, other.detail_);
                            break;
                        case DETAILS_NOT_SET:
                            visitor.visitOneofNotSet(detailCase_ != 0);
                            break;
                        default:
                            break;
                    }
                    // Copies the other side's case only when it is non-zero, so merging a detail
                    // whose one-of is empty keeps the current CrashInfo.
                    if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                        int otherCase = other.detailCase_;
                        if (otherCase != 0) {
                            detailCase_ = otherCase;
                        }
                    }
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
                    boolean done = false;
                    while (!done) {
                        try {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 10:
                                    message_ = input.readStringRequireUtf8();
                                    break;
                                // A repeated field-2 occurrence is merged into the CrashInfo
                                // already held. The case becomes 2 only after the read succeeds.
                                case 18: {
                                    CrashInfo.Builder subBuilder;
                                    if (detailCase_ == 2) {
                                        subBuilder = ((CrashInfo) detail_).toBuilder();
                                    } else {
                                        subBuilder = null;
                                    }
                                    CrashInfo parsed = input.readMessage(CrashInfo.parser(), extensionRegistry);
                                    detail_ = parsed;
                                    if (subBuilder != null) {
                                        subBuilder.mergeFrom(parsed);
                                        detail_ = subBuilder.buildPartial();
                                    }
                                    detailCase_ = 2;
                                    break;
                                }
                                default:
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                            }
                        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            throw new RuntimeException(new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                    break;
                }
                case GET_DEFAULT_INSTANCE:
                    break;
                case GET_PARSER:
                    if (PARSER == null) {
                        synchronized (ErrorDetail.class) {
                            if (PARSER == null) {
                                PARSER = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                default:
                    throw new UnsupportedOperationException();
            }
            return DEFAULT_INSTANCE;
        }

        /**
         * Builder seeded from ErrorDetail's default instance.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<ErrorDetail, ErrorDetail.Builder> implements ErrorDetailOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }
        }

        public enum DetailCase implements com.google.protobuf.Internal.EnumLite {
            MEMORY_ERROR(2),
            DETAILS_NOT_SET(0);

            private final int value;

            DetailCase(int value) {
                this.value = value;
            }

            /**
             * 0 maps to DETAILS_NOT_SET and 2 to MEMORY_ERROR; any other number returns null.
             */
            public static DetailCase forNumber(int number) {
                if (number == 0) {
                    return DETAILS_NOT_SET;
                }
                if (number != 2) {
                    return null;
                }
                return MEMORY_ERROR;
            }

            @Override
            public int getNumber() {
                return value;
            }
        }
    }

    /**
     * Message with two enums stored as raw numbers, allocator kind (field 1) and error type (field
     * 2), and a one-of slot whose only member is ResourceSample at field 3. It is the one-of
     * member of ErrorDetail.
     */
    public static final class CrashInfo extends com.google.protobuf.GeneratedMessageLite<CrashInfo, CrashInfo.Builder> implements TombstoneExtraOrBuilder {
        private static volatile com.google.protobuf.Parser<CrashInfo> PARSER;
        private static final CrashInfo DEFAULT_INSTANCE = new CrashInfo();
        private Object location_;
        /**
         * Both enum fields are held as ints, so a number outside the Java enum is kept and written
         * back unchanged.
         */
        private int allocatorKind_;
        private int errorType_;
        /**
         * Set to 0 when no location is held and to 3 when location_ holds a ResourceSample.
         */
        private int locationCase_ = 0;

        static {
            DEFAULT_INSTANCE.makeImmutable();
        }

        private CrashInfo() {
        }

        public static com.google.protobuf.Parser<CrashInfo> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public LocationCase getLocationCase() {
            // forNumber maps 0 to LOCATION_NOT_SET and 3 to HEAP.
            return LocationCase.forNumber(locationCase_);
        }

        @Override
        public void writeTo(com.google.protobuf.CodedOutputStream output) throws java.io.IOException {
            // GWP_ASAN has the number 0, so this is the ordinary skip-if-zero test. SCUDO (1) is
            // written as tag 8 plus one byte.
            if (allocatorKind_ != AllocatorKind.GWP_ASAN.getNumber()) {
                output.writeEnum(1, allocatorKind_);
            }
            // UNKNOWN is 0, so only a non-zero error type such as USE_AFTER_FREE (1) reaches the
            // stream.
            if (errorType_ != AllocationErrorType.UNKNOWN.getNumber()) {
                output.writeEnum(2, errorType_);
            }
            if (locationCase_ == 3) {
                output.writeMessage(3, (ResourceSample) location_);
            }
        }

        @Override
        public int getSerializedSize() {
            int cached = this.memoizedSerializedSize;
            if (cached != -1) {
                return cached;
            }
            int size = 0;
            if (allocatorKind_ != AllocatorKind.GWP_ASAN.getNumber()) {
                size = 0 + com.google.protobuf.CodedOutputStream.computeEnumSize(1, allocatorKind_);
            }
            if (errorType_ != AllocationErrorType.UNKNOWN.getNumber()) {
                size += com.google.protobuf.CodedOutputStream.computeEnumSize(2, errorType_);
            }
            if (locationCase_ == 3) {
                size += com.google.protobuf.CodedOutputStream.computeMessageSize(3, (ResourceSample) location_);
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        @Override
        protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new CrashInfo();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    return null;
                case NEW_BUILDER:
                    return new Builder();
                case VISIT: {
                    com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor) arg0;
                    CrashInfo other = (CrashInfo) arg1;
                    // Compares the enum fields with literal 0, which agrees with writeTo because
                    // both default constants have the number 0.
                    allocatorKind_ = visitor.visitInt(allocatorKind_ != 0, allocatorKind_, other.allocatorKind_ != 0, other.allocatorKind_);
                    errorType_ = visitor.visitInt(errorType_ != 0, errorType_, other.errorType_ != 0, other.errorType_);
                    switch (other.getLocationCase()) {
                        case HEAP:
                            location_ = visitor.visitOneofMessage(locationCase_ == 3, location_, other.location_);
                            break;
                        case LOCATION_NOT_SET:
                            visitor.visitOneofNotSet(locationCase_ != 0);
                            break;
                        default:
                            break;
                    }
                    if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                        int otherCase = other.locationCase_;
                        if (otherCase != 0) {
                            locationCase_ = otherCase;
                        }
                    }
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
                    boolean done = false;
                    while (!done) {
                        try {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 8:
                                    // readEnum stores whatever number arrives without checking it
                                    // against the enum constants; a 7 is kept as 7.
                                    allocatorKind_ = input.readEnum();
                                    break;
                                case 16:
                                    errorType_ = input.readEnum();
                                    break;
                                // Tag 26 is field 3 length-delimited. A ResourceSample already
                                // held absorbs the newly parsed one through its builder, then the
                                // case is set to 3.
                                case 26: {
                                    ResourceSample.Builder subBuilder;
                                    if (locationCase_ == 3) {
                                        subBuilder = ((ResourceSample) location_).toBuilder();
                                    } else {
                                        subBuilder = null;
                                    }
                                    ResourceSample parsed = input.readMessage(ResourceSample.parser(), extensionRegistry);
                                    location_ = parsed;
                                    if (subBuilder != null) {
                                        subBuilder.mergeFrom(parsed);
                                        location_ = subBuilder.buildPartial();
                                    }
                                    locationCase_ = 3;
                                    break;
                                }
                                default:
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                            }
                        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            throw new RuntimeException(new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                    break;
                }
                case GET_DEFAULT_INSTANCE:
                    break;
                case GET_PARSER:
                    if (PARSER == null) {
                        synchronized (CrashInfo.class) {
                            if (PARSER == null) {
                                PARSER = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                default:
                    throw new UnsupportedOperationException();
            }
            return DEFAULT_INSTANCE;
        }

        /**
         * Builder seeded from CrashInfo's default instance.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<CrashInfo, CrashInfo.Builder> implements TombstoneExtraOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }
        }

        public enum LocationCase implements com.google.protobuf.Internal.EnumLite {
            HEAP(3),
            LOCATION_NOT_SET(0);

            private final int value;

            LocationCase(int value) {
                this.value = value;
            }

            /**
             * 0 maps to LOCATION_NOT_SET and 3 to HEAP; any other number returns null.
             */
            public static LocationCase forNumber(int number) {
                if (number == 0) {
                    return LOCATION_NOT_SET;
                }
                if (number != 3) {
                    return null;
                }
                return HEAP;
            }

            @Override
            public int getNumber() {
                return value;
            }
        }

        /**
         * Error kinds numbered 0 to 5, plus UNRECOGNIZED with the number -1.
         */
        public enum AllocationErrorType implements com.google.protobuf.Internal.EnumLite {
            UNKNOWN(0),
            USE_AFTER_FREE(1),
            DOUBLE_FREE(2),
            INVALID_FREE(3),
            BUFFER_OVERFLOW(4),
            BUFFER_UNDERFLOW(5),
            UNRECOGNIZED(-1);

            private static final com.google.protobuf.Internal.EnumLiteMap<AllocationErrorType> internalValueMap = new com.google.protobuf.Internal.EnumLiteMap<AllocationErrorType>() {
                @Override
                public AllocationErrorType findValueByNumber(int number) {
                    for (AllocationErrorType v : values()) {
                        if (v.value == number) {
                            return v;
                        }
                    }
                    return null;
                }
            };
            private final int value;

            AllocationErrorType(int value) {
                this.value = value;
            }

            @Override
            public final int getNumber() {
                return value;
            }
        }

        /**
         * Allocator kinds: GWP_ASAN 0, which is the default and is omitted when writing, SCUDO 1,
         * and UNRECOGNIZED -1.
         */
        public enum AllocatorKind implements com.google.protobuf.Internal.EnumLite {
            GWP_ASAN(0),
            SCUDO(1),
            UNRECOGNIZED(-1);

            private static final com.google.protobuf.Internal.EnumLiteMap<AllocatorKind> internalValueMap = new com.google.protobuf.Internal.EnumLiteMap<AllocatorKind>() {
                @Override
                public AllocatorKind findValueByNumber(int number) {
                    for (AllocatorKind v : values()) {
                        if (v.value == number) {
                            return v;
                        }
                    }
                    return null;
                }
            };
            private final int value;

            AllocatorKind(int value) {
                this.value = value;
            }

            @Override
            public final int getNumber() {
                return value;
            }
        }
    }

    /**
     * Message with three int64 totals (fields 1 to 3), a list of MemorySample allocations (field
     * 4), an int64 sample count (field 5) and a list of MemorySample frees (field 6). It is the
     * one-of member of CrashInfo.
     */
    public static final class ResourceSample extends com.google.protobuf.GeneratedMessageLite<ResourceSample, ResourceSample.Builder> implements TombstoneSignalOrBuilder {
        private static volatile com.google.protobuf.Parser<ResourceSample> PARSER;
        private static final ResourceSample DEFAULT_INSTANCE = new ResourceSample();
        private int flags_;
        private long totalAllocated_;
        private long totalFreed_;
        private long peakUsage_;
        private long sampleCount_;
        /**
         * The allocations and frees lists use the same MemorySample type but separate field
         * numbers, 4 and 6, so the parser keeps the two apart.
         */
        private com.google.protobuf.Internal.ProtobufList<MemorySample> allocations_ = emptyProtobufList();
        private com.google.protobuf.Internal.ProtobufList<MemorySample> frees_ = emptyProtobufList();

        static {
            DEFAULT_INSTANCE.makeImmutable();
        }

        private ResourceSample() {
        }

        public static com.google.protobuf.Parser<ResourceSample> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        @Override
        public void writeTo(com.google.protobuf.CodedOutputStream output) throws java.io.IOException {
            long totalAllocated = totalAllocated_;
            if (totalAllocated != 0L) {
                output.writeInt64(1, totalAllocated);
            }
            long totalFreed = totalFreed_;
            if (totalFreed != 0L) {
                output.writeInt64(2, totalFreed);
            }
            long peakUsage = peakUsage_;
            if (peakUsage != 0L) {
                output.writeInt64(3, peakUsage);
            }
            for (int index = 0; index < allocations_.size(); index++) {
                output.writeMessage(4, allocations_.get(index));
            }
            long sampleCount = sampleCount_;
            if (sampleCount != 0L) {
                output.writeInt64(5, sampleCount);
            }
            for (int index = 0; index < frees_.size(); index++) {
                output.writeMessage(6, frees_.get(index));
            }
        }

        @Override
        public int getSerializedSize() {
            int cached = this.memoizedSerializedSize;
            if (cached != -1) {
                return cached;
            }
            int size = 0;
            long totalAllocated = totalAllocated_;
            if (totalAllocated != 0L) {
                size = com.google.protobuf.CodedOutputStream.computeInt64Size(1, totalAllocated) + 0;
            }
            long totalFreed = totalFreed_;
            if (totalFreed != 0L) {
                size += com.google.protobuf.CodedOutputStream.computeInt64Size(2, totalFreed);
            }
            long peakUsage = peakUsage_;
            if (peakUsage != 0L) {
                size += com.google.protobuf.CodedOutputStream.computeInt64Size(3, peakUsage);
            }
            for (int index = 0; index < allocations_.size(); index++) {
                size += com.google.protobuf.CodedOutputStream.computeMessageSize(4, allocations_.get(index));
            }
            long sampleCount = sampleCount_;
            if (sampleCount != 0L) {
                size += com.google.protobuf.CodedOutputStream.computeInt64Size(5, sampleCount);
            }
            for (int index = 0; index < frees_.size(); index++) {
                size += com.google.protobuf.CodedOutputStream.computeMessageSize(6, frees_.get(index));
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        @Override
        protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new ResourceSample();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    // Freezes both lists so that a frozen sample rejects additions.
                    allocations_.makeImmutable();
                    frees_.makeImmutable();
                    return null;
                case NEW_BUILDER:
                    return new Builder();
                case VISIT: {
                    com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor) arg0;
                    ResourceSample other = (ResourceSample) arg1;
                    totalAllocated_ = visitor.visitLong(totalAllocated_ != 0L, totalAllocated_, other.totalAllocated_ != 0L, other.totalAllocated_);
                    totalFreed_ = visitor.visitLong(totalFreed_ != 0L, totalFreed_, other.totalFreed_ != 0L, other.totalFreed_);
                    peakUsage_ = visitor.visitLong(peakUsage_ != 0L, peakUsage_, other.peakUsage_ != 0L, other.peakUsage_);
                    // Under a merge, visitList appends the other sample's allocations, and later
                    // its frees, after this sample's own lists.
                    allocations_ = visitor.visitList(allocations_, other.allocations_);
                    sampleCount_ = visitor.visitLong(sampleCount_ != 0L, sampleCount_, other.sampleCount_ != 0L, other.sampleCount_);
                    frees_ = visitor.visitList(frees_, other.frees_);
                    if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                        flags_ |= other.flags_;
                    }
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
                    boolean done = false;
                    while (!done) {
                        try {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 8:
                                    totalAllocated_ = input.readInt64();
                                    break;
                                case 16:
                                    totalFreed_ = input.readInt64();
                                    break;
                                case 24:
                                    peakUsage_ = input.readInt64();
                                    break;
                                // Tag 34 adds one entry to allocations, and tag 50 adds one to
                                // frees. Each list is copied first if it is still the frozen empty
                                // one.
                                case 34:
                                    if (!allocations_.isModifiable()) {
                                        allocations_ = com.google.protobuf.GeneratedMessageLite.mutableCopy(allocations_);
                                    }
                                    allocations_.add(input.readMessage(MemorySample.parser(), extensionRegistry));
                                    break;
                                case 40:
                                    sampleCount_ = input.readInt64();
                                    break;
                                case 50:
                                    if (!frees_.isModifiable()) {
                                        frees_ = com.google.protobuf.GeneratedMessageLite.mutableCopy(frees_);
                                    }
                                    frees_.add(input.readMessage(MemorySample.parser(), extensionRegistry));
                                    break;
                                default:
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                            }
                        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            throw new RuntimeException(new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                    break;
                }
                case GET_DEFAULT_INSTANCE:
                    break;
                case GET_PARSER:
                    if (PARSER == null) {
                        synchronized (ResourceSample.class) {
                            if (PARSER == null) {
                                PARSER = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                default:
                    throw new UnsupportedOperationException();
            }
            return DEFAULT_INSTANCE;
        }

        /**
         * Builder seeded from ResourceSample's default instance.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<ResourceSample, ResourceSample.Builder> implements TombstoneSignalOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }
        }
    }

    /**
     * Message with a uint32 pid (1), name (2), priority (3), version (4), isMain (5), nice (6),
     * state (7), isForeground (8), an int64 start time (9) and a nested NativeFrame (10).
     * MemoryReport holds one as its field 10.
     */
    public static final class ProcessInfo extends com.google.protobuf.GeneratedMessageLite<ProcessInfo, ProcessInfo.Builder> implements ProcessInfoOrBuilder {
        private static volatile com.google.protobuf.Parser<ProcessInfo> PARSER;
        private static final ProcessInfo DEFAULT_INSTANCE = new ProcessInfo();
        private int pid_;
        private int priority_;
        private boolean isMain_;
        private int nice_;
        private int state_;
        private boolean isForeground_;
        private long startTime_;
        /**
         * Null means absent. Presence is judged by null rather than by content, so an all-default
         * frame that has been set is still written.
         */
        private NativeFrame extra_;
        private String name_ = "";
        private String version_ = "";

        static {
            DEFAULT_INSTANCE.makeImmutable();
        }

        private ProcessInfo() {
        }

        public static ProcessInfo getDefaultInstance() {
            // Returned by MemoryReport.getProcessInfo when no process info was read.
            return DEFAULT_INSTANCE;
        }

        public static com.google.protobuf.Parser<ProcessInfo> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public int getPid() {
            return pid_;
        }

        @Override
        public void writeTo(com.google.protobuf.CodedOutputStream output) throws java.io.IOException {
            int pid = pid_;
            if (pid != 0) {
                output.writeUInt32(1, pid);
            }
            if (!name_.isEmpty()) {
                output.writeString(2, getName());
            }
            int priority = priority_;
            if (priority != 0) {
                output.writeUInt32(3, priority);
            }
            if (!version_.isEmpty()) {
                output.writeString(4, getVersion());
            }
            boolean isMain = isMain_;
            if (isMain) {
                output.writeBool(5, isMain);
            }
            int nice = nice_;
            if (nice != 0) {
                // As uint32, a nice value of -5 is written as its raw bits in a 5-byte varint, 6
                // bytes with the tag.
                output.writeUInt32(6, nice);
            }
            int state = state_;
            if (state != 0) {
                output.writeUInt32(7, state);
            }
            boolean isForeground = isForeground_;
            if (isForeground) {
                output.writeBool(8, isForeground);
            }
            long startTime = startTime_;
            if (startTime != 0L) {
                output.writeInt64(9, startTime);
            }
            // A set but empty frame still costs 2 bytes: tag 82 and a zero length.
            if (extra_ != null) {
                output.writeMessage(10, getExtra());
            }
        }

        @Override
        public int getSerializedSize() {
            int cached = this.memoizedSerializedSize;
            if (cached != -1) {
                return cached;
            }
            int size = 0;
            int pid = pid_;
            if (pid != 0) {
                size = 0 + com.google.protobuf.CodedOutputStream.computeUInt32Size(1, pid);
            }
            if (!name_.isEmpty()) {
                size += com.google.protobuf.CodedOutputStream.computeStringSize(2, getName());
            }
            int priority = priority_;
            if (priority != 0) {
                size += com.google.protobuf.CodedOutputStream.computeUInt32Size(3, priority);
            }
            if (!version_.isEmpty()) {
                size += com.google.protobuf.CodedOutputStream.computeStringSize(4, getVersion());
            }
            boolean isMain = isMain_;
            if (isMain) {
                size += com.google.protobuf.CodedOutputStream.computeBoolSize(5, isMain);
            }
            int nice = nice_;
            if (nice != 0) {
                size += com.google.protobuf.CodedOutputStream.computeUInt32Size(6, nice);
            }
            int state = state_;
            if (state != 0) {
                size += com.google.protobuf.CodedOutputStream.computeUInt32Size(7, state);
            }
            boolean isForeground = isForeground_;
            if (isForeground) {
                size += com.google.protobuf.CodedOutputStream.computeBoolSize(8, isForeground);
            }
            long startTime = startTime_;
            if (startTime != 0L) {
                size += com.google.protobuf.CodedOutputStream.computeInt64Size(9, startTime);
            }
            if (extra_ != null) {
                size += com.google.protobuf.CodedOutputStream.computeMessageSize(10, getExtra());
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        public String getName() {
            return name_;
        }

        public String getVersion() {
            return version_;
        }

        public NativeFrame getExtra() {
            // Never returns null: when no frame is set, the shared NativeFrame default is returned
            // instead.
            NativeFrame extra = extra_;
            return extra == null ? NativeFrame.getDefaultInstance() : extra;
        }

        @Override
        protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new ProcessInfo();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    return null;
                case NEW_BUILDER:
                    return new Builder();
                case VISIT: {
                    com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor) arg0;
                    ProcessInfo other = (ProcessInfo) arg1;
                    pid_ = visitor.visitInt(pid_ != 0, pid_, other.pid_ != 0, other.pid_);
                    name_ = visitor.visitString(!name_.isEmpty(), name_, !other.name_.isEmpty(), other.name_);
                    priority_ = visitor.visitInt(priority_ != 0, priority_, other.priority_ != 0, other.priority_);
                    version_ = visitor.visitString(!version_.isEmpty(), version_, !other.version_.isEmpty(), other.version_);
                    // Each boolean is its own presence flag, so under a merge a true in the other
                    // record sets it and a false leaves it unchanged.
                    isMain_ = visitor.visitBoolean(isMain_, isMain_, other.isMain_, other.isMain_);
                    nice_ = visitor.visitInt(nice_ != 0, nice_, other.nice_ != 0, other.nice_);
                    state_ = visitor.visitInt(state_ != 0, state_, other.state_ != 0, other.state_);
                    isForeground_ = visitor.visitBoolean(isForeground_, isForeground_, other.isForeground_, other.isForeground_);
                    startTime_ = visitor.visitLong(startTime_ != 0L, startTime_, other.startTime_ != 0L, other.startTime_);
                    // Under a merge, visitMessage combines the two frames when both are present
                    // and otherwise keeps whichever is not null.
                    extra_ = visitor.visitMessage(extra_, other.extra_);
                    if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                    }
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
                    boolean done = false;
                    while (!done) {
                        try {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 8:
                                    pid_ = input.readUInt32();
                                    break;
                                case 18:
                                    name_ = input.readStringRequireUtf8();
                                    break;
                                case 24:
                                    priority_ = input.readUInt32();
                                    break;
                                case 34:
                                    version_ = input.readStringRequireUtf8();
                                    break;
                                case 40:
                                    isMain_ = input.readBool();
                                    break;
                                case 48:
                                    nice_ = input.readUInt32();
                                    break;
                                case 56:
                                    state_ = input.readUInt32();
                                    break;
                                case 64:
                                    isForeground_ = input.readBool();
                                    break;
                                case 72:
                                    startTime_ = input.readInt64();
                                    break;
                                // Tag 82 is field 10. A frame already held is converted to a
                                // builder, merged with the frame just parsed, and the result
                                // replaces extra_.
                                case 82: {
                                    NativeFrame current = extra_;
                                    NativeFrame.Builder subBuilder;
                                    if (current != null) {
                                        subBuilder = current.toBuilder();
                                    } else {
                                        subBuilder = null;
                                    }
                                    // extra_ is assigned the parsed frame first, so when no
                                    // earlier frame existed the parsed one stays as the value.
                                    NativeFrame parsed = extra_ = input.readMessage(NativeFrame.parser(), extensionRegistry);
                                    if (subBuilder != null) {
                                        subBuilder.mergeFrom(parsed);
                                        extra_ = (NativeFrame) subBuilder.buildPartial();
                                    }
                                    break;
                                }
                                default:
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                            }
                        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            throw new RuntimeException(new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                    break;
                }
                case GET_DEFAULT_INSTANCE:
                    break;
                case GET_PARSER:
                    if (PARSER == null) {
                        synchronized (ProcessInfo.class) {
                            if (PARSER == null) {
                                PARSER = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                default:
                    throw new UnsupportedOperationException();
            }
            return DEFAULT_INSTANCE;
        }

        /**
         * Builder seeded from ProcessInfo's default instance.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<ProcessInfo, ProcessInfo.Builder> implements ProcessInfoOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }
        }
    }

    /**
     * Root report message: architecture enum (1), version, OS version and build id strings (2 to
     * 4), page size, page count and thread count (5 to 7), device model (8), tags (9), ProcessInfo
     * (10), reason (14), ErrorDetail list (15), uint32-keyed AppReport map (16), ProcessMetrics,
     * ReportBatch and EventRecord lists (17 to 19) and a version code (20).
     */
    public static final class MemoryReport extends com.google.protobuf.GeneratedMessageLite<MemoryReport, MemoryReport.Builder> implements MemoryReportOrBuilder {
        private static volatile com.google.protobuf.Parser<MemoryReport> PARSER;
        private static final MemoryReport DEFAULT_INSTANCE = new MemoryReport();
        /**
         * Not serialized; the VISIT merge only ORs in the other report's bits.
         */
        private int bitField0_;
        /**
         * Holds the raw Arch number. ARM32 (0) is the default and is not written.
         */
        private int arch_;
        private int pageSize_;
        private int pageCount_;
        private int threadCount_;
        private int versionCode_;
        private ProcessInfo processInfo_;
        /**
         * Map from uint32 keys to AppReport. It starts as the shared empty map and is copied
         * before the first entry is parsed into it.
         */
        private com.google.protobuf.MapFieldLite<Integer, AppReport> nativeInfo_ = com.google.protobuf.MapFieldLite.emptyMapField();
        private String version_ = "";
        private String osVersion_ = "";
        private String buildId_ = "";
        private String deviceModel_ = "";
        private com.google.protobuf.Internal.ProtobufList<String> tags_ = com.google.protobuf.GeneratedMessageLite.emptyProtobufList();
        private String reason_ = "";
        private com.google.protobuf.Internal.ProtobufList<ErrorDetail> errorDetails_ = emptyProtobufList();
        private com.google.protobuf.Internal.ProtobufList<ProcessMetrics> processMetrics_ = emptyProtobufList();
        private com.google.protobuf.Internal.ProtobufList<ReportBatch> batches_ = emptyProtobufList();
        private com.google.protobuf.Internal.ProtobufList<EventRecord> events_ = emptyProtobufList();

        static {
            DEFAULT_INSTANCE.makeImmutable();
        }

        private MemoryReport() {
        }

        /**
         * Reads a full report through the default instance's parser. Parse failures raised inside
         * MERGE_FROM_STREAM reach the caller as InvalidProtocolBufferException.
         */
        public static MemoryReport parseFrom(InputStream stream) throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, stream);
        }

        /**
         * Gives writeTo, getSerializedSize and the merge the live map; outside callers get the
         * read-only view from getNativeInfo.
         */
        private com.google.protobuf.MapFieldLite<Integer, AppReport> nativeInfoMap() {
            return nativeInfo_;
        }

        public String getVersion() {
            return version_;
        }

        @Override
        public void writeTo(com.google.protobuf.CodedOutputStream output) throws java.io.IOException {
            if (arch_ != Arch.ARM32.getNumber()) {
                output.writeEnum(1, arch_);
            }
            if (!version_.isEmpty()) {
                output.writeString(2, getVersion());
            }
            if (!osVersion_.isEmpty()) {
                output.writeString(3, getOsVersion());
            }
            if (!buildId_.isEmpty()) {
                output.writeString(4, getBuildId());
            }
            int pageSize = pageSize_;
            if (pageSize != 0) {
                output.writeInt32(5, pageSize);
            }
            int pageCount = pageCount_;
            if (pageCount != 0) {
                output.writeInt32(6, pageCount);
            }
            int threadCount = threadCount_;
            if (threadCount != 0) {
                output.writeInt32(7, threadCount);
            }
            if (!deviceModel_.isEmpty()) {
                output.writeString(8, getDeviceModel());
            }
            for (int index = 0; index < tags_.size(); index++) {
                output.writeString(9, tags_.get(index));
            }
            if (processInfo_ != null) {
                output.writeMessage(10, getProcessInfo());
            }
            // Field 14 still fits a one-byte tag, 114, since field numbers up to 15 do.
            if (!reason_.isEmpty()) {
                output.writeString(14, getReason());
            }
            for (int index = 0; index < errorDetails_.size(); index++) {
                output.writeMessage(15, errorDetails_.get(index));
            }
            for (Map.Entry<Integer, AppReport> entry : nativeInfoMap().entrySet()) {
                // Each map entry is written as its own field-16 message containing key field 1 and
                // value field 2. Tag 130 takes two bytes, and entries follow the map's iteration
                // order.
                MapDefaults.DEFAULT_ENTRY.serializeTo(output, 16, entry.getKey(), entry.getValue());
            }
            for (int index = 0; index < processMetrics_.size(); index++) {
                output.writeMessage(17, processMetrics_.get(index));
            }
            for (int index = 0; index < batches_.size(); index++) {
                output.writeMessage(18, batches_.get(index));
            }
            for (int index = 0; index < events_.size(); index++) {
                output.writeMessage(19, events_.get(index));
            }
            int versionCode = versionCode_;
            if (versionCode != 0) {
                // Field 20 as a varint gives tag 160, which needs two bytes.
                output.writeInt32(20, versionCode);
            }
        }

        @Override
        public int getSerializedSize() {
            int cached = this.memoizedSerializedSize;
            if (cached != -1) {
                return cached;
            }
            int size = 0;
            if (arch_ != Arch.ARM32.getNumber()) {
                size = com.google.protobuf.CodedOutputStream.computeEnumSize(1, arch_) + 0;
            }
            if (!version_.isEmpty()) {
                size += com.google.protobuf.CodedOutputStream.computeStringSize(2, getVersion());
            }
            if (!osVersion_.isEmpty()) {
                size += com.google.protobuf.CodedOutputStream.computeStringSize(3, getOsVersion());
            }
            if (!buildId_.isEmpty()) {
                size += com.google.protobuf.CodedOutputStream.computeStringSize(4, getBuildId());
            }
            int pageSize = pageSize_;
            if (pageSize != 0) {
                size += com.google.protobuf.CodedOutputStream.computeInt32Size(5, pageSize);
            }
            int pageCount = pageCount_;
            if (pageCount != 0) {
                size += com.google.protobuf.CodedOutputStream.computeInt32Size(6, pageCount);
            }
            int threadCount = threadCount_;
            if (threadCount != 0) {
                size += com.google.protobuf.CodedOutputStream.computeInt32Size(7, threadCount);
            }
            if (!deviceModel_.isEmpty()) {
                size += com.google.protobuf.CodedOutputStream.computeStringSize(8, getDeviceModel());
            }
            // Sums the UTF-8 payloads and length prefixes of the field-9 tags. The tag bytes are
            // added afterwards.
            int tagsDataSize = 0;
            for (int index = 0; index < tags_.size(); index++) {
                tagsDataSize += com.google.protobuf.CodedOutputStream.computeStringSizeNoTag(tags_.get(index));
            }
            // Adds one byte of tag 74 per element, using the count that safeListSize gives for
            // getTagList, which returns tags_.
            size = size + tagsDataSize + com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeListSize(getTagList()) * 1;
            if (processInfo_ != null) {
                size += com.google.protobuf.CodedOutputStream.computeMessageSize(10, getProcessInfo());
            }
            if (!reason_.isEmpty()) {
                size += com.google.protobuf.CodedOutputStream.computeStringSize(14, getReason());
            }
            for (int index = 0; index < errorDetails_.size(); index++) {
                size += com.google.protobuf.CodedOutputStream.computeMessageSize(15, errorDetails_.get(index));
            }
            for (Map.Entry<Integer, AppReport> entry : nativeInfoMap().entrySet()) {
                // Asks the map entry descriptor for the size of each key/value pair, including its
                // two-byte field-16 tag and its length prefix.
                size += MapDefaults.DEFAULT_ENTRY.computeMessageSize(16, entry.getKey(), entry.getValue());
            }
            for (int index = 0; index < processMetrics_.size(); index++) {
                size += com.google.protobuf.CodedOutputStream.computeMessageSize(17, processMetrics_.get(index));
            }
            for (int index = 0; index < batches_.size(); index++) {
                size += com.google.protobuf.CodedOutputStream.computeMessageSize(18, batches_.get(index));
            }
            for (int index = 0; index < events_.size(); index++) {
                size += com.google.protobuf.CodedOutputStream.computeMessageSize(19, events_.get(index));
            }
            int versionCode = versionCode_;
            if (versionCode != 0) {
                size += com.google.protobuf.CodedOutputStream.computeInt32Size(20, versionCode);
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        public String getOsVersion() {
            return osVersion_;
        }

        public String getBuildId() {
            return buildId_;
        }

        public int getPageCount() {
            return pageCount_;
        }

        public String getDeviceModel() {
            return deviceModel_;
        }

        public List<String> getTagList() {
            return tags_;
        }

        public ProcessInfo getProcessInfo() {
            // Never returns null: when no ProcessInfo was read, ProcessInfo's shared default is
            // returned.
            ProcessInfo processInfo = processInfo_;
            return processInfo == null ? ProcessInfo.getDefaultInstance() : processInfo;
        }

        public String getReason() {
            return reason_;
        }

        public List<ErrorDetail> getErrorDetailList() {
            return errorDetails_;
        }

        public Map<Integer, AppReport> getNativeInfo() {
            // Read-only view over the live map; calls that try to change it throw
            // UnsupportedOperationException.
            return Collections.unmodifiableMap(nativeInfoMap());
        }

        @Override
        protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new MemoryReport();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    // Freezes every list and the map, so that the shared default and any frozen
                    // report reject additions.
                    tags_.makeImmutable();
                    errorDetails_.makeImmutable();
                    nativeInfo_.makeImmutable();
                    processMetrics_.makeImmutable();
                    batches_.makeImmutable();
                    events_.makeImmutable();
                    return null;
                case NEW_BUILDER:
                    return new Builder();
                case VISIT: {
                    com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor) arg0;
                    MemoryReport other = (MemoryReport) arg1;
                    // The arch test compares with 0, which matches the ARM32 default that writeTo
                    // omits.
                    arch_ = visitor.visitInt(arch_ != 0, arch_, other.arch_ != 0, other.arch_);
                    version_ = visitor.visitString(!version_.isEmpty(), version_, !other.version_.isEmpty(), other.version_);
                    osVersion_ = visitor.visitString(!osVersion_.isEmpty(), osVersion_, !other.osVersion_.isEmpty(), other.osVersion_);
                    buildId_ = visitor.visitString(!buildId_.isEmpty(), buildId_, !other.buildId_.isEmpty(), other.buildId_);
                    pageSize_ = visitor.visitInt(pageSize_ != 0, pageSize_, other.pageSize_ != 0, other.pageSize_);
                    pageCount_ = visitor.visitInt(pageCount_ != 0, pageCount_, other.pageCount_ != 0, other.pageCount_);
                    threadCount_ = visitor.visitInt(threadCount_ != 0, threadCount_, other.threadCount_ != 0, other.threadCount_);
                    deviceModel_ = visitor.visitString(!deviceModel_.isEmpty(), deviceModel_, !other.deviceModel_.isEmpty(), other.deviceModel_);
                    tags_ = visitor.visitList(tags_, other.tags_);
                    versionCode_ = visitor.visitInt(versionCode_ != 0, versionCode_, other.versionCode_ != 0, other.versionCode_);
                    processInfo_ = visitor.visitMessage(processInfo_, other.processInfo_);
                    reason_ = visitor.visitString(!reason_.isEmpty(), reason_, !other.reason_.isEmpty(), other.reason_);
                    errorDetails_ = visitor.visitList(errorDetails_, other.errorDetails_);
                    // Under a merge, visitMap adds the other report's entries to this map; an
                    // entry with the same key is replaced by the other report's value.
                    nativeInfo_ = visitor.visitMap(nativeInfo_, other.nativeInfoMap());
                    processMetrics_ = visitor.visitList(processMetrics_, other.processMetrics_);
                    batches_ = visitor.visitList(batches_, other.batches_);
                    events_ = visitor.visitList(events_, other.events_);
                    if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                        bitField0_ |= other.bitField0_;
                    }
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
                    boolean done = false;
                    while (!done) {
                        try {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 8:
                                    // readEnum stores any number received, including values with
                                    // no Arch constant.
                                    arch_ = input.readEnum();
                                    break;
                                case 18:
                                    version_ = input.readStringRequireUtf8();
                                    break;
                                case 26:
                                    osVersion_ = input.readStringRequireUtf8();
                                    break;
                                case 34:
                                    buildId_ = input.readStringRequireUtf8();
                                    break;
                                case 40:
                                    pageSize_ = input.readInt32();
                                    break;
                                case 48:
                                    pageCount_ = input.readInt32();
                                    break;
                                case 56:
                                    threadCount_ = input.readInt32();
                                    break;
                                case 66:
                                    deviceModel_ = input.readStringRequireUtf8();
                                    break;
                                // Tag 74 is field 9; each occurrence adds one string to tags_,
                                // after the list has been copied if it was frozen.
                                case 74: {
                                    String value = input.readStringRequireUtf8();
                                    if (!tags_.isModifiable()) {
                                        tags_ = com.google.protobuf.GeneratedMessageLite.mutableCopy(tags_);
                                    }
                                    tags_.add(value);
                                    break;
                                }
                                // Tag 82 is field 10. A ProcessInfo already held is merged with
                                // the newly parsed one through a builder, and otherwise the parsed
                                // one is kept as is.
                                case 82: {
                                    ProcessInfo current = processInfo_;
                                    ProcessInfo.Builder subBuilder;
                                    if (current != null) {
                                        subBuilder = current.toBuilder();
                                    } else {
                                        subBuilder = null;
                                    }
                                    ProcessInfo parsed = processInfo_ = input.readMessage(ProcessInfo.parser(), extensionRegistry);
                                    if (subBuilder != null) {
                                        subBuilder.mergeFrom(parsed);
                                        processInfo_ = (ProcessInfo) subBuilder.buildPartial();
                                    }
                                    break;
                                }
                                // Tag 114 is field 14 (reason), and tag 122 is field 15, which
                                // adds one ErrorDetail per occurrence.
                                case 114:
                                    reason_ = input.readStringRequireUtf8();
                                    break;
                                case 122:
                                    if (!errorDetails_.isModifiable()) {
                                        errorDetails_ = com.google.protobuf.GeneratedMessageLite.mutableCopy(errorDetails_);
                                    }
                                    errorDetails_.add(input.readMessage(ErrorDetail.parser(), extensionRegistry));
                                    break;
                                // Tag 130 (field 16) is a two-byte varint. The map is copied when
                                // still frozen, then parseInto reads one key/value entry and puts
                                // it in, so a repeated key keeps the last value.
                                case 130:
                                    if (!nativeInfo_.isMutable()) {
                                        nativeInfo_ = nativeInfo_.mutableCopy();
                                    }
                                    MapDefaults.DEFAULT_ENTRY.parseInto(nativeInfo_, input, extensionRegistry);
                                    break;
                                // Tags 138, 146 and 154 are fields 17 to 19; each occurrence
                                // appends one ProcessMetrics, ReportBatch or EventRecord
                                // respectively.
                                case 138:
                                    if (!processMetrics_.isModifiable()) {
                                        processMetrics_ = com.google.protobuf.GeneratedMessageLite.mutableCopy(processMetrics_);
                                    }
                                    processMetrics_.add(input.readMessage(ProcessMetrics.parser(), extensionRegistry));
                                    break;
                                case 146:
                                    if (!batches_.isModifiable()) {
                                        batches_ = com.google.protobuf.GeneratedMessageLite.mutableCopy(batches_);
                                    }
                                    batches_.add(input.readMessage(ReportBatch.parser(), extensionRegistry));
                                    break;
                                case 154:
                                    if (!events_.isModifiable()) {
                                        events_ = com.google.protobuf.GeneratedMessageLite.mutableCopy(events_);
                                    }
                                    events_.add(input.readMessage(EventRecord.parser(), extensionRegistry));
                                    break;
                                // Tag 160 is field 20 as a varint, read as a signed 32-bit version
                                // code.
                                case 160:
                                    versionCode_ = input.readInt32();
                                    break;
                                default:
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                            }
                        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            throw new RuntimeException(new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                    break;
                }
                case GET_DEFAULT_INSTANCE:
                    break;
                case GET_PARSER:
                    if (PARSER == null) {
                        synchronized (MemoryReport.class) {
                            if (PARSER == null) {
                                PARSER = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                default:
                    throw new UnsupportedOperationException();
            }
            return DEFAULT_INSTANCE;
        }

        /**
         * Builder seeded from MemoryReport's default instance.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<MemoryReport, MemoryReport.Builder> implements MemoryReportOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }
        }

        // Default entry used to read and write the native info map (field 16).
        private static final class MapDefaults {
            /**
             * Describes map entries with uint32 keys and AppReport values. Key 0 and AppReport's
             * default instance are the values an entry takes when its key or value is left out.
             */
            static final com.google.protobuf.MapEntryLite<Integer, AppReport> DEFAULT_ENTRY = com.google.protobuf.MapEntryLite.newDefaultInstance(WireFormat.FieldType.UINT32, 0, WireFormat.FieldType.MESSAGE,
                    AppReport.getDefaultInstance());
        }
    }

    /**
     * Architecture numbers used by MemoryReport.arch_: ARM32 0, which is the default and is not
     * written, then ARM64 1, X86 2, X86_64 3, RISCV64 4 and UNRECOGNIZED -1.
     */
    public enum Arch implements com.google.protobuf.Internal.EnumLite {
        ARM32(0),
        ARM64(1),
        X86(2),
        X86_64(3),
        RISCV64(4),
        UNRECOGNIZED(-1);

        private static final com.google.protobuf.Internal.EnumLiteMap<Arch> internalValueMap = new com.google.protobuf.Internal.EnumLiteMap<Arch>() {
                @Override
                public Arch findValueByNumber(int number) {
                    for (Arch v : values()) {
                        if (v.value == number) {
                            return v;
                        }
                    }
                    return null;
                }
            };
        private final int value;

        Arch(int value) {
            this.value = value;
        }

        @Override
        public final int getNumber() {
            return value;
        }
    }
}
