package com.valdanor.pinduoduo.arch.foundation.internal.util;

import android.util.SparseArray;

import com.valdanor.pinduoduo.arch.foundation.internal.signing.SignatureEntry;

import java.io.IOException;

import okio.Buffer;

/**
 * The custom entries of an APK's Signing Block, by id.
 */
public class SignatureReader {

    public static SparseArray<SignatureEntry> read(String apkPath) throws IOException {
        SparseArray<Buffer> blocks = ApkSigningBlockReader.readSigningBlocks(apkPath);
        SparseArray<SignatureEntry> entries = new SparseArray<>(blocks.size());
        for (int i = 0; i < blocks.size(); i++) {
            entries.put(blocks.keyAt(i), new SignatureEntry(blocks.valueAt(i)));
        }
        return entries;
    }
}
