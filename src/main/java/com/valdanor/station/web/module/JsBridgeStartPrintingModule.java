/*
 * Sends print jobs from a web page to the connected Bluetooth printer. startPrinting parses the
 * JSON request into JsStartPrint and may show a loading message. It goes on only when the printer
 * socket is connected to a device whose name equals the requested name. Raw hex commands in
 * printContent are written directly; otherwise the printInstruct URL is posted with printParam,
 * and the instruction it returns is written. Writes run on I/O tasks and UI work is posted through
 * runOnMainThread; every path answers the callback and posts a mask hide. The print and callback
 * fields hold the latest call's request, which the asynchronous steps read.
 */
package com.valdanor.station.web.module;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ActivityUtil;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.utils.print.printer.PrinterChannel;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;
import com.valdanor.station.biztools.utils.print.printer.PrinterDevice;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.printer.dialog.OnPrinterSelectedListener;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.JsApiContext;
import com.valdanor.toast.ToastUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 开始打印
 */
public class JsBridgeStartPrintingModule implements OnPrinterSelectedListener, JsApiModule {
    public static final String TAG = "Module_startPrinting";
    private JsApiContext context;
    /**
     * Request from the latest startPrinting call. doPrint and its network callbacks read it later.
     */
    private JsStartPrint print;
    /**
     * Reassigned on each startPrinting and read from I/O and network callbacks, so a newer call
     * changes where pending results are delivered.
     */
    JsApiCallback callback;

    @Override
    public void onPrinterSelected(PrinterDevice device) {

    }

    @Override
    public void setContext(JsApiContext context) {
        this.context = context;
    }

    @JsInterface
    public void startPrinting(String source, JsApiCallback callback) {
        this.callback = callback;
        PLog.i(TAG, source + "");
        this.print = JsonUtil.fromJson(source,JsStartPrint.class);

        // A request without hideLoading shows the message, because an unset boolean field is
        // false. The cast requires the activity to be a BaseStationActivity.
        if (!print.hideLoading) {
            runOnMainThread(new ResultCallback() {
                @Override
                public void accept(Object o) {
                    ((BaseStationActivity) context.activity).showMessageWithStyle("\u6253\u5370\u4efb\u52a1\u53d1\u9001\u4e2d", ProgressStyle.MESSAGE);
                }
            });
        }

        // Only a live socket whose device name matches print.name is used. TextUtils.equals treats
        // two nulls as equal, so a request with no name matches a device that reports no name.
        if (PrinterSocketManager.getInstance().isConnected()) {
            Logger.i(TAG, "PrinterSocketManager isSocketConnected");
            BluetoothDevice bluetoothDevice = PrinterSocketManager.getInstance().getDevice();

            if (bluetoothDevice != null && TextUtils.equals(bluetoothDevice.getName(), print.name)) {
                Logger.i(TAG, "bluetoothDevice != null");
                // printContent wins whenever it is present, even if it is empty. Its commands are
                // written and the server is not asked.
                if (print.printContent != null) {
                    directPrintArray(print.printContent);

                } else {
                    doPrint();
                }
                return;
            }
        }

        // Reached when the socket is not connected or the names differ. The failure is answered
        // before the mask hide is posted.
        callback.onResult(new JsApiReponse<>(false, -1, "\u672a\u8fde\u63a5\u6253\u5370\u673a", null));
        runOnMainThread(new ResultCallback() {
            @Override
            public void accept(Object o) {
                ((BaseStationActivity) context.activity).hideMask();
            }
        });
    }

    /**
     * Runs on an I/O task with a PrinterChannel over the current socket. Each non-empty entry is
     * written as hex and empty entries are skipped. result is the AND of all writes; writeHex
     * still runs for every later entry after a failure, because flag is computed before the &&. An
     * empty list writes nothing and counts as success.
     */
    private void directPrintArray(List<String> str) {

        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "JsBridgeStartPrintingModule#directPrintArray", () -> {
            PrinterChannel printer = PrinterChannel.create(PrinterSocketManager.getInstance().getSocket());

            boolean result = true;

            Iterator iterator = NullSafeOps.safeListIterator(str);
            while (iterator.hasNext()) {
                String pri = (String) iterator.next();
                if (!TextUtils.isEmpty(pri)) {
                    boolean flag = printer.writeHex(pri);
                    result = result && flag;
                }
            }

            // On success a toast is posted if the activity is still alive. The callback is
            // answered from the I/O thread, then the mask hide is posted.
            JsApiReponse reponse;
            if (result) {
                runOnMainThread(new ResultCallback() {
                    @Override
                    public void accept(Object o) {
                        if (context != null && ActivityUtil.isAlive(context.activity)) {
                            ToastUtil.showInActivity(context.activity, "\u53d1\u9001\u6210\u529f");
                        }
                    }
                });
                reponse = new JsApiReponse<>(true, 0, "\u6253\u5370\u6210\u529f", null);
            } else {
                reponse = new JsApiReponse<>(false, -1, "\u6253\u5370\u5931\u8d25", null);
            }

            callback.onResult(reponse);
            runOnMainThread(new ResultCallback() {
                @Override
                public void accept(Object o) {
                    if (context != null && ActivityUtil.isAlive(context.activity)) {
                        ((BaseStationActivity) context.activity).hideMask();
                    }
                }
            });

        });

    }


    private void doPrint() {

        // Posts printParam as form fields to the URL in print.printInstruct. The response is
        // parsed into PrintWaybillResponse and handed to onWaybillResponse.
        RequestUtil.postForm(print.printInstruct, null, print.printParam, new JsonCallback<PrintWaybillResponse>() {
            @Override
            public void onSuccess(int requestId, PrintWaybillResponse response) {
                onWaybillResponse(requestId, (PrintWaybillResponse) response);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                // A network failure hides the mask and answers the fixed failure message. No
                // server text is available on this path.
                runOnMainThread(new ResultCallback() {
                    @Override
                    public void accept(Object o) {
                        ((BaseStationActivity) context.activity).hideMask();
                    }
                });

                JsApiReponse response = new JsApiReponse<>(false, -1, "\u6253\u5370\u5931\u8d25", null);
                callback.onResult(response);
            }

            public void onWaybillResponse(int requestId, PrintWaybillResponse response) {
                // An instruction is usable only when response.success is true and data yields a
                // non-empty print_instruct. The write then moves to an I/O task and this method
                // returns.
                if (response.success) {
                    String printcontent = ConsumerUtil.Optional.of(response)
                            .map(waybillResponse -> waybillResponse.data)
                            .map(waybillData -> waybillData.print_instruct).get();

                    if (!TextUtils.isEmpty(printcontent)) {
                        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "JsBridgeStartPrintingModule#doPrint", () -> printAndReport(printcontent));
                        return;
                    }
                }

                runOnMainThread(new ResultCallback() {
                    @Override
                    public void accept(Object o) {
                        ((BaseStationActivity) context.activity).hideMask();
                    }
                });

                // Otherwise the server's errorMsg is preferred, with the fixed failure message as
                // the fallback.
                String res = !TextUtils.isEmpty(response.errorMsg) ? response.errorMsg : "\u6253\u5370\u5931\u8d25";
                JsApiReponse reponse = new JsApiReponse<>(false, -1, res, null);
                callback.onResult(reponse);
            }

            // Writes the whole instruction in one writeHex call. The mask hide is posted before
            // the outcome is known, a toast is posted only on success, and the callback is
            // answered from the I/O thread.
            private void printAndReport(String printcontent) {
                PrinterChannel printer = PrinterChannel.create(PrinterSocketManager.getInstance().getSocket());
                boolean result = printer.writeHex(printcontent);
                runOnMainThread(new ResultCallback() {
                    @Override
                    public void accept(Object o) {
                        if (context != null && ActivityUtil.isAlive(context.activity)) {
                            ((BaseStationActivity) context.activity).hideMask();
                        }
                    }
                });
                JsApiReponse response;
                if (result) {
                    runOnMainThread(new ResultCallback() {
                        @Override
                        public void accept(Object o) {
                            if (context != null && ActivityUtil.isAlive(context.activity)) {
                                ToastUtil.showInActivity(context.activity, "\u53d1\u9001\u6210\u529f");
                            }
                        }
                    });
                    response = new JsApiReponse<>(true, 0, "", null);
                } else {
                    response = new JsApiReponse<>(false, -1, "\u6253\u5370\u5931\u8d25", null);
                }
                JsBridgeStartPrintingModule.this.callback.onResult(response);
            }
        });
    }

    /**
     * Posts the task to the UI thread through ThreadPool and calls it with null, which every
     * caller ignores. A null task is skipped.
     */
    private void runOnMainThread(ResultCallback task) {
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "JsBridgeStartPrintingModule#runOnMainThread", new Runnable() {
            @Override
            public void run() {
                if (task != null) {
                    task.accept(null);
                }
            }
        });
    }


    public static class PrintWaybillResponse extends StationBaseHttpEntity {
        /**
         * Gson accepts the payload under either "data" or "result".
         */
        @SerializedName(value = "data", alternate = "result")
        private PrintWaybillData data;
    }

    public static class PrintWaybillData {
        /**
         * Gson accepts the key as either "print_instruct" or "printInstruct".
         */
        @SerializedName(value = "print_instruct", alternate = "printInstruct")
        public String print_instruct;
    }

    /**
     * Request shape sent by the page. name must match the connected device. printContent holds hex
     * command strings written directly. printInstruct is the URL posted, with printParam as form
     * fields, when printContent is absent.
     */
    public static class JsStartPrint {
        public String templateUrl;//模板url
        public String taskId;
        public String mailOrderSn;//邮单号
        public String uuid;
        public String name;//打印机名称
        public Map<String, String> printParam;
        public boolean hideLoading;//是否隐藏发送中 loading 提示
        public List<String> printContent;
        public String printInstruct;

        /**
         * Logs identifiers only. printParam, printContent, printInstruct and hideLoading are left
         * out.
         */
        @Override
        public String toString() {
            return "JsStartPrint{" +
                    "uuid='" + uuid + '\'' +
                    ", templateUrl='" + templateUrl + '\'' +
                    ", taskId='" + taskId + '\'' +
                    ", mailOrderSn='" + mailOrderSn + '\'' +
                    ", name='" + name + '\'' +
                    '}';
        }
    }
}
