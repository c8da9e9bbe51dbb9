/*
 * Carries a crash's name and details across a Parcel, together with the app version, the channel,
 * a process group key, a foreground flag and two numeric values. create assembles one from the
 * shared APM config, the crash plugin's callback and the current process name. writeToParcel and
 * the Parcel constructor must handle the eight fields in the same order and with the same types,
 * or every later field is read from the wrong position.
 */
package com.valdanor.pinduoduo.apm.crash.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.pinduoduo.apm.crash.callback.PluginCallback;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.api.ApmConfig;
import com.valdanor.pinduoduo.apm.common.protocol.ProtocolConfig;
import com.valdanor.pinduoduo.apm.common.utils.CommonUtil;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.apm.crash.report.CrashUploadLimiter;

public class CrashIntent implements Parcelable {
    /**
     * Stored as 1 or 0 rather than as a boolean so it travels as a plain int in the Parcel, and
     * only the value 1 reads back as foreground.
     */
    int appForeground;
    int pid;
    long liveTime;
    String crashName;
    String crashInfo;
    String appVersion;
    String channel;
    String extraInfo;

    /**
     * Reads in exactly the order writeToParcel writes: two ints, one long, then five strings.
     */
    protected CrashIntent(Parcel in) {
        appForeground = in.readInt();
        pid = in.readInt();
        liveTime = in.readLong();
        crashName = in.readString();
        crashInfo = in.readString();
        appVersion = in.readString();
        channel = in.readString();
        extraInfo = in.readString();
    }

    public CrashIntent(String crashName, String crashInfo, String appVersion, String channel, String extraInfo, boolean isAppForeground, int pid, long liveTime) {
        this.appForeground = isAppForeground ? 1 : 0;
        this.pid = pid;
        this.liveTime = liveTime;
        this.crashName = crashName;
        this.crashInfo = crashInfo;
        this.appVersion = appVersion;
        this.channel = channel;
        this.extraInfo = extraInfo;
    }

    public static CrashIntent create(String crashName, String crashInfo) {
        ApmConfig apmConfig = PapmContext.getInstance().getConfig();
        PluginCallback crashConfig = CrashPlugin.getInstance().getConfig();
        String processName = CommonUtil.getProcessName(PapmContext.getInstance().getApplication());
        // The process name is reduced to its group key by the upload limiter, and that key ends up
        // in extraInfo. The foreground flag comes from apmConfig.isEnabled(), and both callback
        // getters are called with the argument 1.
        String processKey = CrashUploadLimiter.processGroup(processName);
        // Argument slots are filled from differently named sources: process group as extraInfo, a
        // retry limit as pid and a delay as liveTime.
        return new CrashIntent(crashName, crashInfo, apmConfig.getAppVersion(), ProtocolConfig.getInstance().getChannel(),
                processKey, apmConfig.isEnabled(), crashConfig.getRetryLimit(1), crashConfig.getDelayMillis(1));
    }

    public static final Creator<CrashIntent> CREATOR = new Creator<CrashIntent>() {
        @Override
        public CrashIntent createFromParcel(Parcel in) {
            return new CrashIntent(in);
        }

        @Override
        public CrashIntent[] newArray(int size) {
            return new CrashIntent[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    public String getCrashName() {
        return crashName;
    }

    public boolean isAppForeground() {
        // Any stored value other than 1 reads as background, including a value from a malformed
        // parcel.
        return appForeground == 1;
    }

    public long getLiveTime() {
        return liveTime;
    }

    public int getPid() {
        return pid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the parcel layout, so a new field must be appended at the same
        // position here and in the Parcel constructor.
        dest.writeInt(appForeground);
        dest.writeInt(pid);
        dest.writeLong(liveTime);
        dest.writeString(crashName);
        dest.writeString(crashInfo);
        dest.writeString(appVersion);
        dest.writeString(channel);
        dest.writeString(extraInfo);
    }
}
