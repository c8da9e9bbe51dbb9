/*
 * Parses a component's .manifest text file into the set of lines listed after its KEEP: marker.
 * The file must start with a PDD_MANIFEST line and a VERSION: line before any body is read. Every
 * read failure is turned into an error report carrying a reason key and file diagnostics, and
 * readKeepSet converts that failure into an empty set.
 */
package com.valdanor.pinduoduo.arch.vita.fs.manifest;

import com.melvetor.android.common.util.IoUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ManifestReader {
    /**
     * Never returns null: a null file or a failed parse both yield an empty set, so callers cannot
     * tell a broken manifest from one with no keep entries.
     */
    public static Set<String> readKeepSet(File file, String compId, String compVersion) {
        if (file == null) {
            Logger.w("Vita.ManifestReader", "read .manifest's keep, but manifestFile is null!");
            return new HashSet(0);
        }
        Set<String> parseManifest = parseManifest(file, compId, compVersion);
        if (parseManifest == null) {
            return new HashSet(0);
        }
        return parseManifest;
    }

    /**
     * The reason is a short code ("FL" or "VL") that the catch block appends to the reported error
     * key.
     */
    private static ManifestException createManifestException(String message, String reason) {
        ManifestException manifestException = new ManifestException(message);
        manifestException.reason = reason;
        return manifestException;
    }

    /**
     * Collects every line after the "KEEP:" marker. Returns null (after reporting) if the
     * manifest cannot be read or its header is invalid.
     */
    private static Set<String> parseManifest(File file, String compId, String compVersion) {
        // These locals are declared outside the try so the catch block can report how far parsing
        // got before it failed.
        BufferedReader bufferedReader = null;
        String versionLine = null;
        Logger.i("Vita.ManifestReader", "read .manifest's keep, compId: %s, compVer: %s, manifestFile: %s", compId, compVersion, file);
        Set<String> set = null;
        String firstLine = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            firstLine = bufferedReader.readLine();
            // The first line must equal PDD_MANIFEST after trimming; a missing or different first
            // line is reported with the "FL" reason.
            if (firstLine == null || !"PDD_MANIFEST".equals(firstLine.trim())) {
                Logger.e("Vita.ManifestReader", "read .manifest's keep, but first line: %s", firstLine);
                throw createManifestException("invalid first line of manifest", "FL");
            }
            versionLine = bufferedReader.readLine();
            // Only the VERSION: prefix is checked; the version text after it is not compared with
            // compVersion.
            if (versionLine == null || !versionLine.trim().startsWith("VERSION:")) {
                Logger.e("Vita.ManifestReader", "read .manifest's keep, but version line: %s", versionLine);
                throw createManifestException("invalid version line of manifest", "VL");
            }
            // The set is created only after both header lines pass, so a non-null set in the catch
            // block means the failure happened while reading the body.
            set = new HashSet<>();
            String readLine = bufferedReader.readLine();
            boolean inKeepSection = false;
            while (true) {
                if (readLine == null) {
                    break;
                } else if (!inKeepSection && "KEEP:".equals(readLine.trim())) {
                    inKeepSection = true;
                } else if (inKeepSection) {
                    // Entries are stored untrimmed, so surrounding whitespace is kept; blank lines
                    // become empty-string entries, and duplicate lines collapse into one.
                    set.add(readLine);
                }
                readLine = bufferedReader.readLine();
            }
            Logger.i("Vita.ManifestReader", "read .manifest's keep success, file size: %s", Integer.valueOf(set.size()));
            return set;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("invalidManifest");
            // FileNotFoundException extends IOException, so it must be tested first. A missing
            // file reports "invalidManifestWithFNFE", a bad header reports
            // "invalidManifestWithFL", and an unlisted runtime exception reports plain
            // "invalidManifest".
            if (e instanceof FileNotFoundException) {
                sb.append("WithFNFE");
            } else if (e instanceof SecurityException) {
                sb.append("WithSE");
            } else {
                if (e instanceof IOException) {
                    sb.append("WithIOE");
                } else {
                    if (e instanceof ManifestException) {
                        ManifestException manifestException = (ManifestException) e;
                        sb.append("With");
                        sb.append(manifestException.reason);
                    }
                }
            }
            // Diagnostics include both header lines and any partial body, plus the file's
            // existence, type, readability, timestamp and length at the moment of failure.
            HashMap hashMap = new HashMap();
            NullSafeOps.safeMapPut(hashMap, "first_line", firstLine);
            NullSafeOps.safeMapPut(hashMap, "version_line", versionLine);
            String retContent = null;
            if (set != null) {
                retContent = set.toString();
            }
            NullSafeOps.safeMapPut(hashMap, "ret_content", retContent);
            NullSafeOps.safeMapPut(hashMap, "manifest_file", file.toString());
            NullSafeOps.safeMapPut(hashMap, "comp_version", compVersion);
            NullSafeOps.safeMapPut(hashMap, "exception", e.toString());
            NullSafeOps.safeMapPut(hashMap, "file_exists", String.valueOf(NullSafeOps.safeFileExists(file)));
            NullSafeOps.safeMapPut(hashMap, "is_file", String.valueOf(file.isFile()));
            NullSafeOps.safeMapPut(hashMap, "can_read", String.valueOf(file.canRead()));
            NullSafeOps.safeMapPut(hashMap, "last_modified", String.valueOf(file.lastModified()));
            NullSafeOps.safeMapPut(hashMap, "file_length", String.valueOf(file.length()));
            VitaContext.getErrorReporter().onCompUnexpected(compId, sb.toString(), hashMap);
            Logger.e("Vita.ManifestReader", "fail to read .manifest's keep: ", e);
            return null;
        } finally {
            // Runs after both the successful return and the failure return, so the reader is
            // closed on both paths.
            IoUtils.closeQuietly(bufferedReader);
        }
    }

    public static class ManifestException extends Exception {
        public String reason;
        public String source;
        public String stage;

        public ManifestException(String message) {
            super(message);
        }
    }
}
