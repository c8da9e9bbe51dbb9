/*
 * Turns an exception into a numeric error code. A fixed table of iris, OkDownload, SQLite and JDK
 * exception types gives negative codes. Any other exception goes to NetworkErrorClassifier. The
 * sign is flipped when DownloadManager reports the network as unavailable.
 */
package com.valdanor.basiccomponent.iris;

import com.liulishuo.okdownload.core.exception.FileBusyAfterRunException;
import calnetec.core.exception.FileConflictException;
import com.liulishuo.okdownload.core.exception.PreAllocateException;
import com.liulishuo.okdownload.core.exception.ResumeFailedException;
import com.liulishuo.okdownload.core.exception.ServerCanceledException;
import com.liulishuo.okdownload.core.exception.InterruptException;

import android.database.sqlite.SQLiteFullException;

import com.valdanor.basiccomponent.iris.exception.IrisException;
import com.valdanor.basiccomponent.iris.exception.IrisFileIoException;
import com.valdanor.basiccomponent.iris.exception.IrisNetworkIoException;
import com.valdanor.basiccomponent.iris.exception.IrisStreamIoException;
import com.valdanor.pinduoduo.http.error.NetworkErrorClassifier;

import java.io.FileNotFoundException;
import java.net.HttpRetryException;
import java.net.UnknownServiceException;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeoutException;

public class IrisErrorCodes {
    /**
     * 网络不可用时返回负值
     */
    public static int getErrorCode(Exception e) {
        // Null gives 0 without querying the network state.
        if (e == null) {
            return 0;
        }
        int code = mapErrorCode(e);
        if (!DownloadManager.isNetworkAvailable()) {
            // For example, an IrisFileIoException maps to -82, and this returns 82 while the
            // network is unavailable, so the sign separates the two cases.
            return code * -1;
        }
        return code;
    }

    /**
     * The checks run top to bottom and the first instanceof match wins. A type listed earlier
     * therefore takes precedence over any supertype listed later.
     */
    private static int mapErrorCode(Exception e) {
        if (e instanceof IrisStreamIoException) {
            return -84;
        } else if (e instanceof SQLiteFullException) {
            return -83;
        } else if (e instanceof IrisFileIoException) {
            return -82;
        } else if (e instanceof IrisException) {
            return -81;
        } else if (e instanceof IrisNetworkIoException) {
            return -80;
        } else if (e instanceof FileBusyAfterRunException) {
            return -50;
        } else if (e instanceof FileConflictException) {
            return -51;
        } else if (e instanceof PreAllocateException) {
            return -53;
        } else if (e instanceof ServerCanceledException) {
            return -54;
        } else if (e instanceof InterruptException) {
            return -55;
        } else if (e instanceof ResumeFailedException) {
            return -56;
        } else if (e instanceof ArrayIndexOutOfBoundsException) {
            return -62;
        } else if (e instanceof NumberFormatException) {
            return -61;
        } else if (e instanceof SecurityException) {
            return -68;
        } else if (e instanceof TimeoutException) {
            return -69;
        } else if (e instanceof HttpRetryException) {
            return -13;
        } else if (e instanceof NullPointerException) {
            return -65;
        } else if (e instanceof UnsupportedOperationException) {
            return -70;
        } else if (e instanceof NoSuchElementException) {
            return -66;
        } else if (e instanceof ClassCastException) {
            return -63;
        } else if (e instanceof FileNotFoundException) {
            return -4;
        } else if (e instanceof UnknownServiceException) {
            return -15;
        }

        // Exceptions not in the table get NetworkErrorClassifier's code, which receives the same
        // sign flip in getErrorCode.
        return NetworkErrorClassifier.getErrorCode(e);
    }
}
