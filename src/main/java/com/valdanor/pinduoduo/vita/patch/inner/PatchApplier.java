/*
 * Rebuilds a new version of a folder from an old folder and a patch archive, which may be 7z, zip
 * or Brotli-zip and may be AES-encrypted. Each public apply method opens the archive three times
 * through openInput and advances the three entry streams in lockstep. Each entry goes to
 * patchEntry: ".diff" entries are patched against a source file, and other entries are copied out
 * through writeToFile. After each entry, recordMd5Pack may load the md5 manifest that later
 * patchEntry calls use to skip files that already match. The fields entryName and sourceLength
 * carry the current entry's details into the exceptions thrown on failure.
 */
package com.valdanor.pinduoduo.vita.patch.inner;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.vita.patch.callback.PatchCallback;
import com.valdanor.pinduoduo.vita.patch.exception.PatchException;
import com.valdanor.pinduoduo.vita.patch.exception.ZipFormatException;
import com.valdanor.pinduoduo.vita.patch.exception.ZipReadException;
import com.valdanor.pinduoduo.vita.patch.exception.ZipVerifyException;
import com.valdanor.pinduoduo.vita.patch.util.Md5Calculator;
import com.valdanor.pinduoduo.vita.patch.util.Md5Utils;
import com.valdanor.pinduoduo.vita.patch.util.PatchUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.tukaani.xz.CorruptedInputException;

import xmg.mobilebase.brotli.BrotliZipInputStream;
import xmg.mobilebase.brotli.ZipEntryInfo;
import xmg.mobilebase.sevenz.SevenZEntry;
import xmg.mobilebase.sevenz.SevenZInputStream;
import xmg.mobilebase.util.file.FileUtils;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

public class PatchApplier {

    private static final String TAG = "Vita.Patcher";
    /**
     * Supplies the real AES key for encrypted archives, derived from the caller's normalSecureKey.
     */
    private final VitaCipher cipher;
    private PatchCallback listener;
    /**
     * Length of the source file for the latest ".diff" entry, set to 0 when that file is missing
     * and reported on failure; it is not reset between entries or calls, so it may hold a value
     * from an earlier entry.
     */
    private long sourceLength = -1L;
    /**
     * Name of the entry being processed, kept so the catch blocks can attach it to the exceptions
     * they rethrow.
     */
    private String entryName;
    /**
     * Set once an extracted ".md5checker" file parses; until then patchEntry never skips, so the
     * manifest must come earlier in the archive than the diffs it covers.
     */
    private Md5Checker md5Checker = null;
    /**
     * Maps the relative path of each same-name diff target to its md5 pack, or to null when the
     * manifest has none.
     */
    private final Map<String, Md5Checker.Md5Pack> packsByPath = new HashMap<>();

    public PatchApplier(VitaCipher cipher) {
        this.cipher = cipher;
    }

    /**
     * Opens a fresh buffered stream on the archive on every call, so the three streams of an apply
     * method never share a read position. Only reInstallMode 1 adds decryption; any other value
     * returns the plain stream.
     */
    private InputStream openInput(File diff, int reInstallMode, String normalSecureKey) throws PatchException, FileNotFoundException {
        BufferedInputStream bufferedInputStream;
        FilterInputStream in;
        FileInputStream fis = new FileInputStream(diff);
        bufferedInputStream = new BufferedInputStream(fis);
        in = bufferedInputStream;
        //处理加密的组件
        if (reInstallMode == 1) {
            Logger.i(TAG, "handle encrypted component.");
            try {
                long start = System.currentTimeMillis();
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                byte[] sk2 = this.cipher.acquireRealSecureKey(normalSecureKey);
                // A null or empty key is rejected here, but the catch below rewraps it in a new
                // PatchException that carries only its message.
                if (sk2 == null || sk2.length <= 0) {
                    throw new PatchException("Empty normalSecureKey");
                }
                IvParameterSpec iv = new IvParameterSpec(new byte[16]);
                // Only the first 16 bytes of the acquired key are used, which makes this AES-128
                // in CBC mode.
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(sk2, 0, 16), "AES"), iv);
                in = new CipherInputStream(in, cipher);
                // Reports the cipher setup time; an apply method calls openInput three times, so
                // with encryption this fires three times.
                if (listener != null) {
                    listener.onPatchStarted(System.currentTimeMillis() - start);
                }
            } catch (Exception e) {
                // Any failure here, including a bad algorithm or key, closes whichever stream was
                // built so far and surfaces as a PatchException.
                Logger.e(TAG, SafeCalls.formatSafely("buildInput failed, IOException %s", NullSafeOps.safeExceptionMessage(e)), e);
                PatchUtils.closeQuietly(in);
                throw new PatchException(NullSafeOps.safeExceptionMessage(e));
            }
        }
        return in;
    }

    /**
     * Runs after each entry is written. It may replace md5Checker and, for diffs whose old and new
     * names match, record that path's pack. A null file, which patchEntry returns for an
     * already-matching file when the AB flag is off, records nothing.
     */
    private void recordMd5Pack(File file, String entryName) throws IOException {
        if (file == null) {
            return;
        }
        // A manifest that fails to parse leaves any previous md5Checker in place.
        if (file.getName().endsWith(".md5checker")) {
            String md5CheckerStr = Md5Calculator.readFile(file);
            Gson gson = new Gson();
            Md5Checker packs = PatchUtils.fromJson(gson, md5CheckerStr, Md5Checker.class);
            if (packs != null) {
                md5Checker = packs;
            }
        }
        if (entryName.endsWith(".diff")) {
            DiffPath diffPath = new DiffPath(entryName);
            // Only diffs whose source and target names are equal are recorded, keyed as
            // dirName/name, or just the name at top level.
            if (TextUtils.equals(diffPath.firstHalf, diffPath.secondHalf)) {
                String path;
                if (TextUtils.isEmpty(diffPath.dirName)) {
                    path = diffPath.secondHalf;
                } else {
                    path = diffPath.dirName + File.separator + diffPath.secondHalf;
                }
                NullSafeOps.safeMapPut(packsByPath, path, md5Checker == null || md5Checker.md5PackMap == null ? null : (Md5Checker.Md5Pack) NullSafeOps.safeMapGet(md5Checker.md5PackMap, path));
            }
        }
    }

    /**
     * Writes to "<target>.temp" first and moves it over the target only after the copy succeeds,
     * so a failed copy never truncates an existing target.
     */
    private void writeToFile(InputStream in, File newFile) throws IOException {
        if (in == null || newFile == null) {
            throw new IOException("in or newFile is null");
        }
        FileOutputStream out = null;
        String path = NullSafeOps.safeGetFilePath(newFile) + ".temp";
        File newTmpFile = new File(path);
        // A leftover temp file from an earlier run is deleted first; if that delete fails, nothing
        // is written and an IOException is thrown.
        if (!NullSafeOps.safeFileExists(newTmpFile) || SensitiveApiGuard.deleteFile(newTmpFile)) {
            try {
                File file = new File(path);
                if (!NullSafeOps.safeFileExists(file)) {
                    FileUtils.ensureFile(file);
                }
                out = new FileOutputStream(file);
                byte[] buf = new byte[1024];
                int len;
                // Copies in 1 KB chunks until read returns -1; for a ZipInputStream that is the
                // end of the current entry, not of the whole archive.
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
            } finally {
                FileUtils.closeQuietly(out);
            }


            if (NullSafeOps.safeFileExists(newTmpFile)) {
                // A non-empty existing target is deleted before the rename. An empty or missing
                // one is renamed over directly.
                if (NullSafeOps.safeFileExists(newFile) && newFile.length() > 0) {
                    if (!SensitiveApiGuard.deleteFile(newFile) || !newTmpFile.renameTo(newFile)) {
                        throw new IOException("Fail to replace target file");
                    }
                } else if (!newTmpFile.renameTo(newFile)) {
                    throw new IOException("Fail to rename patched temp file");
                }
            } else {
                throw new IOException("Fail to write patched temp file");
            }
        } else {
            throw new IOException("Fail to delete stale temp file");
        }
    }


    /**
     * Turns one archive entry into a file under newDirPath and returns it, or returns null when
     * the AB flag suppresses an already-matching file. The three streams must already sit on the
     * same entry; it reads them but never closes them.
     */
    private File patchEntry(InputStream in, InputStream srcInput, InputStream diffInput,
                            String entryName, String sourceDirPath, String newDirPath, int
            reInstallMode) throws IOException, ZipVerifyException {
        File newFile;
        if (entryName.endsWith(".diff")) {
            DiffPath diffPath = new DiffPath(entryName);

            String newFilePath;
            // A diff entry at the archive root has dirName "", so the target is newDir/secondHalf
            // with no extra separator.
            if (NullSafeOps.safeStringEquals("", diffPath.dirName)) {
                newFilePath = newDirPath + File.separator + diffPath.secondHalf;
            } else {
                newFilePath = newDirPath + File.separator
                        + diffPath.dirName + File.separator + diffPath.secondHalf;
            }
            newFile = new File(newFilePath);
            // The target is resolved and checked before any file is touched, so a crafted name
            // cannot land outside newDirPath.
            ensureInsideFolder(newDirPath, newFile);

            // The existing target is checked against the manifest only when both exist. On a match
            // the patch step is skipped entirely.
            if (md5Checker != null && NullSafeOps.safeFileExists(newFile)) {
                try {
                    // Only a path ending in ".new" is reduced to its folder-relative form; any
                    // other target is looked up by its full path.
                    if (newFilePath.endsWith(".new")) {
                        // md5 packs are keyed by the path relative to the new folder
                        if ("".equals(diffPath.dirName)) {
                            newFilePath = diffPath.secondHalf;
                        } else {
                            newFilePath = diffPath.dirName + File.separator + diffPath.secondHalf;
                        }
                    }

                    Md5Checker.Md5Pack md5Pack = md5Checker.md5PackMap == null ? null : (Md5Checker.Md5Pack) NullSafeOps.safeMapGet(md5Checker.md5PackMap, newFilePath);
                    // Both the byte length and the md5 must match; the length check comes first,
                    // so a size mismatch is decided without hashing the file.
                    if (md5Pack != null && md5Pack.length == newFile.length()
                            && TextUtils.equals(md5Pack.md5, Md5Utils.md5File(newFile))) {
                        // The existing file already matches its md5, so no patch is applied; the AB flag decides whether it is returned
                        boolean defaultVal = true;
                        return AbTest.instance().isFlowControl("ab_vita_patch_skip_old_file_5890", defaultVal) ? newFile : null;
                    }
                } catch (Throwable t) {
                    Logger.e(TAG, "processPatchMemOpt", t);
                }
            }

            // With an empty dirName this builds a doubled separator, which java.io.File collapses
            // to one.
            String srcFilePath = sourceDirPath + File.separator + diffPath.dirName + File.separator + diffPath.firstHalf;
            File srcFile = new File(srcFilePath);
            ensureInsideFolder(sourceDirPath, srcFile);
            // A missing source sets sourceLength to 0 and throws FileNotFoundException, which the
            // apply methods wrap in a ZipReadException.
            if (!NullSafeOps.safeFileExists(srcFile)) {
                sourceLength = 0L;
                throw new FileNotFoundException();
            }
            sourceLength = srcFile.length();


            FileOutputStream out = null;
            FileInputStream oldInput = null;
            try {
                if (!NullSafeOps.safeFileExists(newFile)) {
                    FileUtils.ensureFile(newFile);
                }
                // Opening the output truncates any existing target, so a failed patch leaves it
                // partly written.
                out = new FileOutputStream(newFile);
                oldInput = new FileInputStream(srcFile);

                // The patch library receives the source file, the entry stream and the two sibling
                // archive streams positioned on the same entry, and writes the result to out.
                xmg.mobilebase.patch.PatchApplier.applyPatchToFile(oldInput, in, srcInput, diffInput, out, srcFile);
            } finally {
                PatchUtils.closeQuietly(out);
                PatchUtils.closeQuietly(oldInput);
            }
        } else {
            // Non-diff entries keep their full entry name under newDirPath and are copied byte for
            // byte.
            newFile = new File(newDirPath + File.separator + entryName);
            ensureInsideFolder(newDirPath, newFile);

            writeToFile(in, newFile);
        }
        return newFile;
    }

    /**
     * Canonicalizes both paths so "..", "." and symlinks are resolved. For example, base
     * "/data/new" and file "/data/new/../x" give "/data/x", which does not start with "/data/new/"
     * and is rejected.
     */
    private static void ensureInsideFolder(String baseDirPath, File file) throws IOException {
        String base = new File(baseDirPath + File.separator).getCanonicalPath();
        // The trailing separator keeps a sibling such as "/data/newer/a" from passing as inside
        // "/data/new".
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("entry outside of target folder: " + file.getName());
        }
    }

    public void setListener(PatchCallback patchListener) {
        this.listener = patchListener;
    }

    /**
     * Applies a 7z patch archive from diffFilePath to oldFolder, writing results into newFolder. A
     * missing or empty archive throws before any stream opens, and the listener hears
     * onPatchFinished only if every entry succeeds.
     */
    public void applyZipPatch(String oldFolder, String diffFilePath, String newFolder, int
            reInstallMode, String normalSecureKey) throws ZipFormatException, ZipReadException, PatchException, ZipVerifyException, FileNotFoundException {
        File diffZip = new File(diffFilePath);
        if (!NullSafeOps.safeFileExists(diffZip) || diffZip.length() <= 0) {
            throw new FileNotFoundException("7z diff not found");
        }

        if (oldFolder == null || newFolder == null) {
            throw new java.lang.IllegalArgumentException("oldPath or newPath can not be null");
        }

        SevenZInputStream diffs = null;
        SevenZInputStream srcInput = null;
        SevenZInputStream newDiffs = null;
        try {
            // Three independent readers of the same archive are opened; patchEntry reads from each
            // one at the same entry.
            diffs = new SevenZInputStream(openInput(diffZip, reInstallMode, normalSecureKey));
            srcInput = new SevenZInputStream(openInput(diffZip, reInstallMode, normalSecureKey));
            newDiffs = new SevenZInputStream(openInput(diffZip, reInstallMode, normalSecureKey));

            long start = System.currentTimeMillis();
            SevenZEntry entry;
            while ((entry = diffs.getNextEntry()) != null) {
                String entryName = entry.getName();
                // The sibling streams advance before the skip test, so all three stay on the same
                // entry even when a directory is skipped.
                srcInput.getNextEntry();
                newDiffs.getNextEntry();
                // Directories and any name containing "../" are skipped without writing, on top of
                // the canonical-path check in patchEntry.
                if (entry.isDirectory() || entryName.contains("../")) {
                    continue;
                }
                // Stored before patching, so a failure inside patchEntry reports this entry's
                // name.
                this.entryName = entryName;
                File newFile = patchEntry(diffs, srcInput, newDiffs, entryName, oldFolder,
                        newFolder, reInstallMode);
                recordMd5Pack(newFile, entryName);
            }

            if (listener != null) {
                listener.onPatchFinished(System.currentTimeMillis() - start);
            }
        } catch (CorruptedInputException e) {
            // An xz corrupted-input error means the archive itself is malformed, so it becomes a
            // ZipFormatException without the entry details.
            Logger.e(TAG, SafeCalls.formatSafely("applyZipPatch failed, CorruptedInputException %s", e.getMessage()), e);
            throw new ZipFormatException();
        } catch (ZipVerifyException e) {
            Logger.e(TAG, SafeCalls.formatSafely("applyZipPatch failed, ZipPatchException %s", e.getMessage()), e);
            // Verification failures are rethrown as they are, after the failing entry name and
            // source length are attached.
            e.setFileInfo(entryName, sourceLength);
            throw e;
        } catch (IOException e) {
            Logger.e(TAG, SafeCalls.formatSafely("applyZipPatch failed, IOException %s", e.getMessage()), e);
            // Other I/O failures, including a missing source file, become a ZipReadException that
            // carries the entry, the source length and the decryption parameters.
            throw new ZipReadException(e, entryName, sourceLength, reInstallMode, normalSecureKey);
        } finally {
            PatchUtils.closeQuietly(diffs);
            PatchUtils.closeQuietly(srcInput);
            PatchUtils.closeQuietly(newDiffs);
        }
    }

    /**
     * The same lockstep loop as applyZipPatch, but over java.util.zip streams. The timer starts
     * before the streams open, so the reported time includes opening them, and there is no
     * corrupted-input mapping: every IOException becomes a ZipReadException.
     */
    public void applyZipPatchMemOpt(String oldFolder, String diffFilePath, String newFolder, int
            reInstallMode, String normalSecureKey) throws ZipReadException, PatchException, ZipVerifyException, FileNotFoundException {
        File diffZip = new File(diffFilePath);
        if (!NullSafeOps.safeFileExists(diffZip) || diffZip.length() <= 0) {
            throw new FileNotFoundException("zip diff not found");
        }
        long start = System.currentTimeMillis();
        ZipInputStream diffs = null;
        ZipInputStream oldInput = null;
        ZipInputStream diffInput = null;
        try {
            diffs = new ZipInputStream(openInput(diffZip, reInstallMode, normalSecureKey));
            oldInput = new ZipInputStream(openInput(diffZip, reInstallMode, normalSecureKey));
            diffInput = new ZipInputStream(openInput(diffZip, reInstallMode, normalSecureKey));

            ZipEntry entry;
            while ((entry = diffs.getNextEntry()) != null) {
                String entryName = entry.getName();
                oldInput.getNextEntry();
                diffInput.getNextEntry();
                // 过滤目录
                if (entry.isDirectory() || entryName.contains("../")) {
                    continue;
                }
                this.entryName = entryName;
                File newFile = patchEntry(diffs, oldInput, diffInput, entryName, oldFolder,
                        newFolder, reInstallMode);
                recordMd5Pack(newFile, entryName);
            }

            if (listener != null) {
                listener.onPatchFinished(System.currentTimeMillis() - start);
            }
        } catch (ZipVerifyException e) {
            Logger.e(TAG, SafeCalls.formatSafely("applyZipPatchMemOpt failed, ZipPatchException %s", e.getMessage()), e);
            e.setFileInfo(entryName, sourceLength);
            throw e;
        } catch (IOException e) {
            Logger.e(TAG, SafeCalls.formatSafely("applyZipPatchMemOpt failed, ZipPatchException %s", e.getMessage()), e);
            throw new ZipReadException(e, entryName, sourceLength, reInstallMode, normalSecureKey);
        } finally {
            PatchUtils.closeQuietly(diffs);
            PatchUtils.closeQuietly(oldInput);
            PatchUtils.closeQuietly(diffInput);
        }
    }

    /**
     * The same lockstep loop as applyZipPatch over Brotli-zip streams, with the same null-folder
     * check and the same mapping of a corrupted-input error to ZipFormatException.
     */
    public void applyBrPatchMemOpt(String oldFolder, String diffFilePath, String newFolder, int
            reInstallMode, String normalSecureKey) throws ZipFormatException, ZipReadException, PatchException, ZipVerifyException, FileNotFoundException {
        File diffZip = new File(diffFilePath);
        if (!NullSafeOps.safeFileExists(diffZip) || diffZip.length() <= 0) {
            throw new FileNotFoundException("br diff not found");
        }
        if (oldFolder == null || newFolder == null) {
            throw new IllegalArgumentException("oldPath or newPath can not be null");
        }
        BrotliZipInputStream diffs = null;
        BrotliZipInputStream oldInput = null;
        BrotliZipInputStream newDiffs = null;
        try {
            diffs = new BrotliZipInputStream(openInput(diffZip, reInstallMode, normalSecureKey));
            oldInput = new BrotliZipInputStream(openInput(diffZip, reInstallMode, normalSecureKey));
            newDiffs = new BrotliZipInputStream(openInput(diffZip, reInstallMode, normalSecureKey));
            long start = System.currentTimeMillis();
            ZipEntryInfo entry;
            while ((entry = diffs.nextEntry()) != null) {
                String entryName = entry.getName();
                oldInput.nextEntry();
                newDiffs.nextEntry();
                if (entry.isDirectory() || entryName.contains("../")) {
                    continue;
                }
                this.entryName = entryName;
                File newFile = patchEntry(diffs, oldInput, newDiffs, entryName, oldFolder,
                        newFolder, reInstallMode);
                recordMd5Pack(newFile, entryName);
            }
            if (listener != null) {
                listener.onPatchFinished(System.currentTimeMillis() - start);
            }
        } catch (CorruptedInputException e) {
            Logger.e(TAG, SafeCalls.formatSafely("applyBrPatchMemOpt failed, CorruptedInputException %s", e.getMessage()), e);
            throw new ZipFormatException();
        } catch (ZipVerifyException e) {
            Logger.e(TAG, SafeCalls.formatSafely("applyBrPatchMemOpt failed, ZipPatchException %s", e.getMessage()), e);
            e.setFileInfo(entryName, sourceLength);
            throw e;
        } catch (IOException e) {
            Logger.e(TAG, SafeCalls.formatSafely("applyBrPatchMemOpt failed, IOException %s", e.getMessage()), e);
            throw new ZipReadException(e, entryName, sourceLength, reInstallMode, normalSecureKey);
        } finally {
            PatchUtils.closeQuietly(diffs);
            PatchUtils.closeQuietly(oldInput);
            PatchUtils.closeQuietly(newDiffs);
        }
    }

    /**
     * Splits a diff entry name into its directory and the source and target names packed into the
     * file name before ".diff".
     */
    static class DiffPath {

        String fileName;
        String dirName;
        String baseName;
        String firstHalf;
        String secondHalf;

        DiffPath(String entryName) {
            // Any other name leaves every field null; callers construct this only for names ending
            // in ".diff".
            if (TextUtils.isEmpty(entryName) || !entryName.endsWith(".diff")) {
                return;
            }
            // dirName is everything before the last separator, or "" for a top-level entry.
            fileName = SafeOperations.safeSubstring(entryName, NullSafeOps.safeStringLastIndexOf(entryName, File.separator) + 1);
            dirName = "";
            if (NullSafeOps.safeStringLastIndexOf(entryName, File.separator) >= 0) {
                dirName = SafeOperations.safeSubstringRange(entryName, 0,NullSafeOps.safeStringLastIndexOf(entryName, File.separator));
            }
            // For example, "js/a.js_b.js.diff" gives baseName "a.js_b.js" of length 9. Half is 4,
            // so firstHalf is "a.js" and secondHalf starts at index 5, giving "b.js"; the middle
            // character is dropped, which is why a well-formed baseName has odd length.
            baseName = SafeOperations.safeSubstringRange(fileName, 0,NullSafeOps.safeStringLastIndexOf(fileName, "."));
            firstHalf = SafeOperations.safeSubstringRange(baseName, 0, NullSafeOps.safeStringLength(baseName) / 2);
            secondHalf = SafeOperations.safeSubstring(baseName, NullSafeOps.safeStringLength(baseName) / 2 + 1);
        }
    }

}
