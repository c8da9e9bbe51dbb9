/*
 * Tracks whether the device is on Wi-Fi, mobile data or no network, and tells registered listeners
 * when that changes. The singleton registers for connectivity broadcasts on the application
 * context when first obtained. Each broadcast reads the active network on a pool thread, then
 * posts the result to handleNetworkChange. That method refreshes the proxy check and, for a real
 * change, calls each live listener with the old and new types. Listeners are held by weak
 * reference, so one that is otherwise unreachable stops being called without unregistering.
 */
package tv.danmaku.ijk.media.player.net;

import android.app.PddActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.media.tronplayer.net.PlayerNetManager;
import com.valdanor.core.log.PddLogger;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPoolManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PlayerNetChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "PlayerNetChangeReceiver";

    private static volatile PlayerNetChangeReceiver sInstance;
    /**
     * Stays TYPE_DEFAULT until the first broadcast is handled, so getNetType can return -999
     * before then.
     */
    private volatile int mNetType = TYPE_DEFAULT;
    public static final int TYPE_DEFAULT = -999;
    public static final int TYPE_NONE = -1;
    public static final int TYPE_MOBILE = 0;
    public static final int TYPE_WIFI = 1;
    /**
     * Guarded by this object's monitor in register, unregister and notify.
     */
    public ArrayList<WeakReference<NetWorkChangeListener>> mListeners = new ArrayList<>();

    public interface NetWorkChangeListener {
        void onNetWorkChange(int oldNetType, int newNetType);
    }

    public PlayerNetChangeReceiver() {

    }

    @Override
    public void onReceive(final Context context, Intent intent) {
            // The connectivity query runs on a pool thread instead of the thread delivering the
            // broadcast, and the handling is posted as a separate task.
            ThreadPoolManager.getInstance().execute(ThreadBiz.AVSDK, "getNetworkTask", () -> {
                if (context != null) {
                    int newNetType = getNetWorkStates(context);
                    PddLogger.info(TAG, "new change from %d to %d", mNetType, newNetType);
                    ThreadPoolManager.getInstance().post(ThreadBiz.AVSDK, "handleNetworkChange", () -> handleNetworkChange(newNetType));
                }
            });
    }

    private void handleNetworkChange(int newNetType) {
        // Runs on every broadcast, before the unchanged-type check, so a proxy change is picked up
        // even when the network type stays the same.
        PlayerNetManager.getInstance().checkProxyAddr();
        if(newNetType == mNetType) {
            return;
        }
        // The first result only initializes the type, and listeners are not told about leaving
        // TYPE_DEFAULT; a first Wi-Fi broadcast sets 1 silently, and a later mobile one calls
        // listeners with (1, 0).
        if(mNetType == TYPE_DEFAULT){
            mNetType = newNetType;
            return;
        }
        synchronized (PlayerNetChangeReceiver.this){
            for (WeakReference<NetWorkChangeListener> listener : mListeners) {
                NetWorkChangeListener strongRef = listener.get();
                if(strongRef != null){
                    strongRef.onNetWorkChange(mNetType, newNetType);
                }
            }
        }
        // Stored only after the callbacks, so getNetType still returns the old type while
        // listeners run.
        mNetType = newNetType;
    }

    public static PlayerNetChangeReceiver getInstance() {
        if (sInstance == null) {
            synchronized(PlayerNetChangeReceiver.class) {
                if (sInstance == null) {
                    sInstance = new PlayerNetChangeReceiver();
                    // Without an application context the instance is still returned but never
                    // registered, so it receives no broadcasts.
                    Context context = PddActivityThread.getApplication();
                    if (context != null) {
                        IntentFilter intentFilter = new IntentFilter(
                                ConnectivityManager.CONNECTIVITY_ACTION);
                        context.registerReceiver(sInstance, intentFilter);
                    }
                }
            }
        }
        return sInstance;
    }

    public void registerListener(NetWorkChangeListener listener){
        synchronized (PlayerNetChangeReceiver.this){
            if(listener != null) {
                for (WeakReference<NetWorkChangeListener> ref : mListeners) {
                    // Comparison is by identity, so registering the same object twice keeps a
                    // single entry.
                    if(ref != null && ref.get() == listener){
                        return;
                    }
                }
                mListeners.add(new WeakReference<>(listener));
            }
        }

    }

    public void unRegisterListener(NetWorkChangeListener listener){
        synchronized (PlayerNetChangeReceiver.this){
            if(listener != null) {
                for (WeakReference<NetWorkChangeListener> ref : mListeners) {
                    if(ref != null && ref.get() == listener){
                        // The method returns right after the removal, so the loop is not continued
                        // over the modified list.
                        mListeners.remove(ref);
                        return;
                    }
                }
            }
        }
    }

    public int getNetType() {
        return mNetType;
    }

    public String getNetTypeName() {
        if (mNetType == TYPE_WIFI) return "wifi";

        // Every type other than Wi-Fi, including TYPE_NONE and TYPE_DEFAULT, is reported as "4g".
        return "4g";
    }

    //获取系统当前网络状态
    private final int getNetWorkStates(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                PddLogger.info(TAG, "player net is not connected");
                return TYPE_NONE;
            }
            // Network types other than mobile and Wi-Fi, and any exception, fall through to
            // TYPE_NONE.
            int type = info.getType();
            PddLogger.info(TAG, "player net type is " + type);
            if (type == ConnectivityManager.TYPE_MOBILE)
                return TYPE_MOBILE;
            else if (type == ConnectivityManager.TYPE_WIFI)
                return TYPE_WIFI;
        } catch (Throwable e) {
            PddLogger.error(TAG, "getNetWorkStates Exception " + Log.getStackTraceString(e));
        }
        return TYPE_NONE;
    }
}
