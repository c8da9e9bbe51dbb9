/*
 * Exposes file operations to scripts running in the VM, rooted in the "legoV8" directory that
 * PathUtils.getOrCreateDirectory resolves or creates. Each entry point first reports its numeric
 * op code through LegoUtils.reportDeprecatedOp, then reads its arguments by position from the args
 * array. The async variants do file work in a LegoHandler.runOnLego task and invoke the JS
 * callback from a runOnMain task. Before touching the disk, the local operations pass the built
 * path through isWithinBase. Three entry points forward to the same-named class in another
 * package, and resolveDependencyPath asks the LegoDependency host instead.
 */
package xmg.mobilebase.lego.c_m2.bezier;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.LegoHandler;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.utils.LegoUtils;
import xmg.mobilebase.lego.c_m2.JSFunction;
import xmg.mobilebase.lego.c_m2.ValueConverter;
import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

/**
 * File system function group.
 *
 * <p>Provides async file read/write backed by the {@code legoV8} directory,
 * plus synchronous variants, existence checks, deletion and a dependency
 * check.
 */
public class FileFunctions {

  /**
   * Op codes passed to reportDeprecatedOp by the entry points that use named constants. The other
   * entry points pass literal values.
   */
  private static final int KEY_666 = 666;
  private static final int KEY_669 = 669;
  private static final int KEY_691 = 691;

  /**
   * {@code deleteFile(filePath)} -- delete file or directory under legoV8 path.
   */
  public static VMTValue deleteFile(VMState state, VMTValue[] args) {
    LegoUtils.reportDeprecatedOp(state.getContext(), 695);
    final Context context = state.getContext().getContext();
    final String filePath = args[0].asString();
    // Resolved on each call rather than cached, so the base directory is re-created if it was
    // removed between calls.
    final String headDir = com.valdanor.el.v8.regexp.PathUtils.getOrCreateDirectory(context, "legoV8", true);
    // A "/" is always inserted here, even when filePath already starts with one. Unlike the other
    // entry points, this one does not trim a leading slash.
    File file = new File(headDir + "/" + filePath);
    // Missing files and paths outside the base both return false before anything is deleted. For
    // example, "../x" canonicalises to a sibling of legoV8 and is rejected.
    if (!file.exists() || !isWithinBase(headDir, file)) {
      return VMTValue.fromBoolean(state, false);
    }

    // The boolean from deleteRecursively is not consulted. A true result only means the pre-checks
    // passed and deletion was started.
    deleteRecursively(file);
    return VMTValue.fromBoolean(state, true);
  }

  /**
   * {@code mkdirsAsync(path, options, callback)} -- create directories asynchronously.
   */
  public static VMTValue mkdirsAsync(final VMState state, VMTValue[] args) {
    LegoUtils.reportDeprecatedOp(state.getContext(), 665);
    final String path = args[0].asString();
    final Context context = state.getContext().getContext();
    final VMTValue options = args[1];
    // The callback is captured on the calling thread because the VM values in args are read here,
    // before the work moves to other threads.
    final JSFunction callback = args[2].getJSFunction(state);
    LegoHandler.runOnLego(new Runnable() {
      @Override
      public void run() {
        // Recursive creation is the default. The options map can only turn it off when options is
        // an object that has a "recursive" key.
        boolean isRecursive = true;
        // -1 marks an object value
        if (options.getType() == -1) {
          VMTValue option = (VMTValue) options.getMap(state).get("recursive");
          if (option != null) {
            isRecursive = option.asBoolean();
          }
        }
        // Avoids a double slash. Both "a/b" and "/a/b" become base + "/a/b".
        String headSlash = "/";
        if (path != null && path.startsWith("/")) {
          headSlash = "";
        }
        final String baseDir = com.valdanor.el.v8.regexp.PathUtils.getOrCreateDirectory(context, "legoV8", true);
        // An out-of-base path never reaches getOrCreateDirectory. It is mapped to "", the same
        // value a failed creation returns, so both end up in the error branch below.
        final String dirPath = isWithinBase(baseDir, new File(baseDir + headSlash + path))
            ? com.valdanor.el.v8.regexp.PathUtils.getOrCreateDirectory(context, "legoV8" + headSlash + path, isRecursive)
            : "";
        LegoHandler.runOnMain(new Runnable() {
          @Override
          public void run() {
            try {
              // An error yields a single argument {code: -1, stack: "mkdir error"}, while success
              // passes undefined. Callers tell the two apart by checking the first argument.
              if (dirPath.equals("")) {
                JSONObject data = new JSONObject();
                data.put("code", -1);
                data.put("stack", "mkdir error");
                JSONObject errorHp = data;
                state.callVoidJSFunction(callback, ValueConverter.fromJava(state, errorHp));
              } else {
                state.callVoidJSFunction(callback, VMTValue.undefined(state));
              }
            } catch (Exception e) {
              e.printStackTrace();
            } finally {
              // The callback is released after it runs on both branches, so it must not be used
              // again once this task has finished.
              if (callback != null) {
                callback.release(state);
              }
            }
          }
        });
      }
    });
    return VMTValue.undefined(state);
  }

  /**
   * Forwards to {@code FileFunctions.removeDirectoryJs}.
   */
  public static VMTValue removeDirectory(VMState state, VMTValue[] args) {
    LegoUtils.reportDeprecatedOp(state.getContext(), KEY_666);
    return com.valdanor.el.v8.regexp.FileFunctions.removeDirectoryJs(state, args);
  }

  /**
   * {@code readFileAsync(filePath, callback)} -- read file under legoV8 directory.
   */
  public static VMTValue readFileAsync(final VMState state, VMTValue[] args) {
    LegoUtils.reportDeprecatedOp(state.getContext(), 667);
    final Context context = state.getContext().getContext();
    final String fileName = args[0].asString();
    final JSFunction callback = args[1].getJSFunction(state);
    LegoHandler.runOnLego(new Runnable() {
      @Override
      public void run() {
        try {
          final String headDir = com.valdanor.el.v8.regexp.PathUtils.getOrCreateDirectory(context, "legoV8", true);
          String headSlash = "/";
          if (fileName != null && fileName.startsWith("/")) {
            headSlash = "";
          }
          // Prefixing follows the same leading-slash rule as mkdirsAsync, so "/x.txt" and "x.txt"
          // name the same file.
          File file = new File(headDir + headSlash + fileName);
          if (!isWithinBase(headDir, file)) {
            throw new IOException("invalid path: " + fileName);
          }
          FileInputStream inputStream = new FileInputStream(file);
          final String content;
          try {
            // The buffer is sized from available() and filled with a single read call, then
            // decoded as UTF-8.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            content = new String(buffer, "UTF-8");
          } finally {
            inputStream.close();
          }
          LegoHandler.runOnMain(new Runnable() {
            @Override
            public void run() {
              try {
                // Success follows error-first order: undefined for the error, then the file text.
                state.callVoidJSFunction(callback, VMTValue.undefined(state), VMTValue.fromString(state, content));
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          });
        } catch (Exception e) {
          e.printStackTrace();
          LegoHandler.runOnMain(new Runnable() {
            @Override
            public void run() {
              try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", -1);
                jsonObject.put("stack", e.getMessage());
                // Failure sends {code: -1, stack: message} first and undefined for the content.
                // Non-existent files and rejected paths both reach this branch.
                state.callVoidJSFunction(callback, ValueConverter.fromJava(state, jsonObject), VMTValue.undefined(state));
              } catch (Exception e) {
                e.printStackTrace();
              } finally {
                if (callback != null) {
                  callback.release(state);
                }
              }
            }
          });
        }
      }
    });
    return VMTValue.undefined(state);
  }

  /**
   * {@code writeFileAsync(filePath, content, callback)} -- write content to file under legoV8 directory.
   */
  public static VMTValue writeFileAsync(final VMState state, VMTValue[] args) {
    LegoUtils.reportDeprecatedOp(state.getContext(), 668);
    final LegoContext legoContext = state.getContext();
    final Context context = legoContext.getContext();
    final String fileName = args[0].asString();
    final String content = args[1].asString();
    final JSFunction callback = args[2].getJSFunction(state);
    LegoHandler.runOnLego(new Runnable() {
      @Override
      public void run() {
        FileOutputStream fos = null;
        try {
          // The base is requested with a trailing slash because the file path below is built by
          // plain concatenation.
          String headDir = com.valdanor.el.v8.regexp.PathUtils.getOrCreateDirectory(context, "legoV8/", true);
          String dirName;
          String fileToWrite = fileName;
          // The name is split at the last slash, and the slash stays on the file part. For
          // example, "a/b.txt" gives dirName "a" and fileToWrite "/b.txt", which rejoin as headDir
          // + "a/b.txt".
          if (fileName.contains("/")) {
            dirName = fileName.substring(0, fileName.lastIndexOf("/"));
            fileToWrite = fileName.substring(fileName.lastIndexOf("/"), fileName.length());
          } else {
            dirName = "";
          }
          File dir = new File(headDir + dirName);
          // When the parent directory is missing, nothing is written and the callback gets an
          // error. Parent directories are not created here.
          if (dir.exists()) {
            File file = new File(headDir + dirName + fileToWrite);
            // The containment check runs only after the parent-directory check, so a "../" prefix
            // in dirName is still tested here.
            if (!isWithinBase(headDir, file)) {
              throw new IOException("invalid path: " + fileName);
            }
            // FileOutputStream without the append flag truncates an existing file, so each write
            // replaces the whole content.
            fos = new FileOutputStream(file);
            byte[] bytes = content.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
              fos.write(bytes[i]);
            }
            LegoHandler.runOnMain(new Runnable() {
              @Override
              public void run() {
                try {
                  state.callVoidJSFunction(callback, VMTValue.undefined(state));
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            });
          } else {
            throw new IOException("directory not found: " + dirName);
          }
        } catch (Exception e) {
          // Missing directories, rejected paths and I/O errors are all logged here and reported
          // through the same error callback.
          legoContext.getLogger().e("Lego.Functions", "writeFile fail", e);
          LegoHandler.runOnMain(new Runnable() {
            @Override
            public void run() {
              try {
                JSONObject data = new JSONObject();
                data.put("code", -1);
                data.put("stack", e.getMessage());
                // Unlike readFileAsync, the error is the only argument passed to the callback.
                state.callVoidJSFunction(callback, ValueConverter.fromJava(state, data));
              } catch (Exception e) {
                e.printStackTrace();
              } finally {
                if (callback != null) {
                  callback.release(state);
                }
              }
            }
          });
        } finally {
          // The stream is flushed and closed on every path. An exception while closing is printed
          // but does not change what the callback received.
          try {
            if (fos != null) {
              fos.flush();
              fos.close();
            }
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    });
    return VMTValue.undefined(state);
  }

  /**
   * Forwards to {@code FileFunctions.deleteFileJs}.
   */
  public static VMTValue removeFile(VMState state, VMTValue[] args) {
    LegoUtils.reportDeprecatedOp(state.getContext(), KEY_669);
    return com.valdanor.el.v8.regexp.FileFunctions.deleteFileJs(state, args);
  }

  /**
   * {@code fileExists(filePath)} -- check if file exists under legoV8 directory.
   */
  public static VMTValue fileExists(VMState state, VMTValue[] args) {
    LegoUtils.reportDeprecatedOp(state.getContext(), 670);
    final Context context = state.getContext().getContext();
    final String fileName = args[0].asString();
    final String headDir = com.valdanor.el.v8.regexp.PathUtils.getOrCreateDirectory(context, "legoV8", true);
    File file = new File(headDir + "/" + fileName);
    // The containment check comes first, so exists() is never asked about a path outside the base.
    return VMTValue.fromBoolean(state, isWithinBase(headDir, file) && file.exists());
  }

  /**
   * Forwards to {@code FileFunctions.checkFileExistsJs}.
   */
  public static VMTValue checkFileExists(VMState state, VMTValue[] args) {
    LegoUtils.reportDeprecatedOp(state.getContext(), KEY_691);
    return com.valdanor.el.v8.regexp.FileFunctions.checkFileExistsJs(state, args);
  }

  /**
   * {@code dirExists(path, options?)} -- check if directory exists, optionally creating it.
   */
  public static VMTValue dirExists(VMState state, VMTValue[] args) {
    LegoUtils.reportDeprecatedOp(state.getContext(), 692);
    String path = args[0].asString();
    final Context context = state.getContext().getContext();
    boolean isRecursive = true;

    // -1 marks an object value
    if (args.length == 2 && args[1].getType() == -1) {
      VMTValue option = (VMTValue) args[1].getMap(state).get("recursive");
      if (option != null) {
        isRecursive = option.asBoolean();
      }
    }

    String headSlash = "/";
    if (path != null && path.startsWith("/")) {
      headSlash = "";
    }
    final String baseDir = com.valdanor.el.v8.regexp.PathUtils.getOrCreateDirectory(context, "legoV8", true);
    // Rejected paths return false without calling getOrCreateDirectory.
    if (!isWithinBase(baseDir, new File(baseDir + headSlash + path))) {
      return VMTValue.fromBoolean(state, false);
    }
    // This goes through PathUtils.getOrCreateDirectory, the same call mkdirsAsync uses. An empty
    // string result is reported as false.
    String dirPath = com.valdanor.el.v8.regexp.PathUtils.getOrCreateDirectory(context, "legoV8" + headSlash + path, isRecursive);
    if (dirPath.equals("")) {
      return VMTValue.fromBoolean(state, false);
    } else {
      return VMTValue.fromBoolean(state, true);
    }
  }

  /**
   * {@code readFileSync(filePath)} -- read file synchronously under legoV8 directory.
   */
  public static VMTValue readFileSync(VMState state, VMTValue[] args) {
    LegoUtils.reportDeprecatedOp(state.getContext(), 693);
    final Context context = state.getContext().getContext();
    String fileName = args[0].asString();
    FileInputStream inputStream = null;
    try {
      final String headDir = com.valdanor.el.v8.regexp.PathUtils.getOrCreateDirectory(context, "legoV8", true);
      String headSlash = "/";
      if (fileName != null && fileName.startsWith("/")) {
        headSlash = "";
      }
      File file = new File(headDir + headSlash + fileName);
      if (!isWithinBase(headDir, file)) {
        throw new IOException("invalid path: " + fileName);
      }
      inputStream = new FileInputStream(file);
      byte[] buffer = new byte[inputStream.available()];
      inputStream.read(buffer);
      // The bytes are decoded as UTF-8 to match the encoding the write functions use.
      String content = new String(buffer, "UTF-8");
      inputStream.close();
      return VMTValue.fromString(state, content);
    } catch (Exception e) {
      e.printStackTrace();
      // Any failure returns an empty string, so an empty file and a failed read look the same to
      // the caller.
      return VMTValue.fromString(state, "");
    } finally {
      try {
        if (null != inputStream) {
          inputStream.close();
        }
      } catch (IOException e) {
      }
    }
  }

  /**
   * {@code writeFileSync(filePath, content)} -- write content to file synchronously.
   */
  public static VMTValue writeFileSync(VMState state, VMTValue[] args) {
    LegoUtils.reportDeprecatedOp(state.getContext(), KEY_694);
    final Context context = state.getContext().getContext();
    String fileName = args[0].asString();
    String content = args[1].asString();
    FileOutputStream fos = null;

    try {
      final String headDir = com.valdanor.el.v8.regexp.PathUtils.getOrCreateDirectory(context, "legoV8/", true);
      String dirName;
      String fileToWrite = fileName;
      // The name is split the same way as in writeFileAsync, and parent directories are not
      // created here either.
      if (fileName.contains("/")) {
        dirName = fileName.substring(0, fileName.lastIndexOf("/"));
        fileToWrite = fileName.substring(fileName.lastIndexOf("/"), fileName.length());
      } else {
        dirName = "";
      }
      File dir = new File(headDir + dirName);
      if (dir.exists()) {
        File file = new File(headDir + dirName + fileToWrite);
        if (!isWithinBase(headDir, file)) {
          // A missing parent, a rejected path and an exception all return false. True is returned
          // only after every byte has been written.
          return VMTValue.fromBoolean(state, false);
        }
        fos = new FileOutputStream(file);
        byte[] bytes = content.getBytes("UTF-8");
        for (int i = 0; i < bytes.length; i++) {
          fos.write(bytes[i]);
        }
      } else {
        return VMTValue.fromBoolean(state, false);
      }
    } catch (Exception e) {
      return VMTValue.fromBoolean(state, false);
    } finally {
      try {
        if (fos != null) {
          fos.flush();
          fos.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return VMTValue.fromBoolean(state, true);
  }

  /**
   * Checks a path against the dependency host.
   */
  public static VMTValue resolveDependencyPath(VMState state, VMTValue[] args) {
    LegoUtils.reportDeprecatedOp(state.getContext(), KEY_777);
    final String path = args[0].asString();
    // The raw argument goes straight to the host, with no legoV8 prefix and no containment check.
    return VMTValue.fromBoolean(state, LegoDependency.getHost().fileExists(path));
  }

  // ---- Private helpers ----

  private static final int KEY_694 = 694;
  private static final int KEY_777 = 777;

  /**
   * Canonical paths resolve "..", "." and symbolic links before comparing. Adding the separator
   * stops a sibling such as "legoV8x" from matching the base "legoV8". For example, base /d/legoV8
   * with target /d/legoV8/a/b returns true, and target /d/legoV8x/a returns false. If
   * canonicalisation fails, the result is false.
   */
  private static boolean isWithinBase(String baseDir, File file) {
    try {
      String base = new File(baseDir).getCanonicalPath();
      String target = file.getCanonicalPath();
      return target.equals(base) || target.startsWith(base + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  private static boolean deleteRecursively(File file) {
    // Depth-first traversal deletes the children before their directory, so the host is never
    // asked to delete a non-empty directory that this walk has listed. A null from listFiles skips
    // straight to deleting the entry itself.
    if (file.isDirectory()) {
      File[] childFiles = file.listFiles();
      if (childFiles != null) {
        for (File childFile : childFiles) {
          if (childFile.exists()) {
            deleteRecursively(childFile);
          }
        }
      }
    }

    // Every deletion, including the top-level entry, goes through the LegoDependency host and is
    // passed a fixed class-name tag.
    boolean deleteRet = LegoDependency.getHost().deleteFile(file, "com.valdanor.el.v8.function.FileFunctions");
    return deleteRet;
  }
}
