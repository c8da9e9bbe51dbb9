/*
 * Parcelable request that names a service by id, together with a framework process name, for
 * passing across processes. Both strings are written and read in the same order, process name
 * first. Only serviceId has a getter.
 */
package com.valdanor.almighty.service.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class IpcGetServiceBean implements Parcelable {
    private String frameworkProcessName;
    private String serviceId;

    /**
     * Leaves both fields null, so both are written as null strings.
     */
    public IpcGetServiceBean() {
    }

    public IpcGetServiceBean(String frameworkProcessName,
                             String serviceId) {
        this.frameworkProcessName = frameworkProcessName;
        this.serviceId = serviceId;
    }

    /**
     * Reads the process name, then the service id, mirroring writeToParcel; swapping either side
     * would swap the two values.
     */
    protected IpcGetServiceBean(Parcel in) {
        this.frameworkProcessName = in.readString();
        this.serviceId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.frameworkProcessName);
        dest.writeString(this.serviceId);
    }

    public String getServiceId() {
        return serviceId;
    }

    @Override
    public String toString() {
        // The label printed is GetServiceBean rather than the class name, so searches through log
        // output need that text.
        return "GetServiceBean{" +
                "frameworkProcessName='" + frameworkProcessName + '\'' +
                ", serviceId='" + serviceId + '\'' +
                '}';
    }

    public static final Creator<IpcGetServiceBean> CREATOR = new Creator<IpcGetServiceBean>() {
        @Override
        public IpcGetServiceBean createFromParcel(Parcel source) {
            return new IpcGetServiceBean(source);
        }

        @Override
        public IpcGetServiceBean[] newArray(int size) {
            return new IpcGetServiceBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
