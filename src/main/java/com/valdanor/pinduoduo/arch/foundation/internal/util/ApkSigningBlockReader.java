/*
 * Reads an APK's signing block. It locates the ZIP end-of-central-directory record in the file's
 * last bytes, takes the central directory offset from that record, and reads the block that must
 * sit just before that offset. readEocdBuffer and findEocdRecord locate the record, and
 * readCentralDirOffset validates it. readSigningBlocks then parses the block's length-prefixed
 * ID/value entries into a SparseArray keyed by ID. A malformed length, offset or size throws
 * IOException, and the file is closed on every path.
 */
package com.valdanor.pinduoduo.arch.foundation.internal.util;

import android.util.Pair;
import android.util.SparseArray;

import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ApkSigningBlockReader {
  public static SparseArray<okio.Buffer> readSigningBlocks(String fileName) throws IOException {
    RandomAccessFile f  = new RandomAccessFile(fileName, "r");
    try {
      // first is the record's start index within the tail buffer; positioning the buffer there
      // lets readCentralDirOffset read fields relative to position().
      Pair<Integer, ByteBuffer> eocdInfo = readEocdBuffer(f);
      ((Buffer) eocdInfo.second).position(UnboxGuard.unbox(eocdInfo.first));

      // Adds the tail's start in the file to turn a buffer index into a file offset. A
      // 100,000-byte file gives a 65,557-byte tail starting at 34,443, so a record at index 65,535
      // lies at file offset 99,978.
      long cd_offset = readCentralDirOffset(eocdInfo.second,
          (int) (UnboxGuard.unbox(eocdInfo.first) + (f.length() - eocdInfo.second.capacity())));

      // Below 32 there is no room for the block's leading 8-byte size plus its 24-byte footer.
      if (cd_offset < 32L) {
        throw new IOException("APK too small for APK Signing Block. ZIP Central Directory offset: "
            + cd_offset);
      }

      // The footer is the last 24 bytes before the central directory: an 8-byte size followed by
      // two fixed 8-byte values, all little-endian.
      ByteBuffer footer = ByteBuffer.allocate(24);
      footer.order(ByteOrder.LITTLE_ENDIAN);
      f.seek(cd_offset - footer.capacity());
      f.readFully(footer.array(), footer.arrayOffset(), footer.capacity());
      if ((footer.getLong(8) != 2334950737559900225L)
          || (footer.getLong(16) != 3617552046287187010L)) {
        throw new IOException("No APK Signing Block before ZIP Central Directory");
      }

      // size counts everything after the leading size field, footer included, so it can't be under
      // 24. The upper bound keeps size + 8 a valid array length.
      long size = footer.getLong(0);
      if ((size < footer.capacity()) || (size > Integer.MAX_VALUE - 8)) {
        throw new IOException("APK Signing Block size out of range: " + size);
      }

      // The block begins 8 bytes before its counted size; with cd_offset 5,000 and size 1,000 it
      // starts at 3,992.
      long apk_sig_block_offset = cd_offset - (size + 8);
      if (apk_sig_block_offset < 0) {
        throw new IOException(
            "APK Signing Block offset out of range: " + apk_sig_block_offset);
      }

      ByteBuffer sig = ByteBuffer.allocate((int)(size + 8));
      sig.order(ByteOrder.LITTLE_ENDIAN);
      f.seek(apk_sig_block_offset);
      f.readFully(sig.array(), sig.arrayOffset(), sig.capacity());

      // This read moves past the leading size field, so entry parsing starts at position 8.
      long size_first = sig.getLong();
      if (size_first != size) {
        throw new IOException(
            "APK Signing Block sizes in header and footer do not match: "
                + size_first
                + " vs "
                + size);
      }

      // Dropping the 24-byte footer from the limit leaves only the entries; a 1,008-byte buffer is
      // limited to 984. Calling through java.nio.Buffer binds to the methods Buffer declares, not
      // the covariant ByteBuffer overrides that older runtimes lack.
      int payloadBlockSize = sig.limit() - footer.capacity();
      ((Buffer) sig).limit(payloadBlockSize);

      int entry_count = 0;
      SparseArray<okio.Buffer> blockMap = new SparseArray<>();
      while (sig.hasRemaining()) {
        entry_count++;
        if (sig.remaining() < 8) {
          throw new IOException(
              "Insufficient data to read size of APK Signing Block entry #"
                  + entry_count);
        }
        // Each entry starts with an 8-byte length covering its 4-byte ID and its value; a length
        // under 4 could not hold the ID.
        long lenLong = sig.getLong();
        if ((lenLong < 4) || (lenLong > Integer.MAX_VALUE)) {
          throw new IOException(
              "APK Signing Block entry #" + entry_count + " size out of range: " + lenLong);
        }
        int len = (int) lenLong;
        // Computed before the ID is read, so the jump at the loop's end lands on the next entry
        // whether or not the value was copied.
        int nextEntryPos = sig.position() + len;
        if (len > sig.remaining()) {
          throw new IOException(
              "APK Signing Block entry #"
                  + entry_count
                  + " size out of range: "
                  + len
                  + ", available: "
                  + sig.remaining());
        }
        int id = sig.getInt();
        // Entries with this one ID are dropped. Any other entry's len - 4 value bytes after the ID
        // are copied out, and a repeated ID replaces the earlier value in the SparseArray.
        if (id != 1896449818) {
          okio.Buffer value = new okio.Buffer();
          value.write(sig.array(), sig.position(), len - 4);
          blockMap.put(id, value);
        }

        ((Buffer) sig).position(nextEntryPos);
      }

      return blockMap;
    } finally {
      f.close();
    }
  }

  /**
   * Returns the buffer index just past the fixed 22-byte record paired with a comment length, or
   * null. Only the last 22 + 65535 bytes can hold the record, since the comment length is 16 bits.
   */
  private static Pair<Integer, Integer> findEocdRecord(ByteBuffer buff) {
    final int eocdSize = 22;
    int bufferSize = buff.capacity();
    if (bufferSize < eocdSize) return null;
    int scanMax = Math.min(bufferSize - eocdSize, 65535);
    // Fast path: takes the last two bytes as a guessed comment length, then checks that a record
    // with a matching comment-length field sits where that guess puts it.
    int eocdCommentSize = readUint16(buff, bufferSize - 2);
    // maybe this eocd is correct
    if ((eocdCommentSize > 0) && (eocdCommentSize <= scanMax)) {
      int eocdOffset = bufferSize - eocdSize - eocdCommentSize;
      if ((eocdOffset >= 0) && (buff.getInt(eocdOffset) == 0x06054b50)) {
        int commentSize = readUint16(buff, eocdOffset+20);
        if (commentSize == eocdCommentSize) {
          return Pair.create(eocdOffset + eocdSize, commentSize - 2);
        }
      }
    }
    // Otherwise tries each comment length i from 0 upwards, scanning backwards. A signature match
    // counts only if the record's own comment-length field equals i, which rejects matching bytes
    // inside a comment; a 10-byte comment matches at bufferSize - 32.
    for (int i = 0; i <= scanMax; i++) {
      int offset = bufferSize - eocdSize - i;
      if (buff.getInt(offset) == 0x06054b50) {
        int commentSize = readUint16(buff, offset + 20);
        if (commentSize == i) {
          return Pair.create(offset + eocdSize, commentSize);
        }
      }
    }
    return null;
  }

  private static int readUint16(ByteBuffer buff, int offset) {
    // The mask reads the field as unsigned, so a stored 0xFFFF is 65535, not -1.
    return buff.getShort(offset) & 0xFFFF;
  }

  private static long readUint32(ByteBuffer buff, int offset) {
    // The mask keeps offsets and sizes above 2^31 positive in the long.
    return (buff.getInt(offset) & 0xFFFFFFFFL);
  }

  private static Pair<Integer, ByteBuffer> readEocdBuffer(RandomAccessFile f) throws IOException {
    final int eocdSize = 22;
    long fileLen = f.length();
    if (fileLen < eocdSize) {
      throw new IOException("File is too short: " + fileLen);
    }
    // Reads the record plus the longest possible comment; a shorter file is read whole.
    long readBytes = Math.min(fileLen, eocdSize + 65535);
    ByteBuffer tail = ByteBuffer.allocate((int) readBytes);
    tail.order(ByteOrder.LITTLE_ENDIAN);
    f.seek(fileLen - tail.capacity());
    f.readFully(tail.array(), tail.arrayOffset(), tail.capacity());
    Pair<Integer, Integer> eocdPositions = findEocdRecord(tail);
    if (eocdPositions == null) {
      throw new IOException("ZIP End of Central Directory record not found");
    }
    // Steps back from the index past the record to the record's start.
    return Pair.create(UnboxGuard.unbox(eocdPositions.first) - eocdSize, tail);
  }

  /**
   * Reads the directory offset at +16 and its size at +12 from the record at eocd.position();
   * eocdOffset is the record's offset in the file.
   */
  private static long readCentralDirOffset(ByteBuffer eocd, int eocdOffset) throws IOException {
    final int startPos = eocd.position();
    long cdOffset = readUint32(eocd, startPos + 16);
    if (cdOffset > eocdOffset) {
      throw new IOException(
          "ZIP Central Directory offset out of range: "
              + cdOffset
              + ". ZIP End of Central Directory offset: "
              + eocdOffset);
    }
    long cdSize = readUint32(eocd, startPos + 12);
    // The directory must end exactly where the record begins: offset 90,000 with size 9,978 fits a
    // record at 99,978.
    if (cdOffset + cdSize != eocdOffset) {
      throw new IOException(
          "ZIP Central Directory is not immediately followed by End of"
              + " Central Directory");
    }
    return cdOffset;
  }
}
