/*
 * Serves files of a locally installed component described by LocalComponentInfo. The file list is
 * built from the keys of the Md5Checker's md5PackMap and cached in packFiles. resolveFile turns a
 * relative path into a File: it rejects parent-directory segments, looks under the unpacked
 * component dir and then optionally under absFilesDir, refuses either root itself, and returns a
 * regular file only if the file list contains it. getActualDir picks the root directory, falling
 * back to getCompDir whenever the file-separate patch route cannot give an existing directory.
 */
package com.valdanor.pinduoduo.arch.vita.fs.component2;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.IFileSeparatePatch;
import com.valdanor.pinduoduo.arch.vita.IFileSeparatePatchManager;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.utils.Md5CheckerReader;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.vita.patch.inner.Md5Checker;
import com.valdanor.pinduoduo.vita.patch.util.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ReadableComponentImpl implements SizedVitaComp {
  protected final LocalComponentInfo info;
  /**
   * May be null; listFiles2 and getSizeBytes then treat the component as having no files.
   */
  protected Md5Checker md5Checker;
  /**
   * Cache of the file list; it is filled only when non-empty, so an empty list is recomputed on
   * each call.
   */
  private final List<String> packFiles = Collections.synchronizedList(new ArrayList<>());
  private final IFileSeparatePatchManager patchManager;

  public ReadableComponentImpl(LocalComponentInfo info) {
    this.info = info;
    patchManager = VitaContext.getSeparatePatchManager();
    // Loads the checker from "<uniqueName>.md5checker" inside the component's unpacked dir; the
    // other constructor takes a ready checker instead.
    initMd5Checker();
  }

  public ReadableComponentImpl(LocalComponentInfo info, Md5Checker md5Checker) {
    this.info = info;
    patchManager = VitaContext.getSeparatePatchManager();
    this.md5Checker = md5Checker;
  }

  private void initMd5Checker() {
    File parentDir = new File(VitaContext.getComponentDirectory(getCompId()), info.dirName);
    String md5CheckerPath = new File(parentDir, info.uniqueName + ".md5checker").getAbsolutePath();
    md5Checker = Md5CheckerReader.readMd5Checker(md5CheckerPath);
  }

  /**
   * 根据参数 解析并获取最终文件
   */
  private File resolveFile(String path, boolean searchAbsFileDir) {
    // Leading slashes are stripped so "//a/b" becomes "a/b" and always resolves relative to the
    // component dir; path must be non-null or startsWith throws.
    while (path.startsWith("/")) {
      path = SafeOperations.safeSubstring(path, 1);
    }
    // Any ".." segment at the start, middle or end, or an empty path, is reported as invalidPath
    // and refused, e.g. "a/../b" or "a/.." both return null.
    if (path.startsWith("../") || path.contains("/../") || path.isEmpty()
        || path.equals("..") || path.endsWith("/..")) {
      HashMap<String, String> tags = new HashMap<>();
      NullSafeOps.safeMapPut(tags, "path", path);
      VitaContext.getErrorReporter().onCompUnexpected(getCompId(), "invalidPath", tags);
      return null;
    }
    // Only getFile2 passes true, so getFileForPath never looks outside the component dir.
    String absFilesDir = searchAbsFileDir ? info.getAbsFilesDir() : null;

    File targetFile = new File(getCompDir(), path);
    if (!NullSafeOps.safeFileExists(targetFile)) {
      Logger.w("Vita.ReadableVitaCompImpl", "compId: %s, path: %s not exist", getCompId(), path);
      if (TextUtils.isEmpty(absFilesDir)) {
        return null;
      }

      targetFile = new File(absFilesDir, path);
      if (!NullSafeOps.safeFileExists(targetFile)) {
        Logger.w("Vita.ReadableVitaCompImpl", "compId: %s, path: %s not exist in absFilesDir",
            getCompId(), path);
        return null;
      }
    }
    // A path that resolves to the component dir itself is refused rather than handing out the
    // whole root.
    if (PathUtils.isSamePath(targetFile.getAbsolutePath(), getCompDir().getAbsolutePath())) {
      Logger.w("Vita.ReadableVitaCompImpl", "compId: %s, " +
              " forbid get the root dir of path", getCompId(), path);
      return null;
    }

    if (PathUtils.isSamePath(targetFile.getAbsolutePath(), absFilesDir)) {
      Logger.w("Vita.ReadableVitaCompImpl", "compId: %s, " +
              " forbid get the root dir of path", getCompId(), path);
      return null;
    }

    // Regular files must appear in listFiles2, e.g. a stray file on disk but not in md5PackMap is
    // reported as readNonExistFile; directories are returned without that check.
    if (targetFile.isFile()) {
      if (!listFiles2().contains(path)) {
        // 拿到不在清单的文件了
        VitaContext.getErrorReporter().onCompUnexpected(getCompId(), "readNonExistFile");
        return null;
      }
      return targetFile;
    } else if (targetFile.isDirectory()) {
      return targetFile;
    } else {
      return null;
    }
  }

  @Override
  public String getVersion2() {
    return info.version;
  }

  @Override
  public String getSoVirtualVersion2() {
    // Reads "virtualVersion" from the privateProperties JSON; a missing or empty value gives null,
    // and a parse failure is logged and also gives null.
    if (!TextUtils.isEmpty(info.privateProperties)) {
      try {
        JSONObject jsonObject = new JSONObject(info.privateProperties);
        String ver = jsonObject.optString("virtualVersion");
        return TextUtils.isEmpty(ver) ? null : ver;
      } catch (Exception e) {
        Logger.e("Vita.ReadableVitaCompImpl", "getSoVirtualVersion", e);
        return null;
      }
    }
    return null;
  }

  @Override
  public String getCompId() {
    return info.uniqueName;
  }

  @Override
  public List<String> listFiles2() {
    // A copy is returned so callers cannot change the cache.
    if (!packFiles.isEmpty()) {
      return new ArrayList<>(packFiles);
    }
    if (md5Checker == null || md5Checker.md5PackMap == null) {
      return new ArrayList<>();
    }
    List<String> res = new ArrayList<>(md5Checker.md5PackMap.keySet());
    // The component's own manifest is excluded, e.g. compId "abc" drops "abc.manifest" from the
    // listing.
    res.remove(getCompId() + ".manifest");
    packFiles.addAll(res);
    return res;
  }

  @Override
  public File getFile2(String path) {
    return resolveFile(path, true);
  }

  @Override
  public File getFileForPath(String path) {
    return resolveFile(path, false);
  }


  @Override
  public boolean isPacked() {
    // A component counts as packed exactly when absFilesDir is non-empty.
    return !TextUtils.isEmpty(info.getAbsFilesDir());
  }

  @Override
  public File getRootDir2() {
    return getActualDir();
  }

  /**
   * No-op here; the locking subclass gives release its meaning.
   */
  @Override
  public void release() {

  }

  @Override
  public String getDirName() {
    return info.dirName;
  }

  @Override
  public long getSizeBytes() {
    // Sums the length of every md5PackMap entry, including the manifest that listFiles2 hides; a
    // null checker or map gives 0.
    long sum = 0;
    if (md5Checker != null && md5Checker.md5PackMap != null) {
      for (Md5Checker.Md5Pack md5Pack : md5Checker.md5PackMap.values()) {
        sum += md5Pack.length;
      }
    }
    return sum;
  }

  /**
   * 解压目录
   */
  public File getCompDir() {
    return new File(VitaContext.getComponentDirectory(getCompId()), getDirName());
  }

  /**
   * Order: absFilesDir if set, else the unpacked dir for normal components, else the
   * patch-provided dir; every patch failure is reported as fileSeparate and falls back to
   * getCompDir.
   */
  public File getActualDir() {
    if (!TextUtils.isEmpty(info.getAbsFilesDir())) {
      return new File(info.getAbsFilesDir());
    }
    if (!patchManager.isFileSeparatePatchCompId(getCompId())) {
      return getCompDir();
    }
    IFileSeparatePatch resolver = patchManager.getFileSeparatePatch(getCompId());
    if (resolver == null) {
      Logger.w("Vita.ReadableVitaCompImpl", "compId: %s, file separate but patch is null", getCompId());
      VitaContext.getErrorReporter().onCompUnexpected(getCompId(), "fileSeparate");
      return getCompDir();
    }
    String actualDir = resolver.getCompActualDir(getCompId(), getVersion2());
    if (actualDir == null) {
      Logger.w("Vita.ReadableVitaCompImpl", "compId: %s, file separate but actualDir is null", getCompId());
      VitaContext.getErrorReporter().onCompUnexpected(getCompId(), "fileSeparate");
      return getCompDir();
    }
    File dir = new File(actualDir);
    if (NullSafeOps.safeFileExists(dir) && dir.isDirectory()) {
      return dir;
    }
    Logger.w("Vita.ReadableVitaCompImpl", "compId: %s, file separate but actualDir is not exist", getCompId());
    VitaContext.getErrorReporter().onCompUnexpected(getCompId(), "fileSeparate");
    return getCompDir();
  }

  /**
   * The base class has no release state, so it is never released.
   */
  public boolean isReleased() {
    return false;
  }

}
