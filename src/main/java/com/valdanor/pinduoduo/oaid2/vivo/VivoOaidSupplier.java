/*
 * Reads the OAID from a vendor content provider, running the query at most once per supplier. When
 * the MarketPresentUtils instance is enabled, init stores the context and queries synchronously on
 * the calling thread. Otherwise getOaid schedules the query on the ThreadPool and returns the
 * current value at once, so the id appears only on a later call. The volatile queried flag lets
 * getOaid check without locking, and the synchronized query rechecks it, so duplicate scheduled
 * tasks become no-ops.
 */
package com.valdanor.pinduoduo.oaid2.vivo;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.valdanor.pinduoduo.oaid.interfaces.IMarketPresentUtils;
import com.valdanor.pinduoduo.oaid.proxy.Logger;
import com.valdanor.pinduoduo.oaid.proxy.MarketPresentUtils;
import com.valdanor.pinduoduo.oaid.proxy.ThreadPool;
import com.valdanor.pinduoduo.oaid2.IdentifierBase;
import com.valdanor.pinduoduo.oaid2.OaidSupplier;

public class VivoOaidSupplier extends IdentifierBase implements OaidSupplier {

    /**
     * Stored by init because the pooled query path takes no context argument.
     */
    private Context context;
    private IMarketPresentUtils utils = null;
    private volatile boolean queried;


    private synchronized void queryVivoOaid(Context context) {
        // A null context returns without setting queried, so a later call can still try. Every
        // non-null attempt marks queried, even when the cursor is empty or the query throws, so a
        // failed read is not repeated.
        if (context != null && !queried) {
            final Uri CONTENT_URI = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID");
            try (Cursor cursor = context.getContentResolver().query(CONTENT_URI, null, null, null, null)) {
                if (cursor != null && cursor.moveToNext()) {
                    // If there is no "value" column, getColumnIndex gives -1 and getString throws;
                    // the Throwable catch logs that.
                    oaidValue = cursor.getString(cursor.getColumnIndex("value"));
                    Logger.i("Identifier", "oaid is: %s", oaidValue);
                    saveOaid(oaidValue);
                    initialized = true;
                }
            } catch (Throwable throwable) {
                Logger.i("Identifier", throwable.toString());
            }
            queried = true;
        }
    }

    private void queryOaidAsync() {
        queryVivoOaid(context);
    }


    @Override
    public void init(Context context) {
        this.context = context;
        utils = MarketPresentUtils.instance();
        if (utils != null && utils.isEnable()) {
            queryVivoOaid(context);
        }
        // Set whether or not a query ran or succeeded.
        initialized = true;
    }


    @Override
    public String getOaid() {
        if (utils == null) {
            Logger.i("Identifier", "common interface is null");
        } else if (!queried && utils.isEnable()) {
            ThreadPool.instance().computeTask("Identifier", () -> queryOaidAsync());
        }
        return oaidValue;
    }
}
