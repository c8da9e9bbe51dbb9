/*
 * Script-callable file operations, each reading its arguments through OpDispatcher and working on
 * files under a "legoV8" directory obtained from PathUtils.getOrCreateDirectory. The asynchronous
 * ops (makeDir, readFile, writeFile) do their file work in a LegoHandler.runOnLego task, then post
 * the script callback with LegoHandler.runOnMain, while pushing undefined at once as the op's own
 * return value. The synchronous ops push a boolean or string result directly. Each op here that
 * builds a path under that directory first checks it with isWithinBase, and some ops simply
 * forward to FileFunctions or to the dependency host.
 */
package com.valdanor.pinduoduo.m2.m2function;

import android.content.Context;

import com.valdanor.el.v8.bridge.ValueConverter;
import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.el.v8.regexp.FileFunctions;
import com.valdanor.el.v8.regexp.PathUtils;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.LegoHandler;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.utils.LegoUtils;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The type Lego v8 file functions.
 */
public class LegoFileFunctions {

    /**
     * 创建目录.
     * <p>
     * 路径：665
     * 参数：
     * path:string #路径
     * 可选参数：
     * options:Map #可选参数
     * |-recursive:bool #是否递归创建，默认 true
     * callback:function #异步回调
     *
     * @param ctx        the ctx
     * @param legoV8Context the lego v8 context
     */
    public static void makeDir(ExpressionContext ctx, final LegoContext legoV8Context) {
        // Reports the op number (665) before anything else; each public method here opens with the
        // same call under its own number.
        LegoUtils.reportDeprecatedOp(legoV8Context, 665);
        final String path = OpDispatcher.getArg(0, ctx).getStringValue();
        final Context context = legoV8Context.getContext();
        // Both optional arguments are duplicated here because they are read later inside runnables
        // that run after this method has already returned.
        final JsValue recursiveArg = JsValue.duplicate(OpDispatcher.getArg(1, ctx));
        final JsValue callback = JsValue.duplicate(OpDispatcher.getArg(2, ctx));
        LegoHandler.runOnLego(new Runnable() {
            @Override
            public void run() {
                // recursive defaults to true and is replaced only when the second argument has
                // type 6 and its table map holds a "recursive" entry; any other second argument
                // keeps the default.
                boolean recursive = true;
                JsValue recursiveValue;
                if (recursiveArg.type == 6 && ((recursiveValue = (JsValue) NullSafeOps.safeMapGet(recursiveArg.getTableMap(), "recursive")) != null)) {
                    recursive = recursiveValue.toBoolean();
                }

                // A leading "/" is added only when the path lacks one, so "a/b" and "/a/b" both
                // become "legoV8/a/b".
                String relativePath = (path != null
                        && path.startsWith("/")) ? ""
                        : "/";
                // An empty string marks failure both when the path climbs out of the base and when
                // getOrCreateDirectory returns empty, and the main-thread step below tests only
                // for that value.
                final String destDir = isWithinBase(path)
                        ? PathUtils.getOrCreateDirectory(context, "legoV8" + relativePath + path, recursive)
                        : "";
                // The callback is run on the main thread, after the directory work on the Lego
                // thread has finished.
                LegoHandler.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // On failure the callback gets one value built from a node list
                            // holding the error object {code: -1, stack: "mkdir error"}.
                            if (destDir.equals("")) {
                                List<Parser.Node> argsNode = new ArrayList<>();
                                JSONObject error = new JSONObject();
                                error.put("code", -1);
                                error.put("stack", "mkdir error");
                                Parser.Node node = ValueConverter.jsonToNode(error);
                                argsNode.add(node);
                                ctx.executeFunction(callback, new JsValue[]{ValueConverter.jsonToValue(argsNode)});
                            } else {
                                // On success the node list holds only an undefined node, so the
                                // callback sees no error.
                                List<Parser.Node> argsNode = new ArrayList<>();
                                argsNode.add(Parser.Node.undefinedNode());
                                ctx.executeFunction(callback, new JsValue[]{ValueConverter.jsonToValue(argsNode)});
                            }
                        } catch (Exception e) {
                            // Exceptions from building the error or from the callback are printed
                            // and not passed back to the script.
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        // The op's own return value is undefined; the outcome reaches the script only through the
        // callback.
        OpDispatcher.pushUndefined(ctx);
    }

    /**
     * 转发至 {@link FileFunctions#removeDirectory(ExpressionContext, LegoContext)}.
     * <p>
     * 路径：666 => 删除目录
     *
     * @param ctx        the ctx
     * @param legoV8Context the lego v8 context
     */
    public static void delegateRemoveDirectory(ExpressionContext ctx, LegoContext legoV8Context) {
        LegoUtils.reportDeprecatedOp(legoV8Context, 666);
        // Arguments, threading and the pushed result are all left to
        // FileFunctions.removeDirectory.
        FileFunctions.removeDirectory(ctx, legoV8Context);
    }

    /**
     * 读取文件.
     * <p>
     * 路径：667
     * 参数：
     * format:string #文件路径
     * callback:function #异步回调
     *
     * @param ctx        the ctx
     * @param legoV8Context the lego v8 context
     */
    public static void readFile(ExpressionContext ctx, LegoContext legoV8Context) {
        LegoUtils.reportDeprecatedOp(legoV8Context, 667);
        final Context context = legoV8Context.getContext();
        final String path = OpDispatcher.getArg(0, ctx).getStringValue();
        final JsValue callback = JsValue.duplicate(OpDispatcher.getArg(1, ctx));
        LegoHandler.runOnLego(new Runnable() {
            @Override
            public void run() {
                try {
                    // A path that climbs above the base directory is turned into an IOException so
                    // it takes the same error-callback route as a missing file.
                    if (!isWithinBase(path)) {
                        throw new IOException("invalid path: " + path);
                    }
                    // The base directory is created if absent; the script path is then joined with
                    // a "/" unless it already starts with one, e.g. "cfg/a.json" becomes destDir +
                    // "/cfg/a.json".
                    String destDir = PathUtils.getOrCreateDirectory(context, "legoV8", true);
                    String relativePath = (path != null && path.startsWith("/")) ? "" : "/";
                    File file = new File(destDir + relativePath + path);
                    FileInputStream inputStream = new FileInputStream(file);
                    final String fileContent;
                    try {
                        // The buffer is sized from available() and filled with one read call, then
                        // decoded as UTF-8.
                        int size = inputStream.available();
                        byte[] chars = new byte[size];
                        inputStream.read(chars);
                        fileContent = new String(chars, "UTF-8");
                        inputStream.close();
                    } finally {
                        inputStream.close();
                    }
                    LegoHandler.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Success passes two arguments: undefined in the error position
                                // and the file text.
                                ctx.executeFunction(callback, new JsValue[]{
                                        JsValue.newUndefined(),
                                        new JsValue(fileContent)});
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, including the invalid-path IOException or a missing file,
                    // reaches the callback as one value built from the error object {code: -1,
                    // stack: message} followed by an undefined node.
                    LegoHandler.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                List<Parser.Node> argsNode = new ArrayList<>();
                                JSONObject error = new JSONObject();
                                error.put("code", -1);
                                error.put("stack", e.getMessage());
                                Parser.Node node = ValueConverter.jsonToNode(error);
                                argsNode.add(node);
                                argsNode.add(Parser.Node.undefinedNode());
                                ctx.executeFunction(callback, new JsValue[]{ValueConverter.jsonToValue(argsNode)});
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
        // undefined is pushed right away; the file text arrives later via the callback.
        OpDispatcher.pushUndefined(ctx);
    }

    /**
     * 写文件.
     * <p>
     * 路径: 668
     * 参数：
     * format:string #文件路径
     * format:string #文件内容
     * callback:function #异步回调
     *
     * @param ctx        the ctx
     * @param legoV8Context the lego v8 context
     */
    public static void writeFile(ExpressionContext ctx, final LegoContext legoV8Context) {
        LegoUtils.reportDeprecatedOp(legoV8Context, 668);
        final Context context = legoV8Context.getContext();
        final String filePath = OpDispatcher.getArg(0, ctx).getStringValue();
        final String content = OpDispatcher.getArg(1, ctx).getStringValue();
        final JsValue callback = JsValue.duplicate(OpDispatcher.getArg(2, ctx));
        LegoHandler.runOnLego(new Runnable() {
            @Override
            public void run() {
                FileOutputStream outputStream = null;
                try {
                    // Same base-climb check as readFile; the thrown IOException is logged and
                    // reported through the error callback below.
                    if (!isWithinBase(filePath)) {
                        throw new IOException("invalid path: " + filePath);
                    }
                    // The path is split at its last "/": fileName keeps the directory part and
                    // filePath_ keeps the name with its leading slash. For "a/b.txt" that gives
                    // "a" and "/b.txt", so the file is destDir + "a" + "/b.txt"; for "b.txt"
                    // fileName stays empty and filePath_ is "b.txt".
                    String destDir = PathUtils.getOrCreateDirectory(context, "legoV8/", true);
                    String fileName = "";
                    if (filePath.contains("/")) {
                        fileName = filePath.substring(0, filePath.lastIndexOf("/"));
                    }
                    String filePath_ = "";
                    if (filePath.contains("/")) {
                        filePath_ = filePath.substring(filePath.lastIndexOf("/"),
                                filePath.length());
                    } else {
                        filePath_ = filePath;
                    }

                    // The parent directory must already exist; writeFile does not create it and
                    // fails with "directory not found" instead.
                    if (!new File(destDir + fileName).exists()) {
                        throw new IOException("directory not found: " + fileName);
                    }

                    File file = new File(destDir + fileName + filePath_);
                    // FileOutputStream opened without append mode replaces any existing content of
                    // the file.
                    outputStream = new FileOutputStream(file);
                    byte[] bytes = content.getBytes("UTF-8");
                    // The UTF-8 bytes of the content are written to the stream one at a time.
                    for (int i = 0; i < bytes.length; i++) {
                        outputStream.write(bytes[i]);
                    }
                    LegoHandler.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                List<Parser.Node> argsNode = new ArrayList<>();
                                // Success gives the callback a single undefined value, meaning no
                                // error.
                                argsNode.add(Parser.Node.undefinedNode());
                                ctx.executeFunction(callback, new JsValue[]{ValueConverter.jsonToValue(argsNode)});
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    });
                } catch (final Exception e) {
                    // Failures are logged through the context logger before the error callback
                    // {code: -1, stack: message} is posted.
                    legoV8Context.getLogger().e("Lego.Functions", "writeFile fail", e);
                    LegoHandler.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                List<Parser.Node> argsNode = new ArrayList<>();
                                JSONObject error = new JSONObject();
                                error.put("code", -1);
                                error.put("stack", e.getMessage());
                                Parser.Node node = ValueConverter.jsonToNode(error);
                                argsNode.add(node);
                                ctx.executeFunction(callback, new JsValue[]{ValueConverter.jsonToValue(argsNode)});
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    });
                } finally {
                    // The stream is flushed and closed here whether the write succeeded or not; it
                    // stays null when failure happens before it is opened.
                    if (outputStream != null) {
                        try {
                            outputStream.flush();
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // Returns undefined at once; the write result is delivered only through the callback.
        OpDispatcher.pushUndefined(ctx);
    }

    /**
     * 转发至 {@link FileFunctions#deleteFileAsync(ExpressionContext, LegoContext)}.
     * <p>
     * 路径: 669 删除文件
     *
     * @param ctx        the ctx
     * @param legoV8Context the lego v8 context
     */
    public static void delegateDeleteFileAsync(ExpressionContext ctx, final LegoContext legoV8Context) {
        LegoUtils.reportDeprecatedOp(legoV8Context, 669);
        // Deletion and its callback are handled entirely by FileFunctions.deleteFileAsync.
        FileFunctions.deleteFileAsync(ctx, legoV8Context);
    }

    /**
     * 判断文件是否存在.
     * <p>
     * 路径: 670
     * 参数：
     * format:string #文件路径
     *
     * @param ctx        the ctx
     * @param legoV8Context the lego v8 context
     */
    public static void fileExists(ExpressionContext ctx, final LegoContext legoV8Context) {
        LegoUtils.reportDeprecatedOp(legoV8Context, 670);
        Context context = legoV8Context.getContext();
        String fileName = OpDispatcher.getArg(0, ctx).getStringValue();
        // An escaping path reports false without touching the disk, the same answer as a missing
        // file.
        if (!isWithinBase(fileName)) {
            OpDispatcher.pushBoolean(false, ctx);
            return;
        }
        // Here the name is always joined with "/", whether or not it already starts with one.
        String destDir = PathUtils.getOrCreateDirectory(context, "legoV8", true);
        File file = new File(destDir + "/" + fileName);
        if (NullSafeOps.safeFileExists(file)) {
            OpDispatcher.pushBoolean(true, ctx);
        } else {
            OpDispatcher.pushBoolean(false, ctx);
        }
    }

    /**
     * 转发至 {@link FileFunctions#checkFileExists(ExpressionContext, LegoContext)}.
     * <p>
     * 路径: 691 检查目录(文件夹)是否存在
     *
     * @param ctx  the ctx
     * @param legoV8Context the lego v8 context
     */
    public static void delegateCheckFileExists(ExpressionContext ctx, final LegoContext legoV8Context) {
        LegoUtils.reportDeprecatedOp(legoV8Context, 691);
        // Left wholly to FileFunctions.checkFileExists.
        FileFunctions.checkFileExists(ctx, legoV8Context);
    }

    /**
     * 同步创建目录，返回是否成功.
     * <p>
     * 路径: 692
     * 参数：
     * format:string #文件路径
     * 可选参数：
     * options:Map
     * |-recursive:bool #是否递归创建，默认 true
     *
     * @param ctx        the ctx
     * @param legoV8Context the lego v8 context
     */
    public static void hasContent(ExpressionContext ctx, final LegoContext legoV8Context) {
        LegoUtils.reportDeprecatedOp(legoV8Context, 692);
        String whichPath = OpDispatcher.getArg(0, ctx).getStringValue();
        Context context = legoV8Context.getContext();
        boolean recursive = true;
        // Options are read only when exactly two arguments are passed; with a third argument the
        // second is ignored and recursive stays true.
        if (OpDispatcher.getArgCount(ctx) == 2) {
            JsValue arg = OpDispatcher.getArg(1, ctx);
            JsValue recursiveValue;
            if (arg.type == 6 && ((recursiveValue = (JsValue) NullSafeOps.safeMapGet(arg.getTableMap(), "recursive")) != null)) {
                recursive = recursiveValue.toBoolean();
            }
        }
        // The check comes after option parsing, so an escaping path returns false without creating
        // anything.
        if (!isWithinBase(whichPath)) {
            OpDispatcher.pushBoolean(false, ctx);
            return;
        }
        String relativePath = (whichPath != null && whichPath.startsWith("/")) ? "" : "/";
        // Creates the directory synchronously, joined the same way as in makeDir, and reports true
        // when getOrCreateDirectory returns a non-empty path.
        String destDir =
                PathUtils.getOrCreateDirectory(context, "legoV8" + relativePath + whichPath, recursive);
        if (NullSafeOps.safeStringEquals(destDir, "")) {
            OpDispatcher.pushBoolean(false, ctx);
        } else {
            OpDispatcher.pushBoolean(true, ctx);
        }
    }

    /**
     * 读取文件.
     * <p>
     * 路径: 693
     * 参数：
     * format:string #文件路径
     *
     * @param ctx        the ctx
     * @param legoV8Context the lego v8 context
     */
    public static void readFileSync(ExpressionContext ctx, final LegoContext legoV8Context) {
        LegoUtils.reportDeprecatedOp(legoV8Context, 693);
        Context context = legoV8Context.getContext();
        String path = OpDispatcher.getArg(0, ctx).getStringValue();
        try {
            // Same path check and joining as readFile, but the result is pushed directly instead
            // of passed to a callback.
            if (!isWithinBase(path)) {
                throw new IOException("invalid path: " + path);
            }
            String destDir = PathUtils.getOrCreateDirectory(context, "legoV8", true);
            String relativePath = (path != null && path.startsWith("/")) ? "" : "/";
            File file = new File(destDir + relativePath + path);
            FileInputStream inputStream = new FileInputStream(file);
            String fileContent;
            try {
                int size = inputStream.available();
                byte[] chars = new byte[size];
                inputStream.read(chars);
                fileContent = new String(chars, "UTF-8");
                inputStream.close();
            } finally {
                inputStream.close();
            }
            OpDispatcher.pushString(fileContent, ctx);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure pushes an empty string, so scripts cannot tell an empty file from a
            // failed read.
            OpDispatcher.pushString("", ctx);
        }
    }

    /**
     * 同步写文件.
     *
     * <p>
     * 路径: 694
     * 参数：
     * format:string #文件路径
     * format:string #文件内容
     *
     * @param ctx        the ctx
     * @param legoV8Context the lego v8 context
     */
    public static void appendFile(ExpressionContext ctx, LegoContext legoV8Context) {
        LegoUtils.reportDeprecatedOp(legoV8Context, 694);
        Context context = legoV8Context.getContext();
        String filePath = OpDispatcher.getArg(0, ctx).getStringValue();
        String content = OpDispatcher.getArg(1, ctx).getStringValue();
        FileOutputStream outputStream = null;
        try {
            if (!isWithinBase(filePath)) {
                throw new IOException("invalid path: " + filePath);
            }
            // Splits the path at its last "/" as writeFile does, reusing filePath for the name
            // part, e.g. "logs/x.txt" becomes directory "logs" and name "/x.txt".
            String destDir = PathUtils.getOrCreateDirectory(context, "legoV8/", true);
            String fileName = "";
            if (filePath.contains("/")) {
                fileName = filePath.substring(0, filePath.lastIndexOf("/"));
            }
            if (filePath.contains("/")) {
                filePath = filePath.substring(filePath.lastIndexOf("/"), filePath.length());
            }

            File file = new File(destDir + fileName);
            // A missing parent directory yields false; the finally block still runs but has no
            // stream to close.
            if (!file.exists()) {
                OpDispatcher.pushBoolean(false, ctx);
                return;
            }

            File fileFinal = new File(destDir + fileName + filePath);
            // The file is opened without append mode, so its previous content is replaced rather
            // than extended.
            outputStream = new FileOutputStream(fileFinal);
            byte[] bytes = content.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                outputStream.write(bytes[i]);
            }
            // true is pushed only after every byte is written; any exception, including the path
            // check, pushes false.
            OpDispatcher.pushBoolean(true, ctx);
        } catch (Exception e) {
            OpDispatcher.pushBoolean(false, ctx);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 转发至 {@link FileFunctions#deleteFile(ExpressionContext, LegoContext)}.
     * <p>
     * 路径：695
     * 参数：
     * arg0:string #文件路径
     *
     * @param ctx        the ctx
     * @param legoV8Context the lego v8 context
     */
    public static void delegateDeleteFile(ExpressionContext ctx, final LegoContext legoV8Context) {
        LegoUtils.reportDeprecatedOp(legoV8Context, 695);
        // Handled wholly by FileFunctions.deleteFile.
        FileFunctions.deleteFile(ctx, legoV8Context);
    }

    /**
     * 判断是否存在依赖.
     *
     * <p>
     * 路径: 954
     * 参数：
     * format:string #文件路径
     *
     * @param ctx        the ctx
     * @param legoV8Context the lego v8 context
     */
    public static void checkDependency(ExpressionContext ctx, final LegoContext legoV8Context) {
        LegoUtils.reportDeprecatedOp(legoV8Context, 954);
        String fileName = OpDispatcher.getArg(0, ctx).getStringValue();
        // Asks the dependency host whether the file exists, passing the script's name unchanged,
        // without isWithinBase or the legoV8 directory.
        OpDispatcher.pushBoolean(
                LegoDependency.getHost().fileExists(fileName), ctx);
    }

    /**
     * Checks that a path never climbs above its starting directory. Segments split on "/" or "\"
     * are counted: a named segment adds one level, "." and empty segments add nothing, and ".."
     * removes one, failing as soon as the depth goes below zero. So "a/../b" passes (1, 0, 1)
     * while "a/../../b" fails at the second "..". A null path is accepted.
     */
    private static boolean isWithinBase(String path) {
        if (path == null) {
            return true;
        }
        int depth = 0;
        for (String part : path.split("[/\\\\]")) {
            if (part.equals("..")) {
                if (--depth < 0) {
                    return false;
                }
            } else if (!part.isEmpty() && !part.equals(".")) {
                depth++;
            }
        }
        return true;
    }
}
