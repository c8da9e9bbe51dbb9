/*
 * Exposes file operations on a fixed subdirectory of the app's files dir to two script runtimes.
 * Methods taking an ExpressionContext read their arguments through OpDispatcher and push results
 * onto it. The Js-suffixed variants take VMState and VMTValue arguments and return a VMTValue. The
 * removal and asynchronous delete methods do their file work in a task posted with
 * LegoHandler.runOnLego, post the script callback with runOnMain, and return undefined at once;
 * the existence checks and deleteFile run synchronously. Every target is first checked with
 * isInsideDirectory, and deletion walks trees through deleteRecursively.
 */
package com.valdanor.el.v8.regexp;

import android.content.Context;

import com.valdanor.el.v8.bridge.ValueConverter;
import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.LegoHandler;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import xmg.mobilebase.lego.c_m2.JSFunction;
import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

public class FileFunctions {
    public static void removeDirectory(ExpressionContext expressionContext, LegoContext legoContext) {
        // Argument 0 is the relative path and argument 1 is the completion callback. The callback
        // goes through JsValue.duplicate because it is used only after this method has returned,
        // from a posted task.
        final String path = OpDispatcher.getArg(0, expressionContext).getStringValue();
        final Context context = legoContext.getContext();
        final JsValue callback = JsValue.duplicate(OpDispatcher.getArg(1, expressionContext));

        LegoHandler.runOnLego(new Runnable() {
            @Override
            public void run() {
                // A leading slash is not doubled: "a/b" and "/a/b" both produce the same suffix
                // after the subdirectory name.
                String separator = path != null && path.startsWith("/") ? "" : "/";
                String fullPath = PathUtils.buildPath(context, "legoV8" + separator + path);
                File target = new File(fullPath);
                // Short-circuit: deletion runs only when the canonical target lies inside the base
                // directory. A name such as "../x" resolves to a sibling of the base, so it yields
                // false without touching the file system.
                final boolean result = isInsideDirectory(target, PathUtils.buildPath(context, "legoV8"))
                        && SensitiveApiGuard.deleteFile(target);
                // The outcome is delivered through runOnMain; result is final so the inner task
                // can capture it.
                LegoHandler.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // Exceptions from building the error object or from running the callback
                        // are caught and printed, so they never escape the posted task.
                        try {
                            // Success passes a one-element array holding undefined. Failure passes
                            // a one-element array holding {code: -1, stack: ...}. The first
                            // element is therefore undefined only on success.
                            if (result) {
                                List<Parser.Node> nodeList = new ArrayList<>();
                                nodeList.add(Parser.Node.undefinedNode());
                                expressionContext.executeFunction(callback, new JsValue[]{ValueConverter.jsonToValue(nodeList)});
                            } else {
                                List<Parser.Node> nodeList = new ArrayList<>();
                                JSONObject errObj = new JSONObject();
                                errObj.put("code", -1);
                                errObj.put("stack", "rmdir error");
                                nodeList.add(ValueConverter.jsonToNode(errObj));
                                expressionContext.executeFunction(callback, new JsValue[]{ValueConverter.jsonToValue(nodeList)});
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                });
            }
        });
        // The script call itself yields undefined immediately; the real outcome arrives later
        // through the callback.
        OpDispatcher.pushUndefined(expressionContext);
    }

    /**
     * Same flow as removeDirectory, for the VMState runtime. It needs at least two arguments;
     * fewer makes the array access throw before anything is posted.
     */
    public static VMTValue removeDirectoryJs(final VMState state, VMTValue[] arguments) {
        final String path = arguments[0].asString();
        final Context context = state.getContext().getContext();
        final JSFunction callback = arguments[1].getJSFunction(state);
        LegoHandler.runOnLego(new Runnable() {
            @Override
            public void run() {
                String separator = path != null && path.startsWith("/") ? "" : "/";
                String fullPath = PathUtils.buildPath(context, "legoV8" + separator + path);
                final File file = new File(fullPath);
                // Deletion here goes through the host dependency's deleteFile, with this class
                // name as the second argument, rather than through SensitiveApiGuard.
                final boolean result = isInsideDirectory(file, PathUtils.buildPath(context, "legoV8"))
                        && LegoDependency.getHost().deleteFile(file, "com.valdanor.el.v8.function.FileFunctions");
                LegoHandler.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Success passes a bare undefined rather than an array. Failure passes
                            // the error object's JSON text, converted with
                            // ValueConverter.fromString.
                            if (result) {
                                List<Parser.Node> nodeList = new ArrayList<>();
                                nodeList.add(Parser.Node.undefinedNode());
                                state.callVoidJSFunction(callback, VMTValue.undefined(state));
                            } else {
                                JSONObject errObj = new JSONObject();
                                errObj.put("code", -1);
                                errObj.put("stack", "rmdir error");
                                state.callVoidJSFunction(callback, xmg.mobilebase.lego.c_m2.ValueConverter.fromString(state, errObj.toString()));
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        } finally {
                            // Release sits in finally, so the JSFunction handle is freed whether
                            // the call succeeds or throws. The null check skips release when
                            // getJSFunction gave null.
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
     * Asynchronous delete of a file or directory tree. Unlike removeDirectory, it creates the base
     * directory if absent and appends the name after a plain slash.
     */
    public static void deleteFileAsync(ExpressionContext expressionContext, LegoContext legoContext) {
        final Context context = legoContext.getContext();
        final String fileName = OpDispatcher.getArg(0, expressionContext).getStringValue();
        final JsValue callback = JsValue.duplicate(OpDispatcher.getArg(1, expressionContext));
        LegoHandler.runOnLego(new Runnable() {
            @Override
            public void run() {
                String baseDir = PathUtils.getOrCreateDirectory(context, "legoV8", true);
                String filePath = baseDir + "/" + fileName;
                File file = new File(filePath);
                // Fails early, with an error object of code -1, when the name escapes the base
                // directory or nothing exists there. The return below keeps the deletion from
                // running in that case.
                if (!isInsideDirectory(file, baseDir) || !NullSafeOps.safeFileExists(file)) {
                    LegoHandler.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                List<Parser.Node> nodeList = new ArrayList<>();
                                JSONObject errObj = new JSONObject();
                                errObj.put("code", -1);
                                errObj.put("stack", "file not exsit!");
                                nodeList.add(ValueConverter.jsonToNode(errObj));
                                expressionContext.executeFunction(callback, new JsValue[]{ValueConverter.jsonToValue(nodeList)});
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    });
                    return;
                }
                // The boolean from deleteRecursively is not consulted; once both checks pass, the
                // success form of the callback is posted.
                deleteRecursively(file);
                LegoHandler.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            List<Parser.Node> nodeList = new ArrayList<>();
                            nodeList.add(Parser.Node.undefinedNode());
                            expressionContext.executeFunction(callback, new JsValue[]{ValueConverter.jsonToValue(nodeList)});
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                });
            }
        });
        // Returns undefined synchronously; the callback carries the result.
        OpDispatcher.pushUndefined(expressionContext);
    }

    /**
     * VMState counterpart of deleteFileAsync. Each of the two posted outcomes releases the
     * callback in its own finally, and the early return ensures only one of them is posted per
     * call.
     */
    public static VMTValue deleteFileJs(final VMState state, VMTValue[] arguments) {
        final Context context = state.getContext().getContext();
        final String fileName = arguments[0].asString();
        final JSFunction callback = arguments[1].getJSFunction(state);
        LegoHandler.runOnLego(new Runnable() {
            @Override
            public void run() {
                String baseDir = PathUtils.getOrCreateDirectory(context, "legoV8", true);
                String filePath = baseDir + "/" + fileName;
                File file = new File(filePath);
                if (!isInsideDirectory(file, baseDir) || !NullSafeOps.safeFileExists(file)) {
                    LegoHandler.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject errObj = new JSONObject();
                                errObj.put("code", -1);
                                errObj.put("stack", "file not exsit!");
                                state.callVoidJSFunction(callback, xmg.mobilebase.lego.c_m2.ValueConverter.fromString(state, errObj.toString()));
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            } finally {
                                if (callback != null) {
                                    callback.release(state);
                                }
                            }
                        }
                    });
                    return;
                }
                deleteRecursively(file);
                LegoHandler.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            state.callVoidJSFunction(callback, VMTValue.undefined(state));
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        } finally {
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
     * Synchronous. Resolves the name the same way as removeDirectory and pushes a boolean onto the
     * expression context instead of invoking a callback.
     */
    public static void checkFileExists(ExpressionContext expressionContext, LegoContext context) {
        String fileName = OpDispatcher.getArg(0, expressionContext).getStringValue();
        String separator = fileName != null && fileName.startsWith("/") ? "" : "/";
        String fullPath = PathUtils.buildPath(context.getContext(), "legoV8" + separator + fileName);
        File target = new File(fullPath);
        // true only when the target resolves inside "legoV8" and the file exists.
        final boolean result = isInsideDirectory(target, PathUtils.buildPath(context.getContext(), "legoV8"))
                && NullSafeOps.safeFileExists(target);
        if (result) {
            OpDispatcher.pushBoolean(true, expressionContext);
        } else {
            OpDispatcher.pushBoolean(false, expressionContext);
        }
    }

    /**
     * Returns the result directly as a VMTValue boolean and needs at least one argument.
     */
    public static VMTValue checkFileExistsJs(VMState state, VMTValue[] arguments) {
        String fileName = arguments[0].asString();
        String separator = fileName != null && fileName.startsWith("/") ? "" : "/";
        String fullPath = PathUtils.buildPath(state.getContext().getContext(), "legoV8" + separator + fileName);
        File file = new File(fullPath);
        // true only when the target resolves inside "legoV8" and the file exists.
        final boolean result = isInsideDirectory(file, PathUtils.buildPath(state.getContext().getContext(), "legoV8"))
                && NullSafeOps.safeFileExists(file);
        return VMTValue.fromBoolean(state, result);
    }

    /**
     * Synchronous form of deleteFileAsync. It pushes false when the name escapes the base
     * directory or does not exist; otherwise it deletes and pushes true, whatever the deletion
     * itself returned.
     */
    public static void deleteFile(ExpressionContext expressionContext, LegoContext legoContext) {
        Context context = legoContext.getContext();
        String fileName = OpDispatcher.getArg(0, expressionContext).getStringValue();
        String baseDir = PathUtils.getOrCreateDirectory(context, "legoV8", true);
        String filePath = baseDir + "/" + fileName;
        File file = new File(filePath);
        if (!isInsideDirectory(file, baseDir) || !NullSafeOps.safeFileExists(file)) {
            OpDispatcher.pushBoolean(false, expressionContext);
            return;
        }
        deleteRecursively(file);

        OpDispatcher.pushBoolean(true, expressionContext);
    }

    /**
     * Compares canonical paths, so ".", ".." and symbolic links are resolved before the prefix
     * test. An IOException while resolving counts as outside.
     */
    private static boolean isInsideDirectory(File file, String baseDir) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = file.getCanonicalPath();
            // Appending the separator stops a sibling from matching on a shared prefix. With base
            // "/f/d", the target "/f/d2/x" fails because it does not start with "/f/d/". The base
            // itself counts as inside.
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Depth-first: a directory's children are deleted before the directory itself. Only the last
     * delete's result is returned, and the children's results are dropped.
     */
    private static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles gives null when the entry cannot be listed; in that case only the entry
            // itself is attempted.
            if (files != null) {
                for (File file1 : files) {
                    // Entries that no longer exist by the time they are visited are skipped.
                    if (NullSafeOps.safeFileExists(file1)) {
                        deleteRecursively(file1);
                    }
                }
            }
        }
        return SensitiveApiGuard.deleteFile(file);
    }
}
