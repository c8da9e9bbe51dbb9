/*
 * Defines the single extract(source, target) step that unpacks resources into a target folder, and
 * offers five shared implementations chosen by how the source is packed. emptyExtractor always
 * throws, and fileExtractor copies recursively through FileUtils.copyAssetsRecursively. The three
 * asset variants open the source as an application asset and pass the stream to a stream
 * decompressor, a ZipInputStream unzip or a Brotli zip extractor.
 */
package com.valdanor.pinduoduo.arch.vita.patch;

import android.app.PddActivityThread;

import com.valdanor.pinduoduo.arch.vita.utils.FileUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

import xmg.mobilebase.brotli.BrotliZipExtractor;
import xmg.mobilebase.decompress.StreamDecompressor;

/**
 * 安装资源解压接口
 */
public interface Extractor {

    /**
     * A fallback that fails on every call, so a caller using it gets an exception rather than an
     * empty target.
     */
    Extractor emptyExtractor = new Extractor() {
        @Override
        public void extract(String source, String target) throws Exception {
            throw new Exception("empty extractor");
        }
    };

    Extractor fileExtractor = new Extractor() {
        @Override
        public void extract(String source, String target) throws IOException {
            FileUtils.copyAssetsRecursively(source, target);
        }
    };

    /**
     * The asset stream is closed in finally, even when opening or decompressing throws; the zip
     * and Brotli variants below do the same.
     */
    Extractor assetExtractor = new Extractor() {
        @Override
        public void extract(String assetFileName, String target) throws IOException {
            InputStream inputStream = null;
            try {
                inputStream = PddActivityThread.currentApplication().getApplicationContext().getAssets().open(assetFileName);
                StreamDecompressor.decompress(inputStream, target);
            } finally {
                VitaUtils.closeQuietly(inputStream);
            }
        }
    };

    Extractor zipAssetExtractor = new Extractor() {
        @Override
        public void extract(String assetZipFileName, String target) throws IOException {
            ZipInputStream input = null;
            try {
                // ZipInputStream wraps the asset stream, so closing it closes the asset as well.
                input = new ZipInputStream(PddActivityThread.currentApplication().getApplicationContext().getAssets().open(assetZipFileName));
                VitaUtils.unzip(input, target);
            } finally {
                VitaUtils.closeQuietly(input);
            }
        }
    };

    Extractor brotliAssetExtractor = new Extractor() {
        @Override
        public void extract(String assetFileName, String target) throws IOException {
            InputStream inputStream = null;
            try {
                inputStream = PddActivityThread.currentApplication().getApplicationContext().getAssets().open(assetFileName);
                BrotliZipExtractor.extractAll(inputStream, target);
            } finally {
                VitaUtils.closeQuietly(inputStream);
            }
        }
    };

    /**
     * 将source中内容解压至target文件夹
     *
     * @param source 代表文件名或文件夹路径
     * @param target 指定输出文件夹
     * @throws Exception 抛出异常
     */
    void extract(String source, String target) throws Exception;
}
