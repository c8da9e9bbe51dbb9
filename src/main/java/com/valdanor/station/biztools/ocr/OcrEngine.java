/*
 * Wraps one shared native StationOcr engine behind a lazily created singleton. createOcr loads the
 * native libraries, installs the AB provider, asks OcrComponentManager for model paths, builds the
 * engine from the first four, and then releases the components. Each native recognize method takes
 * the class lock, returns null if no engine exists, calls the engine, and maps the OcrResult into
 * a ScanResult2 or null by checking fields in a fixed priority. The QR path uses a separate Java
 * reader and needs no engine. The fallback methods chain the native barcode path with it. Calls
 * made before createOcr or after release yield null.
 */
package com.valdanor.station.biztools.ocr;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dorridex.station.OcrResult;
import com.dorridex.station.StationOcr;
import com.dorridex.station.abConfig.DataUtils;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.fs.component2.VitaComp;
import com.valdanor.pinduoduo.pxing.reader.MultiFormatReader;
import com.valdanor.station.ImageUtils;

import java.util.Iterator;
import java.util.List;

public class OcrEngine {
    /**
     * Null until createOcr succeeds and again after release; every read and write of it happens
     * while holding the OcrEngine class lock.
     */
    private StationOcr ocrEngine;
    private static OcrEngine instance;

    /**
     * Double-checked lazy creation that uses the same class lock as the engine guard, so it can
     * briefly wait on a running recognition.
     */
    public static OcrEngine getInstance() {
        if (instance == null) {
            synchronized (OcrEngine.class) {
                if (instance == null) {
                    instance = new OcrEngine();
                }
            }
        }
        return instance;
    }

    public void createOcr() {
        try {
            synchronized (OcrEngine.class) {
                // Repeated calls build the engine at most once; once it exists, later calls only
                // log.
                if (ocrEngine == null) {
                    // 加载so
                    OcrSoLoader.preLoadSo();
                    Logger.i("OcrManager", "createOcr");
                    DataUtils.setProvider(new OcrAbProvider());
                    // getOcrPathList receives a callback that runs createOcr again; when it fires
                    // is up to OcrComponentManager. A null path list means no engine is built on
                    // this call.
                    List<VitaComp> components = OcrComponentManager.getInstance().getComponents();
                    List<String> path = OcrComponentManager.getInstance().getOcrPathList(components, true, new Runnable() {
                        @Override
                        public void run() {
                            createOcr();
                        }
                    });
                    try {
                        if (path != null) {
                            Logger.i("OcrManager", "createOcr use comp 2");
                            // The list is read by position and needs at least four entries in
                            // constructor order; a shorter list throws, finally still releases the
                            // components, and the outer catch logs it.
                            ocrEngine = new StationOcr(path.get(0), path.get(1), path.get(2),
                                path.get(3));
                        }
                    } finally {
                        // Components are released whether or not the engine was built, including
                        // when an exception is thrown above.
                        OcrComponentManager.getInstance().releaseComponents(components);
                    }
                } else {
                    Logger.i("OcrManager", "ocr has created");
                }
            }

        } catch (Exception e) {
            // Exceptions from path lookup or engine construction are logged and swallowed, leaving
            // ocrEngine null so recognize calls return null.
            Logger.e("OcrManager", "create error:" + NullSafeOps.safeExceptionMessage(e));
        }
    }

    public void release() {
        try {
            Logger.i("OcrManager", "release");
            synchronized (OcrEngine.class) {
                if (ocrEngine != null) {
                    // Disposing under the lock before clearing the field means no recognize call
                    // can be inside the engine while it is torn down.
                    ocrEngine.dispose();
                    ocrEngine = null;
                }
            }
        } catch (Exception e) {
            Logger.e("OcrManager", "release error:" + NullSafeOps.safeExceptionMessage(e));
        }
    }

    /**
     * Returns the first match in priority order: a shelf code, then a code string of codeType 4,
     * then a waybill code only when the engine sets stopFlag; anything else yields null. A frame
     * carrying both a shelf code and a waybill takes the shelf-code branch, and the waybill stays
     * reachable only through ocrResult.
     */
    public ScanResult2 recognizeFrame(byte[] data, int width, int height, int ocrRegion) {
        if (data == null) {
            return null;
        }
        long recordTime = System.currentTimeMillis();
        // 图片标记
        String imgTag = ocrRegion + "_ocrPic_" + recordTime;

        OcrResult ocrResult;
        synchronized (OcrEngine.class) {
            if (ocrEngine == null) {
                return null;
            }
            // Running under the class lock means frames are recognized one at a time and never
            // overlap release or createOcr.
            ocrResult = ocrEngine.recognizeAllWithImgtag(data, data.length,
                    width, height, 3, imgTag);
        }
        if (ocrResult != null) {
            if (ocrResult.shelfCode != null && !ocrResult.shelfCode.isEmpty()) {
                PLog.i("OcrManager", "ocr shelfCode:" +  ocrResult.shelfCode);
                ScanResult2 r = new ScanResult2();
                r.ocrResult = ocrResult;
                r.shelfCode = ocrResult.shelfCode;
                return r;
            } else if (!TextUtils.isEmpty(ocrResult.codeString) && ocrResult.codeType == 4) {
                PLog.i("OcrManager", "light odeResult:" + ocrResult.codeString);
                ScanResult2 r = new ScanResult2();
                r.ocrResult = ocrResult;
                r.codeString = ocrResult.codeString;
                return r;
            } else if (ocrResult.stopFlag) {
                if (!TextUtils.isEmpty(ocrResult.waybillCode)) {
                    PLog.i("OcrManager", "OcrResult:" + ocrResult.waybillCode);
                    Iterator phoneIterator;
                    if (ocrResult.phoneList != null) {
                        // The loop body is empty; the update clause logs each phone number as the
                        // iterator advances.
                        for(phoneIterator = NullSafeOps.safeArrayListIterator(ocrResult.phoneList); phoneIterator.hasNext(); PLog.i("OcrManager", "phone list:" + (String)phoneIterator.next())) {
                        }
                    }
                    ScanResult2 r = new ScanResult2();
                    r.ocrResult = ocrResult;
                    if (r.timings != null) {
                        // algo_ocr is measured from before the lock was taken, so it includes any
                        // wait for the lock as well as the engine call; each timestamp reads the
                        // clock separately.
                        NullSafeOps.safePut(r.timings, "algo_ocr", System.currentTimeMillis() - recordTime);
                        NullSafeOps.safePut(r.timings, "end_ocr", System.currentTimeMillis());
                        NullSafeOps.safePut(r.timings, "t_end_ocr", System.currentTimeMillis());
                    }
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * Only results the engine marks with stopFlag are returned. None of ScanResult2's string
     * fields are filled, so callers must read texts and phones from ocrResult; ocrUrl, roi and
     * flag are passed to the engine unchanged.
     */
    public ScanResult2 recognizePhoneTexts(byte[] data, int width, int height, int ocrRegion,
        String ocrUrl, int[] roi, boolean flag) {
        if (data == null) {
            return null;
        }
        // 图片标记
        String imgTag = ocrRegion + "_ocrPic_" + System.currentTimeMillis();

        OcrResult ocrResult;
        synchronized (OcrEngine.class) {
            if (ocrEngine == null) {
                return null;
            }
            ocrResult = ocrEngine.recognizePhone(data, data.length, width, height, 3, imgTag, ocrUrl, roi, flag);
        }
        if (ocrResult != null && ocrResult.stopFlag) {
            PLog.i("OcrManager", "OcrPhoneTexts:" + ocrResult.ocrTexts);
            Iterator phoneIterator;
            if (ocrResult.phoneList != null) {
                for(phoneIterator = NullSafeOps.safeArrayListIterator(ocrResult.phoneList); phoneIterator.hasNext(); PLog.i("OcrManager", "ocr phone list:" + (String)phoneIterator.next())) {
                }
            }
            ScanResult2 r = new ScanResult2();
            r.ocrResult = ocrResult;
            return r;
        }
        return null;
    }

    /**
     * A waybill code wins over a generic code string, and codeString is copied only for codeType
     * 4. Any non-empty code string still yields a non-null result, which stops
     * recognizeWithFallback from trying the QR reader.
     */
    public ScanResult2 recognizeBarcode(byte[] data, int width, int height) {
        if (data == null) {
            return null;
        }
        long recordTime = System.currentTimeMillis();
        OcrResult ocrResult;
        synchronized (OcrEngine.class) {
            if (ocrEngine == null) {
                return null;
            }
            ocrResult = ocrEngine.recognizeBarcode(data, data.length,
                    width, height, 3);
        }
        if (ocrResult != null) {
            if (!TextUtils.isEmpty(ocrResult.waybillCode)) {
                PLog.i("OcrManager", "BarcodeResult:" + ocrResult.waybillCode);
                ScanResult2 r = new ScanResult2();
                r.ocrResult = ocrResult;
                if (r.timings != null) {
                    NullSafeOps.safePut(r.timings, "algo_ocr", System.currentTimeMillis() - recordTime);
                    NullSafeOps.safePut(r.timings, "end_ocr", System.currentTimeMillis());
                    NullSafeOps.safePut(r.timings, "t_end_ocr", System.currentTimeMillis());
                }
                return r;
            } else if (!TextUtils.isEmpty(ocrResult.codeString)) {
                PLog.i("OcrManager", "other BarcodeResult:" + ocrResult.codeString + ", codeType:" + ocrResult.codeType);
                ScanResult2 r = new ScanResult2();
                r.ocrResult = ocrResult;
                if (ocrResult.codeType == 4) {
                    r.codeString = ocrResult.codeString;
                }
                return r;
            }
        }
        return null;
    }

    /**
     * Any non-empty code string counts as a hit regardless of codeType, and the value is left only
     * in ocrResult.
     */
    public ScanResult2 recognizeCodeString(byte[] data, int width, int height) {
        if (data == null) {
            return null;
        }
        OcrResult ocrResult;
        synchronized (OcrEngine.class) {
            if (ocrEngine == null) {
                return null;
            }
            ocrResult = ocrEngine.recognizeGeneralCode(data, data.length,
                    width, height, 3);
        }
        if (ocrResult != null) {
            if (!TextUtils.isEmpty(ocrResult.codeString)) {
                PLog.i("OcrManager", "other BarcodeResult:" + ocrResult.codeString + ", type: " + ocrResult.codeType);
                ScanResult2 r = new ScanResult2();
                r.ocrResult = ocrResult;
                return r;
            }
        }
        return null;
    }

    public ScanResult2 recognizeBarcodeBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        OcrResult ocrResult;
        synchronized (OcrEngine.class) {
            if (ocrEngine == null) {
                return null;
            }
            // The pixel copy happens inside the lock after the engine check, so no copy is made
            // when there is no engine; a failed copy returns null without calling the engine.
            byte[] barCodeBytes = BitmapUtils.getBitmapBytes(bitmap);
            if (barCodeBytes == null) {
                return null;
            }
            ocrResult = ocrEngine.recognizeBarcode(barCodeBytes,
                barCodeBytes.length, width, height, 5);
        }
        // Only a waybill code counts as success here; a result with just a code string returns
        // null, which lets the bitmap fallback go on to the QR reader.
        if (ocrResult != null && !TextUtils.isEmpty(ocrResult.waybillCode)) {
            PLog.i("OcrManager", "BarcodeByBitmap Result:" + ocrResult.waybillCode);
            ScanResult2 r = new ScanResult2();
            r.ocrResult = ocrResult;
            return r;
        }
        return null;
    }

    /**
     * Decodes with a Java MultiFormatReader instead of the native engine, so it works without
     * createOcr and takes no lock. A null or empty read, or any throwable, gives null.
     */
    public ScanResult2 recognizeQrCode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        try {
            MultiFormatReader multiFormatReader = new MultiFormatReader();

            int[] qrTypeArray = new int[] {11};

            long start = System.currentTimeMillis();
            com.valdanor.pinduoduo.qrcode.api.ScanResult2 result = multiFormatReader.read(bitmap, qrTypeArray);
            // The bitmap goes to ImageUtils.recycleBitmap right after the read, before the content
            // is checked, whether or not a code was found.
            ImageUtils.recycleBitmap(bitmap);

            if (!TextUtils.isEmpty(result.getContent())) {
                PLog.i("OcrManager", "cost time,"
                        + (System.currentTimeMillis() - start)
                        + ", text: " + result.getContent());
                ScanResult2 r = new ScanResult2();
                r.text = result.getContent();
                return r;
            }
        } catch (Throwable th) {
            PLog.e("OcrManager", NullSafeOps.safeThrowableMessage(th));
        }
        return null;
    }

    /**
     * The bitmap is used only when the byte-array barcode path returns null, for example because
     * no engine exists or nothing was decoded.
     */
    public ScanResult2 recognizeWithFallback(Bitmap bitmap, byte[] data, int width,int height) {
        ScanResult2 result = recognizeBarcode(data, width, height);
        if (result == null) {
            result = recognizeQrCode(bitmap);
        }
        return result;
    }

    public ScanResult2 recognizeBitmapWithFallback(Bitmap bitmap, int width, int height) {
        // recognizeBarcodeBitmap only copies pixels out of the bitmap, so the same bitmap can
        // still be passed to the QR reader afterwards.
        ScanResult2 result = recognizeBarcodeBitmap(bitmap, width, height);
        if (result == null) {
            result = recognizeQrCode(bitmap);
        }
        return result;
    }

    /**
     * This runs under the class lock, like every other use of the engine.
     */
    public void stopEngine() {
        synchronized (OcrEngine.class) {
            if (ocrEngine != null) {
                // Unlike release, this keeps the engine instance, so later recognize calls go on
                // working.
                ocrEngine.multiFrameReset();
            }
        }
    }
}
