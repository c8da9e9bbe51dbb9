package com.android.meco.base.utils;

import android.os.Build;
import android.system.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the meco kernel SDK's file helper (the SDK is not served): the plain file work the
 * kernel core does on its component directories (create, copy, rename, delete, links).
 */
public class FileUtils {

    public static void makeDirs(File dir) throws IOException {
        if (!mkdirs(dir)) {
            throw new IOException("can not create dir " + dir);
        }
    }

    public static void ensureDirectory(File dir) throws IOException {
        makeDirs(dir);
    }

    public static void prepareDirectory(File dir) throws IOException {
        if (dir.exists()) {
            deleteRecursively(dir);
        }
        if (!dir.mkdirs()) {
            throw new IOException("can not create dir " + dir);
        }
    }

    public static boolean createFile(File file) {
        File parent = file.getParentFile();
        if (parent != null) {
            mkdirs(parent);
        }
        try {
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean deleteFile(File file) {
        return file == null || !file.exists() || file.delete();
    }

    public static void deleteQuietly(File file) {
        try {
            deleteRecursively(file);
        } catch (Exception ignored) {
        }
    }

    public static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    public static boolean deleteDirectory(File dir) {
        return deleteRecursively(dir);
    }

    public static boolean deletePath(String path) {
        return path == null || deleteRecursively(new File(path));
    }

    public static boolean rename(String from, String to) {
        File source = new File(from);
        File target = new File(to);
        if (!source.exists()) {
            return false;
        }
        deleteRecursively(target);
        return source.renameTo(target);
    }

    public static void copyFile(File source, File dest) throws IOException {
        File parent = dest.getParentFile();
        if (parent != null) {
            mkdirs(parent);
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
        }
    }

    public static void writeToFile(InputStream in, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            mkdirs(parent);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
    }

    public static String readToString(File file, Charset charset) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), charset);
        }
    }

    /**
     * Links link to target; false when the platform can't make links (below API 21) or fails.
     */
    public static boolean createSymlink(File target, File link) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        try {
            Os.symlink(target.getAbsolutePath(), link.getAbsolutePath());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean createSoftLink(File target, File link) {
        return createSymlink(target, link);
    }

    private static boolean mkdirs(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
