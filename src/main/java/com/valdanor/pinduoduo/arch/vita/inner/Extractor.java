/*
 * Opens a named file from the app's assets and hands the stream, together with a target path, to a
 * format-specific routine, with one strategy each for 7z, zip and brotli plus an EMPTY one. The
 * caller picks the constant that matches the asset's format. Each strategy closes its stream in a
 * finally block, so the asset is released even when opening or extraction throws.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.content.res.AssetManager;

import com.valdanor.pinduoduo.arch.foundation.util.IOUtils;
import com.valdanor.pinduoduo.arch.vita.VitaManagerImpl;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.brotli.b_2;
import com.valdanor.pinduoduo.n.a_2;

import java.io.InputStream;
import java.util.zip.ZipInputStream;

public interface Extractor {
    /**
     * Throws on every call, so extracting through a strategy that was never chosen fails loudly
     * and never silently does nothing.
     */
    Extractor EMPTY = new Extractor() {
        @Override
        public void extract(String fileName, String targetPath) throws Exception {
            throw new Exception("empty extractor");
        }
    };
    Extractor sevenZExtractor = new Extractor() {
        @Override
        public void extract(String fileName, String targetPath) throws Exception {
            InputStream is7z = null;
            try {
                AssetManager assetManager = VitaManagerImpl.getContext().getAssets();
                is7z = assetManager.open(fileName);
                // Passes the raw asset stream and the target path to a_2.a unchanged.
                a_2.a(is7z, targetPath);
            } finally {
                IOUtils.closeQuietly(is7z);
            }
        }
    };
    Extractor zipExtractor = new Extractor() {
        @Override
        public void extract(String fileName, String targetPath) throws Exception {
            ZipInputStream inputStream = null;
            try {
                AssetManager assetManager = VitaManagerImpl.getContext().getAssets();
                // The asset stream is wrapped in a ZipInputStream so that VitaUtils.unZip can read
                // entries one after another and write them under targetPath.
                inputStream = new ZipInputStream(assetManager.open(fileName));
                VitaUtils.unZip(inputStream, targetPath);
            } finally {
                // Closing the ZipInputStream also closes the asset stream it wraps.
                IOUtils.closeQuietly(inputStream);
            }
        }
    };

    Extractor brotliExtractor = new Extractor() {
        @Override
        public void extract(String fileName, String targetPath) throws Exception {
            InputStream brotli = null;
            try {
                AssetManager assetManager = VitaManagerImpl.getContext().getAssets();
                brotli = assetManager.open(fileName);
                // Passes the raw asset stream and the target path to b_2.a unchanged.
                b_2.a(brotli, targetPath);
            } finally {
                IOUtils.closeQuietly(brotli);
            }

        }
    };

    /**
     * Reads the asset named fileName and extracts it into targetPath, throwing on any failure.
     */
    void extract(String fileName, String targetPath) throws Exception;
}
