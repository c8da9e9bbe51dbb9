package com.valdanor.pinduoduo.arch.foundation.internal.util;

import android.util.Pair;
import android.util.SparseArray;

import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import okio.Buffer;

/**
 * Parses an APK as a ZIP, finds the APK Signing Block just before the Central Directory, and
 * collects its id-value pairs. All multi-byte fields are read little-endian.
 */
public class ZipUtil {
  private static final int UINT16_MAX_VALUE = 65535;

  /**
   * Returns the offset right after the fixed part of the End of Central Directory (EOCD) record
   * together with a comment size, or null if no EOCD record is found in the buffer.
   */
  private static Pair<Integer, Integer> findCommentOffsetAndSize(ByteBuffer buffer) {
    final int capacity = buffer.capacity();
    if (capacity < ZIP_EOCD_REC_MIN_SIZE) {
      return null;
    }

    // buffer.capacity() - ZIP_EOCD_REC_MIN_SIZE.
    final int MAX_COMMENT_SIZE = capacity - ZIP_EOCD_REC_MIN_SIZE;

    // The EOCD comment length is a 16-bit field, so no comment can exceed 65535 bytes even in a
    // larger buffer.
    final int maxCommentSize = Math.min(MAX_COMMENT_SIZE, UINT16_MAX_VALUE);

    // Step 1: Take the last 2 bytes of the buffer as the comment length.
    final int commentSizeFieldOffset = capacity - 2;
    final int commentSize = getUnsignedInt16(buffer, commentSizeFieldOffset);
    // Fast path: a nonzero length must fit before the fixed record; zero falls through to the
    // scan.
    if (commentSize > 0 && commentSize <= maxCommentSize) {
      // Step 1.1: Check for the EOCD at the offset implied by that length.
      final int eocdOffset = capacity - commentSize - ZIP_EOCD_REC_MIN_SIZE;
      if (eocdOffset >= 0 && buffer.getInt(eocdOffset) == ZIP_EOCD_REC_SIG
          && getUnsignedInt16(buffer, eocdOffset + ZIP_EOCD_COMMENT_LENGTH_FIELD_OFFSET) == commentSize) {
        // This path returns commentSize - 2 while the scan returns the full length; callers here
        // use only the offset.
        return Pair.create(eocdOffset + ZIP_EOCD_REC_MIN_SIZE, commentSize - 2);
      }
    }

    // Step 2: Search for the eocd signature from the end
    for (int s = 0; s <= maxCommentSize; s++) {
      // With a 100-byte buffer, MAX_COMMENT_SIZE is 78, so s = 0 checks offset 78 and s = 78
      // checks offset 0.
      int eocdOffset = MAX_COMMENT_SIZE - s;
      final int eocdSig = buffer.getInt(eocdOffset);
      if (eocdSig != ZIP_EOCD_REC_SIG) {
        continue;
      }
      // No more bytes expected after comment
      final int actualCommentSize = getUnsignedInt16(buffer, eocdOffset + ZIP_EOCD_COMMENT_LENGTH_FIELD_OFFSET);
      // check the comment size is matched with the real comment
      if (actualCommentSize == s) {
        // Requiring the stored length to equal s rejects signature bytes that merely appear inside
        // a comment.
        return Pair.create(eocdOffset + ZIP_EOCD_REC_MIN_SIZE, actualCommentSize);
      }
    }
    return null;
  }

  private static int getUnsignedInt16(ByteBuffer buffer, int offset) {
    // Masking turns the sign-extended short into 0..65535.
    return buffer.getShort(offset) & 0xffff;
  }

  private static long getUnsignedInt(ByteBuffer buffer, int offset) {
    // Masking keeps 32-bit ZIP offsets and sizes above 2^31 positive.
    return buffer.getInt(offset) & 0xffffffffL;
  }

  /**
   * @param filepath apk.
   * @return SparseArray custom id and bytes.
   */
  public static SparseArray<Buffer> findCustomIdsInSignatureV2(String filepath) throws IOException {
    // The file is closed in the finally block on every path, including thrown IOExceptions.
    RandomAccessFile file = new RandomAccessFile(filepath, "r");
    try {
      Pair<Integer, ByteBuffer> eocdAndOffsetInFile = findEocdAndOffset(file);
      // The position marks the EOCD start inside the buffer; getCentralDirOffset reads its fields
      // relative to it.
      eocdAndOffsetInFile.second.position(UnboxGuard.intValue(eocdAndOffsetInFile.first));
      // Converts the buffer-relative EOCD offset to a file offset; the buffer holds the last
      // capacity() bytes of the file.
      int eocdOffset = UnboxGuard.intValue(eocdAndOffsetInFile.first)
          + (int) (file.length() - eocdAndOffsetInFile.second.capacity());
      long cdStartOffset = getCentralDirOffset(eocdAndOffsetInFile.second, eocdOffset);

      // The signing block needs at least its 8-byte leading size plus the 24-byte footer, hence
      // 32.
      if (cdStartOffset < APK_SIG_BLOCK_MIN_SIZE) {
        throw new IOException(
            "APK too small for APK Signing Block. ZIP Central Directory offset: " + cdStartOffset);
      }
      // Read the magic and offset in file from the high end of the block.
      ByteBuffer footer = ByteBuffer.allocate(24);
      footer.order(ByteOrder.LITTLE_ENDIAN);
      file.seek(cdStartOffset - footer.capacity());
      file.readFully(footer.array(), footer.arrayOffset(), footer.capacity());

      if ((footer.getLong(8) != APK_SIG_BLOCK_MAGIC_LO)
          || (footer.getLong(16) != APK_SIG_BLOCK_MAGIC_HI)) {
        throw new IOException("No APK Signing Block before ZIP Central Directory");
      }
      // Read and compare size fields
      long apkSigBlockSizeInFooter = footer.getLong(0);
      // The footer size counts everything after the leading size field, so it must hold at least
      // the footer, and adding 8 must still fit in an int.
      if ((apkSigBlockSizeInFooter < footer.capacity())
          || (apkSigBlockSizeInFooter > Integer.MAX_VALUE - 8)) {
        throw new IOException(
            "APK Signing Block size out of range: " + apkSigBlockSizeInFooter);
      }

      // Adds the 8-byte leading size field, which the stored size excludes.
      int totalSize = (int) (apkSigBlockSizeInFooter + 8);
      long apkSigBlockOffset = cdStartOffset - totalSize;
      if (apkSigBlockOffset < 0) {
        throw new IOException(
            "APK Signing Block offset out of range: " + apkSigBlockOffset);
      }
      ByteBuffer apkSignV2Block = ByteBuffer.allocate(totalSize);
      apkSignV2Block.order(ByteOrder.LITTLE_ENDIAN);
      file.seek(apkSigBlockOffset);
      file.readFully(apkSignV2Block.array(), apkSignV2Block.arrayOffset(), apkSignV2Block.capacity());
      // Relative read at position 0 consumes the leading size, leaving the entries next.
      long apkSigBlockSizeInHeader = apkSignV2Block.getLong();
      if (apkSigBlockSizeInHeader != apkSigBlockSizeInFooter) {
        throw new IOException("APK Signing Block sizes in header and footer do not match: "
            + apkSigBlockSizeInHeader + " vs " + apkSigBlockSizeInFooter);
      }

      // Drops the footer so the loop sees only the length-prefixed entries.
      apkSignV2Block.limit(apkSignV2Block.limit() - footer.capacity() /* footer */);
      int index = 0;
      SparseArray<Buffer> map = new SparseArray<>();
      while (apkSignV2Block.hasRemaining()) {
        index++;
        if (apkSignV2Block.remaining() < 8) {
          throw new IOException(
              "Insufficient data to read size of APK Signing Block entry #" + index);
        }
        long lenLong = apkSignV2Block.getLong();
        // Each entry holds at least the 4-byte id.
        if ((lenLong < 4) || (lenLong > Integer.MAX_VALUE)) {
          throw new IOException(
              "APK Signing Block entry #" + index + " size out of range: " + lenLong);
        }
        int len = (int) lenLong;
        // Computed before reading the id so the jump to the next entry ignores how much of the
        // value was consumed.
        int nextServiceOff = apkSignV2Block.position() + len;
        if (len > apkSignV2Block.remaining()) {
          throw new IOException("APK Signing Block entry #" + index
              + " size out of range: " + len + ", available: " + apkSignV2Block.remaining());
        }
        int id = apkSignV2Block.getInt();
        // The V2 signature entry itself is skipped; all other ids are returned. A repeated id
        // keeps the last value.
        if (id != APK_SIGNATURE_SCHEME_V2_BLOCK_ID) {
          Buffer value = new Buffer();
          // copy the entry value that follows the id
          value.write(apkSignV2Block.array(), apkSignV2Block.position(), len - 4 /*length of the id*/);
          map.put(id, value);
        }
        // Jumps past the whole entry whether or not it was copied.
        apkSignV2Block.position(nextServiceOff);
      }
      return map;
    } finally {
      file.close();
    }
  }

  private static Pair<Integer, ByteBuffer> findEocdAndOffset(RandomAccessFile file) throws IOException {
    // Data is little endian by default.
    long fileSize = file.length(); // 文件总字节数
    if (fileSize < ZIP_EOCD_REC_MIN_SIZE) {
      throw new IOException("File is too short: " + fileSize);
    }

    // Bytes available for a comment before the fixed EOCD record.
    long comment16KBReadStartOffset = fileSize - ZIP_EOCD_REC_MIN_SIZE;
    long comment16KBMaxByteCount =
        Math.min(comment16KBReadStartOffset, UINT16_MAX_VALUE);

    // Reads up to 22 + 65535 bytes from the tail, or the whole file if shorter, so any valid EOCD
    // is covered.
    ByteBuffer eocdAndComment = ByteBuffer.allocate(
        (int) (ZIP_EOCD_REC_MIN_SIZE + comment16KBMaxByteCount));
    eocdAndComment.order(ByteOrder.LITTLE_ENDIAN);

    file.seek(fileSize - eocdAndComment.capacity());
    file.readFully(eocdAndComment.array(), eocdAndComment.arrayOffset(), eocdAndComment.capacity());
    Pair<Integer, Integer> result = findCommentOffsetAndSize(eocdAndComment);

    if (result != null) {
      // result.first is offset of comment
      // eocd = comment offset - EOCD length
      return Pair.create(UnboxGuard.intValue(result.first) - ZIP_EOCD_REC_MIN_SIZE, eocdAndComment);
    }
    throw new IOException("ZIP End of Central Directory record not found");
  }

  /**
   * Returns the offset of zip Central Directory.
   */
  private static long getCentralDirOffset(ByteBuffer eocd, int eocdOffset)
      throws IOException {
    // Look up the offset of ZIP Central Directory.
    long cdStartOffset = getUnsignedInt(eocd,
        eocd.position() + ZIP_EOCD_CENTRAL_DIR_OFFSET_FIELD_OFFSET);

    // Check that the size and the offset of ZIP Central Directory are reasonable.
    if (cdStartOffset > eocdOffset) {
      throw new IOException("ZIP Central Directory offset out of range: " + cdStartOffset
          + ". ZIP End of Central Directory offset: "
          + eocdOffset);
    }
    long cdSizeBytes = getUnsignedInt(eocd, eocd.position() + ZIP_EOCD_CENTRAL_DIR_SIZE_FIELD_OFFSET);
    if (cdSizeBytes + cdStartOffset != eocdOffset) {
      throw new IOException(
          "ZIP Central Directory is not immediately followed by End of Central Directory");
    }
    return cdStartOffset;
  }

  private static final int ZIP_EOCD_REC_MIN_SIZE = 22;
  private static final int APK_SIG_BLOCK_MIN_SIZE = 32;

  private static final int ZIP_EOCD_REC_SIG = 0x06054b50;

  private static final int ZIP_EOCD_CENTRAL_DIR_SIZE_FIELD_OFFSET = 12;
  private static final int ZIP_EOCD_CENTRAL_DIR_OFFSET_FIELD_OFFSET = 16;
  private static final int ZIP_EOCD_COMMENT_LENGTH_FIELD_OFFSET = 20;
  private static final long APK_SIG_BLOCK_MAGIC_LO = 0x20676953204b5041L;
  private static final long APK_SIG_BLOCK_MAGIC_HI = 0x3234206b636f6c42L;

  private static final int APK_SIGNATURE_SCHEME_V2_BLOCK_ID = 0x7109871a;
}
