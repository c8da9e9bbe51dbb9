package xmg.mobilebase.kenit.loader.shareutil;

import android.app.ActivityManager;

/**
 * Tells whether this app's process is in the background right now.
 */
public class ShareKenitBackGroundManager {

    private static final ShareKenitBackGroundManager INSTANCE = new ShareKenitBackGroundManager();

    public static ShareKenitBackGroundManager getInstance() {
        return INSTANCE;
    }

    /**
     * True when the process has nothing in the foreground, as the system ranks it.
     */
    public boolean onBackGround() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
