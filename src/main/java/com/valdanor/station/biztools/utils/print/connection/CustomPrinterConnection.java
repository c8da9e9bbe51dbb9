/*
 * Runs a printer authorization handshake over an already open printer socket and reports pass or
 * fail through one ResultCallback. connect stores the callback and device, then asks the server
 * for the printer's command list. If the server demands verification, a hex-decoded random command
 * is written to the socket and a background read loop starts. The printer's first reply goes to
 * the server as hex, the server's answer is written back as hex-decoded bytes, and the printer's
 * second reply must read "success". Server or network failures before verification count as
 * passing; failures during verification count as failing.
 */
package com.valdanor.station.biztools.utils.print.connection;

import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.efix.EfixPatchProxy;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import okio.ByteString;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.biztools.utils.print.entity.CommandResponse;
import com.valdanor.station.biztools.utils.print.printer.PrinterChannel;
import com.valdanor.station.biztools.utils.print.printer.PrinterConnector;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketReadManager;
import com.valdanor.station.biztools.utils.print.printer.SocketReadTask;
import com.valdanor.station.biztools.utils.print.c.PrintUtils;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.common.StringResultEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.uikit.util.AbUtils;

import java.util.Arrays;
import java.util.HashMap;

public class CustomPrinterConnection implements PrinterConnector {
    // 最近一次成功获取的打印机指令
    public static CommandResponse lastCommandResponse;

    /**
     * connect writes both fields together under the instance lock; notifyAuthResult reads
     * authCallback, and submitVerificationCode reads bluetoothDevice for the second server
     * request.
     */
    private ResultCallback<Boolean> authCallback;
    private BluetoothDevice bluetoothDevice;

    /**
     * Takes the stored callback under the lock and calls it outside the lock. Several paths can
     * report, for example a failed verification request followed by a failed socket read. When the
     * AbUtils switch checked here is on, the callback is cleared on first use and later reports
     * are dropped; when it is off, each report reaches the callback.
     */
    private void notifyAuthResult(boolean value) {
        // Every method here first asks EfixPatchProxy; when it reports the call intercepted, the
        // method returns without running its own body.
        if (EfixPatchProxy.proxyWithArg(value ? (byte) 1 : (byte) 0, this, 373).intercepted) {
            return;
        }
        ResultCallback<Boolean> cb;
        synchronized (this) {
            cb = authCallback;
            if (AbUtils.isPrinterConnectFixEnabled()) {
                authCallback = null;
            }
        }
        if (cb != null) {
            cb.accept(value);
        }
    }

    private void readAuthResponse() {
        // Points the shared read manager at the socket owned by PrinterSocketManager, so the loop
        // reads from the same connection the commands are written to; the loop then runs on
        // AsyncTask's thread pool so blocking reads stay off the calling thread.
        PrinterSocketReadManager.getInstance().setSocket(PrinterSocketManager.getInstance().socket);
        new SocketReadTask(new SocketReadTask.ReadLoopCallback() {
            // Separates the two expected replies: the first is the printer's challenge, and any
            // later one is the verdict.
            private boolean firstRead = true;

            @Override
            public void readLoop() {
                if (EfixPatchProxy.proxyWithoutArgs(this, 366).intercepted) {
                    return;
                }
                // A fresh 1024-byte buffer is used for each read and only the reported length is
                // copied out, so a 3-byte reply yields a 3-byte array.
                byte[] socketItem = new byte[1024];
                PrinterSocketReadManager.ReadResult readResult = null;
                while ((readResult = PrinterSocketReadManager.getInstance().read(socketItem)) != null
                        && readResult.code == PrinterSocketReadManager.ReadResult.SUCCESS) {
                    int len = readResult.length;
                    byte[] printResByte = new byte[len];
                    System.arraycopy(socketItem, 0, printResByte, 0, len);
                    socketItem = new byte[1024];
                    Logger.i("CustomPrinterConnection", "read socket: " + Arrays.toString(printResByte));

                    if (!firstRead) {
                        // The verdict bytes are decoded with the default charset and compared
                        // case-insensitively, so "SUCCESS" passes while anything else, including
                        // "success" with extra trailing bytes, fails.
                        if (NullSafeOps.safeStringEqualsIgnoreCase("success", new String(printResByte))) {
                            markConnected();
                        } else {
                            Logger.i("CustomPrinterConnection", "auth failed");
                            notifyAuthResult(false);
                        }
                        // Stops after the verdict; the read result is still SUCCESS here, so the
                        // check after the loop adds no second report.
                        break;
                    } else {
                        firstRead = false;
                        // Joins PrintUtils' per-byte hex strings with no separator before sending
                        // the challenge to the server.
                        String[] hexStrings = PrintUtils.toHexStrings(printResByte);
                        StringBuilder printRes = new StringBuilder();
                        for (String str : hexStrings) {
                            printRes.append(str);
                        }
                        submitVerificationCode(printRes.toString());
                    }
                }
                // A null result or a non-SUCCESS code ends the loop, including when the socket
                // fails before any verdict arrives, and counts as an authorization failure.
                if (readResult == null || readResult.code != PrinterSocketReadManager.ReadResult.SUCCESS) {
                    notifyAuthResult(false);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void markConnected() {
        if (EfixPatchProxy.proxyWithoutArgs(this, 374).intercepted) {
            return;
        }

        Logger.i("CustomPrinterConnection", "onConnected");
        notifyAuthResult(true);
    }

    private void requestPrinterCommand(final BluetoothDevice device) {
        HashMap<String, String> params = new HashMap<>();
        // Identifies the printer to the server by its name and by the address as normalized by
        // PrintUtils.
        NullSafeOps.safeMapPut(params, "printer_name", device.getName());
        NullSafeOps.safeMapPut(params, "mac", PrintUtils.normalizeAddress(device));
        RequestUtil.postForm("/api/orion/post-orion/printer/command/list", null, params, new JsonCallback<CommandResponse>() {
            @Override
            public void onSuccess(int code, CommandResponse response) {
                handleCommandResponse(code, response);
            }

            public void handleCommandResponse(int code, final CommandResponse response) {
                if (EfixPatchProxy.proxyWithTwoArgs(code, response, this, 365).intercepted) {
                    return;
                }
                super.onSuccess(code, response);
                // An empty, unsuccessful or result-less reply does not block printing: it reports
                // success.
                if (response == null || !response.success || response.result == null) {
                    notifyAuthResult(true);
                } else {
                    lastCommandResponse = response;
                    // Verification runs only when the server asks for it and supplies a non-empty
                    // randomCommand hex string.
                    if (response.result.needVerificationCode && !TextUtils.isEmpty(response.result.randomCommand)) {
                        Logger.i("CustomPrinterConnection", "need verify, send randomCommand");
                        // The command is decoded with okio's ByteString and written on an IO
                        // thread; the read loop starts at once and does not wait for that write.
                        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "", new Runnable() {
                            @Override
                            public void run() {
                                PrinterChannel.create(PrinterSocketManager.getInstance().getSocket())
                                        .writeBytes(ByteString.decodeHex(response.result.randomCommand).toByteArray());
                            }
                        });
                        readAuthResponse();
                    } else {
                        Logger.i("CustomPrinterConnection", "requestCommand direct callback");
                        notifyAuthResult(true);
                    }
                }
            }

            @Override
            public void onFailure(int code, String error) {
                if (EfixPatchProxy.proxyWithTwoArgs(code, error, this, 369).intercepted) {
                    return;
                }
                // A failed command-list request also reports success, so a network problem at this
                // stage does not stop the connection.
                notifyAuthResult(true);
            }
        });
    }

    /**
     * Called from the read loop with the printer's challenge as hex; it relies on bluetoothDevice
     * having been set by connect.
     */
    private void submitVerificationCode(String randomString) {
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "random_string", randomString);
        NullSafeOps.safeMapPut(params, "mac", PrintUtils.normalizeAddress(bluetoothDevice));
        NullSafeOps.safeMapPut(params, "printer_name", bluetoothDevice.getName());
        RequestUtil.postForm("/api/orion/post-orion/printer/verification/code", null, params, new JsonCallback<StringResultEntity>() {
            @Override
            public void onSuccess(int code, StringResultEntity response) {
                handleVerificationResult(code, response);
            }

            public void handleVerificationResult(int code, final StringResultEntity response) {
                if (EfixPatchProxy.proxyWithTwoArgs(code, response, this, 364).intercepted) {
                    return;
                }
                // A missing response or result ends the handshake as failed. On success nothing is
                // reported here; the outcome comes from the printer's next reply in the read loop.
                if (response == null || response.result == null) {
                    notifyAuthResult(false);
                    return;
                }
                final String authCode = response.result;
                Logger.i("CustomPrinterConnection", "send auth code command");
                // Writes the server's hex-decoded auth code to the printer; the printer's answer
                // to it is the verdict the read loop waits for.
                PrinterChannel.create(PrinterSocketManager.getInstance().getSocket()).writeBytes(ByteString.decodeHex(authCode).toByteArray());

            }

            @Override
            public void onFailure(int code, String error) {
                if (EfixPatchProxy.proxyWithTwoArgs(code, error, this, 367).intercepted) {
                    return;
                }
                // A failed verification request reports failure while the read loop may still be
                // waiting for a reply.
                notifyAuthResult(false);
            }
        });
    }

    @Override
    public void connect(BluetoothDevice device, ResultCallback<Boolean> resultCallback) {
        if (EfixPatchProxy.proxyWithTwoArgs(device, resultCallback, this, 370).intercepted) {
            return;
        }

        // A new connect replaces any earlier callback that has not yet been called.
        synchronized (this) {
            authCallback = resultCallback;
            bluetoothDevice = device;
        }
        requestPrinterCommand(device);
    }
}
